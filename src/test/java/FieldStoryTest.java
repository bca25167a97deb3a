/*
 * Plays the stage 7 and 8 story scripts in one game, started once before the tests. Each test
 * relies on where the one before left the hero and on the flags it set, so the tests run in name
 * order. Dialogs are recognised through dialogBy, and script progress through the flags array, the
 * party size and the game state.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 5, 6, 11, 7 and 17 on the shipped stage 7 and 8 scripts, played in story order in one game. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FieldStoryTest {
  @BeforeClass
  public static void newGame() throws Exception {
    FieldPlay.newGame();
  }

  static boolean dialogBy(String name) {
    // Scans the running effects for a script runner whose current command is a dialog and whose
    // message equals the given name.
    for (int i = 0; i < GameCanvas.instance.effects.size(); i++) {
      ScriptRunner r = (ScriptRunner) GameCanvas.instance.effects.elementAt(i);
      if (r.commandData[1] == ScriptRunner.DIALOG && name.equals(r.message)) return true;
    }
    return false;
  }

  @Test
  public void a_fiveBesideTheOldManRunsHisTalkHeWalksAsideAndItsEndFlagOpensHisSecondTalk() throws Exception {
    FieldPlay.walkUntilBlocked(FieldPlay.UP); // he stands on (18,10): the hero stops under him
    // The hero is blocked one row below the old man's tile on row 18.
    assertEquals(19, GameCanvas.hero.tileRow);
    Device.key(FieldPlay.SELECT);
    Device.waitFor("his dialog", 5, () -> dialogBy("老人"));
    FieldPlay.pressUntil(FieldPlay.SELECT, "the talk's end", 20, () -> !GameCanvas.instance.inScript);
    Actor oldMan = GameCanvas.instance.npcs[0];
    assertEquals(18, oldMan.tileRow);
    assertEquals(13, oldMan.tileCol);
    // The end of his talk sets flags[1] to 1, and the second talk below is then started from under
    // his new tile.
    assertEquals("the end row's flag", 1, GameCanvas.instance.flags[1]);
    FieldPlay.walkToCol(FieldPlay.RIGHT, 13); // under him again, in the circle round his new place
    Device.key(FieldPlay.SELECT);
    // The second talk is paged until flags[4] reaches 1, and the learnt skill then shows as 1 in
    // skillSlots[2][1].
    FieldPlay.pressUntil(FieldPlay.SELECT, "the lesson's end", 20, () -> GameCanvas.instance.flags[4] == 1);
    assertEquals("太玄功 learnt", 1, BattleScreen.skillSlots[2][1]);
  }

  @Test
  public void b_theChestOpensGivesItsItemKeepsItsStateAndTheScriptShowsTheBagMenuWhichClosesItself() throws Exception {
    FieldPlay.walkToRow(FieldPlay.DOWN, 23);
    FieldPlay.walkToCol(FieldPlay.LEFT, 6); // (23,6): above chest 0 at (24,6)
    Device.key(FieldPlay.SELECT);
    // Bit 0 of thingsState[5] marks the chest as open, and the count of item 4001 goes to 1.
    Device.waitFor("the chest open", 5, () -> (GameCanvas.instance.thingsState[5] & 1) == 1);
    assertEquals(1, GameCanvas.instance.things[0].getMode());
    assertEquals(1, DataTables.itemCount((short) 4001));
    FieldPlay.pressUntil(FieldPlay.SELECT, "the bag menu", 20, () -> GameMenuScreen.active);
    Device.key(FieldPlay.RIGHT_SOFT);
    assertFalse(GameMenuScreen.active);
    Device.key(FieldPlay.SELECT); // an open chest gives nothing more
    // This leaves time for a script to start, if the chest were to run one again.
    Thread.sleep(300);
    assertFalse(GameCanvas.instance.inScript);
    assertEquals(1, DataTables.itemCount((short) 4001));
  }

  @Test
  public void c_crossingTheGapDingDangJoinsThePartyAndTheStatusMenuOpensAndCloses() throws Exception {
    // Going right to column 12, up to row 13, right to column 16, then up to row 11 leads through
    // the gap to the join script.
    FieldPlay.walkToCol(FieldPlay.RIGHT, 12);
    FieldPlay.walkToRow(FieldPlay.UP, 13);
    FieldPlay.walkToCol(FieldPlay.RIGHT, 16);
    FieldPlay.walkToRow(FieldPlay.UP, 11);
    Device.waitFor("her dialog", 5, () -> dialogBy("丁当"));
    FieldPlay.pressUntil(FieldPlay.SELECT, "the status menu", 20, () -> GameMenuScreen.active);
    assertEquals(2, GameCanvas.players.length);
    // The new party member's stateId is 2, and flags[0] moves from 1 to 2 at the join's end,
    // within 2 seconds.
    assertEquals(2, GameCanvas.players[1].stateId);
    Device.waitFor("the join's end row: flags[0] = 2", 2, () -> GameCanvas.instance.flags[0] == 2);
    Device.key(FieldPlay.RIGHT_SOFT);
    assertFalse(GameMenuScreen.active);
  }

  @Test
  public void d_theExitLoadsStage8AtItsArrivalTileAndStage8sExitLeadsBack() throws Exception {
    // From row 13, walking right out of stage 7 loads stage 8 at (8,1) facing direction 1, and
    // walking left there returns the hero to (13,22) facing direction 3.
    FieldPlay.walkToRow(FieldPlay.DOWN, 13);
    FieldPlay.holdUntil(FieldPlay.RIGHT, "stage 8", 10, () -> GameCanvas.stageId == 8);
    Device.waitFor("stage 8 loaded", 10, () -> GameCanvas.getState() == 7);
    assertEquals(8, GameCanvas.hero.tileRow);
    assertEquals(1, GameCanvas.hero.tileCol);
    assertEquals(1, GameCanvas.hero.getDirection());
    FieldPlay.holdUntil(FieldPlay.LEFT, "stage 7", 10, () -> GameCanvas.stageId == 7);
    Device.waitFor("stage 7 loaded", 10, () -> GameCanvas.getState() == 7);
    assertEquals(13, GameCanvas.hero.tileRow);
    assertEquals(22, GameCanvas.hero.tileCol);
    assertEquals(3, GameCanvas.hero.getDirection());
  }

  @Test
  public void e_stage8sLastScriptSetsFlag0To66AndTheEndingRunsToTheTitle() throws Exception {
    FieldPlay.holdUntil(FieldPlay.RIGHT, "stage 8", 10, () -> GameCanvas.stageId == 8);
    Device.waitFor("stage 8 loaded", 10, () -> GameCanvas.getState() == 7);
    FieldPlay.holdUntil(FieldPlay.RIGHT, "the ending script", 10, () -> GameCanvas.instance.inScript);
    // The ending script is paged until flags[0] is 66, with the party down to one. The states then
    // run 14, 27, 24 and back to the title at 6, where flags[0] reads 0 again.
    FieldPlay.pressUntil(FieldPlay.SELECT, "flags[0] = 66", 20, () -> GameCanvas.instance.flags[0] == 66);
    assertEquals("丁当 left", 1, GameCanvas.players.length);
    Device.waitFor("the story text (14)", 10, () -> GameCanvas.getState() == 14);
    FieldPlay.pressUntil(FieldPlay.SELECT, "我是谁？ (27)", 20, () -> GameCanvas.getState() == 27);
    FieldPlay.pressUntil(FieldPlay.SELECT, "the credits (24)", 20, () -> GameCanvas.getState() == 24);
    FieldPlay.holdUntil(FieldPlay.SELECT, "the title (6)", 60, () -> GameCanvas.getState() == 6);
    assertEquals(0, GameCanvas.instance.flags[0]);
  }
}
