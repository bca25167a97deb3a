/*
 * A singleton that draws a scrolling level backdrop and runs the black fades used when a battle
 * starts and ends. loadLevelImage picks an image by GameCanvas.stageId and resets the view to
 * 240x320. scrollTowardTarget eases targetScroll toward a point, and clampScroll turns that into
 * scrollX. Each frame, paint draws the backdrop shifted by scrollX, then chooses what to add from
 * BattleScreen's state: the battle background, a fade out (14), a fade in (18) or plain black (16,
 * 17). The fades share the static fadeStep, which paintLayers counts up once per frame, and the
 * public pixels buffer that fillFade fills and blits.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class FireBackground{
    /**
     * Created lazily by getInstance, so every caller shares one backdrop, view and scroll state.
     */
    private static FireBackground instance = null;
    private Image image = null;
    
    // Screen dimensions
    public static short screenWidth = 360;
    /**
     * Set only by loadLevelImage, to 240x320. clampScroll and the fillFade blit both read them.
     */
    public short viewWidth;
    public short viewHeight;
    public short scrollX;
    public short scrollY;
    /**
     * Eased position moved by scrollTowardTarget, in the same coordinates clampScroll takes. It is
     * not reset by loadLevelImage.
     */
    public int targetScroll = 0;
    
    // State variables
    public int[] pixels = null;
    /**
     * Static frame counter for the fades. It is shared by paintLayers, fillFade and the black
     * fills in paint, which set it back to 0.
     */
    public static short fadeStep = 0;
    private static Image redImage = null;

    public static FireBackground getInstance() {
        if(instance == null){
            instance = new FireBackground();
        }
        return instance;
    }

    public final void clearImage(){
        image = null;
    }

    /**
     * Loads only when image is null, so clearImage must run before moving to a stage that needs a
     * different file. Stages 9, 10 and 20 to 22 load the same file as the default case.
     */
    public final void loadLevelImage(){
        switch(GameCanvas.stageId){
            case 1:
            case 13:
            case 14:
            case 15:
                if(image == null){
                    image = ImageUtil.loadImage("/firemap1/fireMap1.gxz");
                    break;
                }
                break;
            case 6:
            case 7:
            case 12:
            case 18:
                if(image == null){
                    image = ImageUtil.loadImage("/firemap5/Fight_beijing-0.gxz");
                    break;
                }
                break;
            case 9:
            case 10:
            case 20:
            case 21:
            case 22:
                if(image == null){
                    image = ImageUtil.loadImage("/firemap4/Fight_beijing-0.gxz");
                    break;
                }
                break;
            default:
                if(image == null){
                    image = ImageUtil.loadImage("/firemap4/Fight_beijing-0.gxz");
                }
                break;
        }

        // The view and scroll are reset on every call, even when the image was already loaded.
        viewWidth = 240;
        viewHeight = 320;
        scrollX = 0;
        scrollY = 0;
    }

    /**
     * Moves targetScroll at most 8 units per call, then clamps. For example, from 20 toward 5, one
     * call gives 12 and the next gives 5. The call that lands on the target still returns false,
     * and only the following call returns true.
     */
    public final boolean scrollTowardTarget(int targetX, int targetY){
        short diff = (short)(targetScroll - targetX);
        if(diff == 0){
            return true;
        }
        
        // The absolute difference is taken from the int values, not the short diff, so the step
        // size uses the full range.
        if(Math.abs(targetScroll - targetX) >= 8){
            if(diff > 0) targetScroll -= 8;
            if(diff < 0) targetScroll += 8;
        } else {
            short remaining = (short)Math.abs(targetScroll - targetX);
            if(diff > 0) targetScroll -= remaining;
            if(diff < 0) targetScroll += remaining;
        }
        
        clampScroll(targetScroll);
        return false;
    }

    /**
     * With viewWidth 240 the thresholds are 80 and 360-120-40 = 200. A targetX of 80 or less gives
     * 0, 200 or more gives 120, and 150 gives 70, so scrollX always stays within
     * 0..screenWidth-viewWidth.
     */
    public final void clampScroll(int targetX){
        if(targetX <= ((viewWidth >> 1) - 40)){
            scrollX = 0;
            return;
        }
        if(targetX >= (screenWidth - (viewWidth >> 1) - 40)){
            scrollX = (short)(screenWidth - viewWidth);
            return;
        }
        scrollX = (short)(targetX - ((viewWidth >> 1) - 40));
    }

    public final void paint(Graphics g){
        // Draw background
        short offsetX = (short)-scrollX;
        // The image is drawn a second time right after itself, so a scroll up to one image width
        // leaves no gap at the right edge.
        g.drawImage(image, offsetX, 0, 0);
        g.drawImage(image, offsetX + image.getWidth(), 0, 0);
        
        // Draw the battle background in certain states
        if(BattleScreen.getInstance().getState() == 11 && 
           BattleScreen.phase < 3 ||
           BattleScreen.getInstance().getState() == 12 ||
           GameCanvas.players[0].actState == 17){
            // && binds tighter than ||, so this runs for state 11 with phase under 3, for any
            // state 12, or whenever player 0's actState is 17.
            BattleScreen.getInstance().drawBackground(g);
        }
        
        // State 14: draw characters while fading to black
        if(BattleScreen.getInstance().getState() == 14){
            paintLayers(g, false);
        }
        
        // State 18: draw characters while fading in from black
        if(BattleScreen.getInstance().getState() == 18){
            // The screen is blacked only on the first fade-in frame. Later frames draw over the
            // previous contents.
            if(fadeStep == 0){
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, 320);
            }
            paintLayers(g, true);
            
            // Clear the battle flag once the active player's action has finished
            if(GameCanvas.players[BattleScreen.activeIndex].moveState != 0){
                // Called every frame while the active player's moveState is non-zero. The flag is
                // cleared on the frame the camera reports arrival.
                if(BattleScreen.getInstance().moveCameraToTarget()){
                    BattleScreen.battleStarted = false;
                }
            }
        }
        
        // Fill black
        if(BattleScreen.getInstance().getState() == 16 || 
           BattleScreen.getInstance().getState() == 17){
            // Restarting at 0 means the next state 14 or 18 sequence begins from its first step.
            fadeStep = 0;
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, 320);
        }
    }

    /**
     * Draws one frame of a fade. With fadeIn false, every player and actor except the active pair
     * is drawn under the overlay. With fadeIn true, the active player's target actor slides down
     * and the others appear only after step 4. The active pair is then drawn above the overlay.
     * Once a fade in passes step 10 and BattleScreen is not busy, living units and the battle
     * flags are reset and the state returns to 0.
     */
    private void paintLayers(Graphics g, boolean fadeIn) {
        try {
            if (!fadeIn) {
                // Paint all players except the active one
                for (int i = 0; i < GameCanvas.players.length; i++) {
                    if (i != BattleScreen.activeIndex) {
                        GameCanvas.players[i].drawInBattle(g);
                    }
                }
                
                // Paint all actors except the active player's
                for (int i = 0; i < BattleScreen.actors.length; i++) {
                    if (i != GameCanvas.players[BattleScreen.activeIndex].targetActorIdx) {
                        BattleScreen.actors[i].paint(g);
                    }
                }
            } else {
                // Fade in the active player's actor
                BattleScreen.actors[GameCanvas.players[BattleScreen.activeIndex].targetActorIdx].screenLimitY += 5;
                if (BattleScreen.actors[GameCanvas.players[BattleScreen.activeIndex].targetActorIdx].screenLimitY >= 230) {
                    BattleScreen.actors[GameCanvas.players[BattleScreen.activeIndex].targetActorIdx].screenLimitY = 230;
                }
                
                // Paint the others after the fade threshold
                if (fadeStep > 4) {
                    // Players
                    for (int i = 0; i < GameCanvas.players.length; i++) {
                        if (i != BattleScreen.activeIndex) {
                            GameCanvas.players[i].drawInBattle(g);
                        }
                    }
                    
                    // Actors
                    for (int i = 0; i < BattleScreen.actors.length; i++) {
                        if (i != GameCanvas.players[BattleScreen.activeIndex].targetActorIdx) {
                            BattleScreen.actors[i].paint(g);
                        }
                    }
                }
            }
            
            // Fill and fade
            fadeStep++;
            fillFade(g, (byte)fadeStep, fadeIn);
            
            // Paint the active player's actor and the active player on top
            if (BattleScreen.previousState != 18 && 
                BattleScreen.getInstance().getState() != 0) {
                BattleScreen.actors[GameCanvas.players[BattleScreen.activeIndex].targetActorIdx].paint(g);
                GameCanvas.players[BattleScreen.activeIndex].drawInBattle(g);
            }
            
            // Check if fade is complete
            if (fadeIn && fadeStep > 10 && 
                !BattleScreen.busy) {
                
                // Reset players
                for (int i = 0; i < GameCanvas.players.length; i++) {
                    // Each living player gets state 4, and player 0 is then switched on to state
                    // 0. Players with hp 0 or less are left as they are.
                    if (GameCanvas.players[i].hp > 0) {
                        GameCanvas.players[i].changeState((byte)4);
                        if (i == 0) {
                            GameCanvas.players[i].changeState((byte)0);
                        }
                    }
                }
                
                // Reset actors
                for (int i = 0; i < BattleScreen.actors.length; i++) {
                    if (BattleScreen.actors[i].hp > 0) {
                        BattleScreen.actors[i].isPaused = false;
                        BattleScreen.actors[i].setState((byte)0);
                    }
                }
                
                // Clear effects
                for (int i = 0; i < GameCanvas.players.length; i++) {
                    for (int j = 0; j < GameCanvas.players[i].slots.length; j++) {
                        // Rewinds every slot of every player, living or not, to its first frame.
                        GameCanvas.players[i].slots[j].frameIndex = 0;
                    }
                }
                
                // Reset battle state
                fadeStep = 0;
                BattleScreen.battleEnded = false;
                BattleScreen.skillQueued = false;
                BattleScreen.battleStarted = false;
                BattleScreen.phase = 0;
                BattleScreen.setState((byte)0);
            }
            
        } catch (Exception e) {
            // Any exception ends this frame's fade work, but paint carries on.
            e.printStackTrace();
        }
    }

    /**
     * Fills the buffer with opaque black whose alpha depends on the step. The fade out uses 0x40,
     * 0x80, 0xC0, 0xFF and the fade in uses the reverse. Other steps refill nothing and re-blit
     * the last contents. pixels must hold at least viewWidth*viewHeight ints before step 2
     * arrives.
     */
    public final void fillFade(Graphics g, byte intensity, boolean fadeIn){
        if(intensity == 2){
            for(int i = pixels.length - 1; i >= 0; i--){
                if(!fadeIn){
                    pixels[i] = 0x40000000;
                } else {
                    pixels[i] = 0xff000000;
                }
            }
        } else if(intensity == 4){
            for(int i = pixels.length - 1; i >= 0; i--){
                if(!fadeIn){
                    pixels[i] = 0x80000000;
                } else {
                    pixels[i] = 0xc0000000;
                }
            }
        } else if(intensity == 6){
            for(int i = pixels.length - 1; i >= 0; i--){
                if(!fadeIn){
                    pixels[i] = 0xc0000000;
                } else {
                    pixels[i] = 0x80000000;
                }
            }
        } else if(intensity == 8){
            for(int i = pixels.length - 1; i >= 0; i--){
                if(!fadeIn){
                    pixels[i] = 0xff000000;
                } else {
                    pixels[i] = 0x40000000;
                }
            }
        }
        
        if(pixels != null){
            // processAlpha is true, so the alpha byte set above decides how much of the scene
            // shows through.
            g.drawRGB(pixels, 0, viewWidth, 0, 0, viewWidth, viewHeight, true);
        }
    }

    public static void paintRedOverlay(Graphics g){
        // The red tile is loaded on first use and then kept for all later calls.
        if(redImage == null){
            redImage = ImageUtil.loadImage("/red.png");
        }
        
        if(BattleScreen.actors[BattleScreen.targetIndex].state == 6 && 
           BattleScreen.skillQueued){
            // Alternates each frame between a 4 by 5 grid of red tiles and a full white fill.
            // setColor(-1) keeps only the low 24 bits, which are 0xFFFFFF.
            if(GameCanvas.frameCounter % 2 != 0){
                for(int i = 0; i < 4; i++){
                    for(int j = 0; j < 5; j++){
                        g.drawImage(redImage, 
                                  i * redImage.getWidth(), 
                                  j * redImage.getHeight(), 0);
                    }
                }
            } else {
                g.setColor(-1);
                g.fillRect(0, 0, 240, 320);
            }
        }
    }
}
