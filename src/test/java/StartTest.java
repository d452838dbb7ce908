/*
 * Checks the main menu of the running MIDlet: its items, EXIT with its confirmation, and how the
 * pointer moves.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class StartTest {

  @Test
  public void startsOnTheMainMenuAndExitDestroysTheMidlet() throws Exception {
    Phone.start();
    assertEquals(0, Phone.getInt("menuState"));
    assertArrayEquals(new String[] {"START", "OPTIONS", "HIGHSCORES", "HELP", "EXIT"}, (String[]) Phone.get("menuItems"));

    Phone.open(4);
    assertEquals("ARE U SURE?", 6, Phone.getInt("menuState"));
    Phone.keys(Phone.DOWN, Phone.SELECT);
    // YES clears midletRunning, and the emulator no longer holds this MIDlet as current.
    assertEquals(Boolean.FALSE, Phone.get("midletRunning"));
    assertNotSame(Phone.midlet, MIDletBridge.getCurrentMIDlet());
  }

  private int cursor() throws Exception {
    return Phone.getInt("menuCursor");
  }

  @Test
  public void menusWrapAtBothEndsAndSkipStarredItems() throws Exception {
    Phone.start();
    Phone.key(Phone.UP);
    assertEquals(4, cursor());
    Phone.key(Phone.DOWN);
    assertEquals(0, cursor());
    // '8' moves down and '2' moves up.
    Phone.key('8');
    assertEquals(1, cursor());
    Phone.key('2');
    assertEquals(0, cursor());

    // EXIT asks ARE U SURE? with NO and YES under a starred item.
    Phone.keys(Phone.UP, Phone.SELECT);
    // The confirmation opens on NO, item 1, since item 0 is the starred one.
    assertEquals(1, cursor());
    // DOWN goes to YES, then wraps to the starred item 0 and skips it back to 1. UP from 1 skips 0
    // and wraps to 2.
    Phone.keys(Phone.DOWN, Phone.DOWN);
    assertEquals(1, cursor());
    Phone.key(Phone.UP);
    assertEquals(2, cursor());
    // '5' chooses NO and returns to the main menu.
    Phone.keys(Phone.UP, '5');
    assertEquals(0, Phone.getInt("menuState"));
  }
}
