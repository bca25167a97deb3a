/*
 * Helpers other classes share: images loaded through a path cache and drawn with MIDP transforms,
 * random numbers, fixed-point sine and cosine, rectangle tests, copy-on-insert array edits and the
 * loading tip. The rest reads and writes the save slot chosen by GameCanvas.saveSlot as five RMS
 * records. Each record is built with a DataOutputStream and read back with a DataInputStream in
 * exactly the same field order. Every record access opens the store, copies the bytes and closes
 * it again, so no store stays open between calls. A missing store or record leaves the related
 * game state as it was, except the header, which falls back to the empty marker.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

// Shared helpers: image loading and drawing, random numbers, small array edits,
// and the save slots (one RecordStore per slot).
public final class ImageUtil {

    // Transforms: the MIDP javax.microedition.lcdui.game.Sprite.TRANS_* values
    public static final int FLIP_VERTICAL = 1;   // TRANS_MIRROR_ROT180
    /**
     * These go in the transform argument of drawWithMode or drawRegion; 0, no transform, has no
     * constant here.
     */
    public static final int MIRROR = 2;          // TRANS_MIRROR
    public static final int ROT180 = 3;          // TRANS_ROT180
    public static final int TRANS_TRANSPOSE = 4; // TRANS_MIRROR_ROT270
    public static final int ROT90 = 5;           // TRANS_ROT90
    public static final int ROT270 = 6;          // TRANS_ROT270
    public static final int MIRROR_ROT90 = 7;    // TRANS_MIRROR_ROT90
    // the title/save-list ornament drawn again below the items, flipped upside down
    public static final int transMirror = 1;
    // transforms of the battle arrows (arrowImage points left, tabArrow points up)
    public static final int anchorCenter = 5;
    /**
     * anchorTop has ROT270's value 6, anchorBottom has MIRROR's 2, and anchorRight has ROT90's 5,
     * the same as anchorCenter.
     */
    public static final int anchorTop = 6;
    public static final int anchorBottom = 2;
    public static final int anchorRight = 5;

    /**
     * Keyed by resource path; entries stay until clearCache.
     */
    private static Hashtable imageCache = new Hashtable();
    /**
     * One generator shared by all the random helpers below.
     */
    private static Random rng = new Random();
    // the wrapped lines of the tip chosen for the loading screen
    public static String[] loadingTip = null;

    // .png and .gxz files both hold PNG bytes, so Image.createImage reads either; images are cached by path
    public static Image loadImage(String path) {
        // A failed load prints the trace, caches nothing and returns null, so the next call with
        // the same path tries again.
        Image image = (Image) imageCache.get(path);
        if (image == null) {
            try {
                image = Image.createImage(path);
                imageCache.put(path, image);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return image;
    }

    public static void clearCache() {
        // Drops only the cache's references; images already handed out stay usable, and later
        // loadImage calls read the files again.
        imageCache.clear();
    }

    // Draws the whole image with a transform; anchor 0 means TOP|LEFT
    public static void drawWithMode(Graphics g, Image img, int x, int y, int anchor, int transform) {
        // anchor 0 is replaced by TOP|LEFT before the call, and the whole image is the source
        // region.
        if (anchor == 0) {
            anchor = Graphics.TOP | Graphics.LEFT;
        }
        g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
    }

    // Draws the region (sx, sy, w, h) of the image at (x, y), TOP|LEFT; an empty region draws nothing
    public static void drawRegion(Graphics g, Image img, int sx, int sy, int w, int h, int x, int y, int transform) {
        // A zero or negative width or height returns before Graphics.drawRegion is reached, so a
        // computed size of 0 simply draws nothing.
        if (w <= 0 || h <= 0) {
            return;
        }
        g.drawRegion(img, sx, sy, w, h, transform, x, y, Graphics.TOP | Graphics.LEFT);
    }

    // The same region draw with its arguments in another order (the anchor is always 0, TOP|LEFT)
    public static void drawRegion(int sx, int sy, int w, int h, int x, int y, Graphics g, Image img, int transform, int anchor) {
        drawRegion(g, img, sx, sy, w, h, x, y, transform);
    }

    // A non-negative random int
    public static int random() {
        // Clearing the sign bit maps any int into 0..2^31-1: -5 (0xFFFFFFFB) becomes 2147483643.
        return rng.nextInt() & 0x7fffffff;
    }

    // A random int in [0, n)
    public static int random(int n) {
        // n has to be positive, as Random.nextInt(int) requires.
        return rng.nextInt(n);
    }

    // A random int in [lo, hi], both bounds included
    public static int randomInRange(int lo, int hi) {
        // lo 3 and hi 5 give 3 + nextInt(3), so 3, 4 or 5; hi has to be at least lo.
        return lo + rng.nextInt(hi - lo + 1);
    }

    // sin of an angle in degrees, x256
    public static int sine(int deg) {
        // floor(x + 0.5) rounds half up: sine(30) gives 128, sine(90) 256 and sine(270) -256.
        return (int) Math.floor(Math.sin(Math.toRadians(deg)) * 256 + 0.5);
    }

    // cos of an angle in degrees, x256
    public static int cosine(int deg) {
        // Same rounding: cosine(60) gives 128 and cosine(180) -256.
        return (int) Math.floor(Math.cos(Math.toRadians(deg)) * 256 + 0.5);
    }

    public static boolean intersects(int ax, int ay, int aw, int ah, int bx, int by, int bw, int bh) {
        // Delegates to TileMap.rectsOverlap, with both rectangles given as x, y, width, height.
        return TileMap.rectsOverlap(ax, ay, aw, ah, bx, by, bw, bh);
    }

    // Whether the point (px, py) lies in the rectangle (rx, ry, w, h)
    public static boolean overlaps(int px, int py, int rx, int ry, int w, int h) {
        // Ranges are half-open: a rectangle at 10 with width 5 contains 10 to 14, and 15 is
        // outside.
        return px >= rx && px < rx + w && py >= ry && py < ry + h;
    }

    // A copy of the array with e inserted at idx (idx == length appends)
    public static Fighter2[] insertAt(Fighter2[] array, short idx, Fighter2 e) {
        // idx may run from 0 to length: [a, b] with idx 1 gives [a, e, b]. Only references are
        // copied, so the fighters themselves are shared.
        Fighter2[] result = new Fighter2[array.length + 1];
        System.arraycopy(array, 0, result, 0, idx);
        result[idx] = e;
        System.arraycopy(array, idx, result, idx + 1, array.length - idx);
        return result;
    }

    // A copy of the array without the element at idx
    public static Fighter2[] removeAt(Fighter2[] array, short idx) {
        // idx has to be a valid index: [a, e, b] with idx 1 gives [a, b]. The input array is left
        // unchanged.
        Fighter2[] result = new Fighter2[array.length - 1];
        System.arraycopy(array, 0, result, 0, idx);
        System.arraycopy(array, idx + 1, result, idx, array.length - idx - 1);
        return result;
    }

    // A copy of the table with row inserted at idx (idx == length appends)
    public static short[][] appendRow(short[][] table, short idx, short[] row) {
        // The new table shares its rows with the input table by reference, and row goes in without
        // being copied.
        short[][] result = new short[table.length + 1][];
        System.arraycopy(table, 0, result, 0, idx);
        result[idx] = row;
        System.arraycopy(table, idx, result, idx + 1, table.length - idx);
        return result;
    }

    public static void setLoadingTip(String tip, int width, int flags) {
        // Replaces the previous tip with the wrapped lines.
        loadingTip = MenuData.wrapText(tip, width, flags);
    }

    // ---- Saves: slot GameCanvas.saveSlot is the RecordStore "save<slot>",
    // records 1 header, 2 players, 3 flags, 4 things, 5 settings. A missing store is an empty slot ("空").

    public static boolean hasSaveData() {
        // Returns true as soon as one name is set and is not the empty marker; null entries count
        // as empty.
        for (int i = 0; i < GameCanvas.saveNames.length; i++) {
            if (GameCanvas.saveNames[i] != null && !GameCanvas.saveNames[i].equals("空")) {
                return true;
            }
        }
        return false;
    }

    private static DataInputStream readRecord(int id) {
        RecordStore store = null;
        try {
            // createIfNecessary is false, so a slot that was never saved fails to open and yields
            // null, as do a missing record and any other error.
            store = RecordStore.openRecordStore("save" + GameCanvas.saveSlot, false);
            // getRecord returns its own copy of the bytes, so the stream stays readable after
            // finally closes the store.
            return new DataInputStream(new ByteArrayInputStream(store.getRecord(id)));
        } catch (Exception e) {
            return null;
        } finally {
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (Exception e) {
                }
            }
        }
    }

    private static boolean writeRecord(int id, ByteArrayOutputStream bytes) {
        RecordStore store = null;
        try {
            // The store is created on its first write.
            store = RecordStore.openRecordStore("save" + GameCanvas.saveSlot, true);
            // RMS ids start at 1 and setRecord needs an existing id, so empty records are appended
            // until id exists: a new store gets records 1, 2 and 3 before record 3 is set.
            while (store.getNextRecordID() <= id) {
                store.addRecord(null, 0, 0);
            }
            byte[] data = bytes.toByteArray();
            store.setRecord(id, data, 0, data.length);
            // Returns true only when setRecord succeeded; any failure prints the trace and returns
            // false.
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (Exception e) {
                }
            }
        }
    }

    public static void loadHeader() {
        // Defaults to the empty marker, so an unreadable slot shows as empty in the save list.
        String name = "空";
        DataInputStream in = readRecord(1);
        if (in != null) {
            try {
                name = in.readUTF();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Only the entry for the current saveSlot is written.
        GameCanvas.saveNames[GameCanvas.saveSlot] = name;
    }

    public static void saveHeader() {
        // The header is the time string shown in the save list.
        String name = GameCanvas.getTimeString();
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeUTF(name);
            // The list entry changes only if the record was written, so a failed save keeps the
            // old name.
            if (writeRecord(1, bytes)) {
                GameCanvas.saveNames[GameCanvas.saveSlot] = name;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Field order: stateId, level, hp, hitCount, expGained, the equipment count and then each
     * entry, direction, tileRow, tileCol, pixelX, pixelY. readFighter has to read the same order
     * and sizes.
     */
    private static void writeFighter(DataOutputStream out, Fighter2 f) throws IOException {
        out.writeShort(f.stateId);
        out.writeShort(f.level);
        out.writeInt(f.hp);
        out.writeShort(f.hitCount);
        out.writeInt(f.expGained);
        // The count is one byte and is read back signed, so up to 127 equipment entries
        // round-trip.
        out.writeByte(f.equipment.length);
        for (int i = 0; i < f.equipment.length; i++) {
            out.writeInt(f.equipment[i]);
        }
        out.writeByte(f.direction);
        out.writeInt(f.tileRow);
        out.writeInt(f.tileCol);
        out.writeInt(f.pixelX);
        out.writeInt(f.pixelY);
    }

    // Rebuilds a party member with Fighter2's own setup, then puts back its saved stats and place
    private static Fighter2 readFighter(DataInputStream in) throws IOException {
        short stateId = in.readShort();
        short level = in.readShort();
        int hp = in.readInt();
        short sp = in.readShort();
        int exp = in.readInt();
        int[] equipment = new int[in.readByte()];
        for (int i = 0; i < equipment.length; i++) {
            equipment[i] = in.readInt();
        }
        byte direction = in.readByte();
        int tileRow = in.readInt();
        int tileCol = in.readInt();
        // setupFighter builds the fighter from the saved id, place, level and direction first. Hp,
        // energy, experience, equipment and position are assigned afterwards, so the saved values
        // replace whatever setup put there.
        Fighter2 f = new Fighter2();
        f.setupFighter(stateId, tileRow, tileCol, level, direction, false);
        f.hp = hp;
        f.hitCount = sp;
        f.expGained = exp;
        f.equipment = equipment;
        f.tileRow = tileRow;
        f.tileCol = tileCol;
        // pixelX and pixelY are read last because writeFighter writes them last.
        f.pixelX = in.readInt();
        f.pixelY = in.readInt();
        return f;
    }

    // hero, the four partner records (null when never met), then the party order
    // (-1 = the hero, k = partners[k])
    public static void savePlayers() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // Each partner slot gets a presence flag, and only present partners are written, so
            // loadPlayers reads a flag before each one.
            writeFighter(out, GameCanvas.hero);
            for (int k = 0; k < GameCanvas.partners.length; k++) {
                out.writeBoolean(GameCanvas.partners[k] != null);
                if (GameCanvas.partners[k] != null) {
                    writeFighter(out, GameCanvas.partners[k]);
                }
            }
            out.writeByte(GameCanvas.players.length);
            for (int i = 0; i < GameCanvas.players.length; i++) {
                // Each party member is written as the index of the partners entry it is (==), or
                // -1 when it is none of them, which is how the hero is stored.
                int code = -1;
                for (int k = 0; k < GameCanvas.partners.length; k++) {
                    if (GameCanvas.players[i] == GameCanvas.partners[k]) {
                        code = k;
                    }
                }
                out.writeByte(code);
            }
            writeRecord(2, bytes);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void loadPlayers() {
        DataInputStream in = readRecord(2);
        if (in == null) {
            return;
        }
        try {
            // The hero is read first and marked present; then each partner slot is filled, or set
            // to null, according to its flag.
            Fighter2 hero = readFighter(in);
            hero.isPresent = true;
            for (int k = 0; k < GameCanvas.partners.length; k++) {
                // partners entries are replaced as they are read, so an IOException part way
                // through leaves some already loaded while hero and players keep their old values.
                GameCanvas.partners[k] = in.readBoolean() ? readFighter(in) : null;
            }
            Fighter2[] players = new Fighter2[in.readByte()];
            for (int i = 0; i < players.length; i++) {
                byte code = in.readByte();
                // Codes point into the partners just loaded, so players holds the same objects as
                // hero and partners, as it did before saving.
                players[i] = code < 0 ? hero : GameCanvas.partners[code];
            }
            GameCanvas.hero = hero;
            GameCanvas.players = players;
            // activeCount is set to the full party size.
            GameCanvas.activeCount = (byte) players.length;
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void saveFlags() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            short[] flags = GameCanvas.instance.flags;
            // The length goes first as a short, then each flag; loadFlags allocates the array from
            // that length.
            out.writeShort(flags.length);
            for (int i = 0; i < flags.length; i++) {
                out.writeShort(flags[i]);
            }
            writeRecord(3, bytes);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void loadFlags() {
        DataInputStream in = readRecord(3);
        if (in == null) {
            return;
        }
        try {
            short[] flags = new short[in.readShort()];
            for (int i = 0; i < flags.length; i++) {
                flags[i] = in.readShort();
            }
            // The array is swapped in only after every value has been read, so a failed read keeps
            // the current flags.
            GameCanvas.instance.flags = flags;
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void saveThings() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            long[] things = GameCanvas.instance.thingsState;
            // Same layout as the flags record, but with 8-byte longs.
            out.writeShort(things.length);
            for (int i = 0; i < things.length; i++) {
                out.writeLong(things[i]);
            }
            writeRecord(4, bytes);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void loadThings() {
        DataInputStream in = readRecord(4);
        if (in == null) {
            return;
        }
        try {
            long[] things = new long[in.readShort()];
            for (int i = 0; i < things.length; i++) {
                things[i] = in.readLong();
            }
            // As with flags, the new array replaces the old one only after a complete read.
            GameCanvas.instance.thingsState = things;
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static void writeTable(DataOutputStream out, short[][] table) throws IOException {
        // Each row carries its own length, so ragged tables and empty rows round-trip.
        out.writeShort(table.length);
        for (int i = 0; i < table.length; i++) {
            out.writeShort(table[i].length);
            for (int j = 0; j < table[i].length; j++) {
                out.writeShort(table[i][j]);
            }
        }
    }

    private static short[][] readTable(DataInputStream in) throws IOException {
        short[][] table = new short[in.readShort()][];
        for (int i = 0; i < table.length; i++) {
            table[i] = new short[in.readShort()];
            for (int j = 0; j < table[i].length; j++) {
                table[i][j] = in.readShort();
            }
        }
        return table;
    }

    private static void writeBytes(DataOutputStream out, byte[][] table) throws IOException {
        out.writeShort(table.length);
        for (int i = 0; i < table.length; i++) {
            out.writeShort(table[i].length);
            // Rows are written raw after their short length; readBytes reads them back with
            // readFully, which needs the whole row to be present.
            out.write(table[i]);
        }
    }

    private static byte[][] readBytes(DataInputStream in) throws IOException {
        byte[][] table = new byte[in.readShort()][];
        for (int i = 0; i < table.length; i++) {
            table[i] = new byte[in.readShort()];
            in.readFully(table[i]);
        }
        return table;
    }

    // stage, money, the bag tables, skills, battle tutorial state, upgrades
    public static void saveSettings() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // This order is the record format: loadSettings reads the same fields in the same
            // order, so a field added to one must be added at the same place in the other.
            out.writeShort(GameCanvas.stageId);
            out.writeInt(DataTables.coins);
            out.writeInt(DataTables.aoyi_ready_times);
            writeTable(out, DataTables.bagSlots);
            writeTable(out, DataTables.using_equip);
            writeTable(out, DataTables.skill_20_equip);
            writeTable(out, DataTables.skill_equip);
            writeTable(out, DataTables.backpack_20_equip);
            writeBytes(out, BattleScreen.skillSlots);
            out.writeByte(BattleScreen.skillLevel);
            out.writeBoolean(BattleScreen.firstRun);
            out.writeBoolean(BattleScreen.hasIntro);
            out.writeBoolean(BattleScreen.introVisible);
            out.writeBoolean(BattleScreen.hintVisible);
            out.writeBoolean(BattleScreen.dialogOpen);
            out.writeBoolean(BattleScreen.skillHintOn);
            out.writeBoolean(BattleScreen.enemyHintOn);
            out.writeBoolean(BattleScreen.extraHintOn);
            // The record ends with GameMenuScreen's meridian levels and cultivation.
            writeBytes(out, GameMenuScreen.upgradeLevels);
            out.writeInt(GameMenuScreen.cultivation);
            writeRecord(5, bytes);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void loadSettings() {
        DataInputStream in = readRecord(5);
        if (in == null) {
            return;
        }
        try {
            // Each field is assigned as soon as it is read, so an IOException part way through
            // leaves the earlier fields loaded and the later ones as they were.
            GameCanvas.stageId = in.readShort();
            DataTables.coins = in.readInt();
            DataTables.aoyi_ready_times = in.readInt();
            DataTables.bagSlots = readTable(in);
            DataTables.using_equip = readTable(in);
            DataTables.skill_20_equip = readTable(in);
            DataTables.skill_equip = readTable(in);
            DataTables.backpack_20_equip = readTable(in);
            BattleScreen.skillSlots = readBytes(in);
            BattleScreen.skillLevel = in.readByte();
            BattleScreen.firstRun = in.readBoolean();
            BattleScreen.hasIntro = in.readBoolean();
            BattleScreen.introVisible = in.readBoolean();
            BattleScreen.hintVisible = in.readBoolean();
            BattleScreen.dialogOpen = in.readBoolean();
            BattleScreen.skillHintOn = in.readBoolean();
            BattleScreen.enemyHintOn = in.readBoolean();
            BattleScreen.extraHintOn = in.readBoolean();
            // upgradeLevels takes the saved dimensions, replacing the 8 by 3 array that
            // GameMenuScreen allocates.
            GameMenuScreen.upgradeLevels = readBytes(in);
            GameMenuScreen.cultivation = in.readInt();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
