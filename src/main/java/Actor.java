/*
 * Places a map character from a level record, draws it over a shadow with a timed frame sequence,
 * and moves it with checks against the hero and the map. setup must run first. It picks the
 * character's sheet from stateId and uses flags[0] to decide whether and where the character
 * appears. For ids of 100 or more it also fills patrolPoints. paintOverlay and paintBase both go
 * through drawAt, which draws the current frame and then advances the frame clock, so the
 * animation runs at the rate of paint calls. probeMove tests a step against the hero's box, and
 * stepMove tests it against map passability.
 */
import javax.microedition.lcdui.Graphics;

public final class Actor extends Sprite {
   /**
    * Sheet whose layerIds give the frame sequence for each frameIndex and whose layerFlags give
    * each frame's hold time in ticks. It stays null for any stateId the switch in setup does not
    * map.
    */
   private CartoonSheet animation;
   /**
    * Two pixel points, filled only by setup for stateIds of 100 or more: the spawn position and
    * the centre of a second tile.
    */
   public int[][] patrolPoints;
   public byte patrolIndex;

   public Actor() {
      animation = null;
      patrolPoints = new int[2][2];
      patrolIndex = 0;
   }

   /**
    * args[0] and args[1] go to frameCounterB and stateId; the rest is either one fixed placement
    * or a list of flag-gated placements. Every character gets the same box, 20 pixels wide and 12
    * deep, with the drawn body reaching 43 pixels above pixelY.
    */
   public final void setup(short[] args) {
      this.frameCounterB = args[0];
      this.stateId = args[1];
      this.halfWidth = 10;
      this.halfHeight = 6;
      this.bodyHeight = 43;
      // Ids 1, 3, 4, 5, 8, 9 and any id without a case keep a null sheet, and several ids share
      // one sheet. Id 101 loads its own sheet from a resource on every call instead of taking one
      // held by GameCanvas.
      switch(this.stateId) {
      case 0:
         this.animation = GameCanvas.shipotianAni;
         this.selectStateFrames();
         break;
      case 1:
      case 3:
      case 4:
      case 5:
      case 8:
      case 9:
      default:
         break;
      case 2:
         this.animation = GameCanvas.dingdangAni;
         this.selectStateFrames();
         break;
      case 6:
         this.animation = GameCanvas.dingbusiAni;
         this.selectStateFrames();
         break;
      case 7:
         this.animation = GameCanvas.baiziAni;
         this.selectStateFrames();
         break;
      case 10:
         this.animation = GameCanvas.zhangsanAni;
         this.selectStateFrames();
         break;
      case 11:
         this.animation = GameCanvas.lisiAni;
         this.selectStateFrames();
         break;
      case 12:
         this.animation = GameCanvas.shizhongAni;
         this.selectStateFrames();
         break;
      case 13:
         this.animation = GameCanvas.beihaiAni;
         this.selectStateFrames();
         break;
      case 14:
         this.animation = GameCanvas.npcAni;
         this.selectStateFrames();
         break;
      case 15:
         this.animation = GameCanvas.npcAni;
         this.selectStateFrames();
         break;
      case 16:
         this.animation = GameCanvas.npcAni;
         this.selectStateFrames();
         break;
      case 17:
         this.animation = GameCanvas.npcAni;
         this.selectStateFrames();
         break;
      case 18:
         this.animation = GameCanvas.npcAni;
         this.selectStateFrames();
         break;
      case 19:
         this.animation = GameCanvas.npcAni;
         this.selectStateFrames();
         break;
      case 20:
         this.animation = GameCanvas.shipotianAni;
         this.selectStateFrames();
         break;
      case 21:
         this.animation = GameCanvas.shizhongAni;
         this.selectStateFrames();
         break;
      case 22:
         this.animation = GameCanvas.longmuAni;
         this.selectStateFrames();
         break;
      case 23:
         this.animation = GameCanvas.longmuAni;
         this.selectStateFrames();
         break;
      case 24:
         this.animation = GameCanvas.baiwanjianAni;
         this.selectStateFrames();
         break;
      case 25:
         this.animation = GameCanvas.xueshanEnemyAni;
         this.selectStateFrames();
         break;
      case 26:
         this.animation = GameCanvas.npcAni;
         this.selectStateFrames();
         break;
      case 101:
         this.animation = CartoonSheet.loadSheet("/ani/huanggou.ani");
         this.selectStateFrames();
         break;
      case 29:
         this.animation = GameCanvas.mushouAni;
         this.selectStateFrames();
         break;
      case 30:
         this.animation = GameCanvas.dragonHandAni;
         this.selectStateFrames();
      }

      // -1 in both args[2] and args[3] marks an unconditional placement: tile args[4], args[5],
      // mode args[6], direction args[7], shown whatever the flags are.
      if(args[2] == -1 && args[3] == -1) {
         this.isPresent = true;
         this.setTilePos(args[4], args[5]);
         this.setMode((byte)args[6]);
         this.setDirection((byte)args[7]);
      } else {
         // Otherwise the actor stays hidden unless one entry's inclusive range
         // args[entry]..args[entry + 1] contains flags[0], and the first such entry wins. Example:
         // with flags[0] = 5 and entries covering 0..3 then 4..9, the second entry is used. The
         // values after index 1 must come in whole groups of six, since each pass reads up to
         // entry + 5.
         this.isPresent = false;

         // entries of six values: flag range, tile position, mode and direction
         for(int entry = 2; entry < args.length; entry += 6) {
            if(GameCanvas.instance.flags[0] <= args[entry + 1] && GameCanvas.instance.flags[0] >= args[entry]) {
               this.setTilePos(args[entry + 2], args[entry + 3]);
               // Ids below 100 take mode and direction from the entry; larger ids reuse those two
               // slots as the row (entry + 4) and column (entry + 5) of a patrol target.
               if(this.stateId < 100) {
                  this.setMode((byte)args[entry + 4]);
                  this.setDirection((byte)args[entry + 5]);
               } else {
                  // The first point is the position as it stands right after setTilePos.
                  this.patrolPoints[0][0] = this.pixelX;
                  this.patrolPoints[0][1] = this.pixelY;
                  // The target is the centre of its tile: with a tileWidth of 16 and column 3, 48
                  // + 8 = 56.
                  this.patrolPoints[1][0] = TileMap.tileWidth * args[entry + 5] + (TileMap.tileWidth >> 1);
                  this.patrolPoints[1][1] = TileMap.tileHeight * args[entry + 4] + (TileMap.tileHeight >> 1);
                  // Every patroller gets subState 2, mode 1 and facing 2, whatever its entry
                  // holds.
                  this.subState = 2;
                  this.setMode((byte)1);
                  this.setDirection((byte)2);
               }

               this.isPresent = true;
               break;
            }
         }
      }

      // Called last, once mode and direction have their final values; a hidden actor still gets
      // this call.
      this.selectAnimationFrame();
   }

