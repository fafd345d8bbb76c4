/*
 * Runs the game to its aim loop on an 800 by 480 screen, prints the screen, lanes, frame, throw,
 * standing pins and ball position, then finishes the game.
 */
package app;

import org.junit.Test;
import org.junit.runner.RunWith;

import x.X;
import x.Xvector;

/**
 * The start command: runs the game as a phone would (mvn -q test -Dtest=Start), prints what it
 * set up, and leaves.
 */
@RunWith(SandboxRunner.class)
public class Start {
    @Test
    public void start() {
        Game g = new Game(800, 480);
        g.waitAim();
        App a = g.m_app;
        int lanes = 0;
        // Only background lanes are non-null, so the printed total adds one for the played lane.
        for (Lane l : a.m_lanes) {
            lanes += (l != null) ? 1 : 0;
        }
        int standing = 0;
        // pinUp takes pin numbers from 1 to PINN.
        for (int i = 1; i <= App.PINN; i++) {
            standing += a.pinUp(i) ? 1 : 0;
        }
        Xvector b = a.m_ball.m_lp;
        System.out.println("screen " + X.xScreenWidth + "x" + X.xScreenHeight);
        System.out.println("lanes " + (lanes + 1) + " (lane 4 played, " + lanes + " in the background)");
        System.out.println("frame " + (a.m_frame + 1) + ", throw " + (a.m_throw + 1) + ", pins standing " + standing);
        System.out.println("ball at x " + b.m_x + ", z " + b.m_z + " (foul line " + App.AZ0 + ")");
        g.finish();
    }
}
