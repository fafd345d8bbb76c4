/*
 * Callback for player events, with the one event name the game checks.
 */
package javax.microedition.media;

public interface PlayerListener {
    // Xsound compares the event by identity with AppView's literal.
    String END_OF_MEDIA = "endOfMedia";

    void playerUpdate(Player player, String event, Object eventData);
}
