import javax.microedition.lcdui.Graphics;

/*
 * Runs one command row of a script: [wait, kind, operands...].
 * wait 0 = the script goes on with the next row at once; any other value = the script waits for this command.
 * Kinds, numbered in the order MenuData declares their handlers (first handler a kind uses), then the rest:
 *  0 EFFECT      [2] sheet (11 daji1Ani, 12 bloodAni) [3] extra plays [4] row [5] col [6] anim
 *                [7] dx [8] dy (up) [9] mirror (0/1) [10] paintOnce's second flag (0/1)
 *  1 FLASH       [2] black/white toggles
 *  2 DIALOG      [2],[3] speaker type,id (0,0 = hero) [4] portrait (98/99 = by speaker)
 *                [5] name text (+ speaker's stateId when [2] is -1) [6] text (+ hero's stateId)
 *  3 NARRATION   [6] text
 *  4 POPUP       [2] text (8 characters a line)
 *  5 PARTY       [2] member 2/3/6/7 [4] 0 = join, 1 = leave [5] level
 *  6 WALK        [2],[3] actor type,id [4] 0 = tile: [5] row [6] col (-1 = hero's tile); 1 = pixel: [5] x [6] y
 *                [7] 1 = camera follows
 *  7 STATUS_MENU (none)
 *  8 BAG_MENU    (none)
 *  9 SELECT      [2],[3] actor type,id
 * 10 TELEPORT    [2],[3] actor type,id [4] 0 = tile: [5] row [6] col; 1 = pixel: [5] x [6] y [7] 1 = camera follows
 * 11 SKIP        (none)
 * 12 COMPLETE    (none)
 * 13 TRANSITION  [2] 0 = wave in, then blackOut off; 1 = wave out, then blackOut on
 * 14 SKILL       [2] skill id
 * 15 LOSE_ITEMS  [2] 0 [3] 0 = item [4] id; else money [4] amount [5..7] more item ids (0 = none)
 * 16 CAMERA      [2] x [3] y (pixels) [4] speed (pixels a frame)
 * 17 THING       [2],[3] thing type,id [4],[5] ScriptedSprite.handleEvent's arguments
 * 18 LETTERBOX   [2] bar height 0..10 (3 pixels a unit); -1 = none now, full bars after the next stage load
 */
public final class ScriptRunner {
    public static final byte EFFECT = 0;
    public static final byte FLASH = 1;
    public static final byte DIALOG = 2;
    public static final byte NARRATION = 3;
    public static final byte POPUP = 4;
    public static final byte PARTY = 5;
    public static final byte WALK = 6;
    public static final byte STATUS_MENU = 7;
    public static final byte BAG_MENU = 8;
    public static final byte SELECT = 9;
    public static final byte TELEPORT = 10;
    public static final byte SKIP = 11;
    public static final byte COMPLETE = 12;
    public static final byte TRANSITION = 13;
    public static final byte SKILL = 14;
    public static final byte LOSE_ITEMS = 15;
    public static final byte CAMERA = 16;
    public static final byte THING = 17;
    public static final byte LETTERBOX = 18;

    // Flash colour, toggled between black and white.
    public static int flashColor = -16777216;
    // Zoom divisor of a popup that opens; the drawing counts it down to 1.
    public static int popPhase = 1;

    public short[] commandData;
    public boolean finished = false;
    public AnimationPlayer animation;
    public int repeatCount;
    public Sprite actor;
    public String message;
    // Characters per dialog line.
    public byte lineChars;
    public String[] textLines;
    // First of the two lines shown.
    public int firstLine;
    public boolean speakerSideways;
    public int portraitIndex = -1;
    public byte[] lineLengths = new byte[2];
    public byte[] shownUpTo = new byte[2];
    public byte[][] charStates = new byte[2][];
    public int popupTicks;
    public int[][] points;

