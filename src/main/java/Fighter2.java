/*
 * Runs one fighter in a side-scrolling battle and on the tile map, covering setup, drawing, hit
 * detection, stats and a per-tick state machine. stateId 0 is driven by keys; every other stateId
 * is run by AI whose tuning comes from DataTables.teamPro. setupFighter prepares the fighter, then
 * each frame the caller runs drawInBattle, which paints, advances the animation and rebuilds the
 * frame and hit rectangles. updateState reads those rectangles to register hits, then steps
 * actState (AI and skill flow), skillEffect (travelling effects) and the mode (animation and
 * input). Much state is shared through statics on BattleScreen, GameCanvas and FireBackground, so
 * changeState, setMode and selectAnimationFrame are called in that order to keep the pose in step
 * with the state.
 */
import javax.microedition.lcdui.Graphics;

public final class Fighter2 extends Sprite {
   /**
    * Item ids for three equipment slots. Only values above 0 count, and each one adds a column of
    * DataTables.getEquipStats to the stat formulas below.
    */
   public int[] equipment = {0, 0, 0};
   public CartoonSheet sheet = null;
   private byte frameSet;
   public int expGained = 0;
   public int[] levelScale = {1, 1, 1};
   /**
    * Box from layer 0 of the current animation cell, rebuilt on every drawInBattle call. It is
    * null when the frame has no cell on that layer.
    */
   public int[] frameRectA;
   /**
    * Box from layer 1 of the current cell. takeEnemyHit, takeSkillEffectHit and takeProjectileHit
    * test it against enemy boxes, so hits depend on the last drawInBattle call.
    */
   public int[] hitRect;
   /**
    * Index of this fighter in GameCanvas.players. Enemy slot and projectile hits count only when
    * an actor's targetIndex equals it.
    */
   public short playerIndex = -1;
   /**
    * Written by takeEnemyHit on the targeted player. 1 draws the crit number and 0 draws the
    * number ring in drawInBattle.
    */
   public short critFlag = 0;
   /**
    * While set, targeting and facing follow findLeadActor instead of findTarget, and skill slots
    * are not refreshed. Skill end paths clear it.
    */
   public boolean holdingTarget = false;
   /**
    * Gates the AI decision in actState 0. Attack and skill paths set it back to true when they
    * finish.
    */
   public boolean canAct = true;
   public short pendingHit = 0;
   public short loopsDone = 0;
   public boolean flagA = false;
   public boolean movingFlag = false;
   /**
    * Screen position of the healed ally, captured when a heal lands, where drawInBattle draws the
    * rising heal number.
    */
   private short healNumX = -1;
   private short healNumY = -1;
   public AnimationPlayer energyFlash = new AnimationPlayer();
   public AnimationPlayer energyMark = new AnimationPlayer();
   public AnimationPlayer retreatMark = new AnimationPlayer();
   public AnimationPlayer healEffect = new AnimationPlayer();
   public AnimationPlayer castEffect = new AnimationPlayer();
   /**
    * Played in actState 19. When it finishes, the fighter moves on to actState 20 (the ultimate
    * itself).
    */
   public AnimationPlayer ultimateStart = new AnimationPlayer();
   /**
    * Projectile for ultimate skills. placeEffects puts it at the fighter, then skill effects 5 and
    * 7 move it toward the target each tick.
    */
   public AnimationPlayer ultimateShot = new AnimationPlayer();
   public boolean effectFlipped = false;
   /**
    * Set when the fifth staged hit effect launches. It ends actState 24 and, once every hitShown
    * flag has cleared, skill effect 6.
    */
   private boolean allHitsDone = false;
   /**
    * Five staged strike effects. hitActive marks a slot that drawInBattle is playing in place, and
    * hitShown marks one that was launched and is still travelling.
    */
   public AnimationPlayer[] hitEffects = new AnimationPlayer[5];
   private boolean[] hitActive = new boolean[5];
   public boolean[] hitShown = new boolean[5];
   /**
    * Six falling slash effects for skill effect 8. slashDone marks one that has dropped below the
    * target's screenLimitY.
    */
   public AnimationPlayer[] slashEffects = new AnimationPlayer[6];
   public boolean[] slashDone = new boolean[6];
   public short slashTimer = 0;
   public AnimationPlayer ringEffect = new AnimationPlayer();
   /**
    * Spawn cadence for actState 24. hitTimer counts up and a new hit starts when it passes
    * hitPeriod, so with period 6 one hit starts every 7 ticks. The starting value 8 makes the
    * first hit start on the first tick.
    */
   private byte hitIndex = 0;
   private byte hitTimer = 8;
   private byte hitPeriod = 6;
   /**
    * Current state of the AI and skill machine, where -1 is none. changeState stores the old value
    * in prevActState, which the hurt state reads to pick where to resume.
    */
   public byte actState = -1;
   public byte prevActState = -1;
   /**
    * Leftmost stop position used by actState 4 when the fighter with the keyboard stands near the
    * left edge. refreshTargetFlag compares that fighter's own value.
    */
   public short minX = -1;
   /**
    * Running skill effect, stepped in the second switch of updateState. 0 and -1 are idle, and
    * setSkillEffect(0) also clears effectPhase.
    */
   public byte skillEffect = -1;
   /**
    * Step counter inside multi-phase states such as 10, 11, 17, 18, 24 and 25. drawInBattle also
    * reads it to decide when auras stop. effectPhase is the same kind of counter inside skill
    * effects 3, 5 and 7.
    */
   public byte subPhase = 0;
   public byte effectPhase = 0;
   public byte moveState = 0;
   public byte energyMarkStage = 0;
   public short pauseCounter = 0;
   public boolean attacking = false;
   public boolean holdFrame = false;
   public boolean canLevelUp = false;
   public boolean levelDone = false;
   public short moveTicks = 0;
   public short actionTicks = 0;
   public short effectTimer = 0;
   public byte resetFlag = 0;
   /**
    * True while the fighter follows pathCache around a wall corner. moveByDelta then moves by the
    * raw delta and skips the wall test.
    */
   public boolean pathActive = false;
   /**
    * Tile column saved when a wall stops the fighter. moveAlongPath uses it to pick which axis to
    * move along for the first two waypoints.
    */
   private int lastTileCol = 0;
   public boolean pathDone = false;
   /**
    * Counts drawInBattle calls in actState 20 with chosen skill 25, so the shot sprite appears
    * only after 11 draws. It is cleared when the shot is fired.
    */
   private short shotTicks = 0;
   /**
    * Distance at which a target counts as reached. isTargetNear sets it to 60 for actor type 51
    * and to 45 for every other type.
    */
   private short chaseRange = 45;
   /**
    * Ticks since the last AI decision. The decision runs once it reaches teamPro column 14.
    */
   private short decideTicks = 0;
   /**
    * Enemy index that skills and travelling effects aim at. isTargetNear, findTarget and several
    * changeState branches refresh it.
    */
   short targetActorIdx = 0;
   /**
    * Ally index picked by getSkillId when the heal skill is chosen. actState 10 uses it for facing
    * and for the heal.
    */
   short healTargetIdx;
   private byte edgeTicks;
   /**
    * Set to 40 when the retreat prompt opens and decremented once per update. drawInBattle shows
    * it as a bar, and at 0 actState 12 puts BattleScreen in state 15.
    */
   private byte retreatCountdown;
   /**
    * Step, timer, frame, animate flag and x offset for runIntroState, which resets them to these
    * starting values when a sequence ends.
    */
   private int introStep;
   private int introTimer;
   private int introFrame;
   private boolean introAnimating;
   private int introOffset;

   /**
    * Only the intro fields and the heal target get values here. Sheet, size and stats wait for
    * setupFighter. The return value of DataTables.getInstance is not kept.
    */
   public Fighter2() {
      DataTables.getInstance();
      this.healTargetIdx = -1;
      this.edgeTicks = 0;
      this.retreatCountdown = 0;
      this.introStep = 0;
      this.introTimer = 0;
      this.introFrame = 0;
      this.introAnimating = true;
      this.introOffset = 2;
   }

   /**
    * The fighter must have a stateId before any stat lookup, so it is set first. maxMoveDist caps
    * each tile-map step in moveAlongPath and moveInDirection.
    */
   public final void setupFighter(int type, int row, int col, int level, int facing, boolean keepStats) {
      this.stateId = (short)type;
      this.maxMoveDist = 8;
      // Each type picks its sheet and a half-size box used for NPC and wall collision. The size is
      // 20x12 for type 0 and 22x12 for the others. Types not listed keep their previous sheet and
      // box.
      switch(this.stateId) {
      case 0:
         this.halfWidth = 10;
         this.halfHeight = 6;
         this.spriteHeight = 43;
         this.sheet = GameCanvas.shipotianAni;
         this.frameSet = 0;
         break;
      case 2:
      case 4:
         this.halfWidth = 11;
         this.halfHeight = 6;
         this.spriteHeight = 43;
         this.sheet = GameCanvas.dingdangAni;
         this.frameSet = 2;
         break;
      case 6:
         this.halfWidth = 11;
         this.halfHeight = 6;
         this.spriteHeight = 43;
         this.sheet = GameCanvas.dingbusiAni;
         this.frameSet = 4;
         break;
      case 7:
         this.halfWidth = 11;
         this.halfHeight = 6;
         this.spriteHeight = 43;
         this.sheet = GameCanvas.baiziAni;
         this.frameSet = 5;
         break;
      default:
         break;
      }

      // With keepStats false, level is set before hp because calcMaxHp reads level. The fighter
      // starts at full hp with an empty gauge. With keepStats true, hp, level and hitCount carry
      // over.
      if(!keepStats) {
         this.level = (short)level;
         this.hp = this.calcMaxHp();
         this.hitCount = 0;
      }

      // Frame tables are chosen before the mode and facing so that selectAnimationFrame at the end
      // picks the idle pose for the new facing.
      this.selectStateFrames();
      this.setTilePos(row, col);
      this.setMode((byte)0);
      this.setDirection((byte)facing);
      this.selectAnimationFrame();
   }

   /**
    * Screen x is bonusPoints minus FireBackground's scrollX throughout. The steps run in this
    * order: shadow, back aura, body, front effects, advance the animation, rebuild the collision
    * boxes, then draw the overlays and numbers.
    */
   public final void drawInBattle(Graphics g) {
      if(!this.isPresent) {
         return;
      }

      boolean paused = GameCanvas.paused;
      boolean visible = this.isVisible;
      // Both boxes are cleared first, so a frame without a cell on a layer leaves that box null
      // and the hit tests skip it.
      this.frameRectA = null;
      this.hitRect = null;
      this.isFlipped = false;
      this.isLocked = false;
      if(this.direction == 3) {
         this.isFlipped = true;
      }

      // The ground shadow is drawn only while the fighter has hp.
      if(this.hp > 0) {
         g.drawImage(GameMenuScreen.roleYinYing, this.bonusPoints - FireBackground.getInstance().scrollX, this.screenLimitY, 3);
      }

      // The back aura is drawn under the body for states 2, 10, 11, 17 and 18, and stops once the
      // state's subPhase moves on.
      switch(this.actState) {
      case 2:
         // In state 2, score counts draws. The back aura shows for score 0 to 8 (9 draws) and the
         // front aura, tested after the increment, for 8 draws. updateState leaves state 2 once
         // score passes 10.
         if(this.score++ <= 8) {
            if(this.actState != 10) {
               Sprite.skillAuraBack.paintStatic(g, visible, this.bonusPoints - FireBackground.getInstance().scrollX, this.screenLimitY);
            }
         }
         break;
      case 10:
      case 11:
         if(this.subPhase < 2) {
            Sprite.skillAuraBack.paintStatic(g, visible, this.bonusPoints - FireBackground.getInstance().scrollX, this.screenLimitY);
         }
         break;
      case 17:
         if(this.subPhase < 2) {
            Sprite.skillAuraBack.paintStatic(g, visible, this.bonusPoints - FireBackground.getInstance().scrollX, this.screenLimitY);
         }
         break;
      case 18:
         if(this.subPhase < 1) {
            Sprite.skillAuraBack.paintStatic(g, visible, this.bonusPoints - FireBackground.getInstance().scrollX, this.screenLimitY);
         }
         break;
      default:
         break;
      }

      // The body is mirrored when facing direction 3.
      CartoonSheet.drawPartFlipped(g, this.sheet.images, this.sheet, this.currentFrame(), this.bonusPoints - FireBackground.getInstance().scrollX, this.screenLimitY, this.isFlipped, false);
      // Front auras sit 5 px right of and 20 px above the feet. States 19, 20 and 24 draw their
      // skill effects here.
      switch(this.actState) {
      case 2:
         if(this.score <= 8) {
            if(this.actState != 10) {
               Sprite.skillAuraFront.paintStatic(g, visible, this.bonusPoints - FireBackground.getInstance().scrollX + 5, this.screenLimitY - 20);
            }
         }
         break;
      case 10:
      case 11:
         if(this.subPhase < 2) {
            Sprite.skillAuraFront.paintStatic(g, visible, this.bonusPoints - FireBackground.getInstance().scrollX + 5, this.screenLimitY - 20);
         }
         break;
      case 17:
         if(this.subPhase < 2) {
            Sprite.skillAuraFront.paintStatic(g, visible, this.bonusPoints - FireBackground.getInstance().scrollX + 5, this.screenLimitY - 20);
         }
         break;
      case 18:
         if(this.subPhase < 1) {
            Sprite.skillAuraFront.paintStatic(g, visible, this.bonusPoints - FireBackground.getInstance().scrollX + 5, this.screenLimitY - 20);
         }
         break;
      case 19:
         this.ultimateStart.paintStatic(g, visible, this.bonusPoints - FireBackground.getInstance().scrollX, this.screenLimitY - 20);
         break;
      case 20:
         // The shot appears only after 11 draws in state 20, giving the wind-up frames time to
         // play first.
         if(BattleScreen.chosenSkill == 25) {
            this.shotTicks++;
            if(this.shotTicks > 11) {
               this.ultimateShot.paintStatic(g, visible, this.bonusPoints - FireBackground.getInstance().scrollX - 30, this.screenLimitY - 20);
            }
         }
         break;
      case 24:
         // Each staged hit plays at its own fixed offset. When its animation finishes,
         // setHitEffect relaunches it as a travelling effect at that spot, and skill effect 6 then
         // moves it.
         if(this.subPhase == 1) {
            if(this.hitActive[0]) {
               this.drawEffect(g, (byte)0, this.bonusPoints - FireBackground.getInstance().scrollX, this.screenLimitY - 40, 0);
               if(this.hitEffects[0].isFinished()) {
                  this.setHitEffect((byte)0, this.bonusPoints - FireBackground.getInstance().scrollX, this.screenLimitY - 40);
               }
            }

            if(this.hitActive[1]) {
               this.drawEffect(g, (byte)1, this.bonusPoints + 15 - FireBackground.getInstance().scrollX, this.screenLimitY - 30, 0);
               if(this.hitEffects[1].isFinished()) {
                  this.setHitEffect((byte)1, this.bonusPoints + 15 - FireBackground.getInstance().scrollX, this.screenLimitY - 30);
               }
            }

            if(this.hitActive[2]) {
               this.drawEffect(g, (byte)2, this.bonusPoints + 25 - FireBackground.getInstance().scrollX, this.screenLimitY - 20, 0);
               if(this.hitEffects[2].isFinished()) {
                  this.setHitEffect((byte)2, this.bonusPoints + 25 - FireBackground.getInstance().scrollX, this.screenLimitY - 20);
               }
            }

            if(this.hitActive[3]) {
               this.drawEffect(g, (byte)3, this.bonusPoints + 15 - FireBackground.getInstance().scrollX, this.screenLimitY - 10, 0);
               if(this.hitEffects[3].isFinished()) {
                  this.setHitEffect((byte)3, this.bonusPoints + 15 - FireBackground.getInstance().scrollX, this.screenLimitY - 10);
               }
            }

            if(this.hitActive[4]) {
               this.drawEffect(g, (byte)4, this.bonusPoints - FireBackground.getInstance().scrollX, this.screenLimitY, 0);
               if(this.hitEffects[4].isFinished()) {
                  this.setHitEffect((byte)4, this.bonusPoints - FireBackground.getInstance().scrollX, this.screenLimitY);
                  // Only the fifth slot sets the flag, so actState 24 ends after the last staged
                  // hit is launched, not when the hits land.
                  this.allHitsDone = true;
               }
            }

            // Re-armed every draw during subPhase 1, so skill effect 6 keeps checking the launched
            // hits until they pass the target.
            this.setSkillEffect((byte)6);
         }
         break;
      default:
         break;
      }

      // The frame does not advance while the game is paused or the fighter is hidden. isFrameDone
      // is true only on the draw where the loop wraps.
      if(!paused && visible) {
         this.isFrameDone = this.advanceAnimation();
      }

      // The boxes are built after the advance, so they match the frame index the next draw and the
      // next hit test will use.
      if(CartoonSheet.getCellCount(this.sheet, this.frameIndex, this.frameElapsed, 0) > 0) {
         this.frameRectA = new int[4];
         this.frameRectA = Sprite.computeFrameRect(this.sheet, this.frameIndex, this.frameElapsed, 0, 0, this.bonusPoints - FireBackground.getInstance().scrollX, this.screenLimitY, this.isFlipped, paused);
      }

      if(CartoonSheet.getCellCount(this.sheet, this.frameIndex, this.frameElapsed, 1) > 0) {
         this.hitRect = new int[4];
         this.hitRect = Sprite.computeFrameRect(this.sheet, this.frameIndex, this.frameElapsed, 1, 0, this.bonusPoints - FireBackground.getInstance().scrollX, this.screenLimitY, this.isFlipped, paused);
      }

      // Hurt overlays posA, posC and posB play in hurt state 6 and again in mode 7, which covers
      // the fighter with the keyboard.
      switch(this.actState) {
      case 6:
         this.posA.paintFrame(g, this.isVisible, this.bonusPoints - FireBackground.getInstance().scrollX, this.screenLimitY - 20, false, false);
         this.posC.paintStatic(g, this.isVisible, this.bonusPoints - FireBackground.getInstance().scrollX, this.screenLimitY - 20);
         this.posB.paintStatic(g, this.isVisible, this.bonusPoints - FireBackground.getInstance().scrollX, this.screenLimitY - 20);
         break;
      case 12:
         // The retreat prompt is drawn at fixed screen coordinates, with a 60 px bar that drains
         // from 40 as retreatCountdown falls.
         this.retreatMark.paintStatic(g, GameCanvas.hero.isVisible, 15, 150);
         GameMenuScreen.drawTimerBar(g, 10, 158, 60, this.retreatCountdown, false, 40);
         g.drawImage(GameMenuScreen.timerIcon, 30, 143, 20);
         break;
      default:
         break;
      }

      switch(this.getMode()) {
      case 7:
         this.posA.paintFrame(g, this.isVisible, this.bonusPoints - FireBackground.getInstance().scrollX, this.screenLimitY - 20, false, false);
         this.posC.paintStatic(g, this.isVisible, this.bonusPoints - FireBackground.getInstance().scrollX, this.screenLimitY - 20);
         this.posB.paintStatic(g, this.isVisible, this.bonusPoints - FireBackground.getInstance().scrollX, this.screenLimitY - 20);
         break;
      default:
         break;
      }

      // The cast bar fills as castTicks nears getCastTime.
      if(this.castTicks > 0) {
         drawBar(g, this.bonusPoints - FireBackground.getInstance().scrollX - 16, this.screenLimitY + 3, this.getCastTime(), this.castTicks);
      }

      // critical damage number rising above the fighter
      if(this.spriteWidth < 12) {
         // spriteWidth is reused as the age of the crit number. It is set to 0 on a hit and counts
         // to 12, and the number climbs 4 px per draw from the spot saved in frameRow and
         // frameCol.
         this.spriteWidth++;
         if(this.critFlag == 1) {
            GameMenuScreen.drawNumber(g, GameMenuScreen.ljNum, Math.abs(this.frameTimer), this.frameRow, this.frameCol - 50 - (this.spriteWidth << 2), 10, 10);
         }
      }

      // tileHistory is a ring of floating damage numbers: [i][0] is the age (12 hides it) and
      // [i][1] the value. framePattern gives the drift for each age.
      for(int i = 0; i < this.tileHistory.length; ++i) {
         if(this.tileHistory[i][0] < 12) {
            this.tileHistory[i][0]++;
            int offsetX;
            // Even slots use the pattern's x offset as it is and odd slots mirror it, so numbers
            // that follow each other fan out to both sides.
            if(i != 0 && i != 2 && i != 4 && i != 6 && i != 8) {
               offsetX = -this.framePattern[this.tileHistory[i][0]][0];
            } else {
               offsetX = this.framePattern[this.tileHistory[i][0]][0];
            }

            if(this.critFlag == 0) {
               GameMenuScreen.drawNumber(g, GameMenuScreen.hitNum, this.tileHistory[i][1], this.frameRow + offsetX, this.frameCol - 50 - this.framePattern[this.tileHistory[i][0]][1], 10, 10);
            }
         }
      }

      // heal number rising above the healed ally
      if(this.spriteHeight < 10) {
         // spriteHeight is reused as the heal number's age. setupFighter sets it to 43, so nothing
         // shows until a heal resets it to 0, after which it is drawn for 10 draws, climbing 4 px
         // each.
         this.spriteHeight++;
         GameMenuScreen.drawNumber(g, GameMenuScreen.healDigits, this.calcSkillDamage(), this.healNumX, this.healNumY - 50 - (this.spriteHeight << 2), 10, 10);
      }
   }

