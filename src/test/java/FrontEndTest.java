/*
 * Runs the MIDlet's front end in the headless emulator and checks what the player sees and what is
 * kept. Each test starts with Emulator.fresh, which empties the record store. It gets past the
 * splash and the sound prompt, then drives the menus by key codes while reading the game's fields
 * by name. Emulator.stop followed by Emulator.start keeps the record store, so the tests use that
 * pair to check that an answer or setting made in one run comes back in the next.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.media.Player;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** The start, the menus, the options kept in the settings record, help, about and exit. */
public class FrontEndTest {
    /**
     * Ends the MIDlet after every test, passing or failing, through the loop of whichever screen
     * it is showing.
     */
    @After
    public void stop() {
        Emulator.stop();
    }

    /**
     * Reads the current MenuCanvas's menu number. From the assertions below, 0 is the root menu
     * and 2 is the options menu.
     */
    private static int menu() {
        return (Integer) Emulator.get("menu");
    }

    /**
     * Music counts as playing only while the canvas holds a Player in the STARTED state; a null
     * player reads as silent.
     */
    private static boolean musicPlays() {
        Player player = (Player) Emulator.get("player");
        return player != null && player.getState() == Player.STARTED;
    }

    @Test
    public void startShowsSplashAndPromptWhoseAnswerIsKept() {
        Emulator.fresh();
        Emulator.waitFor("a splash image", () -> Emulator.screen() == 2);
        Emulator.press(Emulator.FIRE);
        // The prompt must follow the key within 1.5 s, much less than the default 20 s wait.
        Emulator.waitFor("the prompt right after a key", 1500, () -> Emulator.screen() == 10);
        // On a first start the prompt's cursor is on row 0.
        assertEquals(0, Emulator.get("soundChoice"));
        // DOWN moves the cursor to row 1 and FIRE answers, which gives sound level 0 and no music.
        Emulator.press(Emulator.DOWN, Emulator.FIRE);
        Emulator.waitFor("the menu", () -> Emulator.screen() == 1);
        assertEquals(0, Emulator.getInt("midlet.soundLevel"));
        assertFalse(musicPlays());

        Emulator.stop();
        Emulator.start();
        // After the restart the prompt shows again, but with the cursor on row 1, the answer kept
        // from the first run.
        Emulator.waitFor("the prompt again", () -> Emulator.screen() == 10);
        assertEquals(1, Emulator.get("soundChoice"));
        // Row 0 turns sound on at level 1.
        Emulator.press(Emulator.UP, Emulator.FIRE);
        Emulator.waitFor("the menu", () -> Emulator.screen() == 1);
        // This FIRE gets past screen 1, the wait that toMenu calls the first-time wait, before the
        // menu becomes active and the music can start.
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("the menu", Emulator::inMenu);
        assertEquals(1, Emulator.getInt("midlet.soundLevel"));
        assertTrue(musicPlays());
    }

