import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.Test;

public class OptionsTest {

  @Before
  public void options() throws Exception {
    Phone.start();
    Phone.open(1);
  }

  @Test
  public void theVibraMenuOpensOnTheCurrentSetting() throws Exception {
    Phone.open(1);
    assertEquals("OFF", ((String[]) Phone.get("menuItems"))[Phone.getInt("menuCursor")]);
    Phone.keys(Phone.UP, Phone.SELECT);
    assertEquals(Boolean.TRUE, Phone.get("vibrationOn"));
    Phone.open(1);
    assertEquals("ON", ((String[]) Phone.get("menuItems"))[Phone.getInt("menuCursor")]);
  }

  @Test
  public void soundsOffStopsEveryPlayer() throws Exception {
    Player[] players = (Player[]) Phone.get("p");
    Phone.keys(Phone.SELECT, Phone.DOWN, Phone.SELECT);
    assertEquals(33, Phone.getInt("currentVolume"));
    for (int i = 0; i < 40 && players[0].getState() != Player.STARTED; i++) {
      Thread.sleep(50);
    }
    assertEquals(Player.STARTED, players[0].getState());

    Phone.keys(Phone.SELECT, Phone.UP, Phone.SELECT);
    assertEquals(0, Phone.getInt("currentVolume"));
    Thread.sleep(300);
    for (int i = 0; i < players.length; i++) {
      assertNotEquals(Player.STARTED, players[i].getState());
    }
  }
}
