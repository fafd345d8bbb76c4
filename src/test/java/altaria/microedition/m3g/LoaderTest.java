/*
 * Tests the scene loader on files assembled in memory. obj encodes one object as a type byte and
 * little-endian fields. load puts a file identifier, one uncompressed section holding a header
 * object and the objects, and the section lengths into a buffer. It then points X.m_sys at a proxy
 * that serves those bytes and puts the real host back in finally.
 */
package altaria.microedition.m3g;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import org.junit.Test;

import x.X;
import x.Xsys;

/**
 * Scene files built in memory: one uncompressed section, a header object, then the given objects.
 */
public class LoaderTest {
    // User id 0, no animation tracks, no user parameters.
    private static final byte[] OBJ = new byte[12];

    @Test
    public void coloursReadInFileOrder() throws Exception {
        // Roots come back last-loaded first, so the light is r[0], the vertex buffer r[1] and the
        // background r[2]. The alpha byte -128 must read back as 128 (0x80), so colour bytes are
        // taken unsigned before the 1/255 scaling.
        Object3D[] r = load(
                obj(4, OBJ, new byte[] {0x10, 0x20, 0x30, -1}, 0, (byte) 0, (byte) 0, 0, 0, 0, 0,
                        (byte) 1, (byte) 1),
                obj(21, OBJ, new byte[] {0x10, 0x20, 0x30, -128}, 0, 0f, 0f, 0f, 1f, 0, 0, 0),
                // A light's colour has three bytes; a light that ends the section still loads.
                obj(12, OBJ, new byte[10], 1f, 0f, 0f, new byte[] {1, 2, 3}, (byte) 129, 1f, 45f, 1f));
        assertTrue(r[0] instanceof Light);
        VertexBuffer vb = (VertexBuffer) r[1];
        assertArrayEquals(new float[] {0x10, 0x20, 0x30, 0x80},
                new float[] {vb.m_r * 255, vb.m_g * 255, vb.m_b * 255, vb.m_a * 255}, 1e-3f);
        Background bg = (Background) r[2];
        assertArrayEquals(new float[] {0x10, 0x20, 0x30},
                new float[] {bg.m_r * 255, bg.m_g * 255, bg.m_b * 255}, 1e-3f);
    }

    @Test
    public void missingExternalImageKeepsItsIndex() throws Exception {
        // Objects 2..4: the reference, group 7, and group 8 whose child is object 3.
        Object3D[] r = load(obj(255, "missing.png\0".getBytes()),
                obj(9, 7, 0, 0, new byte[10], 0),
                obj(9, 8, 0, 0, new byte[10], 1, 3));
        assertEquals(1, r.length);
        assertEquals(8, r[0].getUserID());
        assertEquals(7, ((Group) r[0]).getChild(0).getUserID());
    }

    @Test
    public void deltaVertexArraysAddToThePreviousVertex() throws Exception {
        // Delta encoding adds each vertex to the one before it. Bytes (1, 2) then (3, -1) give (1,
        // 2) and (4, 1). Shorts (1, 2) then (3, 32767) give 2 + 32767 = 32769, which wraps to
        // -32767. The count 40000 fits only as an unsigned 16-bit value, where a signed read would
        // give -25536.
        Object3D[] r = load(
                obj(20, OBJ, (byte) 1, (byte) 2, (byte) 1, (short) 2, new byte[] {1, 2, 3, -1}),
                obj(20, OBJ, (byte) 2, (byte) 2, (byte) 1, (short) 2,
                        (short) 1, (short) 2, (short) 3, (short) 32767),
                obj(20, OBJ, (byte) 1, (byte) 1, (byte) 0, (short) 40000, new byte[40000]));
        assertEquals(40000, ((VertexArray) r[0]).getVertexCount());
        assertArrayEquals(new short[] {1, 2, 4, -32767}, ((VertexArray) r[1]).m_short);
        assertArrayEquals(new byte[] {1, 2, 4, 1}, ((VertexArray) r[2]).m_byte);
    }

    @Test
    public void quantizedKeyframesScaleFromTheirBias() throws Exception {
        // Two keyframes at 0 and 100 of one component, bias 1 and scale 2, as bytes then shorts.
        Object3D[] r = load(
                obj(19, OBJ, (byte) 176, (byte) 192, (byte) 1, 100, 0, 1, 1, 2, 1f, 2f,
                        0, (byte) 0, 100, (byte) 255),
                obj(19, OBJ, (byte) 176, (byte) 192, (byte) 2, 100, 0, 1, 1, 2, 1f, 2f,
                        0, (short) 0, 100, (short) 65535));
        for (Object3D o : r) {
            assertArrayEquals(new float[] {0, 1, 100, 3}, ((KeyframeSequence) o).m_v, 1e-6f);
        }
    }

    /** Type byte, then each field little-endian: Integer, Float, Short and Byte values and byte[]. */
    private static byte[] obj(int type, Object... fields) {
        // A 64 KiB buffer bounds each object, which is enough for the 40000-byte vertex data;
        // copyOf trims it to what was written.
        ByteBuffer b = ByteBuffer.allocate(1 << 16).order(ByteOrder.LITTLE_ENDIAN).put((byte) type);
        for (Object f : fields) {
            if (f instanceof Integer) b.putInt((Integer) f);
            else if (f instanceof Float) b.putFloat((Float) f);
            else if (f instanceof Short) b.putShort((Short) f);
            else if (f instanceof Byte) b.put((Byte) f);
            else b.put((byte[]) f);
        }
        return Arrays.copyOf(b.array(), b.position());
    }

    /** Loads the file through a host whose only resource is it; roots come last loaded first. */
    private static Object3D[] load(byte[]... objects) throws Exception {
        ByteBuffer s = ByteBuffer.allocate(1 << 17).order(ByteOrder.LITTLE_ENDIAN);
        s.put(new byte[] {-85, 'J', 'S', 'R', '1', '8', '4', -69, '\r', '\n', 0x1a, '\n'});
        s.put((byte) 0).putInt(0).putInt(0);
        s.put((byte) 0).putInt(12).put(new byte[12]); // the header object
        for (byte[] o : objects) {
            s.put(o[0]).putInt(o.length - 1).put(o, 1, o.length - 1);
        }
        // The identifier fills bytes 0 to 11, the compression byte is 12 and the two lengths fill
        // 13 to 20, so object data starts at 21 and n is its size.
        int n = s.position() - 21;
        // Appends a zero checksum, then sets the total section length to 1 + 4 + 4 + n + 4
        // (compression byte, two lengths, data, checksum) and the uncompressed length to n.
        s.putInt(0).putInt(13, n + 13).putInt(17, n);
        byte[] file = Arrays.copyOf(s.array(), s.position());

        Xsys host = X.m_sys;
        X.m_sys = (Xsys) Proxy.newProxyInstance(Xsys.class.getClassLoader(), new Class<?>[] {Xsys.class},
                (p, m, a) -> m.getName().equals("xResOpen") && a[0].equals("f")
                        ? new ByteArrayInputStream(file) : null);
        try {
            return Loader.load("f");
        } finally {
            X.m_sys = host;
        }
    }
}
