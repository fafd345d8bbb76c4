/*
 * Bridges host events to the game: creates the App, sets the shared screen size and posts an event
 * on resize, and on pause stops sound and saves prefs before the game thread holds.
 */
package x;

import javax.microedition.lcdui.Displayable;

import app.App;

/**
 * The midlet's canvas: creates the game and hands it size changes and pauses.
 */
public class Xcanvas extends Displayable {
    public Xapp m_app;
    public int m_width, m_height;

    public Xcanvas(Xmidlet midlet) {
        m_app = new App();
    }

    public void sizeChanged(int w, int h) {
        // Size is written before the flag and the event so the game reads the new values.
        X.xScreenWidth = w;
        X.xScreenHeight = h;
        m_app.m_sizeChanged = true;
        Xevent.xEventAdd(9, true, 0, 0, 0, 0);        //screen size changed
    }

    public void pause(boolean on) {
        if (on) {
            Xsound.stopAll();
            Xsound.m_pause = true;
            m_app.xPrefsSave();
            // The game thread holds in xRender until pause(false).
            m_app.m_pause = true;
        } else {
            Xsound.m_pause = false;
            m_app.m_pause = false;
        }
    }
}
