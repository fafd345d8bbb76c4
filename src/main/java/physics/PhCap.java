package physics;

import x.Xvector;

public class PhCap
{
	static final float	FT	= (float) 0.3048;
	static final float	IN	= (float) 0.0254;
	static final float	SMALL	= (float) 0.00001;

	float m_radius, m_sc, m_tc;
	float m_basesq;
	float m_wx, m_wy, m_wz;
	float m_y0, m_y1;
	Xvector m_cp, m_cv;
	Xvector m_origin;

	Xvector m_endpoint;
	public Xvector m_direction;
	static int m_cycle;

	boolean collide(PhCap p)
	{
		float rsum = m_radius+p.m_radius;
		float dsq = distanceSquared(p);
boolean collided = (dsq <= rsum*rsum);
if(collided)
{
	Xvector np0 = m_cp;
	np0.set(m_origin); np0.multiply(1-m_sc); np0.addMul(m_endpoint, m_sc);
	Xvector np1 = p.m_cp;
	np1.set(p.m_origin); np1.multiply(1-m_tc); np1.addMul(p.m_endpoint, m_tc);
	m_cv.set(np0); m_cv.subtract(np1); m_cv.normalize();
	// Pushes each axis point out along the normal to its own capsule surface.
	np0.addMul(m_cv, -m_radius); np1.addMul(m_cv, p.m_radius);
	np0.m_x -= m_wx; np0.m_y -= m_wy;  np0.m_z -= m_wz;
	np1.m_x -= p.m_wx; np1.m_y -= p.m_wy;  np1.m_z -= p.m_wz;
}
return collided;
	}

	boolean collidePlane(PhPlane pl)
	{
		float d0 = pl.signedDistance(m_origin);
		float d1 = pl.signedDistance(m_endpoint);
		Xvector pt = m_cp;
		if(d0 < m_radius && d1 < m_radius)
		{	// both ends are within the radius; use the center
			pt.set(m_wx, m_wy, m_wz);
			pl.signedDistance(pt);
		}
		else
		{
			// Keeps the end nearer the plane, and returns false once that end is a full radius or
			// more away.
			if(d0 < d1)
			{
				if(d0 >= m_radius) return false;
				pt.set(m_origin);
			}
			else
			{
				if(d1 >= m_radius) return false;
				pt.set(m_endpoint);
			}
		}
		m_cv.set(pl.m_n);
		// The contact is the deepest surface point, one radius against the plane normal, and m_cv
		// carries that normal.
		pt.subMul(pl.m_n, m_radius);

		pt.m_x -= m_wx; pt.m_y -= m_wy; pt.m_z -= m_wz;

		return true;
	}

	boolean collidePlane(PhPlane pl, Xvector pt0, float radius)
	{
		float d0 = pl.signedDistance(pt0);
		Xvector pt = m_cp;
		if(d0 >= radius) return false;
		pt.set(pt0);
		m_cv.set(pl.m_n);
		pt.subMul(pl.m_n, radius);

		pt.m_x -= m_wx; pt.m_y -= m_wy; pt.m_z -= m_wz;

// Applies only to a +Y plane with the contact below the center. If the axis's squared horizontal
// extent is nonzero and below m_basesq, the contact shifts by that horizontal offset.
if(m_basesq != 0)
if(pl.m_n.m_y == 1) if(pt.m_y < 0)
{// special collision with ground plane: 
	float dx = m_direction.m_x, dz = m_direction.m_z;
	float rsq = dx*dx + dz*dz;
	if(rsq != 0 && rsq < m_basesq)
	{
		pt.m_x += dx; pt.m_z += dz;
	}
}
 
		return true;
	}

