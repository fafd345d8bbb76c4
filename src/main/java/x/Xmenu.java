/*
 * Builds a vertical menu of text buttons, each an Xquads mesh held in a private Group, and turns
 * queued Xevent input into a selection. The constructor fixes button width, row spacing and the
 * first row's y from the screen size. Each add() lays one button at the running y and draws it
 * through set(). input() drains the event queue, moving the highlight with keys or pointer drags,
 * and returns a user ID when an item is confirmed or clicked. Highlighting is done by alpha: the
 * selected mesh is drawn at 1.0 and the rest at DIM.
 */
package x;

import altaria.microedition.m3g.Group;
import altaria.microedition.m3g.Node;

public class Xmenu extends X {
//must call del() or risk manipulation m_group

    static final int TS = 10;            //pick margin
    static final float DIM = 0.75f;        //non-selected alpha

    /**
     * Text quads are created from this sheet, but their meshes are parented under m_group rather
     * than the sheet's own group.
     */
    Xsprites m_sprites;                    //menu quads reside here
    public Group m_group;
    /**
     * Holds at most the constructor's max items, and m_qn counts how many add() has filled, so
     * adding item max+1 runs past the end of the array.
     */
    Xquads[] m_q;
    int m_qn;

    public Xquads m_selected;                    //current selection
    public int m_selectIndex;                    //current select index

    /**
     * Starts as the y of the next row to lay out. select() resets it to 0, and input() then reuses
     * it to accumulate pointer y deltas.
     */
    int m_y;
    int m_width, m_spacey, m_bh;

//methods

    public void add(String text) {
        // The first character doubles as the user ID. Two items starting with the same letter
        // share an ID, so select() highlights both and keeps the later one as m_selected.
        add(text, text.charAt(0), text.length());
    }

    public Xquads add(String text, int uid, int len) {

        //create a quad for text

        Xsprites s = m_sprites;
        // Passes len + 3 to newSprite; set() draws up to three button quads before the text.
        Xquads q = s.newSprite(len + 3);

        m_q[m_qn++] = q;
        s.removeQ(q);

        //attach quad to menu

        m_group.addChild(q.m_mesh);
        // This user ID is what select() matches and what input() returns.
        q.m_mesh.setUserID(uid);

        //set pick region and text

        int x = (xScreenWidth - m_width) >> 1;
        // Centred horizontally: on a 240-px screen with m_width 160, x is 40.
        int y = m_y;

        // The pick box is the button rectangle in screen pixels with y growing down, before the
        // flip that Xquads.add applies.
        q.setPick(x, y, m_width, m_bh);
        set(q, text);

        //increment position for next item

        m_y += m_spacey;

        return q;
    }

    public void del() {
        //manual delete required to ensure m_group removed
        m_sprites.remove(m_group);
        int n = m_qn;
        for (int i = 0; i < n; i++) {
            m_sys.xMeshDelete(m_q[i]);
        }
    }

    /**
     * Returns the selected item's user ID on a confirm (key 5 or 13) or a click (key 12).
     * Otherwise, once the queue is empty, it returns k as the last handled event left it, or 0 if
     * there were no events.
     */
    public int input() {
        //process input

        Xevent e;
        int k, uid;
        Xquads qm;

        k = 0;

        while (true) {
            e = Xevent.xEventGet();
            if (e == null) {
                return k;
            }
            k = e.m_key;
            switch (k) {
                case 0:
                    // A key-0 event at (0,0) carries only drag deltas. m_y sums them, and each 4
                    // px of net movement steps the selection once; for example, dy 3 then 2 totals
                    // 5, moves up, and resets the sum.
                    if ((e.m_x == 0) && (e.m_y == 0)) {            //no key: track pointer delta
                        //set selection to mouse if >=4 px delta

                        m_y += e.m_dy;
                        if (m_y >= 4) {        //up
                            if (k != 3) {
                                selectIndex(m_selectIndex - 1);
                                k = 3;
                            }
                            m_y = 0;
                            continue;
                        }
                        if (m_y <= -4) {        //down
                            if (k != 4) {
                                selectIndex(m_selectIndex + 1);
                                k = 4;
                            }
                            m_y = 0;
                            continue;
                        }
                    }
                    break;
                case 4:                    //selection down
                    selectIndex(m_selectIndex + 1);
                    break;
                case 3:                    //selection up
                    selectIndex(m_selectIndex - 1);
                    break;
                case 5:                    //selection enter
                case 13:                //selection space
                    // With nothing selected the confirm is dropped, and k is left at 0.
                    if (m_selected != null) {
                        return m_selected.m_mesh.getUserID();
                    }
                    k = 0;
                    break;
                case 7:                    //pointer press
                    // A press highlights the item under the pointer without choosing it. A press
                    // outside every item calls select(0), which dims every item whose ID is not 0.
                    qm = pick(e.m_x, e.m_y);
                    if (qm != null) {
                        select(qm.m_mesh.getUserID());
                        k = 3;
                    } else {
                        select(0);
                    }
                    break;
                case 12:
                    qm = pick(e.m_x, e.m_y);
                    e.m_x = 0;                    //handle click once
                    if (qm != null) {
                        uid = qm.m_mesh.getUserID();
                        select(uid);
                        return uid;
                    }
                    break;
            }
        }
    }