   /**
    * Map-view draw that uses pixel coordinates minus the TileMap camera, with the same flip and
    * advance rules as the battle view, then hands over to paintSprite.
    */
   public final void paintOverlay(Graphics g) {
      if(!this.isPresent) {
         return;
      }

      int screenX = this.pixelX - TileMap.cameraX;
      int screenY = this.pixelY - TileMap.cameraY;
      this.isFlipped = false;
      this.isLocked = false;
      if(this.direction == 3) {
         this.isFlipped = true;
      }

      g.drawImage(GameMenuScreen.roleYinYing, screenX, screenY, 3);
      CartoonSheet.drawPartFlipped(g, this.sheet.images, this.sheet, this.currentFrame(), screenX, screenY, this.isFlipped, false);
      if(!GameCanvas.paused) {
         this.isFrameDone = this.advanceAnimation();
      }

      this.paintSprite(g);
   }

   /**
    * Cell id for the current animation row and frame position.
    */
   private int currentFrame() {
      return this.sheet.layerIds[this.frameIndex][this.frameElapsed];
   }

   /**
    * layerFlags holds how long each frame is held. With a value of 2, tickCounter goes 1, 2, 3 and
    * the frame changes on the third call. The method returns true only when the row wraps back to
    * frame 0.
    */
   private boolean advanceAnimation() {
      ++this.tickCounter;
      if(this.tickCounter > this.sheet.layerFlags[this.frameIndex][this.frameElapsed]) {
         ++this.frameElapsed;
         this.tickCounter = 0;
         if(this.frameElapsed >= this.sheet.layerIds[this.frameIndex].length) {
            this.frameElapsed = 0;
            return true;
         }
      }

      return false;
   }

   /**
    * Checks the enemy skill slots. It returns false when this fighter has no slots, is disabled,
    * or the current frame has no hit-layer cell.
    */
   private boolean takeSkillEffectHit() {
      if(this.slots == null) {
         return false;
      }

      if(!this.isEnabled) {
         return false;
      }

      if(CartoonSheet.getCellCount(this.sheet, this.frameIndex, this.frameElapsed, 1) == 0) {
         return false;
      }

      for(int enemy = 0; enemy < BattleScreen.actors.length; ++enemy) {
         for(int slot = 0; slot < BattleScreen.actors[enemy].slots.length; ++slot) {
            // A slot hits only when its box overlaps this fighter's box and the owning actor
            // targets this playerIndex. The first match ends the scan, so one call records at most
            // one hit.
            if(BattleScreen.actors[enemy].slots[slot].hitBox != null && this.hitRect != null && ImageUtil.intersects(this.hitRect[0], this.hitRect[1], this.hitRect[2], this.hitRect[3], BattleScreen.actors[enemy].slots[slot].hitBox[0], BattleScreen.actors[enemy].slots[slot].hitBox[1], BattleScreen.actors[enemy].slots[slot].hitBox[2], BattleScreen.actors[enemy].slots[slot].hitBox[3]) && this.playerIndex == BattleScreen.actors[enemy].targetIndex) {
               this.frameTimer = -BattleScreen.actors[enemy].calcDamage(BattleScreen.actors[enemy].stepCount, BattleScreen.actors[enemy].stateId, this.playerIndex);
               this.spriteWidth = 0;
               // The number ring is advanced before writing and wraps after 9, so this path cycles
               // slots 0 to 9. frameTimer keeps the signed damage for the crit display.
               this.idleMode++;
               if(this.idleMode > 9) {
                  this.idleMode = 0;
               }

               this.tileHistory[this.idleMode][0] = 0;
               this.tileHistory[this.idleMode][1] = (short)Math.abs(this.frameTimer);
               this.applyDamage(this.frameTimer);
               return true;
            }
         }
      }

      return false;
   }

   /**
    * Same scan as takeSkillEffectHit, but over enemy projectiles, and only for actors whose
    * animState is 3. A hit also pauses this fighter and loads accumulator.
    */
   private boolean takeProjectileHit() {
      if(!this.isEnabled) {
         return false;
      }

      if(CartoonSheet.getCellCount(this.sheet, this.frameIndex, this.frameElapsed, 1) == 0) {
         return false;
      }

      // The roll is added to the negative damage, so it lowers the damage taken.
      int bonus = ImageUtil.random(3);
      for(int enemy = 0; enemy < BattleScreen.actors.length; ++enemy) {
         for(int shot = 0; shot < BattleScreen.actors[enemy].projectiles.length; ++shot) {
            if(BattleScreen.actors[enemy].animState == 3 && BattleScreen.actors[enemy].projectiles[shot].hitBox != null && this.hitRect != null && ImageUtil.intersects(this.hitRect[0], this.hitRect[1], this.hitRect[2], this.hitRect[3], BattleScreen.actors[enemy].projectiles[shot].hitBox[0], BattleScreen.actors[enemy].projectiles[shot].hitBox[1], BattleScreen.actors[enemy].projectiles[shot].hitBox[2], BattleScreen.actors[enemy].projectiles[shot].hitBox[3]) && this.playerIndex == BattleScreen.actors[enemy].targetIndex) {
               this.isPaused = true;
               this.frameTimer = -BattleScreen.actors[enemy].calcDamage(BattleScreen.actors[enemy].stepCount, BattleScreen.actors[enemy].stateId, this.playerIndex) + bonus;
               this.spriteWidth = 0;
               this.idleMode++;
               if(this.idleMode > 9) {
                  this.idleMode = 0;
               }

               this.tileHistory[this.idleMode][0] = 0;
               this.tileHistory[this.idleMode][1] = (short)Math.abs(this.frameTimer);
               this.accumulator = Math.abs(this.frameTimer);
               this.applyDamage(this.frameTimer);
               return true;
            }
         }
      }

      return false;
   }

   /**
    * Melee contact from any actor's hurt box. Mode 21 ignores hits. Unlike the other two checks,
    * this one does not test the actor's targetIndex.
    */
   public final boolean takeEnemyHit() {
      if(this.isVisible && this.getMode() != 21) {
         if(CartoonSheet.getCellCount(this.sheet, this.frameIndex, this.frameElapsed, 1) == 0) {
            return false;
         }

         for(int i = 0; i < BattleScreen.actors.length; ++i) {
            if(BattleScreen.actors[i].hurtBox != null && this.hitRect != null && ImageUtil.intersects(this.hitRect[0], this.hitRect[1], this.hitRect[2], this.hitRect[3], BattleScreen.actors[i].hurtBox[0], BattleScreen.actors[i].hurtBox[1], BattleScreen.actors[i].hurtBox[2], BattleScreen.actors[i].hurtBox[3])) {
               // The combo step is counted on the actor at BattleScreen.targetIndex, which the
               // damage table below reads through stepCount.
               BattleScreen.actors[BattleScreen.targetIndex].stepCount++;
               // Actors in state 11 use their own calcDamage. All others use the table-driven
               // formula in the else branch.
               if(BattleScreen.actors[i].state == 11) {
                  this.isPaused = true;
                  this.frameTimer = -BattleScreen.actors[i].calcDamage(BattleScreen.actors[i].stepCount, BattleScreen.actors[i].stateId, this.playerIndex);
               } else {
                  Fighter enemy = BattleScreen.actors[i];
                  short step = BattleScreen.actors[i].stepCount;
                  short enemyType = BattleScreen.actors[i].stateId;
                  short targetIdx = this.playerIndex;
                  int bonus = 0;
                  // Flat bonus for enemy types 10, 11 and 12 at combo steps 0 to 2. Other types or
                  // steps add 0.
                  switch(enemyType) {
                  case 10:
                     switch(step) {
                     case 0:
                        bonus = 10;
                        break;
                     case 1:
                        bonus = 8;
                        break;
                     case 2:
                        bonus = 27;
                        break;
                     default:
                        break;
                     }
                     break;
                  case 11:
                     switch(step) {
                     case 0:
                        bonus = 3;
                        break;
                     case 1:
                        bonus = 4;
                        break;
                     case 2:
                        bonus = 5;
                        break;
                     default:
                        break;
                     }
                     break;
                  case 12:
                     switch(step) {
                     case 0:
                        bonus = 9;
                        break;
                     case 1:
                        bonus = 5;
                        break;
                     case 2:
                        bonus = 6;
                        break;
                     default:
                        break;
                     }
                     break;
                  default:
                     break;
                  }

                  short attack = enemy.getAttackPower();
                  short defense = GameCanvas.players[targetIdx].calcArmor();
                  short critScale = DataTables.enemyPro[Fighter.findRow(enemy.stateId)][7];
                  short damage;
                  // enemyPro column 8 is the crit chance in percent and column 7 the crit
                  // multiplier in tenths. With attack 50, armor 30, a bonus of 27 and a multiplier
                  // of 15, damage is (50 - 30 + 27) * 15 / 10 = 70.
                  if(ImageUtil.random(100) < DataTables.enemyPro[Fighter.findRow(enemy.stateId)][8]) {
                     GameCanvas.players[targetIdx].critFlag = 1;
                     damage = (short)((attack - defense + bonus) * critScale / 10);
                  } else {
                     GameCanvas.players[targetIdx].critFlag = 0;
                     damage = (short)(attack - defense + bonus);
                  }

                  // Every hit deals at least 1.
                  if(damage <= 0) {
                     damage = 1;
                  }

                  // While BattleScreen.firstRun is set, the formula is replaced by 10 plus a
                  // random roll.
                  if(BattleScreen.firstRun) {
                     damage = (short)(10 + ImageUtil.random(10));
                  }

                  this.frameTimer = -damage;
               }

               this.spriteWidth = 0;
               // This path writes the ring slot before advancing and wraps after 5, so it cycles
               // slots 0 to 5. The value is stored only for non-crit hits because crits use the
               // separate number.
               this.tileHistory[this.idleMode][0] = 0;
               if(this.critFlag == 0) {
                  this.tileHistory[this.idleMode][1] = (short)Math.abs(this.frameTimer);
               }

               this.idleMode++;
               if(this.idleMode > 5) {
                  this.idleMode = 0;
               }

               // accumulator holds the size of the last hit, and updateState drains it.
               this.accumulator = Math.abs(this.frameTimer);
               this.applyDamage(this.frameTimer);
               return true;
            }
         }

         return false;
      }

      return false;
   }

   /**
    * Negative amounts damage and positive ones heal. The result is clamped to 0..calcMaxHp, so hp
    * 20 with max 100 and -30 gives 0.
    */
   private void applyDamage(int amount) {
      this.hp += amount;
      if(this.hp < 0) {
         this.hp = 0;
      }

      if(this.hp >= this.calcMaxHp()) {
         this.hp = this.calcMaxHp();
      }
   }

   /**
    * Fills the counter that raises BattleScreen.skillLevel. Nothing happens when skill slot 0 is
    * empty or the level already equals the hero's level tier.
    */
   public final void gainPower(int amount) {
      if(BattleScreen.skillSlots[0][1] < 0) {
         return;
      }

      if(BattleScreen.skillLevel == BattleScreen.getLevelTier(GameCanvas.hero.level)) {
         return;
      }

      this.hitCount += amount;
      if(this.hitCount <= 0) {
         this.hitCount = 0;
      }

      // Reaching the threshold for the current level empties the counter and raises the level by
      // one, never past the tier. With threshold 100, a counter of 98 plus 5 gives 103, so it
      // resets to 0 and the level goes up.
      if(this.hitCount >= BattleScreen.damageThresholds[BattleScreen.skillLevel]) {
         this.hitCount = 0;
         if(BattleScreen.skillLevel < BattleScreen.getLevelTier(GameCanvas.hero.level) && ++BattleScreen.skillLevel == BattleScreen.getLevelTier(GameCanvas.hero.level)) {
            this.hitCount = 0;
            return;
         }
      }
   }

