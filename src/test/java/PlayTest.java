/*
 * Plays on the board of the running MIDlet with keys: swaps that score or slide back, two lines
 * from one swap, lines on new boards, the cost of a shuffle, and the pause menu with the save made
 * when the canvas is hidden. Each test starts a new game.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.game.TiledLayer;

import org.junit.Before;
import org.junit.Test;

public class PlayTest {

  private TiledLayer grid;

  @Before
  public void play() throws Exception {
    Phone.start();
    Phone.newGame();
    grid = (TiledLayer) Phone.get("grid");
  }

  /**
   * Fails when a row or a column holds three equal cells.
   */
  private void assertNoLine() {
    // getCell takes column then row, so each pass checks three cells down column a and three
    // across row a from index b. b stops at 5 so that b + 2 stays on the 8-cell board.
    for (int a = 0; a < 8; a++) {
      for (int b = 0; b < 6; b++) {
        int cell = grid.getCell(a, b);
        assertTrue("column " + a + " from row " + b, cell != grid.getCell(a, b + 1) || cell != grid.getCell(a, b + 2));
        cell = grid.getCell(b, a);
        assertTrue("row " + a + " from column " + b, cell != grid.getCell(b + 1, a) || cell != grid.getCell(b + 2, a));
      }
    }
  }

  @Test
  public void aSwapThatMakesALineScoresItAndOneThatDoesNotSlidesBack() throws Exception {
    assertEquals(20, Phone.getInt("barTarget"));
    Phone.setBoard();
    // The cursor wraps at the edges.
    Phone.key(Phone.UP);
    assertEquals(7, Phone.getInt("cursorY"));
    Phone.key(Phone.DOWN);
    assertEquals(0, Phone.getInt("cursorY"));

    // RIGHT, DOWN puts the pointer on (1,1). Swapping its 5 with the 1 at (2,1), (2 + 2) % 4 + 1,
    // makes no line, so both slide back.
    Phone.keys(Phone.RIGHT, Phone.DOWN, Phone.SELECT, Phone.RIGHT);
    Phone.waitState(9);
    assertEquals(5, grid.getCell(1, 1));
    assertEquals(1, grid.getCell(2, 1));

    // A swap that slides back leaves the bar alone.
    assertEquals(20, Phone.getInt("barTarget"));

    // Moving the 5 at (1,1) left completes column 0, rows 0-2: a line of three worth 30, and the
    // bar rises.
    Phone.keys(Phone.LEFT, Phone.SELECT, Phone.LEFT);
    assertEquals(30, Phone.firstScore());
    assertTrue(Phone.getInt("barTarget") > 20);
    Phone.waitState(9);
    for (int j = 0; j < 3; j++) {
      assertTrue(grid.getCell(0, j) >= 1 && grid.getCell(0, j) <= 8);
    }
    // After the first match the bar recedes.
    int bar = Phone.getInt("barTarget");
    Thread.sleep(1600);
    assertTrue(Phone.getInt("barTarget") < bar);
  }

  @Test
  public void twoLinesInOneRowOrColumnBothScore() throws Exception {
    // Row 0, then column 3, reads 5 5 6 5 6 6: swapping its third and fourth shells makes two lines.
    int[] line = {5, 5, 6, 5, 6, 6};
    Phone.setBoard();
    for (int i = 0; i < 6; i++) {
      grid.setCell(i, 0, line[i]);
    }
    // The pointer goes to (2,0). Swapping it with (3,0) turns the row into 5 5 5 6 6 6, two lines
    // of 30 each.
    Phone.keys(Phone.RIGHT, Phone.RIGHT, Phone.SELECT, Phone.RIGHT);
    Phone.firstScore();
    // The short wait lets the second line add its 30.
    Thread.sleep(100);
    assertEquals(60, Phone.getInt("currentLevelScore"));
    Phone.waitState(9);

    Phone.set("currentLevelScore", 0);
    Phone.setBoard();
    for (int i = 0; i < 6; i++) {
      grid.setCell(3, i, line[i]);
    }
    // The pointer followed the last swap to (3,0), and two steps down reach the 6 at (3,2).
    Phone.keys(Phone.DOWN, Phone.DOWN, Phone.SELECT, Phone.DOWN);
    Phone.firstScore();
    Thread.sleep(100);
    assertEquals(60, Phone.getInt("currentLevelScore"));
    Phone.waitState(9);
  }

  @Test
  public void newBoardsHoldNoLine() throws Exception {
    assertNoLine();
    for (int i = 0; i < 200; i++) {
      // The shuffle key, handed straight to the canvas so that each new board can be read whole.
      Phone.canvas.keyPressed(Phone.LEFT_SOFT);
      assertNoLine();
    }
  }

  @Test
  public void aShuffleCostsTheLevelPointsFirstThenTheTotal() throws Exception {
    Phone.set("currentLevelScore", 600);
    Phone.key(Phone.LEFT_SOFT);
    // A shuffle costs 500, so 600 level points fall to 100.
    assertEquals(100, Phone.getInt("currentLevelScore"));

    Phone.set("totalScore", 1000);
    Phone.key(Phone.LEFT_SOFT);
    // The 100 level points go first, and the other 400 come off the total: 1000 becomes 600.
    assertEquals(0, Phone.getInt("currentLevelScore"));
    assertEquals(600, Phone.getInt("totalScore"));
  }

  @Test
  public void pauseResumesOrLeavesTheGameAndHidingPausesAndSaves() throws Exception {
    Phone.key(Phone.RIGHT_SOFT);
    assertEquals(1, Phone.state());
    assertEquals("RESUME", ((String[]) Phone.get("menuItems"))[Phone.getInt("menuCursor")]);
    // SETTINGS opens the options, and their BACK returns to the pause menu.
    Phone.keys(Phone.DOWN, Phone.SELECT);
    assertEquals(3, Phone.getInt("menuState"));
    // UP wraps to the options' last item, BACK.
    Phone.keys(Phone.UP, Phone.SELECT);
    assertEquals(1, Phone.getInt("menuState"));
    Phone.key(Phone.SELECT);
    assertEquals(9, Phone.state());

    Phone.set("totalScore", 250);
    // Showing another screen hides the canvas. That pauses the game into state 1 and writes level
    // 1 and total 250, with a zero settings byte.
    Display.getDisplay(Phone.midlet).setCurrent(new Form(""));
    Phone.waitState(1);
    assertEquals(Boolean.TRUE, Phone.get("paused"));
    assertArrayEquals(new byte[] {1, 0, (byte) 250, 0, 0, 0}, Phone.record("FloDB", 1));
    Display.getDisplay(Phone.midlet).setCurrent(Phone.canvas);
    // Waits up to two seconds for the canvas to be shown again.
    for (int i = 0; i < 40 && !Phone.canvas.isShown(); i++) {
      Thread.sleep(50);
    }

    // MAIN MENU, then YES
    Phone.keys(Phone.DOWN, Phone.DOWN, Phone.SELECT, Phone.DOWN, Phone.SELECT);
    // YES leaves for the main menu and clears the pause flag.
    assertEquals(1, Phone.state());
    assertEquals(0, Phone.getInt("menuState"));
    assertEquals(Boolean.FALSE, Phone.get("paused"));
  }
}
