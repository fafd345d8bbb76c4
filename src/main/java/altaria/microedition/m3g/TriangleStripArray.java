/*
 * TriangleStripArray joins several triangle strips into one index array, with degenerate triangles
 * between strips. If the index count equals three per stride entry, it keeps the indices as a
 * plain triangle list instead. Without explicit indices, consecutive values from firstIndex are
 * used.
 */
package altaria.microedition.m3g;

public class TriangleStripArray extends IndexBuffer
{
   void create(short index, int[] indices, int[] indexStrides)
   {
      int nstrips = indexStrides.length;
      int nindices;
      // if the user directly defines triangle instead of strip
      if (indices != null && (nindices = indices.length) == (nstrips * 3))
      {
         short[] s = new short[nindices];
         for (int i = 0; i < nindices; i++)
            s[i] = (short) indices[i];
         m_short      = s;
         m_n = s.length;
         m_triangles = true;
         return;
      }
      // get n indices
      nindices = 0;
      int ns  = 0;
      int n, i;
      int last = nstrips - 1;
      // Each non-last strip adds its length plus two joining indices, and one more if the total is
      // odd, to keep winding parity. For example, strides {3,3} give 5, padded to 6, then 9.
      for (i = 0; i < last; i++)
      {
         n = indexStrides[i];
         nindices += n;
         ns += n + 2;
         if ((ns & 1) != 0)
            // odd count - pad to even
            ns++;
      }
      if ((n = indexStrides[last]) != 0)
      {
         nindices += n;
         ns += n;
      }

      // With all strides zero, nothing is stored and m_short stays null.
      if (nindices == 0)
         return;

      //* allocate index buffer
      short[] s = new short[ns];

      //* fill index buffer
      int si  = 0;
      int j   = 0;
      for (i = 0; i < nstrips; i++)
      {
         if (i != 0)
         {
            //* padding
            s[si] = s[si - 1];
            si++;   
            if ((si & 1) == 0)
            {
               s[si] = s[si - 1];
               si++;
            }
            if (indices != null)
               s[si] = (short) indices[j];
            else
               s[si] = index;    
            si++;
         }
         n = indexStrides[i];
         if (indices != null)
            for (; n > 0; n--)
            {
               s[si]  = (short) indices[j];
               si++;
               j++;
            }
         else
            for (; n > 0; n--)
               s[si++] = index++;
      }
      this.m_n        = si;
      this.m_short    = s;
   }

   TriangleStripArray()
   {
   }

   public TriangleStripArray(int[] indices, int[] indexStrides)
   {
      create((short) 0, indices, indexStrides);
   }

   public TriangleStripArray(int firstIndex, int[] indexStrides)
   {
      create((short) firstIndex, null, indexStrides);
   }
}