   /**
    * Puts an effect at the fighter's feet before a skill effect moves it. Kind 3 uses skill slot
    * 2, and kinds 5 and 7 turn on the ultimate shot.
    */
   private void placeEffects(byte kind) {
      switch(kind) {
      case 3:
         this.slots[2].posX = this.bonusPoints;
         this.slots[2].posY = this.screenLimitY;
         break;
      case 5:
      case 7:
         this.ultimateShot.active = true;
         this.ultimateShot.posX = this.bonusPoints;
         this.ultimateShot.posY = this.screenLimitY;
         return;
      default:
         break;
      }
   }

   /**
    * Main per-tick update. The caller runs it after drawInBattle so the hit boxes are fresh.
    */
   public final void updateState() {
      // The last hit's size drains by 1 percent of max hp per tick. With max hp 500 it falls by 5
      // a tick.
      if(this.accumulator > 0) {
         this.accumulator -= this.calcMaxHp() / 100;
      }

      BattleScreen.getInstance();
      // BattleScreen state 19 freezes all of this fighter's logic, including the timers at the
      // end.
      if(BattleScreen.getState() == 19) {
         return;
      }

      // The retreat check runs only with no menu, dialog or transition open, with an enemy
      // present, and when the prompt is not already showing.
      if(this.actState != 12 && !BattleScreen.isPausedMenu && !BattleScreen.isShowingDialog && !BattleScreen.isTransitioning && GameCanvas.enemyIndex != -1) {
         if(this.stateId == 0) {
            // standing at the left edge too long opens the retreat prompt
            if(this.direction == 3 && this.bonusPoints <= 10 && this.getMode() == 15) {
               if(this.edgeTicks++ > 10) {
                  this.edgeTicks = 0;
                  this.retreatCountdown = 40;
                  this.changeState((byte)12);
               }
            } else {
               this.edgeTicks = 0;
            }
         }
      }

      // The AI block is for stateId other than 0, and is skipped while BattleScreen is in state 1
      // or 2.
      if(this.stateId != 0) {
         BattleScreen.getInstance();
         if(BattleScreen.getState() != 1) {
            BattleScreen.getInstance();
            if(BattleScreen.getState() != 2) {
               if(this.hp > 0) {
                  BattleScreen.getInstance();
                  if(BattleScreen.getState() != 12) {
                     if(this.actState != 9) {
                        // The gauge fills every other frame by teamPro column 20, capped at maxSp.
                        // Type 6 gets a fixed 4 while a dialog is open. No gain happens in states
                        // 8 and 9, at 0 hp, after the battle ends, or while the gauge is frozen.
                        if(this.actState != 8 && !BattleScreen.battleEnded && GameCanvas.frameCounter % 2 == 0 && this.isVisible && !BattleScreen.gaugeFrozen) {
                           short gain = DataTables.teamPro[findTeamRow(this.stateId)][20];
                           if(BattleScreen.dialogOpen) {
                              if(this.stateId == 6) {
                                 this.hitCount += 4;
                              } else {
                                 this.hitCount += gain;
                              }
                           } else {
                              this.hitCount += gain;
                           }

                           if(this.hitCount >= this.maxSp) {
                              this.hitCount = this.maxSp;
                           }
                        }
                     }
                  }
               }

               // Any hit sends an AI fighter into hurt state 6. The projectile check is separate,
               // so a melee hit and a projectile hit can both count in one tick.
               if(this.takeEnemyHit() || this.takeSkillEffectHit()) {
                  this.changeState((byte)6);
               }

               if(this.takeProjectileHit()) {
                  this.changeState((byte)6);
               }

               // At 0 hp the fighter drops to idle mode 4 unless it is playing the hurt mode 7.
               // That path later moves it to mode 13.
               if(this.hp <= 0 && this.getMode() != 7) {
                  this.setMode((byte)4);
               }

               // AI states: 0 idle/decide, 1 advance, 2 prepare skill, 3 attack combo, 4 fall
               // back, 5 counter-chase, 6 hurt, 7 dead, 8 melee skill, 9 skill dispatch, 10 heal,
               // 11 ranged cast, 18 and 25 other casts.
               switch(this.actState) {
               case 0:
                  // The decision waits while the fighter cannot act, while BattleScreen is in
                  // states 1, 2, 14, 16, 17 or 18, until BattleScreen.finished is set, and while
                  // the fighter is paused by a skill.
                  if(!this.canAct) {
                     break;
                  }

                  BattleScreen.getInstance();
                  if(BattleScreen.getState() == 14) {
                     break;
                  }

                  BattleScreen.getInstance();
                  if(BattleScreen.getState() == 16) {
                     break;
                  }

                  BattleScreen.getInstance();
                  if(BattleScreen.getState() == 18) {
                     break;
                  }

                  BattleScreen.getInstance();
                  if(BattleScreen.getState() == 17 || !BattleScreen.finished) {
                     break;
                  }

                  if(this.isPaused) {
                     break;
                  }

                  BattleScreen.getInstance();
                  if(BattleScreen.getState() == 1) {
                     break;
                  }

                  BattleScreen.getInstance();
                  if(BattleScreen.getState() == 2) {
                     break;
                  }

                  // A roll is drawn every tick but is used only once decideTicks reaches teamPro
                  // column 14. Columns 15 and 16 are cumulative thresholds: with 30 and 70, a roll
                  // of 20 casts, 50 attacks, and 80 re-enters idle.
                  byte roll = (byte)ImageUtil.random(100);
                  byte skillChance = (byte)DataTables.teamPro[findTeamRow(this.stateId)][15];
                  byte attackChance = (byte)DataTables.teamPro[findTeamRow(this.stateId)][16];
                  this.decideTicks++;
                  if(this.decideTicks >= DataTables.teamPro[findTeamRow(this.stateId)][14]) {
                     this.decideTicks = 0;
                     if(roll < skillChance) {
                        this.changeState((byte)2);
                        break;
                     }

                     if(roll < attackChance) {
                        this.changeState((byte)1);
                        break;
                     }

                     this.changeState((byte)0);
                  }
                  break;
               // While advancing, reaching the target switches to the attack pose and the combo
               // state. Walking off the right side of the screen sends the fighter back.
               case 1:
                  if(this.isTargetNear()) {
                     this.setMode((byte)5);
                     this.selectAnimationFrame();
                     this.changeState((byte)3);
                     break;
                  }

                  if(this.bonusPoints >= FireBackground.screenWidth) {
                     this.changeState((byte)4);
                  }
                  break;
               // With a cast time of 0 or more the fighter dispatches at once. A negative cast
               // time makes waitTicks mark pixelRow 1 and return true, so the fighter waits until
               // drawInBattle has pushed score past 10, about 11 draws of aura.
               case 2:
                  if(this.hasCastTime()) {
                     this.changeState((byte)9);
                     break;
                  }

                  if(this.waitTicks(this.getCastTime()) && this.score > 10) {
                     this.score = 0;
                     this.changeState((byte)9);
                  }
                  break;
               // Each finished loop moves to the next attack frame and counts a combo step. A
               // type's frame range wraps back to its first attack frame and counts one loop.
               // After teamPro column 17 loops the fighter falls back.
               case 3:
                  if(this.isFrameDone()) {
                     if(this.loopsDone < DataTables.teamPro[findTeamRow(this.stateId)][17]) {
                        this.stepCount++;
                        short type = this.stateId;
                        this.setFrame(++this.frameWalkA);
                        switch(type) {
                        case 1:
                           if(this.frameWalkA > 12) {
                              this.frameWalkA = 8;
                              this.loopsDone++;
                              this.stepCount = 0;
                           }
                           break;
                        case 2:
                        case 3:
                        case 4:
                        case 5:
                        case 6:
                           if(this.frameWalkA > 9) {
                              this.frameWalkA = 8;
                              this.loopsDone++;
                              this.stepCount = 0;
                           }
                           break;
                        case 7:
                           if(this.frameWalkA > 10) {
                              this.frameWalkA = 9;
                              this.loopsDone++;
                              this.stepCount = 0;
                           }
                           break;
                        default:
                           break;
                        }
                        break;
                     }

                     this.loopsDone = 0;
                     this.changeState((byte)4);
                  }
                  break;
               // Falls back to a spot behind the hero. With more than 2 players and intercept set
               // while the hero is past x 30, the spot moves another 30 px left, so a hero at x
               // 100 gives a stop at 40.
               case 4: {
                  int offset = 0;
                  if(GameCanvas.players.length > 2) {
                     if(BattleScreen.intercept != 0 && GameCanvas.hero.bonusPoints > 30) {
                        offset = 30;
                     } else {
                        offset = 0;
                     }
                  }

                  boolean reached;
                  check: {
                     if(GameCanvas.hero.bonusPoints <= 30) {
                        if(this.bonusPoints <= this.minX) {
                           this.bonusPoints = this.minX;
                           reached = true;
                           break check;
                        }
                     } else if(GameCanvas.hero.bonusPoints < 64 && BattleScreen.intercept != 0) {
                        int extra;
                        if(this.stateId != 2 && this.stateId != 4) {
                           extra = 0;
                        } else {
                           extra = 30;
                        }

                        if(this.bonusPoints <= this.minX + 30 + extra) {
                           this.bonusPoints = this.minX + 30 + extra;
                           reached = true;
                           break check;
                        }
                     }

                     // General stop, used when the edge cases above do not apply. The position is
                     // snapped unless BattleScreen's previous state was 18.
                     if(this.bonusPoints <= GameCanvas.hero.bonusPoints - 30 - offset) {
                        if(BattleScreen.previousState != 18) {
                           this.bonusPoints = GameCanvas.hero.bonusPoints - 30 - offset;
                        }

                        reached = true;
                     } else {
                        reached = false;
                     }
                  }

                  // Arriving marks intercept and returns the fighter to idle.
                  if(reached) {
                     BattleScreen.intercept = 1;
                     this.changeState((byte)0);
                  }
                  break;
               }
               // Counter-attack after a hit during fall back. The attack starts once the
               // BattleScreen target is within chaseRange ahead.
               case 5:
                  if(BattleScreen.actors[BattleScreen.targetIndex].bonusPoints - this.bonusPoints <= this.chaseRange) {
                     this.setMode((byte)5);
                     this.selectAnimationFrame();
                     this.changeState((byte)3);
                  }
                  break;
               // scrollX counts ticks in mode 7 (see the mode switch below), so recovery waits
               // more than 10 ticks and for the hurt loop to end.
               case 6:
                  if(this.scrollX > 10 && this.isFrameDone()) {
                     if(this.hp > 0) {
                        this.scrollX = 0;
                        // A fighter hit while falling back counter-attacks with the chance in
                        // teamPro column 18, otherwise it keeps falling back.
                        if(this.prevActState == 4) {
                           if(ImageUtil.random(100) < DataTables.teamPro[findTeamRow(this.stateId)][18]) {
                              this.changeState((byte)5);
                              break;
                           }

                           this.changeState((byte)4);
                           break;
                        }

                        // pixelRow remembers the interrupted plan: 0 was advancing, 1 was
                        // preparing a skill. changeState(1) and changeState(5) set 0, and
                        // waitTicks sets 1.
                        if(this.pixelRow != -1) {
                           if(this.pixelRow == 0) {
                              this.changeState((byte)1);
                           }

                           if(this.pixelRow == 1) {
                              this.changeState((byte)2);
                           }
                           break;
                        }

                        // With no plan to resume, a fighter left of the hero goes idle and one
                        // further right falls back.
                        if(this.bonusPoints < GameCanvas.hero.bonusPoints) {
                           BattleScreen.intercept = 1;
                           this.changeState((byte)0);
                           break;
                        }

                        this.changeState((byte)4);
                        break;
                     }

                     // At 0 hp after the hurt delay the fighter enters the dead state.
                     this.changeState((byte)7);
                  }
                  break;
               // The dead state holds on frameAttack.
               case 7:
                  if(this.isFrameDone()) {
                     this.setFrame(this.frameAttack);
                  }
                  break;
               // Melee skill combo. Each finished loop moves to the next frame. On wrapping,
               // enemies paused by the skill are released and the fighter falls back.
               case 8:
                  if(this.isFrameDone()) {
                     short type = this.stateId;
                     this.stepCount++;
                     this.setFrame(++this.frameWalkC);
                     switch(type) {
                     case 1:
                        if(this.frameWalkC > 19) {
                           this.frameWalkC = 14;
                           this.stepCount = 0;
                           if(this.holdingTarget) {
                              this.holdingTarget = false;
                           }

                           for(int i = 0; i < BattleScreen.actors.length; ++i) {
                              BattleScreen.actors[i].isPaused = false;
                           }

                           this.changeState((byte)4);
                        }
                        break;
                     case 2:
                     case 4:
                     case 6:
                        if(this.frameWalkC > 13) {
                           this.stepCount = 0;
                           this.frameWalkC = 11;
                           if(this.holdingTarget) {
                              this.holdingTarget = false;
                           }

                           for(int i = 0; i < BattleScreen.actors.length; ++i) {
                              BattleScreen.actors[i].isPaused = false;
                           }

                           this.changeState((byte)4);
                           // During the tutorial dialog, the end of a type 2, 4 or 6 skill moves
                           // the tutorial on and switches BattleScreen to state 22.
                           if(BattleScreen.dialogOpen) {
                              BattleScreen.getInstance();
                              BattleScreen.advanceTutorial();
                              BattleScreen.setState((byte)22);
                              BattleScreen.subState = 0;
                           }
                        }
                        break;
                     default:
                        break;
                     }

                     // Runs on every loop end, not only the last, so the fighter can decide again
                     // as soon as a loop completes.
                     this.canAct = true;
                  }
                  break;
               // If the held target facing left has become disabled, the hold is dropped and the
               // BattleScreen target is used instead.
               case 9:
                  if(this.holdingTarget && this.getDirection() == 3 && !BattleScreen.actors[this.targetActorIdx].isEnabled) {
                     this.holdingTarget = false;
                     this.targetActorIdx = BattleScreen.targetIndex;
                  }

                  // Skill ids route to: 8, 13 and 18 cast from range (state 11); 11, 12, 17 and 19
                  // close in for a melee skill (state 8); 14 heals (state 10).
                  switch(this.getSkillId()) {
                  case 8:
                  case 13:
                  case 18:
                     // stateCode 4 starts the zoom-in of the skill-name panel in drawHealthBar.
                     this.stateCode = 4;
                     this.changeState((byte)11);
                     break;
                  case 11:
                     if(this.isTargetNear()) {
                        this.setMode((byte)6);
                        this.selectAnimationFrame();
                        this.stateCode = 4;
                        this.changeState((byte)8);
                     }
                     break;
                  case 12:
                  case 17:
                  case 19:
                     if(this.isTargetNear()) {
                        this.setMode((byte)6);
                        this.selectAnimationFrame();
                        this.stateCode = 4;
                        this.changeState((byte)8);
                     }
                     break;
                  case 14:
                     this.stateCode = 4;
                     this.changeState((byte)10);
                     break;
                  default:
                     break;
                  }
                  break;
               // Heal: wait the cast time, then at the end of the next loop restore
               // calcSkillDamage hp to healTargetIdx and start heal effect 4.
               case 10:
                  switch(this.subPhase) {
                  case 0:
                     if(this.waitTicks(this.getCastTime())) {
                        this.subPhase = 1;
                     }
                     break;
                  case 1:
                     if(this.isFrameDone()) {
                        this.healEffect.finished = false;
                        this.healNumX = (short)(GameCanvas.players[this.healTargetIdx].bonusPoints - FireBackground.getInstance().scrollX);
                        this.healNumY = (short)GameCanvas.players[this.healTargetIdx].screenLimitY;
                        this.setSkillEffect((byte)4);
                        // Restarting spriteHeight at 0 shows the heal number for the next 10 draws
                        // at the ally's captured position.
                        this.spriteHeight = 0;
                        GameCanvas.players[this.healTargetIdx].applyDamage(this.calcSkillDamage());
                        this.changeState((byte)0);
                        this.subPhase = 0;
                     }
                     break;
                  default:
                     break;
                  }
                  break;
               // Ranged cast: subPhase 0 waits for the wind-up loop, 1 waits the cast time, and 2
               // fires when the release loop ends.
               case 11:
                  switch(this.subPhase) {
                  case 0:
                     if(this.isFrameDone()) {
                        // Type 7 has no mode 23 or 24 poses. It switches to mode 6 and tests for
                        // the loop end in the same tick.
                        if(this.stateId != 7) {
                           this.setMode((byte)23);
                           this.selectAnimationFrame();
                           this.subPhase = 1;
                        } else {
                           this.setMode((byte)6);
                           if(this.isFrameDone()) {
                              this.setMode((byte)4);
                              this.selectAnimationFrame();
                              this.subPhase = 1;
                           }
                        }
                     }
                     break;
                  case 1:
                     if(this.waitTicks(this.getCastTime())) {
                        if(this.stateId != 7) {
                           this.setMode((byte)24);
                           this.selectAnimationFrame();
                        }

                        this.subPhase = 2;
                     }
                     break;
                  // Skill 8 starts the falling slashes. Skills 13 and 18 launch skill slot 2 as a
                  // projectile at the target. After either, the branch ends by putting the fighter
                  // in state 0.
                  case 2:
                     if(this.isFrameDone()) {
                        this.subPhase = 0;
                        switch(this.getSkillId()) {
                        case 8:
                           this.canAct = true;
                           if(!this.holdingTarget) {
                              this.resetSlashEffects();
                           }

                           this.spawnSlashEffects();
                           this.setSkillEffect((byte)8);
                           if(this.bonusPoints < GameCanvas.hero.bonusPoints) {
                              this.changeState((byte)0);
                           } else {
                              this.changeState((byte)4);
                           }

                           this.subPhase = 0;
                           break;
                        case 13:
                        case 18:
                           this.slots[2].active = true;
                           if(!this.holdingTarget) {
                              this.targetActorIdx = this.findTarget();
                           }

                           this.placeEffects((byte)3);
                           this.setSkillEffect((byte)3);
                           break;
                        default:
                           break;
                        }

                        this.changeState((byte)0);
                     }
                     break;
                  default:
                     break;
                  }
                  break;
               // Shorter cast with no wind-up pose: wait the cast time, play mode 24, then fire
               // skill slot 2 for skills 8, 13 and 18 and go idle or fall back depending on which
               // side of the hero the fighter is on.
               case 18:
                  switch(this.subPhase) {
                  case 0:
                     if(this.waitTicks(this.getCastTime())) {
                        this.setMode((byte)24);
                        this.selectAnimationFrame();
                        this.subPhase = 1;
                     }
                     break;
                  case 1:
                     if(this.isFrameDone()) {
                        this.subPhase = 0;
                        this.canAct = true;
                        switch(this.getSkillId()) {
                        case 8:
                        case 13:
                        case 18:
                           this.slots[2].active = true;
                           this.placeEffects((byte)3);
                           this.setSkillEffect((byte)3);
                           break;
                        default:
                           break;
                        }

                        if(this.bonusPoints < GameCanvas.hero.bonusPoints) {
                           this.changeState((byte)0);
                        } else {
                           this.changeState((byte)4);
                        }
                     }
                     break;
                  default:
                     break;
                  }
                  break;
               // Cast time, then mode 6 while slashes are re-spawned every tick. When the loop
               // ends, skill effect 8 takes over.
               case 25:
                  switch(this.subPhase) {
                  case 0:
                     if(this.waitTicks(this.getCastTime())) {
                        this.setMode((byte)6);
                        this.selectAnimationFrame();
                        this.subPhase = 1;
                     }
                     break;
                  case 1:
                     this.spawnSlashEffects();
                     if(this.isFrameDone()) {
                        this.subPhase = 0;
                        this.canAct = true;
                        this.setSkillEffect((byte)8);
                        if(this.bonusPoints < GameCanvas.hero.bonusPoints) {
                           this.changeState((byte)0);
                        } else {
                           this.changeState((byte)4);
                        }
                     }
                     break;
                  default:
                     break;
                  }
                  break;
               default:
                  break;
               }
            }
         }
      }

      // These timers count down even when the fighter is disabled below.
      if(this.restTimer > 0) {
         this.restTimer--;
      }

      if(this.retreatCountdown > 0) {
         this.retreatCountdown--;
      }

      if(!this.isEnabled) {
         return;
      }

      // The fighter with the keyboard skips the AI block above, so its hits are checked here, and
      // a hit plays the hurt mode 7.
      if(this.stateId == 0 && (this.takeEnemyHit() || this.takeSkillEffectHit())) {
         this.setMode((byte)7);
         this.selectAnimationFrame();
      }

      if(this.stateId == 0 && this.takeProjectileHit()) {
         this.setMode((byte)7);
         this.selectAnimationFrame();
      }

      // Skill effects run after the state machine, so an effect started this tick takes its first
      // step now.
      switch(this.skillEffect) {
      case 1:
         for(int i = 0; i < BattleScreen.actors.length; ++i) {
            BattleScreen.actors[i].isPaused = false;
         }

         this.holdingTarget = false;
         this.setSkillEffect((byte)0);
         break;
      case 2:
         if(this.slots[0].isFinished()) {
            for(int i = 0; i < BattleScreen.actors.length; ++i) {
               BattleScreen.actors[i].isPaused = false;
            }

            BattleScreen.skillQueued = false;
            BattleScreen.selectedSkill = -1;
            this.setSkillEffect((byte)0);
         }
         break;
      // Skill slot 2 moves 30 px per tick toward the target's side and turns off once it reaches
      // or passes the target's x. The next tick releases paused actors.
      case 3:
         switch(this.effectPhase) {
         case 0:
            if(!this.isActorToLeft(this.targetActorIdx)) {
               this.effectFlipped = false;
               this.slots[2].posX += 30;
               if(this.targetActorIdx >= 0 && this.slots[2].posX >= BattleScreen.actors[this.targetActorIdx].bonusPoints) {
                  this.slots[2].active = false;
                  this.effectPhase = 1;
               }
               break;
            }

            this.effectFlipped = true;
            this.slots[2].posX -= 30;
            if(this.targetActorIdx >= 0 && this.slots[2].posX <= BattleScreen.actors[this.targetActorIdx].bonusPoints) {
               this.slots[2].active = false;
               this.effectPhase = 1;
            }
            break;
         case 1:
            for(int i = 0; i < BattleScreen.actors.length; ++i) {
               BattleScreen.actors[i].isPaused = false;
            }

            BattleScreen.guardQueued = false;
            this.holdingTarget = false;
            this.effectPhase = 0;
            this.setSkillEffect((byte)0);
            break;
         default:
            break;
         }
         break;
      case 4:
         if(this.healEffect.isFinished()) {
            this.setSkillEffect((byte)0);
            this.changeState((byte)0);
         }
         break;
      // The ultimate shot moves 20 px per tick. On arrival it plays the impact in slot 3
      // (animation set 8 for type 1, 7 otherwise). When that finishes, BattleScreen goes to state
      // 18.
      case 5:
         switch(this.effectPhase) {
         case 0:
            if(!this.isActorToLeft(this.targetActorIdx)) {
               this.ultimateShot.posX += 20;
               if(this.targetActorIdx >= 0 && this.ultimateShot.posX >= BattleScreen.actors[this.targetActorIdx].bonusPoints) {
                  this.ultimateShot.active = false;
                  this.slots[3].active = true;
                  if(this.stateId == 1) {
                     this.slots[3].setAnimationData(8);
                  } else {
                     this.slots[3].setAnimationData(7);
                  }

                  this.slots[3].setAnimation((short)1);
                  this.effectPhase = 1;
               }
            } else {
               this.ultimateShot.posX -= 20;
               if(this.targetActorIdx >= 0 && this.ultimateShot.posX <= BattleScreen.actors[this.targetActorIdx].bonusPoints) {
                  this.ultimateShot.active = false;
                  this.slots[3].active = true;
                  if(this.stateId == 1) {
                     this.slots[3].setAnimationData(8);
                  } else {
                     this.slots[3].setAnimationData(7);
                  }

                  this.slots[3].setAnimation((short)1);
                  this.effectPhase = 1;
               }
            }

            // The background scroll follows the shot, so the view pans with it.
            FireBackground.getInstance().clampScroll(this.ultimateShot.posX);
            break;
         case 1:
            if(this.slots[3].isFinished()) {
               this.slots[3].active = false;
               this.setSkillEffect((byte)0);
               this.changeState((byte)4);
               BattleScreen.setState((byte)18);
            }
            break;
         default:
            break;
         }
         break;
      // Hit effect positions are screen coordinates, so the test subtracts the scroll. A launched
      // hit is removed once its right edge (posX + 25) passes 5 px beyond the target.
      case 6:
         for(int i = 0; i < this.hitEffects.length; ++i) {
            if(this.hitEffects[i].posX + 25 > BattleScreen.actors[BattleScreen.targetIndex].bonusPoints - FireBackground.getInstance().scrollX + 5) {
               this.hitEffects[i].hitBox = null;
               this.hitEffects[i].active = false;
               this.hitShown[i] = false;
            }
         }

         // Actors are released only after the fifth hit has launched and all launched hits have
         // been removed.
         if(this.allHitsDone) {
            boolean noneShown = true;
            for(int i = 0; i < this.hitShown.length; ++i) {
               if(this.hitShown[i]) {
                  noneShown = false;
                  break;
               }
            }

            if(noneShown) {
               for(int i = 0; i < BattleScreen.actors.length; ++i) {
                  BattleScreen.actors[i].isPaused = false;
               }

               BattleScreen.selectedSkill = -1;
               this.setSkillEffect((byte)0);
            }
         }
         break;
      // Like effect 5, but 40 px per tick, and the impact starts 97 px short of the target's x.
      case 7:
         switch(this.effectPhase) {
         case 0:
            if(!this.isActorToLeft(this.targetActorIdx)) {
               this.ultimateShot.posX += 40;
               if(this.targetActorIdx >= 0 && this.ultimateShot.posX >= BattleScreen.actors[this.targetActorIdx].bonusPoints - 97) {
                  this.ultimateShot.active = false;
                  this.slots[3].active = true;
                  this.slots[3].setAnimationData(17);
                  this.slots[3].setAnimation((short)1);
                  this.effectPhase = 1;
               }
            } else {
               this.ultimateShot.posX -= 40;
               if(this.targetActorIdx >= 0 && this.ultimateShot.posX <= BattleScreen.actors[this.targetActorIdx].bonusPoints - 97) {
                  this.ultimateShot.active = false;
                  this.slots[3].active = true;
                  this.slots[3].setAnimationData(17);
                  this.slots[3].setAnimation((short)1);
                  this.effectPhase = 1;
               }
            }

            FireBackground.getInstance().clampScroll(this.ultimateShot.posX);
            break;
         case 1:
            if(this.slots[3].isFinished()) {
               this.slots[3].active = false;
               this.setSkillEffect((byte)0);
               this.effectPhase = 0;
               BattleScreen.setState((byte)18);
            }
            break;
         default:
            break;
         }
         break;
      // A slash is retired when it falls below the target's feet. Slot 5's active flag ends the
      // effect, so the effect lasts until the last slash is done.
      case 8:
         this.slashTimer++;
         for(int i = 0; i < this.slashEffects.length; ++i) {
            if(this.slashEffects[i].posY > BattleScreen.actors[this.targetActorIdx].screenLimitY) {
               this.slashEffects[i].active = false;
               this.slashEffects[i].posY = 0;
               this.slashDone[i] = true;
            }
         }

         if(!this.slashEffects[5].active) {
            this.resetSlashEffects();
            for(int i = 0; i < BattleScreen.actors.length; ++i) {
               BattleScreen.actors[i].isPaused = false;
            }

            BattleScreen.guardQueued = false;
            this.holdingTarget = false;
            this.setSkillEffect((byte)0);
         }
         break;
      default:
         break;
      }

      // States used by the fighter with the keyboard and by ultimates: 12 retreat prompt, 16 skill
      // strike, 17 cast, 19 ultimate intro, 20 to 23 ultimate, 24 multi-hit.
      switch(this.actState) {
      // Leaving the edge, facing right, or leaving the walk mode cancels the prompt. If the
      // countdown reaches 0 first, BattleScreen state 15 follows.
      case 12:
         if(!(this.direction == 3 && this.bonusPoints <= 10 && this.getMode() == 15) && this.stateId == 0) {
            this.changeState((byte)-1);
         }

         if(this.retreatCountdown == 0) {
            BattleScreen.setState((byte)15);
         }
         break;
      // Skill 1 advances a frame per finished loop until frame 32. Skill 13 advances every tick
      // until frame 46. Either ending releases paused actors and returns BattleScreen to state 0.
      case 16:
         if(this.stateId == 0) {
            this.setDirection((byte)1);
            switch(BattleScreen.selectedSkill) {
            case 1:
               if(this.isFrameDone()) {
                  this.setFrame(++this.frameJumpA);
                  this.stepCount++;
                  if(this.frameJumpA > 32) {
                     this.stepCount = 0;
                     this.frameJumpA = 30;
                     this.changeState((byte)-1);
                     this.setMode((byte)4);
                     this.selectAnimationFrame();
                     for(int i = 0; i < BattleScreen.actors.length; ++i) {
                        BattleScreen.actors[i].isPaused = false;
                     }

                     BattleScreen.skillQueued = false;
                     BattleScreen.setState((byte)0);
                  }
               }
               break;
            case 13:
               this.setFrame(++this.frameWalkC);
               this.stepCount++;
               if(this.frameWalkC > 46) {
                  this.stepCount = 0;
                  this.frameWalkC = 41;
                  this.changeState((byte)-1);
                  this.setMode((byte)4);
                  this.selectAnimationFrame();
                  for(int i = 0; i < BattleScreen.actors.length; ++i) {
                     BattleScreen.actors[i].isPaused = false;
                  }

                  BattleScreen.skillQueued = false;
                  BattleScreen.setState((byte)0);
               }
               break;
            default:
               break;
            }
         }
         break;
      // Cast for the fighter with the keyboard: wind-up pose, then the cast wait
      // (BattleScreen.busy is cleared so other input is accepted), then release, which starts
      // skill effect 2.
      case 17:
         switch(this.subPhase) {
         case 0:
            if(this.isFrameDone()) {
               this.setMode((byte)23);
               this.selectAnimationFrame();
               this.subPhase = 1;
            }
            break;
         case 1:
            BattleScreen.busy = false;
            if(this.waitTicks(this.getCastTime())) {
               this.setMode((byte)24);
               this.selectAnimationFrame();
               this.subPhase = 2;
            }
            break;
         case 2:
            if(this.isFrameDone()) {
               this.subPhase = 0;
               this.changeState((byte)0);
               this.setSkillEffect((byte)2);
            }
            break;
         default:
            break;
         }
         break;
      // When the intro animation ends, the ultimate proper starts and BattleScreen enters state
      // 17.
      case 19:
         if(this.ultimateStart.isFinished()) {
            BattleScreen.battleStarted = true;
            BattleScreen.reserveValue = 0;
            BattleScreen.setState((byte)17);
            this.changeState((byte)20);
         }
         break;
      // Chosen ultimates: 21 and 22 fire the shot from here as effect 5; 23, 24 and 26 walk to the
      // target and strike in state 21; 25 loops its charge shot, then fires as effect 7.
      case 20:
         switch(BattleScreen.chosenSkill) {
         case 21:
         case 22:
            this.castEffect.active = true;
            if(this.isFrameDone()) {
               BattleScreen.battleStarted = true;
               this.setMode((byte)4);
               this.selectAnimationFrame();
               this.placeEffects((byte)5);
               this.setSkillEffect((byte)5);
               this.changeState((byte)23);
            }
            break;
         case 23:
         case 24:
         case 26:
            if(this.isTargetNear()) {
               BattleScreen.battleStarted = true;
               this.setMode((byte)20);
               this.selectAnimationFrame();
               this.changeState((byte)21);
            }
            break;
         case 25:
            if(this.ultimateShot.isFinished()) {
               this.ultimateShot.setAnimation((short)1);
            }

            this.castEffect.active = true;
            if(this.isFrameDone()) {
               this.shotTicks = 0;
               BattleScreen.battleStarted = true;
               this.setMode((byte)4);
               this.selectAnimationFrame();
               this.placeEffects((byte)7);
               this.setSkillEffect((byte)7);
               this.changeState((byte)23);
            }
            break;
         default:
            break;
         }
         break;
      case 21:
         if(this.isFrameDone()) {
            short skill = BattleScreen.chosenSkill;
            this.setFrame(++this.frameJumpB);
            // While the fighter holds a target and that target is paused, every finished loop adds
            // rage.
            if(this.holdingTarget && BattleScreen.actors[BattleScreen.targetIndex].isPaused) {
               BattleScreen.addRage(BattleScreen.getSkillAttack(BattleScreen.activeIndex), GameCanvas.hero.hp);
            }

            switch(skill) {
            case 20:
               this.stepCount++;
               if(this.frameJumpB > 38) {
                  this.stepCount = 0;
                  this.frameJumpB = 33;
                  this.changeState((byte)0);
                  BattleScreen.setState((byte)18);
               }
               break;
            case 23:
            case 24:
               this.stepCount++;
               if(this.frameJumpB > 16) {
                  this.stepCount = 0;
                  this.frameJumpB = 14;
                  this.changeState((byte)4);
                  BattleScreen.setState((byte)18);
               }
               break;
            case 26:
               this.stepCount++;
               if(this.frameJumpB > 14) {
                  this.stepCount = 0;
                  this.frameJumpB = 12;
                  this.changeState((byte)4);
                  BattleScreen.setState((byte)18);
               }
               break;
            case 27:
               this.changeState((byte)0);
               BattleScreen.setState((byte)18);
               break;
            default:
               break;
            }
         }
         break;
      // Hides the cast effect when the loop after firing ends.
      case 23:
         if(this.isFrameDone()) {
            this.castEffect.active = false;
         }
         break;
      // After the cast wait, one staged hit starts every hitPeriod + 1 ticks, capped at slot 4.
      // With period 6 the five hits start on ticks 0, 7, 14, 21 and 28 of subPhase 1.
      case 24:
         switch(this.subPhase) {
         case 0:
            if(this.waitTicks(this.getCastTime())) {
               this.setMode((byte)24);
               this.selectAnimationFrame();
               this.subPhase = 1;
            }
            break;
         case 1:
            this.hitTimer++;
            if(this.hitTimer > this.hitPeriod) {
               this.hitTimer = 0;
               this.hitActive[this.hitIndex] = true;
               this.hitEffects[this.hitIndex].setAnimationData(16);
               if(this.hitIndex < 4) {
                  this.hitIndex++;
               }
            }

            if(this.isFrameDone()) {
               this.setMode((byte)4);
               this.selectAnimationFrame();
            }

            if(this.allHitsDone) {
               BattleScreen.skillQueued = false;
               BattleScreen.busy = false;
               this.changeState((byte)0);
               this.subPhase = 0;
            }
            break;
         default:
            break;
         }
         break;
      default:
         break;
      }

      // Mode handling runs last, so a mode set by the state code above takes effect in the same
      // tick.
      switch(this.getMode()) {
      case 4:
         if(this.stateId == 0) {
            // pendingMode lives on BattleScreen and counts idle ticks. Every 11 ticks the frame
            // tables are reselected.
            if(BattleScreen.getInstance().pendingMode++ > 10) {
               this.selectStateFrames();
               BattleScreen.getInstance().pendingMode = 0;
            }

            BattleScreen.getInstance().tickCombo();
            BattleScreen.getInstance();
            if(BattleScreen.getState() != 1) {
               BattleScreen.getInstance();
               if(BattleScreen.getState() != 2 && !BattleScreen.battleEnded && !BattleScreen.busy && !BattleScreen.skillQueued) {
                  if(this.getMode() != 21) {
                     // Keys 10 and 4 act on direction 3, and keys 12 and 6 on direction 1. A press
                     // against the current facing only turns the fighter, and a later press walks.
                     if(GameCanvas.consumeKey(10) || GameCanvas.consumeKey(4)) {
                        if(this.getDirection() != 3) {
                           this.setDirection((byte)3);
                           this.selectAnimationFrame();
                           break;
                        }

                        this.setMode((byte)15);
                        this.selectAnimationFrame();
                        this.applyMovement();
                        break;
                     }

                     if(GameCanvas.consumeKey(12) || GameCanvas.consumeKey(6)) {
                        if(this.getDirection() != 1) {
                           this.setDirection((byte)1);
                           this.selectAnimationFrame();
                           break;
                        }

                        this.setMode((byte)15);
                        this.selectAnimationFrame();
                        this.applyMovement();
                        break;
                     }

                     // An attack starts only in BattleScreen state 0 with attacks unlocked and
                     // restTimer expired.
                     if(GameCanvas.consumeKey(5) || GameCanvas.isSelectKey()) {
                        BattleScreen.getInstance();
                        if(BattleScreen.getState() == 0 && !BattleScreen.attackLocked && this.restTimer <= 0) {
                           BattleScreen.getInstance().pendingMode = 0;
                           this.setMode((byte)5);
                           this.selectAnimationFrame();
                        }
                     }
                  }

                  // Once input has been handled, the rest of updateState is skipped for this tick.
                  return;
               }
            }
         }
         break;
      // The combo timer is held at 0 while swinging, and the fighter returns to idle when the
      // swing loop ends.
      case 5:
         BattleScreen.getInstance().comboTimer = 0;
         if(this.isFrameDone()) {
            this.setMode((byte)4);
            this.selectAnimationFrame();
            return;
         }
         break;
      case 6:
         return;
      // Hurt overlays switch off one by one as they finish. Hit and slash effects are cleared so a
      // hit breaks any skill in progress.
      case 7:
         if(this.posA.isFinished()) {
            this.posA.active = false;
         }

         if(this.posB.isFinished()) {
            this.posB.active = false;
         }

         if(this.posC.isFinished()) {
            this.posC.active = false;
         }

         this.resetHitEffects();
         this.resetSlashEffects();
         // Saves the screen position where drawInBattle draws the crit number.
         this.frameRow = (short)(this.bonusPoints - FireBackground.getInstance().scrollX);
         this.frameCol = (short)this.screenLimitY;
         // After 11 ticks the combo resets. An alive fighter gains 5 skill points and returns to
         // idle. A dead one that is not stateId 0 enters the dead mode 13.
         if(this.scrollX++ > 10) {
            BattleScreen.getInstance().comboTimer = 0;
            BattleScreen.getInstance().comboHits = 0;
            this.stepCount = 0;
            BattleScreen.getInstance().comboActive = false;
            this.canAct = true;
            this.selectStateFrames();
            this.scrollX = 0;
            if(this.isFrameDone()) {
               if(this.hp > 0) {
                  this.gainPower(5);
                  this.setMode((byte)4);
                  this.selectAnimationFrame();
                  return;
               }

               if(this.stateId != 0) {
                  this.setMode((byte)13);
                  this.selectAnimationFrame();
               }
            }
         }
         break;
      // The dead mode holds on frameAttack.
      case 13:
         if(this.isFrameDone()) {
            this.setFrame(this.frameAttack);
            return;
         }
         break;
      // A held direction key keeps the fighter walking, with turns handled as in idle. Releasing
      // both keys returns it to idle.
      case 15:
         if(this.stateId == 0) {
            BattleScreen.getInstance().tickCombo();
            BattleScreen.getInstance();
            if(BattleScreen.getState() != 1) {
               BattleScreen.getInstance();
               if(BattleScreen.getState() != 2 && !BattleScreen.battleEnded && !BattleScreen.busy && !BattleScreen.skillQueued) {
                  if(!GameCanvas.consumeKey(10) && !GameCanvas.consumeKey(4)) {
                     if(!GameCanvas.consumeKey(12) && !GameCanvas.consumeKey(6)) {
                        this.setMode((byte)4);
                        this.selectAnimationFrame();
                        return;
                     }

                     if(this.getDirection() != 1) {
                        this.setDirection((byte)1);
                        this.selectAnimationFrame();
                        break;
                     }

                     this.applyMovement();
                     break;
                  }

                  if(this.getDirection() != 3) {
                     this.setDirection((byte)3);
                     this.selectAnimationFrame();
                     break;
                  }

                  this.applyMovement();
               }
            }
            break;
         }

         // An AI fighter in mode 15 walks every tick in its facing.
         this.applyMovement();
         return;
      // Approach for the skill of the fighter with the keyboard: skill 0 casts at once, and skill
      // 1 walks until the target is near, then strikes in state 16.
      case 19:
         switch(BattleScreen.selectedSkill) {
         case 0:
            this.changeState((byte)17);
            break;
         case 1:
            this.applyMovement();
            if(this.isTargetNear()) {
               this.changeState((byte)16);
               return;
            }
            break;
         default:
            break;
         }

         return;
      // Ultimate dash: skill 20 stops when isTargetNear reports the target near, and skill 27
      // stops within 60 px of targetActorIdx.
      case 26:
         switch(BattleScreen.chosenSkill) {
         case 20:
            this.applyMovement();
            if(this.isTargetNear()) {
               BattleScreen.battleStarted = true;
               this.setMode((byte)20);
               this.selectAnimationFrame();
               this.changeState((byte)21);
               return;
            }
            break;
         case 27:
            this.applyMovement();
            if(BattleScreen.actors[this.targetActorIdx].bonusPoints - this.bonusPoints <= 60) {
               BattleScreen.battleStarted = true;
               this.setMode((byte)20);
               this.selectAnimationFrame();
               this.changeState((byte)21);
            }
            break;
         default:
            break;
         }

         return;
      default:
         break;
      }
   }

