import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 9: a battle after the tutorial fled — the hero walks off its left edge and is back on the field. */
public class BattleFleeTest {
  @Test
  public void walkingOffTheLeftEdgeFleesBackToTheFieldWithoutExpAndTheEnemyStays() throws Exception {
    FieldPlay.newGame();
    // the tutorial done, as a later game's save holds it (its prompts and ultimate would hold the battle up)
    BattleScreen.hasIntro = BattleScreen.introVisible = BattleScreen.hintVisible = BattleScreen.dialogOpen = false;
    BattleScreen.skillHintOn = BattleScreen.enemyHintOn = BattleScreen.extraHintOn = false;
    BattleScreen.finished = true;
    FieldPlay.walkToCol(FieldPlay.RIGHT, 16);
    BattleWonTest.walk(BattleWonTest.UP, 5); // through the gap (丁当's join script runs on the way)
    BattleWonTest.settle();
    BattleWonTest.walk(BattleWonTest.UP, 5);
    BattleWonTest.walk(BattleWonTest.RIGHT, 21);
    Device.waitFor("the battle", 30, () -> GameCanvas.battleState == 5);
    int level = GameCanvas.hero.level, exp = GameCanvas.hero.expGained;
    FieldPlay.holdUntil(FieldPlay.LEFT, "the field", 30, () -> GameCanvas.battleState == 0);
    assertEquals(7, GameCanvas.getState());
    assertEquals(level, GameCanvas.hero.level);
    assertEquals(exp, GameCanvas.hero.expGained);
    assertTrue("the field enemy is still there", GameCanvas.instance.enemies[0].isPresent);
  }
}
