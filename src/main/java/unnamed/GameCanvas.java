package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.anino.framework.GameModel;

/**
 * Full-screen canvas of the game. It passes key presses to the model and draws with the
 * model's bitmap font.
 */
public abstract class GameCanvas extends Canvas {

    public GameModel world;

    /** Set when the player is down and a respawn is pending. */
    public boolean spawnPending;

    /** Switches to full screen first, so subclasses read the full size from getWidth/getHeight. */
    public GameCanvas(GameModel model) {
        setFullScreenMode(true);
        world = model;
        model.view = this;
    }

    protected void paint(Graphics g) {
        paintState(g);
    }

    public abstract void paintState(Graphics g);

    /** Stores the raw key code; the game loop hands it to the model on the next frame. */
    protected void keyPressed(int k) {
        world.pendingKey = k;
    }

    /** Leaves a pending key in place, so a quick tap is still seen by the next frame. */
    protected void keyReleased(int k) {
    }

    /** Repaints now and waits until the paint is done. */
    public void refresh() {
        repaint();
        serviceRepaints();
    }

    public void showResults() {
        repaint();
    }

    /** Fills the canvas with rgb inside the current clip. The colour stays set to rgb. */
    public void fillBackground(Graphics g, int rgb) {
        g.setColor(rgb);
        g.fillRect(0, 0, getWidth(), getHeight());
    }

    /**
     * Draws s with a bitmap font. Each font image is one row of 16 glyphs: character c is glyph
     * (c - 32) % 16 of image (c - 32) / 16. Characters the font lacks are skipped but still take
     * their place. The anchor combines LEFT, HCENTER or RIGHT with TOP, VCENTER or BOTTOM.
     */
    public void drawText(Graphics g, Image[] font, String s, int x, int y, int spacing,
            int anchor) {
        if (font == null || font[0] == null || s == null) {
            return;
        }
        int cw = font[0].getWidth() / 16;
        int ch = font[0].getHeight();
        int n = s.length();
        int width = n * (cw + spacing) - spacing;
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= width >> 1;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= width;
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= ch >> 1;
        } else if ((anchor & (Graphics.BOTTOM | Graphics.BASELINE)) != 0) {
            y -= ch;
        }
        for (int i = 0; i < n; i++) {
            int c = s.charAt(i) - 32;
            int row = c >> 4;
            if (c >= 0 && row < font.length && font[row] != null) {
                Image img = font[row];
                int sx = (c & 15) * cw;
                if (sx + cw <= img.getWidth() && ch <= img.getHeight()) {
                    g.drawRegion(img, sx, 0, cw, ch,
                            javax.microedition.lcdui.game.Sprite.TRANS_NONE, x, y,
                            Graphics.TOP | Graphics.LEFT);
                }
            }
            x += cw + spacing;
        }
    }

    /** Draws items[index] with the model's font. Only the Graphics anchor bits are used. */
    public void drawText(Graphics g, String[] items, int index, int x, int y, int spacing,
            int anchor) {
        drawText(g, world.fontImages, items[index], x, y, spacing, anchor & 0x3F);
    }

    /**
     * Word-wraps text to width w and draws the lines from firstLine on, top down from y, each
     * aligned inside [x, x + w] (LEFT, HCENTER or RIGHT in anchor). A word starting with '\n'
     * starts a new line. Lines that start below y + h are not drawn. Sets world.lineCount to
     * the number of wrapped lines.
     */
    public void drawTextBlock(Graphics g, Image[] font, String text, int firstLine, int x, int y,
            int w, int h, int spacing, int lineGap, int anchor) {
        if (font == null || font[0] == null || text == null) {
            world.lineCount = 0;
            return;
        }
        int advance = font[0].getWidth() / 16 + spacing;
        Vector words = splitWords(text);
        Vector lines = new Vector();
        String line = "";
        for (int i = 0; i < words.size(); i++) {
            String word = (String) words.elementAt(i);
            while (word.startsWith("\n")) {
                lines.addElement(line);
                line = "";
                word = word.substring(1);
            }
            if (word.length() == 0) {
                continue;
            }
            if (line.length() == 0) {
                line = word;
            } else if ((line.length() + 1 + word.length()) * advance - spacing > w) {
                lines.addElement(line);
                line = word;
            } else {
                line = line + " " + word;
            }
        }
        if (line.length() > 0) {
            lines.addElement(line);
        }
        world.lineCount = lines.size();

        int lineAnchor = anchor & (Graphics.LEFT | Graphics.HCENTER | Graphics.RIGHT);
        int lineX = x;
        if (lineAnchor == Graphics.HCENTER) {
            lineX = x + (w >> 1);
        } else if (lineAnchor == Graphics.RIGHT) {
            lineX = x + w;
        } else {
            lineAnchor = Graphics.LEFT;
        }
        int lineHeight = font[0].getHeight() + lineGap;
        int lineY = y;
        for (int i = firstLine; i < lines.size() && lineY < y + h; i++) {
            drawText(g, font, (String) lines.elementAt(i), lineX, lineY, spacing,
                    lineAnchor | Graphics.TOP);
            lineY += lineHeight;
        }
    }

    /** Splits s at every space. Empty words are kept; a word may start with '\n'. */
    public Vector splitWords(String s) {
        Vector words = new Vector();
        int from = 0;
        int at;
        while ((at = s.indexOf(' ', from)) >= 0) {
            words.addElement(s.substring(from, at));
            from = at + 1;
        }
        words.addElement(s.substring(from));
        return words;
    }

    /** Draws imgs[idx], mirrored horizontally when mirror is set. */
    public void drawImageFrame(Graphics g, Image[] imgs, int idx, int x, int y, int anchor,
            boolean mirror) {
        Image img = imgs[idx];
        if (img == null) {
            return;
        }
        if (mirror) {
            g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(),
                    javax.microedition.lcdui.game.Sprite.TRANS_MIRROR, x, y, anchor);
        } else {
            g.drawImage(img, x, y, anchor);
        }
    }
}
