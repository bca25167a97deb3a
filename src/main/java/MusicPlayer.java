import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/**
 * All state is static; the instance only serves as the listener registered on each player. State
 * codes: 0 idle, 1 playing, -1 a stop failed, -10 interrupted and waiting for the device to
 * return.
 */
public final class MusicPlayer implements PlayerListener
{
  // ─────────────────────────────────────────────────────────────────────────
  // Static state
  // ─────────────────────────────────────────────────────────────────────────
  /** Singleton instance; lazily created by getInstance(). */
  private static MusicPlayer instance = null;

  /**
   * The slot number is the track number used by playTrack(). A slot stays null when its player
   * could not be created.
   */
  private static Player[] players = new Player[6];

  // volume control of the track started last
  public static VolumeControl volume = null;

  /**
   * Multiplied by 20 for VolumeControl's 0-100 range: level 3 gives 60 and level 5 gives 100.
   */
  public static short volumeLevel = 3;

  private static int state = 0;
  private static int currentIndex = -1;
  private static int loopCount = 0;

  /**
   * Counts the playForEvent() calls skipped at start; see there.
   */
  public static short warmupCount = 0;

  // ─────────────────────────────────────────────────────────────────────────
  // Singleton accessor
  // ─────────────────────────────────────────────────────────────────────────

  /** Lazily creates and returns the singleton MusicPlayer instance. */
  public static MusicPlayer getInstance()
  {
    if(instance == null) instance = new MusicPlayer();
    return instance;
  }

  // ─────────────────────────────────────────────────────────────────────────
  // Player management
  // ─────────────────────────────────────────────────────────────────────────

  /** Creates and prefetches the 6 players from the bundled MIDI resources. */
  public final void loadTracks()
  {
    try
    {
      // The first argument only picks the MIME type in createPlayer(). Every call here passes less
      // than 5, so all six players load as audio/midi.
      players[0] = createPlayer(0, "/menu.MID");
      players[1] = createPlayer(1, "/fire.MID");
      players[2] = createPlayer(1, "/houjianji.MID");
      players[3] = createPlayer(1, "/yewai.MID");
      players[4] = createPlayer(1, "/zhenjiangcheng.MID");
      players[5] = createPlayer(1, "/motianya.MID");
      state = 0;
      currentIndex = -1;
      loopCount = 0;
    }catch(RuntimeException ex){
      ex.toString();
      ex.printStackTrace();
    }
  }

  /** Creates, realises, prefetches, and registers a player for a single resource file. */
  public final Player createPlayer(int index, String resourcePath)
  {
    // Returns null when creation fails. If realize() or prefetch() fails it returns a partly
    // set-up player. The exception is only printed.
    Player player = null;
    try
    {
      if(index < 5)
        player = Manager.createPlayer("".getClass().getResourceAsStream(resourcePath), "audio/midi");
      else
        player = Manager.createPlayer("".getClass().getResourceAsStream(resourcePath), "audio/x-wav");
      player.realize();
      player.prefetch();
      player.addPlayerListener(this);
    }catch(Exception ex){ ex.printStackTrace(); }
    return player;
  }

  // ─────────────────────────────────────────────────────────────────────────
  // Playback control
  // ─────────────────────────────────────────────────────────────────────────

  /**
   * Stops all players and starts player[index] with the given loop count, if the
   * canvas allows sound and the player is not already running.
   */
  private static void playTrack(int index, int loopCount)
  {
    // These guards return before stopAll(), so a refused request leaves any running track playing.
    if(!GameCanvas.instance.isVisible || GameCanvas.paused)
      return;
    if(!GameCanvas.instance.soundOn)
      return;
    if(index < 0) return;
    try
    {
      if(players[index] == null) return;
      // A track that is already running is left alone, so repeated events for it do not restart
      // it.
      if(players[index].getState() == Player.STARTED) return;
      // stopAll() clears state, index and loop count, so they are set after it.
      stopAll();
      state = 1;
      currentIndex = index;
      MusicPlayer.loopCount = loopCount;
      volume = (VolumeControl)players[index].getControl("VolumeControl");
      volume.setLevel(MusicPlayer.volumeLevel * 20);
      // A loop count of -1 repeats without end.
      players[index].setLoopCount(loopCount);
      players[index].start();
    }catch (MediaException ex){
      state = -10;
      ex.toString();
      ex.printStackTrace();
    }
  }

