/*
 * Simulates one rigid body that moves the scene node it wraps. The constructor detaches that node
 * from X.xWorld, puts it under a new Group and records its start position; createCylinder and
 * createSphere then set the inertia tensor and a PhCap collision shape. Each tick, preStep turns
 * the current velocities into damping and gravity forces, and step consumes them. step integrates
 * position, velocity, orientation quaternion and body angular velocity, writes the Group's
 * transform and moves the capsule. It also rebuilds the world inverse inertia m_iwInv and the
 * world angular velocity m_avw. reset puts the body back at its recorded position, at rest and
 * unrotated.
 */
package physics;

import altaria.microedition.m3g.Group;
import altaria.microedition.m3g.Node;
import altaria.microedition.m3g.Transform;

import x.X;
import x.Xvector;

public class PhObDiag {
  public boolean m_collided;
  public boolean m_disabled;
  float m_mass,m_massInv;
  float m_massXgravity;
  float m_ldampXmass;
  public float m_lvx,m_lvy,m_lvz;
  public float m_avx,m_avy,m_avz;	
  float m_lfx,m_lfy,m_lfz;
  float m_afx,m_afy,m_afz;
  /**
   * Copy of the linear velocity taken in step after the forces are applied.
   */
  public float m_lvx0,m_lvy0,m_lvz0;

  float m_friction;

  PhCap m_cap;
  float m_Ixx,m_Iyy,m_Izz;
  float[] m_lp0;
  public float m_lpx,m_lpy,m_lpz;
  public float m_groundOffset;
  /**
   * Orientation quaternion as w,x,y,z; w=1 with zero x,y,z means no rotation, which the
   * constructor and reset both set.
   */
  float m_apw,m_apx,m_apy,m_apz;
  /**
   * m_avw is the body angular velocity turned into world axes at the end of step; m_avw0 keeps a
   * copy of it.
   */
  Xvector m_avw,m_avw0;

  float[] m_mat;
  PhMat m_r,m_rinv;
  PhMat m_iwInv,m_ibInv;
  
  static final float GRAVITY = 9.81f;// m/s^2
  static final float LDAMP = 0.02f;
  static final float ADAMP = 0.1f;

  Node m_node;
  Transform m_t;
  PhOb m_next;
  float m_radius;

  public void avelocity(float x,float y,float z)
  {
    m_avx = x;
    m_avy = y;
    m_avz = z;
  }

  public static PhObDiag createCylinder(
	  float mscale, float mass,
      Node node,float radius,float height,float friction)
  {
    PhObDiag p = new PhObDiag(mscale, mass,node,friction);
    p.m_radius = radius;
	// cylinder moments of inertia
    float iup = mass*radius*radius/2;
    // Example: mass 2, radius 0.5, height 1 gives iup 0.25 about y and iside 2/12*(0.75+1) ≈ 0.292
    // about x and z.
    float iside = mass/12*(3*radius*radius+height*height);
    p.inertia(iside,iup,iside,0,0,0);
    // m_groundOffset was set by the constructor to the start y of the node, so it must be read
    // before anything overwrites it.
    float bot = p.m_groundOffset;
    // The capsule's two offsets are measured from that start height. Example: bot 0.5, radius 0.5,
    // height 1 gives PhCap(0.5, 0, 0).
    p.m_cap = new PhCap(radius,-bot+radius,height-bot-radius);
    return p;
  }

  public static PhObDiag createSphere(
	  float mscale, float mass,
      Node node,float radius,float friction)
  {
    PhObDiag p = new PhObDiag(mscale, mass,node,friction);
    p.m_radius = radius;
    float inertia = mass*radius*radius*2/5;
    p.inertia(inertia,inertia,inertia,0,0,0);
    // Overrides the start-height value set by the constructor: a sphere's centre sits one radius
    // above the ground.
    p.m_groundOffset = radius;
    p.m_cap = new PhCap(radius,0,0);
    return p;
  }
  private void inertia(
		  float ixx,float iyy,float izz,
          float ixy,float ixz,float iyz)
  {
    m_Ixx = ixx;
    m_Iyy = iyy;
    m_Izz = izz;
    PhMat ib = new PhMat();/* inverse body inertia tensor */
    m_ibInv = ib;
    // Products of inertia enter the tensor negated; every caller passes zero, so the inverse is
    // just 1/ixx, 1/iyy, 1/izz on the diagonal.
    ib.set(ixx,-ixy,-ixz,
           -ixy,iyy,-iyz,
           -ixz,-iyz,izz);
    ib.invert();
    // Only allocated here; step fills it from the current rotation.
    m_iwInv = new PhMat();/* inverse spatial inertia tensor */
  }

