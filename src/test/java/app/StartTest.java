/*
 * Checks the state a new Game has once waitAim returns: screen width, first frame and throw,
 * default ball colour, lanes, pins and ball on the lane's middle x, and which scene meshes the
 * world still holds by user id. finish runs in finally so the game ends even when an assert fails.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

import altaria.microedition.m3g.Mesh;

import x.X;

@RunWith(SandboxRunner.class)
public class StartTest {
    @Test
    public void gameStartsInItsAimLoopOnLaneFour() {
        Game g = new Game(800, 480);
        try {
            g.waitAim();
            App a = g.m_app;
            assertEquals(800, X.xScreenWidth);
            assertEquals(0, a.m_frame);
            assertEquals(0, a.m_throw);
            assertEquals(3, a.m_ballColor);                // no prefs yet
            // Slots 1 to 7 other than 4 hold lanes; the played lane 4 has none.
            for (int i = 1; i <= 7; i++) {
                assertEquals(i != 4, a.m_lanes[i] != null);
            }
            for (int i = 0; i < App.PINN; i++) {
                assertTrue(a.pinUp(i + 1));
                // Pins only need to lie within 0.5 of the middle x, while the ball must be within
                // 0.03.
                assertEquals(App.AXM, a.m_pin[i].m_lp.m_x, 0.5f);
            }
            assertEquals(App.AXM, a.m_ball.m_lp.m_x, 0.03f);
            // The alley's meshes are found by their user ids; its own pin and ball gave way.
            for (int id = 58; id <= 62; id++) {
                assertTrue(X.xWorld.find(id) instanceof Mesh);
            }
            assertNull(X.xWorld.find(63));
            assertNotNull(a.m_eject);
            // The eject mesh is drawn from the start, while the m_opq mesh stays hidden.
            assertTrue(a.m_eject.m_mesh.isRenderingEnabled());
            assertFalse(a.m_opq.m_mesh.isRenderingEnabled());
        } finally {
            g.finish();
        }
    }
}
