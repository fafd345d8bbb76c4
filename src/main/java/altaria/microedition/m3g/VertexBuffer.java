package altaria.microedition.m3g;

import java.nio.FloatBuffer;

public class VertexBuffer extends Object3D
{
   VertexArray m_colors;
   VertexArray m_normals;
   VertexArray m_tcoords;

   float[] m_tbias;
   float m_tscale;

   public VertexArray m_verts;
   public float m_vscale;
   public float[] m_vbias;

   float m_a = 1;
   float m_r = 1;
   float m_g = 1;
   float m_b = 1;
   // The mesh whose lighting the colors last took.
   Mesh m_lit;

   public Object3D duplicate()
   {
      // This is a shallow copy: arrays are shared.
      VertexBuffer p = new VertexBuffer();
      p.m_colors     = m_colors;
      p.m_normals    = m_normals;
      p.m_tcoords    = m_tcoords;
      p.m_tscale     = m_tscale;
      p.m_tbias      = m_tbias;
      p.m_verts      = m_verts;
      p.m_vscale     = m_vscale;
      p.m_vbias      = m_vbias;
      p.m_a          = m_a;
      p.m_r          = m_r;
      p.m_g          = m_g;
      p.m_b          = m_b;
      return p;
   }

   public VertexArray getNormals()
   {
      return m_normals;
   }

   public VertexArray getColors()
   {
      return m_colors;
   }

   public VertexArray getPositions(float[] bias)
   {
      // bias needs four slots, scale first and then the three bias values; a null m_vbias is zero.
      if (bias != null)
      {
         float[] b = m_vbias == null ? new float[3] : m_vbias;
         bias[0] = m_vscale;
         bias[1] = b[0];
         bias[2] = b[1];
         bias[3] = b[2];
      }
      return m_verts;
   }

   public void setDefaultColor(int argb)
   {
      // For example, 0x80FF0000 gives a 128/255, r 1, g 0, b 0. The masks undo sign extension.
      m_a = ((argb >> 24) & 0xff) / 255f;
      m_r = ((argb >> 16) & 0xff) / 255f;
      m_g = ((argb >> 8) & 0xff) / 255f;
      m_b = (argb & 0xff) / 255f;
   }

   public void setColors(VertexArray v)
   {
      m_colors = v;
   }

   public void setNormals(VertexArray v)
   {
      m_normals = v;
   }

   public void setPositions(VertexArray p, float scale, float[] bias)
   {
      m_verts  = p;
      m_vscale = scale;
      m_vbias  = bias;
   }

   public void setTexCoords(int i, VertexArray t, float scale, float[] bias)
   {
      m_tcoords  = t;
      m_tscale   = scale;
      m_tbias    = bias;
   }

   /**
    * This bakes scale and bias into float positions, then resets them to 1 and null so they are
    * not applied twice. A null bias is zero. It needs three components per vertex.
    */
   public void shortToFloat()
   {
      VertexArray p = m_verts;
      float[] bias  = m_vbias;
      if (bias == null)
         bias = new float[3];
      float scale   = m_vscale;
      short[] vs = p.m_short;
      int n = vs.length;
      float[] v = new float[n];
      for (int i = 0; i < n; i += 3)
      {
         v[i]     = bias[0] + vs[i] * scale;
         v[i + 1] = bias[1] + vs[i + 1] * scale;
         v[i + 2] = bias[2] + vs[i + 2] * scale;
      }
      p.m_float = FloatBuffer.wrap(v);
      m_vscale  = 1.0F;
      m_vbias   = null;
   }
}
