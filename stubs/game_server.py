#!/usr/bin/env python3
"""Stand-in for the game's online server, answering the protocol of unnamed.Hud on this machine.

Usage:  python3 stubs/game_server.py [port]        (default 8099, binds 127.0.0.1)
The game finds it through the MIDlet property Pelsavex-Server-URL (see pelsavex.jad).

Every reply but the ad image is text, one item a line: the result code (0 ok, 1 log-in refused,
2 session unknown), then the fields. The one account is player/secret (name in any case).

  POST /login    form name, password  -> 0 / display name / new session id   (or 1 / message)
                 form session         -> 0 / display name / same session id  (or 2 / message)
  POST /score    form session, record -> 0 / message                        (or 2 / message)
  GET  /adinfo?session=&w=&h=&views=  -> 0 / http://<Host>/ad/ad_<w>x<h>.png (or 2 / message)
  GET  /ad/ad_<w>x<h>.png             -> a w x h PNG with a light grey border
  GET  /scores                        -> 0 / one received record a line: "<name> <record>"

Sessions and scores live in memory only.
"""

import re
import secrets
import struct
import sys
import zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

sessions = {}   # session id -> account name
scores = []     # "<name> <record>" in arrival order


def make_png(width, height):
    """An RGB PNG: a light grey one-pixel border around a blue field."""
    rows = b""
    for y in range(height):
        rows += b"\0" + b"".join(b"\xf0\xf0\xf0" if x in (0, width - 1) or y in (0, height - 1)
                                 else b"\x30\x60\xe0" for x in range(width))

    def chunk(kind, payload):
        return (struct.pack(">I", len(payload)) + kind + payload
                + struct.pack(">I", zlib.crc32(kind + payload)))

    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(rows)) + chunk(b"IEND", b""))


class Handler(BaseHTTPRequestHandler):

    def do_GET(self):
        split = urlsplit(self.path)
        params = {k: v[0] for k, v in parse_qs(split.query, keep_blank_values=True).items()}
        if self.command == "POST":
            body = self.rfile.read(int(self.headers.get("Content-Length") or 0)).decode()
            params.update((k, v[0]) for k, v in parse_qs(body, keep_blank_values=True).items())
        name = sessions.get(params.get("session", ""))
        path = split.path
        ad = re.match(r"^/ad/ad_(\d+)x(\d+)\.png$", path)
        if path == "/login" and "name" in params:
            if params["name"].lower() == "player" and params.get("password") == "secret":
                session = secrets.token_hex(8)
                sessions[session] = "player"
                self.reply(0, "player", session)
            else:
                self.reply(1, "Wrong screen name or password.")
        elif path in ("/login", "/score", "/adinfo") and name is None:
            self.reply(2, "Session expired. Please log in.")
        elif path == "/login":
            self.reply(0, name, params["session"])
        elif path == "/score":
            scores.append("%s %s" % (name, params.get("record", "")))
            self.reply(0, "High score received (%d so far)." % len(scores))
        elif path == "/adinfo":
            self.reply(0, "http://%s/ad/ad_%sx%s.png" % (self.headers["Host"], params["w"], params["h"]))
        elif ad:
            self.send(make_png(int(ad.group(1)), int(ad.group(2))), "image/png")
        elif path == "/scores":
            self.reply(0, *scores)
        else:
            self.send_error(404)

    do_POST = do_GET

    def reply(self, code, *fields):
        self.send("\n".join([str(code)] + list(fields)).encode() + b"\n", "text/plain; charset=utf-8")

    def send(self, body, content_type):
        self.send_response(200)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8099
    print("game server stub on http://127.0.0.1:%d (account player/secret)" % port, flush=True)
    ThreadingHTTPServer(("127.0.0.1", port), Handler).serve_forever()
