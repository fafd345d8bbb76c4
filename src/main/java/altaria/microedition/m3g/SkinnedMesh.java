/*
 * SkinnedMesh moves vertex positions on the CPU by a weighted sum of bone transforms and caches
 * the result per 100 ms time step. Bones are added with addTransform before the first animate or
 * bones call, because init needs the per-vertex lists. init turns short positions into floats
 * once, drops the short data and normalizes the weights. animate either swaps in a cached frame or
 * evaluates the tracks and sets m_changed. render then calls bones, which builds the new positions
 * and stores them in the cache.
 */
package altaria.microedition.m3g;

import java.nio.Buffer;
import java.nio.FloatBuffer;

public class SkinnedMesh extends Mesh
{
   /**
    * Time is quantized to 100 ms steps with one cache slot per step. The 141 slots cover ms up to
    * 14099; later steps are skinned each time and not cached.
    */
   static final int ATIME  = 100;
   static final int CACHEN = 141;
   /**
    * Its composite transform is computed in bones, and bone matrices are read from each bone's
    * m_t.
    */
   Group m_skeleton;
   /**
    * Indexed by vertex; each slot heads a list of bone influences, or is null for an unskinned
    * vertex.
    */
   SkinnedMeshTransform[] m_sv;
   /**
    * The quantized ms of the last evaluated step; -1 means none.
    */
   int    m_animTime = -1;
   /**
    * Rest positions with scale and bias applied, three floats per vertex.
    */
   float[]      m_v0;
   FloatBuffer[] m_cache;
   boolean m_changed;

   /**
    * Influences are prepended per vertex. The integer weights are normalized only when init runs.
    */
   public void addTransform(Node bone, int weight, int firstVertex, int numVertices)
   {
      if (m_sv == null)
      {
         m_sv = new SkinnedMeshTransform[m_vb.m_verts.m_numVertices];
      }
      int i1 = firstVertex+numVertices;
      for (int i=firstVertex; i<i1; i++)
         m_sv[i] = new SkinnedMeshTransform(bone, weight, m_sv[i]);
   }

   public void animate(int ms)
   {
      // For example, ms 1234 gives step 12 and stepMs 1200, so any later ms in 1200..1299 does
      // nothing.
      int step   = ms / ATIME;
      int stepMs = step * ATIME;
      if (stepMs != m_animTime)
      {
         if (m_cache == null)
            init();
         // A cached frame is swapped in without evaluating any tracks, and m_animTime stays unchanged.
         FloatBuffer fb = step < CACHEN ? m_cache[step] : null;
         if (fb != null)
         {
            VertexArray va = m_vb.m_verts;
            va.m_float  = fb;
            va.m_update = true;
         }
         else 
         {
            // m_animTime is set before m_changed, so bones() stores its result in this step's slot.
            m_animTime = stepMs;
            super.animate(stepMs);
            m_skeleton.animate(stepMs);
            m_changed = true;
         }
      }
   }

   public void bones()
   {
      int i;
      Group s = m_skeleton;
      s.bonify(s.cat(null));
      float[] v0, v1;
      if ((v0 = m_v0) == null)
      {
         init();
         v0 = m_v0;
      }
      VertexArray va = m_vb.m_verts;
      // A new array per frame keeps earlier cached buffers from being overwritten.
      v1 = new float[va.m_numVertices * va.m_numComponents];
      FloatBuffer fb = FloatBuffer.wrap(v1);
      va.m_float = fb;
      fb.put(v0);
      ((Buffer) fb).position(0);
      // If init ran above, m_animTime is -1 and -1 / ATIME is 0, so slot 0 is used.
      if (m_animTime / ATIME < CACHEN)
         m_cache[m_animTime / ATIME] = fb;
      va.m_update = true;

      int nv = va.m_numVertices;
      int j  = 0;
      SkinnedMeshTransform q;
      float x, y, z, w;
      for (i = 0; i < nv; i++)
      {
         x = v0[j++];
         y = v0[j++];
         z = v0[j++];
         q = m_sv[i];
         if (q != null)
         {
            float[] m;
            float xx, yy, zz;
            xx = yy = zz = 0f;
            for (; q != null; q = q.m_next)
            {
               w = q.m_weight;
               m = q.m_node.m_t.m;
               // Each bone matrix is used as a 3x4 affine transform, and the results are summed by
               // weight; a single identity bone with weight 1 leaves the vertex unchanged.
               xx += (m[0] * x + m[1] * y + m[2] * z + m[3]) * w;
               yy += (m[4] * x + m[5] * y + m[6] * z + m[7]) * w;
               zz += (m[8] * x + m[9] * y + m[10] * z + m[11]) * w;
            }
            x = xx;
            y = yy;
            z = zz;
         }
         v1[j - 3] = x;
         v1[j - 2] = y;
         v1[j - 1] = z;
      }
   }

   private void init()
   {
      VertexArray va = m_vb.m_verts;
      short[]     vs = va.m_short;
      int n = vs.length;
      float[] v0    = new float[n];
      m_v0 = v0;
      int i;
      float[] bias = m_vb.m_vbias;
      if (bias == null) 
      {
         bias = new float[3];
      }

      float scale = m_vb.m_vscale;
      //* scale all vertex positions
      for (i = 0; i < n; i++)
      {
         // Each pass covers one vertex, since the two ++i and the loop's i++ step three
         // components.
         v0[i]     = vs[i] * scale + bias[0];
         v0[++i]   = vs[i] * scale + bias[1];
         v0[++i]   = vs[i] * scale + bias[2];
      }
      // After this, positions exist only as floats, so init must not run again.
      va.m_short = null;
      va.m_sb    = null;
      //* allocate cache
      m_cache = new FloatBuffer[CACHEN];
      m_animTime = -1;
      //* normalize vertex weights
      int nv = va.m_numVertices;
      for (i = 0; i < nv; i++)
      {
         SkinnedMeshTransform q0, q;
         q0 = m_sv[i];
         if (q0 == null)
            continue;
         float n0 = 0;
         for (q = q0; q != null; q = q.m_next)
            n0 += q.m_weight;
         for (q = q0; q != null; q = q.m_next)
            q.m_weight /= n0;
      }
   }

   void render(Transform t, float alpha)
   {
      // Skinning runs only after animate evaluated a new step, not on every render.
      if (m_changed)
      {
         bones();
         m_changed = false;
      }
      super.render(t, alpha);
   }
}
