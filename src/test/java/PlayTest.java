import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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

    Phone.keys(Phone.RIGHT, Phone.DOWN, Phone.SELECT, Phone.RIGHT);
    Phone.waitState(9);
    assertEquals(5, grid.getCell(1, 1));
    assertEquals(1, grid.getCell(2, 1));

    Phone.keys(Phone.LEFT, Phone.SELECT, Phone.LEFT);
    int score = 0;
    for (int i = 0; i < 300 && score == 0; i++) {
      Thread.sleep(10);
      score = Phone.getInt("currentLevelScore");
    }
    assertEquals(30, score);
    assertTrue(Phone.getInt("barTarget") > 20);
    Phone.waitState(9);
    for (int j = 0; j < 3; j++) {
      assertTrue(grid.getCell(0, j) >= 1 && grid.getCell(0, j) <= 8);
    }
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
    assertEquals(100, Phone.getInt("currentLevelScore"));

    Phone.set("totalScore", 1000);
    Phone.key(Phone.LEFT_SOFT);
    assertEquals(0, Phone.getInt("currentLevelScore"));
    assertEquals(600, Phone.getInt("totalScore"));
  }
}
