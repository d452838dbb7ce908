/*
 * Runs a match-three shell game on a 208 by 208 canvas, from the splash screen through the menus,
 * play, level summaries and high scores. One thread runs run(), which draws one frame per pass for
 * the current screenState and then updates the progress bar. The key callbacks and hideNotify()
 * put their input into shared fields such as keyInput, playerName and paused, and the loop reads
 * and clears them. The 8 by 8 TiledLayer holds the board: cells 1 to 8 are shells, 0 is an emptied
 * cell during a swap, and adding multiples of 8 marks animation stages. Progress and settings are
 * kept in a 6-byte record, and the top five scores in a second record store. startGame() must be
 * called after construction to begin the loop.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.lcdui.game.TiledLayer;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * The GameCanvas class.
 *
 * All the activities such as drawing the various screens, selection information is taken from the keyInput, swapping of the shells, getting
 * selected, setting up the shells with newer designs and populate them on the grid are handled here.
 */
public final class ShellsCanvas extends GameCanvas implements Runnable {

  //<editor-fold defaultstate="collapsed" desc="Attributes">
  private int seed;
  /**
   * Selects which menu updateMenu shows and how it handles a selection: 0 main, 1 pause, 2
   * continue/new game, 3 options, 4 volume, 5 vibration, 6 confirmation.
   */
  private int menuState;
  /**
   * True while a game is suspended behind the pause menu; it keeps the menu music off and makes
   * BACK and NO return to the pause menu instead of the main menu.
   */
  private boolean paused;
  private boolean vibrationOn;
  /**
   * Set when NEW GAME is chosen while a saved game exists, so that the confirmation menu starts a
   * new game or goes back to the continue menu, rather than quitting or leaving the pause menu.
   */
  private boolean confirmPending;
  /**
   * screenState at the moment of pausing, restored when RESUME is chosen.
   */
  private int resumeState = -1;
  /**
   * reference to the midlet.
   */
  private Shells208 midlet;
  /**
   * cursor for the menu.
   */
  private int menuCursor;
  /**
   * array of strings which would form the menuItems.
   */
  private String menuItems[];
  /**
   * updateMenu dispatches on the cursor position, so the order of these entries must match its
   * switch cases.
   */
  private String mainMenu[] = {
    "START", "OPTIONS", "HIGHSCORES", "HELP", "EXIT"
  };
  private String continueMenu[] = {
    "CONTINUE", "NEW GAME", "BACK"
  };
  private String settingsMenu[] = {
    "SOUNDS", "VIBRA", "BACK"
  };
  private String volumeMenu[] = {
    "OFF", "LOW", "MEDIUM", "HIGH", "BACK"
  };
  /**
   * An entry starting with '*' is never drawn, and the menu cursor skips it; the placeholder keeps
   * ON and OFF at positions 1 and 2, matching updateMenu's cases. continueMenu[0] is switched
   * between "CONTINUE" and "*CONTINUE" in the same way to hide it.
   */
  private String vibraMenu[] = {
    "*", "ON", "OFF", "BACK"
  };
  private String confirmMenu[] = {
    "*", "NO", "YES"
  };
  private String pauseMenu[] = {
    "*", "RESUME", "SETTINGS", "MAIN MENU"
  };
  /**
   * Time in milliseconds at which the bar next shrinks; -1 turns shrinking off until the first
   * scored match sets it to now plus 1500.
   */
  private long bonusDeadline = -1;
  /**
   * Target width in pixels of the progress vine. The drawn width tempBar eases toward it; above
   * 198 the level is complete, and once tempBar falls to 0 the game is over.
   */
  private int barTarget = 0;
  private int totalScore = 0;
  private int level = 1;
  /**
   * variable to store the screen to drawn.
   * Summary of some of the states,
   *  1 = mainMenu
   *  3 = help
   *  4 = set up the next level
   *  5 = screen to show the high scores
   *  6 = Screen to enter name of the player
   *  7 = intro animation of a new level
   *  8 = Summary screen after completing each level.
   *  9 = screen to run the game logic where the player can move and swap the shells etc.
   * 10 = Shells getting swapped.
   * 11 = Shells would swap back as the corresponding frames don't match up.
   * 12 = animating the removal of matched shells.
   * 14 = new shells appearing.
   */
  private int screenState;
  /**
   * Image loaded lazily by the high score, game over and level summary screens; it is set back to
   * null on leaving them so that the next screen loads its own image.
   */
  private Image overlayImage = null;
  /**
   * TiledLayer to draw the shells.
   */
  private TiledLayer grid;
  /**
   * the background image for the menu.
   */
  private Image menuBackground;
  /**
   * sprite to draw flower cursor.
   */
  private Sprite flower;
  /**
   * Sprite A to be used for swapping.
   * Also serves the purpose of drawing Transition images.
   */
  private Sprite spriteA;
  /**
   * Sprite B to be used for swapping.
   * Also drawn behind the letters of menu items.
   */
  private Sprite spriteB;
  /**
   * Sprite for the font to be used in drawing the text.
   */
  private Sprite font;
  /**
   * Sprite for the pointer used in menu.
   */
  private Sprite pf;
  /**
   * Sprite for the small font to be used in drawing some text.
   */
  private Sprite fontsmall;
  /**
   * HUD on top of the screen
   * used for the show the currentLevel and currentScore.
   */
  private Image hud = null;
  /**
   * Frame 0 is clipped to tempBar pixels across the top as the progress bar, and frame 1 is drawn
   * along the bottom edge.
   */
  private Sprite vine = null;
  /**
   * starting XCoordinate for grid.
   */
  private int gridX = 24;
  /**
   * starting YCoordinate of grid.
   */
  private int gridY = 32;
  /**
   * Number of shell kinds in play; nextRandom(levelLimit) + 1 gives tile indices 1 to levelLimit.
   * It starts at 4 and is raised to 6, 7 or 8 by the level setup.
   */
  private static int levelLimit = 4;
  /**
   * X-cursor on the grid.
   */
  private int cursorX;
  /**
   * Y-cursor on the grid.
   */
  private int cursorY;
  /**
   * X-Coordinate used to anchor the movement of cursor.
   * used as offset when the user swaps the shells around.
   */
  private int originalSelectionX;
  /**
   * Y-Coordinate used to anchor the movement of cursor.
   * used as offset when the user swaps the shells around.
   */
  private int originalSelectionY;
  /**
   * Holds the defined frame of the shell present at the location (originalSelectionX, originalSelectionY).
   */
  private int selectionFrame;
  /**
   * Holds the defined frame of the shell present at the location (cursorX, cursorY).
   */
  private int cursorFrame;
  /**
   * boolean indicating whether or not a shell has been selected.
   */
  private boolean shellSelected;
  /**
   * Graphics instance to draw on.
   */
  private Graphics g;
  /**
   * Loop condition for run(); set by startGame and cleared by stopGame, by choosing EXIT, or when
   * the thread's sleep is interrupted.
   */
  private boolean midletRunning;
  /**
   * Frame sequence that flower.nextFrame() cycles through while a shell is selected.
   */
  private int[] sequence =
  {
    39, 47, 55, 47
  };
  /**
   * Pixels the two swap sprites have moved so far; it grows by 5 per frame and a swap finishes at
   * 20, after four frames.
   */
  private int swapOffset;
  private int currentLevelScore = 0;
  /**
   * frame counter for the splash screen, the menus and the animations.
   */
  private int timer = -40;
  private Font smallFont, boldFont;
  /**
   * Matches found in each column.
   */
  private int columnMatches[][] = {
    {
      -1, -1, -1, -1, -1, -1
    },
    {
      -1, -1, -1, -1, -1, -1
    },
    {
      -1, -1, -1, -1, -1, -1
    },
    {
      -1, -1, -1, -1, -1, -1
    },
    {
      -1, -1, -1, -1, -1, -1
    },
    {
      -1, -1, -1, -1, -1, -1
    },
    {
      -1, -1, -1, -1, -1, -1
    },
    {
      -1, -1, -1, -1, -1, -1
    }
  };
  /**
   * Matches found in each row.
   */
  private int rowMatches[][] = {
    {
      -1, -1, -1, -1, -1, -1
    },
    {
      -1, -1, -1, -1, -1, -1
    },
    {
      -1, -1, -1, -1, -1, -1
    },
    {
      -1, -1, -1, -1, -1, -1
    },
    {
      -1, -1, -1, -1, -1, -1
    },
    {
      -1, -1, -1, -1, -1, -1
    },
    {
      -1, -1, -1, -1, -1, -1
    },
    {
      -1, -1, -1, -1, -1, -1
    }
  };
  /**
   * Current letter pitch for drawCenteredText. A menu selection resets it to 0, and each call
   * raises it by 1 up to 8, so titles spread out from the centre.
   */
  private int spacing;
  /**
   * Variable which holds the input from keyboard.
   */
  private int keyInput;
  /**
   * Length of playerName and the most letters a name can have.
   */
  private static int maxName = 6;
  /**
   * True while the game-over name entry is active; keyReleased edits playerName only then, and run
   * saves the score once it turns false.
   */
  private boolean enterName;
  /**
   * A space marks an empty slot; the six chars become bytes 0 to 5 of a high-score record.
   */
  private char playerName[] =
  {
    ' ', ' ', ' ', ' ', ' ',
    ' '
  };
  /**
   * Slot of playerName being edited; name entry never moves it past maxName - 1.
   */
  private int index;
  /**
   * How many extra times the same digit key has been pressed for the current slot, used to cycle
   * through that key's letters.
   */
  private int charIndex;
  /**
   * Last digit key released; pressing the same key again cycles the current letter instead of
   * starting a new slot, and 0 or -1 forces a new slot.
   */
  private int previousKey = -1;
  /**
   * time after which the current name character is taken as entered.
   */
  private long charDeadline;
  /**
   * delay in milliseconds while a repeated key press still cycles the current character.
   */
  private static long timeLimit = 3000;
  /**
   * Shared handle that saveGame, loadGame, loadHighScores, saveHighScore and the constructor each
   * reopen and close.
   */
  private RecordStore rs;
  /**
   * Save record: bytes 0 to 1 hold the level, 2 to 4 the total score and 5 the settings, as
   * written by saveGame.
   */
  private byte data[] = new byte[6];
  /**
   * Set when hideNotify pauses the game; it keeps the menu music from starting until a menu key is
   * pressed.
   */
  private boolean hidden;
  /**
   * Music volume, one of 0, 33, 66 or 100; dividing by 33 gives the step 0 to 3 (100 / 33 = 3)
   * that is saved and used as the volume menu position.
   */
  private int currentVolume = 33;
  /**
   * Which of the four match sounds, p[4] to p[7], was last started; trySwap checks it so that the
   * move sound does not start over a match sound.
   */
  private int matchSound;
  /**
   * Players in the order of syncMusic's file list: p[0] is the looping music, p[2] plays on a
   * failed swap, p[3] on a move and p[4] to p[7] on matches.
   */
  private Player p[];
  //</editor-fold>

