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
    assertEquals(Boolean.FALSE, Phone.get("midletRunning"));
    assertNotSame(Phone.midlet, MIDletBridge.getCurrentMIDlet());
  }
}
