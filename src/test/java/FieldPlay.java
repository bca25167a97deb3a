import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.microemu.MIDletBridge;

/** Plays the field with the phone's keys (2/4/6/8 walk, 5 selects) for the Field and Script tests. */
final class FieldPlay {
  /**
   * The digit keys send their character codes ('2' is 50 through '8' is 56, '#' is 35); the soft
   * keys send negative codes.
   */
  static final int UP = 50, LEFT = 52, SELECT = 53, RIGHT = 54, DOWN = 56, POUND = 35, LEFT_SOFT = -6, RIGHT_SOFT = -7;

  /** A private field of GameCanvas.instance, or of the class when static. */
  static Object get(String name) {
    // Failures become an AssertionError, an unchecked error, so get can be called inside
    // BooleanSupplier lambdas, which cannot throw checked exceptions.
    try {
      Field f = GameCanvas.class.getDeclaredField(name);
      f.setAccessible(true);
      // For a static field, Field.get ignores the instance argument, so this also reads class
      // fields.
      return f.get(GameCanvas.instance);
    } catch (ReflectiveOperationException e) {
      throw new AssertionError(e);
    }
  }

  /**
   * Unlike get, set passes reflection failures on as checked exceptions, so it is only usable
   * outside lambdas.
   */
  static void set(String name, Object value) throws ReflectiveOperationException {
    Field f = GameCanvas.class.getDeclaredField(name);
    f.setAccessible(true);
    f.set(GameCanvas.instance, value);
  }

  /** Title → 新的冒险 → prologue (5 held) → the opening script paged with 5 → the hero free on stage 7. */
  static void newGame() throws Exception {
    Device.startToTitle();
    Device.key(SELECT);
    // State 9 must be seen first, within 5 s, which shows the press was taken before the longer
    // wait for the field.
    Device.waitFor("the loading bar (9)", 5, () -> GameCanvas.getState() == 9);
    Device.waitFor("the field (7)", 20, () -> GameCanvas.getState() == 7);
    // The prologue is skipped by holding 5, not tapping it; the wait ends when the private loading
    // flag drops.
    holdUntil(SELECT, "the prologue's end", 40, () -> !(Boolean) get("loading"));
    Device.waitFor("the opening script", 5, () -> GameCanvas.instance.inScript);
    // pressUntil tests before each press, so no extra 5 reaches the field after the script ends.
    pressUntil(SELECT, "the opening's end", 30, () -> !GameCanvas.instance.inScript);
  }

  /** Holds a key down until the condition holds, then lets it go. */
  static void holdUntil(int keyCode, String what, int seconds, BooleanSupplier condition) throws Exception {
    MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
    try {
      Device.waitFor(what, seconds, condition);
    } finally {
      // Released in finally, so a timed-out wait never leaves the key held for the next step or
      // test.
      MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keyCode);
    }
    // Gives the game's tick time to see the release before the caller's next key.
    Thread.sleep(200);
  }

  /** Presses a key every 300 ms until the condition holds (tested before each press). */
  static void pressUntil(int keyCode, String what, int seconds, BooleanSupplier condition) throws Exception {
    // 1000L keeps the product in long arithmetic, so a large seconds value cannot overflow int.
    long end = System.currentTimeMillis() + seconds * 1000L;
    while (!condition.getAsBoolean()) {
      // The timeout is checked only after the condition fails, so a condition that already holds
      // never times out.
      if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
      Device.key(keyCode);
      Thread.sleep(100);
    }
  }

  /** Walks (holding a direction key) until the hero stands on the given row or column. */
  static void walkToRow(int keyCode, int row) throws Exception {
    holdUntil(keyCode, "the hero on row " + row, 10, () -> GameCanvas.hero.tileRow == row);
  }

  static void walkToCol(int keyCode, int col) throws Exception {
    holdUntil(keyCode, "the hero on column " + col, 10, () -> GameCanvas.hero.tileCol == col);
  }

  /** Walks until the hero has not moved for half a second (a wall, an NPC); returns to a standstill. */
  static void walkUntilBlocked(int keyCode) throws Exception {
    // Arrays serve as mutable holders because lambdas can only capture effectively final locals.
    // The -1 start counts as a move on the first poll, so the half second is measured from the
    // first look.
    int[] last = { -1, -1 };
    long[] since = { System.currentTimeMillis() };
    holdUntil(keyCode, "the hero blocked", 10, () -> {
      if (GameCanvas.hero.pixelX != last[0] || GameCanvas.hero.pixelY != last[1]) {
        last[0] = GameCanvas.hero.pixelX;
        last[1] = GameCanvas.hero.pixelY;
        since[0] = System.currentTimeMillis();
      }
      // Strictly more than 500 ms without a pixel change; any move restarts the count.
      return System.currentTimeMillis() - since[0] > 500;
    });
  }
}
