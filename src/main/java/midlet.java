/*
 * Holds the game's shared static state, switches between three screens, and stores settings in one
 * record store. startApp shows the menu only on its first call. showScreen drops every screen
 * reference before building the requested one. loadSettings either writes a default record from
 * the current fields or reads record 1 back into them. saveSettings writes the same 64-byte layout
 * with setRecord, so it needs loadSettings to have created record 1 first. Failures in both are
 * swallowed, leaving the fields unchanged.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;

public class midlet extends MIDlet
{
    // Screen references
    public GameCanvas   canvas       = null;
    public MenuCanvas  menuScreen   = null;
    public InfoForm info         = null;
    
    // Lifecycle
    public boolean     introShown   = false;
    /**
     * Guards startApp, which the platform calls again when the MIDlet resumes, so the menu is not
     * rebuilt on resume.
     */
    static boolean    running      = false;
    
    // Game state
    public static byte     round          = 0;
    public static byte     soundLevel     = 1;
    public static byte     vibration      = 1;
    public static byte     backlight      = 1;
    public static byte     musicSetting   = 0;
    public static byte     gameInProgress = 0;
    public static int      playerCar      = 0;
    public static int      difficulty     = 0;
    public static int      track          = 0;
    public static int      gameMode       = 0;
    /**
     * Not included in the saved record, unlike racers.
     */
    public static byte[]   ranking        = new byte[11];
    /**
     * Five rows of 11 bytes make the 55 bytes stored after the 9 setting bytes.
     */
    public static byte[][] racers         = new byte[5][11];
    public static int      lapCount       = 2;
    public static int      lastRacer      = 3;
    public static int      requiredPlace  = 1;

    // Lifecycle
    protected final void destroyApp(boolean arg0) throws MIDletStateChangeException
    {
        running = false;
    }

    protected final void pauseApp() { }

    public final void quit()
    {
        try
        {
            // destroyApp only clears running; notifyDestroyed then tells the platform the MIDlet
            // has ended.
            destroyApp(true);
            notifyDestroyed();
        }
        catch (Exception e)
        {
            // Unable to exit
        }
    }

    // Screen transitions
    public final void showScreen(int screenId)
    {
        // Clearing all three references before System.gc lets the old screen be collected before
        // the new one is allocated. An id other than 0, 1 or 2 leaves every reference null and the
        // display unchanged.
        canvas        = null;
        menuScreen   = null;
        info = null;

        System.gc();

        switch (screenId)
        {
            case 0:
                canvas = new GameCanvas(this);
                Display.getDisplay(this).setCurrent(canvas);
                break;

            case 1:
                menuScreen = new MenuCanvas(this);
                Display.getDisplay(this).setCurrent(menuScreen);
                break;

            case 2:
                info = new InfoForm(this);
                Display.getDisplay(this).setCurrent(info);
                break;
        }
    }

    protected final void startApp() throws MIDletStateChangeException
    {
        if (!running)
        {
            running = true;
            showScreen(1);
        }
    }

    // Settings persistence

    public static void loadSettings()
    {
        RecordStore         rs   = null;
        byte[]              data = null;

        try
        {
            rs = RecordStore.openRecordStore("rmsdat", true);

            // Record layout: 9 setting bytes, then racers row by row, 9 + 5 * 11 = 64 bytes.
            // saveSettings must keep the same order.
            data = new byte[9 + (racers.length * racers[0].length)];

            // On first run the record is built from the current fields, with gameInProgress forced
            // to 0. Bytes 9 to 63 stay zero, so the racers table is reset to zeros.
            if (rs.getNumRecords() < 1)
            {
                data[0] = soundLevel;
                data[1] = vibration;
                data[2] = 0;
                data[3] = backlight;
                data[4] = musicSetting;
                data[5] = round;
                data[6] = (byte) difficulty;
                // difficulty and gameMode are kept as single bytes, so only their low 8 bits survive
                // a save and load.
                data[7] = (byte) gameMode;
                data[8] = (byte) requiredPlace;

                rs.addRecord(data, 0, data.length);
            }
            else
            {
                // The first record added to a store gets id 1, so this reads the record created on
                // first run.
                rs.getRecord(1, data, 0);
            }

            rs.closeRecordStore();

            soundLevel       = data[0];
            vibration        = data[1];
            gameInProgress   = data[2];
            backlight        = data[3];
            musicSetting     = data[4];
            round            = data[5];
            // Bytes are sign-extended into ints, so a saved difficulty of 200 reads back as -56.
            difficulty       = data[6];
            gameMode         = data[7];
            requiredPlace    = data[8];

            // Load the racers table
            for (int i = 0; i < racers.length; i++) {
                for (int j = 0; j < racers[0].length; j++) {
                    // Row-major offset, e.g. racers[2][3] comes from 9 + 2 * 11 + 3 = 34.
                    racers[i][j] = data[9 + i * racers[0].length + j];
                }
            }
        }
        catch (Exception e)
        {

        }
    }

    public static void saveSettings()
    {
        RecordStore rs   = null;
        byte[]      data = null;

        try
        {
            data    = new byte[9 + (racers.length * racers[0].length)];
            data[0] = soundLevel;
            data[1] = vibration;
            data[2] = gameInProgress;
            data[3] = backlight;
            data[4] = musicSetting;
            data[5] = round;
            data[6] = (byte) difficulty;
            data[7] = (byte) gameMode;
            data[8] = (byte) requiredPlace;

            // Save racers in row-major order
            for (int i = 0; i < racers.length; i++) {
                for (int j = 0; j < racers[0].length; j++) {
                    data[9 + i * racers[0].length + j] = racers[i][j];
                }
            }

            rs = RecordStore.openRecordStore("rmsdat", true);

            // Overwrites record 1 in place. If the store has no record yet, the exception is
            // caught and nothing is saved.
            rs.setRecord(1, data, 0, data.length);
            rs.closeRecordStore();
        }
        catch (Exception e)
        {

        }
    }
}