  public void moveTo(float x,float y,float z)
  {
    m_lpx = x;
    m_lpy = y;
    m_lpz = z;
    m_node.setTranslation(x,y,z);
  }

  public PhObDiag(
	  float mscale, float mass,
      Node node,float friction)
  {
    // Friction is stored negated.
    m_friction = -friction;
    m_mass = mass;
    // A mass of zero makes this infinite.
    m_massInv = 1/mass;
    m_massXgravity = GRAVITY*mass;
    m_ldampXmass = -LDAMP*mass;
    m_mat = new float[16];
    m_r = new PhMat();
    m_rinv = new PhMat();
    m_t = new Transform();
    if(null != node) {
      m_lp0 = new float[3];
      node.getTranslation(m_lp0);
      // The Group takes over the position, scale and rotation, so the wrapped node itself is
      // zeroed and left untouched afterwards.
      Group g = new Group();
      X.xWorld.removeChild(node);
      X.xWorld.addChild(g);
      g.addChild(node);
      node.setTranslation(0,0,0);
      if(mscale != 1){
    	  g.setScale(mscale,mscale,mscale);
  	      // The start position is scaled too. Example: mscale 2 and translation (1,3,0) give
  	      // (2,6,0).
  	      m_lp0[0] *= mscale;
	      m_lp0[1] *= mscale;
	      m_lp0[2] *= mscale;
          }
      m_lpx = m_lp0[0];
      m_lpy = m_lp0[1];
      m_lpz = m_lp0[2];
      m_node = g;
      // reset runs before m_avw exists; it only touches m_node and m_t, which are already built.
      this.reset();
      m_groundOffset = m_lpy;
	}
    m_apw = 1;
    m_avw = new Xvector();
    m_avw0 = new Xvector();
  }

  public void preStep()
  {
    // Angular damping torque is -ADAMP times inertia times angular velocity on each axis.
    m_afx = m_Ixx*-ADAMP*m_avx;
    m_afy = m_Iyy*-ADAMP*m_avy;
    m_afz = m_Izz*-ADAMP*m_avz;
    m_lfx = m_ldampXmass*m_lvx;
    m_lfy = m_ldampXmass*m_lvy;
    // Gravity acts only on y. Example: mass 1 at rest gives m_lfy = -9.81.
    m_lfy -= m_massXgravity;
    m_lfz = m_ldampXmass*m_lvz;
  }

  boolean neq(float a,float b)
  {
    float d = a-b;
    // Tolerance is 0.01 either way, so neq(1.0f, 1.005f) is false.
    return d < -0.01f || d > 0.01f;
  }

  public void off(){
    m_disabled = true;
    m_node.setRenderingEnable(false);
  }

  public void on(){
    m_disabled = false;
    m_node.setRenderingEnable(true);
  }

  static final void quatToMatrix(
	  float[] m,float qx,float qy,float qz,float qw,float lenSq)
  {
    float x2 = qx*qx;
    float y2 = qy*qy;
    float z2 = qz*qz;
    float xy = qx*qy;
    float wz = qw*qz;
    float xz = qx*qz;
    float wy = qw*qy;
    float yz = qy*qz;
    float wx = qw*qx;
    // Dividing by lenSq keeps the matrix a pure rotation even if the quaternion is not of unit
    // length. Example: w=1 gives s=2 and an identity matrix.
    float s = 2/lenSq;
    m[0] = (1 - (y2 + z2)*s);
    m[1] = (xy - wz)*s;
    m[2] = (xz + wy)*s;
    m[3] = 0;
    m[4] = (xy + wz)*s;
    m[5] = (1 - (z2 + x2)*s);
    m[6] = (yz - wx)*s;
    m[7] = 0;
    m[8] = (xz - wy)*s;
    m[9] = (yz + wx)*s;
    m[10] = (1 - (x2 + y2)*s);
    m[11] = 0;
    m[12] = 0;
    m[13] = 0;
    m[14] = 0;
    m[15] = 1;
  }

