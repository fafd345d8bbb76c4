package physics;

import altaria.microedition.m3g.Mesh;
import altaria.microedition.m3g.Node;
import altaria.microedition.m3g.Transform;

import x.X;
import x.Xquaternion;
import x.Xvector;

/**
An object in the physics system.
It has a position, translation and rotation matrix and a capsule.
It is driven by 3D force and torque.
<P>Mass and inertia as a constant tensor, only acceleration changes.
*/

public class PhOb
{
	static final float DAMPL = (float) 0.001;
	static final float DAMPA = (float) 0.001;
	static final boolean DLINEAR = false; // if true, use linear drag on the vertical axis
	public static final float GRAVITY = (float) 9.81;
	static final boolean REFLECT = true;
	public static final float LIMITV = 100;
	public static final float LIMITA = 100;

	public float m_radius;
	float m_radius1;
	public PhCap m_cap;
	float m_friction, m_mass, m_massInv, m_massXg;
	public PhMat m_ib; // local inertia tensor
	PhMat m_ibInv; // inverse of it
	PhMat m_r, m_rinv; // local to world matrix and transpose
	PhMat m_iwInv; // inverse of world inertia tensor
	float[] m_mat; // 4x4 form of matrix for rendering
	Xvector m_lf; // linear force
	Xvector m_aa = new Xvector(), m_af = new Xvector(); // angular acceleration and force
	Xquaternion m_ap = new Xquaternion(); // quaternion orientation
	Xvector m_avw = new Xvector(); // angular velocity vector from quaternion conversion
	public Xvector m_lp, m_lv; // linear position and velocity
	public Xvector m_av = new Xvector(); // angular velocity
	public float m_groundOffset; // height of the object's origin above the ground
	public Transform m_t; // transform matrix for rendering
	public Node m_node; // PhOb rendering node
	// reflection
	Node m_reflection;

	// PhOb list
	PhOb m_next;
	public boolean m_disabled; // if true then the PhOb is switched off

	public PhOb( float mscale, float mass, Node node, float friction, Mesh reflect)
	{
		m_friction = friction;

		m_lf = new Xvector();
		m_lp = new Xvector();
		m_lv = new Xvector();
		m_mass = mass;
		m_massXg = mass * -GRAVITY;
		// A zero mass gives an infinite inverse, not an exception.
		m_massInv = 1 / mass;
		m_mat = new float[16];
		m_r = new PhMat();
		m_rinv = new PhMat();
		m_t = new Transform();

		if(node != null)
		{ // back up to model local xyz coord
			// Both translation and scale are multiplied by mscale, and m_groundOffset takes the
			// scaled origin height. reset runs before m_cap exists, so it skips the capsule here.
			// on, off, moveTo, reset and step all use m_node and need a non-null node.
			float[] fv = new float[3];
			node.getTranslation(fv);
			fv[0]*=mscale;fv[1]*=mscale;fv[2]*=mscale;
			m_lp.set(fv[0],fv[1],fv[2]);
			node.setScale(mscale, mscale, mscale);
			m_node = node;
			if(REFLECT && reflect != null)
			{
				m_reflection = reflect;
			}
			reset(); // copy world to local
			m_groundOffset = m_lp.m_y;
		}
	}

	public void avelocity( float x, float y, float z)
	{
		m_av.set(x, y, z);
	}

public static PhOb createCylinder(float mscale, float mass, Node node,
		float radius, float radius0, float radius1, float height, float heightInertia,
		float friction, float basesq, Mesh reflect)
{
	PhOb p = new PhOb(mscale, mass, node, friction, reflect);
	p.m_radius = radius0;  p.m_radius1 = radius1;

	float bot = p.m_groundOffset;
	// Uses solid-cylinder inertia: mr²/2 about the axis and m(3r²+h²)/12 across it. Mass 12,
	// radius 1 and heightInertia 2 give iup 6 and iside 7.
	float iup = mass * radius * radius / 2;
	float iside = (mass / 12.0f) * (3.0f * radius * radius + heightInertia*heightInertia);
	p.inertia(iside, iup, iside, 0,0,0);
	// bot is the origin's height above the base. The axis runs from radius0 above the base to
	// radius1 below the top, measured from the origin.
	p.m_cap = new PhCap(radius, -bot+radius0, height-bot-radius1);
	p.m_cap.m_basesq = basesq;
	return p;
}

public static PhOb createSphere(float mscale, float mass, Node node,
											float radius, float friction, Mesh reflect)
{
	PhOb p = new PhOb(mscale, mass, node, friction, reflect);
	// m_radius must be set before sphereMass, which reads it.
	p.m_radius = radius;
	p.sphereMass(mass);
	p.m_groundOffset = radius;
	p.m_cap = new PhCap(radius, 0.0f, 0.0f);
	return p;
}

	private float drag(float x, float k)
	{
	// Quadratic drag opposing x. With k=0.1, x=3 gives -0.9 and x=-3 gives 0.9.
	return x*x*(x>= 0?-k:k);
	}

    public void inertia(float ixx, float iyy, float izz, float ixy, float ixz, float iyz)
	{
		m_ib = new PhMat();
		// Products of inertia enter negated. A singular tensor leaves m_ibInv equal to the tensor.
		m_ib.set(ixx,-ixy,-ixz,-ixy,iyy,-iyz,-ixz,-iyz,izz);
		m_ibInv = new PhMat();
		m_ibInv.set(ixx,-ixy,-ixz,-ixy,iyy,-iyz,-ixz,-iyz,izz);
		m_ibInv.invert();
		m_iwInv = new PhMat(); // initial value will be filled in at first step()
	}

