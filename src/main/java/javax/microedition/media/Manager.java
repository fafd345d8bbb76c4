/*
 * Creates players by passing the resource name to the host view in X.m_sys.
 */
package javax.microedition.media;

import x.X;

public class Manager {
    public static Player createPlayer(String name, String type) {
        // The host opens the raw resource by name; the type is not needed there.
        return X.m_sys.xAudioCreate(name);
    }
}
