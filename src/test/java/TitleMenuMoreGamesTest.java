import static org.junit.Assert.assertEquals;

import java.util.List;
import java.util.Vector;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class TitleMenuMoreGamesTest {
  /** The URLs the MIDlet asks the device to handle (MicroEmulator's headless context reports each as a message). */
  static List<String> platformRequests() {
    List<String> urls = new Vector<>();
    String prefix = "MIDlet requests that the device handle the following URL: ";
    org.microemu.app.ui.Message.addListener((level, title, text, t) -> {
      // Other messages are ignored. The URL is the text after the prefix. The Vector's
      // synchronized adds let the test thread read URLs added on the message thread.
      if (text.startsWith(prefix)) urls.add(text.substring(prefix.length()));
    });
    return urls;
  }

  /** Waits until the host has ended the MIDlet (its context is gone, the launcher is current). */
  static void waitForTheEnd(MIDlet game) throws InterruptedException {
    // The MIDlet counts as ended only when its context is gone and it is no longer the current
    // MIDlet.
    Device.waitFor("the MIDlet to end", 5, () -> MIDletBridge.getMIDletContext(game) == null
        && MIDletBridge.getCurrentMIDlet() != game);
  }

  @Test
  public void moreGamesRequestsThePortalAndEndsTheMidlet() throws Exception {
    List<String> urls = platformRequests();
    Device.startToTitle();
    MIDlet game = MIDletBridge.getCurrentMIDlet();
    while (GameCanvas.menuCursor != 2) Device.key('8');
    Device.key('5'); // 更多游戏
    waitForTheEnd(game);
    // Exactly one URL must be requested. It may be reported after the MIDlet has ended, so the
    // test waits up to 2 s.
    Device.waitFor("the platform request", 2, () -> urls.size() == 1);
    assertEquals("http://portal.example/gcomm1/portal/spchannel.do?url=http://games.example/wap/s.do?j=3channel", urls.get(0));
  }
}
