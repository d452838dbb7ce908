/*
 * Stand-in for the phone's media API (JSR 135), which MicroEmulator's own JSR 135 module would
 * give but which is not served here: the host's bundled MIDI player closes itself at the end of a
 * sound and can never start it again. This one plays on Java Sound and stays open.
 */
package javax.microedition.media;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.control.VolumeControl;
import javax.sound.midi.InvalidMidiDataException;
import javax.sound.midi.MidiChannel;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.Sequencer;
import javax.sound.midi.Synthesizer;

/**
 * A MIDI player: a Sequencer driving a Synthesizer of its own, whose channel volume is the
 * player's VolumeControl.
 */
final class MidiPlayer implements Player, VolumeControl {

  private final Sequence sequence;
  private Sequencer sequencer;
  private Synthesizer synthesizer;
  private int loopCount = 1;
  private int level = 100;
  private boolean muted;

  MidiPlayer(InputStream stream) throws IOException, MediaException {
    try {
      sequence = MidiSystem.getSequence(stream);
    } catch (InvalidMidiDataException e) {
      throw new MediaException(e.getMessage());
    }
  }

  public void realize() throws MediaException {
    if (sequencer != null) {
      return;
    }
    try {
      synthesizer = MidiSystem.getSynthesizer();
      synthesizer.open();
      sequencer = MidiSystem.getSequencer(false);
      sequencer.open();
      sequencer.getTransmitter().setReceiver(synthesizer.getReceiver());
      sequencer.setSequence(sequence);
    } catch (Exception e) {
      throw new MediaException(e.toString());
    }
    applyLevel();
  }

  public void start() throws MediaException {
    realize();
    if (sequencer.isRunning()) {
      return;
    }
    if (sequencer.getTickPosition() >= sequence.getTickLength()) {
      sequencer.setTickPosition(0);
    }
    sequencer.setLoopCount(loopCount == -1 ? Sequencer.LOOP_CONTINUOUSLY : loopCount - 1);
    sequencer.start();
  }

  public void stop() {
    if (sequencer != null) {
      sequencer.stop();
    }
  }

  /**
   * A realized player reports PREFETCHED here; JSR 135 reports REALIZED until prefetched.
   */
  public int getState() {
    if (sequencer == null) {
      return UNREALIZED;
    }
    return sequencer.isRunning() ? STARTED : PREFETCHED;
  }

  public void setLoopCount(int count) {
    loopCount = count;
  }

  /**
   * Returns the control even when unrealized; JSR 135 throws IllegalStateException.
   */
  public Control getControl(String controlType) {
    return "VolumeControl".equals(controlType) ? this : null;
  }

  public int setLevel(int level) {
    this.level = Math.max(0, Math.min(100, level));
    applyLevel();
    return this.level;
  }

  public int getLevel() {
    return level;
  }

  public void setMute(boolean mute) {
    muted = mute;
    applyLevel();
  }

  public boolean isMuted() {
    return muted;
  }

  /**
   * Sets the channel volume, controller 7, of every channel: 0..100 maps to 0..127.
   */
  private void applyLevel() {
    if (synthesizer == null) {
      return;
    }
    MidiChannel[] channels = synthesizer.getChannels();
    for (int i = 0; i < channels.length; i++) {
      channels[i].controlChange(7, muted ? 0 : level * 127 / 100);
    }
  }
}
