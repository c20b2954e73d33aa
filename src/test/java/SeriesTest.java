/*
 * Drives the game through an emulator to check the duel, endurance, championship and knockout
 * modes, and a series that is saved, continued and then discarded. Each test starts from
 * Emulator.fresh(), walks the menus to a briefing, and ends races with Race.finish, whose argument
 * the tests treat as the number of opponents ahead of the player. Game state is read through named
 * fields such as midlet.round and midlet.track. In the midlet.racers table the tests use row 0 as
 * racer ids, row 2 as series totals, row 3 as finishing places and row 4 as the points of the last
 * race.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** The race modes (solo is driven in RaceTest), the series, and a saved series continued. */
public class SeriesTest {
    /**
     * Points indexed by finishing place, with index 0 left at zero: finish(1) puts the player
     * second, so the expected points are POINTS[2] = 8.
     */
    private static final int[] POINTS = { 0, 10, 8, 5, 2, 1 };

    /**
     * JUnit runs this after every test, failed ones included, so each test's fresh start never
     * meets an emulator left running.
     */
    @After
    public void stop() {
        Emulator.stop();
    }

    /**
     * One byte of midlet.racers: the row picks the kind of value, the slot picks the racer entry.
     */
    private static int racers(int row, int slot) {
        return Emulator.element("midlet.racers", row, slot);
    }

    /** Waits for the next race's briefing and starts the race. */
    private static void nextRace() {
        // Screen 5 is the briefing that the tests wait for between races.
        Emulator.waitFor("the briefing", () -> Emulator.screen() == 5);
        Emulator.toRace();
    }

    @Test
    public void duelRunsTwoRacers() {
        Emulator.fresh();
        Emulator.toMenu(false);
        Emulator.toBriefing("DUEL", "COUPE", "CANYON", "HARD");
        // The last racer index is 1 in a duel, so there are only two entries: the player at 0 and
        // the opponent at 1.
        assertEquals(1, Emulator.getInt("midlet.lastRacer"));
        // The opponent drives the car of its own entry, not the player's of entry 0.
        ((byte[][]) Emulator.get("midlet.racers"))[1][1] = 2;
        Emulator.toRace();
        assertEquals(1, Race.enemies().length);
        // The player chose COUPE (car 1 in the car menu), so vehicle 2 can only come from entry
        // 1's own car byte set above.
        assertEquals(2, Emulator.get(Race.enemies()[0], "vehicle"));
        // CANYON is the fifth track in the menu (index 4), and HARD is difficulty 2.
        assertEquals(4, Emulator.getInt("midlet.track"));
        assertEquals(2, Emulator.getInt("midlet.difficulty"));
        // With one opponent ahead, the player is placed 2nd with 8 points, and the opponent in
        // slot 1 is placed 1st.
        Race.finish(1);
        Race.toResults();
        assertEquals(2, racers(3, 0));
        assertEquals(8, racers(4, 0));
        assertEquals(1, racers(3, 1));
    }

    @Test
    public void enduranceRunsTenRacersOverNineLapsFromTheBack() {
        Emulator.fresh();
        Emulator.toMenu(false);
        Emulator.toBriefing("ENDURANCE", "ROADSTER", "GLACIER", "NORMAL");
        // Endurance fixes the lap count at 9, whichever track is chosen.
        assertEquals(9, Emulator.getInt("midlet.lapCount"));
        Emulator.press(Emulator.FIRE);
        // The tests take screenState 1 as a race in progress.
        Emulator.waitFor("the race", () -> Emulator.currentName().equals("GameCanvas") && Race.get("screenState") == 1);
        // Nine enemies and the player make the ten racers.
        assertEquals(9, Race.enemies().length);
        for (Object enemy : Race.enemies())
            assertTrue("the player starts last", Emulator.getInt("GameCanvas.playerY") > (Integer) Emulator.get(enemy, "y"));
        Emulator.waitFor("the countdown", () -> Race.get("showingIntro") == 0);

        // The opponents are parked while paused so that none of them reaches the box first and
        // changes the ammo count.
        Race.pause();
        Race.parkOpponents();
        Race.resume();
        Race.driveInto(2, 200);
        // MakeResources stores 5 for each ammo box, so a reading of 25 shows the endurance
        // multiplier of five.
        Emulator.waitFor("ammo worth five times as much", () -> Race.get("ammo") == 25);

        Race.pause();
        // Starting from lap 1 just below the line, one crossing counts lap 2; the pause afterwards
        // confirms that the race is still running, because nine laps are needed.
        Race.set("laps", 1);
        Race.belowLine(0);
        Race.resume();
        Emulator.waitFor("a lap counted", () -> Race.get("laps") == 2);
        Emulator.sleep(300);
        assertEquals("two laps are not the end", 1, Race.get("screenState"));
        Race.finish(0);
        assertEquals(1, Race.get("raceFinished"));
    }

