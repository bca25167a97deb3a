import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 9: a battle on stage 7 — the field enemy touched, the tutorial battle fought to a win, back to the field. */
public class BattleWonTest {
  static final int FIRE = -5, UP = -1, RIGHT = -4;

  /** Holds an arrow key until the hero reaches the middle of the given tile row (UP) or column (RIGHT). */
  static void walk(int key, int tile) throws Exception {
    int middle = tile * 24 + 12;
    FieldPlay.holdUntil(key, "the hero at tile " + tile, 20, () -> GameCanvas.battleState > 0 || GameCanvas.instance.inScript
        || (key == UP ? GameCanvas.hero.pixelY <= middle : GameCanvas.hero.pixelX >= middle));
  }

  /** Lets a running story script (its dialogs, popups, script menus) end, pressing 5 / the right soft key. */
  static void settle() throws Exception {
    for (int i = 0; i < 60 && (GameCanvas.instance.inScript || GameMenuScreen.active); i++)
      Device.key(GameMenuScreen.active ? FieldPlay.RIGHT_SOFT : FIRE);
  }

  /** New game, the opening, 丁当 joins at the gap of the wall, then north to the field enemy: the battle (state 5). */
  static void toBattle() throws Exception {
    FieldPlay.newGame();
    FieldPlay.walkToCol(FieldPlay.LEFT, 7); // beside chest 0: its 金创药
    Device.key(FieldPlay.SELECT);
    FieldPlay.pressUntil(FieldPlay.SELECT, "the bag menu", 20, () -> GameMenuScreen.active);
    Device.key(FieldPlay.RIGHT_SOFT);
    FieldPlay.walkToCol(FieldPlay.RIGHT, 12);
    FieldPlay.walkToRow(FieldPlay.UP, 13);
    FieldPlay.walkToCol(FieldPlay.RIGHT, 16);
    walk(UP, 11);
    Device.waitFor("the join script", 5, () -> GameCanvas.instance.inScript);
    settle();
    assertEquals("丁当 has joined", 2, GameCanvas.players.length);
    walk(UP, 5);
    walk(RIGHT, 21);
    Device.waitFor("the battle", 30, () -> GameCanvas.battleState == 5);
    assertEquals(2, BattleScreen.actors.length);
  }

  /** Answers the first battle's tutorial prompts, as a player does. */
  static void answerPrompts() throws Exception {
    switch (BattleScreen.getState()) {
      case 21: Device.key('6'); Device.key('5'); break;          // "按4、6键前后移动", "按5键普通攻击"
      case 22:                                                   // "按2键发动丁不四武功", "按1键发动主角武功"
        if (BattleScreen.enemyHintOn) Device.key('2');
        if (BattleScreen.skillHintOn) Device.key('1');
        break;
      case 13: if (BattleScreen.extraHintOn) Device.key(UP); break; // "按方向键或对应的数字键，发动队伍心法"
      default: break;
    }
  }

  @Test
  public void touchingTheFieldEnemyStartsABattleThatIsWonWithExpMoneyDropsAndALevelUp() throws Exception {
    toBattle();
    int level = GameCanvas.hero.level, money = DataTables.coins, items = DataTables.itemCount((short) 4001);
    long end = System.currentTimeMillis() + 120000;
    while (BattleScreen.getState() != 1 && BattleScreen.getState() != 20 && System.currentTimeMillis() < end) {
      answerPrompts();
      if (BattleScreen.getState() == 13) Device.key(UP); // the rage ultimate
      if (BattleScreen.getState() == 22) Device.hold('5', 400); // the hint waits for the gauge: the battle goes on
      if (BattleScreen.getState() == 0) {
        Fighter target = BattleScreen.actors[BattleScreen.targetIndex];
        if (target.bonusPoints - GameCanvas.hero.bonusPoints > 50) Device.hold('6', 300);
        if (BattleScreen.skillLevel > 0) Device.key('1'); // the hero's skill, when its gauge allows
        if (GameCanvas.hero.hp < 60 && DataTables.itemCount((short) 4001) > 0) { // the item menu: 金创药 on the hero
          int hp = GameCanvas.hero.hp;
          Device.key(FieldPlay.RIGHT_SOFT);
          Device.key('5');
          Device.key('5');
          Device.key(FieldPlay.RIGHT_SOFT);
          assertTrue("金创药 heals", GameCanvas.hero.hp > hp);
          items--;
        }
        Device.hold('5', 400); // held: one attack after the other
      }
      Thread.sleep(40); // not a busy loop: one the JIT compiles may read the battle's state once and never again
    }
    Device.waitFor("the results", 30, () -> BattleScreen.getState() == 20);
    Thread.sleep(2000); // the panels slide in
    Device.key('5');
    Device.waitFor("the field", 10, () -> GameCanvas.battleState == 0 && GameCanvas.getState() == 7);

    assertEquals("a level up (60 exp, 50 to the next level)", level + 1, GameCanvas.hero.level);
    assertEquals(GameCanvas.hero.calcMaxHp(), GameCanvas.hero.hp);
    assertTrue("the dropped money", DataTables.coins >= money + 15);
    assertTrue("雪山弟子's sure drop 金创药", DataTables.itemCount((short) 4001) >= items + 1);
    assertFalse("the field enemy is gone", GameCanvas.instance.enemies[0].isPresent);
  }
}
