/*
 * A mutable three-component float vector whose operations all work in place on m_x, m_y and m_z,
 * taking either another vector or raw components. Nothing is allocated, so callers reuse instances
 * and may pass this as an argument where a method allows it.
 */
package x;

public class Xvector extends X {
//vars

    public float m_x, m_y, m_z;

//methods

    public void add(Xvector v) {
        m_x += v.m_x;
        m_y += v.m_y;
        m_z += v.m_z;
    }

    public void addMul(Xvector v, float scalar) {
        m_x += v.m_x * scalar;
        m_y += v.m_y * scalar;
        m_z += v.m_z * scalar;
    }

    public void subMul(Xvector v, float scalar) {
        m_x -= v.m_x * scalar;
        m_y -= v.m_y * scalar;
        m_z -= v.m_z * scalar;
    }

    public void subtract(Xvector v) {
        m_x -= v.m_x;
        m_y -= v.m_y;
        m_z -= v.m_z;
    }

    /**
     * All three components are computed as arguments before set writes any field, which is what
     * lets a or b be this; for example (1, 0, 0) x (0, 1, 0) gives (0, 0, 1).
     */
    public void crossProduct(Xvector a, Xvector b) {
        //this = a x b; either may be this
        set(a.m_y * b.m_z - a.m_z * b.m_y,
                a.m_z * b.m_x - a.m_x * b.m_z,
                a.m_x * b.m_y - a.m_y * b.m_x);
    }

    /**
     * The old components are read as arguments before set overwrites them, so the product uses
     * this vector as it was.
     */
    public void crossProduct(float x, float y, float z) {
        //this = this x (x, y, z)
        set(m_y * z - m_z * y,
                m_z * x - m_x * z,
                m_x * y - m_y * x);
    }

    public float dotProduct(Xvector v) {
        return m_x * v.m_x + m_y * v.m_y + m_z * v.m_z;
    }

    public float dotProduct(float x, float y, float z) {
        return m_x * x + m_y * y + m_z * z;
    }

    /**
     * For example, with max 2 the vector (3, -5, 1) becomes (2, -2, 1).
     */
    public void limit(float max) {
        //clamp each component to -max..max
        m_x = clamp(m_x, max);
        m_y = clamp(m_y, max);
        m_z = clamp(m_z, max);
    }

    private static float clamp(float a, float max) {
        return (a > max) ? max : ((a < -max) ? -max : a);
    }

    public float magnitude() {
        return (float) Math.sqrt(dotProduct(this));
    }

    public void multiply(float scalar) {
        m_x *= scalar;
        m_y *= scalar;
        m_z *= scalar;
    }

    public void negate() {
        m_x = -m_x;
        m_y = -m_y;
        m_z = -m_z;
    }

    /**
     * For example, (3, 0, 4) has magnitude 5 and becomes (0.6, 0, 0.8).
     */
    public void normalize() {
        // A zero vector stays zero.
        float mag = magnitude();
        if (mag != 0) {
            multiply(1 / mag);
        }
    }

    public void set(float x, float y, float z) {
        m_x = x;
        m_y = y;
        m_z = z;
    }

    public void set(Xvector v) {
        m_x = v.m_x;
        m_y = v.m_y;
        m_z = v.m_z;
    }
}
