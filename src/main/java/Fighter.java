/*
 * Drives one enemy fighter in two forms: a map body that init places and walk moves tile by tile,
 * and a battle actor whose per-tick update runs a state machine driven by columns of
 * DataTables.enemyPro. Each battle tick, update runs in this order: it tests the layer-1 rectangle
 * of the current frame against player bodies, player slots and slash effects, and hero shots, then
 * lets the idle timer start an advance, a skill or another action. After that come the current
 * state's branch, the animState projectile sequences, and mode-15 movement. Any hit becomes
 * negative frameTimer damage, a floating number and a switch to state 6. setState is the one place
 * that changes state, and it picks the animation mode and direction for each state. Hit rectangles
 * are rebuilt by paint, so a paint must run before update can register a hit, and much of the
 * shared data lives in static BattleScreen and GameCanvas fields.
 */
import javax.microedition.lcdui.Graphics;

/**
 * There are two sets of coordinates. pixelX/pixelY and the tile position serve map walking.
 * bonusPoints/screenLimitY serve battle, where the drawn x is bonusPoints minus FireBackground's
 * scrollX.
 */
public final class Fighter extends Sprite {
    /**
     * Sheet taken from GameCanvas.guaiwuAni by init. Frames are looked up as
     * layerIds[frameIndex][frameElapsed], and each step is held according to layerFlags.
     */
    public CartoonSheet sprite = null;
    /**
     * init fills rows 0 to 2 with the start pixel and two tile-centred points, each row stored as
     * {x, y}.
     */
    public int[][] points = new int[4][2];
    public byte facing = 0;
    /**
     * Current battle state. Only setState writes it, and update branches on it once per tick. It
     * is -1 until the first setState.
     */
    public byte state = -1;
    /**
     * Holds the state that the last setState replaced. State 6 reads it so that a fighter hit
     * while in state 4 goes back to retreating or to state 5. If two hits call setState(6) in one
     * tick, the second call records 6 here.
     */
    byte previousState = -1;
    /**
     * Right-hand x limit for battle movement. Mode 15 with direction 1 never steps past it, and
     * states 4 and 8 clamp bonusPoints to it on arrival.
     */
    public short limitX = -1;

    /**
     * Layer-0 cell rectangle of the current frame in screen coordinates. Each enabled paint
     * rebuilds it, and it is null when the frame has no such cells.
     */
    public int[] hurtBox;
    /**
     * Layer-1 rectangle, rebuilt the same way as hurtBox. update tests player bodies, slots, slash
     * effects and hero shots against it, so no hit lands until a paint has set it.
     */
    private int[] attackBox;

    /**
     * Ticks left on the slowed frame set that starts when skill 0x13 hits stateId 99. update
     * counts it down once at the top of each tick and once more while in state 0.
     */
    private short stunTimer = 0;
    /**
     * Set when a skill fires from state 9, and cleared on entering states 0, 4, 8 and 6. While it
     * is set, the idle counter in update does not advance.
     */
    public boolean pending = false;
    /**
     * Counts finished attack loops or frame steps in state 3 against getMaxMove. It starts at 1
     * and is reset to 1 by actAfterAttack and by entering state 6.
     */
    private short moveCount = 1;
    /**
     * Index into GameCanvas.players chosen by pickTarget for the state-13 shot and the state-14
     * volley. animState 2 and 3 read that player's position.
     */
    public byte targetIndex = -1;
    /**
     * Sub-step of animState 2: 0 while the slot-0 shot flies, 1 for the single tick that ends it.
     */
    private byte phase = 0;
    /**
     * Sub-step of the state-9 wind-up for groups 9, 10 and 13. It is reset to 0 on entering states
     * 0 and 6.
     */
    private byte castStep = 0;
    /**
     * Played while in state 7. update deactivates it once it reports finished, and paint draws it
     * in that state.
     */
    public AnimationPlayer skill = new AnimationPlayer();
    /**
     * Only posX/posY are used here, as the battle position saved just before each switch to state
     * 7.
     */
    public AnimationPlayer lastPosition = new AnimationPlayer();
    public AnimationPlayer effect;

    /**
     * Shots for the state-14 volley, with index 5 checked as the last one to land. The array
     * starts with null entries, so each slot needs an AnimationPlayer before setState(14) or
     * resetProjectiles touch it.
     */
    public AnimationPlayer[] projectiles = new AnimationPlayer[6];
    /**
     * Ticks spent in animState 3. The volley can end only after this passes 7, and
     * resetProjectiles clears it.
     */
    public short shotCount = 0;
    /**
     * Selects the projectile sequence that runs at the end of update: 2 moves slots[0] toward the
     * target, 3 runs the volley, and other values do nothing.
     */
    public byte animState = -1;
    /**
     * Reach tested by inRange and recomputed on every call: 45 when a stateId-0 player faces
     * stateId 76 or 77, otherwise 28.
     */
    private short attackRange = 28;
    /**
     * Ticks spent waiting outside states 1 and 3. When it reaches column 13 of the enemy row, the
     * idle logic in update picks the next action and resets it.
     */
    private short idleCounter = 0;
    /**
     * Ids copied from data[7] onward by init.
     */
    public short[] battleEnemyIds;
    /**
     * Battle x recorded on every tick of state 3. State 8 stops at most 72 pixels to the right of
     * it.
     */
    private int startX = 0;
    int stepSize = 5;
    /**
     * Set to true on entering state 7, together with trailShown.
     */
    boolean flyingToHero = false;
    boolean trailShown = false;
    byte flightPhase = 0;
    int hitTimer = 0;
    byte actorType = 0;