    @Test
    public void everyMenuOpensAndBackRowOrSoftKeyReturns() {
        Emulator.fresh();
        Emulator.toMenu(false);
        assertEquals(Arrays.asList("NEW GAME", "OPTIONS", "HELP", "ABOUT", "EXIT"), Emulator.rows());
        // Soft key 2 on the root menu has nowhere to go back to, so the menu stays 0.
        Emulator.press(Emulator.SOFT2);
        assertEquals(0, menu());

        Emulator.choose("OPTIONS");
        assertEquals(Arrays.asList("SOUND", "VIBRATION", "BACKLIGHT", "BACK"), Emulator.rows());
        // Each entry gives the options row, the menu number that row opens and the labels that
        // menu lists.
        String[][] options = { { "SOUND", "3", "OFF LOW MEDIUM HIGH BACK" }, { "VIBRATION", "4", "ON OFF BACK" },
            { "BACKLIGHT", "5", "OFF ON BACK" } };
        for (String[] option : options) {
            Emulator.choose(option[0]);
            assertEquals(Integer.parseInt(option[1]), menu());
            assertEquals(option[2], String.join(" ", Emulator.rows()));
            // Soft key 2 returns to the options menu with the cursor back on the row that opened
            // the submenu.
            Emulator.press(Emulator.SOFT2);
            assertEquals(2, menu());
            assertEquals(option[0], Emulator.selectedLabel());
        }
        Emulator.choose("BACK");
        assertEquals(0, menu());
        assertEquals("OPTIONS", Emulator.selectedLabel());

        // NEW GAME leads through the mode menu 9 and the car menu to the track menu 8, which lists
        // ten rows.
        Emulator.choose("NEW GAME");
        assertEquals(9, menu());
        assertEquals("SINGLE RACE SOLO DUEL CHAMPIONSHIP KNOCKOUT ENDURANCE BACK", String.join(" ", Emulator.rows()));
        Emulator.choose("DUEL");
        assertEquals("ROADSTER COUPE RALLY BACK", String.join(" ", Emulator.rows()));
        Emulator.choose("COUPE");
        assertEquals(8, menu());
        assertEquals(10, Emulator.rows().size());
        Emulator.choose("OASIS");
        assertEquals("EASY NORMAL HARD BACK", String.join(" ", Emulator.rows()));
        // BACK retraces the chain: from difficulty to tracks (8), to cars (7), to modes (9), then
        // to the root menu (0).
        int[] backTo = { 8, 7, 9, 0 };
        for (int target : backTo) {
            Emulator.choose("BACK");
            assertEquals(target, menu());
        }
    }

    @Test
    public void optionsChangeTheSettingsAndSurviveARestart() {
        Emulator.fresh();
        Emulator.toMenu(true);
        Emulator.choose("OPTIONS");
        String[] levels = { "OFF", "LOW", "MEDIUM", "HIGH" };
        // Each pass reopens SOUND and expects the cursor on the label of the current level, since
        // levels[i] is the label of soundLevel i. The loop ends at HIGH, level 3, which the
        // restart below reads back.
        for (int level = 0; level < levels.length; level++) {
            Emulator.choose("SOUND");
            assertEquals(levels[Emulator.getInt("midlet.soundLevel")], Emulator.selectedLabel());
            Emulator.choose(levels[level]);
            assertEquals(level, Emulator.getInt("midlet.soundLevel"));
            boolean on = level > 0;
            // The music follows the level on its own time, so it is polled: stopped at level 0,
            // playing at levels 1 to 3.
            Emulator.waitFor("the music to follow the level", () -> musicPlays() == on);
        }
        Emulator.choose("VIBRATION");
        Emulator.choose("OFF");
        assertEquals(0, Emulator.getInt("midlet.vibration"));
        // Reopening VIBRATION must show the saved OFF; the final OFF below is what the restart
        // checks.
        Emulator.choose("VIBRATION");
        assertEquals("OFF", Emulator.selectedLabel());
        Emulator.choose("ON");
        assertEquals(1, Emulator.getInt("midlet.vibration"));
        Emulator.choose("VIBRATION");
        Emulator.choose("OFF");
        Emulator.choose("BACKLIGHT");
        // On a fresh start, with sound answered on, backlight is ON.
        assertEquals("ON", Emulator.selectedLabel());
        Emulator.choose("OFF");
        assertEquals(0, Emulator.getInt("midlet.backlight"));

        Emulator.stop();
        Emulator.start();
        Emulator.toMenu(true);
        assertEquals(3, Emulator.getInt("midlet.soundLevel"));
        assertEquals(0, Emulator.getInt("midlet.vibration"));
        assertEquals(0, Emulator.getInt("midlet.backlight"));
        Emulator.choose("OPTIONS");
        Emulator.choose("BACKLIGHT");
        assertEquals("OFF", Emulator.selectedLabel());
        // Backlight is turned back ON before one more restart, so it is shown to survive a restart
        // in both of its values.
        Emulator.choose("ON");
        Emulator.stop();
        Emulator.start();
        Emulator.toMenu(true);
        assertEquals(1, Emulator.getInt("midlet.backlight"));
    }