	/**
	Calculate the squared distance between the axes of two capsules
	*/
	float distanceSquared( PhCap s1)
	{
		// Finds closest points on segments origin + s*direction, s in [0,1]. The direction is not
		// normalized. Overwrites m_cv and stores s and t in m_sc and m_tc.
		Xvector v = m_cv;
		v.set(m_origin); v.subtract(s1.m_origin);
		Xvector s0d = m_direction, s1d = s1.m_direction;

		float a = s0d.dotProduct(s0d);         // always >= 0
		float b = s0d.dotProduct(s1d);
		float c = s1d.dotProduct(s1d);        // always >= 0 
		float d = s0d.dotProduct(v);
		float e = s1d.dotProduct(v);

		// Zero for parallel axes. For d0=(0,1,0) and d1=(1,0,0): a=c=1, b=0, D=1.
		float D = a*c - b*b;       // always >= 0
		float sc, sN, sD = D;       // sc = sN / sD, default sD = D >= 0 
		float tc, tN, tD = D;       // tc = tN / tD, default tD = D >= 0 

		// compute the line parameters of the two closest points 
		if (D < SMALL && D >= -SMALL)
		{	// the lines are almost parallel
			sD = tD = c;
			sN = 0.0f;         // force using point P0 on segment 1
			tN = e;
		}
		else
		{	// get the closest points on the infinite lines 
			sN = (b*e - c*d);
			tN = (a*e - b*d);
			sD = tD = D;
			if(sN < 0.0f)
			{  // sc < 0 => the s=0 edge is visible 
				sN = 0.0f;
				tN = e;
				tD = c;
			}
			else if(sN > sD)
			{
				// sc > 1 => the s=1 edge is visible 
				sN = sD;
				tN = e + b;
				tD = c;
			}
		}

		if(tN < 0.0f) 
		{	// tc < 0 => the t=0 edge is visible 
			tN = 0.0f;
			// recompute sc for this edge 
			if(-d < 0.0f)
				sN = 0.0f;
			else if(-d > a)
				sN = sD;
			else
			{
				sN = -d;
				sD = a;
			}
		}
		else if (tN > tD)
		{	// tc > 1 => the t=1 edge is visible 
			tN = tD;
			// recompute sc for this edge 
			if((-d + b) < 0.0f)
				sN = 0;
			else if((-d + b) > a)
				sN = sD;
			else
			{
				sN = (-d + b);
				sD = a;
			}
		}
		// finally do the division to get sc and tc 

		sc = tc = 0.0f;
		// A zero denominator means a zero-length axis, and the parameter is then 0.
		if(sD == 0) sc = 0.0f;
		else sc = sN / sD;
		if(tD == 0) tc = 0.0f;
		else tc = tN / tD;

		// get the difference of the two closest points
		m_sc = sc; m_tc = tc;

		v.addMul(s0d, sc);
		v.subMul(s1d, tc);

		return v.dotProduct(v);
	}

	/**
	 * y0 and y1 place the axis ends along the body's local Y. The direction starts as +Y.
	 */
	public PhCap( float radius,  float y0,  float y1)
	{
		m_radius = radius;
		m_y0 = y0;	m_y1 = y1;
		m_cp = new Xvector();
		m_cv = new Xvector();
		m_origin = new Xvector();
		m_endpoint = new Xvector();
		m_direction = new Xvector();
		m_direction.set(0, 1, 0);
	}

	void transform(float[] m, float x,  float y,  float z)
	{
		// If both offsets are zero, the axis collapses to the center and m_direction to zero.
		if(m_y0 == 0 && m_y1 == 0) { m_origin.set(x, y, z); m_endpoint.set(x, y, z); m_direction.set(0, 0, 0); }
		else
		{
			// m[1], m[5] and m[9] form the body's Y axis in world space. With the identity and
			// y0=-1, origin lies one unit below (x, y, z).
			m_origin.set(m_y0*m[1]+x, m_y0*m[5]+y, m_y0*m[9]+z);
			m_endpoint.set(m_y1*m[1]+x, m_y1*m[5]+y, m_y1*m[9]+z);
			m_direction.set(m_endpoint); m_direction.subtract(m_origin);
		}
		m_wx = x; m_wy = y; m_wz = z;
	}
}