  /** Stops all 6 players and resets pending-play state. */
  public static void stopAll()
  {
    // Reset before stopping. A MediaException from any stop() ends the loop and leaves state -1.
    state = 0;
    currentIndex = -1;
    loopCount = 0;
    try
    {
      for(int i = 0; i < players.length; i++)
        if(players[i] != null) players[i].stop();
    }catch(MediaException ex){
      state = -1;
      ex.printStackTrace();
    }
  }

  // ─────────────────────────────────────────────────────────────────────────
  // PlayerListener
  // ─────────────────────────────────────────────────────────────────────────

  /**
   * Restarts the current track when the audio device becomes available again and
   * remembers it for a restart when the device is lost or an error occurs.
   */
  public final void playerUpdate(Player player, String event, Object context)
  {
    try
    {
      // Calls to stop() fire events too; with no current track, each event just stops everything
      // again.
      if(currentIndex == -1)
      {
        stopAll();
      }else if(GameCanvas.instance.gameThread == null)
      {
        if(state != 0) stopAll();
      }else{
        if(event == PlayerListener.DEVICE_AVAILABLE)
        {
          if(state == 1)
          {
            playTrack(currentIndex, loopCount);
          }else if(state == -1){
            stopAll();
          }else if(state == -10){
            // In game state 7 a paused game stays silent instead of resuming.
            if(GameCanvas.getState() == 7)
            {
              if(!GameCanvas.paused)
              {
                playTrack(currentIndex, loopCount);
              }else
                stopAll();
            }else{
              playTrack(currentIndex, loopCount);
            }
          }
        }else if(event == PlayerListener.DEVICE_UNAVAILABLE || event == PlayerListener.ERROR){
          if(state == -1)
          {
            stopAll();
          }else if(state != 0){
            // stopAll() clears the index and loop count, so they are saved and restored. State -10
            // lets DEVICE_AVAILABLE restart the same track.
            int index = currentIndex;
            int loops = loopCount;
            stopAll();
            state = -10;
            currentIndex = index;
            loopCount = loops;
          }
        }
      }
    }catch(Exception ex){ ex.printStackTrace(); }
  }

  // ─────────────────────────────────────────────────────────────────────────
  // Game-event music dispatch
  // ─────────────────────────────────────────────────────────────────────────

  /**
   * Picks the track for an event code and plays it looping (loop count -1).
   * 88 and 99 play track 0, 100 plays track 1; unknown codes play nothing.
   */
  public static void playForEvent(short event)
  {
    // The first four calls (warmupCount 0 to 3) play nothing, and the fifth is the first to pick a
    // track. Setting warmupCount back to 0 re-arms the skip.
    if(MusicPlayer.warmupCount <= 3) {
      // The first calls only count up and play nothing
      MusicPlayer.warmupCount++;
      return;
    }

    // Every track loops without end. A code not listed leaves the current music unchanged.
    switch(event)
    {
      case 99:  playTrack(0, -1); return;
      case 88:  playTrack(0, -1); return;
      case 100: playTrack(1, -1); return;
      case 13:  case 19:  case 9:  playTrack(4, -1); return;
      case 3:   case 21:  case 26: case 0:
      case 14:  case 25:  case 2:  case 8:  playTrack(2, -1); return;
      case 5:   case 18:  case 17: case 20:
      case 22:  case 23:  case 24: case 27:
      case 28: playTrack(5, -1); return;
      case 1:   case 4: case 6: case 7: case 10: case 11:
      case 12: case 15: case 16: playTrack(3, -1); return;
    }
  }
}
