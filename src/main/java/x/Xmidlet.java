/*
 * Runs the MIDlet lifecycle. The first start creates the canvas, shows it and runs its engine on a
 * new thread. Later starts, pauses and destroy go to the canvas pause switch.
 */
package x;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Xmidlet extends MIDlet {
    public Xcanvas m_canvas;

    @Override
    public void startApp() {
        if (m_canvas == null) {
            m_canvas = new Xcanvas(this);

            //link to j2me canvas then fire-up game engine

            Display.getDisplay(this).setCurrent(m_canvas);
            Thread t = new Thread(m_canvas.m_app);
            t.start();
        } else {
            m_canvas.pause(false);
        }
    }

    @Override
    public void pauseApp() {
        m_canvas.pause(true);
    }

    @Override
    public void destroyApp(boolean unconditional) {
        Xsound.dispose();
        m_canvas.m_app.m_stop = true;
        m_canvas.pause(false);        //exit

    }
}