	public void moveTo(float x, float y, float z)
	{
		m_lp.set(x,y,z);
		// Only the capsule center moves here. Its axis ends keep their old positions until step()
		// calls transform().
		m_cap.m_wx = x;m_cap.m_wy = y;m_cap.m_wz = z;
		m_node.setTranslation(x,y,z);
		if(REFLECT && m_reflection != null)
		{
			// The reflection mirrors the body through y = 0.
			m_reflection.setTranslation(x,-y,z);
			m_reflection.setTransform(m_t);
		}
	}

	/**
	See if values are sufficiently far apart
	*/
	boolean neq(float a, float b) {return ((a-b)<-0.01f || (a-b)>0.01f);}

	public void off()
	{
		m_disabled = true;
		m_node.setRenderingEnable(false);
		if(REFLECT && m_reflection != null)
			m_reflection.setRenderingEnable(false);
	}

	public void on()
	{
		m_disabled = false;
		m_node.setRenderingEnable(true);
		if(REFLECT && m_reflection != null)
			m_reflection.setRenderingEnable(true);
	}

	public void post()
	{
		X.xWorld.addChild(m_node);
		if(REFLECT && m_reflection != null)
			X.xTrans.addChild(m_reflection);
	}

	// apply forces and torque to the body
	private void preStep()
	{
		// m_lf and m_af are overwritten on every step, so values put in them before step() are
		// lost. Gravity enters through m_massXg on the y force.
		float k = m_mass * DAMPL;
		m_lf.set(
			drag(m_lv.m_x, k), 
			DLINEAR ? m_lv.m_y*k+m_massXg :  drag(m_lv.m_y,k)+m_massXg,
			drag(m_lv.m_z,k));
		m_af.set(
			drag(m_av.m_x, m_ib.m_0 * DAMPA),
			drag(m_av.m_y,m_ib.m_4 * DAMPA),
			drag(m_av.m_z,m_ib.m_8 * DAMPA)
			);
	}

	// put the object in its default orientation
	public void reset()
	{
		// Clears both velocities and restores the identity orientation at m_lp.
		on();
		m_node.setTranslation(m_lp.m_x,m_lp.m_y,m_lp.m_z);
		velocity(0,0,0);
		avelocity(0,0,0);
		m_ap.set(1,0,0,0);
		m_t.setIdentity();
		m_node.setTransform(m_t);
		if(m_cap != null)
		{
			m_t.get(m_mat);
			m_cap.transform(m_mat, m_lp.m_x, m_lp.m_y, m_lp.m_z);
		}
	}

	public void sphereMass(float mass)
	{
		m_mass = mass;
		m_massXg = mass * -GRAVITY;
		m_massInv = 1 / mass;
		float i = m_radius*mass*m_radius*2/5;
		inertia(i,i,i,0,0,0);
	}

	// call this apply the applied force and torque to the object
	public void step(float t)
	{
		preStep();

		// Position advances with the old velocity before the velocity update. Swapping these two
		// lines changes the integration.
		m_lp.addMul(m_lv, t); // set position
		m_lv.addMul(m_lf, m_massInv * t);// v = a*t + v.
		m_lv.limit(LIMITV);

		// angular velocity (world)
		Xvector v = m_aa; v.set(m_av);
		// Applies Euler's equation in body terms: accel = IbInv*(torque - w x Ib*w).
		m_ib.multiply(v);
		v.crossProduct(m_av, v); // v = (m_av x (IBody * m_av)) 
		v.negate();
		v.add(m_af); // v += ang accel
		m_ibInv.multiply(v);
		// v = IBodyInv * v
		m_av.addMul(v,t);
		m_av.limit(LIMITA);

		m_ap.addMul(m_av,0.5f*t); // quaternion orientation
		// Keeps m_ap unit so that qToMat yields a pure rotation.
		m_ap.normalize();
		m_r.qToMat(m_ap); // get world matrix
		/* update inverse world inertia tensor:
		IWorldInv = R * IBodyInv * R' */
		m_rinv.transpose(m_r);
		// multiply(a, b) stores b*a: first R*IBodyInv, then that times R'.
		m_iwInv.multiply(m_ibInv,m_r);
		m_iwInv.multiply(m_rinv,m_iwInv);

		// get angular velocity in quaternion orientation
		m_ap.rotate(m_avw,m_av);

		// m_mat has no translation, so the position is set on the node separately.
		m_node.setTranslation(m_lp.m_x,m_lp.m_y,m_lp.m_z);
		m_r.get4x4(m_mat); // get world matrix as 4x4 and transform the model
		m_t.set(m_mat);
		m_node.setTransform(m_t);

		// Must follow get4x4, because transform reads the Y column of m_mat.
		m_cap.transform(m_mat, m_lp.m_x, m_lp.m_y, m_lp.m_z);
		if(REFLECT && m_reflection != null)
		{
			m_reflection.setTranslation(m_lp.m_x,-m_lp.m_y,m_lp.m_z);
			m_reflection.setTransform(m_t);
		}
	}

	public void velocity( float x, float y, float z)
	{
		m_lv.m_x = x;m_lv.m_y = y;m_lv.m_z = z;
	}
}
