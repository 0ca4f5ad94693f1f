package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * The game's online helper: account log-in, high-score upload and the ad refresh (ad info, then the
 * ad image). Despite the name it draws nothing.
 *
 * <p>Use, all on the game thread except run(): call one prepare method, then start a thread on this
 * object. run() does the HTTP exchange and at its very end sets {@code world.networkReady}. The
 * game loop then calls {@code GameWorld.updateNetwork()}, which calls finish() and reads
 * {@link #resultCode}, {@link #responseFields}, {@link #data} and {@link #dataLength}.
 *
 * <p>The server address is the MIDlet property {@value #SERVER_PROPERTY} (JAD or manifest), e.g.
 * {@code http://127.0.0.1:8099}. Without it every request fails as if the server could not be
 * reached.
 *
 * <p>Protocol. Requests: POST {@code /login} (form {@code name}, {@code password}, or
 * {@code session} to log in again with a kept session), POST {@code /score} (form {@code session},
 * {@code record}), GET {@code /adinfo?session=&w=&h=&views=}, and GET of the ad image address that
 * /adinfo returned (normally {@code /ad/<file>}). Every reply except the image is UTF-8 text, one
 * item a line: line 0 is the result code, the next lines are the fields. Codes: 0 ok; -1 failure
 * that keeps the current screen; 1 log-in refused (wrong name or password); 2 session unknown or
 * missing (log in again). A successful log-in answers the display name and the session id. The ad
 * info answers the image address. The image itself is answered as raw PNG bytes.
 *
 * <p>Only CLDC 1.1 / MIDP 2.0 classes are used.
 */
public class Hud implements Runnable {

    /** MIDlet property naming the server, without a trailing slash. */
    private static final String SERVER_PROPERTY = "Pelsavex-Server-URL";

    /** Result code of a refused session, sent by the server or decided here when none is kept. */
    private static final int CODE_NO_SESSION = 2;

    private static final int MAX_TEXT_REPLY = 4096;
    private static final int MAX_IMAGE_REPLY = 65536;

    private static final int KIND_NONE = 0;
    private static final int KIND_CONNECT = 1;
    private static final int KIND_LOGIN = 2;
    private static final int KIND_AD_INFO = 3;
    private static final int KIND_AD_IMAGE = 4;
    private static final int KIND_SCORE = 5;

    private static final String MSG_UNREACHABLE = "Cannot connect to server.";
    private static final String MSG_DENIED = "Network access denied.";
    private static final String MSG_NO_REPLY = "No reply from server.";
    private static final String MSG_BAD_REPLY = "Bad reply from server.";
    private static final String MSG_NO_SESSION = "Please log in.";

    /** Session id of the logged-in player; "" means logged out. GameWorld clears it on log-out. */
    public String sessionId = "";

    /** Set by the back key; updateNetwork then ignores the result. Every prepare method resets it. */
    public boolean cancelled;

    /** 0 ok; -1 failure that stays on the current screen; other values send the player to log-in. */
    public int resultCode;

    /** [0] message, display name or ad address; [1] session id. Always at least two entries. */
    public String[] responseFields = new String[] { "", "" };

    /** The downloaded ad image (PNG bytes); only the first dataLength bytes count. */
    public byte[] data = new byte[0];
    public int dataLength;

    private final GameWorld world;

    /** Guards the request, the reply handed from run() to finish(), and the open connection. */
    private final Object lock = new Object();

    /** Bumped by every prepare; a run() whose request is no longer current drops its reply. */
    private int generation;
    /** The generation that close() aborted; run() will not open a connection for it. */
    private int abortedGeneration = -1;

    private int kind = KIND_NONE;
    /** Path with query below the server address, or an absolute address (ad image). */
    private String requestPath;
    /** Form body for POST, or null for GET. */
    private String requestForm;
    /** Session the request must carry, or null when it needs none. */
    private String requestSession;

    /** Reply body handed to finish(), or null when there is none (yet) or it was parsed. */
    private byte[] reply;
    private int replyLength;

    private HttpConnection connection;
    private InputStream input;
    private OutputStream output;

    /** Keeps the world; does no I/O. */
    public Hud(GameWorld world) {
        this.world = world;
    }

    public boolean isLoggedIn() {
        return sessionId != null && sessionId.length() > 0;
    }

    /** Log in again with the kept session. Without one the result is code 2 and no request is made. */
    public void prepareConnect() {
        String session = (sessionId == null) ? "" : sessionId;
        prepare(KIND_CONNECT, "/login", "session=" + formEncode(session), session);
    }

    /** Log in with the name and password typed into the log-in form. */
    public void prepareLogin(String name, String password) {
        prepare(KIND_LOGIN, "/login", "name=" + formEncode(name) + "&password="
                + formEncode(password), null);
    }

    /** Ask for a new ad for a slot: its two numbers (banner width, height) and its view counter. */
    public void prepareAdRequest(int a, int b, int count) {
        String session = (sessionId == null) ? "" : sessionId;
        prepare(KIND_AD_INFO, "/adinfo?session=" + formEncode(session) + "&w=" + a + "&h=" + b
                + "&views=" + count, null, session);
    }

    /** Download the ad image at the address /adinfo answered (absolute, or relative to the server). */
    public void prepareAdDownload(String url) {
        String path = (url == null) ? "" : url.trim();
        if (path.indexOf("://") < 0 && !path.startsWith("/")) {
            path = "/" + path;
        }
        prepare(KIND_AD_IMAGE, path, null, null);
    }

    /** Upload the '|'-separated stats record under the kept session. */
    public void prepareScoreUpload(String record) {
        String session = (sessionId == null) ? "" : sessionId;
        prepare(KIND_SCORE, "/score", "session=" + formEncode(session) + "&record="
                + formEncode(record == null ? "" : record), session);
    }

    private void prepare(int newKind, String path, String form, String session) {
        synchronized (lock) {
            generation++;
            cancelled = false;
            kind = newKind;
            requestPath = path;
            requestForm = form;
            requestSession = session;
            reply = null;
            replyLength = 0;
            // Until a reply is parsed the request counts as failed.
            resultCode = -1;
            responseFields = new String[] { MSG_NO_REPLY, "" };
            data = new byte[0];
            dataLength = 0;
            // A flag still raised now belongs to an earlier request.
            world.networkReady = false;
        }
    }

    /** Performs the prepared request; ends by setting world.networkReady (unless superseded). */
    public void run() {
        int gen;
        int requestKind;
        String path;
        String form;
        String session;
        synchronized (lock) {
            gen = generation;
            requestKind = kind;
            path = requestPath;
            form = requestForm;
            session = requestSession;
        }
        Object[] own = new Object[3]; // the connection and streams this run opened
        byte[] body = null;
        int[] bodyLength = new int[1];
        int failCode = -1;
        String failMessage = null;
        try {
            if (requestKind == KIND_NONE) {
                failMessage = MSG_NO_REPLY;
            } else if (session != null && session.length() == 0) {
                failCode = CODE_NO_SESSION;
                failMessage = MSG_NO_SESSION;
            } else {
                String url = path;
                if (path.indexOf("://") < 0) {
                    String base = serverBase();
                    if (base == null) {
                        throw new IOException("no server address");
                    }
                    url = base + path;
                }
                int limit = (requestKind == KIND_AD_IMAGE) ? MAX_IMAGE_REPLY : MAX_TEXT_REPLY;
                int[] status = new int[1];
                body = exchange(gen, own, url, form, limit, status, bodyLength);
                if (body == null) {
                    failMessage = "Server error (HTTP " + status[0] + ").";
                }
            }
        } catch (IOException e) {
            failMessage = MSG_UNREACHABLE;
        } catch (SecurityException e) {
            failMessage = MSG_DENIED;
        } catch (RuntimeException e) {
            failMessage = MSG_UNREACHABLE;
        } finally {
            detach(own);
            synchronized (lock) {
                if (gen == generation) {
                    if (failMessage != null) {
                        resultCode = failCode;
                        responseFields = new String[] { failMessage, "" };
                    } else if (body != null) {
                        reply = body;
                        replyLength = bodyLength[0];
                    }
                    world.networkReady = true;
                }
            }
        }
    }

    /**
     * Sends one request and reads the reply body. Returns null (with the HTTP status in status[0])
     * when the server answered anything but 200.
     */
    private byte[] exchange(int gen, Object[] own, String url, String form, int limit,
            int[] status, int[] length) throws IOException {
        HttpConnection c = (HttpConnection) Connector.open(url,
                (form != null) ? Connector.READ_WRITE : Connector.READ);
        own[0] = c;
        attachConnection(gen, c);
        if (form != null) {
            byte[] bytes = form.getBytes(); // form is ASCII after formEncode
            c.setRequestMethod(HttpConnection.POST);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            c.setRequestProperty("Content-Length", Integer.toString(bytes.length));
            OutputStream out = c.openOutputStream();
            own[2] = out;
            attachOutput(gen, out);
            out.write(bytes);
            out.flush();
            out.close();
        } else {
            c.setRequestMethod(HttpConnection.GET);
        }
        int code = c.getResponseCode();
        if (code != HttpConnection.HTTP_OK) {
            status[0] = code;
            return null;
        }
        long declared = c.getLength();
        if (declared > limit) {
            throw new IOException("reply too large");
        }
        InputStream in = c.openInputStream();
        own[1] = in;
        attachInput(gen, in);
        byte[] buffer = new byte[(declared > 0) ? (int) declared : 1024];
        int total = 0;
        while (true) {
            if (total == buffer.length) {
                if (declared > 0 && total == declared) {
                    break;
                }
                if (buffer.length >= limit) {
                    throw new IOException("reply too large");
                }
                int grown = Math.min(buffer.length * 2, limit);
                byte[] bigger = new byte[grown];
                System.arraycopy(buffer, 0, bigger, 0, total);
                buffer = bigger;
            }
            int n = in.read(buffer, total, buffer.length - total);
            if (n < 0) {
                break;
            }
            total += n;
        }
        length[0] = total;
        return buffer;
    }

    /** Parses the reply of the finished request into the result fields. Idempotent. */
    public void finish() {
        byte[] body;
        int length;
        int requestKind;
        String session;
        synchronized (lock) {
            body = reply;
            length = replyLength;
            requestKind = kind;
            session = requestSession;
            reply = null;
            replyLength = 0;
        }
        if (body == null) {
            return; // nothing new: already parsed, or run() set a failure itself
        }
        if (requestKind == KIND_AD_IMAGE) {
            if (isPng(body, length)) {
                data = body;
                dataLength = length;
                resultCode = 0;
                responseFields = new String[] { "Ad downloaded.", "" };
            } else {
                resultCode = -1;
                responseFields = new String[] { MSG_BAD_REPLY, "" };
            }
            return;
        }
        String[] lines = splitLines(decode(body, length));
        int code;
        try {
            code = Integer.parseInt(lines[0].trim());
        } catch (NumberFormatException e) {
            resultCode = -1;
            responseFields = new String[] { MSG_BAD_REPLY, "" };
            return;
        }
        int count = Math.max(2, lines.length - 1);
        String[] fields = new String[count];
        for (int i = 0; i < count; i++) {
            fields[i] = (i + 1 < lines.length) ? lines[i + 1] : "";
        }
        if (code == 0) {
            boolean isLogin = (requestKind == KIND_CONNECT || requestKind == KIND_LOGIN);
            if ((isLogin && fields[1].length() == 0)
                    || (requestKind == KIND_AD_INFO && fields[0].length() == 0)) {
                resultCode = -1;
                responseFields = new String[] { MSG_BAD_REPLY, "" };
                return;
            }
            if (isLogin) {
                sessionId = fields[1];
            }
        } else if (code == CODE_NO_SESSION && session != null) {
            // The server no longer knows the kept session: the player is logged out.
            sessionId = "";
        }
        if (fields[0].length() == 0 && code != 0) {
            fields[0] = "Request refused.";
        }
        resultCode = code;
        responseFields = fields;
    }

    /** Closes any open connection, which aborts a request in progress. Safe when idle. */
    public void close() {
        HttpConnection c;
        InputStream in;
        OutputStream out;
        synchronized (lock) {
            abortedGeneration = generation;
            c = connection;
            in = input;
            out = output;
            connection = null;
            input = null;
            output = null;
        }
        closeQuietly(c, in, out);
    }

    private String serverBase() {
        String base;
        try {
            base = world.midlet.getAppProperty(SERVER_PROPERTY);
        } catch (RuntimeException e) {
            base = null;
        }
        if (base == null) {
            return null;
        }
        base = base.trim();
        while (base.endsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }
        return (base.length() == 0) ? null : base;
    }

    private void attachConnection(int gen, HttpConnection c) throws IOException {
        synchronized (lock) {
            if (gen == generation && gen != abortedGeneration) {
                connection = c;
                return;
            }
        }
        throw new IOException("cancelled");
    }

    private void attachInput(int gen, InputStream in) throws IOException {
        synchronized (lock) {
            if (gen == generation && gen != abortedGeneration && connection != null) {
                input = in;
                return;
            }
        }
        throw new IOException("cancelled");
    }

    private void attachOutput(int gen, OutputStream out) throws IOException {
        synchronized (lock) {
            if (gen == generation && gen != abortedGeneration && connection != null) {
                output = out;
                return;
            }
        }
        throw new IOException("cancelled");
    }

    /** Closes what this run opened and forgets it, unless close() already did. */
    private void detach(Object[] own) {
        synchronized (lock) {
            if (connection != null && connection == own[0]) {
                connection = null;
            }
            if (input != null && input == own[1]) {
                input = null;
            }
            if (output != null && output == own[2]) {
                output = null;
            }
        }
        closeQuietly((HttpConnection) own[0], (InputStream) own[1], (OutputStream) own[2]);
    }

    private static void closeQuietly(HttpConnection c, InputStream in, OutputStream out) {
        if (in != null) {
            try {
                in.close();
            } catch (IOException e) {
            }
        }
        if (out != null) {
            try {
                out.close();
            } catch (IOException e) {
            }
        }
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
            }
        }
    }

    private static boolean isPng(byte[] b, int length) {
        return length > 8 && (b[0] & 0xFF) == 0x89 && b[1] == 'P' && b[2] == 'N' && b[3] == 'G'
                && b[4] == 0x0D && b[5] == 0x0A && b[6] == 0x1A && b[7] == 0x0A;
    }

    private static String decode(byte[] b, int length) {
        try {
            return new String(b, 0, length, "UTF-8");
        } catch (IOException e) {
            return new String(b, 0, length);
        }
    }

    /** Splits on '\n', dropping a '\r' before it. Always at least one line. */
    private static String[] splitLines(String text) {
        int count = 1;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '\n') {
                count++;
            }
        }
        String[] lines = new String[count];
        int start = 0;
        for (int n = 0; n < count; n++) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            String line = text.substring(start, end);
            if (line.endsWith("\r")) {
                line = line.substring(0, line.length() - 1);
            }
            lines[n] = line;
            start = end + 1;
        }
        return lines;
    }

    /** application/x-www-form-urlencoded value, UTF-8, so the result is plain ASCII. */
    private static String formEncode(String s) {
        final String hex = "0123456789ABCDEF";
        StringBuffer out = new StringBuffer();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                    || c == '-' || c == '_' || c == '.' || c == '*') {
                out.append(c);
            } else if (c == ' ') {
                out.append('+');
            } else {
                int[] bytes;
                if (c < 0x80) {
                    bytes = new int[] { c };
                } else if (c < 0x800) {
                    bytes = new int[] { 0xC0 | (c >> 6), 0x80 | (c & 0x3F) };
                } else {
                    bytes = new int[] { 0xE0 | (c >> 12), 0x80 | ((c >> 6) & 0x3F),
                            0x80 | (c & 0x3F) };
                }
                for (int j = 0; j < bytes.length; j++) {
                    out.append('%');
                    out.append(hex.charAt((bytes[j] >> 4) & 0xF));
                    out.append(hex.charAt(bytes[j] & 0xF));
                }
            }
        }
        return out.toString();
    }
}
