import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.game.TiledLayer;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

/**
 * The phone for the tests: MicroEmulator's headless runner starts the real MIDlet, keys go through
 * the host as a phone sends them, and the canvas's private state is read by reflection.
 */
final class Phone {

  /**
   * Key codes that the emulated phone sends for the arrows, SELECT and the soft keys; digit keys
   * go as their characters.
   */
  static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

  static MIDlet midlet;
  static ShellsCanvas canvas;
  private static Thread loop;
  /**
   * How often the game asked the phone to vibrate since the start.
   */
  static int vibrations;

  private Phone() {
  }

  /**
   * Starts Shells208 with a fresh record store, or with the one in target/home for "--rms file",
   * and waits for the main menu.
   */
  static void start(String rms) throws Exception {
    if (midlet != null) {
      // The old game stops, and saves nothing when the new one hides it.
      set("midletRunning", false);
      set("paused", true);
    }
    // With the system class loader the MIDlet's classes are the tests' own, so the cast to
    // ShellsCanvas below holds. The screen is sized 208 by 208.
    Headless.main(new String[] {"--usesystemclassloader", "--rms", rms, "--resizableDevice", "208", "208", "Shells208"});
    final Device device = DeviceFactory.getDevice();
    vibrations = 0;
    // The device proxy counts each vibrate call and passes every call on unchanged.
    DeviceFactory.setDevice((Device) Proxy.newProxyInstance(Device.class.getClassLoader(), new Class[] {Device.class},
        new InvocationHandler() {
          public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            if (method.getName().equals("vibrate")) {
              vibrations++;
            }
            return method.invoke(device, args);
          }
        }));
    midlet = MIDletBridge.getCurrentMIDlet();
    // Waits up to 10 s for the canvas to become current.
    for (int i = 0; i < 100 && !(Display.getDisplay(midlet).getCurrent() instanceof ShellsCanvas); i++) {
      Thread.sleep(100);
    }
    canvas = (ShellsCanvas) Display.getDisplay(midlet).getCurrent();
    waitState(1);
    loop = null;
    // The game loop is the thread whose outermost frame below the thread's own is
    // ShellsCanvas.run. When an earlier start left one too, the highest id, the thread started
    // last, wins.
    for (Thread thread : Thread.getAllStackTraces().keySet()) {
      StackTraceElement[] stack = thread.getStackTrace();
      if (stack.length > 2 && stack[stack.length - 2].getMethodName().equals("run")
          && stack[stack.length - 2].getClassName().equals("ShellsCanvas") && (loop == null || thread.getId() > loop.getId())) {
        loop = thread;
      }
    }
  }

  static void start() throws Exception {
    start("memory");
  }

  /**
   * Removes the record stores that "--rms file" keeps in user.home, target/home for the tests.
   */
  static void clearStores() {
    clear(new File(System.getProperty("user.home"), ".microemulator"));
  }

  private static void clear(File file) {
    File[] files = file.listFiles();
    // listFiles gives null for a plain file or a missing folder, which ends the recursion.
    for (int i = 0; files != null && i < files.length; i++) {
      clear(files[i]);
    }
    // A folder is deleted only after its contents, since it must be empty.
    file.delete();
  }

  static byte[] record(String store, int id) throws Exception {
    // false: the store must already exist, or the open throws.
    RecordStore rs = RecordStore.openRecordStore(store, false);
    byte[] data = rs.getRecord(id);
    rs.closeRecordStore();
    return data;
  }

  static void setRecord(String store, int id, byte[] data) throws Exception {
    RecordStore rs = RecordStore.openRecordStore(store, true);
    // Record ids start at 1, so a store with id records or more already holds this id. Otherwise
    // the record is appended, which lands on id only when the store holds id - 1 records.
    if (rs.getNumRecords() >= id) {
      rs.setRecord(id, data, 0, data.length);
    } else {
      rs.addRecord(data, 0, data.length);
    }
    rs.closeRecordStore();
  }

  /**
   * Presses a key while the game loop sleeps between two frames: a key that comes while a menu
   * frame is drawn is cleared with the frame.
   */
  static void press(int code) throws Exception {
    // Waits up to about 200 ms for the loop's sleep between frames.
    for (int i = 0; i < 200 && loop.getState() != Thread.State.TIMED_WAITING; i++) {
      Thread.sleep(1);
    }
    MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
  }

  static void release(int code) {
    MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(code);
  }

  /**
   * Presses and releases a key, waiting two frames in between for the game loop to take it.
   */
  static void key(int code) throws Exception {
    press(code);
    Thread.sleep(250);
    release(code);
    // The pause after the release lets the loop see it before the next key.
    Thread.sleep(150);
  }

  /**
   * Keys in turn; each moves the menu pointer or opens the item under it.
   */
  static void keys(int... codes) throws Exception {
    for (int i = 0; i < codes.length; i++) {
      key(codes[i]);
    }
  }

  /**
   * Opens the main menu item at the given place, from the top of the main menu.
   */
  static void open(int item) throws Exception {
    for (int i = 0; i < item; i++) {
      key(DOWN);
    }
    key(SELECT);
  }

  static Object get(String name) throws Exception {
    return field(name).get(canvas);
  }

  static int getInt(String name) throws Exception {
    return field(name).getInt(canvas);
  }

  static void set(String name, Object value) throws Exception {
    field(name).set(canvas, value);
  }

  private static Field field(String name) throws Exception {
    Field field = ShellsCanvas.class.getDeclaredField(name);
    // The canvas fields are private.
    field.setAccessible(true);
    return field;
  }

  static int state() throws Exception {
    return getInt("screenState");
  }

  static void waitState(int state) throws Exception {
    // Polls for up to 15 s.
    for (int i = 0; i < 300 && state() != state; i++) {
      Thread.sleep(50);
    }
    if (state() != state) {
      throw new AssertionError("screenState " + state() + ", waited for " + state);
    }
  }

  /**
   * Lays out a board with no line, where shell 5 at (0,0), (0,2) and (1,1) makes one in column 0
   * when (1,1) moves left, and (1,1) moving right makes none.
   */
  static TiledLayer setBoard() throws Exception {
    TiledLayer grid = (TiledLayer) get("grid");
    for (int i = 0; i < 8; i++) {
      for (int j = 0; j < 8; j++) {
        // Row values cycle 1 2 3 4 and column values alternate between two, so no three equal
        // cells line up before the 5s go in.
        grid.setCell(i, j, (i + 2 * j) % 4 + 1);
      }
    }
    grid.setCell(0, 0, 5);
    grid.setCell(0, 2, 5);
    grid.setCell(1, 1, 5);
    return grid;
  }

  /**
   * The level score that the next match gives, read before any further match adds to it.
   */
  static int firstScore() throws Exception {
    int score = 0;
    // Polls every 10 ms, up to 3 s, so the score is read before a cascade adds to it.
    for (int i = 0; i < 300 && score == 0; i++) {
      Thread.sleep(10);
      score = getInt("currentLevelScore");
    }
    return score;
  }

  /**
   * From the main menu: START, then NEW GAME (and YES when a saved game would be lost), and
   * waits for play.
   */
  static void newGame() throws Exception {
    open(0);
    // With a saved game START opens on CONTINUE at 0: DOWN SELECT picks NEW GAME, and DOWN SELECT
    // answers YES, as ARE U SURE? opens on NO.
    if (getInt("menuCursor") == 0) {
      keys(DOWN, SELECT, DOWN, SELECT);
    } else {
      key(SELECT);
    }
    // State 9 is play.
    waitState(9);
  }
}
