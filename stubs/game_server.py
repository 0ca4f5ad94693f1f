#!/usr/bin/env python3
"""Stand-in for the game's online server (the real one is not rebuilt).

It answers the protocol that unnamed.Hud speaks, on this machine only, so the online jobs (log-in,
high-score upload, ad refresh) can be exercised in the emulator. Python 3 standard library only.

Usage:  python3 stubs/game_server.py [port]        (default 8099, binds 127.0.0.1)
The game finds it through the MIDlet property Pelsavex-Server-URL (see pelsavex.jad).

Protocol. Every reply except the ad image is UTF-8 text, one item a line: line 0 is the result
code, the next lines are fields. Codes: 0 ok, -1 failure (the game stays on its screen),
1 log-in refused, 2 session unknown (log in again).

  POST /login    form name, password  -> 0 / display name / new session id     (or 1 / message)
                 form session         -> 0 / display name / same session id    (or 2 / message)
  POST /score    form session, record -> 0 / message                          (or 2, or -1)
                 record = ten integers separated by '|'
  GET  /adinfo?session=&w=&h=&views=  -> 0 / http://<Host>/ad/ad_<w>x<h>_<n>.png  (or 2, or -1)
  GET  /ad/ad_<w>x<h>[_<n>].png       -> a w x h PNG, generated on the fly (404 otherwise)
  GET  /scores                        -> 0 / one received record a line: "<name> <record>"

Form fields may also be given in the query string (handy with curl). The state (sessions, scores)
lives in memory and is lost when the server stops; each received score is also printed to stdout.
"""

import re
import secrets
import struct
import sys
import threading
import time
import zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

ACCOUNT_NAME = "player"     # the one account; the name is matched without regard to case
ACCOUNT_PASSWORD = "secret"
DEFAULT_PORT = 8099
BIND_ADDRESS = "127.0.0.1"

RECORD_FIELDS = 10          # GameWorld.buildScoreRecord writes ten '|'-separated integers
MAX_AD_SIDE = 256           # largest ad image side served
MAX_BODY = 4096             # largest request body accepted

CODE_OK = 0
CODE_FAIL = -1
CODE_REFUSED = 1
CODE_NO_SESSION = 2

_lock = threading.Lock()
_sessions = {}              # session id -> account name
_scores = []                # (account name, record) in arrival order
_ad_serial = [0]            # counts ads handed out, so each new ad has a new address and colour

AD_PATH = re.compile(r"^/ad/ad_(\d{1,4})x(\d{1,4})(?:_(\d{1,9}))?\.png$")


def make_png(width, height, serial):
    """A valid RGB PNG of width x height: a coloured field with a light border and a stripe."""
    hue = (serial * 67) % 360
    base = _hue_to_rgb(hue)
    stripe = _hue_to_rgb((hue + 180) % 360)
    border = (240, 240, 240)
    rows = []
    for y in range(height):
        row = bytearray([0])  # filter type 0 (none)
        for x in range(width):
            if x == 0 or y == 0 or x == width - 1 or y == height - 1:
                pixel = border
            elif ((x + y) // 6) % 4 == 0:
                pixel = stripe
            else:
                pixel = base
            row.extend(pixel)
        rows.append(bytes(row))
    raw = b"".join(rows)

    def chunk(kind, payload):
        body = kind + payload
        return struct.pack(">I", len(payload)) + body + struct.pack(">I", zlib.crc32(body) & 0xFFFFFFFF)

    header = struct.pack(">IIBBBBB", width, height, 8, 2, 0, 0, 0)
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", header)
            + chunk(b"IDAT", zlib.compress(raw, 9)) + chunk(b"IEND", b""))


def _hue_to_rgb(hue):
    sector, rest = divmod(hue, 60)
    up = int(200 * rest / 60) + 30
    down = 230 - up + 30
    table = [(230, up, 30), (down, 230, 30), (30, 230, up),
             (30, down, 230), (up, 30, 230), (230, 30, down)]
    return table[sector % 6]


def _int_param(params, key):
    try:
        return int(params.get(key, [""])[0])
    except ValueError:
        return None


def _is_record(record):
    parts = record.split("|")
    return len(parts) == RECORD_FIELDS and all(re.fullmatch(r"-?\d{1,10}", p) for p in parts)


