/*
 * A collision plane kept in a linked list, with normal m_n and offset m_d; signedDistance is
 * n·p+d, and the restitution cfr is stored as -(1+cfr).
 */
package physics;

import x.Xvector;

public class PhPlane
{
  PhPlane m_next;
  Xvector m_n;
  public float m_friction;
  float m_d;
  float m_cfr;
  float m_zmin;
  
  void closestPoint(Xvector pt)
  {
    float k = signedDistance(pt);
    pt.subMul(m_n,k);
  }

  void init(float x,float y,float z,
            float d,
            float cfr,
            float friction)
  {
    m_n = new Xvector();
    m_n.set(x,y,z);
    // Example: normal (0,1,0) with d=2 gives m_d=-2, the plane y=2.
    m_d = -(x*d+y*d+z*d);
    m_cfr = -(1 + cfr);
    m_friction = friction;
  }

  public float signedDistance(Xvector pt)
  {
    return m_n.dotProduct(pt)+m_d;
  }
}
