/*
 * Plays swaps with the sounds set to LOW and checks which of the canvas's players start. Player 2
 * sounds for a swap that slides back, and one of players 4 to 7 for the line of four.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.game.TiledLayer;
import javax.microedition.media.Player;

import org.junit.Test;

public class SoundTest {

  private Player[] players;

  private boolean started(int from, int to) throws Exception {
    // Polls for half a second, 20 times 25 ms apart.
    for (int i = 0; i < 20; i++) {
      for (int j = from; j <= to; j++) {
        if (players[j].getState() == Player.STARTED) {
          return true;
        }
      }
      Thread.sleep(25);
    }
    return false;
  }

  @Test
  public void failedSwapsAndMatchesPlayTheirSoundsAgainAndALongLineVibrates() throws Exception {
    Phone.start();
    players = (Player[]) Phone.get("p");
    // OPTIONS, SOUNDS, LOW, then BACK to the main menu
    Phone.open(1);
    Phone.keys(Phone.SELECT, Phone.DOWN, Phone.SELECT, Phone.UP, Phone.SELECT);
    Phone.newGame();
    TiledLayer grid = Phone.setBoard();

    Phone.keys(Phone.RIGHT, Phone.DOWN, Phone.SELECT, Phone.RIGHT);
    assertTrue(started(2, 2));
    Phone.waitState(9);
    Thread.sleep(1500);
    // The same failed swap, from (2,1) back rightwards, must start player 2 a second time.
    Phone.keys(Phone.LEFT, Phone.SELECT, Phone.RIGHT);
    assertTrue(started(2, 2));
    Phone.waitState(9);
    assertEquals(5, grid.getCell(1, 1));

    // Shell 5 at (0,3) too: the match is a line of four, which vibrates when vibration is on.
    grid.setCell(0, 3, 5);
    Phone.set("vibrationOn", true);
    Phone.keys(Phone.LEFT, Phone.SELECT, Phone.LEFT);
    assertTrue(started(4, 7));
    // Column 0, rows 0-3, makes four, which scores 80 against 30 for three.
    assertEquals(80, Phone.firstScore());
    assertEquals(1, Phone.vibrations);
  }
}
