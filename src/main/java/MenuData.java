/*
 * Runs single script commands for a ScriptRunner. Each handler reads its arguments from
 * runner.commandData, updates the runner or shared GameCanvas, TileMap and menu state, and sets
 * runner.finished when the command is over. Dialogue goes through prepareText or
 * prepareWrappedText, then wrapText and parseColorCodes, then advanceText each frame (through
 * updateText) and drawDialogText each paint, two wrapped lines per page. Popups grow from the
 * screen centre while the static ScriptRunner.popPhase counts down, and tickTimer accepts the
 * select key only once runner.popupTicks reaches 12, the tick at which the popups show the key
 * image. Other handlers start walks, effects, flashes, wave transitions and party changes.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Holds the command handlers; updateEffect, updateText, drawDialogText and advanceText are
 * instance methods, and of these only updateEffect uses instance state.
 */
public final class MenuData {
    /**
     * Counts the replays done for the running effect. It lives on this object, not on the runner,
     * so every runner driven through the same MenuData shares it, and it goes back to 0 only when
     * an effect finishes.
     */
    private int counter = 0;

    /**
     * Waits for the current animation to end, then replays animation commandData[6] until counter
     * reaches commandData[3]. With commandData[3] = 2, the play started by setupEffect is followed
     * by two replays, three plays in all, before the runner finishes.
     */
    public final void updateEffect(ScriptRunner runner) {
        if (runner.animation.finished) {
            if (counter < runner.commandData[3]) {
                counter++;
                runner.animation.setAnimation(runner.commandData[6]);
            } else {
                counter = 0;
                runner.finished = true;
            }
        }
    }

    /**
     * Places the effect at the centre of the tile at row commandData[4] and column commandData[5],
     * in screen space. For example, with 16-pixel tiles, column 3 and cameraX 20 give 3 * 16 + 8 -
     * 20 = 36. Then commandData[7] is added to x and commandData[8] is subtracted from y, and
     * commandData[9] and [10] become the two boolean arguments of paintOnce.
     */
    public static void drawEffect(ScriptRunner runner, Graphics graphics) {
        // Resets the clip to the full screen so that a clip left by earlier drawing cannot cut off
        // the effect.
        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        int screenX = (runner.commandData[5] * TileMap.tileWidth) + (TileMap.tileWidth / 2) - TileMap.cameraX + runner.commandData[7];
        int screenY = (runner.commandData[4] * TileMap.tileHeight) + (TileMap.tileHeight / 2) - TileMap.cameraY - runner.commandData[8];
        runner.animation.paintOnce(graphics, screenX, screenY, runner.commandData[9] != 0, runner.commandData[10] != 0, false);
    }

    /**
     * Creates a fresh AnimationPlayer for every effect and picks its data by kind, commandData[2].
     * Kinds 11 and 12 load their animation data and start animation commandData[6]. Kind 10 and
     * any other value leave the player as its constructor made it.
     */
    public static void setupEffect(ScriptRunner runner) {
        runner.animation = new AnimationPlayer();
        switch (runner.commandData[2]) {
            case 10:
                break;
            case 11:
                runner.animation.animData = GameCanvas.daji1Ani;
                runner.animation.setAnimation(runner.commandData[6]);
                break;
            case 12:
                runner.animation.animData = GameCanvas.bloodAni;
                runner.animation.setAnimation(runner.commandData[6]);
                return;
        }
    }

    /**
     * Stores the number of extra toggles in repeatCount. It then fills a 1600-entry buffer, one 40
     * by 40 cell as drawFlash reads it, with the current flash colour so the first frame already
     * shows that colour.
     */
    public static void startFlash(ScriptRunner runner) {
        runner.repeatCount = runner.commandData[2];
        GameCanvas.instance.pixelRow = new int[1600];
        for (int i = 0; i < GameCanvas.instance.pixelRow.length; i++) {
            GameCanvas.instance.pixelRow[i] = ScriptRunner.flashColor;
        }
    }

    /**
     * Called once per frame: it flips the colour, refills the buffer and counts repeatCount down.
     * The call that finds repeatCount already at 0 drops the buffer and finishes, so repeatCount =
     * 3 gives four toggles in all.
     */
    public static void flashStep(ScriptRunner runner) {
        // Toggles the fill colour between black and white
        switch (ScriptRunner.flashColor) {
            // Only these two values are swapped; any other flashColor stays as it is and is simply
            // written into the buffer again.
            case -16777216:
                ScriptRunner.flashColor = -1;
                break;
            case -1:
                ScriptRunner.flashColor = -16777216;
                break;
        }
        for (int i = 0; i < GameCanvas.instance.pixelRow.length; i++) {
            GameCanvas.instance.pixelRow[i] = ScriptRunner.flashColor;
        }
        if (runner.repeatCount > 0) {
            runner.repeatCount--;
            return;
        }
        GameCanvas.instance.pixelRow = null;
        runner.repeatCount = 0;
        runner.finished = true;
    }

    /**
     * Covers a 240 by 320 area by drawing the one 40 by 40 buffer in a grid of six columns and
     * eight rows, 48 drawRGB calls per frame. A scanlength of 40 matches the cell width, so each
     * row of the cell reads the next 40 ints, and the final true makes drawRGB honour each pixel's
     * alpha byte.
     */
    public static void drawFlash(Graphics graphics) {
        byte cellWidth = 40;
        byte cellHeight = 40;
        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        graphics.setColor(0);
        for (int row = 0; row < 8; row++) {
            for (int col = 0; col < 6; col++) {
                graphics.drawRGB(GameCanvas.instance.pixelRow, 0, cellWidth, col * cellWidth, row * cellHeight, cellWidth, cellHeight, true);
            }
        }
    }

