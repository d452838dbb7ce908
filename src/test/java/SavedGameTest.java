import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;

public class SavedGameTest {

  /**
   * Restarts with a game saved at level 3 with a total of 1234, as saveGame writes it, and opens
   * START.
   */
  @Before
  public void savedGame() throws Exception {
    Phone.clearStores();
    // The first start gives a running emulator to write the record through; the second reads it at
    // launch.
    Phone.start("file");
    // Level 3 in bytes 0-1, then 1234 = 0x04d2 in bytes 2-4, low byte first.
    Phone.setRecord("FloDB", 1, new byte[] {3, 0, (byte) 0xd2, 0x04, 0, 0});
    Phone.start("file");
    Phone.open(0);
  }

  @Test
  public void continueResumesTheSavedLevelAndTotal() throws Exception {
    assertArrayEquals(new String[] {"CONTINUE", "NEW GAME", "BACK"}, (String[]) Phone.get("menuItems"));
    assertEquals(0, Phone.getInt("menuCursor"));
    Phone.key(Phone.SELECT);
    Phone.waitState(9);
    assertEquals(3, Phone.getInt("level"));
    assertEquals(1234, Phone.getInt("totalScore"));

    // Given up through MAIN MENU with points on the level, the game continues again from the save.
    Phone.set("currentLevelScore", 60);
    // Pause, MAIN MENU, YES, then START and CONTINUE. The 60 level points are dropped and the save
    // stays unchanged.
    Phone.keys(Phone.RIGHT_SOFT, Phone.DOWN, Phone.DOWN, Phone.SELECT, Phone.DOWN, Phone.SELECT, Phone.SELECT, Phone.SELECT);
    Phone.waitState(9);
    assertEquals(3, Phone.getInt("level"));
    assertEquals(1234, Phone.getInt("totalScore"));
    assertArrayEquals(new byte[] {3, 0, (byte) 0xd2, 0x04, 0, 0}, Phone.record("FloDB", 1));
  }

  @Test
  public void newGameAsksBeforeTheSavedGameIsLost() throws Exception {
    Phone.keys(Phone.DOWN, Phone.SELECT);
    // ARE U SURE? opens on NO, and SELECT on it returns to the START menu, state 2.
    assertEquals("ARE U SURE?", 6, Phone.getInt("menuState"));
    Phone.key(Phone.SELECT);
    assertEquals(2, Phone.getInt("menuState"));

    Phone.keys(Phone.DOWN, Phone.SELECT, Phone.DOWN, Phone.SELECT);
    Phone.waitState(9);
    assertEquals(1, Phone.getInt("level"));
    assertEquals(20, Phone.getInt("barTarget"));
    assertEquals(0, Phone.getInt("totalScore") + Phone.getInt("currentLevelScore"));
  }
}