    public final void load(short[] row) {
        commandData = row;
        // Column 0 is both the wait flag and the end marker, so a command row must never use -100
        // as its wait value.
        if (commandData[0] == -100) {
            // An end row is no command.
            finished = true;
            return;
        }
        switch (commandData[1]) {
            case EFFECT:
                MenuData.setupEffect(this);
                break;
            case FLASH:
                MenuData.startFlash(this);
                break;
            case DIALOG:
                MenuData.prepareText(this);
                break;
            case NARRATION:
                MenuData.prepareWrappedText(this);
                break;
            case POPUP:
                // Set on every load, so each popup opens zoomed again rather than at the divisor
                // the last one left.
                popPhase = 4;
                MenuData.splitLines(this, commandData[2]);
                break;
            case PARTY:
                MenuData.changeParty(this);
                break;
            case WALK:
                MenuData.startWalk(this);
                break;
            case STATUS_MENU:
                MenuData.openStatusMenu(this);
                break;
            case BAG_MENU:
                MenuData.openBagMenu(this);
                break;
            case SELECT:
                MenuData.selectTarget(this);
                break;
            case TELEPORT:
                MenuData.setTargetPosition(this);
                break;
            case SKIP:
                MenuData.skipStep(this);
                break;
            case COMPLETE:
                MenuData.completeStep(this);
                break;
            case TRANSITION:
                MenuData.beginTransition(this);
                break;
            case SKILL:
                popPhase = 4;
                MenuData.unlockSkill(this);
                break;
            case LOSE_ITEMS:
                popPhase = 4;
                MenuData.loseItems(this);
                break;
            case CAMERA:
            // Neither needs setup; all their work happens in update.
            case LETTERBOX:
                break;
            case THING: {
                ScriptedSprite[] things = GameCanvas.instance.things;
                // Searches from the end, so the last thing matching type and id gets the event;
                // with no match nothing happens.
                for (int i = things.length - 1; i >= 0; i--) {
                    if (things[i].stateId == commandData[2] && things[i].frameCounterB == commandData[3]) {
                        things[i].handleEvent(commandData[4], commandData[5]);
                        break;
                    }
                }
                // THING always finishes during load, so with a nonzero wait the script advances on
                // the first update.
                finished = true;
                break;
            }
            default:
                System.out.println("unknown script command " + commandData[1]);
                // An unknown kind finishes at once rather than leave the script stuck.
                finished = true;
                break;
        }
    }

    public final void update(boolean paused) {
        // An end row never finishes here, so it never advances the script.
        if (commandData[0] == -100) {
            return;
        }
        if (!finished) {
            Graphics graphics = GameCanvas.instance.graphics;
            MenuData menuData = GameCanvas.instance.menuData;
            switch (commandData[1]) {
                case EFFECT:
                    menuData.updateEffect(this);
                    // Drawing is skipped on the update where the command finishes, so no frame is
                    // drawn after it ends.
                    if (!finished) {
                        MenuData.drawEffect(this, graphics);
                    }
                    break;
                case FLASH:
                    MenuData.flashStep(this);
                    if (!finished) {
                        MenuData.drawFlash(graphics);
                    }
                    break;
                case DIALOG:
                case NARRATION:
                    menuData.updateText(this, paused);
                    if (!finished) {
                        menuData.drawDialogText(this, graphics);
                    }
                    break;
                case POPUP:
                    MenuData.tickTimer(this, paused);
                    if (!finished) {
                        MenuData.drawPopup(this, graphics);
                    }
                    break;
                case WALK:
                    MenuData.updateWalk(this, paused);
                    break;
                case TRANSITION:
                    MenuData.updateTransition(this);
                    if (!finished) {
                        MenuData.drawTransition(this, graphics);
                    }
                    break;
                case SKILL:
                    MenuData.tickTimer(this, paused);
                    if (!finished) {
                        MenuData.drawRewardPopup(this, graphics);
                    }
                    break;
                case LOSE_ITEMS:
                    MenuData.tickTimer(this, paused);
                    if (!finished) {
                        MenuData.drawItemList(this, graphics);
                    }
                    break;
                case CAMERA:
                    // While paused the camera stays put; a true result from moveTowardTarget ends
                    // the command.
                    if (!paused && GameCanvas.instance.moveTowardTarget(commandData[2], commandData[3], commandData[4])) {
                        finished = true;
                    }
                    break;
                case LETTERBOX:
                    if (paused) {
                        break;
                    }
                    // A negative target is set at once. Otherwise the height moves one unit per
                    // unpaused update and finishes on the update after it arrives: 0 to 10 takes
                    // 11 updates.
                    if (commandData[2] < 0 || GameCanvas.instance.letterboxHeight == commandData[2]) {
                        GameCanvas.instance.letterboxHeight = (byte) commandData[2];
                        finished = true;
                    } else if (GameCanvas.instance.letterboxHeight < commandData[2]) {
                        GameCanvas.instance.letterboxHeight++;
                    } else {
                        GameCanvas.instance.letterboxHeight--;
                    }
                    break;
                default:
                    break;
            }
        }
        // Only a command with a nonzero wait advances the script from here; wait 0 rows never do.
        if (finished && commandData[0] != 0) {
            Script script = GameCanvas.instance.currentScript();
            // waiting is cleared before the step moves on.
            script.waiting = false;
            script.advanceStep();
        }
    }
}
