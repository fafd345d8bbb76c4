/*
 * Checks Xmenu's selection, trackball, picking and taps on a menu built without an Activity. menu
 * reads the atlas table straight from the raw file, sets the font height from entry 0, calls init
 * on the event ring and adds the items. in queues one event and returns what input makes of it, so
 * each call is one step of the menu's loop.
 */
package x;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

/** Xmenu's rules: wrap-around selection, trackball steps, picking margins, taps. */
public class XmenuTest {
    static Xmenu menu(String... items) throws Exception {
        X.xScreenWidth = 800;
        X.xScreenHeight = 480;
        Xsprites s = new Xsprites();
        byte[] b = Files.readAllBytes(Paths.get("src/main/res/raw/ap2_g"));
        s.m_xywh = new int[b.length / 2];
        for (int i = 0; i < s.m_xywh.length; i++) {
            // Two bytes per entry, high byte first; the & 0xff masks stop negative bytes from
            // sign-extending.
            s.m_xywh[i] = ((b[i * 2] & 0xff) << 8) | (b[i * 2 + 1] & 0xff);
        }
        s.m_fontHeight = s.getHeight(0);
        Xevent.init();
        Xmenu m = new Xmenu(s, items.length, "Continue");
        for (String i : items) {
            m.add(i);
        }
        return m;
    }

    static int in(Xmenu m, int key, int x, int y, int dy) {
        // Any nonzero key is sent as a press, so key 0 arrives as a release carrying only the
        // trackball dy.
        Xevent.xEventAdd(key, key != 0, x, y, 0, dy);
        return m.input();
    }

    @Test
    public void selectionWrapsAroundAndFollowsTheTrackball() throws Exception {
        Xmenu m = menu("Alpha", "Beta", "Gamma");
        m.select('A');
        // Key 3 from the first item wraps to the last; key 4 from the last wraps back to the
        // first.
        assertEquals(3, in(m, 3, 0, 0, 0));
        assertEquals(2, m.m_selectIndex);
        in(m, 4, 0, 0, 0);
        assertEquals(0, m.m_selectIndex);
        // A trackball moves the selection one item for each 4 pixels, up for positive dy.
        in(m, 0, 0, 0, -3);
        assertEquals(0, m.m_selectIndex);
        // The earlier -3 moved nothing; this -1 completes four pixels and moves one item, so small
        // moves add up.
        assertEquals(4, in(m, 0, 0, 0, -1));
        assertEquals(1, m.m_selectIndex);
        assertEquals(3, in(m, 0, 0, 0, 9));
        assertEquals(0, m.m_selectIndex);
        assertEquals('A', in(m, 5, 0, 0, 0));
    }

    @Test
    public void pickingMarginsAndTaps() throws Exception {
        // Nine buttons 48 high at 48 apart: the margins of neighbours overlap.
        Xmenu m = menu("A", "B", "C", "D", "E", "F", "G", "H", "I");
        Xquads a = m.m_q[0];
        Xquads c = m.m_q[2];
        // Halfway down the first button, so only the horizontal margin is tested.
        int y = (a.m_y0 + a.m_y1) / 2;
        int ts = Xmenu.TS;
        // Picking reaches exactly TS pixels past each edge; one pixel more misses.
        assertSame(a, m.pick(a.m_x0 - ts, y));
        assertNull(m.pick(a.m_x0 - ts - 1, y));
        assertSame(a, m.pick(a.m_x1 + ts, y));
        assertNull(m.pick(a.m_x1 + ts + 1, y));
        assertSame(a, m.pick(a.m_x0, a.m_y0 - ts));
        assertNull(m.pick(a.m_x0, a.m_y0 - ts - 1));
        assertSame(a, m.pick(a.m_x0, a.m_y1 + ts));
        // One pixel past the first button's lower margin already lies in the second's, since their
        // margins overlap.
        assertSame(m.m_q[1], m.pick(a.m_x0, a.m_y1 + ts + 1));
        // A tap beside the buttons selects nothing, so enter then chooses nothing.
        m.select('B');
        assertEquals(7, in(m, 7, a.m_x1 + ts + 1, y, 0));
        assertNull(m.m_selected);
        assertEquals(0, in(m, 5, 0, 0, 0));
        assertEquals(12, in(m, 12, a.m_x1 + ts + 1, y, 0));
        // A tap on a button selects and chooses it.
        int cy = (c.m_y0 + c.m_y1) / 2;
        // A tap with key 7 on the third button returns 3, and key 12 on it returns its letter.
        assertEquals(3, in(m, 7, 400, cy, 0));
        assertSame(c, m.m_selected);
        assertEquals('C', in(m, 12, 400, cy, 0));
    }
}
