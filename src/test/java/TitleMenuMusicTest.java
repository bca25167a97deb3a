import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Without a sound device MicroEmulator's MIDI player cannot open Java Sound's line: Manager.createPlayer prints the
 * MidiUnavailableException itself and returns a player without a sequencer, whose start() only sets STARTED. So
 * MusicPlayer's own catches never run, the game goes on silently, and the player's state shows what was started.
 */
public class TitleMenuMusicTest {
  @Test
  public void aVolumeSetInTheSettingsAfterSoundOffStartsTheStageTrackInTheField() throws Exception {
    Device.startToTitle(); // sound off: no splash tune
    // All six players are made even with sound off, so an index names a track by its load order.
    assertEquals(6, TitleMenuSoundTest.hostPlayers().size()); // MusicPlayer.loadTracks' six tracks
    while (GameCanvas.menuCursor != 3) Device.key('8');
    Device.key('5'); // 游戏设置
    Device.waitFor("the volume settings (10)", 2, () -> GameCanvas.getState() == 10);
    // The right key raises the volume from 0 to 1. The check after leaving the settings shows that
    // the change stuck.
    Device.key('6');
    Device.key(-7);
    Device.waitFor("the title menu (6)", 2, () -> GameCanvas.getState() == 6);
    assertEquals(1, MusicPlayer.volumeLevel);
    while (GameCanvas.menuCursor != 0) Device.key('8');
    Device.key('5'); // 新的冒险
    Device.waitFor("the field (7)", 30, () -> GameCanvas.getState() == 7);
    long end = System.currentTimeMillis() + 30000;
    // Keeps pressing 5 until track 3 starts. The test fails after 30 s.
    while (!TitleMenuSoundTest.started(3)) { // stage 7 plays track 3 (/yewai.MID)
      assertTrue("the stage's track started", System.currentTimeMillis() < end);
      Device.hold('5', 300); // 5 speeds up the prologue
    }
    // Only track 3 is started. With sound off, the splash tune (track 0) never plays.
    for (int i = 0; i < 6; i++) assertEquals(i == 3, TitleMenuSoundTest.started(i));
  }
}