   public final void paintOverlay(Graphics g) {
      if(!this.isPresent) {
         return;
      }

      // Culls against the screen with a box running from halfWidth left of pixelX and bodyHeight
      // above pixelY down to halfHeight below it, which is 20 by 55 pixels with the sizes from
      // setup. An off-screen actor does not advance its frame clock, because the clock ticks
      // inside drawAt.
      if(!ImageUtil.intersects(this.pixelX - TileMap.cameraX - this.halfWidth, this.pixelY - TileMap.cameraY - this.bodyHeight, this.halfWidth << 1, this.bodyHeight + (this.halfHeight << 1), 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight)) {
         return;
      }

      this.drawAt(g, this.pixelX - TileMap.cameraX, this.pixelY - TileMap.cameraY);
      this.paintSprite(g);
   }

   /**
    * Unlike paintOverlay, this draws with no presence or on-screen check and skips paintSprite,
    * but it still advances the frame clock.
    */
   public final void paintBase(Graphics g) {
      this.drawAt(g, this.pixelX - TileMap.cameraX, this.pixelY - TileMap.cameraY);
   }

   /**
    * Facing 3 is drawn mirrored and every other facing unflipped. The shadow goes under the frame,
    * centred on the point (anchor 3 is HCENTER | VCENTER).
    */
   private void drawAt(Graphics g, int pX, int pY) {
      this.isFlipped = false;
      this.isLocked = false;
      if(this.direction == 3) {
         this.isFlipped = true;
      }

      g.drawImage(GameMenuScreen.roleYinYing, pX, pY, 3);
      CartoonSheet.drawPartFlipped(g, this.animation.images, this.animation, this.currentFrame(), pX, pY, this.isFlipped, false);
      // The frame is drawn before the clock advances and the hold test is strict, so a frame with
      // hold time 2 is drawn on three paints: tickCounter goes 1, 2, then 3 exceeds 2 and
      // frameElapsed moves on. While paused, the frame stays put.
      if(!GameCanvas.paused) {
         ++this.tickCounter;
         if(this.tickCounter > this.animation.layerFlags[this.frameIndex][this.frameElapsed]) {
            ++this.frameElapsed;
            this.tickCounter = 0;
            // isFrameDone is true only on the paint where the sequence wraps back to its first
            // frame, so it marks each completed loop.
            if(this.frameElapsed >= this.animation.layerIds[this.frameIndex].length) {
               this.frameElapsed = 0;
               this.isFrameDone = true;
            } else {
               this.isFrameDone = false;
            }
         } else {
            this.isFrameDone = false;
         }

      }
   }

