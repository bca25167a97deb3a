/*
 * Checks the trigger and end-row rules by swapping the stage's scripts for one hand-built script
 * through reflection and watching flags[9], which only that script's end row should change.
 * Because the game's own thread runs scripts, each helper clears the flag, installs the script,
 * waits up to three seconds for the flag, then waits for the script to end, and finally removes
 * it. All tests share one new game, with the hero fixed on a known tile so the area cases can be
 * placed around him.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the story scripts rest on (GameCanvas's trigger loop and end row), on stage 7 of a new game: a one-script
 * table [gate flag 9 = 0, mode] + area + conditions + a SKIP command + end row [1] is put in place of the stage's
 * scripts, and it ran when flags[9] became 1. The hero stands on (25,12), pixel (300,612).
 */
public class ScriptRulesTest {
  @BeforeClass
  public static void newGame() throws Exception {
    FieldPlay.newGame();
    // Moves the hero to tile (25,12), the fixed point that every area case below is measured
    // against.
    GameCanvas.hero.setTilePos(25, 12);
    // the stage polls 3 of its scripts: cleared before the tests put their one-script arrays in
    FieldPlay.set("scriptCount", (short) 0);
  }

  /**
   * Each value is cast to short; all values used here are small enough to fit.
   */
  static short[] r(int... v) {
    short[] s = new short[v.length];
    for (int i = 0; i < v.length; i++) s[i] = (short) v[i];
    return s;
  }

  /** Puts the rows in as the only script (polled each frame, or a 5-script) and tells whether it ran. */
  static boolean runs(boolean onFive, boolean press5, short[]... rows) throws Exception {
    // Cleared so a nonzero flag can only come from this script's end row.
    GameCanvas.instance.flags[9] = 0;
    Script script = new Script();
    script.scriptRows = rows;
    // the game's thread reads scripts[scriptCount - 1]: the array is set before the count, and the count cleared first
    FieldPlay.set("scripts", new Script[] { script });
    // A count of 0 keeps the script out of the per-frame poll, so a 5-script is expected to start
    // only from the SELECT press.
    FieldPlay.set("scriptCount", (short) (onFive ? 0 : 1));
    if (press5) Device.key(FieldPlay.SELECT);
    boolean ran;
    try {
      Device.waitFor("the script", 3, () -> GameCanvas.instance.flags[9] != 0);
      ran = true;
    } catch (AssertionError notRun) {
      ran = false;
    }
    // The helper waits even when nothing ran, so the next case starts with no script in progress.
    Device.waitFor("its end", 5, () -> !GameCanvas.instance.inScript);
    FieldPlay.set("scriptCount", (short) 0);
    FieldPlay.set("scripts", new Script[0]);
    return ran;
  }

  static boolean area(short[] area) throws Exception {
    // Unlike when(), no condition count follows the area here: the -100 row comes straight after
    // it.
    return runs(false, false, r(9, 0, 1), area, r(-100), r(1, ScriptRunner.SKIP), r(-100), r(1));
  }

  static boolean when(short[]... conditions) throws Exception {
    // The 7 extra rows are the gate, area, count, two -100 rows, the command and the end row; with
    // one condition there are 8 rows, and the condition sits at index 3.
    short[][] rows = new short[conditions.length + 7][];
    rows[0] = r(9, 0, 1);
    rows[1] = r(0);
    rows[2] = r(conditions.length);
    System.arraycopy(conditions, 0, rows, 3, conditions.length);
    rows[conditions.length + 3] = r(-100);
    rows[conditions.length + 4] = r(1, ScriptRunner.SKIP);
    rows[conditions.length + 5] = r(-100);
    rows[conditions.length + 6] = r(1);
    return runs(false, false, rows);
  }

  @Test
  public void eachAreaKindHoldsOnlyWhereTheHeroStands() throws Exception {
    assertTrue("0 anywhere", area(r(0)));
    assertTrue("1 tile rect rows 24-26 cols 11-13", area(r(1, 24, 11, 2, 2)));
    assertFalse("1 tile rect rows 20-22", area(r(1, 20, 11, 2, 2)));
    // The row holds rects of four values each, with no count; zero extents make a single tile, and
    // the second rect is the hero's tile.
    assertTrue("1 the second of two rects", area(r(1, 1, 1, 0, 0, 25, 12, 0, 0)));
    // The hero's pixel (300,612) is 28 from (300,640), so a radius of 30 holds and a radius of 20
    // does not.
    assertTrue("2 circle r 30 round (300,640)", area(r(2, 300, 640, 30)));
    assertFalse("2 circle r 20", area(r(2, 300, 640, 20)));
    assertTrue("3 tile list", area(r(3, 1, 1, 25, 12)));
    assertFalse("3 tile list without his tile", area(r(3, 25, 11)));
    // The rect spans x 290-310 and y 600-620, which covers (300,612); starting at x 310 leaves him
    // out.
    assertTrue("4 pixel rect", area(r(4, 290, 600, 20, 20)));
    assertFalse("4 pixel rect beside him", area(r(4, 310, 600, 20, 20)));
  }

