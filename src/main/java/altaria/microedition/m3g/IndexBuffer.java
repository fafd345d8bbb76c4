package altaria.microedition.m3g;

// Indices are stored as a triangle strip.

public class IndexBuffer extends Object3D
{
	int m_n;
	short [] m_short;
	boolean m_triangles;
	
	/**
	 * m_n strip indices form m_n - 2 triangles; 5 give 9 indices.
	 */
	public int getIndexCount()
	{
		return (m_n - 2) * 3;
	}
	
	// Expands the strip into a triangle list, flipping every second triangle to keep the winding.
	public void getIndices(int [] indices)
	{
		int a = 0;
		int i = 0;
		int n = m_n - 2;
		short [] s = m_short;
		// Reads shorts as unsigned, so indices reach 65535.
		int mask = 0xFFFF;
		
		for (; ; )
		{
			indices[a++] = s[i+0] & mask;
			indices[a++] = s[i+1] & mask;
			indices[a++] = s[i+2] & mask;
			i++;
			if (i == n) break;

			indices[a++] = s[i+1] & mask;
			indices[a++] = s[i+0] & mask;
			indices[a++] = s[i+2] & mask;
			i++;
			if (i == n) break;
		}
	}
}