  /**
   * Creates the canvas and loads the graphics, the saved settings and the sounds.
   * @param midlet , the reference to the midlet
   */
  public ShellsCanvas(Shells208 midlet) {
    // Passing false keeps key events flowing to keyPressed and keyReleased, which the name entry
    // and the menus need alongside getKeyStates.
    super(false);
    setFullScreenMode(true);
    // Seeds nextRandom from the clock so that boards differ between launches.
    seed = (int) System.currentTimeMillis();
    g = getGraphics();
    this.midlet = midlet;
    g.setColor(0);
    // The whole class draws to a fixed 208 by 208 area.
    g.fillRect(0, 0, 208, 208);
    smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    menuItems = mainMenu;
    try {
      // One image, cut into 20 by 20 frames, feeds the cursor, both swap sprites and the grid, so
      // tile index n shows the same picture as sprite frame n - 1; trySwap and the swap states
      // convert between the two with -1 and +1.
      Image t = Image.createImage("/flo.png");
      flower = new Sprite(t, 20, 20);
      flower.setFrameSequence(sequence);
      spriteA = new Sprite(t, 20, 20);
      // Starting frames only; this also advances seed.
      spriteA.setFrame(nextRandom(levelLimit));
      spriteB = new Sprite(t, 20, 20);
      spriteB.setFrame(nextRandom(levelLimit));
      // An 8 by 8 grid of 20 px cells covers 160 by 160 pixels from (24, 32).
      grid = new TiledLayer(8, 8, t, 20, 20);
      grid.setPosition(gridX, gridY);

      font = new Sprite(Image.createImage("/font.png"), 12, 12);
      fontsmall = new Sprite(Image.createImage("/fsmall.png"), 8, 8);
      pf = new Sprite(Image.createImage("/pf.png"), 25, 27);
      menuBackground = Image.createImage("/m.png");
    } catch (Exception e) {
      System.out.println("cant create player... " + e);
    }

    // Loads the saved settings before the players are created, so that syncMusic applies the
    // stored volume.
    loadGame();

    try {
      // create the five empty high score records on the first launch
      rs = RecordStore.openRecordStore("FloScoresDB", true);
      int numRecords = rs.getNumRecords();
      if (numRecords > 0) {
        rs.closeRecordStore();
      } else {
        // Each high-score record is 14 bytes: bytes 0 to 5 hold the name and 6 to 8 the score, low
        // byte first. All-zero records read back as score 0, which the high-score screen skips.
        byte[] emptyRecord = new byte[14];
        rs.addRecord(emptyRecord, 0, emptyRecord.length);
        rs.addRecord(emptyRecord, 0, emptyRecord.length);
        rs.addRecord(emptyRecord, 0, emptyRecord.length);
        rs.addRecord(emptyRecord, 0, emptyRecord.length);
        rs.addRecord(emptyRecord, 0, emptyRecord.length);

        rs.closeRecordStore();
      }
    } catch (Exception e) {
      System.out.println("cant write into rs : " + e);
    }
    // Creates and realizes the eight players and applies currentVolume.
    syncMusic();
  }

