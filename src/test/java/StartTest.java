import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {
  /** True when the row band [y0, y1) of the screen holds light grey to white pixels (the menu item's text). */
  static boolean whiteTextIn(int y0, int y1) {
    java.awt.image.BufferedImage screen = Device.screen();
    for (int y = y0; y < y1; y++)
      for (int x = 60; x < 180; x++)
        if ((screen.getRGB(x, y) & 0x808080) == 0x808080) return true;
    return false;
  }

  @Test
  public void soundPromptSplashAndLoadingLeadToTheTitleMenuWithItsFirstItem() throws Exception {
    Device.start("GameMidlet");
    Device.waitFor("the sound prompt (51)", 20, () -> GameCanvas.getState() == 51);
    Device.key(-6); // left soft key: sound off
    Device.waitFor("the publisher splash (50)", 5, () -> GameCanvas.getState() == 50);
    Device.waitFor("the loading bar (15)", 20, () -> GameCanvas.getState() == 15);
    Device.waitFor("the title menu (6)", 30, () -> GameCanvas.getState() == 6);
    // The first item's text row starts three line heights above the bottom, 15 pixels down. For
    // example, a 320-pixel screen with 20-pixel lines gives rows 275 to 294.
    int itemY = GameCanvas.screenHeight - GameCanvas.lineHeight * 3 + 15;
    Device.waitFor("the first item drawn", 10, () -> whiteTextIn(itemY, itemY + GameCanvas.lineHeight));
    assertEquals(0, GameCanvas.menuCursor);
    // Choosing sound off at the prompt leaves the volume at 0.
    assertEquals(0, MusicPlayer.volumeLevel);
  }
}
