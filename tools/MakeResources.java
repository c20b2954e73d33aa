/*
 * Generates the game's data files and placeholder art and sound in the folder named by the first
 * argument. main writes txt.bin from two string arrays, derives a character set from those same
 * strings, draws two font images while recording where each glyph lies, and then writes local.bin:
 * menu tables, the character list, the glyph table, and sprite and tile tables, in a fixed order
 * that a reader must match. Tracks are built from closed centre-line loops. Each tile's distance
 * to the loop decides between road, off-road and wall, and a heading towards a point further along
 * the loop goes into kier.bin. Objects spaced along the loop go into lev.bin. Every table goes
 * through writeBytes or writeShorts, which put the row and column counts in front.
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import javax.imageio.ImageIO;

/**
 * Writes the game's resources into the folder given as the only argument (src/main/resources):
 * the text and table files read by MenuCanvas and GameCanvas (txt.bin, local.bin, lev.bin,
 * kier.bin), the two bitmap fonts, and blank placeholder images and sounds.
 * Run from the project root: java tools/MakeResources.java src/main/resources
 */
public class MakeResources {
    /**
     * Set by main before any file is opened; every writer resolves its file name against this
     * folder.
     */
    static File out;

    /**
     * With no argument, args[0] throws before anything is written; mkdirs creates the folder and
     * its parents if they are missing.
     */
    public static void main(String[] args) throws IOException {
        out = new File(args[0]);
        out.mkdirs();
        String[] texts = menuTexts();
        // Empty strings hold their positions, so, for example, "RACE OVER - PRESS FIRE" stays at
        // index 8 and the acceleration hint at index 11 of this second list.
        String[] race = { "RESUME", "QUIT RACE", "EXIT GAME", "SOUND: EFFECTS", "SOUND: MUSIC", "", "", "",
            "RACE OVER - PRESS FIRE", "", "", "PRESS 2 TO ACCELERATE" };
        DataOutputStream txt = open("txt.bin");
        writeStrings(txt, texts);
        writeStrings(txt, race);
        txt.close();
        // The character set is taken from the same two arrays that go into txt.bin, so every
        // character in those texts gets a glyph.
        char[] chars = fontChars(texts, race);
        byte[][] glyphs = writeFonts(chars);
        DataOutputStream local = open("local.bin");
        writeMenus(local);
        // A count, then one char per glyph; entry i of this list belongs to glyph row i written
        // next.
        local.writeInt(chars.length);
        for (char c : chars)
            local.writeChar(c);
        writeBytes(local, glyphs);
        // local.bin order after the glyphs: sprite table, tile masks, bullet sprites, one
        // tile-info table for each of the three tile sets, and car sprites.
        writeShorts(local, spriteTable());
        writeShorts(local, tileMasks());
        writeShorts(local, bulletSprites());
        for (int set = 0; set < 3; set++)
            writeShorts(local, tileInfo(set));
        writeShorts(local, carSprites());
        local.close();
        writeTracks();
        writeImages();
        writeSounds();
    }

    // ---- texts -------------------------------------------------------------------------------

    static String[] menuTexts() {
        // 97 slots, indices 0 to 96. The fixed texts and the labels fill their own ids, and every
        // other slot becomes an empty string, because writeUTF cannot write null.
        String[] t = new String[97];
        String[][] fixed = {
            { "1", "DIFFICULTY" }, { "2", "SOUND" }, { "3", "BACKLIGHT" }, { "4", "About" }, { "5", "Help" },
            { "11", "VIBRATION" }, { "12", "OPTIONS" }, { "14", "Back" },
            { "15", "Pick-ups: arrows boost, ramps jump, boxes give ammo, oil makes you spin and "
                + "barrels hurt. Walls and other cars cost health; a wrecked car is out of the race." },
            { "17", "ENABLE SOUND?" },
            { "18", "Drive round the track and cross the line ahead of your rivals.\n\nKeys:\n" },
            { "19", "Top-down car racing\nVersion " }, { "20", "accelerate" }, { "21", "steer left" },
            { "22", "steer right" }, { "23", "music or sound effects" },
            { "24", "\n\nSix race modes, nine tracks, three cars." }, { "25", "YES" }, { "26", "NO" },
            { "28", "DISCARD SERIES?" }, { "29", "Loading..." },
            { "36", "8: brake and reverse\n5: fire\nright soft key: pause menu" },
            { "38", "SINGLE RACE" }, { "39", "SOLO" }, { "40", "DUEL" }, { "41", "CHAMPIONSHIP" },
            { "42", "KNOCKOUT" }, { "43", "ENDURANCE" }, { "44", "GAME MODE" }, { "45", "TRACK" },
            { "56", "CAR" }, { "60", "YOU" }, { "61", "MAX" }, { "62", "LENA" }, { "63", "OSCAR" },
            { "64", "NINA" }, { "65", "VICTOR" }, { "66", "IRIS" }, { "67", "BRUNO" }, { "68", "KAI" },
            { "69", "ZOE" }, { "70", "FELIX" }, { "71", "YOU ARE OUT!" }, { "72", "YOU WIN THE KNOCKOUT!" },
            { "73", "CHAMPIONSHIP OVER" }, { "74", "PRESS FIRE" }, { "75", "GET READY" }, { "76", "ROUND " },
            { "77", "LAPS: " }, { "78", "RESULTS" }, { "79", "TOTALS" }, { "80", "NAME" }, { "81", "PTS" },
            { "82", "POS" }, { "83", "SPEED" }, { "84", "HANDLING" }, { "85", "GRIP" } };
        // The keys are decimal strings; none of them repeats a LABEL_IDS value, so the two loops
        // never overwrite each other.
        for (String[] f : fixed)
            t[Integer.parseInt(f[0])] = f[1];
        for (int i = 0; i < LABELS.length; i++)
            t[LABEL_IDS[i]] = LABELS[i];
        // Fills the gaps, such as 13 and 39, with empty strings.
        for (int i = 0; i < t.length; i++)
            if (t[i] == null)
                t[i] = "";
        return t;
    }

