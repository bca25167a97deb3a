import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Test;

public class TitleMenuSoundTest {
  /** The players MicroEmulator's Manager made for the MIDlet, in the order they were made. */
  static java.util.List<?> hostPlayers() throws Exception {
    // MIDletBridge keeps its players in a private static field, read here by reflection. The name
    // must match the emulator's field.
    java.lang.reflect.Field players = org.microemu.MIDletBridge.class.getDeclaredField("players");
    players.setAccessible(true);
    return (java.util.List<?>) players.get(null);
  }

  /** True when the host's player made n-th has been started. */
  static boolean started(int n) {
    try {
      java.util.List<?> players = hostPlayers();
      // An index past the list's end means the player is not made yet, so the result is false
      // instead of an exception.
      return players.size() > n && ((Player) players.get(n)).getState() == Player.STARTED;
    } catch (Exception e) {
      // Reflection failures fail the test rather than reading as a player that has not started.
      throw new AssertionError(e);
    }
  }

  /** Presses a key in 游戏设置 (state 10) and waits until the volume is the expected one. */
  static void volumeKey(int keyCode, int expected) throws InterruptedException {
    Device.key(keyCode);
    Device.waitFor("volume " + expected, 2, () -> MusicPlayer.volumeLevel == expected);
  }

  @Test
  public void soundOnPlaysTheSplashTuneAndTheSettingsSetTheVolumeWithinZeroToFive() throws Exception {
    Device.start("GameMidlet");
    Device.waitFor("the sound prompt (51)", 20, () -> GameCanvas.getState() == 51);
    Device.key(-7); // right soft key: sound on
    Device.waitFor("the splash tune started", 5, () -> started(0));
    Device.waitFor("the title menu (6)", 60, () -> GameCanvas.getState() == 6);
    assertTrue(GameCanvas.instance.soundOn); // the sound switch MusicPlayer.playTrack reads
    while (GameCanvas.menuCursor != 3) Device.key('8');
    Device.key('5'); // 游戏设置
    Device.waitFor("the volume settings (10)", 2, () -> GameCanvas.getState() == 10);
    // Choosing sound on at the prompt starts the volume at 3.
    assertEquals(3, MusicPlayer.volumeLevel);
    volumeKey('6', 4);
    volumeKey('6', 5);
    // 5 is the top, so another right press leaves it at 5.
    volumeKey('6', 5);
    for (int level = 4; level >= 0; level--) volumeKey('4', level);
    // 0 is the bottom, so another left press leaves it at 0.
    volumeKey('4', 0);
    Device.key(-7); // right soft key: back
    Device.waitFor("the title menu (6)", 2, () -> GameCanvas.getState() == 6);
    // Leaving the settings with volume 0 turns the sound switch off.
    assertFalse(GameCanvas.instance.soundOn); // volume 0: sound off
  }
}