    /**
     * Linear scan for the row whose column 0 equals id. If several rows match, the last one wins.
     * If none matches, row 0 is returned, so an unknown id reads the first row's stats. Every stat
     * getter below calls this, some of them twice.
     */
    public static short findRow(short id) {
        short row = 0;
        for (short i = 0; i < DataTables.enemyPro.length; i++) {
            if (DataTables.enemyPro[i][0] == id)
                row = i;
        }
        return row;
    }
    /**
     * Column 17 of the enemy row; its sign chooses the behaviour. Positive rolls between skill and
     * advance in the idle logic and lets state 3 step through frames by stateId. Zero advances
     * only when this fighter is the current target. Negative goes to state 10. Because findRow
     * falls back to row 0, an unknown stateId reads row 0's value.
     */
    private short getMoveRangeOrDefault() {
        return DataTables.enemyPro[findRow(stateId)][17];
    }
    /**
     * Records the old state, then sets the animation mode and direction for the new one, calling
     * selectAnimationFrame so the new animation starts fresh. States 2 and 11 fall to the default
     * and only change the state value, keeping whatever mode the caller has already set.
     */
    public final void setState(byte newState) {
        previousState = state;
        state = newState;
        switch (newState) {
            case 0:
                pending = false;
                phase = 0;
                castStep = 0;
                // Each entry to state 0 moves the battle y down 5 pixels, capped at 230; for
                // example, 228 becomes 230 rather than 233.
                screenLimitY += 5;
                if (screenLimitY >= 230) {
                    screenLimitY = 230;
                }
                setMode((byte) 4);
                setDirection((byte) 3);
                selectAnimationFrame();
                break;
            case 1:
                // A paused fighter records state 1 but keeps its current mode, so it does not
                // start walking.
                if (isPaused) {
                    break;
                }
                pixelRow = 0;
                // Mode 15 facing direction 3 makes update step left by column 12 of the row,
                // unless a living player is already close.
                setMode((byte) 15);
                setDirection((byte) 3);
                selectAnimationFrame();
                break;
            case 3:
                selectStateFrames();
                setMode((byte) 5);
                setDirection((byte) 3);
                selectAnimationFrame();
                break;
            case 4:
            case 8:
                // States 4 and 8 share mode 15 facing direction 1, which update turns into steps
                // to the right capped at limitX.
                pixelRow = -1;
                if (pending) {
                    pending = false;
                }
                setMode((byte) 15);
                setDirection((byte) 1);
                selectAnimationFrame();
                break;
            case 5:
                selectStateFrames();
                setMode((byte) 5);
                setDirection((byte) 3);
                selectAnimationFrame();
                break;
            case 6:
                // Restarts the three hit effects that paint draws in state 6, and clears the
                // attack counters so the next attack starts again from its first loop.
                castStep = 0;
                phase = 0;
                posA.finished = false;
                posB.finished = false;
                posC.finished = false;
                posA.active = true;
                posB.active = true;
                posC.active = true;
                pending = false;
                moveCount = 1;
                setMode((byte) 7);
                selectAnimationFrame();
                break;
            case 7:
                // Entry to the defeated state. Every damage-number age is set to 12 so paint stops
                // drawing them, the fighter is disabled, and BattleScreen.targetIndex moves to
                // another actor.
                flyingToHero = true;
                trailShown = true;
                for (int i = 0; i < tileHistory.length; i++) {
                    tileHistory[i][0] = 12;
                    tileHistory[i][1] = -1;
                }
                setMode((byte) 13);
                selectAnimationFrame();
                // Takes the offsetY of the first actor in order whose hp is above 0. If none is
                // alive, the target index keeps its old value.
                for (int i = 0; i < BattleScreen.actors.length; i++) {
                    if (BattleScreen.actors[i].hp > 0) {
                        BattleScreen.targetIndex = BattleScreen.actors[i].offsetY;
                        break;
                    }
                }
                isEnabled = false;
                break;
            case 9:
                setMode((byte) 4);
                setDirection((byte) 3);
                selectAnimationFrame();
                break;
            case 10:
                selectStateFrames();
                setMode((byte) 5);
                setDirection((byte) 3);
                selectAnimationFrame();
                break;
            case 12:
                pixelRow = -1;
                // Groups 9, 10 and 13 keep the mode set during their wind-up. Other groups switch
                // to mode 15 and walk left, and for groups 11, 15 and 16 state 12 in update waits
                // until inRange succeeds.
                switch (getGroup()) {
                    case 0x9:
                    case 10:
                    case 13:
	                        break;
                    default:
                        setMode((byte) 15);
                        break;
                }
                setDirection((byte) 3);
                selectAnimationFrame();
                break;
            case 13:
                setMode((byte) 24);
                setDirection((byte) 3);
                selectAnimationFrame();
                break;
            case 14:
                pixelRow = -1;
                // Expects at least one living player, because the chosen index is used right away
                // to aim every shot.
                targetIndex = (byte) pickTarget(getTargetMode());
			for (int i = 0; i < projectiles.length; i++) {
				// stateIds 69 and 76 use animation 1 for their shots and all others use animation
				// 0. Each shot's x is the target's battle x plus ImageUtil.randomInRange(-10, 20).
				if(stateId==69 || stateId==76) 
					projectiles[i].setAnimation((short)1);
				else projectiles[i].setAnimation((short)0);
                    projectiles[i].posX = GameCanvas.players[targetIndex].bonusPoints + ImageUtil.randomInRange(-10, 20);
                }
                setDirection((byte) 3);
                selectAnimationFrame();
                break;
            default:
                break;
        }
    }
    /**
     * Sets the fighter up for map use from a short record. data[0] goes to frameCounterB,
     * data[1..2] is the start tile passed to setTilePos, data[3..6] are two more tiles, and the
     * ids start at data[7]. It ends in subState 2 showing mode 1, facing direction 3.
     */
    public final void init(short[] data) {
        actorType = 8;
        frameCounterB = data[0];
        stateId = -1;
        short count = 0;
        // Counts the positive entries after index 6, but copies the first that many entries in
        // order. The positive ids are therefore expected to come first, with zero or negative
        // entries only at the end.
        for (int i = 7; i < data.length; i++) {
            if (data[i] > 0) {
                count++;
            }
        }
        battleEnemyIds = new short[count];
        for (int i = 0; i < battleEnemyIds.length; i++) {
            battleEnemyIds[i] = data[i + 7];
        }
        // Collision half-extents used by tryStep's edge probes and by the paintOverlay cull.
        // bodyHeight is how far the sprite rises above pixelY.
        halfWidth = 10;
        halfHeight = 5;
        bodyHeight = 43;
        sprite = GameCanvas.guaiwuAni;
        selectStateFrames();
        isPresent = true;
        setTilePos(data[1], data[2]);
        points[0][0] = pixelX;
        points[0][1] = pixelY;
        // Tile-centred pixel points: the column comes from data[4] or data[6] and the row from
        // data[3] or data[5]. With 16-pixel tiles, column 3 gives x = 3*16 + 8 = 56.
        points[1][0] = TileMap.tileWidth * data[4] + (TileMap.tileWidth >> 1);
        points[1][1] = TileMap.tileHeight * data[3] + (TileMap.tileHeight >> 1);
        points[2][0] = TileMap.tileWidth * data[6] + (TileMap.tileWidth >> 1);
        points[2][1] = TileMap.tileHeight * data[5] + (TileMap.tileHeight >> 1);
        subState = 2;
        setMode((byte) 1);
        setDirection((byte) 3);
        selectAnimationFrame();
    }
    // Battle setup of an enemy made for BattleScreen.actors: its frames come from the battle id in stateId.
    public final void initBattle() {
        selectStateFrames();
    }
    public final void paintOverlay(Graphics g) {
        if (!isPresent) {
            return;
        }
        // Culls against the screen using a box from halfWidth left of the feet and bodyHeight
        // above them, extending down by 2*halfHeight. With the init values this box is 20 by 53
        // pixels.
        if (!ImageUtil.intersects(pixelX - TileMap.cameraX - halfWidth, pixelY - TileMap.cameraY - bodyHeight, halfWidth * 2, bodyHeight + (halfHeight << 1), 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight)) {
            return;
        }
        // Only modes 0 and 1 draw the body here; paintSprite runs in every mode.
        switch (getMode()) {
            default:
	                break;
	            case 0:
                drawBody(g);
                break;
            case 1:
                drawBody(g);
                break;
        }
        paintSprite(g);
    }
    /**
     * Draws the shadow image centred on the feet (anchor 3 is HCENTER|VCENTER) and the current
     * frame, flipped when direction is 1. It then advances the frame unless the game is paused,
     * and isFrameDone becomes true on the tick the animation wraps.
     */
    private void drawBody(Graphics g) {
        int screenX = pixelX - TileMap.cameraX;
        int screenY = pixelY - TileMap.cameraY;
        isFlipped = false;
        isLocked = false;
        if (direction == 1) {
            isFlipped = true;
        }
        g.drawImage(GameMenuScreen.roleYinYing, screenX, screenY, 3);
        CartoonSheet.drawPartFlipped(g, sprite.images, sprite, getFrameIndex(), screenX, screenY, isFlipped, false);
        if (!GameCanvas.paused) {
            isFrameDone = advanceFrame();
        }
    }

    // Draws one frame of the given animation and advances its own looping counter.
    public final void drawLoopAnimation(Graphics g, int anim, int x, int y, boolean flag1, boolean flag2) {
        // animStep and repeatCount are separate from frameIndex and frameElapsed, so this loop can
        // run alongside the main animation. This first check resets animStep when it exceeds the
        // image count; the usual wrap happens below, against the layer length.
        if (animStep > sprite.images.length) {
            animStep = 0;
        }
        // Drawn flipped on every call. Each step is held for layerFlags[anim][step] + 1 calls
        // before animStep moves on.
        CartoonSheet.drawPartFlipped(g, sprite.images, sprite, sprite.layerIds[anim][animStep], x, y, true, false);
        repeatCount++;
        if (repeatCount > sprite.layerFlags[anim][animStep]) {
            animStep++;
            repeatCount = 0;
            if (animStep >= sprite.layerIds[anim].length) {
                animStep = 0;
            }
        }
    }

    /**
     * Maps the current animation and step to a cell index in the sheet.
     */
    private int getFrameIndex() {
        return sprite.layerIds[frameIndex][frameElapsed];
    }

    /**
     * Holds each step for layerFlags + 1 ticks: with a value of 2, tickCounter reaches 3 on the
     * third call and the step advances. Returns true only on the tick the last step wraps to 0,
     * which callers store in isFrameDone.
     */
    private boolean advanceFrame() {
        tickCounter++;
        if (tickCounter > sprite.layerFlags[frameIndex][frameElapsed]) {
            frameElapsed++;
            tickCounter = 0;
            if (frameElapsed >= sprite.layerIds[frameIndex].length) {
                frameElapsed = 0;
                return true;
            }
        }
        return false;
    }
    /**
     * Splits a move into axis steps for tryStep, with direction codes 0 up, 1 right, 2 down and 3
     * left. For a diagonal the smaller component moves first, and horizontal goes first on a tie.
     * For example, dx 2, dy -5 steps right 2 then up 5, while dx -6, dy 3 steps down 3 then left
     * 6. A move of zero on both axes does nothing.
     */
    void walk(short dx, short dy) {
        if (dx == 0) {
            if (dy > 0) {
                tryStep(dy, (byte) 2);
            } else if (dy < 0) {
                tryStep((short) (-dy), (byte) 0);
            }
        } else if (dy == 0) {
            if (dx > 0) {
                tryStep(dx, (byte) 1);
            } else if (dx < 0) {
                tryStep((short) (-dx), (byte) 3);
            }
        } else if (Math.abs(dx) <= Math.abs(dy)) {
            if (dx > 0) {
                tryStep(dx, (byte) 1);
            } else if (dx < 0) {
                tryStep((short) (-dx), (byte) 3);
            }
            if (dy > 0) {
                tryStep(dy, (byte) 2);
            } else if (dy < 0) {
                tryStep((short) (-dy), (byte) 0);
            }
        } else {
            if (dy > 0) {
                tryStep(dy, (byte) 2);
            } else if (dy < 0) {
                tryStep((short) (-dy), (byte) 0);
            }
            if (dx > 0) {
                tryStep(dx, (byte) 1);
            } else if (dx < 0) {
                tryStep((short) (-dx), (byte) 3);
            }
        }
    }
    /**
     * Probes three points on the leading edge at the destination: left, centre and right for
     * vertical moves, or top, middle and bottom for horizontal ones. If all three are passable the
     * full step is taken. Otherwise the body snaps flush inside the current tile, one pixel from
     * its edge.
     */
    private void tryStep(short step, byte dir) {
        boolean leftPass = false, midPass = false, rightPass = false;
        boolean topPass = false, botPass = false;
        switch (dir) {
            case 0:
                leftPass = TileMap.getInstance().isPassableAtPixel(pixelX - halfWidth, pixelY - step - halfHeight);
                midPass = TileMap.getInstance().isPassableAtPixel(pixelX, pixelY - step - halfHeight);
                rightPass = TileMap.getInstance().isPassableAtPixel(pixelX + halfWidth, pixelY - step - halfHeight);
                if (leftPass && midPass && rightPass) {
                    pixelY -= step;
                } else {
                    // Example with 16-pixel tiles, tileRow 4 and halfHeight 5: pixelY becomes 64 +
                    // 5 + 1 = 70, so the top edge at 65 stays inside row 4.
                    pixelY = tileRow * TileMap.tileHeight + halfHeight + 1;
                }
                break;

            default:
                break;
            case 1:
                topPass = TileMap.getInstance().isPassableAtPixel(pixelX + step + halfWidth, pixelY - halfHeight);
                midPass = TileMap.getInstance().isPassableAtPixel(pixelX + step + halfWidth, pixelY);
                botPass = TileMap.getInstance().isPassableAtPixel(pixelX + step + halfWidth, pixelY + halfHeight);
                if (topPass && midPass && botPass) {
                    pixelX += step;
                } else {
                    // Example with 16-pixel tiles, tileCol 2 and halfWidth 10: 3*16 - 10 - 1 = 37,
                    // so the right edge at 47 stays inside column 2.
                    pixelX = (tileCol + 1) * TileMap.tileWidth - halfWidth - 1;
                }
                break;

            case 2:
                leftPass = TileMap.getInstance().isPassableAtPixel(pixelX - halfWidth, pixelY + step + halfHeight);
                midPass = TileMap.getInstance().isPassableAtPixel(pixelX, pixelY + step + halfHeight);
                rightPass = TileMap.getInstance().isPassableAtPixel(pixelX + halfWidth, pixelY + step + halfHeight);
                if (leftPass && midPass && rightPass) {
                    pixelY += step;
                } else {
                    pixelY = (tileRow + 1) * TileMap.tileHeight - halfHeight - 1;
                }
                break;

            case 3:
                topPass = TileMap.getInstance().isPassableAtPixel(pixelX - step - halfWidth, pixelY - halfHeight);
                midPass = TileMap.getInstance().isPassableAtPixel(pixelX - step - halfWidth, pixelY);
                botPass = TileMap.getInstance().isPassableAtPixel(pixelX - step - halfWidth, pixelY + halfHeight);
                if (topPass && midPass && botPass) {
                    pixelX -= step;
                } else {
                    pixelX = tileCol * TileMap.tileWidth + halfWidth + 1;
                }
                break;

        }
    }

