/*
 * Checks PhWorld's rigid-body physics without Android: a plane at y 0 stands for the lane, a
 * sphere for the ball and a cylinder for a pin. at makes a bare Mesh only to carry a body's start
 * position, ball creates and adds a sphere of the ball's radius, lane adds the floor plane, and
 * run steps the world at 60 steps a second for the time asked.
 */
package physics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import altaria.microedition.m3g.Mesh;

public class PhWorldTest {
    static final float BALLR = 0.10795f;

    static Mesh at(float x, float y, float z) {
        Mesh m = new Mesh(null, null, null);
        m.setTranslation(x, y, z);
        return m;
    }

    static PhOb ball(PhWorld w, float x, float y, float z) {
        PhOb b = PhOb.createSphere(1, 6.8f, at(x, y, z), BALLR, 0, null);
        w.add(b);
        return b;
    }

    static PhWorld lane() {
        PhWorld w = new PhWorld();
        w.addPlane(new PhPlane(), 0, 1, 0, 0, 0.5f, 0.29f);
        return w;
    }

    static void run(PhWorld w, float seconds) {
        for (float t = 0; t < seconds; t += 1 / 60f) {
            w.stepAll(1 / 60f);
        }
    }

    @Test
    public void ballKnocksPinOver() {
        PhWorld w = lane();
        PhOb pin = PhOb.createCylinder(1, 1.5286063f, at(0, 0.135f, -2), 0.049250603f, 0.060528196f,
                0.0323342f, 0.381f, 0.17018f, 0, 0.000254f, null);
        w.add(pin);
        float up = pin.m_cap.m_direction.m_y;
        // The ball starts resting at radius height 2 units behind the pin, slightly off its axis,
        // and is sent toward it at 8 along negative z.
        PhOb b = ball(w, 0.03f, BALLR, 0);
        b.velocity(0, 0, -8);
        run(w, 1);
        // The pin's axis leans far from upright and the ball has lost speed to it.
        assertTrue(pin.m_cap.m_direction.m_y < 0.9f * up);
        assertTrue(b.m_lv.m_z > -8);
    }

    @Test
    public void spheresTouchOnlyWithinTheirRadii() {
        PhCap a = new PhCap(BALLR, 0, 0), b = new PhCap(BALLR, 0, 0);
        float[] m = new float[16];
        // A zero 16-float matrix is passed with the positions.
        a.transform(m, 0, 0, 0);
        b.transform(m, 0, 0.5f, 0);
        // Centres 0.5 apart exceed the two radii of about 0.216, so there is no contact; at 0.2
        // they overlap.
        assertFalse(a.collide(b));
        b.transform(m, 0, 0.2f, 0);
        assertTrue(a.collide(b));
    }

    @Test
    public void bodyRestsOnAndSlidesAlongPlane() {
        PhWorld w = lane();
        // Dropped from 0.05 above its resting height, the ball must settle at its radius with
        // almost no vertical speed after two seconds.
        PhOb b = ball(w, 0, BALLR + 0.05f, 0);
        run(w, 2);
        assertEquals(BALLR, b.m_lp.m_y, 0.01f);
        assertEquals(0, b.m_lv.m_y, 0.1f);

        // Sliding without spin: friction slows it and starts it rolling.
        b.velocity(2, 0, 0);
        run(w, 1);
        assertEquals(BALLR, b.m_lp.m_y, 0.01f);
        assertTrue(b.m_lp.m_x > 0.5f);
        assertTrue(b.m_lv.m_x < 1.9f);
        assertTrue(b.m_av.m_z != 0);
    }
}
