/*
 * Builds quad-strip meshes for 2D sprites and text. tsa() makes one triangle strip over four
 * vertices per quad, seek() and add() write screen-space quads left to right, and update() uploads
 * the vertex and texture arrays to the mesh. setPick stores a screen rectangle for hit tests, and
 * the static helpers build appearances for blending and two-sided drawing.
 */
package x;

import altaria.microedition.m3g.Appearance;
import altaria.microedition.m3g.CompositingMode;
import altaria.microedition.m3g.PolygonMode;
import altaria.microedition.m3g.Texture2D;
import altaria.microedition.m3g.TriangleStripArray;

public class Xquads extends Xmesh {
    //set position with seek () then add () quads

    //vars

    int m_x0, m_y0, m_x1, m_y1;            //for picking
    /**
     * Pen position in screen pixels with y growing down; add() flips it.
     */
    int m_qx, m_qy;                        //sprite dest xy
    /**
     * Counts vertices, not quads.
     */
    public int m_vi;                          //current vertex

    public TriangleStripArray m_tsa;

    //methods

    public void add(int tx0, int ty0, int tx1, int ty1, int w, int h) {

        int vi = m_vi;
        // Once the mesh is full, further quads are dropped silently.
        if (vi == m_vertexn) {
            return;
        }

        int x = m_qx;
        // Converts to y growing up; on a 320-px screen, qy 10 gives 309, and the quad spans 309
        // down to 309 - h.
        int y = xScreenHeight - 1 - m_qy;

        //position and texture coordinates

        setVertex(vi++, x, y, 0, tx0, ty0);
        setVertex(vi++, x, y - h, 0, tx0, ty1);
        setVertex(vi++, x + w, y, 0, tx1, ty0);
        setVertex(vi++, x + w, y - h, 0, tx1, ty1);
        m_vi = vi;

        // Moves the pen right so the next quad abuts this one.
        m_qx = x + w;
    }

    /**
     * Changes the given appearance in place and returns it.
     */
    public final static Appearance apAlpha(Appearance ap) {
        CompositingMode cm = new CompositingMode();
        cm.setBlending(CompositingMode.ALPHA);
        ap.setCompositingMode(cm);
        return ap;
    }

    public final static Appearance apTwoSided() {
        Appearance ap = new Appearance();
        PolygonMode pm = new PolygonMode();
        pm.setCulling(PolygonMode.CULL_NONE);
        ap.setPolygonMode(pm);
        return ap;
    }

    public int getPos() {
        return m_vi >> 2;        //4 vertices per quad
    }

    public int getY() {
        return m_qy;
    }

    public void seek(int q, int x, int y) {

        //set quad index and position for add ()

        m_vi = q << 2;
        m_qx = x;
        m_qy = y;
    }

    public void seekXy(int x, int y) {
        m_qx = x;
        m_qy = y;
    }

    public void setPick(int x0, int y0, int w, int h) {
        m_x0 = x0;
        m_y0 = y0;
        m_x1 = x0 + w;
        m_y1 = y0 + h;
    }

    public void setTexture(Texture2D t) {
        m_appearance.setTexture(0, t);
    }

    public void setTexture(String filename, int texturemode) {
        // Reuses an existing texture object by swapping its image, so anything sharing that object
        // sees the new picture.
        Texture2D t = m_appearance.getTexture(0);
        if (t == null) {
            m_appearance.setTexture(0, xLoadTexture(filename, texturemode));
        } else {
            t.setImage(xLoadImage(filename));
        }
    }

    /**
     * Centred quad 2w by 2h, with the top edge at z = depth and the bottom edge at 0; squareInvert
     * flips v.
     */
    public void square(int i, int w, int h, int depth) {
        setVertex(i++, -w, h, depth, 0, 0);
        setVertex(i++, -w, -h, 0, 0, 1);
        setVertex(i++, w, h, depth, 1, 0);
        setVertex(i++, w, -h, 0, 1, 1);
    }

    public void squareInvert(int i, int w, int h, int depth) {
        setVertex(i++, -w, h, depth, 0, 1);
        setVertex(i++, -w, -h, 0, 0, 0);
        setVertex(i++, w, h, depth, 1, 1);
        setVertex(i++, w, -h, 0, 1, 0);
    }

    public static final TriangleStripArray tsa(int sprites) {

        // For 2 sprites, n is 10 and the loop yields 0,1,2,3,3,4,4,5,6,7. Repeating 3 and 4 makes
        // zero-area triangles that join the quads into one strip.
        int n = sprites * 6 - 2;            //4 per quad, 2 degenerate between quads
        int[] index = new int[n];
        int ii = 0;
        int vi = 0;

        while (true) {
            index[ii++] = vi++;
            index[ii++] = vi++;
            index[ii++] = vi++;
            index[ii++] = vi;
            if (ii == n) {
                break;
            }
            index[ii++] = vi++;
            index[ii++] = vi;
        }
        int[] length = new int[1];
        length[0] = index.length;
        return new TriangleStripArray(index, length);
    }

    public void update(float tscale) {

        //erase polygons up to the first empty vertex

        short[] v = m_vertex;
        // Each vertex has three position shorts, so ei indexes the first unused vertex.
        int ei = m_vi * 3;            //erase idx

        int n = m_vertexn;            //erase max
        // Zeros vertices past m_vi up to the first all-zero one, collapsing quads left over from
        // longer earlier content.
        for (int ni = m_vi; ni < n; ni++) {
            if ((v[ei] != 0) || (v[ei + 1] != 0) || (v[ei + 2] != 0)) {
                v[ei++] = 0;
                v[ei++] = 0;
                v[ei++] = 0;
            } else {
                break;
            }
        }
        update(tscale, 1, null);
    }

    public void update(float tscale, float vscale, float[] bias) {
        //move vertex array arrays to texture and camera coordinates

        //texture coordinates

        m_texCoords.set(0, m_vertexn, m_texturec);
        // tscale scales the integer texture coordinates into the texture's range.
        m_vb.setTexCoords(0, m_texCoords, tscale, null);

        //position coordinates

        m_vertexva.set(0, m_vertexn, m_vertex);
        // vscale and bias map the stored shorts to positions; a null bias adds no offset.
        m_vb.setPositions(m_vertexva, vscale, bias);

        //enable for rendering

        m_mesh.setRenderingEnable(true);
    }

//constructors

    public Xquads() {
    }

    public Xquads(int sprites, Appearance ap, TriangleStripArray tsar) {
        xQuadsInit(sprites, ap, tsar);
    }

    /**
     * A missing appearance or strip is replaced with a default one, or with a strip for the given
     * count; each sprite takes four vertices.
     */
    public void xQuadsInit(int sprites, Appearance ap, TriangleStripArray tsar) {
        if (ap == null) {
            ap = new Appearance();
        }
        if (tsar == null) {
            tsar = tsa(sprites);
        }
        xMeshInit(sprites * 4, tsar, ap, true);
    }
}
