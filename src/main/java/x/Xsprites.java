/*
 * Draws text and icons as quads cut from one texture atlas: open loads the atlas and its size
 * table, newSprite or setCurrent chooses the Xquads that the show calls append to, and update
 * passes the texture scale on to it. The string helpers place text with seekXy, moving down by the
 * font height for each new line.
 */
package x;

import java.io.InputStream;

import altaria.microedition.m3g.Appearance;
import altaria.microedition.m3g.Group;

/**
 * Text and icons from one atlas, placed in screen pixels from the top left. Sprites 0 to 94 are
 * the glyphs of characters 32 to 126, the others icons; m_xywh holds x, y, w, h of each.
 */
public class Xsprites extends X {
    static final int SPRITEN = 106;

//vars

    public Group m_group;                        //drawn over the scene
    public int[] m_xywh;
    public float m_tscale;
    public int m_fontHeight;
    Appearance m_ap;
    Xquads m_q;                                    //current quads

//methods

    public void open(String name, float tscale) {
        m_tscale = tscale;
        m_ap = Xquads.apAlpha(new Appearance());
        m_ap.setTexture(0, xLoadTexture(name, 0));

        //table: 16-bit big-endian x, y, w, h of each sprite

        byte[] b = new byte[SPRITEN * 8];
        // Four two-byte values for each of the 106 sprites; if the table cannot be read, b stays
        // zero and every sprite has size 0.
        try {
            InputStream in = m_sys.xResOpen(name + "_g");
            xReadFully(in, b, 0, b.length);
            in.close();
        } catch (Exception e) {
        }
        m_xywh = new int[SPRITEN * 4];
        for (int i = 0; i < m_xywh.length; i++) {
            // Example: bytes 0x01, 0x2C give 300.
            m_xywh[i] = ((b[i * 2] & 0xff) << 8) | (b[i * 2 + 1] & 0xff);
        }
        // Every glyph cell is one line high.
        m_fontHeight = getHeight(0);
    }

    public Xquads newSprite(int n) {
        Xquads q = new Xquads(n, m_ap, null);
        // The new quads are drawn with the group and become current, so the show calls that follow
        // go to them.
        m_group.addChild(q.m_mesh);
        m_q = q;
        return q;
    }

    public void removeQ(Xquads q) {
        m_group.removeChild(q.m_mesh);
    }

    public void remove(Group g) {
        m_group.removeChild(g);
    }

    public void del(Xquads q) {
        removeQ(q);
        // del also hands the quads to the host; removeQ only unlinks them from the group.
        m_sys.xMeshDelete(q);
    }

    public void setCurrent(Xquads q) {
        m_q = q;
    }

    public void seek(int q, int x, int y) {
        m_q.seek(q, x, y);
    }

    public void seekXy(int x, int y) {
        m_q.seekXy(x, y);
    }

    public void show(int d) {
        show(d, getWidth(d), getHeight(d));
    }

    public void show(int d, int w, int h) {
        //sprite d stretched to w by h
        int i = d << 2;
        // Four ints per sprite, so d << 2 is its row; the atlas rectangle runs from (tx, ty) to
        // its far corner and is drawn w by h.
        int tx = m_xywh[i];
        int ty = m_xywh[i + 1];
        m_q.add(tx, ty, tx + m_xywh[i + 2], ty + m_xywh[i + 3], w, h);
    }

    public void show(String s) {
        // Integer.MAX_VALUE as ymax means no line limit.
        show(s, 0, 0, Integer.MAX_VALUE);
    }

    public void show(StringBuffer sb, int from) {
        show(sb, from, 0, Integer.MAX_VALUE);
    }

    public void show(CharSequence s, int from, int margin, int ymax) {
        //lines from index from: each '\n' goes back to margin one font height down, until ymax

        int n = s.length();
        for (int i = from; i < n; i++) {
            char c = s.charAt(i);
            if (c == '\n') {
                int y = m_q.getY() + m_fontHeight;
                // Text stops at the first line that would start below ymax; the rest of s is
                // skipped.
                if (y > ymax) {
                    break;
                }
                m_q.seekXy(margin, y);
            } else {
                showChar(c);
            }
        }
    }

    public void showChar(char c) {
        // Characters outside the atlas are skipped.
        if (c >= 32 && c < 127) {
            show(c - 32);
        }
    }

    public void showCenter(String s, int w) {
        //centre s in width w, then go to the next line
        int y = m_q.getY();
        // Example: width 240 and a string 100 wide start at (240 - 100) >> 1 = 70; a wider string
        // starts at a negative x.
        m_q.seekXy((w - stringWidth(s)) >> 1, y);
        show(s);
        m_q.seekXy(0, y + m_fontHeight);
    }

    /**
     * Example: x 200 and a string 48 wide start at 152.
     */
    public void showRj(StringBuffer sb, int x) {
        //right aligned to end at x
        m_q.seekXy(x - stringWidth(sb), m_q.getY());
        show(sb, 0);
    }

    /**
     * Sprite 95 is the first one after the 95 glyphs.
     */
    public void box(int w, int h) {
        //the panel behind a box
        show(95, w, h);
    }

    public int charWidth(char c) {
        // Characters outside 32..126, newlines included, add no width, so a multi-line string
        // measures as the sum of its lines.
        return (c >= 32 && c < 127) ? getWidth(c - 32) : 0;
    }

    public int stringWidth(CharSequence s) {
        int w = 0;
        for (int i = 0; i < s.length(); i++) {
            w += charWidth(s.charAt(i));
        }
        return w;
    }

    public int getFontHeight() {
        return m_fontHeight;
    }

    public int getWidth(int d) {
        return m_xywh[(d << 2) + 2];
    }

    public int getHeight(int d) {
        return m_xywh[(d << 2) + 3];
    }

    public void update() {
        // Passes the scale given to open on to the current quads.
        m_q.update(m_tscale);
    }

//constructor

    public Xsprites() {
        m_group = new Group();
    }
}
