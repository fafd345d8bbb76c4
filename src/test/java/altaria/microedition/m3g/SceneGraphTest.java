package altaria.microedition.m3g;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class SceneGraphTest {
    @Test
    public void stripsJoinIntoOneListOfTriangles() {
        // Two strips are joined by repeated indices, padded so the second keeps its winding.
        TriangleStripArray t = new TriangleStripArray(new int[] {0, 1, 2, 3, 4, 5, 6}, new int[] {4, 3});
        assertEquals(21, t.getIndexCount());
        int[] i = new int[21];
        t.getIndices(i);
        assertArrayEquals(new int[] {0, 1, 2, 2, 1, 3, 2, 3, 3, 3, 3, 4, 3, 4, 4, 4, 4, 5, 4, 5, 6}, i);

        // Implicit indices count up from the first one.
        t = new TriangleStripArray(10, new int[] {4});
        i = new int[6];
        t.getIndices(i);
        assertArrayEquals(new int[] {10, 11, 12, 12, 11, 13}, i);
    }

    @Test
    public void nodeComposesTranslationOrientationScaleAndMatrix() {
        Node n = new Node();
        n.setTranslation(1, 2, 3);
        n.setOrientation(90, 0, 0, 1);
        n.setScale(2, 2, 2);
        Transform m = new Transform();
        m.postTranslate(1, 0, 0);
        n.setTransform(m);

        // The point (1, 0, 0) is moved by the matrix, scaled, turned and translated in that order.
        assertPoint(n.cat(null), 1, 6, 3);

        Transform parent = new Transform();
        parent.postTranslate(10, 0, 0);
        assertPoint(n.cat(parent), 11, 6, 3);

        // The inverse undoes it, as the camera's does for the view.
        Transform t = new Transform();
        n.getCompositeTransform(t);
        Transform inv = new Transform();
        inv.set(t);
        inv.invert();
        inv.postMultiply(t);
        float[] id = new float[16];
        inv.get(id);
        assertArrayEquals(new Transform().m, id, 1e-5f);
    }

    private static void assertPoint(Transform t, float x, float y, float z) {
        float[] m = t.m;
        assertEquals(x, m[0] + m[3], 1e-5f);
        assertEquals(y, m[4] + m[7], 1e-5f);
        assertEquals(z, m[8] + m[11], 1e-5f);
    }

    @Test
    public void groupKeepsOrderFindsAndRemoves() {
        Group g = new Group();
        g.setUserID(1);
        Node a = new Node(), b = new Node(), c = new Node(), d = new Node();
        a.setUserID(2);
        d.setUserID(7);
        Group h = new Group();
        h.addChild(d);
        g.addChild(a);
        g.addChild(b);
        g.addChild(h);
        g.addChild(c);

        assertSame(g, g.find(1));
        assertSame(a, g.find(2));
        assertSame(d, g.find(7));
        assertNull(g.find(9));
        assertSame(h, g.getChild(2));

        g.removeChild(b);
        g.removeChild(b);
        assertSame(h, g.getChild(1));
        g.addChild(b);
        assertSame(c, g.getChild(2));
        assertSame(b, g.getChild(3));
        assertNull(g.getChild(4));
    }
}