    // Menu labels, stored at the text indices the code leaves free.
    static final String[] LABELS = { "NEW GAME", "CONTINUE", "OPTIONS", "HELP", "ABOUT", "EXIT", "BACK",
        "YES", "NO", "SINGLE RACE", "SOLO", "DUEL", "CHAMPIONSHIP", "KNOCKOUT", "ENDURANCE",
        "GREEN VALLEY", "FOREST RING", "LAKESIDE", "DUNE RUN", "CANYON", "OASIS", "ICE FIELD",
        "GLACIER", "FROST PEAK", "ROADSTER", "COUPE", "RALLY", "EASY", "NORMAL", "HARD",
        "SOUND", "SOUND ON/OFF", "VIBRATION", "BACKLIGHT", "OFF", "LOW", "MEDIUM", "HIGH", "ON" };
    /**
     * LABELS[i] is stored at LABEL_IDS[i]; both arrays hold 39 entries, and an entry added to one
     * needs its partner at the same position in the other.
     */
    static final int[] LABEL_IDS = { 0, 6, 7, 8, 9, 10, 16, 27, 30, 31, 32, 33, 34, 35, 37,
        46, 47, 48, 49, 50, 51, 52, 53, 54, 55, 57, 58, 59, 86, 87, 88, 89, 90, 91, 92, 93, 94, 95, 96 };

    /**
     * Maps a label to its text id by linear search; a name missing from LABELS throws, so a
     * misspelt menu entry stops generation.
     */
    static int label(String s) {
        for (int i = 0; i < LABELS.length; i++)
            if (LABELS[i].equals(s))
                return LABEL_IDS[i];
        throw new IllegalArgumentException(s);
    }

    // ---- menus: per menu a list of {label, target menu, target entry, action} ----------------

    static int[][][] menus() {
        // Eleven menus, each a list of rows holding {label text id, target menu, target entry,
        // action}.
        int back = label("BACK");
        int[][][] m = new int[11][][];
        // NEW GAME leads to menu 10, whose YES opens mode menu 9; CONTINUE, HELP, ABOUT and EXIT
        // stay in menu 0 and act through their action codes.
        m[0] = new int[][] { { label("NEW GAME"), 10, 0, 0 }, { label("CONTINUE"), 0, 0, 20 },
            { label("OPTIONS"), 2, 0, 0 }, { label("HELP"), 0, 0, 3 }, { label("ABOUT"), 0, 0, 4 },
            { label("EXIT"), 0, 0, 5 } };
        // Difficulty menu 1; its BACK returns to track menu 8.
        m[1] = list(new String[] { "EASY", "NORMAL", "HARD" }, 0, 0, 6, back, 8, 0);
        m[2] = new int[][] { { label("SOUND"), 3, 0, 7 }, { label("SOUND ON/OFF"), 6, 0, 0 },
            { label("VIBRATION"), 4, 0, 8 }, { label("BACKLIGHT"), 5, 0, 9 }, { back, 0, 2, 0 } };
        m[3] = new int[][] { { label("OFF"), 2, 0, 11 }, { label("LOW"), 2, 0, 10 }, { label("MEDIUM"), 2, 0, 16 },
            { label("HIGH"), 2, 0, 17 }, { back, 2, 0, 0 } };
        m[4] = new int[][] { { label("ON"), 2, 2, 12 }, { label("OFF"), 2, 2, 13 }, { back, 2, 2, 0 } };
        m[5] = new int[][] { { label("OFF"), 2, 3, 15 }, { label("ON"), 2, 3, 14 }, { back, 2, 3, 0 } };
        m[6] = new int[][] { { label("ON"), 2, 1, 10 }, { label("OFF"), 2, 1, 11 }, { back, 2, 1, 0 } };
        // The new-game chain runs mode 9 → car 7 → track 8 → difficulty 1, and each BACK returns
        // one step to the menu before it.
        m[7] = list(new String[] { "ROADSTER", "COUPE", "RALLY" }, 8, 0, 1, back, 9, 0);
        m[8] = list(new String[] { "GREEN VALLEY", "FOREST RING", "LAKESIDE", "DUNE RUN", "CANYON", "OASIS",
            "ICE FIELD", "GLACIER", "FROST PEAK" }, 1, 0, 18, back, 7, 0);
        m[9] = list(new String[] { "SINGLE RACE", "SOLO", "DUEL", "CHAMPIONSHIP", "KNOCKOUT", "ENDURANCE" },
            7, 0, 19, back, 0, 0);
        m[10] = new int[][] { { label("YES"), 9, 0, 2 }, { label("NO"), 0, 0, 0 } };
        return m;
    }

