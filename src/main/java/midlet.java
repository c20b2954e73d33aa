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
    static boolean    running      = false;
    
    // Game state
    public static byte    difficulty   = 0;
    public static byte    playerLevel  = 1;
    public static byte    lastLevel    = 1;
    public static byte    soundSetting = 1;
    public static byte    musicSetting = 0;
    public static byte    pendingAction = 0;
    public static int     gameTick     = 0;
    public static int     score        = 0;
    public static int     lives        = 0;
    public static int     bonus        = 0;
    public static byte[]  grid         = new byte[11];
    public static byte[][] scores      = new byte[5][11];
    public static int     lapCount     = 2;
    public static int     stateGame    = 3;
    public static int     stateSettings      = 1;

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
        // Drop every screen reference before gc so the old screen can be collected before the new
        // one is allocated. An unknown id leaves all three null and the display unchanged.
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
        // Guard so a resume after pauseApp does not rebuild the menu; running is static and
        // cleared in destroyApp.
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

            // Record layout: 9 setting bytes, then scores row by row, 9 + 5 * 11 = 64 bytes.
            // saveSettings must keep the same order.
            data = new byte[9 + (scores.length * scores[0].length)];

            // First run: store the current defaults as record 1, the id that later reads and
            // saveSettings use.
            if (rs.getNumRecords() < 1)
            {
                data[0] = playerLevel;
                data[1] = lastLevel;
                data[2] = (byte) 0;
                data[3] = soundSetting;
                data[4] = musicSetting;
                data[5] = difficulty;
                data[6] = (byte) score;
                // score and bonus are kept as single bytes, so only their low 8 bits survive a
                // save and load.
                data[7] = (byte) bonus;
                data[8] = (byte) stateSettings;

                rs.addRecord(data, 0, data.length);
            }
            else
            {
                rs.getRecord(1, data, 0);
            }

            rs.closeRecordStore();

            // Fields change only after a full read. Any exception leaves them at their prior
            // values, with no error reported.
            playerLevel      = data[0];
            lastLevel        = data[1];
            pendingAction    = data[2];
            soundSetting     = data[3];
            musicSetting     = data[4];
            difficulty       = data[5];
            score            = data[6];
            bonus            = data[7];
            stateSettings          = data[8];

            // Load scores grid
            for (int i = 0; i < scores.length; i++) {
                for (int j = 0; j < scores[0].length; j++) {
                    scores[i][j] = data[9 + i * scores[0].length + j];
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
            data    = new byte[9 + (scores.length * scores[0].length)];
            data[0] = playerLevel;
            data[1] = lastLevel;
            data[2] = pendingAction;
            data[3] = soundSetting;
            data[4] = musicSetting;
            data[5] = difficulty;
            data[6] = (byte) score;
            data[7] = (byte) bonus;
            data[8] = (byte) stateSettings;

            // Save scores in row-major order
            for (int i = 0; i < scores.length; i++) {
                for (int j = 0; j < scores[0].length; j++) {
                    data[9 + i * scores[0].length + j] = scores[i][j];
                }
            }

            rs = RecordStore.openRecordStore("rmsdat", true);

            // Overwrites record 1 in place; any failure is silently ignored and nothing is saved.
            rs.setRecord(1, data, 0, data.length);
            rs.closeRecordStore();
        }
        catch (Exception e)
        {

        }
    }
}
