package com.anino.framework;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

/**
 * Game state, resources and the game loop. The subclass implements the four hooks; the loop
 * calls them on its own thread once per frame.
 */
public abstract class GameModel {

    /** Target length of one frame in milliseconds. */
    private static final int FRAME_TIME = 50;

    public static String version = "1.0";

    public MIDlet midlet;

    /** The screen the loop repaints. The canvas sets it in its constructor. */
    public Canvas view;

    /** Current screen id. */
    public int state;

    /** Screen id before the last setScreen. */
    public int previousScreen;

    /** Raw key code pressed since the last frame, 0 for none. Valid during updateFrame only. */
    public int keyCode;

    /** Key stored by the canvas on the UI thread; the loop moves it into keyCode. */
    public volatile int pendingKey;

    /** 2 lets the 4 and 6 keys move through horizontal menus. */
    public int inputMode = 2;

    /** Clearing it ends the loop and exits the MIDlet. */
    public boolean loopRunning = true;

    public boolean initialized;

    public boolean soundOn = true;

    /** Set by the network helper when a request ends; the loop then calls updateNetwork. */
    public volatile boolean networkReady;

    public String[] soundFiles;

    /** Players built from soundFiles by init(); an entry that failed to load is null. */
    public Player[] sounds;

    public int soundMode;

    public int volumeLevel;

    public int vibrationMode;

    /** Number of slots in images, allocated by initGraphics. */
    public int imageCount;

    public Image[] images;

    public String[] texts;

    public Image[] fontImages;

    /** data[slot][row][column], filled by loadData. */
    public short[][][] data;

    /** Images of sprite slot s; parts index into spriteImages[s]. */
    public Image[][] spriteImages;

    /** Path of the definition loaded into a sprite slot, null when none is loaded. */
    public Object[] spriteDefs;

    /** animTables[slot][anim] lists the frame ids of one animation. */
    public byte[][][] animTables;

    /** partSets[slot][frame] lists the part indices of one frame. */
    public short[][][] partSets;

    /** packedParts[slot][part] = image << 16 | (dx & 255) << 8 | (dy & 255). */
    public int[][] packedParts;

    /** Number of lines in the last text block the canvas wrapped. */
    public int lineCount;

    public GameModel(MIDlet midlet) {
        this.midlet = midlet;
        data = new short[4][][];
    }

    /** Time-driven logic, once per frame after updateFrame. */
    public abstract void tickState();

    /** Input and menu handling, once per frame; keyCode is 0 when no key was pressed. */
    public abstract void updateFrame();

    /** Per-screen setup, called by setScreen before the next paint. */
    public abstract void loadScreen(int screen);

    /** Handles a finished network request on the game thread. */
    public abstract void updateNetwork();

    public void setScreen(int s) {
        previousScreen = state;
        state = s;
        loadScreen(s);
    }

    /**
     * Shows the view, builds the sounds and starts the game loop. Called once after the
     * constructor.
     */
    public void init() {
        Display.getDisplay(midlet).setCurrent(view);
        if (soundFiles != null) {
            sounds = new Player[soundFiles.length];
            for (int i = 0; i < soundFiles.length; i++) {
                sounds[i] = createSound(soundFiles[i]);
            }
        }
        initialized = true;
        new Thread(new Runnable() {
            public void run() {
                runLoop();
            }
        }).start();
    }

    public void initGraphics() {
        images = new Image[imageCount];
        spriteImages = new Image[3][];
        spriteDefs = new Object[3];
        animTables = new byte[3][][];
        partSets = new short[3][][];
        packedParts = new int[3][];
    }

    /** Plays p from the beginning. Does nothing when p is null or the player fails. */
    public void playSound(Player p) {
        if (p == null) {
            return;
        }
        try {
            p.stop();
            p.setMediaTime(0);
            p.start();
        } catch (Exception e) {
            System.out.println("Sound failed: " + e);
        }
    }

    /**
     * Reads a .gdt table into data[slot]: one row per line, integers separated by commas.
     * Leaves the slot null when the file is missing.
     */
    public void loadData(int slot, String path) {
        Vector records = readRecords(path);
        if (records == null) {
            data[slot] = null;
            return;
        }
        short[][] rows = new short[records.size()][];
        for (int i = 0; i < rows.length; i++) {
            int[] values = parseInts((String) records.elementAt(i), ',');
            rows[i] = new short[values.length];
            for (int j = 0; j < values.length; j++) {
                rows[i][j] = (short) values[j];
            }
        }
        data[slot] = rows;
    }