   /**
    * An index outside the sheet, or a null sheet, is logged with the actor's ids, mode and indices
    * and drawn as frame 0, so the paint does not end with an exception.
    */
   private int currentFrame() {
      try {
         return this.animation.layerIds[this.frameIndex][this.frameElapsed];
      } catch (Exception e) {
         System.out.println(new StringBuffer().append("objType-->").append(this.stateId).toString());
         System.out.println(new StringBuffer().append("objID--->").append(this.frameCounterB).toString());
         System.out.println(new StringBuffer().append("curState-->").append(this.mode).toString());
         System.out.println(new StringBuffer().append("motionIndex--->").append(this.frameIndex).toString());
         System.out.println(new StringBuffer().append("frameIndex-->").append(this.frameElapsed).toString());
         e.printStackTrace();
         return 0;
      }
   }

   // largest step toward dir, counting down from step, at which this actor's box does not overlap the hero's
   short probeMove(short step, byte dir) {
      int rectX = 0;
      int rectY = 0;
      int rectW = 0;
      int rectH = 0;
      int heroX = 0;
      int heroY = 0;
      int heroW = 0;
      int heroH = 0;
      short distance = step;
      int clear = 0;

      // Directions 0 to 3 shift the box up, right, down and left, and only the hero's box is
      // tested, not the map. Example: with step 4, overlaps at 4 and 3 and a clear box at 2, the
      // result is 2. If every distance overlaps, or step is 0 or less, the result is 0.
      while(distance > 0) {
         clear = 1;
         switch(dir) {
         case 0:
            rectX = this.pixelX - this.halfWidth;
            rectY = this.pixelY - distance - this.halfHeight;
            break;
         case 1:
            rectX = this.pixelX + distance - this.halfWidth;
            rectY = this.pixelY - this.halfHeight;
            break;
         case 2:
            rectX = this.pixelX - this.halfWidth;
            rectY = this.pixelY + distance - this.halfHeight;
            break;
         case 3:
            rectX = this.pixelX - distance - this.halfWidth;
            rectY = this.pixelY - this.halfHeight;
         }

         rectW = this.halfWidth << 1;
         rectH = this.halfHeight << 1;
         // The hero's box is built by the same half-size rule, centred on its pixel position.
         heroX = GameCanvas.hero.pixelX - GameCanvas.hero.halfWidth;
         heroY = GameCanvas.hero.pixelY - GameCanvas.hero.halfHeight;
         heroW = GameCanvas.hero.halfWidth << 1;
         heroH = GameCanvas.hero.halfHeight << 1;
         if(TileMap.getInstance().rectsOverlap(rectX, rectY, rectW, rectH, heroX, heroY, heroW, heroH)) {
            clear = 0;
         }

         if(clear != 0) {
            return distance;
         }
         --distance;
      }

      return distance;
   }

