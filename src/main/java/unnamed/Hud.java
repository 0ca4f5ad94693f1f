package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * The game's online helper (it draws nothing). Call a prepare method and start a thread on it;
 * run() ends by setting world.networkReady, then the game loop calls finish() and reads the
 * results. The server is the MIDlet property Pelsavex-Server-URL. Requests: POST /login (form
 * name, password; or session), POST /score (session, record), GET /adinfo?session=&w=&h=&views=,
 * then GET of the image address /adinfo answered. Each reply but the PNG image is UTF-8 text, one
 * item a line: the result code (0 ok, -1 failure that keeps the screen, 1 log-in refused, 2 session
 * unknown), then the fields (log-in: display name and session id; /adinfo: the image address).
 */
public class Hud implements Runnable {

    /** Session id of the logged-in player; "" means logged out. */
    public String sessionId = "";
    /** Set by the back key: updateNetwork then ignores the result. Every prepare clears it. */
    public boolean cancelled;
    public int resultCode;
    /** [0] message, display name or ad address; [1] session id. */
    public String[] responseFields = { "", "" };
    /** The reply body (the ad image); only the first dataLength bytes count, 0 when none came. */
    public byte[] data = new byte[0];
    public int dataLength;

    private final GameWorld world;
    /** A path below the server address, or an absolute address (the ad image). */
    private String url;
    /** The POST form, or null for GET. */
    private String form;
    private boolean image;
    private HttpConnection connection;

    public Hud(GameWorld world) {
        this.world = world;
    }

    public boolean isLoggedIn() {
        return sessionId.length() > 0;
    }

    /** Log in again with the kept session. */
    public void prepareConnect() {
        prepare("/login", "session=" + sessionId, false);
    }

    /** Form values go unencoded: names and passwords are letters and digits, records digits and '|'. */
    public void prepareLogin(String name, String password) {
        prepare("/login", "name=" + name + "&password=" + password, false);
    }

    public void prepareAdRequest(int width, int height, int views) {
        prepare("/adinfo?session=" + sessionId + "&w=" + width + "&h=" + height + "&views=" + views,
                null, false);
    }

    public void prepareAdDownload(String address) {
        prepare(address, null, true);
    }

    public void prepareScoreUpload(String record) {
        prepare("/score", "session=" + sessionId + "&record=" + record, false);
    }

    private void prepare(String url, String form, boolean image) {
        this.url = url;
        this.form = form;
        this.image = image;
        dataLength = 0;
        cancelled = false;
    }

    public void run() {
        HttpConnection c = null;
        try {
            String base = world.midlet.getAppProperty("Pelsavex-Server-URL");
            c = (HttpConnection) Connector.open(url.startsWith("/") ? base + url : url);
            connection = c;
            if (form != null) {
                byte[] body = form.getBytes();
                c.setRequestMethod(HttpConnection.POST);
                c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                c.setRequestProperty("Content-Length", Integer.toString(body.length));
                OutputStream out = c.openOutputStream();
                out.write(body);
                out.close();
            }
            if (c.getResponseCode() != HttpConnection.HTTP_OK) {
                throw new IOException();
            }
            InputStream in = c.openInputStream();
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            for (int n; (n = in.read(buffer)) > 0;) {
                reply.write(buffer, 0, n);
            }
            in.close();
            data = reply.toByteArray();
            dataLength = data.length;
        } catch (Exception e) {
            // dataLength stays 0: finish reports the failure
        }
        try {
            if (c != null) {
                c.close();
            }
        } catch (IOException e) {
        }
        world.networkReady = true;
    }

    /** Turns the reply into resultCode and responseFields; a lost session logs the player out. */
    public void finish() {
        resultCode = -1;
        responseFields = new String[] { "Cannot connect to server.", "" };
        if (dataLength == 0) {
            return;
        }
        if (image) {
            resultCode = 0;
            return;
        }
        try {
            String text = new String(data, 0, dataLength, "UTF-8") + "\n\n\n";
            int a = text.indexOf('\n'), b = text.indexOf('\n', a + 1), c = text.indexOf('\n', b + 1);
            resultCode = Integer.parseInt(text.substring(0, a).trim());
            responseFields = new String[] { text.substring(a + 1, b).trim(),
                    text.substring(b + 1, c).trim() };
        } catch (Exception e) {
            responseFields[0] = "Bad reply from server.";
        }
        if (resultCode == 2) {
            sessionId = "";
        }
    }

    /** Closes the open connection, if any, to abort a request in progress. */
    public void close() {
        try {
            if (connection != null) {
                connection.close();
            }
        } catch (IOException e) {
        }
    }
}