    /** Returns the lines of a UTF-8 text resource, or null when it is missing. */
    public String[] loadTextLines(String path) {
        String text = readResource(path);
        if (text == null) {
            return null;
        }
        Vector lines = splitLines(text);
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /**
     * Loads every image listed in a .cpf pack, in order. An image that fails to load stays
     * null; a missing pack returns null.
     */
    public Image[] loadImagePack(String path) {
        Vector records = readRecords(path);
        if (records == null) {
            return null;
        }
        Image[] result = new Image[records.size()];
        for (int i = 0; i < result.length; i++) {
            String file = (String) records.elementAt(i);
            try {
                result[i] = Image.createImage(file);
            } catch (IOException e) {
                System.out.println("Cannot load image " + file + " from " + path);
            }
        }
        return result;
    }

    /** Returns the first image listed in a .cpf pack. */
    public Image loadAtlas(String path) throws IOException {
        Vector records = readRecords(path);
        if (records == null || records.size() == 0) {
            throw new IOException("No image in " + path);
        }
        return Image.createImage((String) records.elementAt(0));
    }

    /**
     * Reads a .spr definition into the tables of a sprite slot. Records are numbered in order
     * per kind: "P img dx dy" is a part, "F part..." a frame and "A frame..." an animation.
     */
    public void loadSpriteDef(int slot, String path) {
        Vector records = readRecords(path);
        spriteDefs[slot] = null;
        animTables[slot] = null;
        partSets[slot] = null;
        packedParts[slot] = null;
        if (records == null) {
            return;
        }
        Vector parts = new Vector();
        Vector frames = new Vector();
        Vector anims = new Vector();
        for (int i = 0; i < records.size(); i++) {
            String record = (String) records.elementAt(i);
            char kind = record.charAt(0);
            int[] values = parseInts(record.substring(1), ' ');
            if (kind == 'P' && values.length >= 3) {
                parts.addElement(new Integer(values[0] << 16 | (values[1] & 255) << 8
                        | (values[2] & 255)));
            } else if (kind == 'F') {
                short[] frame = new short[values.length];
                for (int j = 0; j < values.length; j++) {
                    frame[j] = (short) values[j];
                }
                frames.addElement(frame);
            } else if (kind == 'A') {
                byte[] anim = new byte[values.length];
                for (int j = 0; j < values.length; j++) {
                    anim[j] = (byte) values[j];
                }
                anims.addElement(anim);
            } else {
                System.out.println("Bad record in " + path + ": " + record);
            }
        }
        int[] packed = new int[parts.size()];
        for (int i = 0; i < packed.length; i++) {
            packed[i] = ((Integer) parts.elementAt(i)).intValue();
        }
        short[][] frameTable = new short[frames.size()][];
        frames.copyInto(frameTable);
        byte[][] animTable = new byte[anims.size()][];
        anims.copyInto(animTable);

        packedParts[slot] = packed;
        partSets[slot] = frameTable;
        animTables[slot] = animTable;
        spriteDefs[slot] = path;
    }

    private void runLoop() {
        while (loopRunning) {
            long start = System.currentTimeMillis();
            try {
                keyCode = pendingKey;
                if (keyCode != 0) {
                    pendingKey = 0;
                }
                updateFrame();
                keyCode = 0;
                tickState();
                if (networkReady) {
                    networkReady = false;
                    updateNetwork();
                }
                view.repaint();
                view.serviceRepaints();
            } catch (Throwable e) {
                e.printStackTrace();
            }
            long wait = FRAME_TIME - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(wait > 0 ? wait : 1);
            } catch (InterruptedException e) {
            }
        }
        midlet.notifyDestroyed();
    }

    /** Returns a realized MIDI player for a resource, or null when it cannot be built. */
    private Player createSound(String file) {
        try {
            InputStream in = getClass().getResourceAsStream(file);
            if (in == null) {
                System.out.println("Missing resource " + file);
                return null;
            }
            Player p = Manager.createPlayer(in, "audio/midi");
            p.realize();
            p.prefetch();
            return p;
        } catch (Exception e) {
            System.out.println("Cannot load sound " + file + ": " + e);
            return null;
        }
    }

    /** Returns a whole resource decoded as UTF-8, or null when it is missing. */
    private String readResource(String path) {
        InputStream in = getClass().getResourceAsStream(path);
        if (in == null) {
            System.out.println("Missing resource " + path);
            return null;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[512];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            String text = new String(out.toByteArray(), "UTF-8");
            // Drops a byte order mark.
            if (text.length() > 0 && text.charAt(0) == '\uFEFF') {
                text = text.substring(1);
            }
            return text;
        } catch (IOException e) {
            System.out.println("Cannot read " + path + ": " + e);
            return null;
        } finally {
            try {
                in.close();
            } catch (IOException e) {
            }
        }
    }

    /** Splits s at every sep. n separators give n + 1 tokens, empty ones included. */
    private static Vector split(String s, char sep) {
        Vector tokens = new Vector();
        int from = 0;
        int at;
        while ((at = s.indexOf(sep, from)) >= 0) {
            tokens.addElement(s.substring(from, at));
            from = at + 1;
        }
        tokens.addElement(s.substring(from));
        return tokens;
    }

    /** Splits text into lines without '\r'. A final newline does not add an empty line. */
    private static Vector splitLines(String text) {
        Vector lines = split(text, '\n');
        if (((String) lines.lastElement()).length() == 0) {
            lines.removeElementAt(lines.size() - 1);
        }
        for (int i = 0; i < lines.size(); i++) {
            String line = (String) lines.elementAt(i);
            if (line.endsWith("\r")) {
                lines.setElementAt(line.substring(0, line.length() - 1), i);
            }
        }
        return lines;
    }

    /**
     * Returns the trimmed lines of a resource, skipping blank lines and '#' comments, with tabs
     * turned into spaces. Null when the resource is missing.
     */
    private Vector readRecords(String path) {
        String text = readResource(path);
        if (text == null) {
            return null;
        }
        Vector lines = splitLines(text);
        Vector records = new Vector();
        for (int i = 0; i < lines.size(); i++) {
            String line = ((String) lines.elementAt(i)).replace('\t', ' ').trim();
            if (line.length() > 0 && line.charAt(0) != '#') {
                records.addElement(line);
            }
        }
        return records;
    }

    /** Parses the integers of s separated by sep; empty fields are skipped, bad ones read 0. */
    private static int[] parseInts(String s, char sep) {
        Vector tokens = split(s, sep);
        int[] values = new int[tokens.size()];
        int n = 0;
        for (int i = 0; i < tokens.size(); i++) {
            String token = ((String) tokens.elementAt(i)).trim();
            if (token.length() == 0) {
                continue;
            }
            try {
                values[n] = Integer.parseInt(token);
            } catch (NumberFormatException e) {
                System.out.println("Not a number: " + token);
            }
            n++;
        }
        int[] result = new int[n];
        System.arraycopy(values, 0, result, 0, n);
        return result;
    }
}
