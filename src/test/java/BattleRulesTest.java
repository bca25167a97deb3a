import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.Before;
import org.junit.Test;

/** The rules the battle (job 9) rests on: damage, exp and the level-up, the drop table — on tables set here. */
public class BattleRulesTest {
  Fighter2 hero;
  Fighter wolf;

  @Before
  public void tables() {
    // rolePro: -, exp per level, exp base, hp, hp, mp, mp, attack/level, attack base, defence/level, defence base, crit
    DataTables.rolePro = new short[] {0, 20, 30, 5, 20, 5, 50, 2, 20, 1, 20, 15, 10};
    DataTables.teamPro = new short[][] {{2, 60}};
    // enemyPro: id, hp, hp, attack/level, attack base, defence/level, defence base, crit x10, crit %, drop table, .. exp, 修为
    DataTables.enemyPro = new short[][] {{51, 10, 370, 2, 14, 0, 12, 15, 5, 1, 0, 1, 4, 25, 30, 12, 1, 0, 0, 11}};
    DataTables.skillStats = new short[][] {{0, 150, 1, 0, 0, 10, 60}, {11, 120, 0, 0, 0, 10, 40}};
    DataTables.ultimateStats = new short[][] {{20, 150, 100, 0}, {27, -1, 100, 0}};
    DataTables.bonusTable = new short[3][10];
    hero = new Fighter2();
    hero.stateId = 0;
    hero.level = 20;                                   // attack 2*20+20 = 60, defence 1*20+20 = 40
    hero.hp = 1;
    GameCanvas.players = new Fighter2[] {hero};
    GameCanvas.hero = hero;
    wolf = new Fighter();
    wolf.stateId = 51;
    wolf.level = 23;                                   // attack 2*23+14 = 60, defence 0*23+12 = 12
    BattleScreen.actors = new Fighter[] {wolf};
    BattleScreen.firstRun = false;
  }

  @Test
  public void skillAndUltimateHitsAreAttackTimesPowerLessDefenceAndAtLeastOne() {
    BattleScreen.selectedSkill = 0;                    // the hero's skill 0: power 150 %
    assertEquals(60 * 150 / 100 - 12, hero.calcHit((short) 0, (short) 0, 0));
    BattleScreen.chosenSkill = 20;                     // ultimate 20: scale 150 %
    assertEquals(60 * 150 / 100 - 12, hero.calcSkillHit((short) 0, (short) 0, 0));
    BattleScreen.chosenSkill = 27;                     // scale < 0: the hero's step table, step 0 = attack x 200 %
    assertEquals(60 * 200 / 100 - 12, hero.calcSkillHit((short) 0, (short) 0, 0));
    DataTables.enemyPro[0][6] = 500;                   // a defence above the blow
    assertEquals(1, hero.calcHit((short) 0, (short) 0, 0));
    assertEquals(1, hero.calcSkillHit((short) 0, (short) 0, 0));
  }

  @Test
  public void anEnemySkillHitsForAttackTimesPowerLessArmourPlusUpToThreeAndTheFirstBattleForThirtyOdd() {
    for (int i = 0; i < 40; i++) {                     // skill 11: power 120 %; the hero's armour 40; a roll of 0..3
      int damage = wolf.calcDamage((short) 0, (short) 0, 0);
      assertTrue("damage " + damage, damage >= 60 * 120 / 100 - 40 && damage <= 60 * 120 / 100 - 40 + 3);
    }
    BattleScreen.firstRun = true;                      // the tutorial battle: fixed 30..39
    for (int i = 0; i < 40; i++) {
      int damage = wolf.calcDamage((short) 0, (short) 0, 0);
      assertTrue("damage " + damage, damage >= 30 && damage <= 39);
    }
  }

  @Test
  public void aWinGivesTheEnemiesExpLessWhenTheHeroIsAboveThemAndLevelsUpOnTheExpToTheNextLevel() throws Exception {
    Method exp = BattleScreen.class.getDeclaredMethod("calcTotalExp");
    exp.setAccessible(true);
    BattleScreen screen = BattleScreen.getInstance();
    assertEquals(30, exp.invoke(screen));              // enemyPro[14]
    hero.level = 26;
    assertEquals(30 * 7 / 10, exp.invoke(screen));     // 3 levels above: 70 %
    hero.level = 27;
    assertEquals(30 * 3 / 10, exp.invoke(screen));     // 4 levels above: 30 %
    hero.level = 28;
    assertEquals(1, exp.invoke(screen));               // 5 and more: 1 a head

    hero.level = 20;
    Fighter2 partner = new Fighter2();
    partner.stateId = 2;
    partner.level = 5;
    GameCanvas.players = new Fighter2[] {hero, partner};
    assertEquals((20 - 19) * 20 + 30, hero.getExpNeeded());
    assertEquals(60, partner.getExpNeeded());          // teamPro[1]
    hero.expGained = 50 + 70 + 5;                      // two levels' worth (50 at 20, 70 at 21) and 5 over
    partner.expGained = 59;
    wolf.isEnabled = false;
    BattleScreen.state = 1;                            // the win, its level-up phase, run by BattleScreen.tick
    BattleScreen.phase = 3;
    for (int i = 0; i < 4; i++) screen.tick();
    assertEquals(22, hero.level);
    assertEquals(5, hero.expGained);
    assertEquals(hero.calcMaxHp(), hero.hp);
    assertTrue(hero.canLevelUp);
    assertEquals(5, partner.level);                    // 59 of 60: no level-up
    assertFalse(partner.canLevelUp);
    assertEquals(4, BattleScreen.phase);
  }

