/*
 * Drives the running game by touches to check the ball's sideways and backward aim limits and the
 * throw on release. It waits on the game thread for each effect and finishes the game in finally.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

import x.Xvector;

/** ballAim's rules, by touches to the running game: the aim limits and the release. */
@RunWith(SandboxRunner.class)
public class AimTest {
    @Test
    public void limitsAndReleaseBehindTheLine() throws Exception {
        Game g = PlayTest.start(PlayTest.prefs(0, 0));
        App a = g.m_app;
        // b is the ball's live position, which the waits below read while the game thread moves
        // it.
        Xvector b = a.m_ball.m_lp;
        try {
            g.touch(PlayTest.DOWN, 400, 200);
            g.touch(PlayTest.MOVE, 200, 200);
            // A drag to the left stops the ball at AX0, and the drag to the right below stops it
            // at AX1.
            Game.waitFor(() -> b.m_x == App.AX0);
            g.touch(PlayTest.MOVE, 600, 200);
            Game.waitFor(() -> b.m_x == App.AX1);
            // Back as far as it goes: 300 pixels would be 4.3 behind the line.
            g.touch(PlayTest.MOVE, 600, 500);
            Game.waitFor(() -> b.m_z > App.AZ0);
            assertEquals(12.027627f, b.m_z, 0);
            assertTrue(PlayTest.in("ballAim"));
            // Lifting behind AZAIM throws, at the top speed for the longest swing.
            g.touch(PlayTest.UP, 600, 500);
            Game.waitFor(() -> PlayTest.rolling(a));
            assertEquals(-9.144f, a.m_ball.m_lv.m_z, 0.1f);
        } finally {
            g.finish();
        }
    }
}