    @Test
    public void settingsRecordRoundTrip() throws Exception {
        Emulator.fresh();
        Emulator.toMenu(false);
        Class<?> midlet = Emulator.classOf("midlet");
        String[] fields = { "soundLevel", "vibration", "gameInProgress", "backlight", "musicSetting", "round",
            "difficulty", "gameMode", "requiredPlace" };
        // Every field gets a distinct value, i + 2 (2 to 10), so a value loaded into the wrong
        // field fails its assertion.
        for (int i = 0; i < fields.length; i++)
            Emulator.set("midlet." + fields[i], i + 2);
        // The assertions read the array fetched here, so they pass only if loadSettings fills this
        // same array in place. The value -7 checks that a negative byte survives the round trip.
        byte[][] racers = (byte[][]) Emulator.get("midlet.racers");
        racers[4][10] = 42;
        racers[2][3] = -7;
        // Both methods are static, so they are invoked with a null target.
        midlet.getMethod("saveSettings").invoke(null);
        for (String field : fields)
            Emulator.set("midlet." + field, 0);
        racers[4][10] = 0;
        racers[2][3] = 0;
        midlet.getMethod("loadSettings").invoke(null);
        for (int i = 0; i < fields.length; i++)
            assertEquals(fields[i], i + 2, Emulator.getInt("midlet." + fields[i]));
        assertEquals(42, racers[4][10]);
        assertEquals(-7, racers[2][3]);
    }

    @Test
    public void rootMenuShowsContinueOnlyWithASavedSeries() throws Exception {
        Emulator.fresh();
        Emulator.toMenu(false);
        assertEquals(Arrays.asList("NEW GAME", "OPTIONS", "HELP", "ABOUT", "EXIT"), Emulator.rows());
        // The flag is saved to the record store so that the next run reads it when it builds the
        // root menu.
        Emulator.set("midlet.gameInProgress", 1);
        Emulator.classOf("midlet").getMethod("saveSettings").invoke(null);

        Emulator.stop();
        Emulator.start();
        Emulator.toMenu(false);
        assertEquals(Arrays.asList("NEW GAME", "CONTINUE", "OPTIONS", "HELP", "ABOUT", "EXIT"), Emulator.rows());
        // With a saved series, the cursor starts on CONTINUE.
        assertEquals("CONTINUE", Emulator.selectedLabel());
        Emulator.press(Emulator.UP);
        Emulator.choose("NEW GAME");
        // Starting anew over a saved series first asks in menu 10; soft key 2 there returns to the
        // root menu without starting.
        assertEquals(10, menu());
        assertEquals(Arrays.asList("YES", "NO"), Emulator.rows());
        Emulator.press(Emulator.SOFT2);
        assertEquals(0, menu());
    }

    @Test
    public void helpAndAboutShowTheirTextAndBackReturnsWithoutPrompt() {
        Emulator.fresh();
        Emulator.toMenu(false);
        // Each entry gives the menu row, the form title and a phrase expected in the form's first
        // item.
        String[][] pages = { { "HELP", "Help", "2: accelerate" }, { "ABOUT", "About", "Version 1.0.0" } };
        for (String[] page : pages) {
            Emulator.choose(page[0]);
            Emulator.waitFor("the text screen", () -> Emulator.currentName().equals("InfoForm"));
            Form form = (Form) Emulator.current();
            assertEquals(page[1], form.getTitle());
            assertTrue(((StringItem) form.get(0)).getText().contains(page[2]));
            // The form's back command is read from its backCommand field and sent through the
            // display, which must bring back the active root menu directly.
            Emulator.display().commandAction((Command) Emulator.get(form, "backCommand"), form);
            Emulator.waitFor("the menu", Emulator::inMenu);
            assertEquals(0, menu());
        }
    }

    @Test
    public void exitEndsTheMidlet() {
        Emulator.fresh();
        Emulator.toMenu(false);
        Object midlet = MIDletBridge.getCurrentMIDlet();
        Emulator.choose("EXIT");
        // The game has ended once the emulator's current MIDlet differs from the one that was
        // running.
        Emulator.waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != midlet);
        assertNotEquals("midlet", MIDletBridge.getCurrentMIDlet().getClass().getName());
    }
}
