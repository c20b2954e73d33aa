/*
 * Runs a mobile game's front end: it loads the shared text, menu, font and track tables, shows
 * splash images and a sound prompt, then drives a menu, race briefing and results screens until
 * control passes to another screen of the midlet. All the work happens on one background thread
 * started by the constructor. That thread polls keyAction and keyPending, which keyPressed sets on
 * the UI thread, calls update to change the static screen state, then calls render and
 * flushGraphics each pass. Menus are table-driven, with every lookup indexed by the current menu
 * and the entry under the selected row. Race setup and scoring are written into static fields of
 * midlet and GameCanvas for the race code to read.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class MenuCanvas
extends javax.microedition.lcdui.game.GameCanvas
{
    /**
     * Chooses what the loader thread does. 0 runs the full splash and menu sequence, 1 builds the
     * help text and shows screen 2, and 2 resets to 0 and shows screen 0.
     */
    public static int launchMode = 0;
    /**
     * Number of rounds shown as "round/total", indexed by midlet.gameMode; nextRound ends mode 3
     * after 9 rounds and mode 4 after 3.
     */
    public static final int[] roundsPerMode = {1, 1, 1, 9, 3, 1};
    /**
     * One row per font character, in the same order as fontChars. Columns 0 and 1 give the glyph's
     * position in the font image, 2 its width, 3 its height, 4 the gap after it and 5 a vertical
     * offset.
     */
    public static byte[][] glyphs = null;
    /**
     * Indexes into texts for racer names; racers[0][n] holds a position in this array, not a text
     * index.
     */
    public static byte[] racerNameIds = { 60, 61, 62, 63, 64, 65, 66, 67, 68, 69, 70 };
    public static char[] fontChars = null;
    public static final int[] modeTitleIds = { 38, 39, 40, 41, 42, 43 };
    public static int columns = 3;
    public static int rowHeight = 35;
    public static int topOffset = 150;
    /**
     * The menu tables below are all indexed [menu][entry] and are read from local.bin in
     * declaration order. Labels are text indices, counts say how many rows an entry takes (0 hides
     * it), and targets, target items and actions drive navigation in update.
     */
    private byte[][] menuLabels = null;
    private byte[][] menuActions = null;
    private byte[][] menuItemCounts = null;
    private byte[][] menuTargetItems = null;
    private byte[][] menuTargets = null;
    /**
     * Title text index for each menu, so menu numbers run from 0 to 10.
     */
    private byte[] menuTitleIds = { 13, 1, 12, 2, 11, 3, 2, 56, 45, 44, 28 };
    public Image carsImage = null;
    /**
     * Soft key waiting to be handled by handleSoftKey: 1 confirms, 2 goes back, and -1 means none.
     */
    int softKey = -1;
    public int frameCounter = 0;
    /**
     * Keeps the sound prompt loop running until the player confirms a choice.
     */
    boolean askSound = true;
    /**
     * Row chosen on the sound prompt: 0 keeps sound on (texts[25]) and 1 turns it off (texts[26]).
     */
    int soundChoice = 0;
    /**
     * In mode 3, the first confirm on the results screen sets this to switch from per-round points
     * to totals.
     */
    public boolean showTotals = false;
    /**
     * Set by the exit menu action; it cuts short the splash waits and makes the thread call
     * midl.quit after the menu loop.
     */
    boolean exitRequested = false;
    public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static int fontHeight = font.getHeight();
    public static Image fontImage = null;
    public static Image fontHighlightImage = null;
    /**
     * Off-screen buffer of the GameCanvas; render draws into it and flushGraphics shows it.
     */
    Graphics bufferGraphics = null;
    /**
     * Volume percentages for sound levels 1 to 3; applyVolume picks one with soundLevel - 1.
     */
    public static int[] volumeLevels = { 20, 50, 80 };
    int height;
    /**
     * Row index among the visible rows of the current menu, not an entry index; hidden entries
     * take no rows.
     */
    int selection = 0;
    int menu = 0;
    /**
     * Digit code from mapKey (2 up, 4 left, 6 right, 8 down, 5 fire), read by the loader thread
     * once keyPending is true.
     */
    int keyAction;
    boolean keyPending = false;
    /**
     * Key names for the help text, paired by index with keyTextIds.
     */
    public static final String[] keyLabels = { "4","6","2","1" };
    private final byte[] keyTextIds = { 21, 22, 20, 23 };
    public Image logo = null;
    /**
     * True while the menu loop runs; clearing it ends the loop and hands control to another
     * screen.
     */
    boolean menuActive = false;
    midlet app = null;
    Player player;
    /**
     * One row per car (the row equals the selected row on menu 7) and one column per stat labelled
     * texts[83] to texts[85]; each value says how many of the three boxes are filled.
     */
    int[][] carStats = { { 3, 1, 1 },
                    { 2, 2, 2 },
                    { 1, 3, 3 } };
    /**
     * A red-to-black line as wide as the screen, drawn above and below highlighted rows and
     * headers.
     */
    public static Image gradientLine = null;
    int cooldown = 0;
    /**
     * render draws only when this is set, so each caller sets it just before rendering.
     */
    boolean repaintNeeded = false;
    Image background = null;
    /**
     * Shared UI strings from txt.bin; set to null when the menu is left so they can be freed, and
     * reloaded by loadData in the next constructor.
     */
    public static String[] texts = null;
    Thread loader;
    /**
     * Current view of the state machine: 0 loading text, 1 menu, 2 splash or about, 3 help, 4 and
     * 6 load a background then become 5 (race briefing) and 7 (results), 8 reloads the splash and
     * returns to 1, 10 sound prompt.
     */
    public static int screen = 0;
    int width;
    public MenuCanvas( final midlet midl )
    {
        // Passing false to GameCanvas keeps keyPressed callbacks coming, which the polling loop
        // needs.
        super(false);
        app = midl;
        setFullScreenMode( true );
        width = getWidth();
        height = getHeight();
        try
        {
            // Any load failure is swallowed here, so the lines below depend on the menu tables
            // having been filled.
            loadData();
        }
        catch ( Exception ex )
        {}
        // A zero row count hides entry 1 of menu 2 from navigation and drawing.
        menuItemCounts[2][1] = 0;
        bufferGraphics = getGraphics();
        // Everything after construction runs on this thread, so the UI thread stays free to
        // deliver key events.
        loader = new Thread()
        {
            public final void run()
            {
                // The first frame uses screen 0, which shows texts[29] on black while the images
                // load.
                repaintNeeded = true;
                render( bufferGraphics );
                flushGraphics();
                if ( gradientLine == null )
                    createGradient( width );
                // A collection request before the image loads frees memory left by earlier
                // screens.
                System.gc();
                try
                {
                    if ( fontImage == null )
                    {
                        fontImage = Image.createImage( "/font.png" );
                        fontHighlightImage = Image.createImage( "/font2.png" );
                    }
                }
                catch ( Exception e )
                {}
                try
                {
                    if ( logo == null )
                        logo = Image.createImage( "/logo.png" );
                }
                catch ( Exception e )
                {}
                try
                {
                    if ( carsImage == null )
                        carsImage = Image.createImage( "/cars.png" );
                }
                catch ( Exception e )
                {}
                if ( launchMode == 0 )
                {
                    // introShown stays on the midlet, so splash images and the sound prompt appear
                    // only on the first pass.
                    if ( !midl.introShown )
                    {
                        // Show the numbered splash screens; any key skips the rest
                        for (int i=0; i<3; i++)
                        {
                            boolean skipped = false;
                            background = null;
                            try
                            {
                                background = Image.createImage( "/splash" + Integer.toString(i) + ".png" );
                            }
                            catch ( Exception e )
                            {}
                            // A missing splash image gets no wait, and the loop moves straight to
                            // the next index.
                            if ( background != null )
                            {
                                screen = 2;
                                repaintNeeded = true;
                                render( bufferGraphics );
                                flushGraphics();
                                // Each splash stays up to 100 × 20 ms = 2 s; a key or exit request
                                // sets skipped and the outer loop stops showing the rest.
                                for (int t=0; t<100; t++)
                                {
                                    if ( keyPending || exitRequested )
                                    {
                                        keyPending = false;
                                        skipped = true;
                                        break;
                                    }
                                    try
                                    {
                                        Thread.sleep( 20 );
                                    }
                                    catch ( Exception e )
                                    {}
                                }
                            }
                            if ( skipped )
                                break;
                        }
                    }
                    background = null;
                    if ( !exitRequested )
                    {
                        try
                        {
                            // splash.png becomes the background that the first-time wait and the
                            // menu are drawn over.
                            background = Image.createImage( "/splash.png" );
                        }
                        catch ( Exception e )
                        {}
                        repaintNeeded = true;
                        render( bufferGraphics );
                        flushGraphics();
                    }
                    // Settings must be loaded before the checks below read gameInProgress and
                    // soundLevel.
                    midlet.loadSettings();
                    if ( midlet.gameInProgress == 0 )
                    {
                        // With no game in progress, entry 1 of menu 0 is hidden and entry 0 is
                        // sent to menu 9.
                        menuItemCounts[0][1] = 0;
                        menuTargets[0][0] = 9;
                    }
                    if ( midlet.gameInProgress == 1 )
                        selection = 1;
                    if ( !exitRequested )
                    {
                        createPlayer();
                        if ( !midl.introShown )
                        {
                            // Ask whether sound should be enabled
                            screen = 10;
                            // A stored level of 0 preselects the second row, so the prompt
                            // reflects the saved setting.
                            if ( midlet.soundLevel == 0 )
                                soundChoice = 1;
                            while ( askSound )
                            {
                                if ( keyPending )
                                {
                                    switch ( keyAction )
                                    {
                                        case 2:
                                            soundChoice--;
                                            if ( soundChoice < 0 )
                                                soundChoice = 0;
                                            break;
                                        case 5:
                                            askSound = false;
                                            // Choosing row 1 mutes; choosing row 0 keeps any
                                            // stored level above 0 and only raises 0 to 1.
                                            if ( soundChoice == 1 )
                                                midlet.soundLevel = 0;
                                            else if ( midlet.soundLevel == 0 )
                                                midlet.soundLevel = 1;
                                            midlet.saveSettings();
                                            break;
                                        case 8:
                                            soundChoice++;
                                            if ( soundChoice > 1 )
                                                soundChoice = 1;
                                            break;
                                        default:
                                            break;
                                    }
                                    keyPending = false;
                                }
                                repaintNeeded = true;
                                render( bufferGraphics );
                                flushGraphics();
                                try
                                {
                                    Thread.sleep( 100 );
                                }
                                catch ( Exception e )
                                {}
                            }
                        }
                        try
                        {
                            if ( midlet.soundLevel != 0 )
                                startMusic();
                        }
                        catch ( Exception e )
                        {}
                        // A screen of 6 is left as it is, so the menu loop turns it into the
                        // results view.
                        if ( screen != 6 )
                        {
                            screen = 1;
                            repaintNeeded = true;
                            render( bufferGraphics );
                            flushGraphics();
                        }
                        if ( !midl.introShown && !exitRequested )
                        {
                            midl.introShown = true;
                            // First-time wait of up to 50 × 100 ms = 5 s over the splash;
                            // menuActive is still false, so render shows only the background.
                            for (int i=0; i<50; i++)
                            {
                                try
                                {
                                    Thread.sleep( 100 );
                                }
                                catch ( Exception e )
                                {}
                                if ( keyPending || exitRequested )
                                {
                                    keyPending = false;
                                    break;
                                }
                            }
                        }
                    }
                    if ( !exitRequested )
                        menuActive = true;
                    // One pass per frame: handle pending screen changes, soft keys and then a key,
                    // then redraw. Idle passes sleep 50 ms.
                    while ( menuActive )
                    {
                        // Screens 4, 6 and 8 are one-pass states: they swap the background image,
                        // then move to the view that uses it.
                        if ( screen == 4 )
                        {
                            background = null;
                            try
                            {
                                background = Image.createImage( "/tlo.png" );
                            }
                            catch ( Exception e )
                            {}
                            screen = 5;
                        }
                        if ( screen == 6 )
                        {
                            background = null;
                            try
                            {
                                background = Image.createImage( "/tlo.png" );
                            }
                            catch ( Exception e )
                            {}
                            screen = 7;
                        }
                        if ( screen == 8 )
                        {
                            background = null;
                            try
                            {
                                background = Image.createImage( "/splash.png" );
                            }
                            catch ( Exception e )
                            {}
                            screen = 1;
                        }
                        // Soft keys go first because handleSoftKey turns them into a pending fire
                        // key that update then handles in the same pass.
                        if ( softKey >= 0 )
                            handleSoftKey();
                        if ( keyPending )
                        {
                            keyPending = false;
                            update();
                        }
                        else
                        {
                            try
                            {
                                Thread.sleep( 50 );
                            }
                            catch ( Exception e )
                            {}
                        }
                        repaintNeeded = true;
                        render( bufferGraphics );
                        flushGraphics();
                        if ( cooldown > 0 )
                            cooldown--;
                    }
                    // Music and menu data are released before another screen takes over.
                    closePlayer();
                    releaseResources();
                    if ( exitRequested )
                    {
                        try
                        {
                            midl.quit();
                            return;
                        }
                        catch ( Exception e )
                        {
                            return;
                        }
                    }
                    // Screens 2 and 3 leave after the about or help text has been put into
                    // InfoForm, so screen 2 of the midlet shows it. Any other exit (such as
                    // confirming the race briefing) clears that text, frees texts and shows screen
                    // 0.
                    switch ( screen )
                    {
                        case 2:
                        case 3:
                            midl.showScreen( 2 );
                            return;
                        default:
                            screen = 0;
                            InfoForm.bodyText.setLength( 0 );
                            InfoForm.titleText.setLength( 0 );
                            screen = -1;
                            texts = null;
                            midl.showScreen( 0 );
                            return;
                    }
                }
                // This check comes before the launchMode == 1 branch, so the value 2 set there
                // takes effect only on the next construction.
                if ( launchMode == 2 )
                {
                    launchMode = 0;
                    InfoForm.bodyText.setLength( 0 );
                    InfoForm.titleText.setLength( 0 );
                    screen = -1;
                    texts = null;
                    midl.showScreen( 0 );
                    return;
                }
                if ( launchMode == 1 )
                {
                    buildHelp();
                    launchMode = 2;
                    midl.showScreen( 2 );
                }
            }
        };
        loader.start();
    }
    // Menu entries are stored as runs of rows; returns the entry covering the given row
    private int itemIndex( int o, int h )
    {
        // Example with counts {1, 0, 1}: row 0 gives entry 0; for row 1 the running sum reaches 2
        // only at p = 2, so hidden entry 1 is skipped. It returns -1 when the row lies past the
        // end.
        int s = 0;
        for (int p=0; p<menuItemCounts[h].length; p++)
        {
            s = s + menuItemCounts[h][p];
            if (s == o+1)
                return p;
        }
        return -1;
    }
    /**
     * Sum of the row counts before entry c, which is the first row of that entry; update uses it
     * to place the cursor on the target entry of a new menu.
     */
    private int itemOffset( int c, int h)
    {
        int s = 0;
        for (int p=0; p<c; p++)
        {
            s = s + menuItemCounts[h][p];
        }
        return s;
    }
    /**
     * Total visible rows in menu h; it bounds selection and the drawing loop.
     */
    private int itemCount( int h)
    {
        int s = 0;
        for (int p=0; p<menuItemCounts[h].length; p++)
            s = s + menuItemCounts[h][p];
        return s;
    }
    /**
     * Drops image and menu references so memory is freed; the tables are rebuilt only by loadData
     * in a new instance.
     */
    public final void releaseResources()
    {
        logo = null;
        carsImage = null;
        menuLabels = null;
        menuItemCounts = null;
        menuTargetItems = null;
        menuTargets = null;
        menuActions = null;
        background = null;
    }
    /**
     * Stopping before closing frees the audio device; player is set to null only if both calls
     * succeed.
     */
    private void closePlayer()
    {
        if ( player != null )
        {
            try
            {
                player.stop();
                player.close();
                player = null;
            }
            catch ( Exception e )
            {}
        }
    }
    /**
     * Turns soft key presses into menu actions on the loader thread, then clears softKey so each
     * press acts only once.
     */
    public final void handleSoftKey()
    {
        switch ( softKey )
        {
            case 1:
                keyAction = 5;
                keyPending = true;
                break;
            case 2:
                // Jump to the last entry (back) and select it
                if ( menu != 0 )
                {
                    // The last row of a non-root menu is assumed to be its back entry; the root
                    // menu ignores this key.
                    selection = itemCount( menu ) - 1;
                    keyAction = 5;
                    keyPending = true;
                }
                break;
            default:
                break;
        }
        softKey = -1;
    }
    /**
     * Reads a row count and a column count, then the bytes row by row; every row has the width
     * read from the header.
     */
    private static byte[][] readBytes( DataInputStream stream ) throws Exception
    {
        byte[][] bs = new byte[stream.readInt()][stream.readInt()];
        for (int i=0; i<bs.length; i++)
        {
            for (int j=0; j<bs[0].length; j++)
                bs[i][j] = stream.readByte();
        }
        return bs;
    }
    /**
     * Reads a length-prefixed array of 16-bit characters.
     */
    private static char[] readChars( DataInputStream stream ) throws Exception
    {
        char[] cs = new char[stream.readInt()];
        for (int i=0; i<cs.length; i++)
            cs[i] = stream.readChar();
        return cs;
    }
    /**
     * Same layout as readBytes but with signed 16-bit values, stored in ints.
     */
    private static int[][] readShorts( DataInputStream stream ) throws Exception
    {
        int[][] is = new int[stream.readInt()][stream.readInt()];
        for (int i=0; i<is.length; i++)
        {
            for (int j=0; j<is[0].length; j++)
                is[i][j] = stream.readShort();
        }
        return is;
    }
    /**
     * Both resource files are plain streams without tags, so the reads must follow the exact order
     * in which the tables were written.
     */
    private void loadData() throws Exception
    {
        InputStream textStream = getClass().getResourceAsStream( "/txt.bin" );
        DataInputStream stream = new DataInputStream( textStream );
        int count = stream.readInt();
        texts = null;
        texts = new String[count];
        for (int i=0; i<texts.length; i++)
            texts[i] = stream.readUTF();
        // The second list in txt.bin belongs to the race screen and is read straight after the
        // menu strings.
        GameCanvas.texts = new String[stream.readInt()];
        for (int i=0; i<GameCanvas.texts.length; i++)
            GameCanvas.texts[i] = stream.readUTF();
        stream.close();
        InputStream dataStream = getClass().getResourceAsStream( "/local.bin" );
        DataInputStream data = new DataInputStream( dataStream );
        menuLabels = readBytes( data );
        menuItemCounts = readBytes( data );
        menuTargetItems = readBytes( data );
        menuTargets = readBytes( data );
        menuActions = readBytes( data );
        fontChars = null;
        glyphs = null;
        fontChars = readChars( data );
        glyphs = readBytes( data );
        // The seven track and car tables for GameCanvas follow the font tables in local.bin.
        GameCanvas.spriteTable = null;
        GameCanvas.spriteTable = readShorts( data );
        GameCanvas.tileMasks = null;
        GameCanvas.tileMasks = readShorts( data );
        GameCanvas.bulletSprites = null;
        GameCanvas.bulletSprites = readShorts( data );
        GameCanvas.easyTiles = null;
        GameCanvas.easyTiles = readShorts( data );
        GameCanvas.normalTiles = null;
        GameCanvas.normalTiles = readShorts( data );
        GameCanvas.hardTiles = null;
        GameCanvas.hardTiles = readShorts( data );
        GameCanvas.carSprites = null;
        GameCanvas.carSprites = readShorts( data );
        data.close();
    }
    /**
     * Music stops whenever the canvas is hidden; showNotify restarts it only on the menu screen.
     */
    public final void hideNotify()
    {
        stopMusic();
    }
    /**
     * Runs on the UI thread; it only records the key, and the loader thread acts on it later.
     */
    public final void keyPressed( int c )
    {
        int a = 0;
        // Codes 21 and 22, in either sign, are recorded as soft keys 1 and 2 before mapping, so
        // they still count even when mapKey rejects the code.
        if ( Math.abs(c) == 21 )
        {
            softKey = 1;
        }
        if ( Math.abs(c) == 22 )
        {
            softKey = 2;
        }
        a = mapKey( c, this );
        // An unmappable code clears any pending key rather than leaving a stale one.
        if ( a == -99999 )
        {
            keyPending = false;
            return;
        }
        keyAction = a;
        keyPending = true;
    }
    // Maps key codes and game actions to keypad digits (2 up, 4 left, 6 right, 8 down, 5 fire)
    private static int mapKey( int c, Canvas y )
    {
        // getGameAction throws for codes that are not valid keys; -99999 tells keyPressed to
        // ignore them.
        int a = 0;
        try
        {
            a = y.getGameAction( c );
        }
        catch ( Exception ex )
        {
            return -99999;
        }
        switch ( a )
        {
            case Canvas.DOWN:
                a = 8;
                break;
            case Canvas.UP:
                a = 2;
                break;
            case Canvas.LEFT:
                a = 4;
                break;
            case Canvas.RIGHT:
                a = 6;
                break;
            case Canvas.FIRE:
                a = 5;
                break;
            default:
                // If neither the game action nor a keypad key matches, a keeps the getGameAction
                // result, which is 0 for no action.
                switch ( c )
                {
                    case Canvas.KEY_NUM1:
                        a = 1;
                        break;
                    case Canvas.KEY_NUM2:
                        a = 2;
                        break;
                    case Canvas.KEY_NUM4:
                        a = 4;
                        break;
                    case Canvas.KEY_NUM6:
                        a = 6;
                        break;
                    case Canvas.KEY_NUM8:
                        a = 8;
                        break;
                    case Canvas.KEY_NUM5:
                        a = 5;
                        break;
                    case Canvas.KEY_NUM7:
                        a = 7;
                        break;
                    case Canvas.KEY_NUM9:
                        a = 9;
                        break;
                    case Canvas.KEY_NUM3:
                        a = 3;
                        break;
                    case Canvas.KEY_STAR:
                        a = 10;
                        break;
                    case Canvas.KEY_POUND:
                        a = 11;
                        break;
                }
                break;
        }
        return a;
    }
    /**
     * Applies one key to the current screen. Up or left and down or right move the selection only
     * on screen 1, and fire advances whatever view is showing.
     */
    public final void update()
    {
        int a;
        switch ( keyAction )
        {
            case 2:
            case 4:
                if ( screen == 1 )
                {
                    selection--;
                    if ( selection < 0 )
                    {
                        // Already on the top row: the selection stays at 0.
                        selection = 0;
                        return;
                    }
                    break;
                }
                break;
            case 5:
                if ( screen == 5 )
                {
                    menuActive = false;
                    return;
                }
                if ( screen == 7 )
                {
                    // In mode 3 the results page is shown twice, first the round points and then,
                    // after one confirm, the totals.
                    if ( midlet.gameMode == 3 && showTotals == false )
                    {
                        showTotals = true;
                        return;
                    }
                    // A continuing series goes back to the briefing (screen 5); a finished one
                    // clears gameInProgress and returns through screen 8 to the menu.
                    if ( nextRound() )
                    {
                        screen = 5;
                        midlet.saveSettings();
                        return;
                    }
                    midlet.gameInProgress = 0;
                    // No series is kept any more, so the root menu hides Continue as at the start.
                    menuItemCounts[0][1] = 0;
                    menuTargets[0][0] = 9;
                    midlet.saveSettings();
                    screen = 8;
                    return;
                }
                if ( screen == 2 || screen == 3 )
                {
                    screen = 1;
                    return;
                }
                if ( screen == 1 )
                {
                    // d keeps the row chosen in the old menu, which several actions use as a value
                    // (car, track, difficulty, mode).
                    int d = selection;
                    int e = itemIndex( selection, menu );
                    byte f = menuActions[menu][e];
                    a = menu;
                    // Navigation happens before the action runs, so the actions below may override
                    // selection in the new menu.
                    menu = menuTargets[a][e];
                    selection = itemOffset( menuTargetItems[a][e], menu );
                    switch ( f )
                    {
                        case 1:
                            // Picking a car starts the race at once only in mode 1; other modes go
                            // on to the menu in menuTargets.
                            midlet.playerCar = d;
                            if ( midlet.gameMode == 1 )
                            {
                                startGame();
                                screen = 4;
                            }
                            break;
                        case 2:
                            midlet.gameInProgress = 0;
                            midlet.round = 0;
                            midlet.saveSettings();
                            break;
                        case 3:
                            buildHelp();
                            screen = 3;
                            // Leaving the loop with screen 3 makes the thread show the help text
                            // on screen 2 of the midlet.
                            menuActive = false;
                            break;
                        case 4:
                            InfoForm.titleText.setLength( 0 );
                            InfoForm.bodyText.setLength( 0 );
                            InfoForm.titleText.append( texts[4] );
                            // About text: texts[19], then the MIDlet-Version property from the
                            // application descriptor, then texts[24].
                            InfoForm.bodyText.append(
                                texts[19] +
                                app.getAppProperty( "MIDlet-Version" ) +
                                texts[24]
                            );
                            screen = 2;
                            menuActive = false;
                            break;
                        case 5:
                            exitRequested = true;
                            menuActive = false;
                            break;
                        case 6:
                            midlet.difficulty = d;
                            startGame();
                            screen = 4;
                            break;
                        case 7:
                            // Puts the cursor on the row that matches the current sound level (0
                            // to 3) in the sound menu.
                            selection = midlet.soundLevel;
                            break;
                        case 8:
                            if ( midlet.vibration == 0 )
                                selection++;
                            break;
                        case 9:
                            if ( midlet.backlight != 0 )
                            {
                                selection++;
                            }
                            break;
                        case 10:
                            midlet.soundLevel = 1;
                            startMusic();
                            midlet.saveSettings();
                            break;
                        case 11:
                            midlet.soundLevel = 0;
                            stopMusic();
                            midlet.saveSettings();
                            break;
                        case 12:
                            midlet.vibration = 1;
                            midlet.saveSettings();
                            break;
                        case 13:
                            midlet.vibration = 0;
                            midlet.saveSettings();
                            break;
                        case 14:
                            midlet.backlight = 1;
                            midlet.saveSettings();
                            break;
                        case 15:
                            midlet.backlight = 0;
                            midlet.saveSettings();
                            break;
                        case 16:
                            midlet.soundLevel = 2;
                            startMusic();
                            midlet.saveSettings();
                            break;
                        case 17:
                            midlet.soundLevel = 3;
                            startMusic();
                            midlet.saveSettings();
                            break;
                        case 18:
                            midlet.track = d;
                            break;
                        case 19:
                            midlet.gameMode = d;
                            break;
                        case 20:
                            // Resumes a saved series. Settings are reloaded after startGame, so
                            // any value loadSettings sets replaces startGame's defaults. round is
                            // stepped back so that nextRound's increment lands on the loaded round
                            // while it recomputes lastRacer, requiredPlace and track for it.
                            startGame();
                            midlet.loadSettings();
                            midlet.round--;
                            midlet.playerCar = midlet.racers[1][0];
                            nextRound();
                            screen = 4;
                            break;
                    }
                    return;
                }
                break;
            case 6:
            case 8:
                if ( screen == 1 )
                {
                    // The cursor stops on the last visible row; there is no wrap-around.
                    if ( selection < itemCount(menu) -1)
                    {
                        selection++;
                    }
                }
                break;
        }
    }
    /**
     * Width and height are updated for later frames; gradientLine keeps the width it was built
     * with.
     */
    public final void sizeChanged( int w, int h )
    {
       width = w;
       height = h;
    }
    /**
     * Every frame is drawn into the GameCanvas buffer by render and pushed with flushGraphics,
     * which on some hosts repaints through here, so the buffer is drawn as it stands.
     */
    public final void paint( Graphics g ) { super.paint( g ); }
    // Advances to the next round; returns whether the series continues
    private static boolean nextRound()
    {
        // round is 0-based and is increased before the checks, so a round of 9 means nine rounds
        // have been played in mode 3.
        midlet.round++;
        boolean ok = false;
        switch( midlet.gameMode )
        {
            case 3:
                midlet.lastRacer = 4;
                midlet.requiredPlace = Math.min( midlet.requiredPlace, midlet.lastRacer + 1 );
                // Mode 3 always runs five racers, with the track rising by one each round.
                midlet.track = midlet.round;
                ok = true;
                if ( midlet.round >= 9 )
                    ok = false;
                break;
            case 4: {
                // lastStage is worked out from the values before this round's update. The field
                // shrinks by one racer per round (round 1 gives lastRacer 2, round 2 gives 1), and
                // requiredPlace never exceeds the field size.
                boolean lastStage = ( midlet.lastRacer == midlet.requiredPlace - 1 ) || ( midlet.requiredPlace < 0 );
                midlet.lastRacer = 3 - midlet.round;
                midlet.requiredPlace = Math.min( midlet.requiredPlace, midlet.lastRacer + 1 );
                midlet.track = midlet.round * 3 + GameCanvas.randomInt( 3 );
                ok = true;
                if ( midlet.round >= 3 || lastStage )
                    ok = false;
                break;
            }
            default:
                break;
        }
        // A negative requiredPlace means any finishing place is accepted, so it is set to the
        // field size.
        if ( midlet.requiredPlace < 0 )
            midlet.requiredPlace = midlet.lastRacer + 1;
        return ok;
    }
    /**
     * Fills InfoForm's title and message buffers with help text: texts[18], one "key: action" line
     * per keyLabels entry, then texts[36], a blank line and texts[15].
     */
    private void buildHelp()
    {
        InfoForm.titleText.setLength( 0 );
        InfoForm.bodyText.setLength( 0 );
        InfoForm.titleText.append( texts[5] );
        InfoForm.bodyText.append( texts[18] );
        for (int i=0; i<keyLabels.length; i++)
        {
            InfoForm.bodyText.append( keyLabels[i] );
            InfoForm.bodyText.append( ": " );
            InfoForm.bodyText.append( texts[keyTextIds[i]] );
            InfoForm.bodyText.append( "\n" );
        }
        InfoForm.bodyText.append( texts[36] );
        InfoForm.bodyText.append( "\n" );
        InfoForm.bodyText.append( "\n" );
        InfoForm.bodyText.append( texts[15] );
    }
    // Draws text with the bitmap font; returns the x position after the last glyph
    public static int drawText( String s, int x, int y, Graphics g, boolean draw, boolean highlight )
    {
        // Unknown characters fall back to glyph 0 because t starts at 0; the backward scan means a
        // repeated character in fontChars resolves to its last entry.
        int t = 0;
        char[] text = s.toUpperCase().toCharArray();
        for (int p=0 ; p<text.length; p++)
        {
            t = 0;
            for (int h=fontChars.length-1 ; h>=0; h--)
            {
                if (fontChars[h] == text[p])
                {
                    t = h;
                    break;
                }
            }
            if ( draw )
            {
                // Only one glyph is drawn at a time: the clip is set to the glyph's box and the
                // whole font sheet is shifted so that glyph falls on x. The clip is left changed,
                // so callers reset it before other drawing.
                g.setClip( x, y+glyphs[t][5], glyphs[t][2], glyphs[t][3] );
                if ( highlight == false )
                    g.drawImage( fontImage, x-glyphs[t][0], y-glyphs[t][1]+glyphs[t][5], Graphics.LEFT|Graphics.TOP );
                else
                    g.drawImage( fontHighlightImage, x-glyphs[t][0], y-glyphs[t][1]+glyphs[t][5], Graphics.LEFT|Graphics.TOP );
            }
            // The x position advances by glyph width plus spacing, so calling with draw false
            // measures text width without drawing.
            x=x+glyphs[t][2]+glyphs[t][4];
        }
        return x;
    }
    public final void render( Graphics g )
    {
        int i1 = 0, i2 = 0;
        int s = 0;
        // Skips drawing unless the loader thread asked for a frame.
        if ( !repaintNeeded )
            return;
        repaintNeeded = false;
        g.setClip( 0, 0, width, height );
        frameCounter++;
        // Wraps back to 0 after int overflow, so the blink test frameCounter % 8 never sees a
        // negative value.
        if ( frameCounter < 0 )
            frameCounter = 0;
        g.setFont( font );
        switch( screen )
        {
                case 0:
                    g.setColor( 0, 0, 0 );
                    g.fillRect( 0, 0, width, height );
                    g.setColor( 0xffffff );
                    g.setFont( font );
                    if ( texts != null )
                        g.drawString( texts[29], width / 2, (height - fontHeight) / 2, Graphics.TOP | Graphics.HCENTER );
                break;
                case 5:
                case 7:
                    g.setColor( 0, 0, 0 );
                    g.fillRect( 0, 0, width, height );
                    if ( background != null )
                        g.drawImage( background, width / 2, height / 2, Graphics.VCENTER | Graphics.HCENTER );
                // Screens 5 and 7 share the background and differ only in the page drawn over it.
                if (screen == 7)
                    drawResults( g, 0, 10 );
                if (screen == 5)
                    drawRaceInfo( g, 0, 10 );
                     break;
                case 2:
                    g.setColor( 0, 0, 0 );
                    g.fillRect( 0, 0, width, height );
                    if ( background != null )
                        g.drawImage( background, width / 2, height / 2, Graphics.VCENTER | Graphics.HCENTER );
                    break;
                case 10:
                    g.setColor( 0, 0, 0 );
                    g.fillRect( 0, 0, width, height );
                    g.setColor( 0xffffff );
                    if ( logo != null )
                        g.drawImage( logo, width / 2, height / 2, Graphics.VCENTER | Graphics.HCENTER );
                    // The prompt occupies the last three 17-pixel rows: the question at height -
                    // 51 and the two choices at height - 34 and height - 17.
                    drawText( texts[17], 14, height - 17 * 3, g, true, false );
                    if ( soundChoice == 0 )
                        g.setColor( 0xffff00 );
                    else
                        g.setColor( 0xffffff );
                    g.setClip( 0, 0, width, height );
                    // soundChoice 0 gives a y of height - 34 and 1 gives height - 17, so the bar
                    // follows the two choice rows.
                    drawHighlight( g, 0, height-(2-soundChoice)*17, width );
                    // The marker shows for 4 frames out of every 8, which makes it blink.
                    if ( frameCounter%8 < 4 )
                        drawText( "*" , 0+15, height -(2-soundChoice)*17, g, true, true );
                    drawText( texts[25], 0 + 40, height - (17 * 2), g, true, soundChoice==0 );
                    drawText( texts[26], 0 + 40, height - (17 * 1), g, true, soundChoice!=0 );
                    break;
                case 1:
                    g.setColor( 0, 0, 0 );
                    g.fillRect( 0, 0, width, height );
                    if ( background != null )
                        g.drawImage( background, 0, 0, Graphics.LEFT | Graphics.TOP );
                    // Before the menu loop starts, only the background is shown, as during the
                    // first-time wait.
                    if ( !menuActive )
                    {
                        break;
                    }
                    g.setFont( font );
                    i2 = itemCount(menu);
                    i1=1;
                    // Non-root menus start their rows one row lower than the root menu, under the
                    // title at y 152.
                    if ( menu == 0) i1=0;
                    g.setClip( 0, 0, width, height );
                    g.setColor( 0xff3c3531 );
                    // First visible row; at most 7 rows are shown
                    int i4;
                    // The window keeps the selected row third from the top, but is pulled back so
                    // the last page still fills 7 rows. With 10 rows and selection 9: 7 is pulled
                    // back to 3 and rows 3 to 9 are shown; with selection 1, -1 becomes 0.
                    i4 = selection - 2;
                    if (i4 + 7 > i2)
                        i4 = i2 - 7;
                    if (i4<0)
                        i4 = 0;

                    drawText( texts[menuTitleIds[menu]], 24, 152, g, true, true );
                    for ( int i=0; i < i2; i++)
                    {
                        if ( i < i4 )
                            continue;
                        if ( i-i4 >=7 )
                            break;
                        s = itemIndex( i, menu );
                        if ( selection == i )
                        {
                            g.setClip( 0, 0, width, height );
                            drawHighlight( g, 0, 152 + (i + i1 - i4) * 17 + 4, width );
                           if ( frameCounter%8 < 4 )
                                drawText( "*" , 0+15, 152 + (i + i1 - i4) * 17 + 4, g, true, true );
                        }

                        // The label is looked up by entry, not by row, so hidden entries leave no
                        // gaps.
                        drawText( texts[menuLabels[menu][s]], 0+40, 152 + (i + i1 - i4) * 17 + 4, g, true, selection == i);
                    }
                    // Car selection: show the car picture and its stat bars
                    if ( menu == 7 && selection < 3)
                    {
                        g.setClip( 0, 0, width, height );
                        g.setColor( 0, 0, 0 );
                        g.fillRect(0, 5, width, 138);
                        g.drawImage( gradientLine, 0, 6, Graphics.LEFT|Graphics.TOP );
                        g.drawImage( gradientLine, 0, 141,
                            Graphics.LEFT|Graphics.TOP );
                        // carsImage holds three car pictures side by side. The clip shows one
                        // third, centred, and shifting by selection times that width brings the
                        // chosen car into view.
                        i4 = carsImage.getWidth()/3;
                          g.setClip( width/2 - i4 / 2, 13, i4, carsImage.getHeight() );

                         g.drawImage( carsImage, width/2 - i4 / 2 - selection * i4, 13, Graphics.LEFT|Graphics.TOP );
                         drawText(texts[83], 20, 83, g, true, true );
                        drawText(texts[84], 20, 100, g, true, true );
                                 drawText(texts[85], 20, 117, g, true, true );
                 g.setClip( 0, 0, width, height );
                             g.setColor( 127, 127, 127 );
                              for (int i5=0; i5<3; i5++)
                              {
                                     for (int i6=0; i6<3; i6++)
                                     {
                                               // Each stat gets three 15-pixel boxes, 17 pixels
                                               // apart, filled up to the car's value, so a value of
                                               // 2 fills two and outlines the third.
                                               if ( carStats[selection][i5] > i6 )
                       g.fillRect( 120 + (i6 * 17), i5 * 17 + 75 + 8, 15, 15 );
                                               else
                                                          g.drawRect( 120 + (i6 * 17), i5 * 17 + 75 + 8, 15, 15 );
                     }
                   }
                          return;
                        }
                    break;
             default:
             // Unknown screens, including -1 after leaving the menu, are cleared to black; the
             // extra pixel of height covers the bottom row.
             g.setClip( 0, 0, getWidth(), getHeight() + 1 );
             g.setColor( 0, 0, 0 );
                 g.fillRect( 0, 0, getWidth(), getHeight() + 1 );
              break;
            }
    }
    private void drawContinuePrompt( Graphics g )
    {
        g.setClip( 0, 0, width, height );
        // The first call only measures the prompt so the second can centre it on the bottom row.
        int textWidth = drawText( texts[74], 0, 0, g, false, true );
        drawHighlight( g, 0, height - 17 - 2, width );
        drawText( texts[74], (width - textWidth) / 2, height - 17 - 2, g, true, true );
    }
    /**
     * Draws the selection bar: a black band 19 pixels high starting 3 pixels above y, with a
     * gradient line at y - 2 and another at y + 14.
     */
    public static void drawHighlight( Graphics g, int x, int y, int z )
    {
        y = y -2;
        g.setColor( 0, 0, 0 );
        g.fillRect( x, y-1, z, 17+2);
        g.setColor( 0xffff00 );
        g.drawImage( gradientLine, x, y, Graphics.LEFT|Graphics.TOP );
        g.drawImage( gradientLine, x, y+17-1, Graphics.LEFT|Graphics.TOP );
    }
    /**
     * Draws a header row and one row per racer in sorted order, starting one row below d, and
     * returns the next free row index. byPoints both chooses the sort order and makes the place
     * column show rank rather than the stored place.
     */
    private int drawStandings( Graphics g, boolean showPlace, boolean showPoints, int d, int m, boolean byPoints )
     {
        sortRacers( byPoints );
        d++;
        drawText( texts[80], 10, d*17+m, g, true, true );
        if ( showPoints )
            drawText( texts[81], 140, d*17+m, g, true, true );
        if ( showPlace )
            drawText( texts[82], 200, d*17+m, g, true, true );
        d++;
        g.setClip( 0, 0, width, height );
        g.drawImage( gradientLine, 0, m+d* 17-2, Graphics.LEFT|Graphics.TOP );
        for (int p=0; p<=midlet.lastRacer; p++)
        {
            // ranking holds racer slots; column 0 of racers is the player and names come through
            // racerNameIds.
            byte s = midlet.ranking[p];
            drawText(
                texts[racerNameIds[midlet.racers[0][s]]],
                10,
                m+d* 17,
                g, true, false
            );
            if ( showPoints )
            {
                int row = 2;
                // On the results screen, before the totals are shown, points come from racers row
                // 4; otherwise they come from row 2, the row sortRacers uses.
                if ( !showTotals && screen == 7 )
                    row = 4;
                drawText(
                        Integer.toString(midlet.racers[row][s]),
                        140,
                        m+d* 17,
                        g, true, false );
            }
            if ( showPlace )
            {
                if ( byPoints )
                    drawText( Integer.toString(p+1), 200, m+d* 17, g, true, false );
                else if ( midlet.racers[3][s] > 0 )
                    drawText( Integer.toString(midlet.racers[3][s]), 200, m+d* 17, g, true, false );
                else
                    drawText( "-", 200, m+d* 17, g, true, false );
            }
            d++;
        }
        return d;
    }
    /**
     * Race briefing: mode title, texts[75], the round counter, then texts[77] with the lap count,
     * standings sorted by points (points shown only in mode 3) and the continue prompt.
     */
    private void drawRaceInfo( Graphics g, int d, int i )
    {
        boolean showPoints = false;
        if ( midlet.gameMode == 3)
            showPoints = true;
        drawText( texts[modeTitleIds[midlet.gameMode]], 10, d* 17+i, g,true,true );
        d++;
        drawText(
            texts[75],
            10,
            d* 17+i,
            g,true,false
        );
        d++;
        drawText(
            texts[76] + (midlet.round+1) + "/" + roundsPerMode[midlet.gameMode],
            10,
            d* 17+i,
            g, true, false
        );
        d++;
        drawText(
            texts[77] + midlet.lapCount,
            10,
            d* 17+i,
            g,true,false
        );
        d++;
        drawStandings(g, false, showPoints, d, i, true);
        drawContinuePrompt( g );
    }
    /**
     * Sets the field size, laps and target place for the chosen mode, clears every racers row and
     * assigns opponents. lastRacer is the highest slot in use, so mode 0 has five racers and mode
     * 5 ten.
     */
    private static void startGame()
    {
        midlet.lapCount = 2;
        midlet.round = 0;
        switch (midlet.gameMode)
        {
            case 0:
                midlet.lastRacer = 4;
                midlet.requiredPlace = 1;
                break;
            case 2:
                midlet.lastRacer = 1;
                midlet.requiredPlace = 1;
                break;
            case 3:
                midlet.gameInProgress = 1;
                midlet.lastRacer = 4;
                midlet.requiredPlace = 1;
                midlet.track = 0;
                break;
            case 4:
                midlet.gameInProgress = 1;
                midlet.lastRacer = 3;
                midlet.requiredPlace = 1;
                // round was just set to 0, so this is 0 plus a random adjustment.
                midlet.track = midlet.round * 3 + GameCanvas.randomInt( 3 );
                break;
            case 5:
                midlet.lastRacer = 9;
                midlet.requiredPlace = 10;
                midlet.lapCount = 9;
                break;
            default:
                midlet.lastRacer = 0;
                midlet.requiredPlace = 1;
                break;
        }
        for (int i=0; i<midlet.racers.length; i++)
        {
            for ( int j=0; j<midlet.racers[0].length; j++ )
                midlet.racers[i][j] = 0;
        }
        // Pick a random block of opponent names and shuffle them
        int i2 = racerNameIds.length-midlet.lastRacer-1;
        // i2 starts as the number of spare name slots beyond the opponents. For mode 0 it is 11 -
        // 4 - 1 = 6, and a random offset below that picks which consecutive block of names the
        // opponents get.
        if (i2 > 0)
             i2 = GameCanvas.randomInt( i2 );
        for (int j=1; j<=midlet.lastRacer; j++)
        {
            // The player keeps slot 0 and name index 0; opponents get a random car and their names
            // are shuffled by swapping each new one with an earlier opponent slot.
            midlet.racers[0][j] = (byte)(i2+j);
            midlet.racers[1][j] = (byte)GameCanvas.randomInt( 3 );
            if (j > 1)
            {
                int k = GameCanvas.randomInt(j) + 1;
                byte i3 = midlet.racers[0][j];
                byte i4 = midlet.racers[0][k];
                midlet.racers[0][j] = i4;
                midlet.racers[0][k] = i3;
            }
        }
        // The player's car is written last because the clearing loop above reset it.
        midlet.racers[1][0] = (byte)midlet.playerCar;
    }
    // Bubble sort of the ranking: by points descending, or by place with unplaced racers last
    private static void sortRacers( boolean byPoints )
    {
        // Only slots 0 to lastRacer are ranked; the loop repeats full passes until one makes no
        // swap.
        for (int i=0; i<=midlet.lastRacer; i++)
        {
            midlet.ranking[i] = (byte)i;
        }
        boolean changed = true;
        while (changed){
            changed = false;
            for (int i=0; i<midlet.lastRacer; i++)
            {
                byte i2 = midlet.ranking[i+0];
                byte i3 = midlet.ranking[i+1];
                if ( byPoints )
                {
                   if ( midlet.racers[2][i2] < midlet.racers[2][i3] )
                   {
                             midlet.ranking[i+1] = i2;
                            midlet.ranking[i+0] = i3;
                              changed = true;
                      }
                }
                else
                {
                        int s2, s3;
                                   s2 = midlet.racers[3][i2];
                                 s3 = midlet.racers[3][i3];
                              // A negative place is moved to 1000 plus the value, so -1 becomes
                              // 999 and sorts after any real place.
                              if ( s2 < 0 )
                                s2 = 1000 + s2;
                            if ( s3 < 0 )
                                  s3 = 1000 + s3;
                           if ( s2 > s3 )
                            {
                                      midlet.ranking[i+1] = i2;
                                  midlet.ranking[i+0] = i3;
                                         changed = true;
                                }
                      }
            }
        }
    }
    /**
     * Music resumes on return only to the menu screen, and only when sound is enabled. It starts
     * on a thread of its own, since startMusic waits a second and this runs on the UI thread.
     */
    public final void showNotify()
       {
            if ( screen == 1 )
        if ( midlet.soundLevel  != 0 )
           new Thread()
           {
               public final void run()
               {
                   startMusic();
               }
           }.start();
    }
  /**
   * Restarts the looping menu music at the stored volume; it does nothing when no player was
   * created.
   */
  private void startMusic()
    {
      if ( player == null )
          return;
      try
               {
                if ( player.getState() == Player.STARTED )
                       player.stop();
               }
             catch ( Exception e )
             {}
           try
           {
               // Blocks the calling thread for one second between stopping and restarting
               // playback.
               Thread.sleep(1000);
           }
          catch ( Exception e )
             {
             }
       try
       {
               if ( player.getState()  != Player.STARTED )
             {
                     // A loop count of -1 repeats the track until it is stopped.
                     player.setLoopCount(-1);
                 player.start();
           }
             applyVolume();
          }
       catch ( Exception e )
         {
              return;
         }
        }
    /**
     * Only stops playback; the player stays open so startMusic can restart it.
     */
    private void stopMusic()
    {
                   if ( player == null )
                           return;
           try
   {
               player.stop();
       }
             catch ( Exception e )
        {}
    }
    /**
     * Results page: mode title, a heading (texts[79] for mode 3 totals, texts[78] otherwise), the
     * round counter except on the totals page, standings with places, and then a final message
     * once the series has ended.
     */
    private void drawResults( Graphics g, int d, int y )
    {
        drawText( texts[modeTitleIds[midlet.gameMode]], 10, d* 17+y, g, true, true );
        d++;
        if ( midlet.gameMode == 3 && showTotals )
        {
                  drawText( texts[79], 10, d* 17+y, g, true, false );
        }
        else
        {
         drawText( texts[78], 10, d* 17+y, g, true, false );
        }
        d++;
        if ( !(midlet.gameMode == 3 && showTotals ) )
        {
            drawText(
                texts[76] + (midlet.round+1) + "/" + roundsPerMode[midlet.gameMode],
                10,
                d* 17+y,
                   g, true, false
              );
            d++;
            }
              // Places come from the stored race result unless mode 3 totals are shown, in which
              // case rank by points is shown instead.
              d = drawStandings(g, true, midlet.gameMode == 3, d, y, showTotals);
               d++;
            if ( midlet.gameMode == 4 && midlet.gameInProgress == 0)
           {
                // At the end of a mode 4 series, texts[72] is shown when the player placed first
                // and texts[71] otherwise.
                if ( midlet.racers[3][0] != 1 )
 drawText( texts[71], 10, d* 17+y, g, true, true );
               else
             drawText( texts[72], 10, d* 17+y, g, true, true );
            }
            if ( midlet.gameMode == 3 && midlet.gameInProgress == 0 )
             drawText( texts[73], 10, d* 17+y, g, true, true );
            drawContinuePrompt( g );
    }
    // Builds a one-pixel-high line fading from red to black
    public static void createGradient( int width )
    {
          // Interpolates each channel with integer division. With width 240, pixel 120 gets red
          // 255 + (-255 × 120) / 240 = 255 - 127 = 128.
          gradientLine = Image.createImage( width, 1 );
        Graphics g = gradientLine.getGraphics();
        int w = width;
        int r1 = 255, g1 = 0, b1 = 0;
        int r2 = 0, g2 = 0, b2 = 0;
        for (int x=0; x < w; x++)
        {
            g.setColor( r1 + (r2-r1) * x / w,
                            g1 + (g2-g1) * x / w,
                            b1 + (b2-b1) * x / w
                              );
                 g.drawLine( x, 0, x, 0 );
        }
    }
    /**
     * Realising and prefetching here, before music is needed, moves the loading cost out of
     * startMusic. If createPlayer itself throws, player stays null, and startMusic and stopMusic
     * then return at once.
     */
    private void createPlayer()
    {
        try
        {
            player = Manager.createPlayer( getClass().getResourceAsStream( "/h.mid" ), "audio/midi" );
            player.realize();
            player.prefetch();
        }
        catch ( IOException e )
        {}
        catch ( MediaException e )
        {}
    }
    /**
     * Clamps the stored level to 0..3, then maps levels 1, 2 and 3 to 20, 50 and 80 percent;
     * failures in looking up or setting the control are ignored.
     */
    private void applyVolume()
    {
        if ( midlet.soundLevel < 0 )
            midlet.soundLevel = 0;
        if ( midlet.soundLevel > 3 )
            midlet.soundLevel = 3;
        try
        {
            VolumeControl control = (VolumeControl) player.getControl( "VolumeControl" );
            if ( control != null )
                control.setLevel( volumeLevels[midlet.soundLevel - 1] );
        }
        catch ( Exception e )
        {}
    }
}
