package x;

public class Xevent {
//vars

    static Xevent m_eqhd, m_eqtl;
    public boolean m_new;        //event not processed yet
    public int m_key;            //key event, 0 if not
    public int m_x, m_y;        //pointer position
    public int m_dx, m_dy;        //pointer delta
    public Xevent m_next;

//methods

    static public void dispose() {
        m_eqhd = null;
        m_eqtl = null;
    }

    /**
     * Starts a ring of one node linked to itself, so head and tail are never null after init.
     */
    static public void init() {
        m_eqhd = new Xevent();
        m_eqhd.m_next = m_eqhd;
        m_eqtl = m_eqhd;
    }

    public static synchronized void xEventAdd(int key, boolean press, int x, int y, int dx, int dy) {
        //event thread: add an event to queue

        Xevent eq;

        eq = m_eqtl;

        if (!press) {                //release

            //clear previous event if doesn't match

            if ((eq.m_key != key) || (key == 0) || eq.m_new) {
                key = 0;
            } else {
                eq.m_key = 0;
                return;
            }
        } else {
            // Key 11 events merge into the unread tail: deltas add up and the position keeps the
            // latest value.
            if ((key == 11) && eq.m_new && (eq.m_key == 11)) {

                //add to previous event if not processed yet

                eq.m_dx += dx;
                eq.m_dy += dy;
                eq.m_x = x;
                eq.m_y = y;
                return;
            }
        }

        //create new entry, reusing the read node after the tail unless it is the head

        if (eq.m_new || (eq.m_key != 0)) {
            Xevent e = eq.m_next;
            if (e == m_eqhd) {
                e = new Xevent();
                e.m_next = eq.m_next;
                eq.m_next = e;
            }
            eq = e;
        }
        eq.m_key = key;
        eq.m_x = x;
        eq.m_y = y;
        eq.m_dx = dx;
        eq.m_dy = dy;
        eq.m_new = true;

        m_eqtl = eq;
    }

    static public synchronized Xevent xEventGet() {
        //app thread: remove then return next event

        Xevent e;

        //process previous event

        e = m_eqhd;

        //jump to next event if one exists

        if (!e.m_new && e.m_next.m_new) {
            e = e.m_next;
            m_eqhd = e;
        }

        //return event if exists, null otherwise

        if (!e.m_new) {                //no event
            return null;
        }
        e.m_new = false;
        return e;
    }

    static public Xevent xEventLast() {
        //app thread: return current queue head

        return m_eqhd;
    }

}
