/*
 * Draws the startup and exit screens. Each draw method paints one frame, reads keys, and moves the
 * game on through GameCanvas.setState. drawSplash steps a stage counter on wall-clock timers kept
 * in stageStartTimes, loading its images lazily and releasing them at the end. drawLogo records
 * the sound choice, and drawExitMenu loads both exit images, so it must run before
 * drawExitConfirm. A single shared instance comes from getInstance.
 */
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public final class SplashScreen {
   /**
    * Index 0 is the background; 1 to 4 are overlays drawn centred over it.
    */
   private Image[] splashImages = new Image[5];
   private byte mode = (byte)0;
   private Image exitMenuImage;
   private Image exitConfirmImage;
   private Image logoImage;
   private int stage = 0;
   private static Player music;
   /**
    * One timer slot, index 0, used by hasElapsed and markTime; 0 means no start has been recorded.
    */
   private long[] stageStartTimes = new long[1];
   private static byte logoFrame = (byte)0;
   public static boolean soundEnabled = true;
   private static SplashScreen instance = null;

   /**
    * Stage 0 plays music over white for 3 s and stage 1 shows the background for 1 s. Stages 2 to
    * 7 flash overlays 1, 2, 3 twice at 80 ms each, stage 8 holds overlay 4 for 2 s, and stage 9
    * hands over to state 15. A stage that advances returns at once, so the next stage is first
    * drawn on the next call.
    */
   public final void drawSplash(Graphics g) {
      int i;
      for(i = 0; i < 5; ++i) {
         if(this.splashImages[i] == null) {
            this.splashImages[i] = ImageUtil.loadImage(new StringBuffer().append("/g/splashImage").append(i).append(".png").toString());
         }
      }

      // Clears to white (0xFFFFFF) under every stage.
      g.setColor(16777215);
      g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
      switch(this.stage) {
      case 0:
         if(soundEnabled) {
            if(music == null) {
               music = MusicPlayer.getInstance().createPlayer(1, "/g/sound1.mid");
            }

            try {
               // setLoopCount(1) plays the piece once per start; if it ends while stage 0 is still
               // running, the next call starts it again.
               if(music.getState() != Player.STARTED) {
                  music.setLoopCount(1);
                  music.start();
               }
            } catch (MediaException e) {
               e.printStackTrace();
            }
         }

         // The 3 s count from the last markTime(0), which drawLogo sets on a sound choice; with
         // the slot still 0, this check passes at once.
         if(this.hasElapsed(3000, (byte)0)) {
            this.markTime((byte)0);
            ++this.stage;
            return;
         }
         break;
      case 1:
         g.drawImage(this.splashImages[0], 0, 0, 0);
         if(this.hasElapsed(1000, (byte)0)) {
            this.markTime((byte)0);
            ++this.stage;
            return;
         }
         break;
      case 2:
         g.drawImage(this.splashImages[0], 0, 0, 0);
         // Anchor 3 centres the overlay on a point one pixel left of and six pixels above the
         // screen centre.
         g.drawImage(this.splashImages[1], (GameCanvas.screenWidth >> 1) - 1, (GameCanvas.screenHeight >> 1) - 6, 3);
         if(this.hasElapsed(80, (byte)0)) {
            this.markTime((byte)0);
            ++this.stage;
            return;
         }
         break;
      case 3:
         g.drawImage(this.splashImages[0], 0, 0, 0);
         g.drawImage(this.splashImages[2], (GameCanvas.screenWidth >> 1) - 1, (GameCanvas.screenHeight >> 1) - 6, 3);
         if(this.hasElapsed(80, (byte)0)) {
            this.markTime((byte)0);
            ++this.stage;
            return;
         }
         break;
      case 4:
         g.drawImage(this.splashImages[0], 0, 0, 0);
         g.drawImage(this.splashImages[3], (GameCanvas.screenWidth >> 1) - 1, (GameCanvas.screenHeight >> 1) - 6, 3);
         if(this.hasElapsed(80, (byte)0)) {
            this.markTime((byte)0);
            ++this.stage;
            return;
         }
         break;
      case 5:
         g.drawImage(this.splashImages[0], 0, 0, 0);
         g.drawImage(this.splashImages[1], (GameCanvas.screenWidth >> 1) - 1, (GameCanvas.screenHeight >> 1) - 6, 3);
         if(this.hasElapsed(80, (byte)0)) {
            this.markTime((byte)0);
            ++this.stage;
            return;
         }
         break;
      case 6:
         g.drawImage(this.splashImages[0], 0, 0, 0);
         g.drawImage(this.splashImages[2], (GameCanvas.screenWidth >> 1) - 1, (GameCanvas.screenHeight >> 1) - 6, 3);
         if(this.hasElapsed(80, (byte)0)) {
            this.markTime((byte)0);
            ++this.stage;
            return;
         }
         break;
      case 7:
         g.drawImage(this.splashImages[0], 0, 0, 0);
         g.drawImage(this.splashImages[3], (GameCanvas.screenWidth >> 1) - 1, (GameCanvas.screenHeight >> 1) - 6, 3);
         if(this.hasElapsed(80, (byte)0)) {
            this.markTime((byte)0);
            ++this.stage;
            return;
         }
         break;
      case 8:
         g.drawImage(this.splashImages[0], 0, 0, 0);
         g.drawImage(this.splashImages[4], (GameCanvas.screenWidth >> 1) - 1, (GameCanvas.screenHeight >> 1) - 6, 3);
         g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
         if(this.hasElapsed(2000, (byte)0)) {
            this.markTime((byte)0);
            ++this.stage;
            return;
         }
         break;
      case 9:
         g.drawImage(this.splashImages[0], 0, 0, 0);
         g.drawImage(this.splashImages[4], (GameCanvas.screenWidth >> 1) - 1, (GameCanvas.screenHeight >> 1) - 6, 3);
         g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
         GameCanvas.setState((byte)15);
         // Releases the images and the player reference; the stage stays at 9.
         this.splashImages = null;
         this.logoImage = null;
         music = null;
         GameCanvas.clearKeys();
         break;
      default:
         return;
      }

   }

   /**
    * True once timeMs have passed since the stored start, and the slot is then reset to 0. Every
    * caller here re-marks it right away, so the next stage times from now.
    */
   private boolean hasElapsed(int timeMs, byte key) {
      if(this.stageStartTimes[key] + (long)timeMs > System.currentTimeMillis()) {
         return false;
      } else {
         this.stageStartTimes[key] = 0L;
         return true;
      }
   }

   private final void markTime(byte key) {
      this.stageStartTimes[key] = System.currentTimeMillis();
   }

   public final void drawLogo(Graphics g) {
      if(this.logoImage == null) {
         this.logoImage = ImageUtil.loadImage("/g/mainlogo.png");
      }

      ++logoFrame;
      g.drawImage(this.logoImage, 0, 0, 20);
      g.setColor(0);
      // Key 18 or select turns sound on at volume 3, and key 17 turns it off. Either choice goes
      // to state 50 and marks the splash timer, and keys are cleared so the press is not seen
      // again.
      if(GameCanvas.checkKey(18) || GameCanvas.isSelectKey()) {
         MusicPlayer.volumeLevel = 3;
         soundEnabled = true;
         GameCanvas.setState((byte)50);
         this.markTime((byte)0);
         GameCanvas.clearKeys();
      }

      if(GameCanvas.checkKey(17)) {
         MusicPlayer.volumeLevel = 0;
         soundEnabled = false;
         GameCanvas.setState((byte)50);
         this.markTime((byte)0);
         GameCanvas.clearKeys();
      }

      // logoFrame counts up to 101 and then wraps to 0.
      if(logoFrame > 100) {
         logoFrame = 0;
      }

   }

   public static SplashScreen getInstance() {
      if(instance == null) {
         instance = new SplashScreen();
      }

      return instance;
   }

   public final void drawExitMenu(Graphics g) {
      if(this.exitMenuImage == null) {
         this.exitMenuImage = ImageUtil.loadImage("/g/exit1.png");
         this.exitConfirmImage = ImageUtil.loadImage("/g/exit2.png");
      }

      g.drawImage(this.exitMenuImage, 0, 0, 20);
      // Key 17 leads to state 6 and key 18 to state 53; 17 is checked first.
      if(GameCanvas.checkKey(17)) {
         GameCanvas.setState((byte)6);
         GameCanvas.clearKeys();
      } else if(GameCanvas.checkKey(18)) {
         GameCanvas.setState((byte)53);
         GameCanvas.clearKeys();
      }

   }

   public final void drawExitConfirm(Graphics g) {
      g.drawImage(this.exitConfirmImage, 0, 0, 20);
      // Key 17 opens the portal address through openPortal before exiting; key 18 exits directly.
      if(GameCanvas.checkKey(17)) {
         openPortal();
         GameCanvas.instance.exitGame();
         GameCanvas.clearKeys();
      } else if(GameCanvas.checkKey(18)) {
         GameCanvas.instance.exitGame();
         GameCanvas.clearKeys();
      }

   }

   /**
    * Passes a fixed address to platformRequest and ignores ConnectionNotFoundException, so callers
    * still go on to exitGame.
    */
   static void openPortal() {
      try {
         GameCanvas.midlet.platformRequest("http://portal.example/gcomm1/portal/spchannel.do?url=http://games.example/wap/s.do?j=3channel");
      } catch (ConnectionNotFoundException e) {
         ;
      }

   }
}