   // moves by step if the leading edge is passable, otherwise snaps against the tile border
   void stepMove(short step, byte dir) {
      boolean firstClear = false;
      boolean middleClear = false;
      boolean lastClear = false;
      int edge;
      // Three samples on the leading edge at the new position (both corners and the midpoint) must
      // all be passable. The midpoint catches a blocking tile between the corners when the box
      // spans more than one tile. Direction numbers match probeMove.
      switch(dir) {
      case 0:
         firstClear = TileMap.getInstance().isPassableAtPixel(this.pixelX - this.halfWidth, edge = this.pixelY - step - this.halfHeight);
         middleClear = TileMap.getInstance().isPassableAtPixel(this.pixelX, edge);
         lastClear = TileMap.getInstance().isPassableAtPixel(this.pixelX + this.halfWidth, this.pixelY - step - this.halfHeight);
         if(firstClear && middleClear && lastClear) {
            this.pixelY -= step;
         } else {
            // When blocked, the box is placed so its leading edge sits one pixel inside the
            // current tile, which relies on tileRow and tileCol being current. Example: tileHeight
            // 16, tileRow 5 and halfHeight 6 give pixelY 87 and a top edge of 81, one pixel below
            // the row's top at 80.
            this.pixelY = this.tileRow * TileMap.tileHeight + this.halfHeight + 1;
         }
         break;
      case 1:
         firstClear = TileMap.getInstance().isPassableAtPixel(edge = this.pixelX + step + this.halfWidth, this.pixelY - this.halfHeight);
         middleClear = TileMap.getInstance().isPassableAtPixel(edge, this.pixelY);
         lastClear = TileMap.getInstance().isPassableAtPixel(edge, this.pixelY + this.halfHeight);
         if(firstClear && middleClear && lastClear) {
            this.pixelX += step;
         } else {
            // Right and down use the next tile's start minus one: with tileWidth 16, tileCol 5 and
            // halfWidth 10, pixelX = 96 - 10 - 1 = 85, so the right edge is 95, the column's last
            // pixel.
            this.pixelX = (this.tileCol + 1) * TileMap.tileWidth - this.halfWidth - 1;
         }
         break;
      case 2:
         firstClear = TileMap.getInstance().isPassableAtPixel(this.pixelX - this.halfWidth, edge = this.pixelY + step + this.halfHeight);
         middleClear = TileMap.getInstance().isPassableAtPixel(this.pixelX, edge);
         lastClear = TileMap.getInstance().isPassableAtPixel(this.pixelX + this.halfWidth, this.pixelY + step + this.halfHeight);
         if(firstClear && middleClear && lastClear) {
            this.pixelY += step;
         } else {
            this.pixelY = (this.tileRow + 1) * TileMap.tileHeight - this.halfHeight - 1;
         }
         break;
      case 3:
         firstClear = TileMap.getInstance().isPassableAtPixel(edge = this.pixelX - step - this.halfWidth, this.pixelY - this.halfHeight);
         middleClear = TileMap.getInstance().isPassableAtPixel(edge, this.pixelY);
         lastClear = TileMap.getInstance().isPassableAtPixel(edge, this.pixelY + this.halfHeight);
         if(firstClear && middleClear && lastClear) {
            this.pixelX -= step;
         } else {
            this.pixelX = this.tileCol * TileMap.tileWidth + this.halfWidth + 1;
         }
      }

   }
}