  @Test
  public void modeTwoRunsAtOnceFiveScriptsWaitFor5AndTheGateFlagMustMatch() throws Exception {
    // The area (1,1) does not cover the hero, yet mode 2 still runs.
    assertTrue("mode 2 skips area and conditions", runs(false, false, r(9, 0, 2), r(1, 1, 1, 0, 0),
        r(1, ScriptRunner.SKIP), r(-100), r(1)));
    short[][] anywhere = { r(9, 0, 1), r(0), r(-100), r(1, ScriptRunner.SKIP), r(-100), r(1) };
    assertFalse("a 5-script without 5", runs(true, false, anywhere));
    assertTrue("a 5-script on 5", runs(true, true, anywhere));
    // The gate asks for flags[9] == 1, but runs() has just set it to 0.
    assertFalse("gate flags[9] == 1 while it is 0", runs(false, false, r(9, 1, 1), r(0), r(-100),
        r(1, ScriptRunner.SKIP), r(-100), r(1)));
  }

  @Test
  public void eachConditionKindIsTested() throws Exception {
    // flags[8] = 5 sits inside 4-6 and 5-5 and outside 0-3; kind 7 inverts the range test.
    GameCanvas.instance.flags[8] = 5;
    assertTrue("0 always", when(r(0)));
    assertTrue("1 flag in range", when(r(1, 8, 4, 6)));
    assertTrue("1 flag in the second range", when(r(1, 8, 0, 3, 5, 5)));
    assertFalse("1 flag out of range", when(r(1, 8, 0, 3)));
    assertTrue("7 flag in no range", when(r(7, 8, 0, 3)));
    assertFalse("7 flag in a range", when(r(7, 8, 4, 6)));
    // The thing types 5, 1 and 7 are the chest, door and lever that SaveLoadTest finds by the same
    // numbers.
    assertTrue("2 chest 0 closed", when(r(2, 5, 0, 0, 0)));
    assertFalse("2 chest 0 open", when(r(2, 5, 0, 1, 0)));
    assertTrue("2 the door closed, and still as asked", when(r(2, 1, 0, 0, 1)));
    assertTrue("2 the lever still: with that asked its state is not read", when(r(2, 7, 0, 1, 1)));
    assertFalse("2 the weapon not shown is not still: its state is never read", when(r(2, 6, 0, 0, 0)));
    assertTrue("3 exit 0 not cooling", when(r(3, 0)));
    // A nonzero value in exits[0][10] makes exit 0 count as cooling; it is reset so later cases
    // see the exit free.
    GameCanvas.instance.exits[0][10] = 1000;
    assertFalse("3 exit 0 cooling", when(r(3, 0)));
    GameCanvas.instance.exits[0][10] = 0;
    // The new game's bag has no 4001 at this point, so asking for 0 holds and asking for 1 fails.
    assertTrue("4 no 金创药", when(r(4, 4001, 0)));
    assertFalse("4 one 金创药", when(r(4, 4001, 1)));
    assertTrue("5 the old man is there", when(r(5, 16, 1, 99)));
    assertFalse("5 the old man is not there", when(r(5, 16, 1, -99)));
    assertTrue("6 the hero is 石破天", when(r(6, 0)));
    assertFalse("6 the hero is 丁当", when(r(6, 2)));
    // Each condition holds on its own, but the second fails, so the pair fails.
    assertFalse("all conditions must hold", when(r(6, 0), r(6, 2)));
  }

  @Test
  public void theEndRowWritesTheResultRowIntoTheGateFlagOnly() throws Exception {
    // The end row holds 7 and 8, and the assertion shows that 7, its first value, is the one
    // written to flags[9].
    runs(false, false, r(9, 0, 1), r(0), r(-100), r(1, ScriptRunner.SKIP), r(-100), r(7, 8));
    assertEquals("column Script.value (0)", 7, GameCanvas.instance.flags[9]);
    GameCanvas.instance.flags[9] = 0;
    short[] before = GameCanvas.instance.flags.clone();
    GameCanvas.instance.letterboxHeight = 0;
    // With gate -1 the flag cannot show that the script ran, so the LETTERBOX 2 command gives the
    // proof instead; runs() returns false here, and that result is ignored.
    runs(false, false, r(-1, 0, 1), r(0), r(-100), r(1, ScriptRunner.LETTERBOX, 2), r(-100), r(7));
    assertEquals("the script ran", 2, GameCanvas.instance.letterboxHeight);
    GameCanvas.instance.letterboxHeight = 0;
    assertArrayEquals("gate -1: no flag written", before, GameCanvas.instance.flags);
  }

  @Test
  public void aLossOfAnotherKindThanItemsOrMoneyTakesNothingAndTheScriptRunsToItsEnd() throws Exception {
    int money = DataTables.coins;
    GameCanvas.instance.flags[9] = 0;
    Script script = new Script();
    script.scriptRows = new short[][] {r(9, 0, 1), r(0), r(-100), r(1, ScriptRunner.LOSE_ITEMS, 1, 1, 10, 0, 0, 0),
        r(-100), r(1)};
    FieldPlay.set("scripts", new Script[] { script });
    FieldPlay.set("scriptCount", (short) 1);
    // SELECT is pressed until the end row's 1 reaches flags[9], which shows the script ran past
    // the loss to its end.
    FieldPlay.pressUntil(FieldPlay.SELECT, "the end row", 10, () -> GameCanvas.instance.flags[9] == 1);
    Device.waitFor("its end", 5, () -> !GameCanvas.instance.inScript);
    FieldPlay.set("scriptCount", (short) 0);
    FieldPlay.set("scripts", new Script[0]);
    // The coins are unchanged by a loss of this kind.
    assertEquals(money, DataTables.coins);
  }
}
