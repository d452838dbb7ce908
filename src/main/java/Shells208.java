import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet.
 *
 * Creates the game canvas, shows it and starts its loop. The canvas asks it to vibrate and to end
 * the application.
 */
public class Shells208 extends MIDlet {

  private ShellsCanvas canvas;

  protected void startApp() {
    // startApp runs again after every pause; the null check keeps one canvas and one game loop
    // across resumes.
    if (canvas == null) {
      canvas = new ShellsCanvas(this);
      Display.getDisplay(this).setCurrent(canvas);
      canvas.startGame();
    }
  }

  /**
   * Nothing to do: the canvas pauses the game itself in hideNotify.
   */
  protected void pauseApp() {
  }

  protected void destroyApp(boolean unconditional) {
    canvas.stopGame();
  }

  /**
   * Vibrates the phone.
   * @param duration , in milliseconds
   */
  public void vibra(int duration) {
    Display.getDisplay(this).vibrate(duration);
  }
}
