/*
 * Opens HIGHSCORES and HELP from the main menu of the running MIDlet, leaves each with the left
 * soft key, and pages through the help.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.game.Sprite;

import org.junit.Test;

public class ScreensTest {

  /**
   * The help page shown, once the text has slid onto it: page n is centred at x = 104 - 208 n.
   */
  private int helpPage() throws Exception {
    Sprite text = (Sprite) Phone.get("flower");
    // Polls up to 2 s until x lands on a page centre; page 6 sits at 104 - 1248 = -1144.
    for (int i = 0; i < 100 && (104 - text.getX()) % 208 != 0; i++) {
      Thread.sleep(20);
    }
    return (104 - text.getX()) / 208;
  }

  @Test
  public void highScoresAndHelpOpenFromTheMainMenuAndDoneReturns() throws Exception {
    Phone.start();
    Phone.open(2);
    Phone.waitState(5);
    Phone.key(Phone.LEFT_SOFT);
    Phone.waitState(1);

    Phone.open(3);
    Phone.waitState(3);
    assertEquals(0, helpPage());
    Phone.key(Phone.LEFT);
    assertEquals(0, helpPage());
    // LEFT on the first page and the seventh RIGHT both stay put, so the pages run 0 to 6.
    Phone.keys(Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT);
    assertEquals(6, helpPage());
    Phone.key(Phone.LEFT);
    assertEquals(5, helpPage());
    Phone.key(Phone.LEFT_SOFT);
    Phone.waitState(1);
    assertEquals(0, Phone.getInt("menuState"));
  }
}
