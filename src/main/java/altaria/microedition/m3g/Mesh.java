/*
 * Mesh draws one vertex buffer with one index buffer and one appearance, and it can compute vertex
 * colors on the CPU before rendering. render sets the frame alpha on the vertex buffer and calls
 * light unless X.xLighting is set. It then passes the buffers, appearance and transform to
 * X.m_sys.xRenderMesh. light writes into the color array of the shared vertex buffer, so several
 * meshes on one buffer take turns re-lighting it.
 */
package altaria.microedition.m3g;

import x.X;

public class Mesh extends Node
{
   /**
    * The light direction from the last recompute; setAppearance bumps lastLightX so the next
    * render always relights.
    */
   float lastLightX, lastLightY, lastLightZ;
   public VertexBuffer m_vb;
   IndexBuffer m_ib;
   Appearance  m_ap;

   /**
    * Only the first element of each array is kept.
    */
   void create(VertexBuffer vertices, IndexBuffer[] submesh, Appearance[] appearance)
   {
      m_vb = vertices;
      m_ib = submesh[0];
      m_ap = appearance[0];
   }

   public Object3D duplicate()
   {
      // The copy shares the same vertex buffer, index buffer and appearance objects; only alpha
      // and the transform parts are copied.
      Mesh m = new Mesh(getVertexBuffer(),
                        getIndexBuffer(0),
                        getAppearance(0));

      m.m_alpha = m_alpha;
      m.copy(this);
      return m;
   }

   /**
    * index is ignored, since a mesh holds a single appearance.
    */
   public Appearance getAppearance(int index)
   {
      return m_ap;
   }

   public IndexBuffer getIndexBuffer(int index)
   {
      return m_ib;
   }

   Mesh()
   {
   }

   public Mesh(VertexBuffer vertices, IndexBuffer submesh, Appearance appearance)
   {
      this.m_vb = vertices;
      this.m_ib = submesh;
      this.m_ap = appearance;
   }

   public VertexBuffer getVertexBuffer()
   {
      return m_vb;
   }

   private void light(VertexBuffer vb, float[] m)
   {
      VertexArray vn;
      short[] bs;
      // Lighting runs only when normals are stored as shorts.
      if ((vn = vb.getNormals()) != null && (bs = vn.m_short) != null)
      {
         float lx, ly, lz;
         lx = m[4]+m[8];
         ly = m[5]+m[9];
         lz = m[6]+m[10];
         // only recompute vertex colors when the light direction changed or another mesh sharing
         // the vertex buffer lit them since
         if (lx != lastLightX || ly != lastLightY || lz != lastLightZ || vb.m_lit != this)
         {
            byte[] ba;
            lastLightX = lx;
            lastLightY = ly;
            lastLightZ = lz;
            vb.m_lit   = this;
            VertexArray vc;
            if ((vc = vb.getColors()) != null)
            {
               ba = vc.m_byte;

            }
            else
               return;

            // A zero direction makes sqrt zero and scale infinite.
            float sq   = lx * lx + ly * ly + lz * lz;
            float sqrt = (float) Math.sqrt(sq);
            // This scales the direction to 15-bit fixed point. For example, (0, 0, 2) gives scale
            // 16383.5 and iz = 32767.
            float scale = 32767.0F / sqrt;
            int ix      = (int) (lx * scale);
            int iy      = (int) (ly * scale);
            int iz      = (int) (lz * scale);
            int nv      = bs.length / 3;
            int ni      = 0;
            int j       = 0;
            {
               int i, n, ta;
               Material material = m_ap.m_material;
               int r             = (int) ((material.m_ambient[0] + material.m_diffuse[0]) * 255.0F);
               int g             = (int) ((material.m_ambient[1] + material.m_diffuse[1]) * 255.0F);
               int b             = (int) ((material.m_ambient[2] + material.m_diffuse[2]) * 255.0F);
               for (i = 0; i < nv; i++)
               {
                  // The dot product of a short normal and the direction, which is scaled by 32767,
                  // is shifted right 15 to return to the normal's scale.
                  ta = bs[ni]*ix+bs[ni+1]*iy+bs[ni+2]*iz;
                  ni += 3;
                  n  = ta >> 15;
                  // Back-facing vertices keep half brightness. For example, normal (0,0,32767) and
                  // iz 32767 give n 32766+32767 = 65533, so r 255 becomes (65533*255)>>16 = 254,
                  // and a negative dot gives 127.
                  n  = n < 0 ? 32767 : 32767 + n;
                  ba[j++] = (byte)((n*r)>>16);
                  ba[j++] = (byte)((n*g)>>16);
                  ba[j++] = (byte)((n*b)>>16);
                  // Four bytes are written per vertex, so the color array needs four components,
                  // and its fourth byte is always 64.
                  ba[j++] = 64;
               }
            }
            vc.set(0, nv, ba);
         }
      }
   }

   void render(Transform t, float alpha)
   {
      VertexBuffer vb = m_vb;
      vb.m_a = alpha;
      if (!X.xLighting)
         light(vb, t.m);
      X.m_sys.xRenderMesh(vb, m_ib, m_ap, t);
   }

   /**
    * i is ignored.
    */
   public void setAppearance(int i, Appearance ap)
   {
      this.m_ap  = ap;
      lastLightX += 1.0f;
   }
}
