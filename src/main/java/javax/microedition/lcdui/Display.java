/*
 * Every midlet gets the same static Display, and setCurrent only replaces the one displayable it
 * holds.
 */
package javax.microedition.lcdui;

import javax.microedition.midlet.MIDlet;

/**
 * One display for the app; AppView draws whatever is current.
 */
public class Display {
    static final Display m_display = new Display();
    public Displayable m_current;

    public static Display getDisplay(MIDlet m) {
        return m_display;
    }

    public void setCurrent(Displayable d) {
        m_current = d;
    }
}