   /**
    * Follows pathCache one step per call. An empty path just ends path mode.
    */
   public final void moveAlongPath() {
      if(this.pathCache.length == 0) {
         this.pathIndex = 0;
         this.pathActive = false;
         return;
      }

      // Each waypoint is a tile, and the target is its center pixel.
      int targetX = this.pathCache[this.pathIndex][0] * TileMap.tileWidth + (TileMap.tileWidth >> 1);
      int targetY = this.pathCache[this.pathIndex][1] * TileMap.tileHeight + (TileMap.tileHeight >> 1);
      // The first two waypoints move along one axis only, chosen by comparing lastTileCol with the
      // waypoint columns, so the fighter slides along the wall before turning the corner.
      if(this.pathIndex == 0) {
         if(this.lastTileCol != this.pathCache[this.pathIndex + 1][0]) {
            targetX = this.pixelX;
         } else {
            targetY = this.pixelY;
         }
      } else if(this.pathIndex == 1) {
         if(this.lastTileCol == this.pathCache[this.pathIndex][0]) {
            targetX = this.pixelX;
         } else {
            targetY = this.pixelY;
         }
      }

      int distance;
      // Steps are capped at maxMoveDist, so a waypoint 20 px away takes three calls at 8 px.
      if((distance = MathUtil.sqrt((targetX - this.pixelX) * (targetX - this.pixelX) + (targetY - this.pixelY) * (targetY - this.pixelY))) > this.maxMoveDist) {
         distance = this.maxMoveDist;
      }

      int angle = MathUtil.angleOf(targetY - this.pixelY, targetX - this.pixelX);
      // degrees to fixed-point radians (25736 ~ 2 * PI * 4096), results scaled by 4096
      int stepX = distance * MathUtil.cos(angle * 25736 / 360) / 4096;
      int stepY = -(distance * MathUtil.sin(angle * 25736 / 360) / 4096);
      // The animation frame is reselected only when the step changes facing.
      byte oldDirection = this.direction;
      this.setDirectionFromDelta(stepX, stepY);
      if(oldDirection != this.direction) {
         this.selectAnimationFrame();
      }

      this.moveByDelta((short)stepX, (short)stepY);
      // Within 1 px the fighter snaps onto the waypoint. After the last one, path mode ends.
      if(Math.abs(this.pixelX - targetX) <= 1 && Math.abs(this.pixelY - targetY) <= 1) {
         this.pixelX = targetX;
         this.pixelY = targetY;
         ++this.pathIndex;
         if(this.pathIndex >= this.pathCache.length) {
            this.pathIndex = 0;
            this.pathActive = false;
            this.updateTileFromPixels();
            return;
         }
      }

      this.updateTileFromPixels();
   }

