/*
 * Forces the bar full or empty through the canvas's fields. It then checks the next level and its
 * save in FloDB, or the name entry and the five FloScoresDB records. Each test starts a new game
 * on the in-memory store.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;

public class LevelTest {

  @Before
  public void play() throws Exception {
    Phone.start();
    Phone.newGame();
  }

  private void completeLevel() throws Exception {
    // 199 fills the bar. State 8 then waits for SELECT, and play (state 9) resumes on the next
    // level.
    Phone.set("barTarget", 199);
    Phone.waitState(8);
    Phone.key(Phone.SELECT);
    Phone.waitState(9);
  }

  @Test
  public void aFullBarBuildsTheNextLevelAndSavesTheGame() throws Exception {
    Phone.set("vibrationOn", true);
    // The 120 level points move into the total, which a new game starts at 0. With vibration on,
    // the level end buzzes once.
    Phone.set("currentLevelScore", 120);
    completeLevel();
    assertEquals(2, Phone.getInt("level"));
    assertEquals(120, Phone.getInt("totalScore"));
    assertEquals(0, Phone.getInt("currentLevelScore"));
    assertEquals(20, Phone.getInt("barTarget"));
    assertEquals(6, Phone.getInt("levelLimit"));
    assertEquals(1, Phone.vibrations);

    Phone.set("level", 19);
    completeLevel();
    assertEquals(7, Phone.getInt("levelLimit"));

    // The next level, 300, and a total of 70000 (0x011170) are saved as the level in bytes 0-1 and
    // the total in bytes 2-4, low byte first.
    Phone.set("level", 299);
    // The level score is already 0 here, so the total saved stays 70000.
    Phone.set("totalScore", 70000);
    completeLevel();
    assertEquals(300, Phone.getInt("level"));
    assertEquals(8, Phone.getInt("levelLimit"));
    byte[] saved = Phone.record("FloDB", 1);
    assertArrayEquals(new byte[] {0x2c, 0x01, 0x70, 0x11, 0x01}, new byte[] {saved[0], saved[1], saved[2], saved[3], saved[4]});
  }

  private static byte[] scoreRecord(String name, int score) {
    // Name bytes go from byte 0, and the rest up to byte 5 stays zero. The score follows low byte
    // first: 1000 (0x3e8) gives e8 03 00.
    byte[] record = new byte[14];
    System.arraycopy(name.getBytes(), 0, record, 0, name.length());
    record[6] = (byte) score;
    record[7] = (byte) (score >>> 8);
    record[8] = (byte) (score >>> 16);
    return record;
  }

  @Test
  public void anEmptyBarTakesTheNameAndEntersTheScoreAtItsRank() throws Exception {
    Phone.setRecord("FloScoresDB", 1, scoreRecord("", 1000));
    Phone.setRecord("FloScoresDB", 2, scoreRecord("", 400));
    Phone.set("totalScore", 500);
    // A bar target below zero empties the bar and opens name entry, state 6, for the total of 500.
    Phone.set("barTarget", -100);
    Phone.waitState(6);

    // 2 2 gives B; 7 five times gives the digit, CLEAR blanks it, and 7 four times gives S.
    Phone.keys('2', '2', '7', '7', '7', '7', '7');
    assertEquals("B7    ", new String((char[]) Phone.get("playerName")));
    Phone.keys(Phone.LEFT_SOFT, '7', '7', '7', '7');
    // 3 s without a key move on to the next slot.
    Thread.sleep(3200);
    // 2 gives A in the third slot, and RIGHT_SOFT confirms the name.
    Phone.keys('2', Phone.RIGHT_SOFT);
    Phone.waitState(5);
    byte[][] table = new byte[5][];
    for (int i = 0; i < 5; i++) {
      table[i] = Phone.record("FloScoresDB", i + 1);
    }
    // 500 ranks second, between 1000 and 400, and the two unused ranks stay fourteen zero bytes.
    assertArrayEquals(new byte[][] {scoreRecord("", 1000), scoreRecord("BSA   ", 500), scoreRecord("", 400), new byte[14], new byte[14]}, table);

    // A game that scored nothing enters nothing.
    Phone.key(Phone.LEFT_SOFT);
    Phone.waitState(1);
    // The new game totals 0, so its empty bar ends at SELECT with the table unchanged.
    Phone.newGame();
    Phone.set("barTarget", -100);
    Phone.waitState(6);
    Phone.key(Phone.SELECT);
    Phone.waitState(5);
    for (int i = 0; i < 5; i++) {
      assertArrayEquals(table[i], Phone.record("FloScoresDB", i + 1));
    }
  }
}
