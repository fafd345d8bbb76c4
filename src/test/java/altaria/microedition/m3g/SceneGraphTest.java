/*
 * Unit tests on scene-graph objects built in code: triangle strip expansion, a node's composite
 * transform and its inverse, group order and search, vertex array updates with position scale and
 * bias, material colour masks, and lighting and skinning at render. The last test swaps X.m_sys
 * for a proxy that answers every call with null and restores it in finally.
 */
package altaria.microedition.m3g;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.lang.reflect.Proxy;

import org.junit.Test;

import x.X;
import x.Xsys;

public class SceneGraphTest {
    @Test
    public void stripsJoinIntoOneListOfTriangles() {
        // Two strips are joined by repeated indices, padded so the second keeps its winding.
        TriangleStripArray t = new TriangleStripArray(new int[] {0, 1, 2, 3, 4, 5, 6}, new int[] {4, 3});
        // The first strip gives two triangles, four zero-area triangles link it to the second
        // strip, and the second strip gives one triangle: seven triangles of three indices each.
        assertEquals(21, t.getIndexCount());
        int[] i = new int[21];
        t.getIndices(i);
        assertArrayEquals(new int[] {0, 1, 2, 2, 1, 3, 2, 3, 3, 3, 3, 4, 3, 4, 4, 4, 4, 5, 4, 5, 6}, i);

        // Implicit indices count up from the first one.
        t = new TriangleStripArray(10, new int[] {4});
        i = new int[6];
        t.getIndices(i);
        // The strip 10..13 gives (10, 11, 12) and then (12, 11, 13), with the second reordered to
        // keep the winding.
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
        // The parent's translation is applied after the node's own transform, so only x grows, by
        // 10.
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
        // A new Transform is the identity, so the inverse times the transform must match it to
        // within 1e-5.
        assertArrayEquals(new Transform().m, id, 1e-5f);
    }

    /**
     * Finds where (1, 0, 0) lands, taking m as row-major with the translation in the fourth
     * column: each row's first entry plus its last.
     */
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

        // find checks the group itself first and then descends into nested groups such as h; an id
        // that is absent gives null.
        assertSame(g, g.find(1));
        assertSame(a, g.find(2));
        assertSame(d, g.find(7));
        assertNull(g.find(9));
        assertSame(h, g.getChild(2));

        g.removeChild(b);
        // Removing a child that is already gone changes nothing, so h moves down to index 1 only
        // once.
        g.removeChild(b);
        assertSame(h, g.getChild(1));
        // Re-adding a child appends it at the end, and getChild past the end answers null.
        g.addChild(b);
        assertSame(c, g.getChild(2));
        assertSame(b, g.getChild(3));
        assertNull(g.getChild(4));
    }

    @Test
    public void vertexDataTakesUpdatesAndZeroBias() {
        // values holds just the vertices set, from firstVertex on.
        VertexArray s = new VertexArray(2, 3, 2);
        s.set(1, 1, new short[] {4, 5, 6});
        assertArrayEquals(new short[] {0, 0, 0, 4, 5, 6}, s.m_short);
        VertexArray b = new VertexArray(2, 2, 1);
        b.set(1, 1, new byte[] {7, 8});
        assertArrayEquals(new byte[] {0, 0, 7, 8}, b.m_byte);

        // A null bias is zero, before and after the positions are baked into floats.
        VertexBuffer vb = new VertexBuffer();
        vb.setPositions(s, 2f, null);
        float[] sb = new float[4];
        // getPositions gives the scale followed by the three bias components: scale 2 and a zero
        // bias.
        vb.getPositions(sb);
        assertArrayEquals(new float[] {2, 0, 0, 0}, sb, 0f);
        // shortToFloat multiplies the scale into the float copy, so the scale then reads 1 and
        // vertex 1's last component is 6 × 2 = 12.
        vb.shortToFloat();
        vb.getPositions(sb);
        assertArrayEquals(new float[] {1, 0, 0, 0}, sb, 0f);
        assertEquals(12f, s.m_float.get(5), 0f);
    }

    @Test
    public void materialSetsEachTargetOfAMask() {
        Material m = new Material();
        m.setColor(Material.AMBIENT | Material.DIFFUSE, 0xff336699);
        // 0x33, 0x66 and 0x99 are 51, 102 and 153, which divided by 255 give 0.2, 0.4 and 0.6;
        // alpha 0xff gives 1.
        assertArrayEquals(new float[] {0.2f, 0.4f, 0.6f, 1f}, m.m_ambient, 1e-6f);
        assertArrayEquals(m.m_ambient, m.m_diffuse, 0f);
    }

    @Test
    public void meshesSharingAVertexBufferDrawTheirOwnLightAndSkinLate() {
        Xsys sys = X.m_sys;
        X.m_sys = (Xsys) Proxy.newProxyInstance(Xsys.class.getClassLoader(), new Class<?>[] {Xsys.class},
            (p, m, a) -> null);
        try {
            // A mesh lit after its duplicate, turned the other way, takes its own light again.
            VertexArray n = new VertexArray(1, 3, 2);
            n.set(0, 1, new short[] {0, 0, 32767});
            VertexBuffer vb = new VertexBuffer();
            vb.setNormals(n);
            vb.setColors(new VertexArray(1, 4, 1));
            Appearance ap = new Appearance();
            ap.setMaterial(new Material());
            // a and its duplicate b share one vertex buffer, and so one colour array that is read
            // back after each render.
            Mesh a = new Mesh(vb, null, ap), b = (Mesh) a.duplicate();
            Transform away = new Transform();
            // Turning b 180 degrees about x points its normal (0, 0, 1) the opposite way.
            away.postRotate(180, 1, 0, 0);
            a.render(new Transform(), 1);
            byte lit = vb.m_colors.m_byte[0];
            b.render(away, 1);
            a.render(new Transform(), 1);
            assertEquals(lit, vb.m_colors.m_byte[0]);

            // Past the cached steps a skinned mesh is still skinned.
            SkinnedMesh s = new SkinnedMesh();
            s.m_vb = new VertexBuffer();
            s.m_vb.setPositions(n, 1f, null);
            s.m_skeleton = new Group();
            s.addTransform(new Node(), 1, 0, 0);
            s.animate(14100);
            s.render(new Transform(), 1);
            // With a bone at the identity and scale 1, the skinned z equals the stored short
            // 32767.
            assertEquals(32767f, n.m_float.get(2), 0f);
        } finally {
            X.m_sys = sys;
        }
    }
}