    @Test
    public void championshipRunsNineRoundsOnTheTracksInOrderWithPointsAndTotals() {
        Emulator.fresh();
        Emulator.toMenu(false);
        Emulator.toBriefing("CHAMPIONSHIP", "ROADSTER", "OASIS", "EASY");
        // Indexed by racer id, so ids 0 to 10 fit; slot order in the results can change, but these
        // sums follow the racer.
        int[] totals = new int[11];
        for (int round = 0; round < 9; round++) {
            // Round n is raced on track n, so the nine rounds use the tracks in menu order,
            // whatever track was chosen.
            assertEquals(round, Emulator.getInt("midlet.round"));
            assertEquals("the track of the round", round, Emulator.getInt("midlet.track"));
            nextRace();
            // Four enemies and the player fill the five result slots summed below.
            assertEquals(4, Race.enemies().length);
            // The player's place cycles 1st, 2nd, 3rd over the rounds.
            Race.finish(round % 3);
            Race.toResults();
            // gameInProgress stays 1 until the results of the ninth round.
            assertEquals(round < 8 ? 1 : 0, Emulator.getInt("midlet.gameInProgress"));
            assertEquals(false, Emulator.get("showTotals"));
            // Right after a race the results show this race's points, not the totals.
            assertEquals(POINTS[round % 3 + 1], racers(4, 0));
            for (int slot = 0; slot < 5; slot++)
                totals[racers(0, slot)] += racers(4, slot);
            // The first FIRE switches to the totals, and the second FIRE leaves for the next
            // round.
            Emulator.press(Emulator.FIRE);
            assertEquals(true, Emulator.get("showTotals"));
            for (int slot = 0; slot < 5; slot++)
                assertEquals("totals of racer " + racers(0, slot), totals[racers(0, slot)], racers(2, slot));
            Emulator.press(Emulator.FIRE);
        }
        // Three rounds each at places 1, 2 and 3 give 3*10 + 3*8 + 3*5 = 69.
        assertEquals(10 * 3 + 8 * 3 + 5 * 3, totals[0]);
        Emulator.waitFor("the menu", Emulator::inMenu);
        // After the last round, CONTINUE is gone from the main menu.
        assertEquals("NEW GAME OPTIONS HELP ABOUT EXIT", String.join(" ", Emulator.rows()));
    }

    @Test
    public void knockoutLosesARacerEachRoundAndEndsWonOrLost() {
        Emulator.fresh();
        Emulator.toMenu(false);
        Emulator.toBriefing("KNOCKOUT", "COUPE", "DUNE RUN", "EASY");
        // Second place is enough in the first round; after that the player wins outright.
        int[] opponentsAhead = { 1, 0, 0 };
        for (int round = 0; round < 3; round++) {
            nextRace();
            // One racer drops out per round, so there are 3, 2 and then 1 enemies.
            assertEquals(3 - round, Race.enemies().length);
            // Dividing a track by 3 gives its tile set, so each round uses a different set, even
            // though DUNE RUN was chosen.
            assertEquals("a track of tile set " + round, round, Emulator.getInt("midlet.track") / 3);
            Race.finish(opponentsAhead[round]);
            Race.toResults();
            Emulator.press(Emulator.FIRE);
        }
        assertEquals(0, Emulator.getInt("midlet.gameInProgress"));
        assertEquals("won", 1, racers(3, 0));
        Emulator.waitFor("the menu", Emulator::inMenu);

        Emulator.toBriefing("KNOCKOUT", "COUPE", "DUNE RUN", "EASY");
        nextRace();
        // With all three opponents ahead the player is 4th, and that ends the knockout at once.
        Race.finish(3);
        Race.toResults();
        assertEquals("last place ends the series", 0, Emulator.getInt("midlet.gameInProgress"));
        assertEquals(4, racers(3, 0));
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("the menu", Emulator::inMenu);
    }

    @Test
    public void aSavedSeriesContinuesAfterARestartUntilANewGameDiscardsIt() {
        Emulator.fresh();
        Emulator.toMenu(false);
        // RALLY is car 2, OASIS is track 5, and HARD is difficulty 2, all checked after the
        // restart.
        Emulator.toBriefing("CHAMPIONSHIP", "RALLY", "OASIS", "HARD");
        nextRace();
        Race.finish(1);
        Race.toResults();
        // Two presses pass the results and then the totals, leaving round 1's briefing as the
        // saved point.
        Emulator.press(Emulator.FIRE, Emulator.FIRE);
        Emulator.waitFor("the next briefing", () -> Emulator.screen() == 5);

        // The restart drops everything held in memory, so what follows can only come from the
        // saved series.
        Emulator.stop();
        Emulator.start();
        Emulator.toMenu(false);
        assertEquals("CONTINUE", Emulator.selectedLabel());
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("the briefing", () -> Emulator.screen() == 5);
        // Mode 3 is CHAMPIONSHIP, the fourth entry of the mode menu.
        assertEquals(3, Emulator.getInt("midlet.gameMode"));
        assertEquals(1, Emulator.getInt("midlet.round"));
        assertEquals(1, Emulator.getInt("midlet.track"));
        assertEquals(2, Emulator.getInt("midlet.difficulty"));
        assertEquals(2, Emulator.getInt("midlet.playerCar"));
        // Second place in round 0 left the player with a total of 8.
        assertEquals(8, racers(2, 0));
        Emulator.toRace();
        // The player starts the next race in the place it finished the last one.
        assertEquals("the player starts where it finished", 2, Emulator.getInt("midlet.requiredPlace"));

        Emulator.stop();
        Emulator.start();
        Emulator.toMenu(false);
        Emulator.choose("NEW GAME");
        // NEW GAME with a saved series opens menu 10, the discard confirmation; its YES leads to
        // mode menu 9.
        assertEquals(10, (int) (Integer) Emulator.get("menu"));
        Emulator.choose("YES");
        Emulator.waitFor("the mode menu", () -> (Integer) Emulator.get("menu") == 9);
        Emulator.stop();
        Emulator.start();
        Emulator.toMenu(false);
        // After the discard and a restart, CONTINUE is no longer offered.
        assertEquals("NEW GAME OPTIONS HELP ABOUT EXIT", String.join(" ", Emulator.rows()));
    }
}
