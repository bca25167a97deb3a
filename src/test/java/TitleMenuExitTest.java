import static org.junit.Assert.assertEquals;

import java.util.List;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class TitleMenuExitTest {
  @Test
  public void exitMenuGoesBackOnTheLeftSoftKeyAndItsConfirmEndsTheMidlet() throws Exception {
    // The listener is added before the start so any URL request made while the MIDlet runs is
    // caught.
    List<String> urls = TitleMenuMoreGamesTest.platformRequests();
    Device.startToTitle();
    MIDlet game = MIDletBridge.getCurrentMIDlet();
    Device.key('2'); // up from the first item: the last, 退出游戏
    Device.waitFor("退出游戏", 2, () -> GameCanvas.menuCursor == 6);
    Device.key('5');
    Device.waitFor("the exit menu (52)", 2, () -> GameCanvas.getState() == 52);
    Device.key(-6); // left soft key: back to the title menu
    Device.waitFor("the title menu (6)", 2, () -> GameCanvas.getState() == 6);
    Device.key('5');
    Device.waitFor("the exit menu (52)", 2, () -> GameCanvas.getState() == 52);
    // The right soft key in the exit menu opens the confirm.
    Device.key(-7);
    Device.waitFor("the exit confirm (53)", 2, () -> GameCanvas.getState() == 53);
    Device.key(-7); // right soft key: end without the portal
    TitleMenuMoreGamesTest.waitForTheEnd(game);
    // Gives a late URL request time to be reported before checking that none was made.
    Thread.sleep(300);
    assertEquals(0, urls.size());
  }
}