    public Xquads pick(int x, int y) {

        //pick quad fitting pointer

        int n = m_qn;
        for (int i = 0; i < n; i++) {
            Xquads q = m_q[i];
            // TS widens each box by 10 px on every side, so a button spanning x 40–200 accepts x
            // 30–210. Where boxes overlap, the first item in add order wins.
            if ((x < (q.m_x0 - TS)) || (x > (q.m_x1 + TS))
                    || (y < (q.m_y0 - TS)) || (y > (q.m_y1 + TS))) {
                continue;
            }
            return q;
        }
        return null;
    }

    public void select(int uid) {

        //set selected user id

        m_selected = null;
        int n = m_qn;
        for (int i = 0; i < n; i++) {
            Xquads q = m_q[i];
            Node m = q.m_mesh;
            if (m.getUserID() == uid) {
                m_selected = q;
                m_selectIndex = i;
                m.setAlphaFactor(1.0f);
            } else {
                m.setAlphaFactor(DIM);
            }
        }
        m_y = 0;
    }

    public void selectIndex(int select) {

        //set selected item

        Xquads q;
        int i, n;

        n = m_qn;
        // Wraps around: -1 becomes the last index and n becomes 0, so moving up from the first
        // item lands on the last.
        if (select < 0) {
            select = n - 1;
        } else {
            if (select >= n) {
                select = 0;
            }
        }

        for (i = 0; i < n; i++) {
            q = m_q[i];
            Node m = q.m_mesh;
            if (i == select) {
                m.setAlphaFactor(1.0f);
                m_selectIndex = i;
                m_selected = q;
            } else {
                m.setAlphaFactor(DIM);
            }
        }
    }

    public void set(Xquads q, String text) {
        //set graphics

        Xsprites s = m_sprites;

        s.setCurrent(q);

        int tx, ty, bw, bh;
        // These four entries give the button image's texture origin and size, in the units q.add
        // takes for texture coordinates; eu below is the texture x at the image's middle.
        tx = s.m_xywh[396];
        ty = s.m_xywh[397];
        bw = s.m_xywh[398];
        bh = s.m_xywh[399];

        //fill button

        int w = s.stringWidth(text);
        int x, y;
        x = q.m_x0;
        y = q.m_y0;
        q.seek(0, x, y);

        int bwh = bw >> 1;

        int eu = tx + bwh;
        if ((xScreenWidth >= 176) && (xScreenHeight >= 220)) {        //three-part button
            // Draws the left half of the image, then its single middle column stretched across
            // m_width - bw, then the right half, so the button fills m_width whatever the text
            // width. Smaller screens get the text only.
            q.add(tx, ty, eu, ty + bh, bwh, bh);
            q.add(eu, ty, eu + 1, ty + bh, m_width - bw, bh);
            q.add(eu, ty, eu + bwh, ty + bh, bwh, bh);
        }

        //fill text

        int fh = s.getFontHeight();
        // Centres using seven eighths of the font height; for example, 16 becomes 14, so the text
        // sits (bh - 14)/2 below the button top.
        fh -= fh >> 3;
        q.seekXy((xScreenWidth - w) >> 1, y + ((bh - fh) >> 1));
        s.show(text);
        q.update(s.m_tscale);
    }

    public final void setAlpha(float factor) {
        m_group.setAlphaFactor(factor);
    }

    public void update() {
        //update text display

        m_sprites.update();
    }

//constructor

    public Xmenu(Xsprites s, int max, String sample) {
        m_sprites = s;
        int bh, blockh;

        m_width = s.stringWidth(sample) + 48;

        int sy = xScreenHeight;

        // Rows are spaced by the screen height split max+1 ways, capped at 150; with a 320-px
        // screen and max 4, spacing is 64.
        m_spacey = sy / (max + 1);
        if (m_spacey > 150) {
            m_spacey = 150;
        }
        bh = s.getHeight(99);
        m_bh = bh;
        blockh = ((max - 1) * m_spacey) + bh;
        // Centres the block: with bh 40, blockh is 3*64+40 = 232, so the first row starts at
        // (320-232)/2 = 44.
        m_y = (sy - blockh) >> 1;

        m_group = new Group();
        // m_group is attached to the sheet's group here, which is why del() must detach it.
        s.m_group.addChild(m_group);

        m_q = new Xquads[max];
    }
}
