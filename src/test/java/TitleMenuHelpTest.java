import static org.junit.Assert.assertFalse;

import java.util.Arrays;

import org.junit.Test;

public class TitleMenuHelpTest {
  /** The screen's pixels once two looks 40 ms apart agree (a whole frame). */
  static int[] screen() throws InterruptedException {
    int[][] looks = new int[2][];
    // Each poll moves the previous look into looks[0]. The first poll compares against null, so it
    // never passes.
    Device.waitFor("a still screen", 2, () -> {
      looks[0] = looks[1];
      // Only the 240 by 320 area from the origin is read and compared.
      looks[1] = Device.screen().getRGB(0, 0, 240, 320, null, 0, 240);
      return Arrays.equals(looks[0], looks[1]);
    });
    return looks[1];
  }

  /** Presses a key and returns the screen once it shows something other than before. */
  static int[] keyToNew(int keyCode, int[] before) throws InterruptedException {
    Device.key(keyCode);
    // Any screen that differs from the earlier one passes, even a half-drawn frame. screen() then
    // waits for it to settle.
    Device.waitFor("the screen to change", 2, () -> !Arrays.equals(Device.screen().getRGB(0, 0, 240, 320, null, 0, 240), before));
    return screen();
  }

  /** Presses a key and waits until the screen is the given one again. */
  static void keyToSame(int keyCode, int[] expected) throws InterruptedException {
    Device.key(keyCode);
    Device.waitFor("the earlier screen", 2, () -> Arrays.equals(Device.screen().getRGB(0, 0, 240, 320, null, 0, 240), expected));
  }

  @Test
  public void helpSwitchesThreeTabsAndScrollsAndAboutScrollsTheRightSoftKeyGoingBack() throws Exception {
    Device.startToTitle();
    while (GameCanvas.menuCursor != 4) Device.key('8');
    Device.key('5'); // 游戏帮助
    Device.waitFor("help (11)", 2, () -> GameCanvas.getState() == 11);
    int[] tab0 = screen();
    // The '6' key moves to the next tab. Each tab must look different from the one before.
    int[] tab1 = keyToNew('6', tab0);
    int[] tab2 = keyToNew('6', tab1);
    assertFalse(Arrays.equals(tab2, tab0));
    keyToSame('6', tab0); // three tabs, then the first again
    keyToSame('4', tab2);
    int[] down = keyToNew('8', tab2); // the key list scrolls
    keyToSame('2', tab2);
    // Up from the top wraps to the last page, which must differ from one step down.
    int[] last = keyToNew('2', tab2); // above the top: the last page
    assertFalse(Arrays.equals(last, down));
    keyToSame('8', tab2); // below the bottom: the top
    Device.key(-7);
    Device.waitFor("the title menu (6)", 2, () -> GameCanvas.getState() == 6);

    // One step down from 游戏帮助 (item 4) is 关于.
    Device.key('8');
    Device.key('5'); // 关于
    Device.waitFor("about (12)", 2, () -> GameCanvas.getState() == 12);
    int[] about = screen();
    keyToNew('8', about);
    keyToSame('2', about);
    Device.key(-7);
    Device.waitFor("the title menu (6)", 2, () -> GameCanvas.getState() == 6);
  }
}
