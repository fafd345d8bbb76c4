package javax.microedition.lcdui;

/**
 * What a Display shows; Xcanvas extends it.
 */
public abstract class Displayable {
}
