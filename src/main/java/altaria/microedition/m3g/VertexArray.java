/*
 * VertexArray stores per-vertex components as bytes for size 1 or shorts for size 2, with the
 * shorts also wrapped in a ShortBuffer. Other sizes allocate no storage. The set methods copy
 * values in and mark the array updated.
 */
package altaria.microedition.m3g;

import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

public class VertexArray extends Object3D
{
   public short[] m_short;
   public byte[] m_byte;

   ShortBuffer m_sb;
   FloatBuffer m_float;
   int m_numVertices;
   int m_numComponents;

   void create(int numVertices, int numComponents, int componentSize)
   {
      m_numVertices   = numVertices;
      m_numComponents = numComponents;
      int n = numVertices * numComponents;
      if (componentSize == 1)
         m_byte  = new byte[n];
      else if (componentSize == 2)
      {
         m_short = new short[n];
         // The buffer wraps the same array, so writes through set show up in m_sb.
         m_sb    = ShortBuffer.wrap(m_short);
      }
   }

   public int getVertexCount()
   {
      return m_numVertices;
   }

   public VertexArray dupe()
   {
      // The vertex count is taken as byte length over three, and the result has three byte
      // components per vertex, copied in order.
      int nv = m_byte.length / 3;
      VertexArray p = new VertexArray(nv, 3, 1);
      p.set(0, nv, m_byte);
      return p;
   }

   public void set(int firstVertex, int numVertices, short[] values)
   {
      this.m_update = true;
      // values holds just the vertices set. For example, firstVertex 2 with 3 components copies
      // from values[0] into slot 6.
      System.arraycopy(values, 0, m_short, firstVertex * m_numComponents, m_numComponents*numVertices);
   }

   public void set(int firstVertex, int numVertices, byte[] values)
   {
      this.m_update = true;
      // values must hold numVertices times numComponents bytes, starting at values[0].
      System.arraycopy(values, 0, m_byte, firstVertex * m_numComponents, m_numComponents*numVertices);
   }

   VertexArray()
   {
   }

   public VertexArray(int numVertices, int numComponents, int componentSize)
   {
      create(numVertices, numComponents, componentSize);
   }
}
