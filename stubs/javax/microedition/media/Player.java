/*
 * Stand-in for the phone's media API (JSR 135), which MicroEmulator's own JSR 135 module would
 * give but which is not served here: the host's bundled MIDI player closes itself at the end of a
 * sound and can never start it again. Only the members that ShellsCanvas calls.
 */
package javax.microedition.media;

/**
 * Plays one sound; realize() readies it, start() plays it.
 */
public interface Player {

  /**
   * Unlike JSR 135, lacks REALIZED, CLOSED and close().
   */
  int UNREALIZED = 100;
  int PREFETCHED = 300;
  int STARTED = 400;

  void realize() throws MediaException;

  /**
   * Plays from where it stopped, or from the beginning once the sound has reached its end.
   */
  void start() throws MediaException;

  void stop() throws MediaException;

  int getState();

  /**
   * @param count , how often start() plays the sound; -1 loops it for ever
   */
  void setLoopCount(int count);

  /**
   * @param controlType , "VolumeControl" is the one there is
   */
  Control getControl(String controlType);
}
