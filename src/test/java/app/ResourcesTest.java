/*
 * Checks that the shipped scene, image and atlas resources load as the game reads them. host
 * creates the game's Activity under Robolectric before each test and fixes the screen at 800 by
 * 480, so Loader and Xsprites can reach resources and lay out in those pixels. The first test
 * loads a multi-root scene, a single-object file, an image and a missing name. The second lays
 * text into an Xquads and reads back quad corners through the x and y helpers.
 */
package app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.telbevex.vegasbowling.GameActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import altaria.microedition.m3g.Image2D;
import altaria.microedition.m3g.Loader;
import altaria.microedition.m3g.Mesh;
import altaria.microedition.m3g.Object3D;

import x.X;
import x.Xquads;
import x.Xsprites;

/**
 * The shipped resources as the game reads them, through the view of a created Activity.
 */
@RunWith(SandboxRunner.class)
public class ResourcesTest {
    @Before
    public void host() {
        // The Activity is created first because resources are read through its view; the screen
        // size is set afterwards so these values are the ones in force.
        Robolectric.buildActivity(GameActivity.class).create();
        X.xScreenWidth = 800;
        X.xScreenHeight = 480;
    }

    @Test
    public void loaderReadsSceneFilesAndImages() throws Exception {
        Object3D[] o = Loader.load("alley11");
        assertEquals(7, o.length);
        int[] ids = new int[7];
        for (int i = 0; i < 7; i++) {
            ids[i] = o[i].getUserID();
        }
        // Roots come last loaded first.
        assertArrayEquals(new int[] {64, 63, 62, 61, 60, 59, 58}, ids);
        // The first root must be a Mesh for this cast; it is expected above the floor, with
        // normals and a texture image of real width.
        Mesh ball = (Mesh) o[0];
        float[] t = new float[3];
        ball.getTranslation(t);
        assertTrue(t[1] > 0);
        assertNotNull(ball.getVertexBuffer().getNormals());
        assertTrue(ball.getAppearance(0).getTexture(0).m_image.m_width > 0);

        o = Loader.load("pin9");
        assertEquals(1, o.length);
        assertEquals(0, o[0].getUserID());

        assertTrue(Loader.load("title")[0] instanceof Image2D);
        // A name with no resource gives null rather than throwing.
        assertNull(Loader.load("no_such_resource"));
    }

    @Test
    public void spritesLayOutTextFromTheAtlasTable() {
        Xsprites s = new Xsprites();
        s.open("ap2", 1 / 512f);
        int fh = s.getFontHeight();
        assertTrue(fh > 0);
        int wa = s.charWidth('a'), wb = s.charWidth('b');
        // The assert proves the atlas table holds four ints per character from code 32, the third
        // being the width.
        assertEquals(s.m_xywh[('a' - 32) * 4 + 2], wa);
        assertEquals(wa + wb + wa, s.stringWidth("aba"));

        Xquads q = s.newSprite(20);
        s.seekXy(0, fh);
        s.showCenter("ab", 300);
        // Centering in 300 pixels puts the first quad at half the leftover width, rounded down by
        // integer division.
        assertEquals((300 - wa - wb) / 2, x(q, 0));
        // Quad y is bottom-up: a pen one font height from the top lands at 480 - 1 - fh.
        assertEquals(480 - 1 - fh, y(q, 0));
        assertEquals(2 * fh, q.getY());            // the next line

        s.showRj(new StringBuffer("ab"), 200);
        // Quads 0 and 1 came from showCenter, so quad 3 is the right-justified 'b', whose right
        // edge must be exactly 200.
        assertEquals(200, x(q, 3) + wb);

        // Each break goes back to the margin a line down, and nothing is laid past ymax.
        s.seek(0, 10, 0);
        s.show(new StringBuffer("xab\ncd\nef"), 1, 10, fh);
        assertEquals(4, q.getPos());
        assertEquals(10, x(q, 2));
        assertEquals(480 - 1 - fh, y(q, 2));
    }

    /**
     * Each quad takes 12 ints in m_vertex, four vertices of three, so quad n's first x is at n *
     * 12 and its y just after.
     */
    private static int x(Xquads q, int quad) {
        return q.m_vertex[quad * 12];
    }

    private static int y(Xquads q, int quad) {
        return q.m_vertex[quad * 12 + 1];
    }
}
