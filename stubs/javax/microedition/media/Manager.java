/*
 * Stand-in for the phone's media API (JSR 135), which MicroEmulator's own JSR 135 module would
 * give but which is not served here: the host's bundled MIDI player closes itself at the end of a
 * sound and can never start it again. Only the members that ShellsCanvas calls.
 */
package javax.microedition.media;

import java.io.IOException;
import java.io.InputStream;

/**
 * Makes the players.
 */
public final class Manager {

  /**
   * @param stream , a MIDI file
   * @param type , its content type, audio/midi
   */
  public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
    // Ignores type; JSR 135 Manager honours it.
    return new MidiPlayer(stream);
  }
}
