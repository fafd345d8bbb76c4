package altaria.microedition.m3g;

/**
 * <P>
 * 材质。
 * 
 * <P>材质组件代表对象的材质属性：
 * 环境 (AMBIENT)、漫反射 (DIFFUSE)、自发光 (EMISSIVE)、镜面 (SPECULAR) 颜色和镜面指数。
 */
public class Material extends Object3D
{
    public static final int AMBIENT = 0x00000400;
    public static final int DIFFUSE = 0x00000800;
    public static final int EMISSIVE = 0x00001000;
    public static final int SPECULAR = 0x00002000;
    
    float[] m_ambient; // For default color #FF333333.
    float[] m_diffuse; // For default color #FFCCCCCC.
    float[] m_specular; // For default color #FF000000.
    float[] m_emissive; // For default color #FF000000.
    float m_shininess;

    /**
     * Splits 0xAARRGGBB into RGBA floats in 0..1. For example, 0xff333333 gives 0.2, 0.2, 0.2,
     * 1.0.
     */
    private void color(int argb, float[] componentData)
    {
        componentData[0] = (argb >> 16 & 0xff) / 255f;
        componentData[1] = (argb >> 8 & 0xff) / 255f;
        componentData[2] = (argb & 0xff) / 255f;
        componentData[3] = (argb >> 24 & 0xff) / 255f;
    }

    /**
     * Copies only the four colours and shininess into arrays that the new instance's constructor
     * already allocated.
     */
    @Override
    public Object3D duplicate()
    {
        Material m = new Material();
        
        System.arraycopy(m_ambient, 0, m.m_ambient, 0, 4);
        
        System.arraycopy(m_diffuse, 0, m.m_diffuse, 0, 4);
        
        System.arraycopy(m_emissive, 0, m.m_emissive, 0, 4);
        
        System.arraycopy(m_specular, 0, m.m_specular, 0, 4);
        
        m.m_shininess = m_shininess;

        return m;
    }

    public Material()
    {
    	m_ambient = new float[4];
        
    	color(0xff333333, m_ambient);
    	
    	m_diffuse = new float[4];
       
    	color(0xffcccccc, m_diffuse);
    	
    	m_specular = new float[4];
        
    	color(0xff000000, m_specular);
    	
    	m_emissive = new float[4];
        
    	color(0xff000000, m_emissive);
    }
    
    /**
     * <P>设置。
     * 
     * <P>设置材质一个或几个颜色分量。
     * 
     * @param target 针对。
     * AMBIENT, DIFFUSE, EMISSIVE, SPECULAR, or several of them OR-ed together.
     * @param argb 颜色。在0xAARRGGBB (8 bits per component).
     */
    public void setColor(int target, int argb)
    {
        // The target may combine the four constants; other bits are ignored without an error.
        if ((target & AMBIENT) != 0)
            color(argb, m_ambient);
        
        if ((target & DIFFUSE) != 0)
            color(argb, m_diffuse);
        
        if ((target & SPECULAR) != 0)
            color(argb, m_specular);
        
        if ((target & EMISSIVE) != 0)
            color(argb, m_emissive);
    }
    
    /**
     * <P>设置。
     * 
     * <P>设置材质镜面指数。
     * 
     * @param shininess 镜面指数。
     */
    public void setShininess(float shininess)
    {
        m_shininess = shininess;
    }
}