  /**
   * The actual thread for the GameCanvas; jobs to be performed at
   * runTime based on the current screenState i.e.
   *
   * Summary of some of the states,
   *  1 = mainMenu.
   *  3 = help.
   *  4 = set up the next level.
   *  5 = screen to show the high scores.
   *  6 = Screen to enter name of the player.
   *  7 = intro animation of a new level.
   *  8 = Summary screen after completing each level.
   *  9 = screen to run the game logic where the player can move and swap the shells etc.
   * 10 = Shells getting swapped.
   * 11 = Shells would swap back as the corresponding frames don't match up.
   * 12 = animating the removal of matched shells.
   * 14 = new shells appearing.
   */
  public void run() {
    // Splash-only images; logo is later reused for the banner loaded when the splash ends.
    Image logo = null;
    Image splash = null;

    try {
      hud = Image.createImage("/b.png");
      logo = Image.createImage("/lg.png");
      splash = Image.createImage("/splash.png");
      vine = new Sprite(Image.createImage("/vine.png"), 208, 16);
    } catch (Exception e) {
      e.printStackTrace();
    }
    // score is reused as the splash counter and as the help page number, tempBar is the drawn bar
    // width that eases toward barTarget, and highScores is filled by loadHighScores.
    int score = 20, tempBar = 0, highScores[] = new int[5];
    String name[] = null;
    loadHighScores(highScores);

    // Each pass draws one frame for screenState, updates the bar and HUD while a game is running,
    // flushes, then sleeps.
    while (midletRunning) {
      long currentTime = System.currentTimeMillis();

      switch (screenState) {
        // Splash: timer starts at -40, so the logo shows for 40 frames and the splash image for 40
        // more. score falls by one per frame, so the repeated overlay draws thin out and stop once
        // it reaches 0.
        case 0:
          timer++;
          if (timer<0) {
            g.drawImage(logo,104, 104, Graphics.VCENTER | Graphics.HCENTER);
            for (int i = score; i > 0; i--) {
              for (int j = 0; j < 8; j++) {
                g.drawImage(hud, 104, (j * 20) + 52, Graphics.TOP | Graphics.HCENTER);
              }
            }
            score--;
          } else {
            if (timer<40) {
            g.drawImage(splash, 0, 0, Graphics.TOP | Graphics.LEFT);
            for (int i = score; i > 0; i--) {
              for (int j = 0; j < 15; j++) {
                g.drawImage(hud, 0, 0, Graphics.TOP | Graphics.HCENTER);
              }
            }
            score--;
            } else {
              try {
                // From here on hud is the in-game top bar and logo is the banner that slides over
                // the board in states 6, 7 and 8.
                hud = Image.createImage("/hud.png");
                logo = Image.createImage("/ctn.png");
              } catch (IOException e) {
                e.printStackTrace();
              }
              // Resets score and timer for reuse by the help and menu screens.
              score = timer = 0;
              menuItems = mainMenu;
              menuState = 0;
              g.setClip(0, 0, 208, 208);
              screenState = 1;
              keyInput = 0;
            }
          }
          break;
        // Game over: spriteA's y serves as the banner position and eases toward gridY + 160 by a
        // fifth of the gap plus 1 per frame. For example, from 32 it moves (192 - 32) / 5 + 1 = 33
        // to 65. The step never exceeds the gap, so the position lands exactly on the target that
        // the equality test below waits for.
        case 6:
          int nameEntryY = spriteA.getY();
          if (nameEntryY < gridY + 160) {
            nameEntryY += (gridY + 160 - nameEntryY) / 5 + 1;
          } else if (nameEntryY > gridY + 160) {
            nameEntryY -= (nameEntryY - gridY - 160) / 5 + 1;
          }
          g.fillRect(gridX, gridY, 160, 160);
          grid.paint(g);
          spriteA.setPosition(0, nameEntryY);
          g.drawImage(logo, gridX, nameEntryY - 165, Graphics.TOP | Graphics.LEFT);
          // The first frame only loads the image; drawing starts on the next frame.
          if (overlayImage == null) {
            try {
              overlayImage = Image.createImage("/go.png");
            } catch (IOException e) {
              e.printStackTrace();
            }
          } else {
            g.drawImage(overlayImage, 45, 30, Graphics.TOP | Graphics.LEFT);
          }
          g.drawImage(hud, 0, 0, Graphics.TOP | Graphics.LEFT);
          if (nameEntryY == gridY + 160) {
            g.setColor(0, 106, 18);
            g.fillRect(0, 192, 208, 20);
            drawCenteredText("ENTER YOUR NAME", 100);
            // Once the current slot holds a letter and charDeadline (timeLimit after the last key)
            // has passed, the next letter goes into a new slot.
            if (index < (maxName - 1) && playerName[index] != ' ' && charDeadline < System.currentTimeMillis()) {
              index++;
              charIndex = 0;
            }
            if (index > 0) {
              drawText("CONTINUE", 144, 200);
              drawText("CLEAR", 0, 200);
            }
            drawMenuItem(new String(playerName), 68, 152, false);
            // Two underscores 5 px apart mark the slot being edited; 12 px per slot matches
            // drawMenuItem's pitch from x = 68.
            drawText("_", 68 + (12 * index), 160);
            drawText("_", 68 + (12 * index) + 5, 160);
            // keyReleased clears enterName on confirm. The score is then stored, and the
            // high-score table opens with name set to null so that it reloads the table.
            if (!enterName) {
              saveHighScore();
              screenState = 5;
              overlayImage = null;
              name = null;
              keyInput = 0;
            }
          }
          break;
        // Help: score is the page, 0 to 6. The flower sprite's x serves as the scroll position k,
        // easing toward 104 - page * 208, and each page's text sits at k + page * 208. For page 2
        // the target is -312, so its text settles at 104. Only the pages next to the current one
        // are drawn.
        case 3:
          g.drawImage(menuBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
          if (score > 7) {
            score = 0;
          }
          int k = flower.getX();
          int l = 104 - (score * 208);
          if (k < l) {
            k += ((l - k) / 5) + 1;
          } else if (k > l) {
            k -= ((k - l) / 5) + 1;
          }

          flower.setPosition(k, 100);
          // The arrows and DONE appear only once the scroll has settled.
          if (k == l) {
            g.setColor(0);
            if (score != 0) {
              g.fillTriangle(12, 128, 18, 122, 18, 134);
            }
            if (score != 6) {
              g.fillTriangle(196, 128, 190, 122, 190, 134);
            }
            drawText("DONE", 0, 200);
          }
          g.setColor(0);
          g.setFont(boldFont);
          g.drawString("Help: " + (score + 1) + "/7", 104, 48, Graphics.HCENTER | Graphics.TOP);
          if (score == 0 || score == 1) {
            g.drawString("Shells is a game to", k, 75, Graphics.HCENTER | Graphics.TOP);
            g.drawString("match the Sea Shells.", k, 90, Graphics.HCENTER | Graphics.TOP);
            g.drawString("In this game player has", k, 105, Graphics.HCENTER | Graphics.TOP);
            g.drawString("to arrange the shells in", k, 120, Graphics.HCENTER | Graphics.TOP);
            g.drawString("triplets or more of", k, 135, Graphics.HCENTER | Graphics.TOP);
            g.drawString("the same shell by ", k, 150, Graphics.HCENTER | Graphics.TOP);
            g.drawString("swapping the symbols of", k, 165, Graphics.HCENTER | Graphics.TOP);
          }

          if (score == 0 || score == 1 || score == 2) {
            g.drawString("two neighboring shells", k + 208, 90, Graphics.HCENTER | Graphics.TOP);
            g.drawString("in the grid. If the swap", k + 208, 105, Graphics.HCENTER | Graphics.TOP);
            g.drawString("does not result in a", k + 208, 120, Graphics.HCENTER | Graphics.TOP);
            g.drawString("triplet, the symbols", k + 208, 135, Graphics.HCENTER | Graphics.TOP);
            g.drawString("roll back to their", k + 208, 150, Graphics.HCENTER | Graphics.TOP);
            g.drawString("original place.", k + 208, 165, Graphics.HCENTER | Graphics.TOP);
          }
          if (score == 1 || score == 2 || score == 3) {
            g.drawString("Objective:", k + 416, 75, Graphics.HCENTER | Graphics.TOP);
            g.drawString("When a group of 3 or", k + 416, 90, Graphics.HCENTER | Graphics.TOP);
            g.drawString("more same kind of", k + 416, 105, Graphics.HCENTER | Graphics.TOP);
            g.drawString("shells is aligned in", k + 416, 120, Graphics.HCENTER | Graphics.TOP);
            g.drawString("a line, the player builds", k + 416, 135, Graphics.HCENTER | Graphics.TOP);
            g.drawString("points and a shell bar", k + 416, 150, Graphics.HCENTER | Graphics.TOP);
          }
          if (score == 2 || score == 3 || score == 4) {
            g.drawString("Objective:", k + 624, 75, Graphics.HCENTER | Graphics.TOP);
            g.drawString("can be noticed filling at the top.", k + 624, 90, Graphics.HCENTER | Graphics.TOP);
            g.drawString("The objective is to", k + 624, 105, Graphics.HCENTER | Graphics.TOP);
            g.drawString("fill up the shell bar to", k + 624, 120, Graphics.HCENTER | Graphics.TOP);
            g.drawString("the max and progress", k + 624, 135, Graphics.HCENTER | Graphics.TOP);
          }
          if (score == 3 || score == 4 || score == 5) {
            g.drawString("to the next level.", k + 832, 90, Graphics.HCENTER | Graphics.TOP);
            g.drawString("Beware, that the shell bar", k + 832, 105, Graphics.HCENTER | Graphics.TOP);
            g.drawString("recedes back on the", k + 832, 120, Graphics.HCENTER | Graphics.TOP);
            g.drawString("top of the screen over time", k + 832, 135, Graphics.HCENTER | Graphics.TOP);
            g.drawString("no points are being", k + 832, 150, Graphics.HCENTER | Graphics.TOP);
            g.drawString("scored. If the shell bar", k + 832, 165, Graphics.HCENTER | Graphics.TOP);
          }
          if (score == 4 || score == 5 || score == 6) {
            g.drawString("recedes back to the", k + 1040, 75, Graphics.HCENTER | Graphics.TOP);
            g.drawString("start of the bar on the", k + 1040, 90, Graphics.HCENTER | Graphics.TOP);
            g.drawString("left edge, the game ends.", k + 1040, 105, Graphics.HCENTER | Graphics.TOP);
            g.drawString("NB: The user can press", k + 1040, 120, Graphics.HCENTER | Graphics.TOP);
            g.drawString("LSK to shuffle the", k + 1040, 135, Graphics.HCENTER | Graphics.TOP);
            g.drawString("shells in the grid but", k + 1040, 150, Graphics.HCENTER | Graphics.TOP);
            g.drawString("at an expense of 500 points.", k + 1040, 165, Graphics.HCENTER | Graphics.TOP);
          }
          if (score == 5 || score == 6 || score == 7) {
            g.drawString("CONTROLS:", k + 1248, 60, Graphics.HCENTER | Graphics.TOP);
            g.drawString("Move Left: 4", k + 1248, 75, Graphics.HCENTER | Graphics.TOP);
            g.drawString("Move Right: 6", k + 1248, 90, Graphics.HCENTER | Graphics.TOP);
            g.drawString("Move Up: 2", k + 1248, 105, Graphics.HCENTER | Graphics.TOP);
            g.drawString("Move Down: 8", k + 1248, 120, Graphics.HCENTER | Graphics.TOP);
            g.drawString("Toggle Selection: 5", k + 1248, 135, Graphics.HCENTER | Graphics.TOP);
            g.drawString("Pause: RSK", k + 1248, 150, Graphics.HCENTER | Graphics.TOP);
            g.drawString("Shuffle: LSK", k + 1248, 165, Graphics.HCENTER | Graphics.TOP);
          }
          // keyPressed passes -6 through unchanged on this screen and maps left/right to -1/+1;
          // the page stays within 0 to 6.
          if (keyInput == -6) {
            g.setClip(0, 0, 208, 208);
            screenState = 1;
            score = 0;
          } else if (keyInput == 1 && score < 6) {
            score += keyInput;
          } else if (keyInput == -1 && score > 0) {
            score += keyInput;
          }
          keyInput = 0;
          break;

        // Menu: restarts the looping music when sound is on, not paused, not just hidden, and not
        // already playing.
        case 1:
          if (currentVolume > 0 && !paused && !hidden && p[0].getState() != Player.STARTED) {
            try {
              p[0].start();
            } catch (MediaException e) {
              e.printStackTrace();
            }
          }
          g.drawImage(menuBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
          if (menuState == 3) {
            drawCenteredText("OPTIONS", 50);
          } else if (menuState == 5) {
            drawCenteredText("VIBRATION", 60);
          } else if (menuState == 6) {
            drawCenteredText("ARE U SURE?", 95);
          } else if (paused && menuState == 1) {
            drawCenteredText("GAME PAUSED", 60);
          }
          // timer drives the pointer animation in updateMenu and is reset on each key.
          timer++;
          updateMenu();
          break;
        // Level setup, run for one frame. level is incremented before saving, so a saved game
        // reloads this level; the CONTINUE path therefore decrements level first, to cancel this
        // increment.
        case 4:
          cursorX = cursorY = 0;
          bonusDeadline = -1;
          if (vibrationOn) {
            midlet.vibra(1000);
          }
          level++;
          totalScore += currentLevelScore;
          currentLevelScore = 0;
          saveGame(true);
          barTarget = 0;
          // Shell kinds by level: 6 below 20, 7 below 40, 8 from then on.
          if (level >= 0 && level < 20) {
            levelLimit = 6;
          } else if (level >= 20 && level < 40) {
            levelLimit = 7;
          } else {
            levelLimit = 8;
          }
          // An offset of 24 (three stages of 8) leaves every cell hidden, and the intro reveals
          // cells by subtracting 8.
          fillBoard(24);
          // Resets the run markers [0] and [3] that clearMatches tests against -1.
          for (int i = 0; i < 8; i++) {
            for (int j = 0; j < 4; j++) {
              columnMatches[i][j] = -1;
              rowMatches[i][j] = -1;
            }
          }
          g.setClip(0, 0, 208, 208);
          vine.setPosition(0, 192);
          vine.setFrame(1);
          vine.paint(g);
          // The banner starts at the bottom of the board so that state 7 slides it up.
          screenState = 7;
          timer = 0;
          spriteA.setPosition(0, gridY + 160);
          break;
        // High scores: the first pass loads the overlay and the table, and later passes draw rows
        // whose score is above 0.
        case 5:
          if (overlayImage == null) {
            try {
              overlayImage = Image.createImage("/hs.png");
            } catch (IOException e) {
              e.printStackTrace();
            }
          }
          if (name == null) {
            name = loadHighScores(highScores);
          } else {
            g.drawImage(menuBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
            g.drawImage(overlayImage, 33, 32, Graphics.TOP | Graphics.LEFT);
            g.setColor(0);
            g.setFont(smallFont);
            for (int i = 0; i < 5; i++) {
              if (highScores[i] > 0) {
                g.drawString(name[i], 40, 90 + (i * 12), Graphics.TOP | Graphics.LEFT);
                g.drawString("" + highScores[i], 145, 90 + (i * 12), Graphics.TOP | Graphics.RIGHT);
              }
            }
            drawText("DONE", 0, 200);
            // Leaving through -6 also clears the pause and discards latched key states so that
            // they don't leak into the menu.
            if (keyInput == -6) {
              menuCursor = 0;
              paused = false;
              menuItems = mainMenu;
              menuState = 0;
              g.setClip(0, 0, 208, 208);
              screenState = 1;
              name = null;
              keyInput = 0;
              overlayImage = null;
              getKeyStates();
            } else {
              keyInput = 0;
              getKeyStates();
            }
          }
          break;
        // New shells: cells set to tile + 24 by state 12 lose 8 per frame, for example 27 to 19 to
        // 11 to 3, so they are plain tiles by the fourth frame.
        case 14:
          if (timer < 4) {
            timer++;
            g.fillRect(gridX, gridY, 160, 160);
            grid.paint(g);
            for (int i = 0; i < 8; i++) {
              for (int j = 0; j < 8; j++) {
                if (grid.getCell(i, j) > 8) {
                  grid.setCell(i, j, (grid.getCell(i, j) - 8));
                }
              }
            }
          } else {
            // Clears the old run markers before checking for chain matches on the refilled board.
            for (int i = 0; i < 8; i++) {
              for (int j = 0; j < 4; j++) {
                columnMatches[i][j] = -1;
                rowMatches[i][j] = -1;
              }
            }
            timer = 0;
            // A chain match starts another removal cycle; otherwise the grid is redrawn in full
            // and play resumes.
            if (checkMatches(false)) {
              clearMatches();
              shellSelected = false;
              swapOffset = 0;
              screenState = 12;
            } else {
              g.setColor(6438920);
              g.fillRect(gridX, gridY, 160, 160);
              grid.paint(g);
              screenState = 9;
            }
          }
          break;
        // Level intro: the banner eases up to gridY. Once it is there, six random cells step down
        // one stage per frame for 43 frames.
        case 7:
          int introY = spriteA.getY();
          if (introY < gridY) {
            introY += ((gridY - introY) / 5) + 1;
          } else if (introY > gridY) {
            introY -= ((introY - gridY) / 5) + 1;
          }
          g.setColor(6438920);
          g.fillRect(gridX, gridY, 160, 160);
          grid.paint(g);
          spriteA.setPosition(0, introY);
          if (introY != gridY) {
            g.drawImage(logo, gridX, introY - 160, Graphics.TOP | Graphics.LEFT);
            g.drawImage(hud, 0, 0, Graphics.TOP | Graphics.LEFT);
          }
          if (introY == gridY) {
            if (timer >= 0 && timer <= 42) {
              for (int i = 5; i >= 0; i--) {
                int tempX = nextRandom(8);
                int tempY = nextRandom(8);
                int tileIndex = grid.getCell(tempX, tempY);
                if (tileIndex > 8) {
                  grid.setCell(tempX, tempY, (tileIndex - 8));
                }
              }
            } else {
              for (int i = 7; i >= 0; i--) {
                for (int j = 7; j >= 0; j--) {
                  // Forces every remaining hidden cell to its tile: for example 27 % 8 = 3, and 32
                  // % 8 = 0 is mapped back to 8.
                  int tileIndex = grid.getCell(i, j) % 8;
                  if (tileIndex == 0) {
                    tileIndex = 8;
                  }
                  grid.setCell(i, j, tileIndex);
                }
              }
              // Discards keys pressed during the intro, draws the level number and the board,
              // stops the menu music and starts the bar at 20 px.
              getKeyStates();
              vine.setPosition(0, 192);
              vine.setFrame(1);
              vine.paint(g);
              drawMenuItem(level + "", 128, 195, false);
              g.setColor(6438920);
              g.fillRect(gridX, gridY, 160, 160);
              grid.paint(g);
              try {
                p[0].stop();
              } catch (MediaException e) {
                e.printStackTrace();
              }
              screenState = 9;
              tempBar = 20;
              barTarget = 20;
              timer = 0;
            }
            timer++;
          }
          break;
        // Level complete: shows the points scored in this level and the new total; any key leads
        // to the setup of the next level.
        case 8:
          if (currentVolume > 0 && !paused && !hidden && p[0].getState() != Player.STARTED) {
            try {
              p[0].start();
            } catch (MediaException e) {
              e.printStackTrace();
            }
          }
          int summaryY = spriteA.getY();
          if (summaryY < gridY + 160) {
            summaryY += (gridY + 160 - summaryY) / 5 + 1;
          } else if (summaryY > gridY + 160) {
            summaryY -= (summaryY - gridY - 160) / 5 + 1;
          }
          g.fillRect(gridX, gridY, 160, 160);
          grid.paint(g);
          spriteA.setPosition(0, summaryY);
          g.drawImage(logo, gridX, summaryY - 165, Graphics.TOP | Graphics.LEFT);
          g.drawImage(hud, 0, 0, Graphics.TOP | Graphics.LEFT);
          g.setColor(4194432);
          g.fillRect(2, 192, 55, 14);
          if (overlayImage == null) {
            try {
              overlayImage = Image.createImage("/lc.png");
            } catch (IOException e) {
              e.printStackTrace();
            }
          } else {
            g.drawImage(overlayImage, 45, 30, Graphics.TOP | Graphics.LEFT);
          }
          if (summaryY == gridY + 160) {
            drawText("SCORED IN THIS LEVEL", 23, 90);
            drawMenuItem(currentLevelScore + " POINTS", 45, 110, false);
            drawText("TOTAL SCORE", 45, 140);
            // int + int is evaluated before the string is appended, so this prints the sum of the
            // two scores.
            drawMenuItem(totalScore + currentLevelScore + " POINTS", 30, 165, false);
            if (getKeyStates() != 0) {
              screenState = 4;
            }
          }
          break;
        // Play: a bar target over 198 ends the level.
        case 9:
          if (barTarget > 198) {
            g.setClip(0, 0, 208, 208);
            screenState = 8;
            spriteA.setPosition(0, gridY);
            getKeyStates();
          } else {
            // keyPressed stored getKeyStates bits in keyInput; taking and clearing them, then
            // calling getKeyStates, means each press is handled once.
            int keyStates = keyInput;
            keyInput = 0;
            getKeyStates();
            // Redraws only the old cursor cell, which erases the flower before the cursor moves.
            g.setClip(gridX + (cursorX * 20), gridY + (cursorY * 20), 20, 20);
            g.fillRect(gridX + (cursorX * 20), gridY + (cursorY * 20), 20, 20);
            grid.paint(g);
            // With a shell selected, a direction moves the cursor one cell, clamped at the edges,
            // and trySwap then tries to swap it with the anchor. At an edge the cursor stays on
            // the anchor, so trySwap finds equal tiles and only deselects. FIRE deselects.
            if (shellSelected) {
              flower.nextFrame();
              if ((keyStates & GameCanvas.FIRE_PRESSED) != 0) {
                originalSelectionX = cursorX;
                originalSelectionY = cursorY;
                shellSelected = false;
              } else if ((keyStates & GameCanvas.UP_PRESSED) != 0) {
                if (cursorY != 0) {
                  cursorY--;
                }
                trySwap();
              } else if ((keyStates & GameCanvas.DOWN_PRESSED) != 0) {
                if (cursorY != 7) {
                  cursorY++;
                }
                trySwap();
              } else if ((keyStates & GameCanvas.LEFT_PRESSED) != 0) {
                if (cursorX != 0) {
                  cursorX--;
                }
                trySwap();
              } else if ((keyStates & GameCanvas.RIGHT_PRESSED) != 0) {
                if (cursorX != 7) {
                  cursorX++;
                }
                trySwap();
              }
            } else {
              // With no shell selected, FIRE anchors the selection at the cursor, and directions
              // move the cursor with wrap-around, 7 to 0 and 0 to 7.
              if ((keyStates & GameCanvas.FIRE_PRESSED) != 0) {
                originalSelectionX = cursorX;
                originalSelectionY = cursorY;
                shellSelected = true;
              } else if ((keyStates & GameCanvas.UP_PRESSED) != 0) {
                if (cursorY == 0) {
                  cursorY = 7;
                } else {
                  cursorY--;
                }
              } else if ((keyStates & GameCanvas.DOWN_PRESSED) != 0) {
                if (cursorY == 7) {
                  cursorY = 0;
                } else {
                  cursorY++;
                }
              } else if ((keyStates & GameCanvas.LEFT_PRESSED) != 0) {
                if (cursorX == 0) {
                  cursorX = 7;
                } else {
                  cursorX--;
                }
              } else if ((keyStates & GameCanvas.RIGHT_PRESSED) != 0) {
                if (cursorX == 7) {
                  cursorX = 0;
                } else {
                  cursorX++;
                }
              }
            }
            flower.setPosition(gridX + (cursorX * 20), gridY + (cursorY * 20));
            g.setClip(gridX + (cursorX * 20), gridY + (cursorY * 20), 20, 20);
            g.fillRect(gridX + (cursorX * 20), gridY + (cursorY * 20), 20, 20);
            grid.paint(g);
            flower.paint(g);
          }
          break;
        // Swap animation: erases both sprites' previous cells, then moves spriteA from the anchor
        // toward the cursor and spriteB the other way by swapOffset. trySwap only follows a
        // one-cell step, so exactly one axis differs.
        case 10:
          if (swapOffset != 0) {
            g.setClip(spriteA.getX(), spriteA.getY(), 20, 20);
            g.fillRect(spriteA.getX(), spriteA.getY(), 20, 20);
            g.setClip(spriteB.getX(), spriteB.getY(), 20, 20);
            g.fillRect(spriteB.getX(), spriteB.getY(), 20, 20);
          }
          if (cursorX < originalSelectionX) {
            spriteA.setFrame(selectionFrame);
            spriteA.setPosition(gridX + (originalSelectionX * 20) - swapOffset, gridY + (originalSelectionY * 20));
            spriteB.setFrame(cursorFrame);
            spriteB.setPosition(gridX + (cursorX * 20) + swapOffset, gridY + (cursorY * 20));
          } else if (cursorX > originalSelectionX) {
            spriteA.setFrame(selectionFrame);
            spriteA.setPosition(gridX + (originalSelectionX * 20) + swapOffset, gridY + (originalSelectionY * 20));
            spriteB.setFrame(cursorFrame);
            spriteB.setPosition(gridX + (cursorX * 20) - swapOffset, gridY + (cursorY * 20));
          } else if (cursorY < originalSelectionY) {
            spriteA.setFrame(selectionFrame);
            spriteA.setPosition(gridX + (originalSelectionX * 20), gridY + (originalSelectionY * 20) - swapOffset);
            spriteB.setFrame(cursorFrame);
            spriteB.setPosition(gridX + (cursorX * 20), gridY + (cursorY * 20) + swapOffset);
          } else if (cursorY > originalSelectionY) {
            spriteA.setFrame(selectionFrame);
            spriteA.setPosition(gridX + (originalSelectionX * 20), gridY + (originalSelectionY * 20) + swapOffset);
            spriteB.setFrame(cursorFrame);
            spriteB.setPosition(gridX + (cursorX * 20), gridY + (cursorY * 20) - swapOffset);
          }
          g.setClip(spriteA.getX(), spriteA.getY(), 20, 20);
          spriteA.paint(g);
          g.setClip(spriteB.getX(), spriteB.getY(), 20, 20);
          spriteB.paint(g);
          // After four frames (5, 10, 15, 20) the swapped tiles are written back as frame + 1 and
          // the board is checked for matches.
          swapOffset += 5;
          if (swapOffset >= 20) {
            grid.setCell(cursorX, cursorY, selectionFrame + 1);
            grid.setCell(originalSelectionX, originalSelectionY, cursorFrame + 1);
            // A match plays a random match sound and starts removal; otherwise the error sound
            // plays, both cells are emptied again and state 11 swaps them back.
            if (checkMatches(false)) {
              clearMatches();
              shellSelected = false;
              swapOffset = 0;
              g.setClip(0, 0, 208, 208);
              screenState = 12;
              if (currentVolume > 0) {
                try {
                  matchSound = nextRandom(4);
                  p[4 + matchSound].start();
                } catch (MediaException e1) {
                  e1.printStackTrace();
                }
              }
            } else {
              if (currentVolume > 0) {
                try {
                  p[2].start();
                } catch (MediaException e1) {
                  e1.printStackTrace();
                }
              }
              swapOffset = 0;
              screenState = 11;
              grid.setCell(cursorX, cursorY, 0);
              grid.setCell(originalSelectionX, originalSelectionY, 0);
            }
          }
          break;
        // Swap back: same paths as state 10 but with the frames exchanged, so each shell returns
        // to its own cell.
        case 11:
          if (swapOffset != 0) {
            g.setClip(spriteA.getX(), spriteA.getY(), 20, 20);
            g.fillRect(spriteA.getX(), spriteA.getY(), 20, 20);
            g.setClip(spriteB.getX(), spriteB.getY(), 20, 20);
            g.fillRect(spriteB.getX(), spriteB.getY(), 20, 20);
          }
          if (cursorX < originalSelectionX) {
            spriteA.setFrame(cursorFrame);
            spriteA.setPosition(gridX + (originalSelectionX * 20) - swapOffset, gridY + (originalSelectionY * 20));
            spriteB.setFrame(selectionFrame);
            spriteB.setPosition(gridX + (cursorX * 20) + swapOffset, gridY + (cursorY * 20));
          } else if (cursorX > originalSelectionX) {
            spriteA.setFrame(cursorFrame);
            spriteA.setPosition(gridX + (originalSelectionX * 20) + swapOffset, gridY + (originalSelectionY * 20));
            spriteB.setFrame(selectionFrame);
            spriteB.setPosition(gridX + (cursorX * 20) - swapOffset, gridY + (cursorY * 20));
          } else if (cursorY < originalSelectionY) {
            spriteA.setFrame(cursorFrame);
            spriteA.setPosition(gridX + (originalSelectionX * 20), gridY + (originalSelectionY * 20) - swapOffset);
            spriteB.setFrame(selectionFrame);
            spriteB.setPosition(gridX + (cursorX * 20), gridY + (cursorY * 20) + swapOffset);
          } else if (cursorY > originalSelectionY) {
            spriteA.setFrame(cursorFrame);
            spriteA.setPosition(gridX + (originalSelectionX * 20), gridY + (originalSelectionY * 20) + swapOffset);
            spriteB.setFrame(selectionFrame);
            spriteB.setPosition(gridX + (cursorX * 20), gridY + (cursorY * 20) - swapOffset);
          }
          g.setClip(spriteA.getX(), spriteA.getY(), 20, 20);
          spriteA.paint(g);
          g.setClip(spriteB.getX(), spriteB.getY(), 20, 20);
          spriteB.paint(g);
          swapOffset += 5;
          // Puts the original tiles back and redraws the whole grid.
          if (swapOffset >= 20) {
            grid.setCell(cursorX, cursorY, cursorFrame + 1);
            grid.setCell(originalSelectionX, originalSelectionY, selectionFrame + 1);
            shellSelected = false;
            swapOffset = 0;
            g.setColor(6438920);
            g.setClip(gridX, gridY, 160, 160);
            g.fillRect(gridX, gridY, 160, 160);
            grid.paint(g);
            screenState = 9;
          }

          break;

        // Removal runs five frames: clearMatches sets matched cells to a stage value + 8 * timer
        // and scores on the last one. Any cell then above 8 gets a random new shell + 24, which
        // state 14 reveals.
        case 12:
          if (timer < 5) {
            clearMatches();
            timer++;
          } else {
            timer = 0;
            for (int i = 0; i < 8; i++) {
              for (int j = 0; j < 8; j++) {
                int tileIndex = grid.getCell(i, j);
                if (tileIndex > 8) {
                  grid.setCell(i, j, nextRandom(levelLimit) + 1 + 8 * 3);
                }
              }
            }
            screenState = 14;
          }
          g.fillRect(gridX, gridY, 160, 160);
          grid.paint(g);
          break;

        default:
          if (getKeyStates() != 0) {
            g.setClip(0, 0, 208, 208);
            screenState = 1;
          }
          break;
      }


      // While a game is running (screenState 9 and above), once bonusDeadline is set and has
      // passed, the bar target drops every 1.5 s by level / 10 + 1, or by level / 20 + 1 from
      // level 200. For example, level 25 loses 3 px.
      if (screenState >= 9 && bonusDeadline != -1 && bonusDeadline < System.currentTimeMillis()) {
        bonusDeadline = System.currentTimeMillis() + 1500;
        if (level < 200) {
          barTarget = (barTarget - ((level / 10)+1));
        } else {
          barTarget = (barTarget - ((level / 20)+1));
        }
      }
      // Redraws the HUD every game frame, with tempBar easing toward barTarget like the sliding
      // banners.
      if (screenState >= 9) {
        g.setClip(0, 0, 208, 32);
        g.drawImage(hud, 0, 0, Graphics.TOP | Graphics.LEFT);
        if (tempBar < barTarget) {
          tempBar += ((barTarget - tempBar) / 5) + 1;
        } else if (tempBar > barTarget) {
          tempBar -= ((tempBar - barTarget) / 5) + 1;
        }
        // Game over: level 0 is saved so CONTINUE is hidden, the level's points are added to the
        // total, and the name entry opens with the banner starting at gridY.
        if (tempBar <= 0) {
          level = 0;
          saveGame(true);
          continueMenu[0] = "*CONTINUE";
          totalScore += currentLevelScore;
          overlayImage = null;
          g.setClip(0, 0, 208, 208);
          screenState = 6;
          enterName = true;
          spriteA.setPosition(0, gridY);
        }
        vine.setPosition(0, 14);
        vine.setFrame(0);
        // The clip width equals tempBar, so only that many pixels of the vine show.
        g.setClip(0, 14, tempBar, 20);
        vine.paint(g);
        drawMenuItem(totalScore + currentLevelScore + "", 100, 3, false);
      }
      flushGraphics();
      long finishTime = System.currentTimeMillis();
      long executionTime = finishTime - currentTime;
      // Sleeps a full 50 ms whenever the frame took under 50 ms, so every frame lasts at least 50
      // ms; slower frames do not sleep.
      if (executionTime < 50) {
        try {
          Thread.sleep(50);
        } catch (InterruptedException e) {
          midletRunning = false;
        }
      }

    }
  }

  /**
   * Creates a new thread for the GameCanvas class and starts the thread.
   */
  protected void startGame() {
    // Set before the thread starts so that run's loop condition holds on its first check.
    midletRunning = true;
    Thread t = new Thread(this);
    t.start();
  }

  /**
   * Stops the game loop.
   */
  public void stopGame() {
    // The loop ends at its next check, after the current frame is finished.
    midletRunning = false;
  }

  /**
   * Plays the move sound unless the last match sound is still playing, reads both tiles as sprite
   * frames (tile - 1) and deselects. Equal tiles, which includes the same cell, end here without a
   * swap. Otherwise both cells are emptied (0) so that the grid paint doesn't show them under the
   * moving sprites, and state 10 animates.
   */
  private void trySwap() {

    if (currentVolume > 0 && p[4 + matchSound].getState() != Player.STARTED) {
      try {
        p[3].start();
      } catch (MediaException e) {
        e.printStackTrace();
      }
    }
    cursorFrame = grid.getCell(cursorX, cursorY) - 1;
    selectionFrame = grid.getCell(originalSelectionX, originalSelectionY) - 1;
    shellSelected = false;
    if (cursorFrame == selectionFrame) {
      return;
    }
    screenState = 10;
    grid.setCell(cursorX, cursorY, 0);
    grid.setCell(originalSelectionX, originalSelectionY, 0);
  }

  /**
   * Populates each row with the shells.
   * @param gap , offset added to the tile index of every cell
   */
  private void fillBoard(int gap) {
    // Fills every cell with a random tile from 1 to levelLimit, then repeats checkMatches(true)
    // until it finds no run of three. The gap is added last: 24 hides the board for the intro, and
    // 0 is used for a shuffle.
    for (int i = 0; i < 8; i++) {
      for (int j = 0; j < 8; j++) {

        grid.setCell(i, j, nextRandom(levelLimit) + 1);
      }
    }
    while (checkMatches(true));
    for (int i = 0; i < 8; i++) {
      for (int j = 0; j < 8; j++) {
        grid.setCell(i, j, grid.getCell(i, j) + gap);
      }
    }
  }

  /**
   * Checks for the matches horizontally and vertically.
   * @param modify , if we need to modify the tile indices
   * @return , if any combination of shells are available
   */
  private boolean checkMatches(boolean modify) {
    // With modify set, the third cell of each run of three is bumped to the next tile index, or
    // the previous one if setCell throws. Otherwise each run of equal tiles is extended to its end
    // and recorded as a start, end and tile triple in columnMatches[column] or rowMatches[row]. An
    // 8-cell line holds at most two runs of three or more, so six slots suffice. The return value
    // is true if any run was found.
    boolean flag = false;
    int j, tileIndex = 0, startOffset = 0;
    //search each column
    for (int a = 0; a < 8; a++) {
      j = 0;
      for (int b = 0; b < 6; b++) {
        tileIndex = grid.getCell(a, b);
        if (tileIndex == grid.getCell(a, b + 1) && tileIndex == grid.getCell(a, b + 2)) {
          if (modify) {
            flag = true;
            b += 2;
            try {
              grid.setCell(a, b, tileIndex + 1);
            } catch (IndexOutOfBoundsException exception) {
              grid.setCell(a, b, tileIndex - 1);
            }
          } else {
            startOffset = b;
            b += 2;
            try {
              // At the board edge getCell(a, 8) throws IndexOutOfBoundsException, which ends the
              // run at index 7. For example, a run at 5, 6, 7 records start 5 and end 7.
              while (grid.getCell(a, b) == grid.getCell(a, b + 1)) {
                b++;
              }
            } catch (IndexOutOfBoundsException exception) {
              System.out.println("caught " + exception + " with i:" + b);
            }
            flag = true;
            columnMatches[a][j] = startOffset;
            j++;
            columnMatches[a][j] = b;
            j++;
            columnMatches[a][j] = tileIndex;
            j++;
            System.out.println("got it: col :" + a + " start " + startOffset + " end:" + b);

            // end - start > 2 means a run of four or more, which vibrates when vibration is on.
            if (b - startOffset > 2 && vibrationOn) {
              midlet.vibra(1000);
            }
          }
          // A run that ends beyond index 4 leaves too few cells for another three in this line.
          if (b > 4) {
            break;
          }
        }
      }
    }
    //search each row
    for (int a = 0; a < 8; a++) {
      j = 0;
      for (int b = 0; b < 6; b++) {
        tileIndex = grid.getCell(b, a);
        if (tileIndex == grid.getCell(b + 1, a) && tileIndex == grid.getCell(b + 2, a)) {

          System.out.println("col:" + b + "  row:" + a);
          if (modify) {
            flag = true;
            b += 2;
            try {
              grid.setCell(b, a, tileIndex + 1);
            } catch (IndexOutOfBoundsException exception) {
              grid.setCell(b, a, tileIndex - 1);
            }
          } else {
            startOffset = b;
            b += 2;
            try {
              while (grid.getCell(b, a) == grid.getCell(b + 1, a)) {
                b++;
              }
            } catch (IndexOutOfBoundsException exception) {
              System.out.println("caught " + exception + " with j:" + b);
            }
            flag = true;
            rowMatches[a][j] = startOffset;
            j++;
            rowMatches[a][j] = b;
            j++;
            rowMatches[a][j] = tileIndex;
            j++;
            System.out.println("got it: row :" + a + " start " + startOffset + " end:" + b);
            if (b - startOffset > 2 && vibrationOn) {
              midlet.vibra(1000);
            }
          }
          if (b > 4) {
            break;
          }
        }
      }
    }
    return flag;
  }

  /**
   * Called once per removal frame with timer 0 to 4. Cells of each recorded run are set to slot
   * [2] + 8 * timer. On frame 4, slot [2] becomes run length - 2 and scores that * 10 * (2 +
   * that): 30 for three, 80 for four, 150 for five. The bar target then grows by an eighth of the
   * running level score, and bar shrinking restarts 1.5 s later.
   */
  private void clearMatches() {
    //columns
    for (int a = 0; a < 8; a++) {
      if (columnMatches[a][0] != -1) {
        if (timer == 4) {
          columnMatches[a][2] = (columnMatches[a][1] - columnMatches[a][0]) - 1;
          currentLevelScore += columnMatches[a][2] * 10 * (2 + columnMatches[a][2]);
          barTarget += (currentLevelScore >> 3);
          bonusDeadline = System.currentTimeMillis() + 1500;
        }
        for (int i = columnMatches[a][0]; i <= columnMatches[a][1]; i++) {
          grid.setCell(a, i, (columnMatches[a][2]) + 8 * timer);
        }
      }
      if (columnMatches[a][3] != -1) {
        if (timer == 4) {
          columnMatches[a][5] = (columnMatches[a][4] - columnMatches[a][3]) - 1;
          currentLevelScore += columnMatches[a][5] * 10 * (2 + columnMatches[a][5]);
          barTarget += (currentLevelScore >> 3);
          bonusDeadline = System.currentTimeMillis() + 1500;
        }
        for (int i = columnMatches[a][3]; i <= columnMatches[a][4]; i++) {
          grid.setCell(a, i, (columnMatches[a][5]) + 8 * timer);
        }
      }
    }
    //rows
    for (int a = 0; a < 8; a++) {
      if (rowMatches[a][0] != -1) {
        if (timer == 4) {
          rowMatches[a][2] = (rowMatches[a][1] - rowMatches[a][0]) - 1;
          currentLevelScore += rowMatches[a][2] * 10 * (2 + rowMatches[a][2]);
          barTarget += (currentLevelScore >> 3);
          bonusDeadline = System.currentTimeMillis() + 1500;
        }
        for (int i = rowMatches[a][0]; i <= rowMatches[a][1]; i++) {
          grid.setCell(i, a, (rowMatches[a][2]) + 8 * timer);
        }
      }
      if (rowMatches[a][3] != -1) {
        if (timer == 4) {
          rowMatches[a][5] = (rowMatches[a][4] - rowMatches[a][3]) - 1;
          currentLevelScore += rowMatches[a][5] * 10 * (2 + rowMatches[a][5]);
          barTarget += (currentLevelScore >> 3);
          bonusDeadline = System.currentTimeMillis() + 1500;
        }
        for (int i = rowMatches[a][3]; i <= rowMatches[a][4]; i++) {
          grid.setCell(i, a, (rowMatches[a][5]) + 8 * timer);
        }
      }
    }
  }

  /**
   * -5 selects the highlighted entry; the action depends on menuState and the cursor, and a
   * selection also clears hidden and restarts the title spreading.
   */
  private void updateMenu() {
    if (keyInput == -5) {
      hidden = false;
      keyInput = 0;
      timer = 0;
      spacing = 0;
      switch (menuState) {
        case 0:

          paused = false;
          switch (menuCursor) {
            case 0:
              menuItems = continueMenu;
              menuState = 2;
              break;
            case 1:
              menuItems = settingsMenu;
              menuState = 3;
              break;
            case 2:
              screenState = 5;
              break;
            case 3:
              screenState = 3;
              break;
            // Position 4, EXIT, asks for confirmation.
            default:
              menuCursor = 0;
              menuItems = confirmMenu;
              menuState = 6;
              break;
          }
          break;
        case 1:
          switch (menuCursor) {
            // RESUME returns to the saved screen and redraws the grid, vine and HUD that the menu
            // covered; it returns early so that no menu is drawn over them.
            case 1:
              paused = false;
              screenState = resumeState;
              g.setClip(0, 0, 208, 208);
              if (resumeState == 9) {
                g.setColor(6438920);
                g.fillRect(gridX, gridY, 160, 160);
                grid.paint(g);
                flower.paint(g);
              }
              vine.setPosition(0, 192);
              vine.setFrame(1);
              vine.paint(g);
              g.drawImage(hud, 0, 0, Graphics.TOP | Graphics.LEFT);
              drawMenuItem(level + "", 128, 195, false);
              flushGraphics();
              getKeyStates();
              return;
            case 2:
              menuItems = settingsMenu;
              menuState = 3;
              break;
            case 3:
              menuCursor = 0;
              menuItems = confirmMenu;
              menuState = 6;
              break;
            default:
              break;
          }
          break;
        case 2:
          switch (menuCursor) {
            case 0:
              // loadGame restores the saved level and total; level is decremented because state 4
              // increments it again.
              loadGame();
              currentLevelScore = 0;
              level--;
              screenState = 4;
              break;
            case 1:
              // With no saved game (hidden CONTINUE) NEW GAME starts at once from level 0, which
              // state 4 makes 1; otherwise it asks for confirmation first.
              if (continueMenu[0].charAt(0) == '*') {
                level = 0;
                currentLevelScore = totalScore = 0;
                screenState = 4;
              } else {
                confirmPending = true;
                menuCursor = 0;
                menuItems = confirmMenu;
                menuState = 6;
              }
              break;
            default:
              menuItems = mainMenu;
              menuState = 0;
              break;
          }
          break;
        case 3:
          switch (menuCursor) {
            case 0:
              // Presets the cursor to the current volume, for example 66 / 33 = 2, MEDIUM.
              menuCursor = currentVolume / 33;
              menuItems = volumeMenu;
              menuState = 4;
              break;
            case 1:
              // Position 0 is the hidden entry, which the check further down moves to 1, ON; OFF
              // is 2.
              if (vibrationOn) {
                menuCursor = 0;
              } else {
                menuCursor = 2;
              }
              menuItems = vibraMenu;
              menuState = 5;
              break;
            default:
              if (paused) {
                menuItems = pauseMenu;
                menuState = 1;
              } else {
                menuItems = mainMenu;
                menuState = 0;
              }
              break;
          }
          break;
        case 4:
          switch (menuCursor) {
            case 0:
              // BACK, position 4, changes nothing; every path reapplies the volume through
              // syncMusic and returns to the options menu.
              currentVolume = 0;
              saveGame(false);
              break;
            case 1:
              currentVolume = 33;
              saveGame(false);
              break;
            case 2:
              currentVolume = 66;
              saveGame(false);
              break;
            case 3:
              currentVolume = 100;
              saveGame(false);
              break;
          }
          syncMusic();
          menuItems = settingsMenu;
          menuState = 3;
          break;
        case 5:
          switch (menuCursor) {
            case 1:
              vibrationOn = true;
              // Choosing ON vibrates once at once.
              midlet.vibra(1000);
              saveGame(false);
              break;
            case 2:
              vibrationOn = false;
              saveGame(false);
              break;
          }
          menuItems = settingsMenu;
          menuState = 3;
          break;
        case 6:
          switch (menuCursor) {
            // NO returns to wherever the confirmation came from.
            case 1:
              if (confirmPending) {
                menuCursor = 0;
                menuItems = continueMenu;
                menuState = 2;
                confirmPending = false;
              } else {
                if (paused) {
                  menuCursor = 0;
                  menuItems = pauseMenu;
                  menuState = 1;
                } else {
                  menuCursor = 0;
                  menuItems = mainMenu;
                  menuState = 0;
                }
              }
              break;
            // YES starts a new game, leaves the pause for the main menu, or stops the music and
            // exits, depending on how the menu was reached.
            case 2:
              if (confirmPending) {
                currentLevelScore = totalScore = 0;
                level = 0;
                screenState = 4;
                confirmPending = false;
              } else {
                if (paused) {
                  paused = false;
                  hidden = false;
                  menuItems = mainMenu;
                  menuState = 0;
                  overlayImage = null;
                } else {
                  try {
                    p[0].stop();
                  } catch (MediaException e) {
                    e.printStackTrace();
                  }
                  midletRunning = false;
                  midlet.destroyApp(true);
                  midlet.notifyDestroyed();
                }
              }
              break;
            default:
              break;
          }
          break;
      }
      // Here menuState is the new menu; only the volume and vibration menus keep their preset
      // cursor.
      if(menuState!=4&&menuState!=5){
          menuCursor =0;
      }
    }

    // Up/down move with wrap-around and skip entries starting with '*'; the loop needs at least
    // one entry without '*' to end.
    if (keyInput == -1 || keyInput == 1) {
      hidden = false;
      timer = 0;
      do {
        menuCursor += keyInput;
        if (menuCursor == -1) {
          menuCursor = (menuItems.length - 1);
        } else if (menuCursor == menuItems.length) {
          menuCursor = 0;
        }
      } while (menuItems[menuCursor].charAt(0) == '*');

    } else if (menuItems[menuCursor].charAt(0) == '*' && menuCursor == 0) {
      menuCursor = 1;
    }


    for (int i = 0; i < menuItems.length; i++) {
      if (menuItems[i].charAt(0) != '*') {
        // Entries are centred at 12 px per letter on a 22 px pitch; the confirmation menu sits 30
        // px lower, below its title.
        drawMenuItem(menuItems[i], 104 - ((menuItems[i].length() * 12) / 2), 65 + (i * 22) + (menuState == 6 ? 30 : 0), i == menuCursor);
      }
    }

    keyInput = 0;
    // The pointer plays frames 0 to 2 over six frames after each key, then holds frame 3.
    if (timer / 2 < 3) {
      pf.setFrame(timer / 2);
    } else {
      pf.setFrame(3);
    }
    pf.setPosition(5, (menuCursor * 22) + 55 + (menuState == 6 ? 30 : 0));
    pf.paint(g);
  }

  /**
   * On game screens (7 and above) -7 opens the pause menu and remembers the screen; -6 during play
   * shuffles the board. Both redraw directly, outside the run loop.
   */
  public void keyPressed(int keyCode) {
    if (screenState >= 7) {
      if (keyCode == -7) {
        if (!paused) {

          resumeState = screenState;
          menuItems = pauseMenu;
          menuState = 1;
          menuCursor = 0;
          keyInput = 0;
          g.setClip(0, 0, 208, 208);
          screenState = 1;
          paused = true;
        }
      } else if (keyCode == -6 && screenState == 9) {
        fillBoard(0);
        g.setClip(0, 0, 208, 208);
        g.setColor(6438920);
        g.fillRect(gridX, gridY, 160, 160);
        grid.paint(g);
        flower.paint(g);
        spriteA.setPosition(0, gridY + 160);
        // A shuffle costs 500 points. The current level score is used up first, and any remainder
        // comes off the total, never below 0.
        currentLevelScore -= 500;
        if (currentLevelScore < 0) {
          totalScore += currentLevelScore;
          currentLevelScore = 0;
          if (totalScore < 0) {
            totalScore = 0;
          }
        }
        g.drawImage(hud, 0, 0, Graphics.TOP | Graphics.LEFT);
        drawMenuItem(totalScore + currentLevelScore + "", 100, 3, false);
      }

    }
    // Menu input: up/down or Canvas.KEY_NUM2 and KEY_NUM8 become -1/+1, and select or KEY_NUM5
    // becomes -5.
    if (screenState == 1) {
      if (keyCode == -1 || keyCode == 50) {
        keyInput = -1;
      } else if (keyCode == -2 || keyCode == 56) {
        keyInput = 1;
      } else if (keyCode == -5 || keyCode == 53) {
        keyInput = -5;
      }
    } else if (screenState == 3 || screenState == 5 || screenState == 4) {
      if (keyCode == -3 || keyCode == 52) {
        keyInput = -1;
      } else if (keyCode == -4 || keyCode == 54) {
        keyInput = +1;
      } else if (keyCode == -5 || keyCode == 53) {
        keyInput = -5;
      }
      else{
        keyInput = keyCode;
      }
    } else {
      // During play the latched game-action bits are stored for run to read; on other screens
      // keyInput is left as it is.
      if (screenState == 9) {
        keyInput = getKeyStates();
      }
    }
  }

  /**
   * The character at index length / 2 lands at x = 104, and every other character at 104 + (i -
   * length / 2) * spacing. For "OPTIONS" at spacing 8, 'T' is at 104 and the first 'O' at 80.
   * Letters use small-font frame ch - 65; digits use the large font at ch - 22, raised 5 px.
   */
  private void drawCenteredText(String text, int yOffset) {
    int row = (text.length() / 2);
    for (int i = 0; i < row; i++) {
      char ch = text.charAt(i);
      if (ch >= 'A' && ch <= 92) {
        fontsmall.setFrame(ch - 65);
        fontsmall.setPosition(104 - ((row - i) * spacing), yOffset);
        fontsmall.paint(g);
      } else if (ch >= '0' && ch <= '9') {
        font.setPosition(104 - ((row - i) * spacing), yOffset - 5);
        font.setFrame(ch - 22);
        font.paint(g);
      } else if (ch == '_') {
        fontsmall.setFrame(26);
        fontsmall.setPosition(104 - ((row - i) * spacing), yOffset);
        fontsmall.paint(g);
      } else if (ch == '?') {
        fontsmall.setFrame(29);
        fontsmall.setPosition(104 - ((row - i) * spacing), yOffset);
        fontsmall.paint(g);
      } else if (ch == ',') {
        fontsmall.setFrame(28);
        fontsmall.setPosition(104 - ((row - i) * spacing), yOffset);
        fontsmall.paint(g);
      } else if (ch == '.') {
        fontsmall.setFrame(27);
        fontsmall.setPosition(104 - ((row - i) * spacing), yOffset);
        fontsmall.paint(g);
      }
    }
    for (int i = row; i < text.length(); i++) {
      char ch = text.charAt(i);
      if (ch >= 'A' && ch <= 92) {
        fontsmall.setFrame(ch - 65);
        fontsmall.setPosition(104 + ((i - row) * spacing), yOffset);
        fontsmall.paint(g);
      } else if (ch >= '0' && ch <= '9') {
        font.setPosition(104 + ((i - row) * spacing), yOffset - 5);
        font.setFrame(ch - 22);
        font.paint(g);
      } else if (ch == '_') {
        fontsmall.setFrame(26);
        fontsmall.setPosition(104 + ((i - row) * spacing), yOffset);
        fontsmall.paint(g);
      } else if (ch == '?') {
        fontsmall.setFrame(29);
        fontsmall.setPosition(104 + ((i - row) * spacing), yOffset);
        fontsmall.paint(g);
      } else if (ch == ',') {
        fontsmall.setFrame(28);
        fontsmall.setPosition(104 + ((i - row) * spacing), yOffset);
        fontsmall.paint(g);
      } else if (ch == '.') {
        fontsmall.setFrame(27);
        fontsmall.setPosition(104 + ((i - row) * spacing), yOffset);
        fontsmall.paint(g);
      }
    }
    // letters spread out a little more on each call until they reach full spacing
    if (spacing < 8) {
      spacing++;
    }
  }

  /**
   * Draws left to right at 8 px per character in the small font; characters it has no frame for,
   * such as spaces, leave a gap.
   */
  private void drawText(String text, int x, int y) {
    char ch;
    for (int i = 0; i < text.length(); i++) {
      ch = text.charAt(i);
      if (ch >= 'A' && ch <= 92) {
        fontsmall.setFrame(ch - 65);
        fontsmall.setPosition(x + (i << 3), y);
        fontsmall.paint(g);
      } else if (ch >= '0' && ch <= '9') {
        fontsmall.setPosition(x + (i << 3), y);
        fontsmall.setFrame(ch - 22);
        fontsmall.paint(g);
      } else if (ch == '_') {
        fontsmall.setPosition(x + (i << 3), y);
        fontsmall.setFrame(26);
        fontsmall.paint(g);
      } else if (ch == '?') {
        fontsmall.setPosition(x + (i << 3), y);
        fontsmall.setFrame(29);
        fontsmall.paint(g);
      } else if (ch == ',') {
        fontsmall.setPosition(x + (i << 3), y);
        fontsmall.setFrame(28);
        fontsmall.paint(g);
      } else if (ch == '.') {
        fontsmall.setPosition(x + (i << 3), y);
        fontsmall.setFrame(27);
        fontsmall.paint(g);
      }
    }
  }

  /**
   * First paints a tile behind every letter (frame 45 when selected, 37 otherwise), then paints
   * the glyphs, so that a later tile never covers an earlier letter. spriteB's frame is changed
   * here, and states 10 and 11 set it again before painting. The clip is left at the full screen.
   */
  private void drawMenuItem(String text, int x, int y, boolean selected) {
    char ch;

    if (selected) {
      spriteB.setFrame(45);
    } else {
      spriteB.setFrame(37);
    }
    for (int i = 0; i < text.length(); i++) {
      ch = text.charAt(i);
      if (ch >= 'A' && ch <= 92) {
        g.setClip(x + i * 12 - 3, y - 3, 20, 20);
        spriteB.setPosition(x + i * 12 - 3, y - 3);
        spriteB.paint(g);
      }
    }
    for (int i = 0; i < text.length(); i++) {
      ch = text.charAt(i);
      if (ch >= 'A' && ch <= 92) {
        g.setClip(x + i * 12, y, 12, 12);
        font.setFrame(ch - 65);
        font.setPosition(x + i * 12, y);
        font.paint(g);
      } else if (ch >= '0' && ch <= ';') {
        g.setClip(x + i * 12, y, 12, 12);
        font.setPosition(x + i * 12, y);
        font.setFrame(ch - 22);
        font.paint(g);
      }
    }
    g.setClip(0, 0, 208, 208);
  }

  /**
   * Name entry on a phone keypad: digits 2 to 9 (codes 50 to 57) give letters. For a new key, 50
   * gives 50 + 15 + 0 = 65, 'A', and 51 gives 68, 'D'.
   */
  public void keyReleased(int keyCode) {
    if (enterName) {
      if ((keyCode > 49 && keyCode <= 57)) {
        // The same key again while the slot holds a letter cycles it: key 50 gives 'A', 'B', 'C',
        // then the digit '2', then 'A' again. Keys 55 and 57 cycle four letters before their
        // digit.
        if (previousKey == keyCode && playerName[index] != ' ') {
          charIndex++;
          charDeadline = System.currentTimeMillis() + timeLimit;
          previousKey = keyCode;
          switch (keyCode) {
            case 50:
            case 51:
            case 53:
            case 54:
            default:
              if (charIndex < 3) {
                playerName[index] = (char) (keyCode + 15 + (2 * (keyCode - 50)) + charIndex);
              } else if (charIndex == 3) {
                playerName[index] = (char) keyCode;
              } else {
                charIndex = 0;
                playerName[index] = (char) (keyCode + 15 + (2 * (keyCode - 50)));
              }
              break;
            case 55:
              if (charIndex < 4) {
                playerName[index] = (char) (keyCode + 15 + (2 * (keyCode - 50)) + charIndex);
              } else if (charIndex == 4) {
                playerName[index] = (char) keyCode;
              } else {
                charIndex = 0;
                playerName[index] = (char) (keyCode + 15 + (2 * (keyCode - 50)));
              }
              break;
            case 56:
              if (charIndex < 3) {
                playerName[index] = (char) (84 + charIndex);
              } else if (charIndex == 3) {
                playerName[index] = (char) keyCode;
              } else {
                charIndex = 0;
                playerName[index] = (char) 84;
              }
              break;
            case 57:
              if (charIndex < 4) {
                playerName[index] = (char) (87 + charIndex);
              } else if (charIndex == 4) {
                playerName[index] = (char) keyCode;
              } else {
                charIndex = 0;
                playerName[index] = (char) 87;
              }
              break;
          }
        } else if (index < maxName) {
          if (playerName[index] != ' ' && index < maxName - 1) {
            index++;
          }
          charIndex = 0;
          charDeadline = System.currentTimeMillis() + timeLimit;
          previousKey = keyCode;
          switch (keyCode) {
            case 50:
            case 51:
            case 52:
            case 53:
            case 54:
            case 55:
            default:
              playerName[index] = (char) (keyCode + 15 + (2 * (keyCode - 50)));
              break;
            case 56:
              playerName[index] = (char) 84;
              break;
            case 57:
              playerName[index] = (char) 87;
              break;
            case 49:
              playerName[index] = (char) 45;
              break;
          }
        }
      } else if ((keyCode == -8 || keyCode == -6) && index > 0) {
        if (playerName[index] != ' ') {
          playerName[index] = ' ';
          charDeadline = System.currentTimeMillis();
        } else if (index > 0) {
          index--;
          playerName[index] = ' ';
          charDeadline = System.currentTimeMillis();
        }
      } else if (keyCode == -4) {
        charDeadline = System.currentTimeMillis();
        charIndex = 0;
        previousKey = 0;
      } else if ((keyCode == -5 || keyCode == -7) && index >= 1) {
        enterName = false;
      }
    }
  }

  private void saveGame(boolean fullSave) {
    if (fullSave) {
      // The level is stored in 16 bits and the total score in 24 bits, low byte first. For
      // example, a score of 70000 (0x011170) is stored as 0x70, 0x11, 0x01.
      data[0] = (byte) level;
      data[1] = (byte) (level >>> 8);
      data[2] = (byte) totalScore;
      data[3] = (byte) (totalScore >>> 8);
      data[4] = (byte) (totalScore >>> 16);
    }
    // With fullSave false, bytes 0-4 keep whatever was last loaded or saved, so only the settings
    // change.
    // Byte 5 packs the volume step (currentVolume / 33, 0..3) in bits 0-1 and vibration in bit 2.
    // For example, volume 66 with vibration on gives 2 | 4 = 6.
    data[5] = (byte) (currentVolume / 33);
    if (vibrationOn) {
      data[5] = (byte) (data[5] | 4);
    }
    try {
      rs = RecordStore.openRecordStore("FloDB", true);
      if (rs.getNumRecords() > 0) {
        rs.setRecord(1, data, 0, 6);
      } else {
        // The save is always record 1: added the first time, replaced afterwards.
        rs.addRecord(data, 0, 6);
      }
      rs.closeRecordStore();
    } catch (Exception e) {
      System.out.println("cant write into rs : " + e);
    }
  }

  private void loadGame() {
    try {
      rs = RecordStore.openRecordStore("FloDB", true);

      // On the first launch record 1 doesn't exist and getRecord throws, so data keeps its initial
      // zeros: volume 0, vibration off and level 0.
      data = rs.getRecord(1);
      rs.closeRecordStore();
    } catch (Exception e) {
      System.out.println("cant open recordStore" + e);
      continueMenu[0] = "*CONTINUE";
      try {
        rs.closeRecordStore();
      } catch (Exception e1) {
        System.out.println("cant close recordStore" + e1);
      }
    }
    currentVolume = (data[5] & 3) * 33;
    if ((data[5] & 4) == 0) {
      vibrationOn = false;
    } else {
      vibrationOn = true;
    }
    // Masking undoes byte sign extension; a level of 0 or below means there is no game to
    // continue.
    level = (((data[1] << 8) & 0xFF00) | (data[0] & 0xFF));
    if (level <= 0) {
      continueMenu[0] = "*CONTINUE";
    } else {
      continueMenu[0] = "CONTINUE";
    }

    totalScore = (((data[4] << 16) & 0xFF0000) | ((data[3] << 8) & 0xFF00) | (data[2] & 0xFF));
  }

  /**
   * Fills highScores from records 1 to 5, best first as saveHighScore keeps them, and returns
   * their 6-byte names. If a read fails, the array returned is only partly filled.
   */
  private String[] loadHighScores(int highScores[]) {
    String name[] = null;
    byte highscoreData[];
    try {
      name = new String[5];
      rs = RecordStore.openRecordStore("FloScoresDB", true);
      highscoreData = rs.getRecord(1);
      name[0] = new String(highscoreData, 0, 6);
      highScores[0] = ((highscoreData[6] & 0xFF) | ((highscoreData[7] << 8) & 0xFF00) | ((highscoreData[8] << 16) & 0xFF0000));
      highscoreData = rs.getRecord(2);
      name[1] = new String(highscoreData, 0, 6);
      highScores[1] = ((highscoreData[6] & 0xFF) | ((highscoreData[7] << 8) & 0xFF00) | ((highscoreData[8] << 16) & 0xFF0000));
      highscoreData = rs.getRecord(3);
      name[2] = new String(highscoreData, 0, 6);
      highScores[2] = ((highscoreData[6] & 0xFF) | ((highscoreData[7] << 8) & 0xFF00) | ((highscoreData[8] << 16) & 0xFF0000));
      highscoreData = rs.getRecord(4);
      name[3] = new String(highscoreData, 0, 6);
      highScores[3] = ((highscoreData[6] & 0xFF) | ((highscoreData[7] << 8) & 0xFF00) | ((highscoreData[8] << 16) & 0xFF0000));
      highscoreData = rs.getRecord(5);
      name[4] = new String(highscoreData, 0, 6);
      highScores[4] = ((highscoreData[6] & 0xFF) | ((highscoreData[7] << 8) & 0xFF00) | ((highscoreData[8] << 16) & 0xFF0000));
      rs.closeRecordStore();
    } catch (Exception e) {
      System.out.println("cant open scores recordStore " + e);
      mainMenu[2] = "HIGHSCORES";

    }
    return name;
  }

  private void saveHighScore() {
    // A score of 0 is never entered.
    if (totalScore <= 0) {
      return;
    }
    int index = -1;
    int highScores[] = new int[5];
    byte data[][] = new byte[14][5];
    int i;
    try {
      rs = RecordStore.openRecordStore("FloScoresDB", true);
      data[0] = rs.getRecord(1);
      highScores[0] = ((data[0][6] & 0xFF) | ((data[0][7] << 8) & 0xFF00) | ((data[0][8] << 16) & 0xFF0000));
      data[1] = rs.getRecord(2);
      highScores[1] = ((data[1][6] & 0xFF) | ((data[1][7] << 8) & 0xFF00) | ((data[1][8] << 16) & 0xFF0000));
      data[2] = rs.getRecord(3);
      highScores[2] = ((data[2][6] & 0xFF) | ((data[2][7] << 8) & 0xFF00) | ((data[2][8] << 16) & 0xFF0000));
      data[3] = rs.getRecord(4);
      highScores[3] = ((data[3][6] & 0xFF) | ((data[3][7] << 8) & 0xFF00) | ((data[3][8] << 16) & 0xFF0000));
      data[4] = rs.getRecord(5);
      highScores[4] = ((data[4][6] & 0xFF) | ((data[4][7] << 8) & 0xFF00) | ((data[4][8] << 16) & 0xFF0000));
      // Scanning from the bottom up leaves index at the best rank the score beats. For scores 900,
      // 500, 300, 0, 0, a total of 400 gives index 2.
      for (i = 4; i >= 0; i--) {
        if (totalScore > highScores[i]) {
          index = i;
        }
      }
      if (index != -1) {
        i = 4;
        // Copies each record one rank down from the bottom, so the lowest entry drops off; the
        // entry at index is then overwritten with the new name and score.
        do {
          System.arraycopy(data[i - 1], 0, data[i], 0, 14);
          i--;
        } while (i > index - 1 && i != 0);

        data[index][0] = (byte) playerName[0];
        data[index][1] = (byte) playerName[1];
        data[index][2] = (byte) playerName[2];
        data[index][3] = (byte) playerName[3];
        data[index][4] = (byte) playerName[4];
        data[index][5] = (byte) playerName[5];
        data[index][6] = (byte) totalScore;
        data[index][7] = (byte) (totalScore >>> 8);
        data[index][8] = (byte) (totalScore >>> 16);
        // Only the records from the new rank down changed, so only those are rewritten.
        for (i = index; i < 5; i++) {


          rs.setRecord(i + 1, data[i], 0, 14);
        }
        mainMenu[2] = "HIGHSCORES";
      }
      rs.closeRecordStore();
    } catch (Exception e) {
      System.out.println("cant open scores recordStore for updation" + e);
      mainMenu[2] = "HIGHSCORES";
    }
  }

  /**
   * The players are created and realized once, with the music looping indefinitely (-1); later
   * calls only apply the volume to all eight, or stop them all when the volume is 0.
   */
  private void syncMusic() {
    if (p == null) {
      String[] files = {
        "/tts.mid", "/err.mid", "/mv.mid", "/scr.mid", "/scr2.mid", "/scr3.mid", "/scr4.mid", "/scr5.mid"
      };
      p = new Player[files.length];
      for (int i = 0; i < p.length; i++) {
        try {
          InputStream is = getClass().getResourceAsStream(files[i]);
          p[i] = Manager
                  .createPlayer(is, "audio/midi");
          p[i].realize();
        } catch (Exception e) {
          System.out.println("exception raised in syncMusic " + e + " with message " + e.getMessage());
        }
      }
      p[0].setLoopCount(-1);
    }
    if (currentVolume > 0) {
      ((VolumeControl) p[0].getControl("VolumeControl")).setLevel(currentVolume);
      ((VolumeControl) p[1].getControl("VolumeControl")).setLevel(currentVolume);
      ((VolumeControl) p[2].getControl("VolumeControl")).setLevel(currentVolume);
      ((VolumeControl) p[3].getControl("VolumeControl")).setLevel(currentVolume);
      ((VolumeControl) p[4].getControl("VolumeControl")).setLevel(currentVolume);
      ((VolumeControl) p[5].getControl("VolumeControl")).setLevel(currentVolume);
      ((VolumeControl) p[6].getControl("VolumeControl")).setLevel(currentVolume);
      ((VolumeControl) p[7].getControl("VolumeControl")).setLevel(currentVolume);
    } else {
      try {
        p[0].stop();
        p[1].stop();
        p[2].stop();
        p[3].stop();
        p[4].stop();
        p[5].stop();
        p[6].stop();
        p[7].stop();
      } catch (MediaException e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Linear congruential generator kept to 24 bits.
   */
  private int nextRandom(int max) {
    // Keeps the state to 24 bits, so seed >>> 8 is 0 to 65535 and never negative; the result is 0
    // to max - 1, and max must be positive.
    seed = (seed * -554899859 + 11) & 0xFFFFFF;
    return (seed >>> 8) % max;
  }

  /**
   * When the canvas is hidden during a game screen, this opens the pause menu as -7 does, saves
   * the level and total, which exclude the current level's points, and sets hidden so that the
   * menu music waits for a key.
   */
  public void hideNotify() {
    if (screenState >= 7 && !paused) {
      resumeState = screenState;
      menuItems = pauseMenu;
      menuState = 1;
      menuCursor = 0;
      keyInput = 0;
      g.setClip(0, 0, 208, 208);
      screenState = 1;
      paused = true;
      saveGame(true);
      hidden = true;
    }
  }
}
