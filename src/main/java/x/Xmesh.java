/*
 * Builds a hidden Mesh over 16-bit position arrays; setVertex fills the Java arrays, while on,
 * off, setXyz and setAlpha act on the mesh node.
 */
package x;

import altaria.microedition.m3g.Appearance;
import altaria.microedition.m3g.IndexBuffer;
import altaria.microedition.m3g.Mesh;
import altaria.microedition.m3g.VertexArray;
import altaria.microedition.m3g.VertexBuffer;

/**
 * A mesh whose vertices are kept in arrays: three shorts a position, two a texture coordinate.
 */
public class Xmesh extends X {
//vars

    public Mesh m_mesh;
    public VertexBuffer m_vb;
    public short[] m_vertex;
    public short[] m_texturec;
    public int m_vertexn;
    public VertexArray m_vertexva;
    public VertexArray m_texCoords;
    public Appearance m_appearance;

//methods

    public void xMeshInit(int n, IndexBuffer tsa, Appearance ap, boolean textured) {
        m_vertexn = n;
        m_vertex = new short[n * 3];
        // n vertices of three 2-byte components; scale 1 and no bias keep positions in raw short
        // units.
        m_vertexva = new VertexArray(n, 3, 2);
        m_vb = new VertexBuffer();
        m_vb.setPositions(m_vertexva, 1, null);
        if (textured) {
            // Texture coordinates exist only when textured; setVertex checks m_texturec for this.
            m_texturec = new short[n * 2];
            m_texCoords = new VertexArray(n, 2, 2);
        }
        m_appearance = ap;
        m_mesh = new Mesh(m_vb, tsa, ap);
        // Shown once update() has filled the arrays.
        m_mesh.setRenderingEnable(false);
    }

    public void setVertex(int i, int x, int y, int z, int u, int v) {
        // i must be below the n passed to xMeshInit.
        int j = i * 3;
        // Values are cast to short, so values outside -32768..32767 wrap: 40000 is stored as
        // -25536.
        m_vertex[j] = (short) x;
        m_vertex[j + 1] = (short) y;
        m_vertex[j + 2] = (short) z;
        if (m_texturec != null) {
            m_texturec[i * 2] = (short) u;
            m_texturec[i * 2 + 1] = (short) v;
        }
    }

    public void setXyz(float x, float y, float z) {
        m_mesh.setTranslation(x, y, z);
    }

    public void on() {
        m_mesh.setRenderingEnable(true);
    }

    public void off() {
        m_mesh.setRenderingEnable(false);
    }

    public void setAlpha(float a) {
        m_mesh.setAlphaFactor(a);
    }
}