   /**
    * Battle walking: 8 px per call in the facing direction. Facings other than 1 and 3 give no
    * step.
    */
   private void applyMovement() {
      short step = 0;
      this.moveStep = 8;
      switch(this.direction) {
      case 1:
         step = this.moveStep;
         break;
      case 3:
         step = (short)(-this.moveStep);
         break;
      default:
         break;
      }

      short[] delta = new short[]{0, 0};
      // With enemies present, a forward step is shortened to keep clear of them. With no actors
      // the full step is taken.
      if(BattleScreen.actors.length > 0) {
         if(step > 0) {
            delta[0] = this.tryStep(step, (byte)1);
         } else if(step < 0) {
            delta[0] = (short)(-this.tryStep((short)(-step), (byte)3));
         }
      } else {
         delta[0] = step;
         delta[1] = 0;
      }

      this.bonusPoints += delta[0];
      // x never goes below 10, which keeps the fighter on screen.
      if(this.bonusPoints < 10) {
         this.bonusPoints = 10;
      }

      this.screenLimitY += delta[1];
      // Only the fighter with the keyboard, or a fighter in ultimate state 20, moves the camera.
      if(this.stateId != 0) {
         if(this.actState != 20) {
            return;
         }
      }

      FireBackground.getInstance().clampScroll(this.bonusPoints);
   }

   /**
    * Tile-map step of maxMoveDist pixels: direction 0 moves toward negative y, 1 toward positive
    * x, 2 toward positive y and 3 toward negative x.
    */
   public final void moveInDirection() {
      short dx = 0;
      short dy = 0;
      switch(this.direction) {
      case 0:
         dx = 0;
         dy = (short)(-this.maxMoveDist);
         break;
      case 1:
         dx = this.maxMoveDist;
         dy = 0;
         break;
      case 2:
         dx = 0;
         dy = this.maxMoveDist;
         break;
      case 3:
         dx = (short)(-this.maxMoveDist);
         dy = 0;
         break;
      default:
         break;
      }

      this.moveByDelta(dx, dy);
      this.updateTileFromPixels();
   }

   /**
    * Moves on the tile map, first against NPCs, then against walls.
    */
   private void moveByDelta(short dx, short dy) {
      short[] allowed = new short[]{0, 0};
      // Each axis is shortened separately by clearDistance. For diagonal moves the smaller axis is
      // tested first.
      if(GameCanvas.instance.npcCount > 0) {
         short[] clipped = new short[]{0, 0};
         if(dx == 0) {
            if(dy > 0) {
               clipped[1] = this.clearDistance(dy, (byte)2);
            } else if(dy < 0) {
               clipped[1] = (short)(-this.clearDistance((short)(-dy), (byte)0));
            }
         } else if(dy == 0) {
            if(dx > 0) {
               clipped[0] = this.clearDistance(dx, (byte)1);
            } else if(dx < 0) {
               clipped[0] = (short)(-this.clearDistance((short)(-dx), (byte)3));
            }
         } else if(Math.abs(dx) <= Math.abs(dy)) {
            if(dx > 0) {
               clipped[0] = this.clearDistance(dx, (byte)1);
            } else if(dx < 0) {
               clipped[0] = (short)(-this.clearDistance((short)(-dx), (byte)3));
            }

            if(dy > 0) {
               clipped[1] = this.clearDistance(dy, (byte)2);
            } else if(dy < 0) {
               clipped[1] = (short)(-this.clearDistance((short)(-dy), (byte)0));
            }
         } else {
            if(dy > 0) {
               clipped[1] = this.clearDistance(dy, (byte)2);
            } else if(dy < 0) {
               clipped[1] = (short)(-this.clearDistance((short)(-dy), (byte)0));
            }

            if(dx > 0) {
               clipped[0] = this.clearDistance(dx, (byte)1);
            } else if(dx < 0) {
               clipped[0] = (short)(-this.clearDistance((short)(-dx), (byte)3));
            }
         }

         allowed = clipped;
      } else {
         allowed[0] = dx;
         allowed[1] = dy;
      }

      // An unshortened move goes to the wall test, except while following a path, when the raw
      // delta is applied.
      if(allowed[0] == dx && allowed[1] == dy) {
         if(this.pathActive) {
            this.pixelX += dx;
            this.pixelY += dy;
            return;
         }

         if(dx == 0) {
            if(dy > 0) {
               this.moveAwayFromWall(dy, (byte)2);
               return;
            }

            if(dy < 0) {
               this.moveAwayFromWall((short)(-dy), (byte)0);
               return;
            }
         } else if(dy == 0) {
            if(dx > 0) {
               this.moveAwayFromWall(dx, (byte)1);
               return;
            }

            if(dx < 0) {
               this.moveAwayFromWall((short)(-dx), (byte)3);
               return;
            }
         } else if(Math.abs(dx) <= Math.abs(dy)) {
            if(dx > 0) {
               this.moveAwayFromWall(dx, (byte)1);
            } else if(dx < 0) {
               this.moveAwayFromWall((short)(-dx), (byte)3);
            }

            if(dy > 0) {
               this.moveAwayFromWall(dy, (byte)2);
               return;
            }

            if(dy < 0) {
               this.moveAwayFromWall((short)(-dy), (byte)0);
               return;
            }
         } else {
            if(dy > 0) {
               this.moveAwayFromWall(dy, (byte)2);
            } else if(dy < 0) {
               this.moveAwayFromWall((short)(-dy), (byte)0);
            }

            if(dx > 0) {
               this.moveAwayFromWall(dx, (byte)1);
               return;
            }

            if(dx < 0) {
               this.moveAwayFromWall((short)(-dx), (byte)3);
            }
         }

         return;
      }

      // A move shortened by an NPC is applied without a wall test and cancels any path.
      this.pixelX += allowed[0];
      this.pixelY += allowed[1];
      this.pathActive = false;
      this.pathDone = false;
   }

