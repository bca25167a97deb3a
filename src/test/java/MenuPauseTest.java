import static org.junit.Assert.*;

import org.junit.Test;

/** Job 12 and the pause menu's help (job 14): the left soft key's menu in a script and in the field. */
public class MenuPauseTest {
  static boolean flag(String name) {
    return (Boolean) FieldPlay.get(name);
  }

  @Test
  public void inAScriptSaveAndLoadAreSkippedInTheFieldEachItemOpensAndTheLastGoesBackToTheTitle() throws Exception {
    // The game is started by hand, not with FieldPlay.newGame, because the pause menu is opened
    // during the opening script.
    Device.startToTitle();
    Device.key(FieldPlay.SELECT);
    Device.waitFor("the field (7)", 20, () -> GameCanvas.getState() == 7);
    FieldPlay.holdUntil(FieldPlay.SELECT, "the prologue's end", 40, () -> !flag("loading"));
    Device.waitFor("the opening script", 5, () -> GameCanvas.instance.inScript);
    // in a script each paint clears the keys the game's tick has not yet read: a press can be lost, as on a phone
    FieldPlay.pressUntil(FieldPlay.LEFT_SOFT, "the pause menu", 5, () -> GameCanvas.paused);
    Device.key(FieldPlay.DOWN);
    // A single DOWN from 0 lands on 3: items 1 and 2 are skipped while a script runs.
    assertEquals("保存 and 读取 skipped in a script", 3, GameCanvas.menuCursor);
    Device.key(FieldPlay.UP);
    assertEquals(0, GameCanvas.menuCursor);
    Device.key(FieldPlay.RIGHT_SOFT); // resume
    assertFalse(GameCanvas.paused);
    FieldPlay.pressUntil(FieldPlay.SELECT, "the opening's end", 30, () -> !GameCanvas.instance.inScript);

    Device.key(FieldPlay.LEFT_SOFT);
    // The cursor starts on 0, so 5 resumes at once.
    Device.key(FieldPlay.SELECT); // 返回
    assertFalse(GameCanvas.paused);
    Device.key(FieldPlay.LEFT_SOFT);
    Device.key(FieldPlay.DOWN);
    // In the field nothing is skipped: a single DOWN gives 1.
    assertEquals(1, GameCanvas.menuCursor);
    Device.key(FieldPlay.DOWN);
    Device.key(FieldPlay.DOWN);
    Device.key(FieldPlay.SELECT); // 音量
    assertTrue(GameCanvas.showVolume);
    Device.key(FieldPlay.RIGHT);
    // The volume is at 0 here, so RIGHT gives 1 and LEFT gives 0 again.
    assertEquals(1, MusicPlayer.volumeLevel);
    Device.key(FieldPlay.LEFT);
    assertEquals(0, MusicPlayer.volumeLevel);
    Device.key(FieldPlay.RIGHT_SOFT);
    assertFalse(GameCanvas.showVolume);
    assertTrue(GameCanvas.paused);
    Device.key(FieldPlay.DOWN);
    Device.key(FieldPlay.SELECT); // 帮助
    assertTrue(GameCanvas.showHelp);
    Device.key(FieldPlay.RIGHT);
    assertEquals("the second tab", 1, FieldPlay.get("optionTab"));
    // The right soft key closes a sub-screen back to the pause menu, not to the field.
    Device.key(FieldPlay.RIGHT_SOFT);
    assertFalse(GameCanvas.showHelp);
    assertTrue(GameCanvas.paused);
    Device.key(FieldPlay.DOWN);
    Device.key(FieldPlay.SELECT); // 回主菜单: confirm first
    assertTrue(flag("showOptions"));
    Device.key(FieldPlay.RIGHT_SOFT);
    assertFalse("no: back to the menu", flag("showOptions"));
    assertEquals(7, GameCanvas.getState());
    Device.key(FieldPlay.SELECT);
    // The second 5 shows the confirmation again; the left soft key answers yes, back to the title
    // (6) with no hero.
    Device.key(FieldPlay.LEFT_SOFT);
    assertEquals(6, GameCanvas.getState());
    assertFalse(GameCanvas.paused);
    assertNull(GameCanvas.hero);
  }
}
