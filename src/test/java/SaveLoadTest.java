import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

/**
 * Job 13: save from the pause menu on stage 7, then load it from the pause menu and from the title's 读取记录; with it
 * job 6's door and lever, whose states the save keeps.
 */
public class SaveLoadTest {
  /** What a load must bring back: stage, hero tile and facing, party and stats, flags, things, bag, money. */
  static String state() {
    // The whole state is compared as one string, so any difference shows in the failure message.
    StringBuilder s = new StringBuilder();
    s.append("stage ").append(GameCanvas.stageId).append(" hero ").append(GameCanvas.hero.tileRow).append(',')
        .append(GameCanvas.hero.tileCol).append(" facing ").append(GameCanvas.hero.getDirection());
    for (Fighter2 f : GameCanvas.players)
      s.append(" | member ").append(f.stateId).append(" level ").append(f.level).append(" hp ").append(f.hp)
          .append(" sp ").append(f.hitCount).append(" exp ").append(f.expGained)
          .append(" equip ").append(Arrays.toString(f.equipment));
    s.append(" | flags ").append(Arrays.toString(GameCanvas.instance.flags));
    s.append(" things ").append(Arrays.toString(GameCanvas.instance.thingsState));
    s.append(" bag ").append(Arrays.deepToString(DataTables.bagSlots));
    s.append(" money ").append(DataTables.coins);
    return s.toString();
  }

  /**
   * A thing is found by stateId as its type and frameCounterB as its id.
   */
  static ScriptedSprite thing(int type, int id) {
    for (ScriptedSprite t : GameCanvas.instance.things)
      if (t.stateId == type && t.frameCounterB == id) return t;
    throw new AssertionError("no thing " + type + "/" + id);
  }

  /** The door in the wall of row 20 open (its cell passable), the lever turned on, the chest open. */
  static void thingsKept() {
    assertEquals("the door stays open", 3, thing(1, 0).getMode());
    assertTrue(TileMap.getInstance().isPassable(20, 4));
    assertEquals("the lever stays turned", 3, thing(7, 0).getMode());
    assertEquals("the opened chest stays open", 1, thing(5, 0).getMode());
  }

  /** Changes what the save holds, apart from the hero's tile and facing (walked away before each load). */
  static void spoil() {
    // Each value spoil changes is part of state(), so a load that skips any of them fails the
    // comparison.
    DataTables.coins = 5;
    GameCanvas.players[1].hp = 1;
    GameCanvas.instance.flags[4] = 9;
    Arrays.fill(GameCanvas.instance.thingsState, 0);
    DataTables.getInstance().removeItem((short) 4001, (short) 1);
  }

  static void loaded() throws InterruptedException {
    Device.waitFor("the load (9)", 5, () -> GameCanvas.getState() == 9);
    // Waits for saveAction 0 as well as for the field state.
    Device.waitFor("the field (7)", 20, () -> GameCanvas.getState() == 7 && GameCanvas.instance.saveAction == 0);
  }

  @Test
  public void aSaveOnStage7IsBroughtBackByALoadFromThePauseMenuAndFromTheTitlesList() throws Exception {
    FieldPlay.newGame();
    // All five slots must be empty, so the test needs a fresh store.
    for (int i = 0; i < 5; i++) assertEquals("空", GameCanvas.saveNames[i]);
    FieldPlay.walkToRow(FieldPlay.UP, 21);
    FieldPlay.walkToCol(FieldPlay.LEFT, 4); // under the door at (20,4)
    // The closed door blocks its cell until it is opened.
    assertFalse(TileMap.getInstance().isPassable(20, 4));
    Device.key(FieldPlay.SELECT);
    Device.waitFor("the door open", 5, () -> thing(1, 0).getMode() == 3);
    FieldPlay.walkToRow(FieldPlay.UP, 17); // through it, under the lever at (16,4)
    Device.key(FieldPlay.SELECT);
    Device.waitFor("the lever turned", 5, () -> thing(7, 0).getMode() == 3);
    FieldPlay.walkToRow(FieldPlay.DOWN, 23);
    FieldPlay.walkToCol(FieldPlay.RIGHT, 6);
    Device.key(FieldPlay.SELECT); // the chest below him: 金创药 into the bag
    FieldPlay.pressUntil(FieldPlay.SELECT, "the bag menu", 15, () -> GameMenuScreen.active);
    Device.key(FieldPlay.RIGHT_SOFT);
    FieldPlay.walkToCol(FieldPlay.RIGHT, 12);
    FieldPlay.walkToRow(FieldPlay.UP, 12);
    FieldPlay.walkToCol(FieldPlay.RIGHT, 16);
    FieldPlay.holdUntil(FieldPlay.UP, "the join script", 5, () -> GameCanvas.instance.inScript);
    FieldPlay.pressUntil(FieldPlay.SELECT, "the meridian menu", 20, () -> GameMenuScreen.active);
    Device.key(FieldPlay.RIGHT_SOFT);
    Device.waitFor("the script's end", 5, () -> !GameCanvas.instance.inScript);
    // Facing is saved, so it is set to a known direction before saving.
    Device.key(FieldPlay.DOWN); // face down
    // Values that the play cannot give, so only a load can restore them.
    GameCanvas.players[1].hp = 33;
    DataTables.coins = 77;
    assertEquals(2, GameCanvas.players.length);
    thingsKept();

    Device.key(FieldPlay.LEFT_SOFT);
    Device.key(FieldPlay.DOWN);
    Device.key(FieldPlay.SELECT); // 保存 → confirm
    // 保存 asks for confirmation; the left soft key confirms and closes the menu.
    Device.key(FieldPlay.LEFT_SOFT);
    assertFalse(GameCanvas.paused);
    // Slot 0's name becomes the save's date and time.
    assertTrue(GameCanvas.saveNames[0], GameCanvas.saveNames[0].matches("\\d{4}/\\d\\d/\\d\\d \\d\\d:\\d\\d"));
    String saved = state();

    // Walking away makes the hero's tile and facing differ from the saved ones too.
    FieldPlay.walkToRow(FieldPlay.DOWN, 13);
    spoil();
    Device.key(FieldPlay.LEFT_SOFT);
    Device.key(FieldPlay.DOWN);
    Device.key(FieldPlay.DOWN);
    // Two DOWNs from 0 reach 读取.
    Device.key(FieldPlay.SELECT); // 读取: the list
    Device.key(FieldPlay.DOWN);
    Device.key(FieldPlay.SELECT); // an empty slot loads nothing
    // The list stays open after 5 on an empty slot.
    assertTrue((Boolean) FieldPlay.get("showSaveMenu"));
    Device.key(FieldPlay.UP);
    Device.key(FieldPlay.SELECT);
    loaded();
    assertEquals(saved, state());
    thingsKept();

    FieldPlay.walkToRow(FieldPlay.DOWN, 13);
    spoil();
    Device.key(FieldPlay.LEFT_SOFT);
    // UP from 0 wraps to the last item.
    Device.key(FieldPlay.UP); // 回主菜单
    Device.key(FieldPlay.SELECT);
    Device.key(FieldPlay.LEFT_SOFT);
    assertEquals(6, GameCanvas.getState());
    assertEquals("the title's cursor on 读取记录", 1, GameCanvas.menuCursor);
    Device.key(FieldPlay.SELECT);
    assertEquals(23, GameCanvas.getState());
    // Only slot 0 holds the save.
    for (int i = 1; i < 5; i++) assertEquals("空", GameCanvas.saveNames[i]);
    Device.key(FieldPlay.SELECT);
    loaded();
    assertEquals(saved, state());
    thingsKept();
  }
}