   /**
    * Shortens the move 1 px at a time until the moved box no longer overlaps any present NPC. It
    * returns 0 when even a 1 px step is blocked.
    */
   private short clearDistance(short distance, byte direction) {
      int left = 0;
      int top = 0;
      short remaining = distance;
      while(remaining > 0) {
         boolean clear = true;
         for(int i = GameCanvas.instance.npcCount - 1; i >= 0; --i) {
            if(!GameCanvas.instance.npcs[i].isPresent) {
               continue;
            }

            switch(direction) {
            case 0:
               left = this.pixelX - this.halfWidth;
               top = this.pixelY - remaining - this.halfHeight;
               break;
            case 1:
               left = this.pixelX + remaining - this.halfWidth;
               top = this.pixelY - this.halfHeight;
               break;
            case 2:
               left = this.pixelX - this.halfWidth;
               top = this.pixelY + remaining - this.halfHeight;
               break;
            case 3:
               left = this.pixelX - remaining - this.halfWidth;
               top = this.pixelY - this.halfHeight;
               break;
            default:
               break;
            }

            // The box is twice the half sizes, so a 10x6 half size tests a 20x12 rectangle.
            int width = this.halfWidth << 1;
            int height = this.halfHeight << 1;
            int otherLeft = GameCanvas.instance.npcs[i].pixelX - GameCanvas.instance.npcs[i].halfWidth;
            int otherTop = GameCanvas.instance.npcs[i].pixelY - GameCanvas.instance.npcs[i].halfHeight;
            int otherWidth = GameCanvas.instance.npcs[i].halfWidth << 1;
            int otherHeight = GameCanvas.instance.npcs[i].halfHeight << 1;
            TileMap.getInstance();
            if(TileMap.rectsOverlap(left, top, width, height, otherLeft, otherTop, otherWidth, otherHeight)) {
               clear = false;
               break;
            }
         }

         if(clear) {
            return remaining;
         }

         --remaining;
      }

      return remaining;
   }

   /**
    * Shortens a battle step while an enabled enemy is within 30 px, or 45 px for types 76 and 77.
    * Only the fighter with the keyboard moving in direction 1 outside mode 26 is affected. The
    * range test uses the current position only, so the result is the full distance when clear and
    * 0 otherwise.
    */
   private short tryStep(short distance, byte direction) {
      short remaining = distance;
      for(; remaining > 0; --remaining) {
         boolean clear = true;
         for(int i = BattleScreen.actors.length - 1; i >= 0; --i) {
            if(BattleScreen.actors[i].isEnabled && this.stateId == 0 && this.getMode() != 26) {
               switch(direction) {
               case 1: {
                  int range;
                  if(BattleScreen.actors[i].stateId != 76 && BattleScreen.actors[i].stateId != 77) {
                     range = 30;
                  } else {
                     range = 45;
                  }

                  if(Math.abs(this.bonusPoints - BattleScreen.actors[i].bonusPoints) < range) {
                     clear = false;
                  }
                  break;
               }
               default:
                  break;
               }
            }
         }

         if(clear) {
            break;
         }
      }

      return remaining;
   }

   /**
    * Tests three points on the leading edge (two corners and the middle). If all are passable, the
    * fighter moves. Otherwise it is pinned to the inside edge of its tile and, where possible,
    * given a path around the corner.
    */
   private void moveAwayFromWall(short distance, byte direction) {
      switch(direction) {
      case 0: {
         boolean leftFree = TileMap.getInstance().isPassableAtPixel(this.pixelX - this.halfWidth, this.pixelY - distance - this.halfHeight);
         boolean midFree = TileMap.getInstance().isPassableAtPixel(this.pixelX, this.pixelY - distance - this.halfHeight);
         boolean rightFree = TileMap.getInstance().isPassableAtPixel(this.pixelX + this.halfWidth, this.pixelY - distance - this.halfHeight);
         if(leftFree && midFree && rightFree) {
            this.pixelY -= distance;
            return;
         }

         // The blocked case pins the fighter 1 px inside its tile and saves the column for
         // moveAlongPath.
         this.lastTileCol = this.tileCol;
         this.pixelY = this.tileRow * TileMap.tileHeight + this.halfHeight + 1;
         if(TileMap.getInstance().isPassable(this.tileRow - 1, this.tileCol)) {
            this.pathActive = true;
            this.pathCache = GameCanvas.instance.pathFinder.findPath(this.tileCol, this.tileRow, this.tileCol, this.tileRow - 1);
            this.pathIndex = 0;
            return;
         }

         // If the tile straight ahead is blocked, the fighter tries the corner on the side it is
         // nearer: within the first 12 px of the tile it goes one way, past that the other. The
         // path starts at index 1 because index 0 is the current tile.
         if(TileMap.getInstance().isPassable(this.tileRow, this.tileCol - 1) && TileMap.getInstance().isPassable(this.tileRow - 1, this.tileCol - 1) && this.pixelX <= this.tileCol * TileMap.tileWidth + 12) {
            this.pathActive = true;
            this.pathCache = GameCanvas.instance.pathFinder.findPath(this.tileCol, this.tileRow, this.tileCol - 1, this.tileRow - 1);
            this.pathIndex = 1;
            return;
         }

         if(TileMap.getInstance().isPassable(this.tileRow, this.tileCol + 1) && TileMap.getInstance().isPassable(this.tileRow - 1, this.tileCol + 1) && this.pixelX > this.tileCol * TileMap.tileWidth + 12) {
            this.pathActive = true;
            this.pathCache = GameCanvas.instance.pathFinder.findPath(this.tileCol, this.tileRow, this.tileCol + 1, this.tileRow - 1);
            this.pathIndex = 1;
            return;
         }
         break;
      }
      // Moving in direction 1 and blocked at tileCol 3 with tileWidth 24 and halfWidth 11, pixelX
      // becomes 4 * 24 - 11 - 1 = 84, the last x where the box stays inside the tile.
      case 1: {
         boolean topFree = TileMap.getInstance().isPassableAtPixel(this.pixelX + distance + this.halfWidth, this.pixelY - this.halfHeight);
         boolean midFree = TileMap.getInstance().isPassableAtPixel(this.pixelX + distance + this.halfWidth, this.pixelY);
         boolean bottomFree = TileMap.getInstance().isPassableAtPixel(this.pixelX + distance + this.halfWidth, this.pixelY + this.halfHeight);
         if(topFree && midFree && bottomFree) {
            this.pixelX += distance;
            return;
         }

         this.lastTileCol = this.tileCol;
         this.pixelX = (this.tileCol + 1) * TileMap.tileWidth - this.halfWidth - 1;
         if(TileMap.getInstance().isPassable(this.tileRow, this.tileCol + 1)) {
            this.pathActive = true;
            this.pathCache = GameCanvas.instance.pathFinder.findPath(this.tileCol, this.tileRow, this.tileCol + 1, this.tileRow);
            this.pathIndex = 0;
            return;
         }

         if(TileMap.getInstance().isPassable(this.tileRow - 1, this.tileCol + 1) && TileMap.getInstance().isPassable(this.tileRow - 1, this.tileCol) && this.pixelY <= this.tileRow * TileMap.tileHeight + 12) {
            this.pathActive = true;
            this.pathCache = GameCanvas.instance.pathFinder.findPath(this.tileCol, this.tileRow, this.tileCol + 1, this.tileRow - 1);
            this.pathIndex = 1;
            return;
         }

         if(TileMap.getInstance().isPassable(this.tileRow + 1, this.tileCol + 1) && TileMap.getInstance().isPassable(this.tileRow + 1, this.tileCol) && this.pixelY > this.tileRow * TileMap.tileHeight + 12) {
            this.pathActive = true;
            this.pathCache = GameCanvas.instance.pathFinder.findPath(this.tileCol, this.tileRow, this.tileCol + 1, this.tileRow + 1);
            this.pathIndex = 1;
            return;
         }
         break;
      }
      case 2: {
         boolean leftFree = TileMap.getInstance().isPassableAtPixel(this.pixelX - this.halfWidth, this.pixelY + distance + this.halfHeight);
         boolean midFree = TileMap.getInstance().isPassableAtPixel(this.pixelX, this.pixelY + distance + this.halfHeight);
         boolean rightFree = TileMap.getInstance().isPassableAtPixel(this.pixelX + this.halfWidth, this.pixelY + distance + this.halfHeight);
         if(leftFree && midFree && rightFree) {
            this.pixelY += distance;
            return;
         }

         this.lastTileCol = this.tileCol;
         this.pixelY = (this.tileRow + 1) * TileMap.tileHeight - this.halfHeight - 1;
         if(TileMap.getInstance().isPassable(this.tileRow + 1, this.tileCol)) {
            this.pathActive = true;
            this.pathCache = GameCanvas.instance.pathFinder.findPath(this.tileCol, this.tileRow, this.tileCol, this.tileRow + 1);
            this.pathIndex = 0;
            return;
         }

         if(TileMap.getInstance().isPassable(this.tileRow, this.tileCol - 1) && TileMap.getInstance().isPassable(this.tileRow + 1, this.tileCol - 1) && this.pixelX <= this.tileCol * TileMap.tileWidth + 12) {
            this.pathActive = true;
            this.pathCache = GameCanvas.instance.pathFinder.findPath(this.tileCol, this.tileRow, this.tileCol - 1, this.tileRow + 1);
            this.pathIndex = 1;
            return;
         }

         if(TileMap.getInstance().isPassable(this.tileRow, this.tileCol + 1) && TileMap.getInstance().isPassable(this.tileRow + 1, this.tileCol + 1) && this.pixelX > this.tileCol * TileMap.tileWidth + 12) {
            this.pathActive = true;
            this.pathCache = GameCanvas.instance.pathFinder.findPath(this.tileCol, this.tileRow, this.tileCol + 1, this.tileRow + 1);
            this.pathIndex = 1;
            return;
         }
         break;
      }
      case 3: {
         boolean topFree = TileMap.getInstance().isPassableAtPixel(this.pixelX - distance - this.halfWidth, this.pixelY - this.halfHeight);
         boolean midFree = TileMap.getInstance().isPassableAtPixel(this.pixelX - distance - this.halfWidth, this.pixelY);
         boolean bottomFree = TileMap.getInstance().isPassableAtPixel(this.pixelX - distance - this.halfWidth, this.pixelY + this.halfHeight);
         if(topFree && midFree && bottomFree) {
            this.pixelX -= distance;
            return;
         }

         this.lastTileCol = this.tileCol;
         this.pixelX = this.tileCol * TileMap.tileWidth + this.halfWidth + 1;
         if(TileMap.getInstance().isPassable(this.tileRow, this.tileCol - 1)) {
            this.pathActive = true;
            this.pathCache = GameCanvas.instance.pathFinder.findPath(this.tileCol, this.tileRow, this.tileCol - 1, this.tileRow);
            this.pathIndex = 0;
            return;
         }

         if(TileMap.getInstance().isPassable(this.tileRow - 1, this.tileCol - 1) && TileMap.getInstance().isPassable(this.tileRow - 1, this.tileCol) && this.pixelY <= this.tileRow * TileMap.tileHeight + 12) {
            this.pathActive = true;
            this.pathCache = GameCanvas.instance.pathFinder.findPath(this.tileCol, this.tileRow, this.tileCol - 1, this.tileRow - 1);
            this.pathIndex = 1;
            return;
         }

         if(TileMap.getInstance().isPassable(this.tileRow + 1, this.tileCol - 1) && TileMap.getInstance().isPassable(this.tileRow + 1, this.tileCol) && this.pixelY > this.tileRow * TileMap.tileHeight + 12) {
            this.pathActive = true;
            this.pathCache = GameCanvas.instance.pathFinder.findPath(this.tileCol, this.tileRow, this.tileCol - 1, this.tileRow + 1);
            this.pathIndex = 1;
            return;
         }
         break;
      }
      default:
         break;
      }
   }

   /**
    * Records the previous state first, because hurt state 6 reads prevActState to decide where to
    * resume.
    */
   public final void changeState(byte newState) {
      this.prevActState = this.actState;
      this.actState = newState;
      switch(newState) {
      // Idle clears score and both phase counters and faces direction 1.
      case 0:
         this.score = 0;
         this.effectPhase = 0;
         this.subPhase = 0;
         this.setMode((byte)4);
         this.setDirection((byte)1);
         this.selectAnimationFrame();
         return;
      // Advance and counter-chase (state 5) set pixelRow 0 so a hit can resume them, and refresh
      // intercept before walking.
      case 1:
         this.pixelRow = 0;
         this.refreshTargetFlag();
         this.setMode((byte)15);
         this.setDirection((byte)1);
         this.selectAnimationFrame();
         return;
      case 2:
         this.pixelRow = -1;
         this.refreshTargetFlag();
         this.setMode((byte)4);
         this.setDirection((byte)1);
         this.selectAnimationFrame();
         return;
      case 3:
         this.pixelRow = -1;
         this.selectStateFrames();
         this.setDirection((byte)1);
         return;
      case 4:
         this.pixelRow = -1;
         this.setMode((byte)15);
         this.setDirection((byte)3);
         this.selectAnimationFrame();
         return;
      case 5:
         this.pixelRow = 0;
         this.refreshTargetFlag();
         this.setMode((byte)15);
         this.setDirection((byte)1);
         this.selectAnimationFrame();
         return;
      // Hurt cancels any running skill: slashes, combo loops, cast progress and phases are reset
      // before the hurt mode starts.
      case 6:
         this.resetSlashEffects();
         BattleScreen.guardQueued = false;
         this.loopsDone = 0;
         this.castTicks = 0;
         this.score = 0;
         this.subPhase = 0;
         this.effectPhase = 0;
         this.setMode((byte)7);
         this.selectAnimationFrame();
         return;
      // Dead hides every ring number (age 12, value -1) and empties the gauge.
      case 7:
         for(int i = 0; i < this.tileHistory.length; ++i) {
            this.tileHistory[i][0] = 12;
            this.tileHistory[i][1] = -1;
         }

         this.hitCount = 0;
         this.setMode((byte)13);
         this.selectAnimationFrame();
         break;
      // A melee skill faces the leftmost enemy when holding a target, otherwise direction 1.
      case 8:
         this.pixelRow = -1;
         if(this.holdingTarget) {
            if(this.isActorToLeft(findLeadActor())) {
               this.setDirection((byte)3);
               return;
            }

            this.setDirection((byte)1);
            return;
         }

         this.setDirection((byte)1);
         return;
      // Skills 8, 13, 14 and 18 cast without walking, so every other skill switches to the walk
      // mode 15.
      case 9:
         this.pixelRow = -1;
         if(this.getSkillId() != 13 && this.getSkillId() != 14 && this.getSkillId() != 8 && this.getSkillId() != 18) {
            this.setMode((byte)15);
         }

         if(this.holdingTarget) {
            if(this.isActorToLeft(findLeadActor())) {
               this.setDirection((byte)3);
            } else {
               this.setDirection((byte)1);
            }
         } else {
            this.setDirection((byte)1);
         }

         this.selectAnimationFrame();
         return;
      // Heal faces the ally chosen by getSkillId, which must have run first to set healTargetIdx.
      case 10:
         this.setMode((byte)21);
         if(GameCanvas.players[this.healTargetIdx].bonusPoints < this.bonusPoints) {
            this.setDirection((byte)3);
         } else {
            this.setDirection((byte)1);
         }

         this.selectAnimationFrame();
         return;
      // A ranged cast picks a fresh target unless the fighter is holding one.
      case 11:
         if(!this.holdingTarget) {
            this.targetActorIdx = this.findTarget();
         }

         this.setMode((byte)6);
         this.setDirection((byte)1);
         this.selectAnimationFrame();
         return;
      case 15:
         this.pixelRow = -1;
         this.setMode((byte)19);
         this.setDirection((byte)1);
         this.selectAnimationFrame();
         return;
      case 16:
         this.stepCount = 0;
         this.setMode((byte)21);
         this.setDirection((byte)1);
         this.selectAnimationFrame();
         return;
      case 17:
         this.targetActorIdx = findLeadActor();
         this.setMode((byte)23);
         this.setDirection((byte)1);
         this.selectAnimationFrame();
         return;
      case 18:
         this.targetActorIdx = findLeadActor();
         if(this.isActorToLeft(this.targetActorIdx)) {
            this.setDirection((byte)3);
            return;
         }

         this.setDirection((byte)1);
         return;
      case 19:
         this.setMode((byte)25);
         this.setDirection((byte)1);
         this.selectAnimationFrame();
         return;
      // The pose depends on the chosen ultimate: 20 and 27 dash (mode 26), 21, 22 and 25 fire
      // (mode 20), 23, 24 and 26 walk (mode 15). Type 6 swaps in animation set 17 for skill 25.
      case 20:
         switch(BattleScreen.chosenSkill) {
         case 20:
         case 27:
            this.setMode((byte)26);
            break;
         case 21:
         case 22:
            this.setMode((byte)20);
            break;
         case 23:
         case 24:
         case 26:
            this.setMode((byte)15);
            break;
         case 25:
            if(this.stateId == 6) {
               this.ultimateShot.setAnimationData(17);
               this.slots[3].setAnimationData(17);
               this.ultimateShot.setAnimation((short)0);
            }

            this.setMode((byte)20);
            break;
         default:
            break;
         }

         if(this.isActorToLeft(this.targetActorIdx)) {
            this.setDirection((byte)3);
         } else {
            this.setDirection((byte)1);
         }

         this.selectAnimationFrame();
         return;
      // Clears the staged hits and rewinds their animations before actState 24 starts spawning
      // them.
      case 24:
         this.resetHitEffects();
         this.targetActorIdx = BattleScreen.targetIndex;
         for(int i = 0; i < this.hitEffects.length; ++i) {
            this.hitEffects[i].setAnimation((short)0);
         }

         this.setDirection((byte)1);
         this.selectAnimationFrame();
         return;
      case 25:
         this.targetActorIdx = findLeadActor();
         this.setDirection((byte)1);
         return;
      default:
         break;
      }
   }