    /**
     * One row per name, all sharing the target, entry and action, plus a final BACK row with
     * action 0. For example, three names give four rows.
     */
    static int[][] list(String[] names, int target, int item, int action, int back, int backTarget, int backItem) {
        int[][] l = new int[names.length + 1][];
        for (int i = 0; i < names.length; i++)
            l[i] = new int[] { label(names[i]), target, item, action };
        l[names.length] = new int[] { back, backTarget, backItem, 0 };
        return l;
    }

    /**
     * Writes five tables, one menu per row. Each table is padded with zero bytes to the longest
     * menu, which is track menu 8 with 10 rows.
     */
    static void writeMenus(DataOutputStream d) throws IOException {
        int[][][] m = menus();
        int width = 0;
        for (int[][] menu : m)
            width = Math.max(width, menu.length);
        // labels, row counts, target entries, target menus, actions
        int[] column = { 0, -1, 2, 1, 3 };
        // For c = -1, each row present writes 1 and the padding stays 0, so menu 10 reads
        // 1,1,0,0,0,0,0,0,0,0. Other columns copy that field of each row; all values up to 96 fit
        // in a byte.
        for (int c : column) {
            byte[][] table = new byte[m.length][width];
            for (int i = 0; i < m.length; i++)
                for (int j = 0; j < m[i].length; j++)
                    table[i][j] = (byte) (c < 0 ? 1 : m[i][j][c]);
            writeBytes(d, table);
        }
    }

    // ---- fonts -------------------------------------------------------------------------------

    static char[] fontChars(String[] a, String[] b) {
        // The TreeSet sorts and removes duplicates. Uppercasing means only capitals are drawn, and
        // the digits and "*-/:." are added even if no text uses them.
        TreeSet<Character> set = new TreeSet<>();
        // Characters at or below space, such as the newlines in the help text, are skipped; the
        // space itself is put at index 0 below.
        for (char s : (String.join("", a) + String.join("", b) + "0123456789*-/:.").toUpperCase().toCharArray())
            if (s > ' ')
                set.add(s);
        char[] chars = new char[set.size() + 1];
        chars[0] = ' ';
        int i = 1;
        for (char c : set)
            chars[i++] = c;
        return chars;
    }

