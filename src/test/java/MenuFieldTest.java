/*
 * Plays one new game through key presses and reads GameMenuScreen's private static mode by
 * reflection to tell which menu opened. Both tests share that game and run in name order: the
 * first adds one item 4001 to the bag and brings 丁当 into the party, and the second spends that
 * item healing him.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 11 and 10 on the shipped stage 7: the script menus (modes 30, 20), then the role menu. One game, in order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuFieldTest {
  static int mode() throws ReflectiveOperationException {
    Field f = GameMenuScreen.class.getDeclaredField("mode");
    f.setAccessible(true);
    // The value comes back as a Byte, so mode is a static byte; passing null to get works only
    // because the field is static.
    return (Byte) f.get(null);
  }

  @Test
  public void a_theChestScriptOpensTheBagMenuAndTheJoinScriptTheMeridianMenuEachClosedByTheRightSoftKey() throws Exception {
    FieldPlay.newGame();
    FieldPlay.walkToCol(FieldPlay.LEFT, 7);
    Device.key(FieldPlay.SELECT); // the chest beside him gives 金创药; the bag script follows
    FieldPlay.pressUntil(FieldPlay.SELECT, "the bag menu", 15, () -> GameMenuScreen.active);
    assertEquals(30, mode());
    assertEquals(1, DataTables.itemCount((short) 4001));
    Device.key(FieldPlay.RIGHT_SOFT);
    assertFalse(GameMenuScreen.active);
    assertEquals("closing used nothing", 1, DataTables.itemCount((short) 4001));

    FieldPlay.walkToCol(FieldPlay.RIGHT, 12);
    FieldPlay.walkToRow(FieldPlay.UP, 12);
    FieldPlay.walkToCol(FieldPlay.RIGHT, 16); // below the gap, past 丁当
    // holdUntil keeps UP held until the game sets inScript, because the exact step that triggers
    // the join is not counted.
    FieldPlay.holdUntil(FieldPlay.UP, "the join script", 5, () -> GameCanvas.instance.inScript);
    // SELECT is repeated through the script until the menu becomes active, with up to 20 tries.
    FieldPlay.pressUntil(FieldPlay.SELECT, "the meridian menu", 20, () -> GameMenuScreen.active);
    assertEquals(20, mode());
    assertEquals(2, GameMenuScreen.tabCount);
    Device.key(FieldPlay.RIGHT);
    assertEquals("丁当's tab", 1, GameMenuScreen.mainTab);
    Device.key(FieldPlay.RIGHT_SOFT);
    assertFalse(GameMenuScreen.active);
    // The next test starts in the field, so it must not begin before this script has ended.
    Device.waitFor("the script's end", 5, () -> !GameCanvas.instance.inScript);
  }

  @Test
  public void b_theRightSoftKeyOpensTheRoleMenuATabPerMemberAHealingItemHealsTheHurtMemberAndItCloses() throws Exception {
    Fighter2 ding = GameCanvas.players[1];
    // A low HP value makes the heal measurable.
    ding.hp = 20;
    Device.key(FieldPlay.RIGHT_SOFT);
    assertTrue(GameMenuScreen.roleMenuOpen);
    assertEquals(99, mode());
    assertEquals(2, GameMenuScreen.tabCount);
    assertEquals(0, GameMenuScreen.mainTab);
    Device.key(FieldPlay.RIGHT);
    assertEquals(1, GameMenuScreen.mainTab);
    Device.key(FieldPlay.SELECT); // 金创药 on 丁当: 100 HP
    // The heal is 20 + 100 = 120, capped at the member's max HP when that is lower.
    assertEquals(Math.min(120, ding.calcMaxHp()), ding.hp);
    assertEquals(0, DataTables.itemCount((short) 4001));
    Device.key(FieldPlay.RIGHT_SOFT);
    assertFalse(GameMenuScreen.roleMenuOpen);
    // Closing the role menu returns to state 7, the field.
    assertEquals(7, GameCanvas.getState());
  }
}
