/*
 * Holds the compositing, fog, material, polygon and texture state used for drawing, set and read
 * through plain accessors.
 */
package altaria.microedition.m3g;

public class Appearance extends Object3D
{
	public CompositingMode m_cm;
	public Fog m_fog;
	public Material m_material;
	public PolygonMode m_pm;
	public Texture2D m_texture;
	
	@Override public Object3D duplicate()
	{
		// The copy shares the same component objects with this one, so changing a shared material
		// or texture affects both.
		Appearance ap = new Appearance();
		ap.m_cm = m_cm;
		ap.m_fog = m_fog;
		ap.m_material = m_material;
		ap.m_pm = m_pm;
		ap.m_texture = m_texture;
		return ap;
	}
	
	public CompositingMode getCompositingMode()
	{
		return m_cm;
	}
	
	public Material getMaterial()
	{
		return m_material;
	}
	
	public Texture2D getTexture(int index)
	{
		// Only one texture is kept, so every index returns the same slot.
		return m_texture;
	}
	
	public void setCompositingMode(CompositingMode cm)
	{
		m_cm = cm;
	}
	
	public void setFog(Fog fog)
	{
		m_fog = fog;
	}
	
	public void setLayer(int layer)
	{
	}
	
	public void setMaterial(Material material)
	{
		m_material = material;
	}
	
	public void setPolygonMode(PolygonMode polygonMode)
	{
		m_pm = polygonMode;
	}
	
	public void setTexture(int index, Texture2D texture)
	{
		m_texture = texture;
	}
}