    /**
     * Sets up a spoken line in five steps. It finds the speaker sprite, puts the speaker name into
     * runner.message, wraps the body into runner.textLines at the screen width, parses the tags of
     * the first page, and finally picks the portrait.
     */
    public static void prepareText(ScriptRunner runner) {
        runner.actor = GameCanvas.findSprite(runner.commandData[2], runner.commandData[3]);
        // When commandData[2] is -1, the name index commandData[5] is offset by the found sprite's
        // stateId, so consecutive text entries hold one name per state. This path needs findSprite
        // to return a sprite.
        if (runner.commandData[2] == -1) {
            Script script = GameCanvas.instance.currentScript();
            short index = (short) (runner.commandData[5] + runner.actor.stateId);
            runner.message = script.texts[index];
        } else {
            Script script = GameCanvas.instance.currentScript();
            short index = runner.commandData[5];
            runner.message = script.texts[index];
        }
        try {
            // Characters per line leave one character of margin on each side. For example, a
            // 240-pixel screen with 16-pixel characters gives (240 - 32) / 16 = 13 characters, and
            // wrapText receives 13 * 16 = 208 pixels.
            runner.lineChars = (byte) ((GameCanvas.screenWidth - (GameCanvas.charWidth << 1)) / GameCanvas.charWidth);
            Script script = GameCanvas.instance.currentScript();
            // The body index commandData[6] is offset by the hero's stateId, so the body text can
            // vary with the hero's state, as the name can with the speaker's.
            short index = (short) (runner.commandData[6] + GameCanvas.hero.stateId);
            runner.textLines = wrapText(script.texts[index], GameCanvas.charWidth * runner.lineChars, 0);
            runner.firstLine = 0;
            parseColorCodes(runner);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Without a speaker sprite, neither the sideways flag nor the portrait is updated, so both
        // keep their earlier values.
        if (runner.actor == null) {
            return;
        }
        runner.speakerSideways = runner.actor.isSideways();
        // Values up to 20 are used as portrait numbers as they are. The codes 98 and 99 pick a
        // portrait from the speaker's stateId of 0, 1 or 2; for example, 99 with stateId 1 gives
        // 5. Any other value above 20, or any other stateId, leaves portraitIndex unchanged.
        if (runner.commandData[4] > 20) {
            switch (runner.commandData[4]) {
                case 98:
                    switch (runner.actor.stateId) {
                        case 0:
                            runner.portraitIndex = 3;
                            return;
                        case 1:
                            runner.portraitIndex = 7;
                            return;
                        case 2:
                            runner.portraitIndex = 11;
                            return;
                        default:
                            return;
                    }
                case 99:
                    switch (runner.actor.stateId) {
                        case 0:
                            runner.portraitIndex = 0;
                            return;
                        case 1:
                            runner.portraitIndex = 5;
                            return;
                        case 2:
                            runner.portraitIndex = 9;
                            return;
                        default:
                            return;
                    }
                default:
                    return;
            }
        }
        runner.portraitIndex = runner.commandData[4];
    }

    /**
     * Per-frame update for dialogue. While paused, neither the reveal nor the select key is
     * handled.
     */
    public final void updateText(ScriptRunner runner, boolean paused) {
        if (paused) {
            return;
        }
        advanceText(runner);
    }

    /**
     * Splits text entry textIndex into fixed 8-character chunks without measuring widths. A
     * 20-character text gives 20 / 8 = 2 with remainder 4, so three lines covering 0-8, 8-16 and
     * 16-20. A text of 8 or fewer characters, the empty one included, gives a single line.
     */
    public static void splitLines(ScriptRunner runner, short textIndex) {
        try {
            Script script = GameCanvas.instance.currentScript();
            String text = script.texts[textIndex];
            // Eight characters per line
            byte lineCount = 1;
            if (text.length() > 8) {
                lineCount = (byte) (text.length() / 8);
                if (text.length() % 8 != 0) {
                    lineCount++;
                }
            }
            runner.textLines = new String[lineCount];
            for (int i = 0; i < lineCount; i++) {
                // The last chunk takes everything that is left, which is why it may be shorter
                // than 8.
                if (i == lineCount - 1) {
                    runner.textLines[i] = text.substring(i << 3);
                } else {
                    runner.textLines[i] = text.substring(i << 3, (i << 3) + 8);
                }
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    /**
     * Draws the two-line dialogue box at the bottom of the screen, the speaker name panel above it
     * and the revealed characters of the current page. Each character's entry in charStates
     * decides whether and how it is drawn.
     */
    public final void drawDialogText(ScriptRunner runner, Graphics graphics) {
        // The box is two text lines plus 16 pixels of padding, and the text starts 8 pixels below
        // its top edge.
        int boxHeight = (GameCanvas.lineHeight << 1) + 16;
        int boxY = GameCanvas.screenHeight - boxHeight;
        byte marginX = GameCanvas.charWidth;
        GameMenuScreen.drawFrame(graphics, 0, boxY, 240, boxHeight);
        GameMenuScreen.drawOrnamentLeft(graphics, 0, boxY + boxHeight - GameMenuScreen.panelImage2.getHeight());
        GameMenuScreen.drawOrnamentRight(graphics, GameCanvas.screenWidth - GameMenuScreen.panelImage2.getWidth(), boxY + boxHeight - GameMenuScreen.panelImage2.getHeight());
        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        // The name panel sits against the right edge when speakerSideways is set and a portrait is
        // chosen, and otherwise at x = 3. Its width is the name length plus two, times charWidth,
        // which leaves one character of padding on each side of the name.
        if (runner.speakerSideways && runner.portraitIndex != -1) {
            GameMenuScreen.drawBluePanel(graphics, GameCanvas.screenWidth - ((runner.message.length() * GameCanvas.charWidth) + (GameCanvas.charWidth << 1)), (boxY - (GameCanvas.lineHeight + 10)) - 2, (runner.message.length() * GameCanvas.charWidth) + (GameCanvas.charWidth << 1), GameCanvas.lineHeight + 10);
            graphics.setColor(0);
            graphics.drawString(runner.message, GameCanvas.screenWidth - ((runner.message.length() * GameCanvas.charWidth) + GameCanvas.charWidth) - 2, boxY - (GameCanvas.lineHeight + 5), 0);
        } else {
            GameMenuScreen.drawBluePanel(graphics, 3, boxY - (GameCanvas.lineHeight + 10) - 2, (runner.message.length() * GameCanvas.charWidth) + (GameCanvas.charWidth << 1), GameCanvas.lineHeight + 10);
            graphics.setColor(0);
            graphics.drawString(runner.message, 3 + GameCanvas.charWidth, boxY - (GameCanvas.lineHeight + 5), 0);
        }
        // Default text colour; a colour tag overrides it for one character only.
        int textColor = 16767884;
        int textY = boxY + 8;
        try {
            byte lineHeight = GameCanvas.lineHeight;
            int x1 = 0;
            // Colour set by a '&' tag, used for the next drawn character
            int pendingColor = -1;
            // States 0 to 3 step a revealed character through a small bounce, one step per
            // advanceText call: 0 is drawn grey on the baseline, 1 two pixels up, 2 one pixel up
            // and 3 back on the baseline in the text colour. States 4 and up belong to tags and
            // are not drawn. States 100 to 102 set the colour of the next drawn character, and x
            // moves only for drawn characters.
            if (runner.lineLengths[0] > 0) {
                for (int i = 0; i <= runner.shownUpTo[0]; i++) {
                    char c = runner.textLines[runner.firstLine].charAt(i);
                    switch (runner.charStates[0][i]) {
                        case 0:
                            if (pendingColor == -1) {
                                // With a colour pending, a character still at state 0 gets that
                                // colour ORed with 0x808080, which sets the top bit of each
                                // channel and lightens it.
                                graphics.setColor(128, 128, 128);
                            } else {
                                graphics.setColor(pendingColor | 0x808080);
                                pendingColor = -1;
                            }
                            graphics.drawChar(c, marginX + x1, textY, 0);
                            break;
                        case 1:
                            if (pendingColor == -1) {
                                graphics.setColor(textColor);
                            } else {
                                graphics.setColor(pendingColor);
                                pendingColor = -1;
                            }
                            graphics.drawChar(c, marginX + x1, textY - 2, 0);
                            break;
                        case 2:
                            if (pendingColor == -1) {
                                graphics.setColor(textColor);
                            } else {
                                graphics.setColor(pendingColor);
                                pendingColor = -1;
                            }
                            graphics.drawChar(c, marginX + x1, textY - 1, 0);
                            break;
                        case 3:
                            if (pendingColor == -1) {
                                graphics.setColor(textColor);
                            } else {
                                graphics.setColor(pendingColor);
                                pendingColor = -1;
                            }
                            graphics.drawChar(c, marginX + x1, textY, 0);
                            break;
                        case 100:
                            // These three tag codes map to the same fixed colour; other '&' codes
                            // reach the default branch and are skipped like any other tag state.
                            pendingColor = 16711680;
                            break;
                        case 101:
                            pendingColor = 16711680;
                            break;
                        case 102:
                            pendingColor = 16711680;
                            break;
                        default:
                            break;
                    }
                    if (runner.charStates[0][i] >= 0 && runner.charStates[0][i] <= 3) {
                        x1 += GameCanvas.font.charWidth(c);
                    }
                }
            }
            int x2 = 0;
            // The second line is drawn only once the first line is fully shown and its last
            // character has reached state 3 or beyond. A colour left pending at the end of line
            // one carries over to line two's first drawn character.
            if (runner.lineLengths[1] > 0 && runner.shownUpTo[0] == runner.lineLengths[0] - 1 && runner.charStates[0][runner.lineLengths[0] - 1] >= 3) {
                for (int i = 0; i <= runner.shownUpTo[1]; i++) {
                    char c = runner.textLines[runner.firstLine + 1].charAt(i);
                    switch (runner.charStates[1][i]) {
                        case 0:
                            if (pendingColor == -1) {
                                graphics.setColor(128, 128, 128);
                            } else {
                                graphics.setColor(pendingColor | 0x808080);
                                pendingColor = -1;
                            }
                            graphics.drawChar(c, marginX + x2, textY + lineHeight, 0);
                            break;
                        case 1:
                            if (pendingColor == -1) {
                                graphics.setColor(textColor);
                            } else {
                                graphics.setColor(pendingColor);
                                pendingColor = -1;
                            }
                            graphics.drawChar(c, marginX + x2, textY + lineHeight - 2, 0);
                            break;
                        case 2:
                            if (pendingColor == -1) {
                                graphics.setColor(textColor);
                            } else {
                                graphics.setColor(pendingColor);
                                pendingColor = -1;
                            }
                            graphics.drawChar(c, marginX + x2, textY + lineHeight - 1, 0);
                            break;
                        case 3:
                            if (pendingColor == -1) {
                                graphics.setColor(textColor);
                            } else {
                                graphics.setColor(pendingColor);
                                pendingColor = -1;
                            }
                            graphics.drawChar(c, marginX + x2, textY + lineHeight, 0);
                            break;
                        case 100:
                            pendingColor = 16711680;
                            break;
                        case 101:
                            pendingColor = 16711680;
                            break;
                        case 102:
                            pendingColor = 16711680;
                            break;
                        default:
                            break;
                    }
                    if (runner.charStates[1][i] >= 0 && runner.charStates[1][i] <= 3) {
                        x2 += GameCanvas.font.charWidth(c);
                    }
                }
            }
        } catch (Exception e) {
            // Any index out of range while drawing is printed, and the rest of this frame's text
            // is skipped.
            e.printStackTrace();
        }
    }

    /**
     * Draws a centred popup listing runner.textLines, with room below for the key image. While
     * popPhase is above 1, each call lowers it by one and divides both the frame's offset from the
     * screen centre and its size by the new value. Starting at phase 4, the frame is drawn at a
     * third, a half and then full size over three calls, and text appears on the third.
     */
    public static void drawPopup(ScriptRunner runner, Graphics graphics) {
        int popupHeight = GameCanvas.lineHeight * runner.textLines.length + 10 + GameCanvas.fiveKeyImage.getHeight();
        int popupWidth = GameCanvas.charWidth * 10;
        int startY = (GameCanvas.screenHeight / 2) - (popupHeight / 2);
        int startX = (GameCanvas.screenWidth / 2) - (popupWidth / 2);
        if (ScriptRunner.popPhase > 1) {
            ScriptRunner.popPhase--;
            startX = (GameCanvas.screenWidth >> 1) - (((GameCanvas.screenWidth >> 1) - startX) / ScriptRunner.popPhase);
            startY = (GameCanvas.screenHeight >> 1) - (((GameCanvas.screenHeight >> 1) - startY) / ScriptRunner.popPhase);
            popupWidth /= ScriptRunner.popPhase;
            popupHeight /= ScriptRunner.popPhase;
        }
        // When the line count plus two, times charWidth, reaches the ten-character default width,
        // the frame uses that width and no key image is drawn. Otherwise the default frame is
        // drawn, and the key image appears once popupTicks is 12.
        if ((runner.textLines.length + 2) * GameCanvas.charWidth >= popupWidth) {
            GameMenuScreen.drawFrame(graphics, startX, startY, (runner.textLines.length + 2) * GameCanvas.charWidth, popupHeight);
        } else {
            GameMenuScreen.drawFrame(graphics, startX, startY, popupWidth, popupHeight);
            if (runner.popupTicks == 12) {
                // frameCounter % 3 bobs the key image down by 0, 1 or 2 pixels.
                graphics.drawImage(GameCanvas.fiveKeyImage, startX + (popupWidth >> 1) - (GameCanvas.fiveKeyImage.getWidth() >> 1),
                        startY + popupHeight - GameCanvas.fiveKeyImage.getHeight() - 5 + GameCanvas.frameCounter % 3, 0);
            }
        }
        // Text is held back until the popup has finished growing.
        if (ScriptRunner.popPhase > 1) {
            return;
        }
        graphics.setColor(16767884);
        for (short i = 0; i < runner.textLines.length; i++) {
            graphics.drawString(runner.textLines[i], GameCanvas.screenWidth / 2, startY + 10 + GameCanvas.lineHeight * i, Graphics.TOP | Graphics.HCENTER);
        }
    }

    /**
     * Adds or removes a party member. A commandData[4] of 0 adds character commandData[2] and 1
     * removes it; in either case the sprite list is rebuilt and the command ends at once.
     */
    public static void changeParty(ScriptRunner runner) {
        if (runner.commandData[4] == 0) {
            // Characters 2, 7, 3 and 6 keep their fighter in partners slots 0, 1, 2 and 3. A
            // fighter is built only the first time, at the hero's tile with level commandData[5];
            // later adds reuse the stored fighter as it is.
            switch (runner.commandData[2]) {
                case 2:
                    if (GameCanvas.partners[0] == null) {
                        GameCanvas.partners[0] = new Fighter2();
                        GameCanvas.partners[0].level = runner.commandData[5];
                        GameCanvas.partners[0].setupFighter(runner.commandData[2], GameCanvas.hero.tileCol, GameCanvas.hero.tileRow, runner.commandData[5], 0, false);
                        GameCanvas.partners[0].equipStartWeapon();
                    }
                    // The member is added after the last entry of players.
                    GameCanvas.players = ImageUtil.insertAt(GameCanvas.players, (short) GameCanvas.players.length, GameCanvas.partners[0]);
                    break;
                case 3:
                    if (GameCanvas.partners[2] == null) {
                        GameCanvas.partners[2] = new Fighter2();
                        GameCanvas.partners[2].level = runner.commandData[5];
                        GameCanvas.partners[2].setupFighter(runner.commandData[2], GameCanvas.hero.tileCol, GameCanvas.hero.tileRow, runner.commandData[5], 0, false);
                        GameCanvas.partners[2].equipStartWeapon();
                    }
                    GameCanvas.players = ImageUtil.insertAt(GameCanvas.players, (short) GameCanvas.players.length, GameCanvas.partners[2]);
                    break;
                case 6:
                    if (GameCanvas.partners[3] == null) {
                        GameCanvas.partners[3] = new Fighter2();
                        GameCanvas.partners[3].level = runner.commandData[5];
                        GameCanvas.partners[3].setupFighter(runner.commandData[2], GameCanvas.hero.tileCol, GameCanvas.hero.tileRow, runner.commandData[5], 0, false);
                        GameCanvas.partners[3].equipStartWeapon();
                    }
                    GameCanvas.players = ImageUtil.insertAt(GameCanvas.players, (short) GameCanvas.players.length, GameCanvas.partners[3]);
                    break;
                case 7:
                    if (GameCanvas.partners[1] == null) {
                        GameCanvas.partners[1] = new Fighter2();
                        GameCanvas.partners[1].level = runner.commandData[5];
                        GameCanvas.partners[1].setupFighter(runner.commandData[2], GameCanvas.hero.tileCol, GameCanvas.hero.tileRow, runner.commandData[5], 0, false);
                        GameCanvas.partners[1].equipStartWeapon();
                    }
                    GameCanvas.players = ImageUtil.insertAt(GameCanvas.players, (short) GameCanvas.players.length, GameCanvas.partners[1]);
                    break;
            }
            // activeCount rises on every add, including a commandData[2] that matches none of the
            // cases.
            GameCanvas.activeCount++;
        }
        if (runner.commandData[4] == 1) {
            GameCanvas.removePlayer(runner.commandData[2]);
        }
        GameCanvas.instance.buildSpriteList();
        runner.finished = true;
    }

    /**
     * Starts a scripted walk for the sprite chosen by commandData[2] and [3]. In mode 0,
     * commandData[4], the target is the centre of the tile at column [6] and row [5], or the
     * hero's current tile when [6] is -1. Mode 1 uses [5] and [6] as pixels, and any other mode
     * targets (0, 0). For example, with 16-pixel tiles column 3 gives x = 3 * 16 + 8 = 56.
     */
    public static void startWalk(ScriptRunner runner) {
        int targetX = 0;
        int targetY = 0;
        switch (runner.commandData[4]) {
            case 0:
                if (runner.commandData[6] != -1) {
                    targetX = (runner.commandData[6] * TileMap.tileWidth) + (TileMap.tileWidth / 2);
                    targetY = (runner.commandData[5] * TileMap.tileHeight) + (TileMap.tileHeight / 2);
                    break;
                }
                targetX = GameCanvas.hero.tileCol * TileMap.tileWidth + (TileMap.tileWidth / 2);
                targetY = GameCanvas.hero.tileRow * TileMap.tileHeight + (TileMap.tileHeight / 2);
                break;
            case 1:
                targetX = runner.commandData[5];
                targetY = runner.commandData[6];
                break;
        }
        runner.actor = GameCanvas.findSprite(runner.commandData[2], runner.commandData[3]);
        // isDead stays true for the whole walk and is cleared by updateWalk when the path is done.
        // The path is stored in runner.points, and following starts at index 1.
        if (runner.actor != null) {
            runner.actor.isDead = true;
            runner.points = runner.actor.findPath(targetX, targetY);
            runner.actor.pathIndex = 1;
            runner.actor.setMode((byte) 1);
            runner.actor.selectAnimationFrame();
        }
    }

    /**
     * Recomputes the target every frame, so in hero mode the walker heads for the tile the hero is
     * on now. It relies on startWalk having found a sprite. followPath moves the sprite and
     * reports whether it has arrived.
     */
    public static void updateWalk(ScriptRunner runner, boolean paused) {
        if (paused) {
            return;
        }
        int targetX = 0;
        int targetY = 0;
        switch (runner.commandData[4]) {
            case 0:
                if (runner.commandData[6] != -1) {
                    targetX = (runner.commandData[6] * TileMap.tileWidth) + (TileMap.tileWidth / 2);
                    targetY = (runner.commandData[5] * TileMap.tileHeight) + (TileMap.tileHeight / 2);
                    break;
                }
                targetX = GameCanvas.hero.tileCol * TileMap.tileWidth + (TileMap.tileWidth / 2);
                targetY = GameCanvas.hero.tileRow * TileMap.tileHeight + (TileMap.tileHeight / 2);
                break;
            case 1:
                targetX = runner.commandData[5];
                targetY = runner.commandData[6];
                break;
        }
        boolean done = runner.actor.followPath(runner.points, targetX, targetY);
        // A commandData[7] of 1 makes the camera follow the walker on every frame of the walk.
        if (runner.commandData[7] == 1) {
            GameCanvas.instance.targetX = runner.actor.pixelX;
            GameCanvas.instance.targetY = runner.actor.pixelY;
            GameCanvas.instance.applyCamera();
        }
        // On arrival the sprite returns to mode 0 with a matching frame, isDead is cleared and the
        // command ends.
        if (done) {
            runner.actor.setMode((byte) 0);
            runner.actor.selectAnimationFrame();
            runner.actor.isDead = false;
            runner.finished = true;
        }
    }

    /**
     * Both menu openers set the menu active, choose a mode (20 here, 30 for the bag) and tab 0,
     * and end the command on the same call.
     */
    public static void openStatusMenu(ScriptRunner runner) {
        GameMenuScreen.active = true;
        GameMenuScreen.setMode((byte) 20);
        GameMenuScreen.mainTab = 0;
        runner.finished = true;
    }

    public static void openBagMenu(ScriptRunner runner) {
        GameMenuScreen.active = true;
        GameMenuScreen.setMode((byte) 30);
        GameMenuScreen.mainTab = 0;
        runner.finished = true;
    }

    /**
     * Stores the sprite in runner.actor for later commands. It ends at once even when no sprite is
     * found, which leaves actor null.
     */
    public static void selectTarget(ScriptRunner runner) {
        runner.actor = GameCanvas.findSprite(runner.commandData[2], runner.commandData[3]);
        runner.finished = true;
    }

    /**
     * Moves a sprite instantly, using startWalk's coordinate modes without the hero fallback. Mode
     * 0 is a tile centre, mode 1 is raw pixels, and any other mode places the sprite at (0, 0).
     * The command finishes even when no sprite is found.
     */
    public static void setTargetPosition(ScriptRunner runner) {
        runner.actor = GameCanvas.findSprite(runner.commandData[2], runner.commandData[3]);
        int targetX = 0;
        int targetY = 0;
        if (runner.actor != null) {
            switch (runner.commandData[4]) {
                case 0:
                    targetX = (runner.commandData[6] * TileMap.tileWidth) + (TileMap.tileWidth / 2);
                    targetY = (runner.commandData[5] * TileMap.tileHeight) + (TileMap.tileHeight / 2);
                    break;
                case 1:
                    targetX = runner.commandData[5];
                    targetY = runner.commandData[6];
                    break;
            }
            runner.actor.pixelX = targetX;
            runner.actor.pixelY = targetY;
            if (runner.commandData[7] == 1) {
                GameCanvas.instance.targetX = runner.actor.pixelX;
                GameCanvas.instance.targetY = runner.actor.pixelY;
                GameCanvas.instance.applyCamera();
            }
        }
        runner.finished = true;
    }

    /**
     * Both of these handlers only end their command, on the same call.
     */
    public static void skipStep(ScriptRunner runner) {
        runner.finished = true;
    }

    public static void completeStep(ScriptRunner runner) {
        runner.finished = true;
    }

    /**
     * Renders the tile map into a new screen-sized image, which drawTransition then shows through
     * drawWaveImage. Mode 0 starts transitionStep at 40 for updateTransition to count down to 0;
     * mode 1 starts it at 0 to count up to 40.
     */
    public static void beginTransition(ScriptRunner runner) {
        GameCanvas.uiImage = Image.createImage(GameCanvas.screenWidth, GameCanvas.screenHeight);
        Graphics graphics = GameCanvas.uiImage.getGraphics();
        TileMap.getInstance().draw(graphics);
        switch (runner.commandData[2]) {
            case 0:
                GameCanvas.transitionStep = 40;
                return;
            case 1:
                GameCanvas.transitionStep = 0;
                return;
            default:
                return;
        }
    }

    /**
     * Only modes 0 and 1 draw, and the snapshot is passed with its origin at (0, 0) every frame.
     */
    public static void drawTransition(ScriptRunner runner, Graphics graphics) {
        switch (runner.commandData[2]) {
            case 0:
            case 1:
                GameCanvas.drawWaveImage(graphics, GameCanvas.uiImage, 0, 0);
                return;
            default:
                return;
        }
    }

    /**
     * Steps of 4 take ten frames between 0 and 40. The end test is an exact match, so the start
     * value set by beginTransition has to stay a multiple of 4. Mode 0 ends with blackOut cleared
     * and mode 1 with it set, and either way the snapshot image is dropped.
     */
    public static void updateTransition(ScriptRunner runner) {
        switch (runner.commandData[2]) {
            case 0:
                GameCanvas.transitionStep -= 4;
                if (GameCanvas.transitionStep == 0) {
                    GameCanvas.uiImage = null;
                    GameCanvas.instance.blackOut = false;
                    runner.finished = true;
                    return;
                }
                return;
            case 1:
                GameCanvas.transitionStep += 4;
                if (GameCanvas.transitionStep == 40) {
                    GameCanvas.uiImage = null;
                    GameCanvas.instance.blackOut = true;
                    runner.finished = true;
                    return;
                }
                return;
            default:
                return;
        }
    }

    /**
     * Sets the popup title to a fixed string and marks every skill slot whose column 0 equals
     * commandData[2] by writing 1 into column 1. It does not end the command itself.
     */
    public static void unlockSkill(ScriptRunner runner) {
        runner.message = "获得技能";
        for (int i = 0; i < BattleScreen.skillSlots.length; i++) {
            if (BattleScreen.skillSlots[i][0] == runner.commandData[2]) {
                BattleScreen.skillSlots[i][1] = 1;
            }
        }
    }

    /**
     * Draws a popup showing the title and the first entry of findSkillNames for the skill, five
     * lines tall and growing from the centre like drawPopup. The key image's y works out to startY
     * + popupHeight - image height - 5 plus the 0 to 2 pixel bob, because lineY - (lineHeight + 5)
     * is startY.
     */
    public static void drawRewardPopup(ScriptRunner runner, Graphics graphics) {
        int popupWidth = GameCanvas.charWidth * 10;
        int popupHeight = GameCanvas.lineHeight * 5;
        int startX = (GameCanvas.screenWidth - popupWidth) >> 1;
        int startY = ((GameCanvas.screenHeight - popupHeight) >> 1) + 5;
        if (ScriptRunner.popPhase > 1) {
            ScriptRunner.popPhase--;
            startX = (GameCanvas.screenWidth >> 1) - (((GameCanvas.screenWidth >> 1) - startX) / ScriptRunner.popPhase);
            startY = (GameCanvas.screenHeight >> 1) - (((GameCanvas.screenHeight >> 1) - startY) / ScriptRunner.popPhase);
            popupWidth /= ScriptRunner.popPhase;
            popupHeight /= ScriptRunner.popPhase;
        }
        GameMenuScreen.drawFrame(graphics, startX, startY, popupWidth, popupHeight);
        if (ScriptRunner.popPhase > 1) {
            return;
        }
        graphics.setColor(16767884);
        graphics.drawString(runner.message, GameCanvas.screenWidth >> 1, startY + 5, Graphics.TOP | Graphics.HCENTER);
        int lineY = startY + (GameCanvas.lineHeight + 5);
        graphics.setColor(16767884);
        graphics.drawString("获得" + DataTables.findSkillNames(runner.commandData[2])[0], GameCanvas.screenWidth / 2, lineY, Graphics.TOP | Graphics.HCENTER);
        if (runner.popupTicks == 12) {
            graphics.drawImage(GameCanvas.fiveKeyImage, startX + ((popupWidth - GameCanvas.fiveKeyImage.getWidth()) >> 1),
                    lineY - (GameCanvas.lineHeight + 5) + popupHeight - GameCanvas.fiveKeyImage.getHeight() - 5 + GameCanvas.frameCounter % 3, 0);
        }
    }

    /**
     * Builds a list of up to four lost entries, names in textLines and values in points[0], and
     * then takes them from the inventory. Only a commandData[2] of 0 fills any entry; otherwise
     * all four stay blank and nothing is removed.
     */
    public static void loseItems(ScriptRunner runner) {
        runner.message = "失去物品";
        runner.textLines = new String[4];
        runner.points = new int[1][4];
        for (int i = 0; i < 4; i++) {
            runner.textLines[i] = "";
            runner.points[0][i] = 0;
        }
        if (runner.commandData[2] == 0) {
            // A commandData[3] of 0 makes the first entry an equipment item with id
            // commandData[4]. Any other value makes it a money entry whose amount is
            // commandData[4], marked by the fixed label that the loop below and drawItemList
            // compare against.
            if (runner.commandData[3] == 0) {
                runner.points[0][0] = runner.commandData[4];
                runner.textLines[0] = DataTables.findEquipNames(runner.commandData[4])[0];
                // Losing item 3020 also writes 3020 into the hero's first equipment slot.
                if (3020 == runner.commandData[4]) {
                    GameCanvas.hero.equipment[0] = 3020;
                }
            } else {
                runner.points[0][0] = runner.commandData[4];
                runner.textLines[0] = "金钱";
            }
            // commandData[5] to [7] add up to three more item ids; zero or negative values leave
            // their entries blank.
            for (int i = 1; i < 4; i++) {
                if (runner.commandData[i + 4] > 0) {
                    if (3020 == runner.commandData[i + 4]) {
                        GameCanvas.hero.equipment[0] = 3020;
                    }
                    runner.points[0][i] = runner.commandData[i + 4];
                    runner.textLines[i] = DataTables.findEquipNames(runner.commandData[i + 4])[0];
                }
            }
        }
        // Blank entries are skipped. A money entry lowers coins by its amount, and any other entry
        // removes one of that item; item 6430 is removed once more with a count of 4.
        for (int i = 0; i < 4; i++) {
            if (!runner.textLines[i].equals("")) {
                if (runner.textLines[i].equals("金钱")) {
                    DataTables.coins -= runner.points[0][i];
                } else {
                    DataTables.getInstance().removeItem((short) runner.points[0][i], (short) 1);
                    if (runner.points[0][i] == 6430) {
                        DataTables.getInstance().removeItem((short) runner.points[0][i], (short) 4);
                    }
                }
            }
        }
    }

    /**
     * Counts frames up to 12 while not paused. The select key ends the popup only once the count
     * is 12, so an earlier press has no effect here, and popupTicks returns to 0 for the next
     * popup.
     */
    public static void tickTimer(ScriptRunner runner, boolean paused) {
        if (paused) {
            return;
        }
        if (runner.popupTicks < 12) {
            runner.popupTicks++;
        }
        if (GameCanvas.isSelectKey() && runner.popupTicks == 12) {
            runner.finished = true;
            runner.popupTicks = 0;
        }
    }

    /**
     * Draws the popup built by loseItems: the title, then each entry until the first blank one, at
     * most four. Each row has its name on the left and a right-aligned count; the money entry
     * shows its amount and every item shows 1. The popup grows from the centre like drawPopup, and
     * the key image's top sits at listY + popupHeight - image height - 36, plus the bob.
     */
    public static void drawItemList(ScriptRunner runner, Graphics graphics) {
        int popupWidth = GameCanvas.charWidth * 10;
        int popupHeight = GameCanvas.lineHeight * runner.textLines.length + 15 + GameCanvas.fiveKeyImage.getHeight();
        int startX = (GameCanvas.screenWidth - popupWidth) >> 1;
        int startY = ((GameCanvas.screenHeight - popupHeight) >> 1) + 5;
        if (ScriptRunner.popPhase > 1) {
            ScriptRunner.popPhase--;
            startX = (GameCanvas.screenWidth >> 1) - (((GameCanvas.screenWidth >> 1) - startX) / ScriptRunner.popPhase);
            startY = (GameCanvas.screenHeight >> 1) - (((GameCanvas.screenHeight >> 1) - startY) / ScriptRunner.popPhase);
            popupWidth /= ScriptRunner.popPhase;
            popupHeight /= ScriptRunner.popPhase;
        }
        GameMenuScreen.drawFrame(graphics, startX, startY, popupWidth, popupHeight);
        if (ScriptRunner.popPhase > 1) {
            return;
        }
        graphics.setColor(16767884);
        graphics.drawString(runner.message, GameCanvas.screenWidth >> 1, startY + 6, Graphics.TOP | Graphics.HCENTER);
        int listY = startY + (GameCanvas.lineHeight + 6);
        graphics.setColor(16767884);
        for (int i = 0; i < 4 && !runner.textLines[i].equals(""); i++) {
            graphics.drawString(runner.textLines[i], startX + GameCanvas.charWidth, listY + (GameCanvas.lineHeight * i), 0);
            if (runner.textLines[i].equals("金钱")) {
                graphics.drawString("X " + runner.points[0][i], startX - GameCanvas.charWidth + popupWidth, listY + (GameCanvas.lineHeight * i), Graphics.TOP | Graphics.RIGHT);
            } else {
                graphics.drawString("X 1", startX - GameCanvas.charWidth + popupWidth, listY + (GameCanvas.lineHeight * i), Graphics.TOP | Graphics.RIGHT);
            }
        }
        if (runner.popupTicks == 12) {
            graphics.drawImage(GameCanvas.fiveKeyImage, startX + ((popupWidth - GameCanvas.fiveKeyImage.getWidth()) >> 1),
                    listY + popupHeight - GameCanvas.fiveKeyImage.getHeight() - 36 + GameCanvas.frameCounter % 3, 0);
        }
    }

    /**
     * Advances the reveal of the current page by one character per call, moving every revealed
     * character's state one step toward 3, and then handles the select key.
     */
    public final void advanceText(ScriptRunner runner) {
        try {
            if (runner.lineLengths[0] > 0) {
                for (int i = 0; i <= runner.shownUpTo[0]; i++) {
                    // Only states below 4 take part, so tag states (4, 10 and up, and 100 and up)
                    // never change. A drawn character goes 0, 1, 2, 3 and then stays at 3.
                    if (runner.charStates[0][i] < 4 && (runner.charStates[0][i] = (byte) (runner.charStates[0][i] + 1)) > 3) {
                        runner.charStates[0][i] = 3;
                    }
                }
                // If the reveal position rests on the start of a tag, it jumps to the tag's
                // closing '^', searched for within the next ten characters, so passing over a tag
                // costs no extra frame.
                if (runner.shownUpTo[0] >= 0 && runner.shownUpTo[0] < runner.lineLengths[0]) {
                    char c = runner.textLines[runner.firstLine].charAt(runner.shownUpTo[0]);
                    if (c == '@') {
                        for (int i = runner.shownUpTo[0] + 1; i < runner.shownUpTo[0] + 1 + 10; i++) {
                            if (runner.textLines[runner.firstLine].charAt(i) == '^') {
                                runner.shownUpTo[0] = (byte) i;
                                break;
                            }
                        }
                    } else if (c == '&') {
                        for (int i = runner.shownUpTo[0] + 1; i < runner.shownUpTo[0] + 1 + 10; i++) {
                            if (runner.textLines[runner.firstLine].charAt(i) == '^') {
                                runner.shownUpTo[0] = (byte) i;
                                break;
                            }
                        }
                    }
                }
                // The clamp keeps shownUpTo within the line. If the new position lands on '&', the
                // reveal jumps past its '^' so the coloured character appears in the same step as
                // its tag.
                runner.shownUpTo[0] = (byte) (runner.shownUpTo[0] + 1);
                if (runner.shownUpTo[0] >= runner.lineLengths[0]) {
                    runner.shownUpTo[0] = (byte) (runner.lineLengths[0] - 1);
                } else if (runner.textLines[runner.firstLine].charAt(runner.shownUpTo[0]) == '&') {
                    for (int i = runner.shownUpTo[0] + 1; i < runner.shownUpTo[0] + 1 + 10; i++) {
                        if (runner.textLines[runner.firstLine].charAt(i) == '^') {
                            runner.shownUpTo[0] = (byte) i;
                            break;
                        }
                    }
                    runner.shownUpTo[0] = (byte) (runner.shownUpTo[0] + 1);
                    if (runner.shownUpTo[0] >= runner.lineLengths[0]) {
                        runner.shownUpTo[0] = (byte) (runner.lineLengths[0] - 1);
                    }
                }
            }
            // Line two starts to reveal only once line one's position has reached its last index.
            if (runner.lineLengths[1] > 0 && runner.shownUpTo[0] == runner.lineLengths[0] - 1) {
                for (int i = 0; i <= runner.shownUpTo[1]; i++) {
                    if (runner.charStates[1][i] < 4 && (runner.charStates[1][i] = (byte) (runner.charStates[1][i] + 1)) > 3) {
                        runner.charStates[1][i] = 3;
                    }
                }
                if (runner.shownUpTo[1] >= 0 && runner.shownUpTo[1] < runner.lineLengths[1]) {
                    char c = runner.textLines[runner.firstLine + 1].charAt(runner.shownUpTo[1]);
                    if (c == '@') {
                        for (int i = runner.shownUpTo[1] + 1; i < runner.shownUpTo[1] + 1 + 10; i++) {
                            if (runner.textLines[runner.firstLine + 1].charAt(i) == '^') {
                                runner.shownUpTo[1] = (byte) i;
                                break;
                            }
                        }
                    } else if (c == '&') {
                        for (int i = runner.shownUpTo[1] + 1; i < runner.shownUpTo[1] + 1 + 10; i++) {
                            if (runner.textLines[runner.firstLine + 1].charAt(i) == '^') {
                                runner.shownUpTo[1] = (byte) i;
                                break;
                            }
                        }
                    }
                }
                runner.shownUpTo[1] = (byte) (runner.shownUpTo[1] + 1);
                if (runner.shownUpTo[1] >= runner.lineLengths[1]) {
                    runner.shownUpTo[1] = (byte) (runner.lineLengths[1] - 1);
                } else if (runner.textLines[runner.firstLine + 1].charAt(runner.shownUpTo[1]) == '&') {
                    for (int i = runner.shownUpTo[1] + 1; i < runner.shownUpTo[1] + 1 + 10; i++) {
                        if (runner.textLines[runner.firstLine + 1].charAt(i) == '^') {
                            runner.shownUpTo[1] = (byte) i;
                            break;
                        }
                    }
                    runner.shownUpTo[1] = (byte) (runner.shownUpTo[1] + 1);
                    if (runner.shownUpTo[1] >= runner.lineLengths[1]) {
                        runner.shownUpTo[1] = (byte) (runner.lineLengths[1] - 1);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if (GameCanvas.isSelectKey()) {
                // A first press reveals the whole page, a second one turns it
                boolean mustRevert = false;
                // The check first looks at the line's last character: below 3 means the line is
                // unfinished. Otherwise the whole line is scanned backwards for any character
                // still below 3.
                if (runner.lineLengths[0] > 0) {
                    if (runner.charStates[0][runner.lineLengths[0] - 1] >= 3) {
                        for (int i = runner.lineLengths[0] - 1; i >= 0; i--) {
                            if (runner.charStates[0][i] < 3) {
                                mustRevert = true;
                                break;
                            }
                        }
                    } else {
                        mustRevert = true;
                    }
                    // Every drawn character is forced to state 3 and the position moves to the
                    // last index; tag states above 3 are left as they are.
                    runner.shownUpTo[0] = (byte) (runner.lineLengths[0] - 1);
                    for (int i = 0; i <= runner.shownUpTo[0]; i++) {
                        if (runner.charStates[0][i] <= 3) {
                            runner.charStates[0][i] = 3;
                        }
                    }
                }
                if (runner.lineLengths[1] > 0) {
                    if (runner.charStates[1][runner.lineLengths[1] - 1] >= 3) {
                        for (int i = runner.lineLengths[1] - 1; i >= 0; i--) {
                            if (runner.charStates[1][i] < 3) {
                                mustRevert = true;
                                break;
                            }
                        }
                    } else {
                        mustRevert = true;
                    }
                    runner.shownUpTo[1] = (byte) (runner.lineLengths[1] - 1);
                    for (int i = 0; i <= runner.shownUpTo[1]; i++) {
                        if (runner.charStates[1][i] <= 3) {
                            runner.charStates[1][i] = 3;
                        }
                    }
                }
                // Pages are two lines long, so the next page starts two lines on, and once
                // firstLine is past the last line the command ends. With five lines, pages start
                // at 0, 2 and 4, and the press that turns the page at 4 ends the command.
                if (!mustRevert) {
                    runner.firstLine += 2;
                    if (runner.firstLine < runner.textLines.length) {
                        parseColorCodes(runner);
                    } else {
                        runner.finished = true;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Works like prepareText without a speaker: the name is empty and the body comes from text
     * entry commandData[6] with no state offset.
     */
    public static void prepareWrappedText(ScriptRunner runner) {
        runner.message = "";
        try {
            runner.lineChars = (byte) ((GameCanvas.screenWidth - (GameCanvas.charWidth << 1)) / GameCanvas.charWidth);
            Script script = GameCanvas.instance.currentScript();
            short index = runner.commandData[6];
            runner.textLines = wrapText(script.texts[index], GameCanvas.charWidth * runner.lineChars, 0);
            runner.firstLine = 0;
            parseColorCodes(runner);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Marks each tag of the two current lines: "@n^" gets 10 + n, "&n^" gets 100 + n,
    // and the rest of the tag gets 4 so it is never drawn.
    private static void parseColorCodes(ScriptRunner runner) {
        try {
            // Resets lengths and positions for the page that starts at firstLine. A page takes the
            // next two lines, or fewer at the end, and a missing second line keeps length 0.
            runner.lineLengths[0] = 0;
            runner.lineLengths[1] = 0;
            runner.shownUpTo[0] = 0;
            runner.shownUpTo[1] = 0;
            for (int i = 0; i < 2 && i + runner.firstLine < runner.textLines.length; i++) {
                runner.lineLengths[i] = (byte) runner.textLines[i + runner.firstLine].length();
            }
            if (runner.lineLengths[0] > 0) {
                // A fresh zeroed array makes every character start hidden at state 0. Inside a
                // tag, the characters after the marker, the closing '^' included, get 4 and the
                // marker gets its code; "&1^", for example, gives 101, 4, 4. Then i jumps to the
                // '^', so scanning resumes after the tag.
                runner.charStates[0] = new byte[runner.lineLengths[0]];
                for (int i = 0; i < runner.textLines[runner.firstLine].length(); i++) {
                    char c = runner.textLines[runner.firstLine].charAt(i);
                    if (c == '@') {
                        String code = "";
                        for (int k = i + 1; k < i + 1 + 10; k++) {
                            runner.charStates[0][k] = 4;
                            char tagChar = runner.textLines[runner.firstLine].charAt(k);
                            if (tagChar == '^') {
                                // A code that is not a number makes Byte.parseByte throw; the
                                // exception is printed and the rest of the page goes unparsed.
                                runner.charStates[0][i] = (byte) (Byte.parseByte(code) + 10);
                                i = (byte) k;
                                break;
                            }
                            code = code + tagChar;
                        }
                    } else if (c == '&') {
                        String code = "";
                        for (int k = i + 1; k < i + 1 + 10; k++) {
                            runner.charStates[0][k] = 4;
                            char tagChar = runner.textLines[runner.firstLine].charAt(k);
                            if (tagChar == '^') {
                                runner.charStates[0][i] = (byte) (Byte.parseByte(code) + 100);
                                i = (byte) k;
                                break;
                            }
                            code = code + tagChar;
                        }
                    }
                }
            }
            if (runner.lineLengths[1] > 0) {
                // The second line follows the same rules, with its own state array.
                runner.charStates[1] = new byte[runner.lineLengths[1]];
                for (int i = 0; i < runner.textLines[runner.firstLine + 1].length(); i++) {
                    char c = runner.textLines[runner.firstLine + 1].charAt(i);
                    if (c == '@') {
                        String code = "";
                        for (int k = i + 1; k < i + 1 + 10; k++) {
                            runner.charStates[1][k] = 4;
                            char tagChar = runner.textLines[runner.firstLine + 1].charAt(k);
                            if (tagChar == '^') {
                                runner.charStates[1][i] = (byte) (Byte.parseByte(code) + 10);
                                i = (byte) k;
                                break;
                            }
                            code = code + tagChar;
                        }
                    } else if (c == '&') {
                        String code = "";
                        for (int k = i + 1; k < i + 1 + 10; k++) {
                            runner.charStates[1][k] = 4;
                            char tagChar = runner.textLines[runner.firstLine + 1].charAt(k);
                            if (tagChar == '^') {
                                runner.charStates[1][i] = (byte) (Byte.parseByte(code) + 100);
                                i = (byte) k;
                                break;
                            }
                            code = code + tagChar;
                        }
                    }
                }
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
    }

    // Breaks text into lines that fit the given pixel width, keeping "@n^" and "&n^" tags intact.
    public static String[] wrapText(String str, int textBoxWidth, int flags) {
        // Characters outside the half-width set count as charWidth pixels, and the usable width is
        // rounded down to whole characters. For example, 210 pixels with 16-pixel characters gives
        // 13 characters and 208 pixels.
        byte charWidth = GameCanvas.charWidth;
        int maxCharsPerLine;
        int maxPixelsPerLine = (maxCharsPerLine = textBoxWidth / charWidth) * charWidth;
        int lineCount = 0;
        String[] lines = null;
        try {
            lineCount = 0;
            // The buffer allows one entry per full line of characters plus 50 spare entries.
            lines = new String[str.length() / maxCharsPerLine + 50];
            String strLine = "";
            int currentWidth = 0;
            int pos = 0;
            while (pos < str.length()) {
                char ch = str.charAt(pos);
                int w = GameCanvas.font.charWidth(ch);
                // A newline ends the current line unless nothing has been measured on it yet. In
                // that case it is dropped, so a leading newline or a run of newlines adds no empty
                // line.
                if (ch == '\n') {
                    if (currentWidth == 0) {
                        pos++;
                        continue;
                    }
                    pos++;
                    currentWidth = 0;
                } else {
                    // An '@' tag is kept whole and counts as a fixed width: 15 pixels for codes 0
                    // to 3, 19 for code 4 and 0 for any other code. If the tag does not fit, the
                    // line is closed and, since pos has not moved, the same tag is tried again on
                    // a new line. The closing '^' has to come within ten characters of the '@'.
                    if (ch == '@') {
                        String prefix = "@";
                        String code = "";
                        int next = pos;
                        for (int k = pos + 1; k < pos + 1 + 10; k++) {
                            char tagChar = str.charAt(k);
                            if (tagChar == '^') {
                                next = k + 1;
                                break;
                            }
                            code = code + tagChar;
                        }
                        int tagWidth = 0;
                        switch (Integer.parseInt(code)) {
                            case 0:
                            case 1:
                            case 2:
                            case 3:
                                tagWidth = 15;
                                break;
                            case 4:
                                tagWidth = 19;
                                break;
                            default:
                                break;
                        }
                        String tag = prefix + code;
                        String fullTag = tag + '^';
                        if (currentWidth + tagWidth <= maxPixelsPerLine) {
                            strLine = strLine + fullTag;
                            pos = next;
                            currentWidth += tagWidth;
                            continue;
                        }
                        currentWidth = 0;
                        lines[lineCount] = strLine;
                        lineCount++;
                        strLine = "";
                        continue;
                    }
                    // An '&' tag is tied to the character after its '^', and the pair is placed
                    // together, counting only that character's width. A colour therefore stays on
                    // the same line as the character it colours, and a pair that does not fit
                    // opens the next line.
                    if (ch == '&') {
                        String tag = "&";
                        for (int k = pos + 1; k < pos + 1 + 10; k++) {
                            char tagChar = str.charAt(k);
                            tag = tag + tagChar;
                            if (tagChar == '^') {
                                pos = k + 1;
                                break;
                            }
                        }
                        char tagged = str.charAt(pos);
                        int taggedWidth = GameCanvas.font.charWidth(tagged);
                        String taggedText = tag + tagged;
                        if (currentWidth + taggedWidth <= maxPixelsPerLine) {
                            strLine = strLine + taggedText;
                            currentWidth += taggedWidth;
                            pos++;
                            continue;
                        }
                        lines[lineCount] = strLine;
                        lineCount++;
                        currentWidth = taggedWidth;
                        strLine = taggedText;
                        pos++;
                        continue;
                    }
                    // Digits, ASCII letters and the listed ASCII punctuation are measured with the
                    // font. Everything else takes the fixed charWidth, except the ideographic
                    // space and the two curly quotes, which keep their font width.
                    boolean halfWidth = ch >= '0' && ch <= '9' || ch >= 'a' && ch <= 'z' || ch >= 'A' && ch <= 'Z'
                            || ch == ',' || ch == '!' || ch == ':' || ch == '.' || ch == '/' || ch == '?' || ch == ';'
                            || ch == '~' || ch == '(' || ch == ')' || ch == '[' || ch == ']' || ch == '<' || ch == '>'
                            || ch == ' ' || ch == '-' || ch == '@' || ch == '"' || ch == '_';
                    // Other characters are full-width glyphs
                    if (!halfWidth && ch != '\u3000' && ch != '\u201c' && ch != '\u201d') {
                        w = GameCanvas.charWidth;
                    }
                    if (currentWidth + w <= maxPixelsPerLine) {
                        strLine = strLine + ch;
                        currentWidth += w;
                        pos++;
                        continue;
                    }
                    // On overflow, a character followed by '^' is kept with that '^' on the
                    // current line.
                    currentWidth = 0;
                    if (pos + 1 < str.length() && str.charAt(pos + 1) == '^') {
                        strLine = strLine + ch;
                        pos += 2;
                    } else {
                        // Punctuation may not start a line, so it stays on the current one
                        boolean fullWidthPunctuation = ch == '\uff0c' || ch == '\uff01' || ch == '\u3002' || ch == '\u2026'
                                || ch == '\uff5e' || ch == '\uff0f' || ch == '\u300a' || ch == '\u300b' || ch == '\uff1f'
                                || ch == '\u3001' || ch == '\uff1b' || ch == '\uff1a' || ch == '\uff08' || ch == '\uff09'
                                || ch == '\uff3b' || ch == '\uff3d' || ch == '\u3000' || ch == '\u201c' || ch == '\u201d';
                        // Any other overflowing character is left for the next line, because pos
                        // is not advanced.
                        if (fullWidthPunctuation) {
                            strLine = strLine + ch;
                            pos++;
                        }
                    }
                }
                // Reached after an overflow or a newline: the text gathered so far is closed as
                // one line, and measuring starts again from 0.
                lines[lineCount] = strLine;
                lineCount++;
                strLine = "";
            }
            // Whatever remains after the last character becomes the final line.
            if (!strLine.equals("")) {
                lines[lineCount] = strLine;
                lineCount++;
            }
        } catch (Exception e) {
            // A failure, such as a tag whose '^' would lie past the end of the text, is printed,
            // and the lines found so far are still returned.
            e.printStackTrace();
        }
        // Copies only the filled entries, so the result is exactly lineCount long, which is 0 for
        // an empty string.
        String[] result = new String[lineCount];
        for (int i = 0; i < lineCount; i++) {
            result[i] = lines[i];
        }
        return result;
    }
}