  public void reset()
  {
    m_collided = false;
    this.on();
    m_node.setTranslation(m_lpx,m_lpy,m_lpz);
    this.velocity(0,0,0);
    this.avelocity(0,0,0);
    m_apw = 1;
    m_apx = 0;
    m_apy = 0;
    m_apz = 0;
    m_t.setIdentity();
    m_node.setTransform(m_t);
  }

  public void step(float t)
  {
    // Position moves with the old velocity before the forces update it.
    m_lpx += m_lvx*t;
    m_lpy += m_lvy*t;
    m_lpz += m_lvz*t;

    float tm = t*m_massInv;
    m_lvx += m_lfx*tm;
    m_lvy += m_lfy*tm;
    m_lvz += m_lfz*tm;
    m_lvx0 = m_lvx;
    m_lvy0 = m_lvy;
    m_lvz0 = m_lvz;

    // The old angular velocity is captured here, so the quaternion and the Euler update below both
    // use the previous step's values.
    float avx = m_avx;
    float avy = m_avy;
    float avz = m_avz;
    float t2 = 0.5f*t;
    // integrate orientation quaternion
    float qw = m_apw - (m_apx*avx +
                       m_apy*avy +
                       m_apz*avz)*t2;
    float qx = m_apx + (m_apw*avx -
                       m_apz*avy +
                       m_apy*avz)*t2;
    float qy = m_apy + (m_apz*avx +
                       m_apw*avy -
                       m_apx*avz)*t2;
    float qz = m_apz + (m_apx*avy -
                       m_apy*avx +
                       m_apw*avz)*t2;

    float lenSq = qx*qx +
                  qy*qy +
                  qz*qz +
                  qw*qw;
    // approximate renormalization when the length drifts
    if(lenSq < 0.9999f || lenSq > 1.0001f){
      // n approximates 1/sqrt(lenSq). Example: lenSq 1.001 gives n ≈ 0.9995, and the new length²
      // is about 1.0000.
      float n = (1+lenSq)/(2*lenSq);
      qx *= n;
      qy *= n;
      qz *= n;
      qw *= n;
      // lenSq stays matched to the scaled quaternion so that quatToMatrix divides by its real
      // length.
      lenSq *= n*n;
    }
    m_apw = qw;
    m_apx = qx;
    m_apy = qy;
    m_apz = qz;

    // body angular velocity: gyroscopic terms plus damping torque
    m_avx += avy*avz*((m_Iyy-m_Izz)*t
                      /m_Ixx)
            +m_afx*(t/m_Ixx);
    // Uses the captured avx, avy, avz, so the m_avx just updated does not feed into this line.
    m_avy += avz*avx*((m_Izz-m_Ixx)*t
                      /m_Iyy)
            +m_afy*(t/m_Iyy);
    m_avz += avx*avy*((m_Ixx-m_Iyy)*t
                      /m_Izz)
            +m_afz*(t/m_Izz);

    float[] m = m_mat;
    quatToMatrix(m,qx,qy,qz,qw,lenSq);

    /* move objects to new positions
     */
    m_node.setTranslation(m_lpx,m_lpy,m_lpz);
    // m has a zero translation column, so the position comes only from the setTranslation call
    // above.
    m_t.set(m);
    m_node.setTransform(m_t);
    m_cap.transform(m,m_lpx,m_lpy,m_lpz);


    // compute inverse spatial inertia after orientation
    m_r.set(m[0],m[1],m[2],
            m[4],m[5],m[6],
            m[8],m[9],m[10]);
    // Iw⁻¹ = R·Ib⁻¹·Rᵀ. The transpose stands in for R⁻¹ because R is a rotation.
    // multiply(a, b) stores b*a: first R·Ib⁻¹, then that times Rᵀ.
    m_iwInv.multiply(m_ibInv,m_r);
    m_rinv.set(m[0],m[4],m[8],
           m[1],m[5],m[9],
           m[2],m[6],m[10]);
    m_iwInv.multiply(m_rinv,m_iwInv);

    // compute spatial angular velocity
    // from body angular velocity
    m_avw.set(m_avx,m_avy,m_avz);
    // Rotates the body angular velocity into world axes; collision code in PhWorld reads m_avw.
    m_r.multiply(m_avw);
    m_avw0.set(m_avw);
  }

  public void velocity(float x,float y,float z)
  {
    m_lvx = x;
    m_lvy = y;
    m_lvz = z;
  }
}
