/*
 * Shared state and helpers for the game library: statics for the host view, screen size, frame
 * time, world and camera, plus a seeded pseudo-random generator, a table-driven sine and resource
 * loaders. xSinInit must run before xSin or xCos, and xRanInit reads the clock through m_sys, so
 * m_sys must be set first.
 */
package x;

import java.io.IOException;
import java.io.InputStream;

import altaria.microedition.m3g.Camera;
import altaria.microedition.m3g.Group;
import altaria.microedition.m3g.Image2D;
import altaria.microedition.m3g.Loader;
import altaria.microedition.m3g.Mesh;
import altaria.microedition.m3g.Object3D;
import altaria.microedition.m3g.Texture2D;
import altaria.microedition.m3g.VertexArray;
import altaria.microedition.m3g.VertexBuffer;
import altaria.microedition.m3g.World;

/**
 * Base of the game library: the shared statics of the running game and small helpers.
 */
public class X {
//vars

    public static Xsys m_sys;                    //the host view
    public static int xScreenWidth, xScreenHeight;
    public static int xTms;                        //last frame time in ms
    public static float xTsec;                    //last frame time in s
    public static World xWorld;
    public static Group xTrans;                    //reflections
    public static Camera xCamera;
    public static boolean xLighting;
    public static boolean xSoundOff, xMusicOff;

    static int m_ran;
    static final int SINN = 1024;                //sine table entries per turn
    static float[] m_sin;

//methods

    public static void xReadFully(InputStream in, byte[] b, int off, int n) throws IOException {
        // read may return fewer bytes than asked, so this loops until n reaches 0; if the stream
        // ends first, it throws.
        while (n > 0) {
            int r = in.read(b, off, n);
            if (r < 0) {
                throw new IOException("End of stream.");
            }
            off += r;
            n -= r;
        }
    }

    public static int xRan() {
        //0..0xFFFF
        m_ran = m_ran * 1103515245 + 12345;
        return (m_ran >>> 8) & 0xFFFF;
    }

    public static void xRanInit() {
        m_ran = (int) m_sys.xTimeMs();
    }

    /**
     * The product of 0..0xFFFF and the span, shifted down 16, falls in 0..span-1, and long keeps a
     * large span from overflowing; for 1..6, xRan 0 gives 1 and 0xFFFF gives 6.
     */
    public static int xRanRange(int lo, int hi) {
        //lo..hi, both included
        return lo + (int) (((long) xRan() * (hi - lo + 1)) >> 16);
    }

    public static void xSinInit() {
        m_sin = new float[SINN];
        for (int i = 0; i < SINN; i++) {
            m_sin[i] = (float) Math.sin(i * 2 * Math.PI / SINN);
        }
    }

    public static float xSin(float a) {
        //a in radians
        int i = (int) (a * (SINN / (2 * Math.PI)));
        // Truncation followed by masking with 1023 wraps the index into one turn, negatives too:
        // index -1 becomes 1023.
        return m_sin[i & (SINN - 1)];
    }

    public static float xCos(float a) {
        return xSin(a + (float) (Math.PI / 2));
    }

    public static Image2D xLoadImage(String name) {
        try {
            Object3D[] o = Loader.load(name);
            // Any failure, an empty result or a first object that is not an Image2D gives null.
            if (o != null && o.length != 0) {
                return (Image2D) o[0];
            }
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * A null image leaves the texture without an image, since setImage ignores null.
     */
    public static Texture2D xLoadTexture(String name, int mode) {
        //mode 0 nearest, 1 linear filtering
        Texture2D t = new Texture2D(xLoadImage(name));
        int f = (mode == 0) ? Texture2D.FILTER_NEAREST : Texture2D.FILTER_LINEAR;
        t.setFiltering(Texture2D.FILTER_BASE_LEVEL, f);
        return t;
    }

    public static void xLightFix(Mesh m) {
        //give a lit mesh its own 4-byte colour array, which Mesh.light fills
        VertexBuffer vb = m.getVertexBuffer();
        VertexArray vn = vb.getNormals();
        // One colour per vertex, matching the normals' count; a mesh without normals keeps its
        // colours.
        if (vn != null) {
            vb.setColors(new VertexArray(vn.getVertexCount(), 4, 1));
        }
    }
}