    /**
     * Battle drawing at screen x = bonusPoints minus FireBackground scrollX and y = screenLimitY.
     * An enabled fighter draws its shadow, body and state-9 aura and rebuilds both hit rectangles.
     * Every fighter then draws its floating numbers, its state-6 or state-7 effects and, while
     * alive, its health bar.
     */
    public final void paint(Graphics g) {
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        boolean paused = GameCanvas.paused;

        boolean visibleNow = isVisible;
        if (isEnabled) {
            // Cleared first so that a frame without cells leaves no stale rectangle for update to
            // test.
            hurtBox = null;
            attackBox = null;
            isFlipped = false;
            isLocked = false;
            // Battle sprites flip on direction 3, unlike drawBody, which flips on direction 1.
            if (direction == 3) {
                isFlipped = true;
            }
            if (state == 9) {
                // score rises once per paint in state 9, so after update resets score to 0 the
                // back aura shows for nine paints (0 to 8). The cast in update waits for score
                // above 8, which ties the wind-up to those nine paints.
                if (score++ <= 8) {
                    skillAuraBack.paintStatic(g, visibleNow, bonusPoints - FireBackground.getInstance().scrollX, screenLimitY);
                }
            }
            g.drawImage(GameMenuScreen.roleYinYing, bonusPoints - FireBackground.getInstance().scrollX, screenLimitY, 3);
            CartoonSheet.drawPartFlipped(g, sprite.images, sprite, getFrameIndex(), bonusPoints - FireBackground.getInstance().scrollX, screenLimitY, isFlipped, false);
            if (state == 9) {
                if (score <= 8) {
                    skillAuraFront.paintStatic(g, visibleNow, bonusPoints - FireBackground.getInstance().scrollX + 5, screenLimitY - 20);
                }
            }
            // Frames advance only while the game is not paused and the fighter is visible, so
            // isFrameDone changes only through paints.
            if (!paused) {
                if (visibleNow) {
                    isFrameDone = advanceFrame();
                }
            }
            // Layer-0 cells give hurtBox and layer-1 cells give attackBox. Both come from
            // computeFrameRect at the drawn position with the same flip.
            if (CartoonSheet.getCellCount(sprite, frameIndex, frameElapsed, 0) > 0) {
                hurtBox = new int[4];
                hurtBox = computeFrameRect(sprite, frameIndex, frameElapsed, 0, 0, bonusPoints - FireBackground.getInstance().scrollX, screenLimitY, isFlipped, paused);
            }
            if (isEnabled && (CartoonSheet.getCellCount(sprite, frameIndex, frameElapsed, 1) > 0)) {
                attackBox = new int[4];
                attackBox = computeFrameRect(sprite, frameIndex, frameElapsed, 1, 0, bonusPoints - FireBackground.getInstance().scrollX, screenLimitY, isFlipped, paused);
            }
        }

        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        // spriteWidth counts paints since the last hit, and update resets it to 0. For the next 12
        // paints a crit number (scrollY 1) is drawn 50 pixels above frameCol, rising 4 more pixels
        // each paint.
        if (spriteWidth < 12) {
            spriteWidth++;
            if (scrollY == 1) {
                GameMenuScreen.drawNumber(g, GameMenuScreen.ljNum, Math.abs(frameTimer), frameRow, frameCol - 50 - (spriteWidth << 2), 10, 10);
            }

        }
        int dx = 0;
        // tileHistory is a ring of recent damage numbers, each stored as {age, value}. Ages below
        // 12 advance once per paint and index framePattern for the drift. Even entries take the x
        // offset as it is and odd entries take it negated, so alternate hits fan out. They are
        // drawn only while scrollY is 0.
        for (int i = 0; i < tileHistory.length; i++) {
            if (tileHistory[i][0] < 12) {
                tileHistory[i][0]++;
                if (i == 0 || i == 2 || i == 4 || i == 6 || i == 8) {
                    dx = framePattern[tileHistory[i][0]][0];
                } else {
                    dx = -framePattern[tileHistory[i][0]][0];
                }
                if (scrollY == 0) {
                    GameMenuScreen.drawNumber(g, GameMenuScreen.hitNum, tileHistory[i][1], frameRow + dx, frameCol - 50 - framePattern[tileHistory[i][0]][1], 10, 10);
                }
            }
        }
        // In state 6 the three hit effects are drawn 20 pixels above the feet; in state 7 the
        // skill animation is drawn at the feet.
        switch (state) {
	            case 6:
                posA.paintFrame(g, isVisible, bonusPoints - FireBackground.getInstance().scrollX, screenLimitY - 20, true, false);
                posC.paintFrame(g, isVisible, bonusPoints - FireBackground.getInstance().scrollX, screenLimitY - 20, true, false);
                posB.paintFrame(g, isVisible, bonusPoints - FireBackground.getInstance().scrollX, screenLimitY - 20, true, false);
                break;
	            case 7:
                skill.paintStatic(g, isVisible, bonusPoints - FireBackground.getInstance().scrollX, screenLimitY);
                break;
	        }
        if (hp > 0) {
            // health bar: remaining hp, followed by the recently lost part in red
            int barX = bonusPoints - FireBackground.getInstance().scrollX - 16;
            int barY = screenLimitY + 3;
            int hp = this.hp;
            int maxHp = getMaxHp();
            if (isEnabled) {
                g.drawImage(GameMenuScreen.barFrame, barX, barY, 0);
                // Example: with a 40-pixel fill image and hp 150 of 300, the fill is 40*150/300 =
                // 20 pixels. The red part is accumulator scaled the same way, minus 1, so it
                // shrinks as update drains accumulator.
                int fillWidth = GameMenuScreen.barFill.getWidth() * hp / maxHp;
                int lostWidth = GameMenuScreen.barFill.getWidth() * accumulator / getMaxHp() - 1;
                int lostX = barX + fillWidth;
                ImageUtil.drawRegion(g, GameMenuScreen.barFill, 0, 0, fillWidth, GameMenuScreen.barFill.getHeight(), barX, barY, 0);
                g.setColor(16711680);
                g.fillRect(lostX, barY + 1, lostWidth, GameMenuScreen.barFill.getHeight() - 2);
            }
        }
    }
	    /**
	     * Decides how far a leftward step may go. In mode 3, if any living player's x is within
	     * range of this fighter's (45 for a stateId-0 player against stateId 76 or 77, else 30),
	     * the loop counts down to 0 and returns 0. Otherwise the first pass breaks and the full
	     * distance comes back. Any other mode returns the full distance. Example: distance 6 with
	     * a living player 20 pixels away returns 0, so the fighter stands still.
	     */
	    private short scanDistance(short distance, byte mode) {
        short remaining = distance;
        for (; remaining > 0; remaining--) {
            boolean blocked = true;
            for (int i = GameCanvas.players.length - 1; i >= 0; i--) {
                if (GameCanvas.players[i].hp > 0 && mode == 3) {
                    int range;
                    if (GameCanvas.players[i].stateId == 0 && (stateId == 76 || stateId == 77)) {
                        range = 45;
                    } else {
                        range = 30;
                    }
                    if (Math.abs(GameCanvas.players[i].bonusPoints - bonusPoints) < range) {
                        blocked = false;
                    }
                }
            }
            if (blocked) {
                break;
            }
        }
        return remaining;
    }

