/*
 * Plays one game on stage 7 from the title through the field. Each test starts where the one
 * before left the hero, so the name-ascending method order is required: a_ leaves him on (24,10),
 * b_ moves him to column 6 of row 26, and d_ moves him to column 17. The tests cover turning,
 * walking and blocking, the camera follow, the world map panel, a wandering NPC, path length, and
 * where tiles are drawn when the camera sits left of the map.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Jobs 3, 4 and 8 on the shipped stage 7: new game, walking the field, the world map, the wanderer, the paths and the
 * tiles' places. One game, in order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FieldNewGameTest {
  @Test
  public void a_newGameLoadsRunsThePrologueAndTheOpeningAndLeavesTheHeroOnStage7sStartTile() throws Exception {
    Device.startToTitle();
    Device.key(FieldPlay.SELECT);
    Device.waitFor("the loading bar (9)", 5, () -> GameCanvas.getState() == 9);
    Device.waitFor("the field (7)", 20, () -> GameCanvas.getState() == 7);
    // The prologue runs while the private loading flag is true, and holding 5 runs it to its end.
    assertTrue("the prologue scrolls first", (Boolean) FieldPlay.get("loading"));
    FieldPlay.holdUntil(FieldPlay.SELECT, "the prologue's end", 40, () -> !(Boolean) FieldPlay.get("loading"));
    Device.waitFor("the opening script", 5, () -> GameCanvas.instance.inScript);
    // The opening's pages are pressed through only after the black-out has cleared.
    Device.waitFor("the wave in", 5, () -> !GameCanvas.instance.blackOut);
    FieldPlay.pressUntil(FieldPlay.SELECT, "the opening's end", 30, () -> !GameCanvas.instance.inScript);
    assertEquals(7, GameCanvas.stageId);
    assertEquals(24, GameCanvas.hero.tileRow);
    assertEquals(10, GameCanvas.hero.tileCol);
    assertEquals("the opening's end row", 1, GameCanvas.instance.flags[0]);
    assertEquals("letterbox gone", 0, GameCanvas.instance.letterboxHeight);
  }

  @Test
  public void b_theHeroTurnsThenWalksWallsBlockTheCameraFollowsNpcsStandAndTheEnemyPatrols() throws Exception {
    Actor oldMan = GameCanvas.instance.npcs[0];
    int oldManX = oldMan.pixelX;
    Fighter enemy = GameCanvas.instance.enemies[0];
    // The old man's x and the enemy's position are taken now, to show later that the NPC stood
    // still while the enemy moved.
    int enemyX = enemy.pixelX, enemyY = enemy.pixelY;
    Device.key(FieldPlay.DOWN);
    // The first press only turns the hero to face down (direction 2), so his row stays 24.
    assertEquals("the first press turns", 2, GameCanvas.hero.getDirection());
    assertEquals(24, GameCanvas.hero.tileRow);
    FieldPlay.walkUntilBlocked(FieldPlay.DOWN);
    assertEquals("the wall on row 27 stops him", 26, GameCanvas.hero.tileRow);
    // This is the camera x before the walk left, and it must shrink as he moves.
    int cameraX = TileMap.cameraX;
    FieldPlay.walkToCol(FieldPlay.LEFT, 6);
    assertEquals(26, GameCanvas.hero.tileRow);
    assertTrue("the camera follows him left", TileMap.cameraX < cameraX);
    assertEquals(oldManX, oldMan.pixelX);
    Device.waitFor("the enemy patrolling", 10, () -> enemy.pixelX != enemyX || enemy.pixelY != enemyY);
  }

  @Test
  public void c_poundOpensTheWorldMapArrowsScrollItPoundOrTheRightSoftKeyClosesIt() throws Exception {
    Device.key(FieldPlay.POUND);
    assertTrue((Boolean) FieldPlay.get("showPanel"));
    int scrollX = TileMap.getInstance().scrollX;
    FieldPlay.holdUntil(FieldPlay.RIGHT, "the map scrolled", 5, () -> TileMap.getInstance().scrollX > scrollX);
    // He is still on column 6, where b_ left him, so the arrows scroll the map and not the hero.
    assertEquals("the hero stays", 6, GameCanvas.hero.tileCol);
    Device.key(FieldPlay.POUND);
    assertFalse((Boolean) FieldPlay.get("showPanel"));
    Device.key(FieldPlay.POUND);
    assertTrue((Boolean) FieldPlay.get("showPanel"));
    // The right soft key closes the panel, and the check below shows that it does not go on to
    // open the role menu.
    Device.key(FieldPlay.RIGHT_SOFT);
    assertFalse((Boolean) FieldPlay.get("showPanel"));
    assertFalse("and no role menu", GameMenuScreen.roleMenuOpen);
  }

  /** The wanderer (NPC type 101) is drawn at the cell where it pauses. */
  static boolean drawnPausedAt(Actor walker, int col) {
    // This is the walker's screen point: its pixel position minus the camera, 7 pixels above its
    // foot point. It counts only while the walker is paused (subState 1) on the wanted column and
    // that point shows the colour C8A040, with alpha masked off.
    int x = walker.pixelX - TileMap.cameraX, y = walker.pixelY - TileMap.cameraY - 7;
    return walker.subState == 1 && walker.tileCol == col && (Device.screen().getRGB(x, y) & 0xFFFFFF) == 0xC8A040;
  }

  @Test
  public void d_theWandererWalksBetweenItsTwoCellsAndPausesAtEach() throws Exception {
    FieldPlay.walkToCol(FieldPlay.RIGHT, 17); // row 26: its row 21 in sight
    Actor walker = GameCanvas.instance.npcs[3];
    Device.waitFor("the wanderer at its first cell (21,15)", 20, () -> drawnPausedAt(walker, 15));
    Device.waitFor("the wanderer at its second cell (21,21)", 20, () -> drawnPausedAt(walker, 21));
    assertEquals(21, walker.tileRow);
  }

  @Test
  public void e_aPathAroundTheWallsIsTheShortest() throws Exception {
    // The message counts 8 steps, and the length checked is 9, one entry more than the steps.
    assertEquals("(14,9) to (10,11): 8 steps", 9, new PathFinder().findPath(14, 9, 10, 11).length);
  }

  @Test
  public void f_whenTheCameraIsLeftOfTheMapAsOnAMapNarrowerThanTheScreenTheTilesStandWhereItPutsThem() throws Exception {
    Device.key(FieldPlay.RIGHT_SOFT);                 // the role menu: the field neither moves nor is drawn meanwhile
    Device.waitFor("the role menu", 5, () -> GameMenuScreen.roleMenuOpen);
    int cameraX = TileMap.cameraX;
    // With cameraX at -48, map column 0 starts 48 pixels into the screen.
    TileMap.cameraX = -48;                            // a map of 8 columns: 8 * 24 - 240
    Image view = Image.createImage(240, 320);
    int[] column = new int[320];
    Graphics g = view.getGraphics();
    g.setColor(0x123456);
    g.fillRect(0, 0, 240, 320);
    TileMap.getInstance().draw(g);
    // The real camera is restored before the role menu closes and the field is drawn again.
    TileMap.cameraX = cameraX;
    Device.key(FieldPlay.RIGHT_SOFT);
    view.getRGB(column, 0, 1, 10, 0, 1, 320);         // left of column 0: nothing but the snow
    for (int px : column) assertTrue(Integer.toHexString(px), px == 0xFF123456 || px == 0xFFFFFFFF);
    view.getRGB(column, 0, 1, 50, 0, 1, 320);         // column 0, from x 48
    assertNotEquals(0xFF123456, column[160]);
  }
}