class Handler(BaseHTTPRequestHandler):
    server_version = "GameServerStub/1.0"

    # -- plumbing ---------------------------------------------------------------------------

    def _params(self):
        """Query-string fields merged with form fields from a POST body."""
        split = urlsplit(self.path)
        params = parse_qs(split.query, keep_blank_values=True)
        if self.command == "POST":
            length = int(self.headers.get("Content-Length") or 0)
            if length > MAX_BODY:
                raise ValueError("request too large")
            body = self.rfile.read(length).decode("utf-8", "replace") if length > 0 else ""
            for key, values in parse_qs(body, keep_blank_values=True).items():
                params.setdefault(key, []).extend(values)
        return split.path, params

    def _send(self, status, body, content_type="text/plain; charset=utf-8"):
        self.send_response(status)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(body)))
        self.send_header("Cache-Control", "no-store")
        self.end_headers()
        if self.command != "HEAD":
            self.wfile.write(body)

    def _reply(self, code, *fields, status=200):
        text = "\n".join([str(code)] + [str(f) for f in fields]) + "\n"
        self._send(status, text.encode("utf-8"))

    def _session_name(self, params):
        session = params.get("session", [""])[0]
        with _lock:
            return _sessions.get(session) if session else None

    def _host(self):
        return self.headers.get("Host") or "%s:%d" % self.server.server_address[:2]

    # -- routes -----------------------------------------------------------------------------

    def do_GET(self):
        self._route()

    def do_POST(self):
        self._route()

    def _route(self):
        try:
            path, params = self._params()
        except ValueError as err:
            self._reply(CODE_FAIL, "Bad request: %s." % err, status=400)
            return
        if path == "/login":
            self._login(params)
        elif path == "/score":
            self._score(params)
        elif path == "/adinfo":
            self._adinfo(params)
        elif path == "/scores":
            self._list_scores()
        elif path.startswith("/ad/"):
            self._ad_image(path)
        else:
            self._reply(CODE_FAIL, "Unknown request %s." % path, status=404)

    def _login(self, params):
        if "name" in params or "password" in params:
            name = params.get("name", [""])[0].strip()
            password = params.get("password", [""])[0]
            if name.lower() == ACCOUNT_NAME.lower() and password == ACCOUNT_PASSWORD:
                session = secrets.token_hex(8)
                with _lock:
                    _sessions[session] = ACCOUNT_NAME
                self._reply(CODE_OK, ACCOUNT_NAME, session)
            else:
                self._reply(CODE_REFUSED, "Wrong screen name or password.")
            return
        # Log in again with a session kept from an earlier log-in.
        session = params.get("session", [""])[0]
        name = self._session_name(params)
        if name is None:
            self._reply(CODE_NO_SESSION, "Session expired. Please log in.")
        else:
            self._reply(CODE_OK, name, session)

    def _score(self, params):
        name = self._session_name(params)
        if name is None:
            self._reply(CODE_NO_SESSION, "Session expired. Please log in.")
            return
        record = params.get("record", [""])[0].strip()
        if not _is_record(record):
            self._reply(CODE_FAIL, "Score record not valid.")
            return
        with _lock:
            _scores.append((name, record))
            count = len(_scores)
        print("%s score #%d from %s: %s" % (time.strftime("%H:%M:%S"), count, name, record),
              flush=True)
        self._reply(CODE_OK, "High score received (%d so far)." % count)

    def _adinfo(self, params):
        name = self._session_name(params)
        if name is None:
            self._reply(CODE_NO_SESSION, "Session expired. Please log in.")
            return
        width, height, views = (_int_param(params, k) for k in ("w", "h", "views"))
        if width is None or height is None or views is None:
            self._reply(CODE_FAIL, "Ad request not valid.")
            return
        width = max(1, min(width, MAX_AD_SIDE))
        height = max(1, min(height, MAX_AD_SIDE))
        with _lock:
            _ad_serial[0] += 1
            serial = _ad_serial[0]
        print("%s ad #%d for %s: %dx%d after %d views" % (time.strftime("%H:%M:%S"), serial,
              name, width, height, views), flush=True)
        self._reply(CODE_OK, "http://%s/ad/ad_%dx%d_%d.png" % (self._host(), width, height, serial))

    def _ad_image(self, path):
        match = AD_PATH.match(path)
        if not match:
            self._reply(CODE_FAIL, "No such ad.", status=404)
            return
        width, height = int(match.group(1)), int(match.group(2))
        if not (1 <= width <= MAX_AD_SIDE and 1 <= height <= MAX_AD_SIDE):
            self._reply(CODE_FAIL, "No such ad.", status=404)
            return
        serial = int(match.group(3) or 0)
        self._send(200, make_png(width, height, serial), "image/png")

    def _list_scores(self):
        with _lock:
            lines = ["%s %s" % entry for entry in _scores]
        self._reply(CODE_OK, *lines)


def main(argv):
    port = int(argv[1]) if len(argv) > 1 else DEFAULT_PORT
    server = ThreadingHTTPServer((BIND_ADDRESS, port), Handler)
    print("game server stub on http://%s:%d (account %s)" % (BIND_ADDRESS, port, ACCOUNT_NAME),
          flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass
    finally:
        server.server_close()


if __name__ == "__main__":
    main(sys.argv)
