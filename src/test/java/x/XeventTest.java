/*
 * Checks Xevent's static event ring: xEventAdd queues presses, releases and drags, xEventGet
 * returns the next unread event or null, and xEventLast shows the held head. Each test calls init
 * first, as the ring is static and shared between tests.
 */
package x;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class XeventTest {
    @Test
    public void keysStayHeldUntilReleased() {
        Xevent.init();
        Xevent.xEventAdd(5, true, 0, 0, 0, 0);
        assertEquals(5, Xevent.xEventGet().m_key);
        assertNull(Xevent.xEventGet());
        // A read key stays held at the head until its release clears it.
        assertEquals(5, Xevent.xEventLast().m_key);
        Xevent.xEventAdd(5, false, 0, 0, 0, 0);
        // The release leaves key 0 at the head and queues nothing new to read.
        assertEquals(0, Xevent.xEventLast().m_key);
        assertNull(Xevent.xEventGet());

        // Released before it was read: the press is still seen, then a release.
        Xevent.xEventAdd(4, true, 0, 0, 0, 0);
        Xevent.xEventAdd(4, false, 0, 0, 0, 0);
        assertEquals(4, Xevent.xEventGet().m_key);
        assertEquals(0, Xevent.xEventGet().m_key);
        assertNull(Xevent.xEventGet());
    }

    @Test
    public void unreadDragsMerge() {
        Xevent.init();
        Xevent.xEventAdd(7, true, 5, 5, 0, 0);
        Xevent.xEventAdd(11, true, 10, 10, 1, 2);
        Xevent.xEventAdd(11, true, 20, 30, 3, 4);
        assertEquals(7, Xevent.xEventGet().m_key);
        Xevent e = Xevent.xEventGet();
        assertEquals(11, e.m_key);
        // The two unread drags sum their deltas, 1 + 3 and 2 + 4, while the position is the
        // latest, 20 and 30.
        assertEquals(4, e.m_dx);
        assertEquals(6, e.m_dy);
        assertEquals(20, e.m_x);
        assertEquals(30, e.m_y);
        assertNull(Xevent.xEventGet());

        // Once read, the next drag is an event of its own.
        Xevent.xEventAdd(11, true, 21, 31, 1, 1);
        assertEquals(1, Xevent.xEventGet().m_dx);

        // Read nodes are used again, so a long drag keeps the ring small.
        for (int i = 0; i < 50; i++) {
            Xevent.xEventAdd(11, true, i, i, 1, 1);
            Xevent.xEventGet();
        }
        int n = 1;
        // Counts the nodes by walking m_next from m_eqhd round the ring back to it; n starts at 1
        // for the head.
        for (e = Xevent.m_eqhd.m_next; e != Xevent.m_eqhd; e = e.m_next)
            n++;
        // Fifty add-and-read pairs must leave fewer than four nodes.
        assertTrue(n < 4);
    }
}