	    public final void update() {
        // Nothing runs while BattleScreen is in state 0x13. An invisible fighter only updates its
        // effect particles and stun timer.
        if (BattleScreen.getInstance().getState() == 0x13) {
            return;
        }
        if (effect != null) {
            effect.updateParticles();
        }
        // This is the first of two countdowns per tick; state 0 counts stunTimer down again below.
        if (stunTimer > 0) {
            stunTimer--;
        }

        if (stunTimer < 0) {
            stunTimer = 0;
            isFast = false;
        }
        if (!isVisible) {
            return;
        }
        // Drains the red lost-health part by one percent of max hp per tick, so max hp 500 drains
        // 5 per tick. With max hp below 100 the step is 0, and the red part stays until the next
        // hit overwrites accumulator.
        if (accumulator > 0) {
            accumulator -= getMaxHp() / 100;
        }

        // Hits are taken only outside BattleScreen states 1 and 2, and each source also needs the
        // current frame to have layer-1 cells.
        if (BattleScreen.getInstance().getState() != 1 && BattleScreen.getInstance().getState() != 2) {
            boolean bodyHit = false;
            {
                if (isEnabled && isVisible
                        && CartoonSheet.getCellCount(sprite, frameIndex, frameElapsed, 1) != 0) {
                    // The jitter from ImageUtil.random(3) is subtracted here, making body hits
                    // slightly larger, while the slot, slash and hero-shot paths add it.
                    int jitter = ImageUtil.random(3);
                    for (int i = 0; i < GameCanvas.players.length; i++) {
                        if (GameCanvas.players[i].frameRectA != null && attackBox != null && ImageUtil.intersects(
                                attackBox[0], attackBox[1], attackBox[2], attackBox[3], GameCanvas.players[i].frameRectA[0],
                                GameCanvas.players[i].frameRectA[1], GameCanvas.players[i].frameRectA[2], GameCanvas.players[i].frameRectA[3])) {
                            // A player in actState 21 hits only the fighter it targets. A player
                            // in any other state hits whichever fighter its rectangle touches.
                            if (!(GameCanvas.players[i].actState == 21 && offsetY != GameCanvas.players[i].targetActorIdx)) {
                                bodyHit = true;
                                // While the battle has ended, each body hit moves the fighter up
                                // one pixel.
                                if (BattleScreen.battleEnded) {
                                    screenLimitY--;
                                }
                                // actState 8, hero mode 21 and actState 21 use the player's own
                                // calcHit or calcSkillHit; any other state uses the table below.
                                // The result is stored negated in frameTimer, which is later
                                // passed to changeHp.
                                if (GameCanvas.players[i].actState == 8) {
                                    isPaused = true;
                                    // Skill 0x13 against stateId 99 switches to the slowed frame
                                    // set for 20 ticks. State 0 brings back the normal frames when
                                    // the timer runs out.
                                    if (GameCanvas.players[i].getSkillId() == 0x13 && stateId == 99) {
                                        isFast = true;
                                        selectStateFrames();
                                        stunTimer = 20;
                                    }
                                    if (GameCanvas.players[i].holdingTarget
                                            && offsetY == BattleScreen.targetIndex) {
                                        BattleScreen.addRage(BattleScreen
                                                .getAttack((short) i), GameCanvas.hero.hp);
                                    }
                                    frameTimer = -GameCanvas.players[i].calcHit(
                                            GameCanvas.players[i].stepCount, GameCanvas.players[i].stateId, offsetY) - jitter;
                                } else if (GameCanvas.hero.getMode() == 21) {
                                    isPaused = true;
                                    if (GameCanvas.players[i].getSkillId() == 0x13 && stateId == 99) {
                                        isFast = true;
                                        selectStateFrames();
                                        stunTimer = 20;
                                    }
                                    if ((BattleScreen.skillQueued || BattleScreen.battleStarted)
                                            && offsetY == BattleScreen.targetIndex) {
                                        BattleScreen.addRage(BattleScreen.getAttack((short) 0), GameCanvas.hero.hp);
                                    }
                                    frameTimer = -GameCanvas.players[i].calcHit(
                                            GameCanvas.players[i].stepCount, GameCanvas.players[i].stateId, offsetY) - jitter;
                                } else if (GameCanvas.players[i].actState == 21) {
                                    if (BattleScreen.skillQueued
                                            || BattleScreen.battleStarted) {
                                        BattleScreen.addRage(BattleScreen
                                                .getSkillAttack((short) i), GameCanvas.hero.hp);
                                    }
                                    frameTimer = -GameCanvas.players[i].calcSkillHit(
                                            GameCanvas.players[i].stepCount, GameCanvas.players[i].stateId, offsetY) - jitter;
                                    // stateIds 76 and 77 take only the jitter from skills, or 9999
                                    // plus the jitter when BattleScreen.chosenSkill is 27.
                                    if (stateId == 76 || stateId == 77) {
                                    	if(BattleScreen.chosenSkill==27)
                                    		frameTimer=-9999-jitter;
                                    	else
                                        frameTimer = -jitter;
                                    }
                                } else {
                                    // Inline damage: a multiplier or bonus chosen by the player's
                                    // stateId and combo step, then defense, then a critical roll.
                                    // Example: stateId 0 with attack 50 gives 50*13/10 = 65 at
                                    // step 0 and (50<<3)/10 = 40 at step 1. stateId 1 at step 4
                                    // gives 58.
                                    short step = GameCanvas.players[i].stepCount;
                                    short type = GameCanvas.players[i].stateId;
                                    short target = offsetY;
                                    short attack = GameCanvas.players[i].calcAttack();
                                    int damage;
                                    switch (type) {
                                        case 0:
                                            switch (step) {
                                                case 0:
                                                    damage = attack * 13 / 10;
                                                    break;
                                                case 1:
                                                    damage = (attack << 3) / 10;
                                                    break;
                                                case 2:
                                                    damage = attack * 12 / 10;
                                                    break;
                                                case 3:
                                                    damage = attack;
                                                    break;
                                                case 4:
                                                    damage = attack * 12 / 10;
                                                    break;
                                                case 5:
                                                    damage = attack;
                                                    break;
                                                default:
                                                    damage = attack;
                                                    break;
                                            }
                                            break;
                                        case 1:
                                            switch (step) {
                                                case 0:
                                                    damage = attack + 3;
                                                    break;
                                                case 1:
                                                    damage = attack + 4;
                                                    break;
                                                case 2:
                                                    damage = attack + 5;
                                                    break;
                                                case 3:
                                                    damage = attack + 2;
                                                    break;
                                                case 4:
                                                    damage = attack + 8;
                                                    break;
                                                case 5:
                                                    damage = attack + 10;
                                                    break;
                                                default:
                                                    damage = attack;
                                                    break;
                                            }
                                            break;
                                        case 2:
                                        case 4:
                                            switch (step) {
                                                case 0:
                                                    damage = attack + 1;
                                                    break;
                                                case 1:
                                                    damage = attack + 4;
                                                    break;
                                                case 2:
                                                    damage = attack + 6;
                                                    break;
                                                default:
                                                    damage = attack;
                                                    break;
                                            }
                                            break;
                                        case 3:
                                        case 5:
                                            switch (step) {
                                                case 0:
                                                    damage = attack + 2;
                                                    break;
                                                case 1:
                                                    damage = attack + 5;
                                                    break;
                                                case 2:
                                                    damage = attack + 9;
                                                    break;
                                                default:
                                                    damage = attack;
                                                    break;
                                            }
                                            break;
                                        case 6:
                                            switch (step) {
                                                case 0:
                                                    damage = attack + 2;
                                                    break;
                                                case 1:
                                                    damage = attack + 5;
                                                    break;
                                                case 2:
                                                    damage = attack + 9;
                                                    break;
                                                default:
                                                    damage = attack;
                                                    break;
                                            }
                                            break;
                                        default:
                                            damage = attack;
                                            break;
                                    }

                                    // Defense comes from BattleScreen.actors at this fighter's
                                    // offsetY. Defense above 4000 is ignored when that actor is
                                    // fast.
                                    short defense = BattleScreen.actors[target].getDefense();
                                    short critScale = GameCanvas.players[i].calcCritScale();
                                    if (defense > 4000 && BattleScreen.actors[target].isFast) {
                                        defense = 0;
                                    }

                                    // A crit happens when the roll is below calcCritChance and
                                    // deals (damage - defense) * critScale / 10. For example,
                                    // damage 65, defense 20 and scale 15 give 45*15/10 = 67, while
                                    // a non-crit gives 45. scrollY records which kind was dealt,
                                    // which decides the number paint shows.
                                    int critRoll = ImageUtil.random(100);
                                    short result;
                                    if (critRoll < GameCanvas.players[i].calcCritChance()) {
                                        BattleScreen.doNothing((byte) 4);
                                        BattleScreen.actors[target].scrollY = 1;
                                        result = (short) ((damage - defense) * critScale / 10);
                                    } else {
                                        BattleScreen.actors[target].scrollY = 0;
                                        result = (short) (damage - defense);
                                    }
                                    // A result of 0 or less falls back to attack - defense, or
                                    // exactly 1 when defense is above 4000. The fallback also
                                    // clears the crit flag.
                                    if (result <= 0) {
                                        BattleScreen.actors[target].scrollY = 0;
                                        result = (short) (attack - defense);
                                        if (defense > 4000) {
                                            result = 1;
                                        }
                                    }
                                    frameTimer = -result;
                                }
                                // Only stateId-0 players update the battle's biggest hit. A
                                // stateId-0 player or one holding the target also extends the
                                // combo.
                                if (Math.abs(frameTimer) >= BattleScreen.getInstance().maxHit && GameCanvas.players[i].stateId == 0) {
                                    BattleScreen.getInstance().maxHit = Math.abs(frameTimer);

                                }
                                scrollX = 0;
                                if (GameCanvas.players[i].stateId == 0
                                        || GameCanvas.players[i].holdingTarget) {

                                    BattleScreen.getInstance().comboHits++;
                                    BattleScreen.shakeOffset = 0;
                                    if (BattleScreen.getInstance().comboHits >= BattleScreen.getInstance().maxCombo) {
                                        BattleScreen.getInstance().maxCombo = BattleScreen.getInstance().comboHits;
                                    }
                                    BattleScreen.getInstance().comboActive = true;
                                }
                                // Power gained by the hero: 60 per stateId-0 hit while
                                // skillHintOn, 10 on the first run, and otherwise by combo length.
                                // That is 4 below 10 hits, 8 from 10 to 19, and 16 from 20 on.
                                if (BattleScreen.skillHintOn) {
                                    if (GameCanvas.players[i].stateId == 0) {
                                        GameCanvas.hero.gainPower(60);
                                    }
                                } else if (BattleScreen.firstRun) {
                                    if (GameCanvas.players[i].stateId == 0) {
                                        GameCanvas.hero.gainPower(10);
                                    }
                                } else if (BattleScreen.getInstance().comboActive) {
			                        if (BattleScreen.getInstance().comboHits < 10) {
                                        GameCanvas.hero.gainPower(4);
                                    } else if (BattleScreen.getInstance().comboHits >= 10 && BattleScreen.getInstance().comboHits < 20) {

                                        GameCanvas.hero.gainPower(8);
                                    } else {
                                        GameCanvas.hero.gainPower(16);
	                                }
                                }
                                // Records the hit for paint. spriteWidth 0 restarts the crit
                                // number, and the next ring slot (idleMode, cycling 0 to 9) gets
                                // age 0 and, for a normal hit, the value. accumulator becomes the
                                // red part of the health bar.
                                spriteWidth = 0;
                                tileHistory[idleMode][0] = 0;
                                if (scrollY == 0) {
                                    tileHistory[idleMode][1] = (short) Math.abs(frameTimer);
                                }
                                idleMode++;
                                if (idleMode > 9) {
                                    idleMode = 0;
                                }
                                accumulator = Math.abs(frameTimer);
                                changeHp(frameTimer);
                                // Stops at the first player that hits, so at most one body hit is
                                // taken per tick.
                                break;
                            }
                        }
                    }
                }
            }
            // Each hit source switches to state 6 on its own, so several sources in one tick call
            // setState(6) more than once.
            if (bodyHit) {
                setState((byte) 6);
            }
            boolean slotHit = false;
            {
                if (isEnabled
                        && CartoonSheet.getCellCount(sprite, frameIndex, frameElapsed, 1) != 0) {
                    int jitter = ImageUtil.random(3);
                    slotCheck:
                    for (int i = 0; i < GameCanvas.players.length; i++) {
                        for (int j = 0; j < GameCanvas.players[i].slots.length; j++) {
                            // A player's slots count only while that player's skillEffect is 2, 3,
                            // 5 or 7 and the slot is active. The fighter must also be that
                            // player's target, unless the player has stateId 0.
                            if ((GameCanvas.players[i].skillEffect == 2
                                    || GameCanvas.players[i].skillEffect == 3
                                    || GameCanvas.players[i].skillEffect == 5 || GameCanvas.players[i].skillEffect == 7)
                                    && GameCanvas.players[i].slots[j].active) {
                                if (GameCanvas.players[i].slots[j].hitBox != null
                                        && attackBox != null && ImageUtil.intersects(attackBox[0],
                                                attackBox[1], attackBox[2], attackBox[3], GameCanvas.players[i].slots[j].hitBox[0],
                                                GameCanvas.players[i].slots[j].hitBox[1], GameCanvas.players[i].slots[j].hitBox[2],
                                                GameCanvas.players[i].slots[j].hitBox[3])) {
                                    if (offsetY == GameCanvas.players[i].targetActorIdx
                                            || GameCanvas.players[i].stateId == 0) {
                                        isPaused = true;
                                        slotHit = true;
                                        // actState 23 uses calcSkillHit and always adds rage.
                                        // Other states use calcHit and add rage only when holding
                                        // the target. Power gain on this path is halved: 2, 4 or 8
                                        // by combo length.
                                        if (GameCanvas.players[i].actState == 23) {
                                            BattleScreen.addRage(BattleScreen.getSkillAttack(
                                                    (short) i), GameCanvas.hero.hp);
                                            frameTimer = -GameCanvas.players[i].calcSkillHit(
                                                    GameCanvas.players[i].stepCount, GameCanvas.players[i].stateId, offsetY) + jitter;
	                                    } else {
	                                        if (GameCanvas.players[i].holdingTarget) {
	                                            BattleScreen.addRage(BattleScreen.getAttack(
	                                                    (short) i), GameCanvas.hero.hp);
                                            }
                                            frameTimer = -GameCanvas.players[i].calcHit(
                                                    GameCanvas.players[i].stepCount, GameCanvas.players[i].stateId, offsetY) + jitter;
                                        }
                                        if (Math.abs(frameTimer) >= BattleScreen.getInstance().maxHit
                                                && GameCanvas.players[i].stateId == 0) {
                                            BattleScreen.getInstance().maxHit = Math.abs(frameTimer);
                                        }
                                        scrollX = 0;
                                        if (GameCanvas.players[i].stateId == 0
                                                || GameCanvas.players[i].holdingTarget) {


                                            BattleScreen.getInstance().comboHits++;
                                            if (BattleScreen.getInstance().comboHits >= BattleScreen.getInstance().maxCombo) {
                                                BattleScreen.getInstance().maxCombo = BattleScreen.getInstance().comboHits;
                                            }
                                            BattleScreen.getInstance().comboActive = true;
                                        }
                                        if (BattleScreen.getInstance().comboActive) {
                                            if (BattleScreen.getInstance().comboHits < 10) {
                                                GameCanvas.hero.gainPower(2);
                                            } else if (BattleScreen.getInstance().comboHits >= 10 && BattleScreen.getInstance().comboHits < 20) {
                                                GameCanvas.hero.gainPower(4);
                                            } else {
                                                GameCanvas.hero.gainPower(8);
                                            }
                                        }

                                        spriteWidth = 0;
                                        tileHistory[idleMode][0] = 0;
                                        tileHistory[idleMode][1] = (short) Math.abs(frameTimer);
                                        idleMode++;
                                        if (idleMode > 9) {
                                            idleMode = 0;
                                        }
                                        accumulator = Math.abs(frameTimer);
                                        changeHp(frameTimer);
                                        // Leaves both loops after the first slot hit.
                                        break slotCheck;
                                    }
                                }
                            }
                        }
	                }
                }
	        }
            if (slotHit) {
                setState((byte) 6);
            }
            {
                boolean slashHit = false;
                if (isEnabled
                        && CartoonSheet.getCellCount(sprite, frameIndex, frameElapsed, 1) != 0) {
                    int jitter = ImageUtil.random(3);
                    projectileCheck:
                    for (int i = 0; i < GameCanvas.players.length; i++) {
                        for (int j = 0; j < GameCanvas.players[i].slashEffects.length; j++) {
                            // Slash effects count only while skillEffect is 8 and the fighter is
                            // the player's target. They change hp and the floating numbers but not
                            // the combo, maxHit or power.
                            if (GameCanvas.players[i].skillEffect == 8
                                    && GameCanvas.players[i].slashEffects[j].active) {
                                if (GameCanvas.players[i].slashEffects[j].hitBox != null
                                        && attackBox != null && ImageUtil.intersects(attackBox[0],
                                                attackBox[1], attackBox[2], attackBox[3], GameCanvas.players[i].slashEffects[j].hitBox[0],
                                                GameCanvas.players[i].slashEffects[j].hitBox[1], GameCanvas.players[i].slashEffects[j].hitBox[2],
                                                GameCanvas.players[i].slashEffects[j].hitBox[3])) {
                                    if (offsetY == GameCanvas.players[i].targetActorIdx) {
                                        isPaused = true;
                                        slashHit = true;
                                        if (GameCanvas.players[i].holdingTarget) {
                                            BattleScreen.addRage(BattleScreen
                                                    .getAttack((short) i), GameCanvas.hero.hp);
                                        }
                                        frameTimer = -GameCanvas.players[i].calcHit(
                                                GameCanvas.players[i].stepCount, GameCanvas.players[i].stateId, offsetY) + jitter;
                                        scrollX = 0;
                                        spriteWidth = 0;
                                        tileHistory[idleMode][0] = 0;
                                        tileHistory[idleMode][1] = (short) Math.abs(frameTimer);
                                        idleMode++;
                                        if (idleMode > 9) {
                                            idleMode = 0;
                                        }
                                        accumulator = Math.abs(frameTimer);
                                        changeHp(frameTimer);
                                        break projectileCheck;
                                    }
                                }
                            }
                        }
                    }
                }
                if (slashHit) {
                    setState((byte) 6);
                }
            }
            // Hero shots: slot 0 counts while skillEffect is 2, and each hit effect counts while
            // skillEffect is 6. hitByProjectile applies the damage itself, so each effect that
            // hits costs hp separately.
            if (GameCanvas.hero.skillEffect == 2
                    && hitByProjectile(GameCanvas.hero.slots[0], false)) {
                setState((byte) 6);
            }

            if (GameCanvas.hero.skillEffect == 6) {
                for (int i = 0; i < GameCanvas.hero.hitEffects.length; i++) {
                    if (hitByProjectile(GameCanvas.hero.hitEffects[i], true)) {
                        setState((byte) 6);
                    }
                }
            }

            // No new action is chosen in BattleScreen states 0x10, 0xe, 18 and 17. The same holds
            // before BattleScreen.finished is set, while the fighter is paused, and while the hero
            // is in mode 0xd.
            if (BattleScreen.getInstance().getState() == 0x10 || BattleScreen.getInstance().getState() == 0xe
                    || BattleScreen.getInstance().getState() == 18 || BattleScreen.getInstance().getState() == 17) {
            } else if (BattleScreen.finished && !isPaused && GameCanvas.hero.getMode() != 0xd) {
                if (state != 1 && state != 3 && !pending) {
                    idleCounter++;
                }
                // Once the wait reaches column 13, the current target with column 17 at 0
                // advances. A positive column 17 rolls ImageUtil.random(100) against column 18 to
                // pick either the skill (state 9) or an advance, and a negative one goes to state
                // 10. A fighter that is not the target and has column 17 at 0 just restarts the
                // wait.
                if (idleCounter >= DataTables.enemyPro[findRow(stateId)][13]) {
                    idleCounter = 0;
                    if (offsetY == BattleScreen.targetIndex && getMoveRangeOrDefault() == 0) {
                        setState((byte) 1);
                    }
                    if (getMoveRangeOrDefault() > 0) {
                        if (ImageUtil.random(100) < DataTables.enemyPro[findRow(stateId)][18]) {
                            setState((byte) 9);
                        } else {
                            setState((byte) 1);
                        }
                    } else if (getMoveRangeOrDefault() < 0) {
                        setState((byte) 10);
                    }
                }
            }
	        // Per-state work. States 0, 1 and 3 check for defeat first and save the position
	        // before moving to state 7.
	        switch (state) {
	            case 0:
                    if (hp <= 0 && isEnabled) {
                        saveLastPosition();
                        setState((byte) 7);
                    }
	                // This second countdown means stunTimer runs down twice per tick while in
	                // state 0.
	                if (stunTimer > 0) {
	                    stunTimer--;
	                }
                    // When the slowed frame set runs out during state 0, the normal frames and
                    // mode 4 are restored.
                    if (isFast) {
                        if (stunTimer < 1) {
                            stunTimer = 0;
                            isFast = false;
                            selectStateFrames();
                            setMode((byte) 4);
                            selectAnimationFrame();
                        }
                    }
	                break;
                case 1:
	                if (hp <= 0 && isEnabled) {
                        saveLastPosition();
                        setState((byte) 7);
                        break;
                    }
                    // inRange may itself switch to state 4 first, and a true result then overrides
                    // that with state 3.
                    if (inRange()) {
                        setState((byte) 3);
                    }
	                break;
                case 3:
                    if (hp <= 0 && isEnabled) {
                        saveLastPosition();
                        setState((byte) 7);
                        break;
                    }
                    // Refreshed on every tick of the attack, so state 8 measures its 72 pixels
                    // from where the attack ended.
                    startX = bonusPoints;
                    if (isFrameDone()) {
                        // With column 17 above 0, each finished animation steps through extra
                        // frames chosen by stateId until moveCount reaches getMaxMove, and then
                        // the after-attack mode decides. For 62 and 63, frameWalkA climbs past 9,
                        // returns to 7 and counts one move, and 71 does the same between 8 and 10.
                        // The stateIds listed first count a move on every finished animation.
                        if (DataTables.enemyPro[findRow(stateId)][17] > 0) {
                            if (moveCount < getMaxMove()) {
                                stepCount++;
                                switch (stateId) {
                                    case 60:
                                    case 61:
                                    case 69:
                                    case 70:
                                    case 77:
                                    case 76:
                                            setFrame(frameWalkA);
                                            moveCount++;

                                            break;
                                    case 62:
                                            frameWalkA++;
                                            setFrame(frameWalkA);
                                            if (frameWalkA > 9) {
                                                frameWalkA = 7;
                                                moveCount++;
                                                stepCount = 0;
                                        }
	                                    break;
	                                case 63:
                                            frameWalkA++;
                                            setFrame(frameWalkA);
                                            if (frameWalkA > 9) {
                                                frameWalkA = 7;
                                                moveCount++;
                                                stepCount = 0;
                                        }
	                                    break;
	                                case 71:
                                            frameWalkA++;
                                            setFrame(frameWalkA);
                                            if (frameWalkA > 10) {
                                                frameWalkA = 8;
                                                moveCount++;
                                                stepCount = 0;
                                        }
	                                    break;
                                    default:
                                        break;
                                }
                            } else {
                                actAfterAttack(getAfterAttackMode());
	                        }
                        } else {
                            // Otherwise the attack animation simply repeats. With getMaxMove 2,
                            // moveCount goes from 1 to 2 and then 3, so actAfterAttack runs after
                            // the second loop.
                            moveCount++;
                            if (moveCount > getMaxMove()) {
                                actAfterAttack(getAfterAttackMode());
	                        }
                        }
	                }
	                break;
	            case 4:
                    boolean reached = false;
	                {
                        // Arrival at limitX ends the retreat in state 0.
                        if (bonusPoints >= limitX) {
                            bonusPoints = limitX;
                            reached = true;
	                    }
	                }
                    if (reached) {
                        setState((byte) 0);
	                }
	                break;
	            case 5:
                    // Waits for the animation to finish, except once the battle has ended.
                    if (!BattleScreen.battleEnded) {
                        if (isFrameDone()) {
                            setState((byte) 4);
	                    }
	                }
	                break;
	            case 6:
                    // Each hit effect is switched off once its own animation has finished.
                    if (posA.isFinished()) {
                        posA.active = false;
	                }
                    if (posB.isFinished()) {
                        posB.active = false;
	                }
                    if (posC.isFinished()) {
                        posC.active = false;
	                }
                    // Each hit resets scrollX to 0, so the fighter stays in state 6 for at least
                    // seven ticks before choosing again. Once the frame is done and the battle has
                    // not ended, the fighter is not paused and rage is not full, a living fighter
                    // picks its next state and a defeated one goes to state 7.
                    if (scrollX++ > 5) {
                        if (isFrameDone()) {
                            if (!BattleScreen.battleEnded && !isPaused && !BattleScreen.rageFull) {
                                if (hp > 0) {
                                    scrollX = 0;
                                    // When hit while retreating, ImageUtil.random(100) < 50 picks
                                    // state 5; otherwise the retreat in state 4 resumes. Outside
                                    // that case, after-attack mode 1 idles, a fighter away from
                                    // limitX retreats, and one already there idles.
                                    if (previousState == 4) {
                                        if (ImageUtil.random(100) < 50) {
                                            setState((byte) 5);
                                            break;
                                        }
                                        setState((byte) 4);
                                        break;
                                    }
                                    if (getAfterAttackMode() == 1) {
                                        setState((byte) 0);
                                        break;
                                    }
                                    if (bonusPoints != limitX) {
                                        setState((byte) 4);
                                        break;
                                    }
                                    setState((byte) 0);
                                    break;
                                }
                                saveLastPosition();
                                setState((byte) 7);
                                skill.setAnimation((short) 0);
                            }
                            break;
                        }
                        // Runs while the frame is not yet done, so defeat is still caught without
                        // waiting for the animation.
                        if (hp <= 0) {
                            scrollX = 0;
                            saveLastPosition();
                            setState((byte) 7);
                            skill.setAnimation((short) 0);
                        }
                    }
                    break;
                case 7:
                    if (skill.isFinished()) {
                        skill.active = false;
                    }
                    break;
                case 8:
                    {
                        boolean arrived;
                        // Stops 72 pixels right of startX or at limitX, whichever comes first;
                        // with startX 100 and limitX 200 that is 172.
                        if (bonusPoints >= startX + 72) {
                            bonusPoints = startX + 72;
                            arrived = true;
                        } else if (bonusPoints >= limitX) {
                            bonusPoints = limitX;
                            arrived = true;
                        } else {
                            arrived = false;
                        }
                        if (arrived) {
                            setState((byte) 0);
                        }
                        break;
                    }
                case 9:
                    // Wind-up by skill group. Groups 9 and 10 wait for the skill delay and nine
                    // aura paints, play mode 6 once, then start the volley in state 14. Group 13
                    // plays mode 6, holds mode 23 and enters state 12 once the delay and aura
                    // allow. Other groups go to state 12 as soon as the delay and aura allow.
                    switch (getGroup()) {
                        case 9:
                        case 10:
                            switch (castStep) {
                                case 0:
                                    restTimer = 4;
                                    if (tickDelay(getSkillDelay()) && score > 8) {
                                        score = 0;
                                        setMode((byte) 6);
                                        selectAnimationFrame();
                                        castStep = 1;
                                    }
                                    break;
                                case 1:
                                    if (isFrameDone()) {
                                        setMode((byte) 4);
                                        selectAnimationFrame();
                                        pending = true;
                                        castStep = 0;
                                        setState((byte) 14);
                                    }
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 13:
                            switch (castStep) {
                                case 0:
                                    setMode((byte) 6);
                                    selectAnimationFrame();
                                    castStep = 1;
                                    break;
                                case 1:
                                    if (isFrameDone()) {
                                        setMode((byte) 23);
                                        selectAnimationFrame();
                                    }
                                    if (tickDelay(getSkillDelay()) && score > 8) {
                                        score = 0;
                                        pending = true;
                                        castStep = 0;
                                        setState((byte) 12);
                                    }
                                    break;
                                default:
                                    break;
                            }
                            break;
                        default:
                            if (tickDelay(getSkillDelay()) && score > 8) {
                                score = 0;
                                pending = true;
                                setState((byte) 12);
                            }
                            break;
                    }
                    break;
                case 10:
                    if (isFrameDone()) {
                        setState((byte) 0);
                    }
                    break;
                case 11:
                    // Steps through the special attack frames once per finished animation, using
                    // frameJumpB for stateId 71 and frameWalkC otherwise. After passing the last
                    // frame (5 for 60 and 61, 13 for 62, 14 for 71), the counter is set back,
                    // every player is unpaused, and the fighter retreats in state 4.
                    if (isFrameDone()) {
                        stepCount++;
                        if (stateId != 71) {
                            setFrame(++frameWalkC);
                        } else {
                            setFrame(++frameJumpB);
                        }
                        switch (stateId) {
                            case 60:
                            case 61:
                                if (frameWalkC > 5) {
                                    stepCount = 0;
                                    frameWalkC = 5;
                                    for (int i = 0; i < GameCanvas.players.length; i++) {
                                        GameCanvas.players[i].isPaused = false;
                                    }
                                    setState((byte) 4);
                                }
                                break;
                            case 62:
                                if (frameWalkC > 13) {
                                    stepCount = 0;
                                    frameWalkC = 11;
                                    for (int i = 0; i < GameCanvas.players.length; i++) {
                                        GameCanvas.players[i].isPaused = false;
                                    }
                                    setState((byte) 4);
                                }
                                break;
                            case 71:
                                if (frameJumpB > 14) {
                                    stepCount = 0;
                                    frameJumpB = 12;
                                    for (int i = 0; i < GameCanvas.players.length; i++) {
                                        GameCanvas.players[i].isPaused = false;
                                    }
                                    setState((byte) 4);
                                }
                                break;
                            default:
                                break;
                        }
                    }
                    break;
                case 12:
                    // Groups 11, 15 and 16 walk until inRange succeeds, then play mode 6 (mode 20
                    // for stateId 71) through state 11. Group 13 waits for its animation, then
                    // plays mode 24 in state 13.
                    switch (getGroup()) {
                        case 11:
                        case 15:
                        case 16:
                            if (inRange()) {
                                if (stateId != 71) {
                                    setMode((byte) 6);
                                } else {
                                    setMode((byte) 20);
                                }
                                selectAnimationFrame();
                                restTimer = 4;
                                setState((byte) 11);
                            }
                            break;
                        case 13:
                            if (isFrameDone()) {
                                setMode((byte) 24);
                                selectAnimationFrame();
                                restTimer = 4;
                                setState((byte) 13);
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case 13:
                    if (isFrameDone()) {
                        switch (getGroup()) {
                            case 13:
                                // Group 13 launches slots[0] from the fighter's feet toward a
                                // target picked by getTargetMode, and animState 2 then moves it.
                                slots[0].active = true;
                                targetIndex = (byte) pickTarget(getTargetMode());
                                slots[0].posX = bonusPoints;
                                slots[0].posY = screenLimitY;
                                setAnimState((byte) 2);
                                break;
                            default:
                                break;
                        }
                        castStep = 0;
                        setState((byte) 0);
                    }
                    break;
                case 14:
                    // Keeps animState at 3 for the whole volley; setAnimState prepares nothing for
                    // this value.
                    setAnimState((byte) 3);
                    break;
                default:
                    break;
            }
        }
        // Runs after the state logic, whatever the current state is.
        switch (animState) {
            case 2:
                switch (phase) {
                    case 0:
                        // Moves 30 pixels left per tick until the shot is at or past the target's
                        // x. From 250 toward 100 that is 220, 190, 160, 130 and 100, five ticks,
                        // and one more tick then clears animState.
                        slots[0].posX -= 30;
                        if (slots[0].posX <= GameCanvas.players[targetIndex].bonusPoints) {
                            slots[0].active = false;
                            phase = 1;
                        }
                        break;
                    case 1:
                        phase = 0;
                        setAnimState((byte) 0);
                        break;
                    default:
                        break;
                }
                break;
            case 3:
                // A shot ends once its posY passes the target's y. The volley ends when more than
                // 7 ticks have passed and the last shot is inactive, which unpauses all players
                // and returns the fighter to state 0.
                shotCount++;
                for (int i = 0; i < projectiles.length; i++) {
                    if (projectiles[i].posY > GameCanvas.players[targetIndex].screenLimitY) {
                        projectiles[i].active = false;
                        projectiles[i].posY = 0;
                    }
                }
                if (shotCount > 7 && !projectiles[5].active) {
                    for (int i = 0; i < GameCanvas.players.length; i++) {
                        GameCanvas.players[i].isPaused = false;
                    }
                    resetProjectiles();
                    setState((byte) 0);
                    setAnimState((byte) 0);
                }
                break;
            default:
                break;
        }
        // Movement by mode: modes 4 and 5 stand still, mode 7 stores the screen position paint
        // uses for damage numbers, and mode 15 walks with column 12 as the step size.
        switch (getMode()) {
            case 4:
                return;
            case 5:
                return;
            case 7:
                frameRow = (short) (bonusPoints - FireBackground.getInstance().scrollX);
                frameCol = (short) screenLimitY;
                break;
            case 15:
                moveStep = (byte) DataTables.enemyPro[findRow(stateId)][12];
                switch (direction) {
                    case 1:
                        {
                            short step;
                            // Right steps are capped at limitX, so moveStep 6 with x 197 and limit
                            // 200 gives a step of 3.
                            if (moveStep <= limitX - bonusPoints) {
                                step = moveStep;
                            } else {
                                step = (short) (limitX - bonusPoints);
                            }
                            bonusPoints += step;
                            break;
                        }
                    case 3:
                        {
                            // scanDistance in mode 3 returns either the full step or nothing, so
                            // the fighter never stops partway. With no players the full step is
                            // taken, x is floored at 0, and delta[1] stays 0 so y does not change.
                            short dx = (short) -moveStep;
                            // stops short of living players in the way
                            short[] delta = {0, 0};
                            if (GameCanvas.players.length > 0) {
                                if (dx > 0) {
                                    delta[0] = scanDistance(dx, (byte) 1);
                                } else if (dx < 0) {
                                    delta[0] = (short) -scanDistance((short) -dx, (byte) 3);
                                }
                            } else {
                                delta[0] = dx;
                                delta[1] = 0;
                            }
                            bonusPoints += delta[0];
                            if (bonusPoints < 0) {
                                bonusPoints = 0;
                            }
                            screenLimitY += delta[1];
                            break;
                        }
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Tests one hero effect against attackBox and applies the hero's damage if it hits.
     * needsStrength rejects effects still on animation 0. A touch pauses the fighter even when it
     * is not the aimed target, but only the BattleScreen target or the hero's target takes the
     * damage, rage, combo and power.
     */
    private boolean hitByProjectile(AnimationPlayer shot, boolean needsStrength) {
        if (!isEnabled) {
            return false;
        }
        if (shot.animIndex == 0 && needsStrength) {
            return false;
        }
        if (!shot.active) {
            return false;
        }
        if (CartoonSheet.getCellCount(sprite, frameIndex, frameElapsed, 1) == 0) {
            return false;
        }
        if (shot.hitBox == null) {
            return false;
        }
        int jitter = ImageUtil.random(3);
        if (ImageUtil.intersects(attackBox[0], attackBox[1], attackBox[2], attackBox[3], shot.hitBox[0], shot.hitBox[1], shot.hitBox[2], shot.hitBox[3])) {
            isPaused = true;
            if (offsetY != BattleScreen.targetIndex && offsetY != GameCanvas.hero.targetActorIdx) {
                return false;
            }
            BattleScreen.addRage(BattleScreen.getAttack((short) 0), GameCanvas.hero.hp);
            frameTimer = -GameCanvas.hero.calcHit(GameCanvas.hero.stepCount, GameCanvas.hero.stateId, offsetY) + jitter;
            if (Math.abs(frameTimer) >= BattleScreen.getInstance().maxHit && GameCanvas.hero.stateId == 0) {
                BattleScreen.getInstance().maxHit = Math.abs(frameTimer);
            }
            scrollX = 0;
            if (GameCanvas.hero.stateId == 0 || GameCanvas.hero.holdingTarget) {
                BattleScreen.getInstance().comboHits++;
                if (BattleScreen.getInstance().comboHits >= BattleScreen.getInstance().maxCombo) {
                    BattleScreen.getInstance().maxCombo = BattleScreen.getInstance().comboHits;
                }
                BattleScreen.getInstance().comboActive = true;
            }
            if (BattleScreen.getInstance().comboActive) {
                if (BattleScreen.getInstance().comboHits < 10) {
                    GameCanvas.hero.gainPower(2);
                } else if (BattleScreen.getInstance().comboHits >= 10 && BattleScreen.getInstance().comboHits < 20) {
                    GameCanvas.hero.gainPower(4);
                } else {
                    GameCanvas.hero.gainPower(8);
                }
            }
            // stateIds 76 and 77 lose just 1 point to these shots, after the combo and maxHit
            // bookkeeping has used the full value.
            if (stateId == 76 || stateId == 77) {
                frameTimer = -1;
            }
            spriteWidth = 0;
            tileHistory[idleMode][0] = 0;
            tileHistory[idleMode][1] = (short) Math.abs(frameTimer);
            idleMode++;
            if (idleMode > 9) {
                idleMode = 0;
            }
            accumulator = Math.abs(frameTimer);
            changeHp(frameTimer);
            // Returning true lets update switch the fighter to state 6.
            return true;
        }
        return false;
    }

    /**
     * Maps column 11 to the next state. 0 retreats, 1 idles, 2 backs off through state 8, 3 idles
     * above half health and otherwise retreats, and 4 backs off above half health and otherwise
     * retreats. With max hp 300, hp 151 counts as above half and 150 does not. moveCount is reset
     * to 1 whatever the mode.
     */
    private void actAfterAttack(byte action) {
        switch (action) {
            case 0:
                setState((byte) 4);
                break;
            case 1:
                pixelRow = -1;
                setState((byte) 0);
                break;
            case 2:
                stepCount = 0;
                setState((byte) 8);
                break;
            case 3:
                if (hp > getMaxHp() >> 1) {
                    pixelRow = -1;
                    setState((byte) 0);
                    break;
                }
                setState((byte) 4);
                break;
            case 4:
                if (hp > getMaxHp() >> 1) {
                    setState((byte) 8);
                    break;
                }
                setState((byte) 4);
                break;
            default:
                break;
        }
        moveCount = 1;
    }

    // Picks a random living player, or the living player furthest to the left.
    private short pickTarget(short mode) {
        short target;
        // Modes above 1 start at a random index and walk down, wrapping to the end, until they
        // find a living player, so at least one must be alive. Modes 1 and below take the living
        // player with the smallest x, with the earlier index winning ties, or -1 if none is alive.
        if (mode > 1) {
            int index = ImageUtil.random(GameCanvas.players.length);
            while (GameCanvas.players[index].hp <= 0) {
                if (--index < 0) {
                    index = GameCanvas.players.length - 1;
                }
            }
            target = (short) index;
        } else {
            target = -1;
            int minX = -1;
            for (short i = 0; i < GameCanvas.players.length; i++) {
                int x = GameCanvas.players[i].bonusPoints;
                if (GameCanvas.players[i].hp > 0) {
                    if (minX == -1) {
                        minX = x;
                        target = i;
                    } else if (minX > x) {
                        minX = x;
                        target = i;
                    }
                }
            }
        }
        return target;
    }

    /**
     * True when a living player stands at or left of this fighter and bonusPoints - 10 - player x
     * is within attackRange. At x 200, a player at 165 gives 25, inside 28, while one at 160 gives
     * 30, outside unless the 45 reach applies. If no player of any hp stands strictly to the left,
     * this also switches the fighter to state 4.
     */
    private boolean inRange() {
        for (int i = 0; i < GameCanvas.players.length; i++) {
            if (GameCanvas.players[i].hp > 0 && GameCanvas.players[i].bonusPoints <= bonusPoints) {
                boolean noneAhead = true;
                for (int j = 0; j < GameCanvas.players.length; j++) {
                    if (GameCanvas.players[j].bonusPoints < bonusPoints) {
                        noneAhead = false;
                        break;
                    }
                }
                if (noneAhead) {
                    setState((byte) 4);
                }
                if (GameCanvas.players[i].stateId == 0 && (stateId == 76 || stateId == 77)) {
                    attackRange = 45;
                } else {
                    attackRange = 28;
                }
                if (bonusPoints - 10 - GameCanvas.players[i].bonusPoints <= attackRange) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Stats scale with level from the enemy row. Attack is column 3 * level + column 4, so 4, 10
     * and level 5 give 30. getDefense uses columns 5 and 6 and getMaxHp columns 1 and 2 in the
     * same way.
     */
    public final short getAttackPower() {
        return (short) (DataTables.enemyPro[findRow(stateId)][3] * level + DataTables.enemyPro[findRow(stateId)][4]);
    }

    public final short getDefense() {
        return (short) (DataTables.enemyPro[findRow(stateId)][5] * level + DataTables.enemyPro[findRow(stateId)][6]);
    }

    /**
     * Column 11, read by actAfterAttack and by state 6.
     */
    private byte getAfterAttackMode() {
        return (byte) DataTables.enemyPro[findRow(stateId)][11];
    }

    /**
     * Damage arrives as a negative amount, and hp is clamped between 0 and max hp.
     */
    private void changeHp(int amount) {
        hp += amount;
        if (hp < 0) {
            hp = 0;
        }
        if (hp >= getMaxHp()) {
            hp = getMaxHp();
        }
    }

    public final int getMaxHp() {
        return DataTables.enemyPro[findRow(stateId)][1] * level + DataTables.enemyPro[findRow(stateId)][2];
    }

    /**
     * Column 10, passed to pickTarget: values above 1 pick a random player, others pick the
     * leftmost.
     */
    private short getTargetMode() {
        return DataTables.enemyPro[findRow(stateId)][10];
    }

    /**
     * Damage this fighter deals to player index: attack times column 1 of its skill row as a
     * percent, minus the player's armor, plus ImageUtil.random(4). Attack 60, skill power 150,
     * armor 40 and a roll of 2 give 90 - 40 + 2 = 52. With group -1 the power is 0, so only roll
     * minus armor remains. Results of 0 or less become 1, and the first run replaces everything
     * with 30 + ImageUtil.random(10). The player's pendingHit is cleared.
     */
    public final short calcDamage(short srcType, short srcStep, int index) {
        short skillPower = 0;
        if (getGroup() != -1) {
            skillPower = DataTables.skillStats[findSkillRow(getGroup())][1];
        }
        short attack = getAttackPower();
        short armor = GameCanvas.players[index].calcArmor();
        GameCanvas.players[index].pendingHit = 0;
        int roll = ImageUtil.random(4);
        short damage;
        if ((damage = (short) (attack * skillPower / 100 - armor + roll)) <= 0) {
            damage = 1;
        }
        if (BattleScreen.firstRun) {
            damage = (short) (30 + ImageUtil.random(10));
        }
        return damage;
    }

    /**
     * Draws a fixed 52-by-6 box whose fill, when enabled, is five coloured lines hp * 49 / maxHp
     * pixels long; hp 50 of 100 gives 24. The stat bar 10 pixels above, shifted 24 to the right,
     * uses this fighter's own hp and max hp rather than the arguments.
     */
    public final void drawHealthBar(Graphics g, int x, int y, int width, int height, int hp, int maxHp) {
        g.setColor(3755340);
        g.fillRect(x, y, 52, 6);
        g.setColor(0);
        g.drawRect(x, y, 51, 6);
        int fill = hp * 49 / maxHp;
        if (isEnabled) {
            g.setColor(873217);
            g.drawLine(x + 1, y + 1, x + 1 + fill, y + 1);
            g.setColor(1882372);
            g.drawLine(x + 1, y + 2, x + 1 + fill, y + 2);
            g.setColor(1703692);
            g.drawLine(x + 1, y + 3, x + 1 + fill, y + 3);
            g.setColor(1882372);
            g.drawLine(x + 1, y + 4, x + 1 + fill, y + 4);
            g.setColor(873217);
            g.drawLine(x + 1, y + 5, x + 1 + fill, y + 5);
        }
        BattleScreen.drawStatBar(g, x - 2 + 26, y - 10, this.hp, getMaxHp());
    }

    /**
     * Column 16 of the enemy row; stateId 71 gets one extra move.
     */
    private short getMaxMove() {
        short max = DataTables.enemyPro[findRow(stateId)][16];
        if (stateId == 71) {
            max++;
        }
        return max;
    }

    /**
     * Column 19 of the enemy row, the skill group used by setState, update and the skill lookups.
     */
    private short getGroup() {
        return DataTables.enemyPro[findRow(stateId)][19];
    }

    /**
     * Column 5 of the skill row when the group is above 0, else 0, which tickDelay treats as
     * firing on every call.
     */
    private short getSkillDelay() {
        short delay = 0;
        if (getGroup() > 0) {
            delay = DataTables.skillStats[findSkillRow(getGroup())][5];
        }
        return delay;
    }

    // Returns true once the delay has elapsed; a negative delay fires at once.
    private boolean tickDelay(short delay) {
        // This path also sets pixelRow to 1.
        if (delay < 0) {
            pixelRow = 1;
            return true;
        }
        // castTicks counts the calls. A delay of 2 fires on the third call (counts 0, 1, 2) and
        // restarts, and a delay of 0 fires on every call.
        if (castTicks++ >= delay) {
            castTicks = 0;
            return true;
        }
        return false;
    }

    /**
     * The last matching row wins, and -1 comes back when no row has this id in column 0.
     */
    private static short findSkillRow(short id) {
        short row = -1;
        for (short i = 0; i < DataTables.skillStats.length; i++) {
            if (DataTables.skillStats[i][0] == id) {
                row = i;
            }
        }
        return row;
    }

    /**
     * Only animState 2 prepares anything, by loading animation data 10 into slots[0].
     */
    private void setAnimState(byte newAnimState) {
        this.animState = newAnimState;
        switch (newAnimState) {
            case 1:
                return;
            case 2:
                slots[0].setAnimationData(10);
                break;
            default:
                break;
        }
    }

    public final byte getAnimState() {
        return animState;
    }

    /**
     * Fixed display names for enemy ids. 69 and 76 share one, as do 70 and 77, and ids without a
     * case keep the initial value.
     */
    public static String getName(short id) {
        String name = "";
        switch (id) {
            case 51:
                name = "\u91ce\u72fc";
                break;
            case 53:
                name = "\u68d5\u7329\u7329";
                break;
            case 57:
                name = "\u5c71\u8d3c";
                break;
            case 59:
                name = "\u96ea\u5c71\u5f1f\u5b50";
                break;
            case 62:
                name = "\u767d\u4e07\u5251";
                break;
            case 63:
                name = "\u4e01\u4e0d\u4e09";
                break;
            case 67:
                name = "\u51b0\u5f1f\u5b50";
                break;
            case 68:
                name = "\u706b\u5f1f\u5b50";
                break;
            case 69:
            case 76:
                name = "\u9f99\u5c9b\u4e3b";
                break;
            case 70:
            case 77:
                name = "\u6728\u5c9b\u4e3b";
                break;
            case 71:
                name = "\u767d\u81ea\u5728";
                break;
            case 72:
                name = "\u6210\u81ea\u5b66";
                break;
            case 73:
                name = "\u9f50\u81ea\u52c9";
                break;
            case 74:
                name = "\u6881\u81ea\u8fdb";
                break;
            case 75:
                name = "\u5ed6\u81ea\u783a";
                break;
            case 78:
                name = "\u9f99\u624b\u4e0b";
                break;
            case 79:
                name = "\u6728\u624b\u4e0b";
                break;
            default:
                break;
        }
        return name;
    }

    /**
     * Called before every switch to state 7, so lastPosition holds where the fighter's hp ran out.
     */
    private void saveLastPosition() {
        lastPosition.posX = bonusPoints;
        lastPosition.posY = screenLimitY;
    }

    /**
     * Returns every shot to animation data 19 at 0,0, inactive and without a hit box, so no box
     * from the last volley is left for hit tests.
     */
    public final void resetProjectiles() {
        shotCount = 0;
        for (int i = 0; i < projectiles.length; i++) {
            projectiles[i].setAnimationData(19);
            projectiles[i].posX = 0;
            projectiles[i].posY = 0;
            projectiles[i].active = false;
            projectiles[i].hitBox = null;
        }
    }

    /**
     * Draws one volley shot at the given screen point; index must be 0 to 5.
     */
    public final void paintProjectile(Graphics g, byte index, int x, int y, int unused) {
        projectiles[index].paintWithHitBox(g, isVisible, x, y, false, false, false);
    }

}
