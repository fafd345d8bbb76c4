/*
 * Checks Lane.aim on a background lane of a started, frozen game. aim racks the lane with only the
 * chosen pins standing and aims 200 times. Each throw's start, speeds and spin are checked, and
 * then the spread of x positions about the expected point.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;


/** A background lane's aim at its standing pins, on a started game held paused. */
@RunWith(SandboxRunner.class)
public class LaneTest {
    /** Racks the lane with only the given pins (numbered from 1) standing, aims, and checks. */
    static void aim(Lane l, float x, float scatter, float side, int... standing) {
        // Every pin is turned on before pinSetup, then the unlisted pins are turned off, so only
        // the listed ones stand.
        for (int i = 0; i < Lane.PINN; i++) {
            l.m_pin[i].on();
        }
        l.pinSetup();
        boolean[] up = new boolean[Lane.PINN];
        for (int pin : standing) {
            up[pin - 1] = true;
        }
        for (int i = 0; i < Lane.PINN; i++) {
            if (!up[i]) {
                l.m_pin[i].off();
            }
        }
        float min = 99, max = -99;
        for (int k = 0; k < 200; k++) {
            l.aim();
            float bx = l.m_ball.m_lp.m_x;
            min = Math.min(min, bx);
            max = Math.max(max, bx);
            assertEquals(Lane.AZ0, l.m_ball.m_lp.m_z, 0);
            assertEquals(-9.144f, l.m_ball.m_lv.m_z, 0);
            assertEquals(side, l.m_ball.m_lv.m_x, 0);
            assertEquals(side != 0 ? 30 : 0, l.m_ball.m_av.m_z, 0);
        }
        // Scattered about the aim point, within the given range
        assertTrue(min >= x - scatter - 1e-4f && max <= x + scatter + 1e-4f);
        // Both sides of the aim point must be reached, so a scatter of zero or one that falls on
        // one side fails.
        assertTrue(min < x && max > x);
    }

    @Test
    public void aimsAtStandingPinsOrTheLowestOnASplit() throws Exception {
        Game g = PlayTest.start(PlayTest.prefs(0, 0));
        try {
            PlayTest.freeze(g);
            Lane l = g.m_app.m_lanes[1];
            float x = l.m_lanex;
            // A full rack: the first ball goes in right of centre with side speed and spin.
            aim(l, x + 0.04380433f, 40 * 0.001572006f, Lane.FT, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10);
            // Pins 2 and 3: their mean, straight, as they are no split (0.1524 from pin 2).
            aim(l, x, 40 * 0.001572006f, 0, 2, 3);
            // Pins 5 and 6: their mean, 0.1524 right of pin 5.
            aim(l, x + 0.1524f, 40 * 0.001572006f, 0, 5, 6);
            // Pins 7 and 10 are a split: at pin 7 with a wider scatter.
            aim(l, x - 0.4572f, 90 * 0.001572006f, 0, 7, 10);
        } finally {
            g.finish();
        }
    }
}
