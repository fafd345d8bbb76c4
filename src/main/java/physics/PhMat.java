/*
 * Holds a 3x3 matrix in nine floats read row by row, so m_0..m_2 form the first row. Products,
 * inversion, transposition and quaternion conversion all write their result into this matrix or
 * into the given vector.
 */
package physics;

import x.Xquaternion;
import x.Xvector;

/**
Implement a 3x3 matrix for 3D rotation and transforms.
*/

public class PhMat
{
	public float m_0, m_1, m_2, m_3, m_4, m_5, m_6, m_7, m_8;

	/**
	 * The array needs at least 16 floats; the 3x3 part fills the upper-left block, translation is
	 * zero and m[15] is 1.
	 */
	public void get4x4( float[] m)
	{
		m[0] = m_0; m[1] = m_1; m[2] = m_2; m[3] = 0;
		m[4] = m_3; m[5] = m_4; m[6] = m_5; m[7] = 0;
		m[8] = m_6; m[9] = m_7; m[10] = m_8; m[11] = 0;
		m[12] = 0; m[13] = 0; m[14] = 0; m[15] = 1;
	}

	public void invert()
	{
		float t4 = m_0*m_4,
		t6 = m_0*m_5,
		t8 = m_1*m_3,
		t10 = m_2*m_3,
		t12 = m_1*m_6,
		t14 = m_2*m_6;
		float t16 = (t4*m_8-t6*m_7-t8*m_8+t10*m_7+t12*m_5-t14*m_4);
		// t16 is the determinant; when it is zero the matrix is left unchanged instead of dividing
		// by zero.
		if(t16 != 0)
		{
			float t17 = 1 / t16;
			set(
			(m_4*m_8-m_5*m_7)*t17, -(m_1*m_8-m_2*m_7)*t17, (m_1*m_5-m_2*m_4)*t17,
			-(m_3*m_8-m_5*m_6)*t17, (m_0*m_8-t14)*t17, -(t6-t10)*t17,
			(m_3*m_7-m_4*m_6)*t17, -(m_0*m_7-t12)*t17, (t4-t8)*t17
			);
		}
	}

	public void multiply( Xvector v)
	{
		v.set(
			v.m_x*m_0 + v.m_y*m_1 + v.m_z*m_2,
			v.m_x*m_3 + v.m_y*m_4 + v.m_z*m_5,
			v.m_x*m_6 + v.m_y*m_7 + v.m_z*m_8);
	}

	/**
	 * Multiplies v, taken as a row vector, by the matrix, which is the same as multiplying by the
	 * transpose.
	 */
	public void multiplyVxM( Xvector v)
	{
		v.set(
			v.m_x*m_0 + v.m_y*m_3 + v.m_z*m_6,
			v.m_x*m_1 + v.m_y*m_4 + v.m_z*m_7,
			v.m_x*m_2 + v.m_y*m_5 + v.m_z*m_8);
	}

	public void multiply( PhMat b)
	{
		multiply(this, b);
	}

	/**
	 * Stores b times a, not a times b; all nine results sit in locals before set, so a or b may be
	 * this matrix.
	 */
	public void multiply( PhMat a,  PhMat b)
	{
		float r00 = a.m_0*b.m_0 + a.m_3*b.m_1 + a.m_6*b.m_2;
		float r10 = a.m_1*b.m_0 + a.m_4*b.m_1 + a.m_7*b.m_2;
		float r20 = a.m_2*b.m_0 + a.m_5*b.m_1 + a.m_8*b.m_2;		
		float r01 = a.m_0*b.m_3 + a.m_3*b.m_4 + a.m_6*b.m_5;
		float r11 = a.m_1*b.m_3 + a.m_4*b.m_4 + a.m_7*b.m_5;
		float r21 = a.m_2*b.m_3 + a.m_5*b.m_4 + a.m_8*b.m_5;		
		float r02 = a.m_0*b.m_6 + a.m_3*b.m_7 + a.m_6*b.m_8;
		float r12 = a.m_1*b.m_6 + a.m_4*b.m_7 + a.m_7*b.m_8;
		float r22 = a.m_2*b.m_6 + a.m_5*b.m_7 + a.m_8*b.m_8;		
		set(r00,r10,r20,r01,r11,r21,r02,r12,r22);
	}

	public void set( float e0,  float e1,  float e2,  float e3,  float e4,  float e5,  float e6,  float e7,  float e8)
	{
		m_0 = e0; m_1 = e1; m_2 = e2; m_3 = e3; m_4 = e4; m_5 = e5; m_6 = e6; m_7 = e7; m_8 = e8;
	}

	/**
	 * For q = (1,0,0,0) this gives the identity; a non-unit q scales the result.
	 */
	public void qToMat( Xquaternion q)
	{
		float q00 = q.m_w*q.m_w, 
			q11 = q.m_x*q.m_x, 
			q22 = q.m_y*q.m_y,
			q33 = q.m_z*q.m_z;

		m_0 = q00 + q11 - q22 - q33;
		m_3 = 2*(q.m_x*q.m_y+q.m_w*q.m_z);
		m_6 = 2*(q.m_x*q.m_z-q.m_w*q.m_y);
		
		m_1 = 2*(q.m_x*q.m_y-q.m_w*q.m_z);
		m_4 = q00 - q11 + q22 - q33;
		m_7 = 2*(q.m_y*q.m_z+q.m_w*q.m_x);

		m_2 = 2*(q.m_x*q.m_z+q.m_w*q.m_y);
		m_5 = 2*(q.m_y*q.m_z-q.m_w*q.m_x);
		m_8 = q00 - q11 - q22 + q33;
	}

	public void transpose( PhMat m)
	{
		set(m.m_0, m.m_3, m.m_6, m.m_1, m.m_4, m.m_7, m.m_2, m.m_5, m.m_8);
	}
}