    /** Lays the glyphs out in rows below x 128 (the table holds bytes) and draws both fonts. */
    static byte[][] writeFonts(char[] chars) throws IOException {
        Font font = new Font("DejaVu Sans", Font.BOLD, 11);
        BufferedImage probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
        FontMetrics fm = probe.createGraphics().getFontMetrics(font);
        // Every glyph shares a fixed cell height of 13 px, and rows are 14 px apart.
        int h = 13;
        byte[][] glyphs = new byte[chars.length][];
        int x = 0, y = 0;
        for (int i = 0; i < chars.length; i++) {
            // A space is 5 px wide; other widths come from the font metrics.
            int w = chars[i] == ' ' ? 5 : fm.charWidth(chars[i]);
            // Wraps once a glyph would reach past x 127. For example, at x = 120 a 9 px glyph
            // moves to x = 0 on the next row, 14 px lower.
            if (x + w > 127) {
                x = 0;
                y += h + 1;
            }
            // Glyph row: x, y, width, height, and two constant 1s.
            glyphs[i] = new byte[] { (byte) x, (byte) y, (byte) w, (byte) h, 1, 1 };
            x += w + 1;
        }
        // Both fonts share the layout recorded above and differ only in colour, white and yellow.
        int[] colors = { 0xffffff, 0xffe000 };
        String[] names = { "font.png", "font2.png" };
        for (int f = 0; f < 2; f++) {
            // The height y + h + 1 covers the last row of glyphs.
            BufferedImage img = new BufferedImage(128, y + h + 1, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = img.createGraphics();
            g.setFont(font);
            g.setColor(new Color(colors[f]));
            for (int i = 0; i < chars.length; i++)
                g.drawString(String.valueOf(chars[i]), glyphs[i][0], glyphs[i][1] + fm.getAscent() - 1);
            ImageIO.write(img, "png", new File(out, names[f]));
        }
        return glyphs;
    }

    // ---- race tables -------------------------------------------------------------------------

    // Tile ids per set: road, off-road, wall, then the start line's low, middle and high ids.
    static final int[][] TILE_IDS = { { 0, 1, 2, 102, 103, 104 }, { 0, 1, 2, 94, 95, 96 }, { 0, 1, 2, 98, 99, 100 } };
    // Tile images per set: road, off-road, wall, start line.
    static final int[][] TILE_IMAGES = { { 0, 1, 2, 3 }, { 4, 5, 6, 7 }, { 9, 10, 11, 12 } };

    /** image, src x, src y, unused, next tile, slow mask, wall mask; unlisted ids are walls. */
    static int[][] tileInfo(int set) {
        // 105 entries cover ids 0 to 104, the highest start-line id. Every id starts as a wall,
        // and only road, off-road and the three start-line ids are replaced.
        int[][] t = new int[105][];
        int[] img = TILE_IMAGES[set];
        for (int id = 0; id < t.length; id++)
            t[id] = new int[] { img[2], 0, 0, 0, -1, 37, 37 };
        // Mask indices point into tileMasks, where entry 37 has every bit set and entry 10 has
        // none. Road clears both masks, off-road sets only the slow mask, and walls set both.
        t[TILE_IDS[set][0]] = new int[] { img[0], 0, 0, 0, -1, 10, 10 };
        t[TILE_IDS[set][1]] = new int[] { img[1], 0, 0, 0, -1, 37, 10 };
        // All three start-line ids behave like road but show the start-line image.
        for (int k = 3; k < 6; k++)
            t[TILE_IDS[set][k]] = new int[] { img[3], 0, 0, 0, -1, 10, 10 };
        return t;
    }

    static int[][] tileMasks() {
        // 38 masks of 8 rows each; only index 37 is filled, with 0xff in every row, and all others
        // stay zero.
        int[][] m = new int[38][8];
        for (int i = 0; i < 8; i++)
            m[37][i] = 0xff;
        return m;
    }

    /** image, src x, src y, w, h, hotspot x, y, next frame, touch, hit w, hit h for ids 0..32. */
    static int[][] spriteTable() {
        // Every id starts as the default: image 16, cell 0, 24 px square, centred hotspot, no next
        // frame, touch 0, and a 4×4 hit box.
        int[][] s = new int[33][];
        for (int id = 0; id < s.length; id++)
            s[id] = new int[] { 16, 0, 0, 24, 24, 12, 12, -1, 0, 4, 4 };
        // Pairs of {sprite id, column in image 16}; ids 17 and 18 reuse columns 1 and 3.
        int[][] cells = { { 0, 0 }, { 1, 1 }, { 2, 2 }, { 3, 3 }, { 8, 4 }, { 9, 5 }, { 10, 6 }, { 17, 1 }, { 18, 3 } };
        for (int[] c : cells)
            s[c[0]][1] = c[1] * 24;
        s[2][8] = 1;
        // Ids 8 → 9 → 10 chain their frames and stop at 10; these three, together with id 2, are
        // the only ids with a non-zero touch value.
        for (int id = 8; id <= 10; id++) {
            s[id][8] = 2;
            s[id][7] = id < 10 ? id + 1 : -1;
        }
        // Smoke 23..27 and the wreck's explosion 28..32 play once through.
        for (int id = 23; id <= 32; id++) {
            // Smoke uses 16 px frames from image 20, and the explosion uses 24 px frames from
            // image 21. For example, id 30 has big = 1, x = (30 − 23 − 5)·24 = 48, a 24 px size,
            // hotspot 12, and next frame 31.
            int big = id >= 28 ? 1 : 0;
            s[id] = new int[] { 20 + big, (id - 23 - 5 * big) * 24, 0, 16 + 8 * big, 16 + 8 * big, 8 + 4 * big,
                8 + 4 * big, id == 27 || id == 32 ? -1 : id + 1, 0, 0, 0 };
        }
        return s;
    }

    /** 17 frames (16 headings and the wreck) per vehicle type, cut from image 14. */
    static int[][] carSprites() {
        // 3 vehicle types × 17 frames = 51 entries. For example, i = 20 is type 1, frame 3, cut at
        // (60, 20).
        int[][] s = new int[51][];
        for (int i = 0; i < s.length; i++)
            s[i] = new int[] { 14, (i % 17) * 20, (i / 17) * 20, 20, 20, 10, 10 };
        return s;
    }

    static int[][] bulletSprites() {
        int[][] s = new int[32][];
        // All 32 entries come from the 12×6 image 15: ids 0 to 15 use the cell at x 0, and ids 16
        // to 31 the cell at x 6.
        for (int i = 0; i < s.length; i++)
            s[i] = new int[] { 15, (i / 16) * 6, 0, 6, 6, 3, 3 };
        return s;
    }

    // ---- tracks ------------------------------------------------------------------------------

    static final int[][] SIZES = { { 40, 40 }, { 48, 50 }, { 60, 40 }, { 32, 50 }, { 40, 50 }, { 50, 40 },
        { 30, 40 }, { 30, 50 }, { 50, 30 } };
    /**
     * How many objects each of the nine tracks receives; writeTracks keeps placing until it
     * reaches this count.
     */
    static final int[] OBJECTS = { 28, 42, 29, 33, 28, 29, 31, 43, 29 };
    // Centre lines, closed loops; each starts at the foot of the start straight at x 6, driven upwards.
    static final int[][][] LOOPS = {
        { { 6, 34 }, { 6, 6 }, { 34, 6 }, { 34, 34 } },
        { { 6, 44 }, { 6, 6 }, { 42, 6 }, { 42, 44 }, { 30, 44 }, { 30, 20 }, { 18, 20 }, { 18, 44 } },
        { { 6, 34 }, { 6, 6 }, { 54, 6 }, { 54, 34 }, { 40, 34 }, { 40, 18 }, { 24, 18 }, { 24, 34 } },
        { { 6, 44 }, { 6, 6 }, { 26, 6 }, { 26, 18 }, { 18, 26 }, { 26, 34 }, { 26, 44 } },
        { { 6, 44 }, { 6, 6 }, { 34, 6 }, { 34, 20 }, { 20, 20 }, { 20, 32 }, { 34, 32 }, { 34, 44 } },
        { { 6, 34 }, { 6, 6 }, { 20, 6 }, { 20, 20 }, { 32, 20 }, { 32, 6 }, { 44, 6 }, { 44, 34 } },
        { { 6, 34 }, { 6, 6 }, { 24, 6 }, { 24, 34 } },
        { { 6, 44 }, { 6, 6 }, { 24, 6 }, { 24, 20 }, { 16, 28 }, { 24, 36 }, { 24, 44 } },
        { { 6, 25 }, { 6, 4 }, { 44, 4 }, { 44, 25 }, { 30, 25 }, { 30, 14 }, { 20, 14 }, { 20, 25 } } };
    /**
     * Object kinds placed in turn, cycling every ten; kinds 3, 8 and 18 are the ones moved to the
     * side lanes.
     */
    static final int[] KINDS = { 0, 2, 1, 8, 3, 2, 17, 0, 18, 2 };

    static void writeTracks() throws IOException {
        DataOutputStream lev = open("lev.bin"), kier = open("kier.bin");
        for (int t = 0; t < 9; t++) {
            int cols = SIZES[t][0], rows = SIZES[t][1];
            int[][] loop = LOOPS[t];
            // Tracks 0–2 use tile set 0, tracks 3–5 set 1, and tracks 6–8 set 2.
            int[] ids = TILE_IDS[t / 3];
            // Four tiles below the top of the start straight; for track 0 that is row 6 + 4 = 10.
            int lineRow = loop[1][1] + 4;
            byte[][] tiles = new byte[cols][rows];
            byte[][] heads = new byte[cols][rows];
            for (int c = 0; c < cols; c++)
                for (int r = 0; r < rows; r++) {
                    double[] near = nearest(loop, c + 0.5, r + 0.5);
                    // The outer border is always wall, whatever the loop's distance.
                    boolean edge = c == 0 || r == 0 || c == cols - 1 || r == rows - 1;
                    // Within 2 of the centre line is road, up to 3 is off-road, and beyond that is
                    // wall, which gives a road about 4 tiles wide.
                    tiles[c][r] = (byte) (edge || near[0] > 3 ? ids[2] : near[0] > 2 ? ids[1] : ids[0]);
                    if (near[0] <= 3) {
                        // Only tiles within 3 get a heading; the rest stay 0.
                        double[] ahead = along(loop, near[1] + 3);
                        double dir = Math.atan2(ahead[0] - c - 0.5, r + 0.5 - ahead[1]);
                        // atan2(dx, −dy) counts clockwise from straight up, in sixteenths of a
                        // turn, the same order as the car frames. Heading up gives 0, heading
                        // right gives 4, and +16 % 16 turns a rounded −1 into 15.
                        heads[c][r] = (byte) ((Math.round(dir / (Math.PI / 8)) + 16) % 16);
                    }
                }
            // Columns 4 to 7 have centres 1.5 and 0.5 from the straight at x 6, so the whole start
            // line lies on road.
            tiles[4][lineRow] = (byte) ids[3];
            tiles[5][lineRow] = tiles[6][lineRow] = (byte) ids[4];
            tiles[7][lineRow] = (byte) ids[5];
            lev.writeByte(cols);
            lev.writeByte(rows);
            kier.writeByte(cols);
            kier.writeByte(rows);
            // The arrays are indexed [column][row] but written row by row, after the column and
            // row counts.
            for (int r = 0; r < rows; r++)
                for (int c = 0; c < cols; c++) {
                    lev.writeByte(tiles[c][r]);
                    kier.writeByte(heads[c][r]);
                }
                // Objects spread evenly along the loop, away from the start line and the grid.
            double length = along(loop, -1)[2], start = loop[0][1] - lineRow;
            // Objects begin 4 past the line and stop 17 short of a full lap, leaving the stretch
            // before the line free.
            double from = start + 4, span = length - 17;
            List<int[]> objects = new ArrayList<>();
            for (int i = 0; objects.size() < OBJECTS[t]; i++) {
                // Spot i%n is spread evenly over the span; the integer i/n moves each later pass 1
                // unit further on, so a rejected spot is retried at a new place. Track 0: length
                // 112, span 95, 28 objects, so about 3.39 apart.
                double[] p = along(loop, from + span * (i % OBJECTS[t]) / OBJECTS[t] + i / OBJECTS[t]);
                double[] q = along(loop, from + span * (i % OBJECTS[t]) / OBJECTS[t] + i / OBJECTS[t] + 0.5);
                // Hazards keep to the outer lanes of the straights, pick-ups to the middle of the road.
                int kind = KINDS[objects.size() % KINDS.length];
                // A side-lane kind within 6 of any corner of the loop becomes kind 2 instead.
                for (int[] corner : loop)
                    if ((kind == 3 || kind == 18 || kind == 8) && Math.hypot(p[0] - corner[0], p[1] - corner[1]) < 6)
                        kind = 2;
                // Side-lane kinds alternate between sides by the parity of the count placed so
                // far; the others stay on the centre line.
                double side = kind == 3 || kind == 18 || kind == 8 ? (objects.size() % 2 * 2 - 1) * 1.2 : 0;
                // The left normal of the 0.5-long step from p to q has length 0.5, so nx·2·side
                // shifts the object 1.2 tiles sideways.
                double nx = q[1] - p[1], ny = p[0] - q[0];
                int c = (int) Math.floor(p[0] + nx * 2 * side), r = (int) Math.floor(p[1] + ny * 2 * side);
                // A spot is used only if it is a road tile not already taken; otherwise this i is
                // skipped and the loop tries the next one.
                boolean taken = tiles[c][r] != ids[0];
                for (int[] o : objects)
                    taken |= o[1] == c && o[2] == r;
                if (!taken)
                    objects.add(new int[] { kind, c, r });
            }
            lev.writeInt(objects.size());
            for (int[] o : objects) {
                lev.writeByte(o[0]);
                // Tile coordinates become pixel centres of 32 px tiles, e.g. column 3 → 112.
                lev.writeInt(o[1] * 32 + 16);
                lev.writeInt(o[2] * 32 + 16);
                // Kind 2 carries a value of 5, the ammo of a box; every other kind carries 0.
                lev.writeInt(o[0] == 2 ? 5 : 0);
            }
        }
        lev.close();
        kier.close();
    }

    /** Distance to the loop and the arc length of the nearest point on it. */
    static double[] nearest(int[][] loop, double x, double y) {
        // Projects the point onto each segment, clamped to the segment ends, and keeps the
        // closest. Because the comparison is strict, a tie keeps the earlier segment. The result's
        // second value is the arc length up to the segment plus the position along it.
        double best = 1e9, at = 0, s = 0;
        for (int i = 0; i < loop.length; i++) {
            int[] a = loop[i], b = loop[(i + 1) % loop.length];
            double dx = b[0] - a[0], dy = b[1] - a[1], len = Math.hypot(dx, dy);
            double u = Math.max(0, Math.min(1, ((x - a[0]) * dx + (y - a[1]) * dy) / (len * len)));
            double d = Math.hypot(a[0] + u * dx - x, a[1] + u * dy - y);
            if (d < best) {
                best = d;
                at = s + u * len;
            }
            s += len;
        }
        return new double[] { best, at };
    }

    /** The point at arc length s along the loop (wrapping), and the loop's length. */
    static double[] along(int[][] loop, double s) {
        double total = 0;
        for (int i = 0; i < loop.length; i++)
            total += Math.hypot(loop[(i + 1) % loop.length][0] - loop[i][0], loop[(i + 1) % loop.length][1] - loop[i][1]);
        // Wraps s into [0, total), negative values included; along(loop, −1) gives the point 1
        // before the loop's start and is used just to read the length.
        s = ((s % total) + total) % total;
        for (int i = 0; ; i++) {
            int[] a = loop[i], b = loop[(i + 1) % loop.length];
            double len = Math.hypot(b[0] - a[0], b[1] - a[1]);
            if (s <= len)
                return new double[] { a[0] + (b[0] - a[0]) * s / len, a[1] + (b[1] - a[1]) * s / len, total };
            s -= len;
        }
    }

    // ---- placeholder art and sound ------------------------------------------------------------

    static void writeImages() throws IOException {
        // Fourteen 32 px tiles, 0.png to 13.png; TILE_IMAGES picks each set's road, off-road, wall
        // and start line from them.
        int[] tileColors = { 0x505050, 0x3c8c32, 0x8c5a32, 0xe6e6e6, 0x6e6458, 0xc8aa6e, 0xa05028, 0xe6e6e6,
            0x6e6458, 0x5a5a6e, 0xb4c8dc, 0x465a78, 0xe6e6e6, 0x5a5a6e };
        for (int i = 0; i < tileColors.length; i++)
            image(i + ".png", 32, 32, tileColors[i]);
        // 14: cars, one row per vehicle type, one column per heading, then the wreck.
        BufferedImage cars = new BufferedImage(340, 60, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = cars.createGraphics();
        int[] carColors = { 0xd22828, 0x2850d2, 0x28a03c };
        // Each car frame is a 14 px square inset by 3 in its 20 px cell. Frame 16, the wreck, is
        // dark grey with no marker.
        for (int type = 0; type < 3; type++)
            for (int f = 0; f < 17; f++) {
                g.setColor(new Color(f == 16 ? 0x303030 : carColors[type]));
                g.fillRect(f * 20 + 3, type * 20 + 3, 14, 14);
                if (f < 16) {
                    g.setColor(Color.BLACK);
                    // The black marker sits 6 px from the centre towards the heading: sine for x
                    // and cosine upwards, the same angles as the kier.bin headings.
                    double a = f * Math.PI / 8;
                    g.fillRect(f * 20 + 8 + (int) Math.round(Math.sin(a) * 6), type * 20 + 8 - (int) Math.round(Math.cos(a) * 6), 4, 4);
                }
            }
        ImageIO.write(cars, "png", new File(out, "14.png"));
        image("15.png", 12, 6, 0xffd200);
        // 16: objects: boost, jump, ammo, oil, barrel and its two hit frames.
        sheet("16.png", 24, new int[] { 0x00c8e6, 0x96e650, 0xe6b400, 0x101010, 0xb45a14, 0x8c460a, 0x5a2d05 });
        // Images 17 to 19, 22, 24 and 25 are plain 8 px grey squares.
        for (int i = 17; i <= 19; i++)
            image(i + ".png", 8, 8, 0x404040);
        sheet("20.png", 24, new int[] { 0xa0a0a0, 0x909090, 0x808080, 0x707070, 0x606060 });
        sheet("21.png", 24, new int[] { 0xffdc00, 0xffa000, 0xff6400, 0xc83200, 0x641e00 });
        image("22.png", 8, 8, 0x404040);
        // Size 0 makes the HUD sheet.
        sheet("23.png", 0, new int[] { 0xc8c8c8, 0xe6b400, 0x2850d2, 0x28a03c });
        image("24.png", 8, 8, 0x404040);
        image("25.png", 8, 8, 0x404040);
        image("logo.png", 160, 100, 0xb41e1e);
        // cars.png holds three 40×48 blocks, one per vehicle colour, 60 px apart.
        BufferedImage three = new BufferedImage(180, 64, BufferedImage.TYPE_INT_RGB);
        for (int i = 0; i < 3; i++)
            for (int x = 10; x < 50; x++)
                for (int y = 8; y < 56; y++)
                    three.setRGB(i * 60 + x, y, carColors[i]);
        ImageIO.write(three, "png", new File(out, "cars.png"));
        int[] splash = { 0x1e3c78, 0x781e3c, 0x3c781e };
        for (int i = 0; i < 3; i++)
            image("splash" + i + ".png", 240, 320, splash[i]);
        image("splash.png", 240, 320, 0x141e32);
        image("tlo.png", 240, 320, 0x1e1e1e);
    }

    static void image(String name, int w, int h, int rgb) throws IOException {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < w; x++)
            for (int y = 0; y < h; y++)
                img.setRGB(x, y, rgb);
        ImageIO.write(img, "png", new File(out, name));
    }

    /** Square cells of the given size side by side; size 0 draws the four HUD icon cells. */
    static void sheet(String name, int size, int[] colors) throws IOException {
        // HUD cells as {x, width, height}: they sit side by side, and 45 + 28 = 73 gives the
        // sheet's width.
        int[][] hud = { { 0, 13, 6 }, { 13, 13, 16 }, { 26, 19, 16 }, { 45, 28, 17 } };
        BufferedImage img = new BufferedImage(size == 0 ? 73 : size * colors.length, size == 0 ? 17 : size,
            BufferedImage.TYPE_INT_ARGB);
        for (int i = 0; i < colors.length; i++) {
            int x0 = size == 0 ? hud[i][0] : i * size, w = size == 0 ? hud[i][1] : size, h = size == 0 ? hud[i][2] : size;
            // The outer pixel of each cell stays unset, and an ARGB image starts fully
            // transparent, so every cell keeps a 1 px clear border.
            for (int x = 1; x < w - 1; x++)
                for (int y = 1; y < h - 1; y++)
                    img.setRGB(x0 + x, y, 0xff000000 | colors[i]);
        }
        ImageIO.write(img, "png", new File(out, name));
    }

    static void writeSounds() throws IOException {
        // A format 0 MIDI file with one tempo event and the end of its track a beat later.
        byte[] midi = { 'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96, 'M', 'T', 'r', 'k', 0, 0, 0, 11,
            0, (byte) 0xff, 0x51, 3, 7, (byte) 0xa1, 0x20, 0x60, (byte) 0xff, 0x2f, 0 };
        // Every music and effect name gets the same one-beat MIDI file.
        for (String n : new String[] { "h", "m", "f1", "f2", "f3", "f5", "f7" })
            write(n + ".mid", midi);
        // 8-bit mono PCM at 8 kHz, 800 samples of silence.
        ByteArrayOutputStream wav = new ByteArrayOutputStream();
        // DataOutputStream writes big-endian, so each WAV number is byte-reversed into the
        // little-endian order that RIFF uses.
        DataOutputStream d = new DataOutputStream(wav);
        d.writeBytes("RIFF");
        // The RIFF size counts everything after this field: 36 header bytes plus 800 data bytes.
        d.writeInt(Integer.reverseBytes(36 + 800));
        d.writeBytes("WAVEfmt ");
        d.writeInt(Integer.reverseBytes(16));
        // Format 1 (PCM), then 1 channel.
        d.writeShort(Short.reverseBytes((short) 1));
        d.writeShort(Short.reverseBytes((short) 1));
        // Sample rate 8000, then byte rate 8000, which equals rate × channels × bytes per sample.
        d.writeInt(Integer.reverseBytes(8000));
        d.writeInt(Integer.reverseBytes(8000));
        // Block align 1 byte, then 8 bits per sample.
        d.writeShort(Short.reverseBytes((short) 1));
        d.writeShort(Short.reverseBytes((short) 8));
        d.writeBytes("data");
        d.writeInt(Integer.reverseBytes(800));
        // Unsigned 8-bit samples are centred on 128, so this is silence; 800 samples at 8 kHz last
        // 0.1 s.
        for (int i = 0; i < 800; i++)
            d.writeByte(128);
        write("f4.wav", wav.toByteArray());
        write("f6.wav", wav.toByteArray());
    }

    // ---- file helpers ------------------------------------------------------------------------

    static DataOutputStream open(String name) throws IOException {
        // The caller owns the returned stream and must close it; main and writeTracks do so once
        // their writing is done.
        return new DataOutputStream(new FileOutputStream(new File(out, name)));
    }

    static void write(String name, byte[] data) throws IOException {
        // Try-with-resources closes the file even when the write fails.
        try (FileOutputStream f = new FileOutputStream(new File(out, name))) {
            f.write(data);
        }
    }

    /**
     * A count, then each string in writeUTF's two-byte length plus modified UTF-8 form.
     */
    static void writeStrings(DataOutputStream d, String[] s) throws IOException {
        d.writeInt(s.length);
        for (String x : s)
            d.writeUTF(x);
    }

    static void writeBytes(DataOutputStream d, byte[][] t) throws IOException {
        d.writeInt(t.length);
        // The column count comes from the first row only, so every row must have that length; an
        // empty table throws here.
        d.writeInt(t[0].length);
        for (byte[] row : t)
            d.write(row);
    }

    /**
     * Each value is written as 16 bits, so −1 entries, such as "next frame", are written as
     * 0xFFFF, and values outside the short range lose their high bits.
     */
    static void writeShorts(DataOutputStream d, int[][] t) throws IOException {
        d.writeInt(t.length);
        d.writeInt(t[0].length);
        for (int[] row : t)
            for (int v : row)
                d.writeShort(v);
    }
}