   public final byte getActState() {
      return this.actState;
   }

   /**
    * Only with three or more players: intercept is set when the hero is pinned at its minX and
    * this fighter is more than 30 px behind. It is cleared otherwise.
    */
   private void refreshTargetFlag() {
      if(GameCanvas.players.length < 3) {
         return;
      }

      if(GameCanvas.hero.bonusPoints == GameCanvas.hero.minX && BattleScreen.intercept != 0) {
         if(GameCanvas.hero.bonusPoints - this.bonusPoints <= 30) {
            BattleScreen.intercept = 0;
            return;
         }

         BattleScreen.intercept = 1;
         return;
      }

      BattleScreen.intercept = 0;
   }

   /**
    * Leftmost enabled actor (smallest bonusPoints). Ties keep the lower index. With none enabled
    * it falls back to BattleScreen.targetIndex.
    */
   private static short findLeadActor() {
      short lead = BattleScreen.targetIndex;
      int leadX = -1;
      for(short i = 0; i < BattleScreen.actors.length; ++i) {
         int x = BattleScreen.actors[i].bonusPoints;
         if(BattleScreen.actors[i].isEnabled) {
            if(leadX == -1) {
               leadX = x;
               lead = i;
            } else if(leadX > x) {
               leadX = x;
               lead = i;
            }
         }
      }

      return lead;
   }

   /**
    * A negative index counts as not to the left.
    */
   public final boolean isActorToLeft(short index) {
      if(index < 0) {
         return false;
      }

      if(BattleScreen.actors[index].bonusPoints < this.bonusPoints) {
         return true;
      }

      return false;
   }

   /**
    * Also sets targetActorIdx and chaseRange as side effects. With no target it switches to idle
    * and reports true.
    */
   private boolean isTargetNear() {
      this.targetActorIdx = this.findTarget();
      if(this.targetActorIdx < 0) {
         this.changeState((byte)0);
         return true;
      }

      if(BattleScreen.actors[this.targetActorIdx].stateId == 51) {
         this.chaseRange = 60;
      } else {
         this.chaseRange = 45;
      }

      // A held target is re-aimed at the leftmost actor, and the distance is measured toward
      // whichever side that actor is on.
      if(this.holdingTarget) {
         this.targetActorIdx = findLeadActor();
         if(this.targetActorIdx < 0) {
            return false;
         }

         if(!BattleScreen.actors[this.targetActorIdx].isEnabled && this.bonusPoints - BattleScreen.actors[this.targetActorIdx].bonusPoints <= this.chaseRange) {
            return true;
         }

         if(this.isActorToLeft(this.targetActorIdx)) {
            if(this.bonusPoints - BattleScreen.actors[this.targetActorIdx].bonusPoints <= this.chaseRange) {
               return true;
            }
         } else if(BattleScreen.actors[this.targetActorIdx].bonusPoints - this.bonusPoints <= this.chaseRange) {
            return true;
         }
      } else {
         // Without a hold, the fighter with the keyboard always uses the BattleScreen target and
         // the others use findTarget. The gap is tested on the side the target is on.
         this.targetActorIdx = this.findTarget();
         if(this.stateId == 0) {
            this.targetActorIdx = BattleScreen.targetIndex;
         }

         if(this.isActorToLeft(this.targetActorIdx)) {
            if(this.bonusPoints - BattleScreen.actors[this.targetActorIdx].bonusPoints <= this.chaseRange) {
               return true;
            }
         } else if(BattleScreen.actors[this.targetActorIdx].bonusPoints - this.bonusPoints <= this.chaseRange) {
            return true;
         }
      }

      return false;
   }

   /**
    * The fighter with the keyboard always takes the BattleScreen target. Others use the strategy
    * number in teamPro column 21.
    */
   public final short findTarget() {
      short target = BattleScreen.targetIndex;
      if(this.stateId == 0) {
         return BattleScreen.targetIndex;
      }

      switch(DataTables.teamPro[findTeamRow(this.stateId)][21]) {
      // Strategy 0 takes the living actor with the most hp. The <= test lets a later actor win
      // ties.
      case 0: {
         int bestHp = 1;
         for(short i = 0; i < BattleScreen.actors.length; ++i) {
            int hp;
            if((hp = BattleScreen.actors[i].hp) > 0 && bestHp <= hp) {
               bestHp = hp;
               target = i;
            }
         }

         boolean allDown = true;
         for(int i = 0; i < BattleScreen.actors.length; ++i) {
            if(BattleScreen.actors[i].hp > 0) {
               allDown = false;
               break;
            }
         }

         // When every actor is down, the last enabled one is used.
         if(allDown) {
            for(short i = 0; i < BattleScreen.actors.length; ++i) {
               if(BattleScreen.actors[i].isEnabled) {
                  target = i;
               }
            }
         }
         break;
      }
      // Strategy 1 picks at random, then steps down with wraparound until it finds a living actor
      // or runs out of tries.
      case 1: {
         int pick = ImageUtil.random(BattleScreen.actors.length);
         int tries = BattleScreen.actors.length;
         while(BattleScreen.actors[pick].hp <= 0 && --tries > 0) {
            if(--pick < 0) {
               pick = BattleScreen.actors.length - 1;
            }
         }

         target = (short)pick;
         break;
      }
      // Strategy 2 takes the leftmost enabled actor.
      case 2: {
         int nearestX = -1;
         for(short i = 0; i < BattleScreen.actors.length; ++i) {
            int x = BattleScreen.actors[i].bonusPoints;
            if(BattleScreen.actors[i].isEnabled) {
               if(nearestX == -1) {
                  nearestX = x;
                  target = i;
               } else if(nearestX > x) {
                  nearestX = x;
                  target = i;
               }
            }
         }
         break;
      }
      // Strategy 3 applies the same leftmost rule to actors at or above 30 percent of max hp and
      // to those below it.
      case 3: {
         int nearestX = -1;
         for(short i = 0; i < BattleScreen.actors.length; ++i) {
            int x = BattleScreen.actors[i].bonusPoints;
            if(BattleScreen.actors[i].isEnabled && BattleScreen.actors[i].hp >= BattleScreen.actors[i].getMaxHp() * 3 / 10) {
               if(nearestX == -1) {
                  nearestX = x;
                  target = i;
               } else if(nearestX > x) {
                  nearestX = x;
                  target = i;
               }
            } else if(BattleScreen.actors[i].isEnabled) {
               if(nearestX == -1) {
                  nearestX = x;
                  target = i;
               } else if(nearestX > x) {
                  nearestX = x;
                  target = i;
               }
            }
         }
         break;
      }
      // Strategy 4 returns an index into GameCanvas.players: the living ally with the least hp,
      // ties keeping the first.
      case 4: {
         int lowestHp = -1;
         for(short i = 0; i < GameCanvas.players.length; ++i) {
            int hp;
            if((hp = GameCanvas.players[i].hp) > 0) {
               if(lowestHp == -1) {
                  lowestHp = hp;
                  target = i;
               } else if(lowestHp > hp) {
                  lowestHp = hp;
                  target = i;
               }
            }
         }
         break;
      }
      default:
         break;
      }

      return target;
   }

   /**
    * True for any cast time of 0 or more, including 0 when no skill is set.
    */
   public final boolean hasCastTime() {
      if(this.getCastTime() < 0) {
         return false;
      }

      return true;
   }

   /**
    * Counts calls against a target. With target 20, castTicks runs 0..20 and the 21st call returns
    * true and resets it. A negative target returns true at once and marks pixelRow 1.
    */
   private boolean waitTicks(short target) {
      if(target < 0) {
         this.pixelRow = 1;
         return true;
      }

      if(this.castTicks++ >= target) {
         this.castTicks = 0;
         return true;
      }

      return false;
   }

   /**
    * Linear in level from the role or team table, plus equipment column 3 and upgrade path 1
    * scaled by bonusTable[1][4]. With 12 per level, base 50 and level 5 the table part is 110.
    */
   public final int calcMaxMp() {
      int value;
      if(this.stateId == 0) {
         value = DataTables.rolePro[5] * this.level + DataTables.rolePro[6];
      } else {
         value = DataTables.teamPro[findTeamRow(this.stateId)][4] * this.level + DataTables.teamPro[findTeamRow(this.stateId)][5];
      }

      for(int i = 0; i < this.equipment.length; ++i) {
         if(this.equipment[i] > 0) {
            value += DataTables.getEquipStats((short)this.equipment[i])[3];
         }
      }

      return value + GameMenuScreen.getUpgradeLevel(this.stateId, 1) * DataTables.bonusTable[1][4];
   }

   /**
    * A dead fighter with stateId 0 never enters mode 1. It gets mode 16 instead.
    */
   public final void setMode(byte newMode) {
      this.mode = newMode;
      if(this.stateId == 0 && this.isDead && this.mode == 1) {
         this.mode = 16;
      }

      switch(this.getMode()) {
      // Entering hurt mode resets combo steps and restarts the three overlays. For stateId 0 it
      // also shows hurt frames 39/40, drops queued skills, clears cast progress and leaves the AI
      // state.
      case 7:
         this.stepCount = 0;
         this.posA.finished = false;
         this.posB.finished = false;
         this.posC.finished = false;
         this.posA.active = true;
         this.posB.active = true;
         this.posC.active = true;
         switch(this.stateId) {
         case 0:
            this.setFrame((short)39);
            if(this.isFrameDone()) {
               this.setFrame((short)40);
            }

            BattleScreen.skillQueued = false;
            BattleScreen.busy = false;
            this.castTicks = 0;
            this.score = 0;
            this.subPhase = 0;
            BattleScreen.getInstance().comboHits = 0;
            this.changeState((byte)-1);
            return;
         default:
            return;
         }
      // Mode 22 redirects to mode 6.
      case 22:
         this.setMode((byte)6);
         this.selectAnimationFrame();
         return;
      default:
         break;
      }
   }

   /**
    * Same pattern as calcMaxMp, using table columns 3/4 or 2/3, equipment column 2 and
    * bonusTable[1][3].
    */
   public final int calcMaxHp() {
      int value;
      if(this.stateId == 0) {
         value = DataTables.rolePro[3] * this.level + DataTables.rolePro[4];
      } else {
         value = DataTables.teamPro[findTeamRow(this.stateId)][2] * this.level + DataTables.teamPro[findTeamRow(this.stateId)][3];
      }

      for(int i = 0; i < this.equipment.length; ++i) {
         if(this.equipment[i] > 0) {
            value += DataTables.getEquipStats((short)this.equipment[i])[2];
         }
      }

      return value + GameMenuScreen.getUpgradeLevel(this.stateId, 1) * DataTables.bonusTable[1][3];
   }

   /**
    * Level-scaled base from columns 7/8 or 6/7, plus equipment column 4 and upgrade path 0 scaled
    * by bonusTable[0][5]. The result is cast to short.
    */
   public final short calcAttack() {
      short value;
      if(this.stateId == 0) {
         value = (short)(DataTables.rolePro[7] * this.level + DataTables.rolePro[8]);
      } else {
         value = (short)(DataTables.teamPro[findTeamRow(this.stateId)][6] * this.level + DataTables.teamPro[findTeamRow(this.stateId)][7]);
      }

      for(int i = 0; i < this.equipment.length; ++i) {
         if(this.equipment[i] > 0) {
            value += DataTables.getEquipStats((short)this.equipment[i])[4];
         }
      }

      return (short)(value + GameMenuScreen.getUpgradeLevel(this.stateId, 0) * DataTables.bonusTable[0][5]);
   }

   /**
    * Returns the last row whose first column equals skillId, or -1 when none matches.
    */
   public static short findSkillRow(short skillId) {
      short row = -1;
      for(short i = 0; i < DataTables.skillStats.length; ++i) {
         if(DataTables.skillStats[i][0] == skillId) {
            row = i;
         }
      }

      return row;
   }

   /**
    * Like findSkillRow, but defaults to row 0 when no row matches.
    */
   public static short findUltimateRow(short frameId) {
      short row = 0;
      for(short i = 0; i < DataTables.ultimateStats.length; ++i) {
         if(DataTables.ultimateStats[i][0] == frameId) {
            row = i;
         }
      }

      return row;
   }

   /**
    * Skill power in percent from skillStats column 1, or 0 with no skill.
    */
   private short getSkillPower() {
      short power = 0;
      if(this.getSkillId() != -1) {
         power = DataTables.skillStats[findSkillRow(this.getSkillId())][1];
      }

      return power;
   }

   /**
    * Not scaled by level: a table value, plus equipment column 7 and upgrade path 2 scaled by
    * bonusTable[2][8].
    */
   public final short calcCritScale() {
      short value;
      if(this.stateId == 0) {
         value = DataTables.rolePro[11];
      } else {
         value = DataTables.teamPro[findTeamRow(this.stateId)][10];
      }

      for(int i = 0; i < this.equipment.length; ++i) {
         if(this.equipment[i] > 0) {
            value += DataTables.getEquipStats((short)this.equipment[i])[7];
         }
      }

      return (short)(value + GameMenuScreen.getUpgradeLevel(this.stateId, 2) * DataTables.bonusTable[2][8]);
   }

   /**
    * Table value plus equipment column 6 and upgrade path 2 scaled by bonusTable[2][7].
    */
   public final short calcCritChance() {
      short value;
      if(this.stateId == 0) {
         value = DataTables.rolePro[12];
      } else {
         value = DataTables.teamPro[findTeamRow(this.stateId)][11];
      }

      for(int i = 0; i < this.equipment.length; ++i) {
         if(this.equipment[i] > 0) {
            value += DataTables.getEquipStats((short)this.equipment[i])[6];
         }
      }

      return (short)(value + GameMenuScreen.getUpgradeLevel(this.stateId, 2) * DataTables.bonusTable[2][7]);
   }

   /**
    * Level-scaled like calcAttack, using columns 9/10 or 8/9, equipment column 5 and
    * bonusTable[0][6].
    */
   public final short calcArmor() {
      short value;
      if(this.stateId == 0) {
         value = (short)(DataTables.rolePro[9] * this.level + DataTables.rolePro[10]);
      } else {
         value = (short)(DataTables.teamPro[findTeamRow(this.stateId)][8] * this.level + DataTables.teamPro[findTeamRow(this.stateId)][9]);
      }

      for(int i = 0; i < this.equipment.length; ++i) {
         if(this.equipment[i] > 0) {
            value += DataTables.getEquipStats((short)this.equipment[i])[5];
         }
      }

      return (short)(value + GameMenuScreen.getUpgradeLevel(this.stateId, 0) * DataTables.bonusTable[0][6]);
   }

   /**
    * Damage for an ultimate strike on actor targetIndex. ultimateStats column 1 is a percent
    * scale.
    */
   public final int calcSkillHit(short step, short fighterType, int targetIndex) {
      short attack = this.calcAttack();
      short scale = DataTables.ultimateStats[findUltimateRow(this.getUltimateId())][1];
      short defense = BattleScreen.actors[targetIndex].getDefense();
      int power;
      // A negative scale switches to per-step multipliers with scale 1. For stateId 0 at step 0
      // with attack 40 and defense 30: 40 * 200 / 100 - 30 = 50.
      if(scale < 0) {
         scale = 1;
         int value = 0;
         switch(fighterType) {
         case 0:
            switch(step) {
            case 0:
               value = attack * 200;
               break;
            case 1:
               value = attack * 100;
               break;
            case 2:
               value = attack * 50;
               break;
            case 3:
               value = attack * 200;
               break;
            case 4:
               value = attack * 100;
               break;
            case 5:
               value = attack * 200;
               break;
            default:
               break;
            }
            break;
         case 3:
         case 5:
            break;
         default:
            value = attack * 100;
            break;
         }

         power = value;
      } else {
         power = attack;
      }

      // Resets the target's scrollY on every damage calculation.
      BattleScreen.actors[targetIndex].scrollY = 0;
      // Fast targets with defense above 4000 count as having no defense.
      if(defense > 4000 && BattleScreen.actors[targetIndex].isFast) {
         defense = 0;
      }

      short damage;
      // With a positive scale, attack 40, scale 150 and defense 30 give 30. Results of 0 or less
      // become 1.
      if((damage = (short)(power * scale / 100 - defense)) <= 0) {
         damage = 1;
      }

      return damage;
   }