  /** 丁当 (type 2) at level 5: hp 10*5+200, attack 3*5+20 = 35, armour 5; random targets (column 21 = 1). */
  static Fighter2 partner() {
    DataTables.teamPro = new short[][] {{2, 60, 10, 200, 0, 0, 3, 20, 0, 0, 5, 10, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0}};
    Fighter2 partner = new Fighter2();
    partner.stateId = 2;
    partner.level = 5;
    partner.isVisible = true;
    partner.isEnabled = true;
    for (int i = 0; i < partner.slashEffects.length; i++) partner.slashEffects[i] = new AnimationPlayer();
    for (int i = 0; i < partner.hitEffects.length; i++) partner.hitEffects[i] = new AnimationPlayer();
    GameCanvas.players = new Fighter2[] {GameCanvas.hero, partner};
    return partner;
  }

  /** A sheet whose first frame has a hit box (cell layer 1), as the frames of a blow have. */
  static CartoonSheet blowSheet() {
    CartoonSheet sheet = new CartoonSheet();
    sheet.cellData = new short[][][][] {{{new short[4], {0, 0, 10, 10}}}};
    sheet.layerIds = new short[][] {{0}};
    sheet.layerFlags = new short[][] {{0}};
    return sheet;
  }

  @Test
  public void aPartnersBlowHitsForItsSkillPowerAndAnEnemysBlowHurtsAPartnerOnceATick() throws Exception {
    Fighter2 partner = partner();
    partner.frameRectA = new int[] {0, 0, 10, 10};
    partner.actState = 8;                              // its melee attack: attack 35 x skill 0's 150 % - defence 12
    wolf.sprite = blowSheet();
    wolf.isEnabled = wolf.isVisible = true;
    wolf.hp = 300;
    Field box = Fighter.class.getDeclaredField("attackBox");
    box.setAccessible(true);
    box.set(wolf, new int[] {0, 0, 10, 10});
    wolf.update();
    assertTrue("hp " + wolf.hp, wolf.hp >= 300 - (35 * 150 / 100 - 12) - 2 && wolf.hp <= 300 - (35 * 150 / 100 - 12));

    partner.hp = 200;                                  // the wolf's blow: attack 60 - the partner's speed 0
    partner.sheet = blowSheet();
    partner.hitRect = new int[] {0, 0, 10, 10};
    partner.playerIndex = 1;
    wolf.hurtBox = new int[] {0, 0, 10, 10};
    DataTables.enemyPro[0][8] = 0;                     // no critical blow
    partner.updateState();
    assertEquals(200 - 60, partner.hp);
  }

  @Test(timeout = 5000)
  public void aPartnerWithRandomTargetsStillPicksOneWhenEveryEnemyIsDown() {
    Fighter2 partner = partner();
    wolf.hp = 0;
    assertEquals(0, partner.findTarget());
  }

  @Test
  public void theDropTableGivesMoneyInItsRangeAndEachItemByItsChance() throws Exception {
    Field drops = BattleScreen.class.getDeclaredField("loot");
    drops.setAccessible(true);
    // diaobao: id, money min, max, (item, chance %) pairs, -1 none
    DataTables.dropData = new short[][] {{1, 5, 15, 4001, 100, 4101, 0, -1, 0}};
    for (int i = 0; i < 20; i++) {
      BattleScreen.getInstance().prepareBattle();
      short[][] got = (short[][]) drops.get(BattleScreen.getInstance());
      assertTrue("money " + got[0][1], got[0][1] >= 5 && got[0][1] <= 15);
      assertEquals(2, got.length);
      assertArrayEquals(new short[] {4001, 1}, got[1]);
    }
    Fighter second = new Fighter();                    // two enemies of one table: the money adds up, the items count up
    second.stateId = 51;
    BattleScreen.actors = new Fighter[] {wolf, second};
    DataTables.dropData[0][2] = 5;
    BattleScreen.getInstance().prepareBattle();
    short[][] got = (short[][]) drops.get(BattleScreen.getInstance());
    assertEquals(10, got[0][1]);
    assertArrayEquals(new short[] {4001, 2}, got[1]);
    DataTables.enemyPro[0][9] = -1;                    // an enemy without a drop table: no money, no items
    BattleScreen.getInstance().prepareBattle();
    assertArrayEquals(new short[][] {{0, 0}}, (short[][]) drops.get(BattleScreen.getInstance()));
  }
}
