import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 9: the tutorial battle on stage 7 lost — the hero stands and falls, the defeat text, back to the title. */
public class BattleLostTest {
  @Test
  public void aHeroThatFallsLosesTheBattleSeesTheDefeatTextAndReturnsToTheTitle() throws Exception {
    BattleWonTest.toBattle();
    boolean defeatText = false;
    long end = System.currentTimeMillis() + 180000;
    while (GameCanvas.getState() == 7 && System.currentTimeMillis() < end) {
      BattleWonTest.answerPrompts(); // the tutorial's prompts; otherwise the hero stands where he is
      if (BattleScreen.getState() == 2 && BattleScreen.phase == 6) defeatText = true; // "战斗失败！大侠请重新来过！"
      Thread.sleep(40);
    }
    assertTrue("the defeat text was shown", defeatText);
    assertEquals("the title menu", 6, GameCanvas.getState());
    assertEquals(0, GameCanvas.battleState);
    assertNull("the game was left", GameCanvas.hero);
  }
}