   /**
    * Same shape as calcSkillHit, but the percent comes from the current skill's power and the step
    * tables differ.
    */
   public final short calcHit(short step, short fighterType, int targetIndex) {
      short attack = this.calcAttack();
      short power = this.getSkillPower();
      short defense = BattleScreen.actors[targetIndex].getDefense();
      int base;
      if(power < 0) {
         power = 1;
         int value = 0;
         switch(fighterType) {
         case 0:
            switch(step) {
            case 0:
               value = attack * 50;
               break;
            case 1:
               value = attack * 100;
               break;
            case 2:
               value = attack * 20;
               break;
            default:
               break;
            }
            break;
         case 1:
            switch(step) {
            case 0:
               value = 10;
               break;
            case 1:
               value = 8;
               break;
            case 2:
               value = 7;
               break;
            case 3:
               value = 6;
               break;
            case 4:
               value = 4;
               break;
            case 5:
               value = 8;
               break;
            default:
               break;
            }
            break;
         case 2:
         case 3:
            break;
         case 4:
            value = attack * 100;
            break;
         default:
            value = attack * 100;
            break;
         }

         base = value;
      } else {
         base = attack;
      }

      BattleScreen.actors[targetIndex].scrollY = 0;
      if(defense > 4000 && BattleScreen.actors[targetIndex].isFast) {
         defense = 0;
      }

      short damage;
      if((damage = (short)(base * power / 100 - defense)) <= 0) {
         damage = 1;
      }

      return damage;
   }

   /**
    * stateId 0 uses the ultimate picked in battle, other stateIds the one in teamPro column 22.
    */
   public final short getUltimateId() {
      if(this.stateId == 0) {
         return BattleScreen.chosenSkill;
      }

      return DataTables.teamPro[findTeamRow(this.stateId)][22];
   }

   /**
    * stateId 0 uses the skill picked in battle. Other stateIds return teamPro column 12, unless
    * the heal test below picks column 13.
    */
   public final short getSkillId() {
      if(this.stateId == 0) {
         return BattleScreen.selectedSkill;
      }

      // healers switch to their support skill when an ally is below a third of max hp
      if(!this.holdingTarget && DataTables.teamPro[findTeamRow(this.stateId)][13] > 0 && GameCanvas.players[findLowestHpPlayer()].hp > 0 && GameCanvas.players[findLowestHpPlayer()].hp <= GameCanvas.players[findLowestHpPlayer()].calcMaxHp() / 3) {
         this.healTargetIdx = findLowestHpPlayer();
         return DataTables.teamPro[findTeamRow(this.stateId)][13];
      }

      return DataTables.teamPro[findTeamRow(this.stateId)][12];
   }

   /**
    * Index of the living player with the least hp, ties keeping the first, or -1 when none is
    * alive.
    */
   private static short findLowestHpPlayer() {
      short lowest = -1;
      int lowestHp = -1;
      for(short i = 0; i < GameCanvas.players.length; ++i) {
         int hp;
         if((hp = GameCanvas.players[i].hp) > 0) {
            if(lowestHp == -1) {
               lowestHp = hp;
               lowest = i;
            } else if(lowestHp > hp) {
               lowestHp = hp;
               lowest = i;
            }
         }
      }

      return lowest;
   }

   /**
    * Cast wait from skillStats column 5, or 0 with no skill.
    */
   public final short getCastTime() {
      short wait = 0;
      if(this.getSkillId() >= 0) {
         wait = DataTables.skillStats[findSkillRow(this.getSkillId())][5];
      }

      return wait;
   }

   /**
    * Last teamPro row whose first column equals type, or -1 when none matches.
    */
   private static short findTeamRow(short type) {
      short row = -1;
      for(short i = 0; i < DataTables.teamPro.length; ++i) {
         if(DataTables.teamPro[i][0] == type) {
            row = i;
         }
      }

      return row;
   }

   /**
    * Cost from skillStats column 2 for the current skill.
    */
   public final short getSkillCost() {
      return DataTables.skillStats[findSkillRow(this.getSkillId())][2];
   }

   /**
    * Draws the skill-name panel, centered, 8 character widths wide.
    */
   public final void drawHealthBar(Graphics g) {
      int width = GameCanvas.charWidth << 3;
      int left = GameCanvas.screenWidth - width >> 1;
      // stateCode counts the zoom down. With screen width 240 and panel width 96, code 4 becomes 3
      // and draws 32 px at x 104, then 48 px at 96, then the full 96 px at 72 with the name.
      if(this.stateCode > 1) {
         this.stateCode--;
         left = (GameCanvas.screenWidth >> 1) - ((GameCanvas.screenWidth >> 1) - left) / this.stateCode;
         width /= this.stateCode;
      }

      GameMenuScreen.drawDarkPanel(g, left, 70, width, 30);
      if(this.stateCode <= 1) {
         g.setColor(-1);
         GameMenuScreen.drawText(g, DataTables.findSkillNames(this.getSkillId())[0], GameCanvas.screenWidth >> 1, 76, 17, -1);
      }
   }

   /**
    * Fill width is proportional: value 15 of max 60 on a 60 px bar gives 15 px. Nothing is drawn
    * for max 0 or below, which also avoids a division by zero.
    */
   public static void drawBar(Graphics g, int x, int y, int max, int value) {
      if(max <= 0) {
         return;
      }

      g.drawImage(GameMenuScreen.barFrame, x, y, 0);
      int fillWidth = GameMenuScreen.barFill.getWidth() * value / max;
      ImageUtil.drawRegion(g, GameMenuScreen.barFill, 0, 0, fillWidth, GameMenuScreen.barFill.getHeight(), x, y, 0);
   }

   public final short getTeamUltimateId() {
      return DataTables.teamPro[findTeamRow(this.stateId)][22];
   }

   /**
    * Loads the animation set for effects that need one. Effects 4, 6 and 8 load none here.
    */
   public final void setSkillEffect(byte effect) {
      this.skillEffect = effect;
      switch(effect) {
      case 0:
         this.effectPhase = 0;
         return;
      case 1:
         return;
      case 2:
         this.slots[0].setAnimationData(9);
         return;
      case 3:
         this.slots[2].setAnimationData(10);
         break;
      case 5:
         if(this.stateId == 1) {
            this.ultimateShot.setAnimationData(8);
            return;
         }

         this.ultimateShot.setAnimationData(7);
         return;
      case 7:
         this.ultimateShot.setAnimationData(17);
         return;
      default:
         break;
      }
   }

   public final byte getSkillEffect() {
      return this.skillEffect;
   }

   /**
    * stateId 0 needs rolePro[1] per level above 19 plus rolePro[2], so level 20 needs rolePro[1] +
    * rolePro[2]. Team members need the flat teamPro column 1.
    */
   public final int getExpNeeded() {
      int needed = (this.level - 19) * DataTables.rolePro[1] + DataTables.rolePro[2];
      if(this.stateId != 0) {
         needed = DataTables.teamPro[findTeamRow(this.stateId)][1];
      }

      return needed;
   }

   public final boolean hasExpToLevelUp() {
      if(this.expGained >= this.getExpNeeded()) {
         return true;
      }

      return false;
   }

   /**
    * True when the gauge counter has reached maxSp.
    */
   public final boolean isSpFull() {
      if(this.hitCount >= this.maxSp) {
         return true;
      }

      return false;
   }

   /**
    * Types 2 and 4 share one starting item and types 3 and 5 another. Other types keep their slot.
    */
   public final void equipStartWeapon() {
      switch(this.stateId) {
      case 0:
         this.equipment[0] = 3020;
         return;
      case 1:
         this.equipment[0] = 3110;
         return;
      case 2:
      case 4:
         this.equipment[0] = 3210;
         return;
      case 3:
      case 5:
         this.equipment[0] = 3310;
         return;
      case 6:
         this.equipment[0] = 3410;
         return;
      case 7:
         this.equipment[0] = 3510;
         break;
      default:
         break;
      }
   }

   /**
    * Heal amount and heal number: attack times skill power percent, so attack 60 and power 150
    * give 90.
    */
   private short calcSkillDamage() {
      return (short)(this.calcAttack() * this.getSkillPower() / 100);
   }

   /**
    * Setting hitTimer to hitPeriod makes actState 24 start the first hit on its first tick.
    */
   public final void resetHitEffects() {
      for(int i = 0; i < this.hitShown.length; ++i) {
         this.hitShown[i] = false;
      }

      for(int i = 0; i < this.hitActive.length; ++i) {
         this.hitActive[i] = false;
      }

      for(int i = 0; i < this.hitEffects.length; ++i) {
         this.hitEffects[i].posX = 0;
         this.hitEffects[i].hitBox = null;
      }

      this.allHitsDone = false;
      this.hitTimer = this.hitPeriod;
      this.hitIndex = 0;
      this.subPhase = 0;
   }

   /**
    * Turns a staged hit into a travelling one: it stops playing in place, restarts at animation 1
    * at x, y, and is flagged for skill effect 6.
    */
   private void setHitEffect(byte index, int x, int y) {
      this.hitActive[index] = false;
      this.hitEffects[index].setAnimation((short)1);
      this.hitShown[index] = true;
      this.hitEffects[index].posX = x;
      this.hitEffects[index].posY = y;
   }

   /**
    * Reloads animation set 18, parks each slash at 0,0 and turns it off, so spawnSlashEffects
    * starts from a clean set.
    */
   public final void resetSlashEffects() {
      this.slashTimer = 0;
      for(int i = 0; i < this.slashEffects.length; ++i) {
         this.slashDone[i] = false;
         this.slashEffects[i].setAnimationData(18);
         this.slashEffects[i].posX = 0;
         this.slashEffects[i].posY = 0;
         this.slashEffects[i].active = false;
      }
   }

   /**
    * Each slash gets a random animation from 0 to 2 and an x from 10 px left to 20 px right of the
    * target.
    */
   private void spawnSlashEffects() {
      for(int i = 0; i < this.slashEffects.length; ++i) {
         this.slashEffects[i].hitBox = null;
         this.slashEffects[i].setAnimation((short)ImageUtil.randomInRange(0, 2));
         this.slashEffects[i].posX = BattleScreen.actors[this.targetActorIdx].bonusPoints + ImageUtil.randomInRange(-10, 20);
      }
   }

   /**
    * Kinds 0 and 1 draw hit effects and kinds 2 and 3 draw slashes. Kinds 1 and 2 use the draw
    * that also updates the hit box.
    */
   public final void drawEffect(Graphics g, byte index, int x, int y, int kind) {
      switch(kind) {
      case 0:
         this.hitEffects[index].paintStatic(g, this.isVisible, x, y);
         return;
      case 1:
         this.hitEffects[index].paintWithHitBox(g, this.isVisible, x, y, false, false, false);
         return;
      case 2:
         this.slashEffects[index].paintWithHitBox(g, this.isVisible, x, y, false, false, false);
         return;
      case 3:
         this.slashEffects[index].paintStatic(g, this.isVisible, x, y);
         break;
      default:
         break;
      }
   }

   /**
    * Used outside battle: loads the aura animations, sets the sheet and a start frame for a sprite
    * set, and falls back to the first set.
    */
   public final void setSpriteSet(int set) {
      Sprite.skillAuraFront.setAnimationData(6);
      Sprite.skillAuraBack.setAnimationData(5);
      switch(set) {
      case 0:
         this.sheet = GameCanvas.shipotianAni;
         this.setFrame((short)12);
         return;
      case 1:
         this.sheet = GameCanvas.dingdangAni;
         this.setFrame((short)6);
         return;
      case 2:
         this.sheet = GameCanvas.dingbusiAni;
         this.setFrame((short)2);
         return;
      case 3:
         this.sheet = GameCanvas.baiziAni;
         this.setFrame((short)7);
         return;
      default:
         this.sheet = GameCanvas.shipotianAni;
         this.setFrame((short)12);
         return;
      }
   }

   /**
    * Draws at the given coordinates without camera or scroll, optionally advancing the animation.
    */
   public final void drawSimple(Graphics g, int x, int y, boolean flipped, boolean advance) {
      CartoonSheet.drawPartFlipped(g, this.sheet.images, this.sheet, this.currentFrame(), x, y, flipped, false);
      if(advance) {
         this.isFrameDone = this.advanceAnimation();
      }
   }

   /**
    * One step of the intro sequence per call. The caller keeps calling until this updates
    * GameCanvas's intro fields.
    */
   public final void runIntroState(Graphics g, int kind, int x, int y, int startFrame, boolean flipped) {
      switch(this.introStep) {
      // Plays the current frame for 4 calls, then moves to step 1.
      case 0:
         this.drawSimple(g, x, y, flipped, this.introAnimating);
         this.introTimer++;
         if(this.introTimer > 3) {
            this.introTimer = 0;
            this.introStep = 1;
            return;
         }
         break;
      // Back aura from the start and front aura after 6 calls. The front aura's finished flag
      // moves the sequence to startFrame.
      case 1:
         Sprite.skillAuraBack.paintStatic(g, true, x, y);
         this.introTimer++;
         this.drawSimple(g, x, y, flipped, this.introAnimating);
         if(this.introTimer > 6) {
            Sprite.skillAuraFront.paintStatic(g, true, x, y - 30);
         }

         if(Sprite.skillAuraFront.finished) {
            Sprite.skillAuraFront.finished = false;
            this.introFrame = startFrame;
            this.setFrame((short)this.introFrame);
            this.introTimer = 0;
            this.introStep = 2;
            return;
         }
         break;
      case 2:
         this.drawSimple(g, x, y, flipped, this.introAnimating);
         // Kind 0 steps one frame per finished loop until past frame 38.
         if(kind == 0) {
            if(this.isFrameDone) {
               this.setFrame((short)++this.introFrame);
               if(this.introFrame > 38) {
                  this.introStep = 3;
                  return;
               }
            }
            break;
         }

         // Kind 1 holds frame 6 after the first loop while a mark slides right 6 px per call for
         // 31 calls, then resets the offset and flag.
         if(kind == 1) {
            if(this.isFrameDone && this.introAnimating) {
               this.setFrame((short)6);
               this.introAnimating = false;
            }

            if(!this.introAnimating) {
               int markY = y - 30;
               int markX = x + 30;
               GameCanvas.feijianAnim.paintLoop(g, markX + this.introOffset, markY, false);
               this.introOffset += 6;
               this.introTimer++;
               if(this.introTimer > 30) {
                  this.introTimer = 0;
                  this.introOffset = 2;
                  this.introAnimating = true;
                  this.introStep = 3;
               }
               return;
            }
            break;
         }

         // Kind 2 plays the slash, then an after-image sliding left 5 px per call, ending after 34
         // calls.
         if(kind == 2) {
            if(this.isFrameDone) {
               this.introAnimating = false;
            }

            if(!this.introAnimating) {
               int slashY = y - 30;
               this.introTimer++;
               if(!GameCanvas.slashAnim.finished) {
                  GameCanvas.slashAnim.paintLoop(g, x, slashY, true);
               }

               if(GameCanvas.slashAnim.finished) {
                  this.introOffset += 5;
                  GameCanvas.afterSlashAnim.paintLoop(g, x - this.introOffset, slashY, true);
               }

               if(this.introTimer > 33) {
                  GameCanvas.slashAnim.finished = false;
                  this.introTimer = 0;
                  this.introOffset = 2;
                  this.introAnimating = true;
                  this.introStep = 3;
               }
               return;
            }
            break;
         }

         // Other kinds step frames until past 15, then tell GameCanvas to move to intro step 2.
         if(this.isFrameDone) {
            this.setFrame((short)++this.introFrame);
            if(this.introFrame > 15) {
               GameCanvas.instance.introTick = 0;
               GameCanvas.instance.introStep = 2;
               return;
            }
         }
         break;
      // Only kind 0 acts at step 3: it resets GameCanvas's slide phases and returns it to intro
      // step 1.
      case 3:
         if(kind == 0) {
            GameCanvas.instance.slideTopPhase = 0;
            GameCanvas.instance.slideBottomPhase = 0;
            GameCanvas.instance.introStep = 1;
            GameCanvas.instance.introTick = 0;
            GameCanvas.instance.slideTopDone = false;
            GameCanvas.instance.slideBottomDone = false;
         }
         break;
      default:
         break;
      }
   }
}
