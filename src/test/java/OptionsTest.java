/*
 * Checks the options menu of the running MIDlet: the vibration and sound choices, the players they
 * stop, and the settings byte kept in FloDB across a restart. Each test starts inside OPTIONS on a
 * cleared file store.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.Test;

public class OptionsTest {

  @Before
  public void options() throws Exception {
    Phone.clearStores();
    Phone.start("file");
    Phone.open(1);
  }

  private String current() throws Exception {
    // The text of the menu item under the pointer.
    return ((String[]) Phone.get("menuItems"))[Phone.getInt("menuCursor")];
  }

  @Test
  public void theVibraMenuOpensOnTheCurrentSetting() throws Exception {
    Phone.open(1);
    assertEquals("OFF", current());
    // ON sits above OFF, and choosing it buzzes once.
    Phone.keys(Phone.UP, Phone.SELECT);
    assertEquals(Boolean.TRUE, Phone.get("vibrationOn"));
    assertEquals(1, Phone.vibrations);
    Phone.open(1);
    assertEquals("ON", current());
  }

  @Test
  public void soundsOffStopsEveryPlayer() throws Exception {
    Player[] players = (Player[]) Phone.get("p");
    // SOUNDS, then one step down, gives the low level of 33.
    Phone.keys(Phone.SELECT, Phone.DOWN, Phone.SELECT);
    assertEquals(33, Phone.getInt("currentVolume"));
    // Polls up to 40 times, 50 ms apart, for the first player to start.
    for (int i = 0; i < 40 && players[0].getState() != Player.STARTED; i++) {
      Thread.sleep(50);
    }
    assertEquals(Player.STARTED, players[0].getState());

    // UP from LOW picks OFF, volume 0, and after 300 ms no player may still be playing.
    Phone.keys(Phone.SELECT, Phone.UP, Phone.SELECT);
    assertEquals(0, Phone.getInt("currentVolume"));
    Thread.sleep(300);
    for (int i = 0; i < players.length; i++) {
      assertNotEquals(Player.STARTED, players[i].getState());
    }
  }

  @Test
  public void settingsAreSavedAndRestoredAtTheNextStart() throws Exception {
    // SOUNDS, HIGH; VIBRA, ON
    Phone.keys(Phone.SELECT, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.SELECT);
    Phone.keys(Phone.DOWN, Phone.SELECT, Phone.UP, Phone.SELECT);
    // volume step 3 in bits 0-1, vibration in bit 2
    assertEquals(7, Phone.record("FloDB", 1)[5]);

    // The restart keeps the uncleared file store and reads step 3 back as 99, three times 33.
    Phone.start("file");
    assertEquals(99, Phone.getInt("currentVolume"));
    assertEquals(Boolean.TRUE, Phone.get("vibrationOn"));
    Phone.open(1);
    Phone.key(Phone.SELECT);
    assertEquals("HIGH", current());
  }
}
