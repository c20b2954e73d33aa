/*
 * Drives races in the headless emulator and checks the game's race rules, reading and writing
 * GameCanvas, Sprite and midlet fields by name. Most tests reach a running race through startRace,
 * pause with soft key 2, set cars, health or pick-ups through the Race helpers while the race
 * stands still, then resume and wait for the outcome. Results are read from midlet.racers after
 * the results page. From the assertions, row 3 holds each racer's place, with the player at index
 * 0 and -1 for a wrecked car, and row 4 holds a score: 10 for first place, 5 for third, 0 for a
 * wreck. One test builds a Sprite directly, without the emulator.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** The race: driving, laps and finish, damage, shots, pick-ups, the pause menu and the tracks. */
public class RaceTest {
    /**
     * Track menu labels, each chosen by name in the track-loading test below.
     */
    private static final String[] TRACKS = { "GREEN VALLEY", "FOREST RING", "LAKESIDE", "DUNE RUN", "CANYON", "OASIS",
        "ICE FIELD", "GLACIER", "FROST PEAK" };

    @After
    public void stop() {
        Emulator.stop();
    }

    /**
     * A fresh single race with the roadster on easy; with sound off, the pause menu has no music
     * row.
     */
    private static void startRace(boolean sound, String track) {
        Emulator.fresh();
        Emulator.toMenu(sound);
        Emulator.toBriefing("SINGLE RACE", "ROADSTER", track, "EASY");
        Emulator.toRace();
    }

    @Test
    public void aDrivenSoloRaceRunsFromTheMenuToTheResults() {
        Emulator.fresh();
        Emulator.toMenu(false);
        // Solo starts right after the car is picked, on the track last chosen, without opponents.
        Emulator.toBriefing("SOLO", "RALLY", null, null);
        Emulator.toRace();
        // Solo has no opponents, and half a second later the race still runs, so an empty field
        // does not count as every opponent wrecked.
        assertEquals(0, Race.enemies().length);
        assertEquals(2, Emulator.getInt("midlet.playerCar"));
        Emulator.sleep(500);
        assertEquals("no opponents does not end a solo race", 1, Race.get("screenState"));
        // Race.drive steers by the floor headings for up to 150 s and fails unless the race-over
        // prompt is reached.
        Race.drive(150000);
        assertEquals(1, Race.get("raceFinished"));
        Race.toResults();
        // Alone on the track, the player takes place 1 and a score of 10.
        assertEquals(1, Emulator.element("midlet.racers", 3, 0));
        assertEquals(10, Emulator.element("midlet.racers", 4, 0));
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("the menu", Emulator::inMenu);
        // Finishing a solo race clears the saved series.
        assertEquals(0, Emulator.getInt("midlet.gameInProgress"));
    }

    @Test
    public void lapsCountAtTheLineBothWaysAndTheLastOneEndsTheRace() {
        startRace(false, "GREEN VALLEY");
        // Laps start at -1, so the first crossing of the line counts as lap 0.
        assertEquals(-1, Race.get("laps"));
        Race.pause();
        Race.parkOpponents();
        // Set just below the line heading up at speed 0, the car still moves and crosses the line
        // upward.
        Race.belowLine(0);
        Race.resume();
        Emulator.waitFor("a lap counted", () -> Race.get("laps") == 0);
        Emulator.sleep(300);
        Race.pause();
        int[] line = Race.line();
        // One row above the line with heading 8, place gives a downward velocity, and crossing
        // back takes the lap away again.
        Race.place((line[0] + 3) * 1024 + 512, (line[1] - 1) * 1024 + 512, 8, 0);
        Race.resume();
        Emulator.waitFor("the lap taken back", () -> Race.get("laps") == -1);
        // Two opponents are already home with serials 1 and 2, so the player finishes third: place
        // 3, score 5, and the first opponent scores 10.
        Race.finish(2);
        assertEquals(3, Race.get("playerPlace"));
        assertEquals(1, Race.get("raceFinished"));
        Race.toResults();
        assertEquals(3, Emulator.element("midlet.racers", 3, 0));
        assertEquals(5, Emulator.element("midlet.racers", 4, 0));
        assertEquals(10, Emulator.element("midlet.racers", 4, 1));
        // The two opponents still racing are placed after the player, in their order.
        assertEquals(4, Emulator.element("midlet.racers", 3, 3));
        assertEquals(5, Emulator.element("midlet.racers", 3, 4));
    }

    @Test
    public void wallsAndShotsDamageAndWreckedCarsArePlacedLast() {
        startRace(false, "GREEN VALLEY");
        Race.pause();
        Race.parkOpponents();
        int[] line = Race.line();
        int fullSpeed = Race.get("maxSpeed");
        // Sideways into the wall beside the start line at top speed.
        Race.place((line[0] + 1) * 1024 + 512, (line[1] + 1) * 1024 + 512, 12, fullSpeed);
        Race.resume();
        Emulator.waitFor("a wall hit", () -> Race.get("health") < 1000);
        // One wall hit at top speed costs 10 health and lowers the top speed.
        assertEquals(990, Race.get("health"));
        assertTrue(Race.get("maxSpeed") < fullSpeed);

        // A shot at an opponent standing one tile ahead wrecks it.
        Race.pause();
        Object enemy = Race.enemies()[0];
        Emulator.set(enemy, "x", (line[0] + 3) * 1024 + 512);
        Emulator.set(enemy, "y", (line[1] + 3) * 1024 + 512);
        Emulator.set(enemy, "maxSpeed", 0);
        Emulator.set(enemy, "speed", 0);
        Emulator.set(enemy, "health", 150);
        // The player stands one tile below the stopped opponent, facing up, with exactly one shot;
        // the FIRE press uses it.
        Race.place((line[0] + 3) * 1024 + 512, (line[1] + 4) * 1024 + 512, 0, 0);
        Race.set("ammo", 1);
        Race.resume();
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("the opponent wrecked", () -> (Integer) Emulator.get(enemy, "health") <= 0);
        assertEquals(0, Race.get("ammo"));

        // Another opponent, a tile and a half behind, shoots the standing player once it is time.
        Race.pause();
        Object shooter = Race.enemies()[1];
        Emulator.set(shooter, "x", (line[0] + 3) * 1024 + 512);
        Emulator.set(shooter, "y", (line[1] + 7) * 1024);
        Emulator.set(shooter, "direction", 0);
        Race.place((line[0] + 3) * 1024 + 512, (line[1] + 5) * 1024 + 512, 0, 0);
        Race.set("accelerating", false);
        Race.set("health", 1000);
        // Health is reset to 1000 so that the shot's cost can be read exactly.
        Race.set("tick", 240);
        // Mid-jump, so the boost is on top of the top speed when the shot lands.
        int top = Race.get("baseMaxSpeed");
        Race.set("jumping", true);
        Race.set("jumpTimer", -10);
        Race.set("maxSpeed", top + Race.get("offsetX"));
        Race.resume();
        Emulator.waitFor("the opponent's shot", 5000, () -> Race.get("health") < 1000);
        // The opponent's shot costs 200.
        assertEquals(800, Race.get("health"));
        Emulator.waitFor("the landing", 10000, () -> Race.get("jumping") == 0);
        // Once the player lands, three quarters of the base top speed plus a quarter of it scaled
        // by health must remain. For a top of 1000 that is (3000 + 800) / 4 = 950, which shows the
        // jump boost is not taken off twice.
        assertEquals("the boost is taken off once", (3 * top + top * 800 / 1000) / 4, Race.get("maxSpeed"));

        // Driving into a standing opponent costs health too.
        Race.pause();
        // Heading up at half top speed with acceleration on, toward the opponents set down above.
        Race.place((line[0] + 3) * 1024 + 512, (line[1] + 9) * 1024, 0, fullSpeed / 2);
        Race.set("accelerating", true);
        Race.resume();
        Emulator.waitFor("the bump", 3000, () -> Race.get("health") < 800);
        // The bump costs 10, as a wall hit does.
        assertEquals(790, Race.get("health"));

        // A wall hit with little health left wrecks the player: the race ends without a place.
        Race.pause();
        Race.set("health", 5);
        Race.place((line[0] + 1) * 1024 + 512, (line[1] + 1) * 1024 + 512, 12, fullSpeed);
        Race.resume();
        Emulator.waitFor("the race-over prompt", () -> Race.get("screenState") == 2);
        // Health reads -1 after the wreck, not 5 - 10 = -5.
        assertEquals(-1, Race.get("health"));
        Race.toResults();
        // The wrecked player gets place -1 and a score of 0, and the opponent wrecked by the shot
        // also has place -1.
        assertEquals(-1, Emulator.element("midlet.racers", 3, 0));
        assertEquals(0, Emulator.element("midlet.racers", 4, 0));
        assertEquals(-1, Emulator.element("midlet.racers", 3, 1));
    }

    @Test
    public void anOpponentMovesAlongTheHeadingItHasTurnedTo() {
        // Built outside the emulator, directly from the test's class path; followTrack(4) must
        // leave direction 1 and a move vector equal to directionVector's for speed 400 and heading
        // 1.
        Sprite opponent = new Sprite(0, 0, 10, 400, 10, 1000, 0);
        opponent.speed = 400;
        opponent.followTrack(4);
        assertEquals(1, opponent.direction);
        assertArrayEquals(GameCanvas.directionVector(400, 0, 0, 1), new int[] { opponent.moveX, opponent.moveY });
    }

    @Test
    public void everyOpponentWreckedEndsTheRace() {
        startRace(false, "GREEN VALLEY");
        Race.pause();
        // With every opponent's health at 0, the race ends and the player is placed while all four
        // opponents get -1.
        for (Object enemy : Race.enemies())
            Emulator.set(enemy, "health", 0);
        Race.resume();
        Emulator.waitFor("the race-over prompt", () -> Race.get("screenState") == 2);
        assertEquals(1, Race.get("raceFinished"));
        Race.toResults();
        assertTrue(Emulator.element("midlet.racers", 3, 0) > 0);
        for (int racer = 1; racer <= 4; racer++)
            assertEquals(-1, Emulator.element("midlet.racers", 3, racer));
    }

    @Test
    public void pickUpsOfEachKindActWhenDrivenOver() {
        startRace(false, "GREEN VALLEY");
        Race.pause();
        Race.parkOpponents();
        Race.resume();
        // Each driveInto places the player 450 units below the first object of the kind, heading
        // up at speed 200, with 1000 health and 0 ammo. Kind 2 gives 5 ammo and sets the object's
        // x to -1.
        int ammo = Race.driveInto(2, 200);
        Emulator.waitFor("the ammo taken", () -> Race.get("ammo") == 5);
        assertEquals(-1, Race.objects()[ammo][0]);

        Race.driveInto(0, 200);
        // Kind 0 makes the upward velocity exceed the speed by more than 20.
        Emulator.waitFor("the boost", 2000, () -> -Race.get("velY") > Race.get("speed") + 20);

        Race.driveInto(1, 200);
        int top = Race.get("baseMaxSpeed");
        Emulator.waitFor("the jump", 2000, () -> Race.get("jumping") == 1);
        // Kind 1 raises the top speed by offsetX until the landing.
        assertEquals(top + Race.get("offsetX"), Race.get("maxSpeed"));
        Emulator.waitFor("the landing", 5000, () -> Race.get("jumping") == 0);

        Race.driveInto(3, 200);
        Emulator.waitFor("the spin", 2000, () -> (Boolean) Emulator.get("GameCanvas.spinning"));
        // Kind 3 spins the car and leaves 500 of the 1000 health, and a vibration request is sent,
        // then cleared to 0.
        assertEquals(500, Race.get("health"));
        Emulator.waitFor("the vibration sent", 1000, () -> Race.get("vibrateRequested") == 0);
        Emulator.waitFor("the spin to end", 10000, () -> !(Boolean) Emulator.get("GameCanvas.spinning"));

        // With vibration off, the barrel's request stays at 1.
        Emulator.set("midlet.vibration", 0);
        int barrel = Race.driveInto(8, 200);
        Emulator.waitFor("the barrel hit", 2000, () -> Race.objects()[barrel][4] == 1);
        Emulator.sleep(200);
        assertEquals("no vibration with vibration off", 1, Race.get("vibrateRequested"));
        // From the 1000 that driveInto sets, the barrel leaves 790.
        assertEquals("a blocked step counts as a wall hit too", 790, Race.get("health"));
        Emulator.sleep(500);
        // After the hit the player is still below the barrel's y, so the barrel has stopped the
        // car.
        assertTrue("the barrel blocks", Emulator.getInt("GameCanvas.playerY") > Race.objects()[barrel][1]);
    }

    @Test
    public void pauseMenuResumesTogglesMusicQuitsAndExits() {
        startRace(true, "GREEN VALLEY");
        Race.pause();
        // The tick counter does not move while the pause menu is open.
        int tick = Race.get("tick");
        Emulator.sleep(300);
        assertEquals(tick, Race.get("tick"));
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("resume", () -> Race.get("menuOpen") == 0);

        Race.pause();
        // The second row switches music to effects and closes the menu; key 1 during the race
        // switches it back.
        Emulator.press(Emulator.DOWN, Emulator.FIRE);
        Emulator.waitFor("effects instead of music", () -> Emulator.getInt("midlet.musicSetting") == 1);
        assertEquals(0, Race.get("menuOpen"));
        Emulator.press(Emulator.KEY1);
        Emulator.waitFor("music again", () -> Emulator.getInt("midlet.musicSetting") == 0);

        Race.pause();
        // This row quits to the menu, and quitting leaves row 2 of racers as eleven zeros.
        Emulator.press(Emulator.UP, Emulator.DOWN, Emulator.DOWN, Emulator.FIRE);
        Emulator.waitFor("the menu", Emulator::inMenu);
        assertArrayEquals(new byte[11], ((byte[][]) Emulator.get("midlet.racers"))[2]);

        Emulator.toBriefing("SINGLE RACE", "ROADSTER", "GREEN VALLEY", "EASY");
        Emulator.toRace();
        Object midlet = MIDletBridge.getCurrentMIDlet();
        Race.pause();
        // The fourth row ends the MIDlet itself.
        Emulator.press(Emulator.DOWN, Emulator.DOWN, Emulator.DOWN, Emulator.FIRE);
        Emulator.waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != midlet);
        assertNotEquals("midlet", MIDletBridge.getCurrentMIDlet().getClass().getName());
    }

    @Test
    public void everyTrackLoadsWithALapMapReachingEveryRoadCell() {
        Emulator.fresh();
        Emulator.toMenu(false);
        for (String track : TRACKS) {
            Emulator.toBriefing("SINGLE RACE", "ROADSTER", track, "EASY");
            // Only the start of the race is awaited, not the end of the countdown as toRace does.
            Emulator.press(Emulator.FIRE);
            Emulator.waitFor("the race", () -> Emulator.currentName().equals("GameCanvas") && Race.get("screenState") == 1);
            byte[][] tiles = (byte[][]) Emulator.get("GameCanvas.levelTiles");
            int[][] info = (int[][]) Emulator.get("GameCanvas.tileInfo");
            int[][] map = Race.regionMap();
            int road = 0;
            for (int col = 0; col < tiles.length; col++)
                for (int row = 0; row < tiles[0].length; row++)
                    if (info[tiles[col][row]][6] != 37) {
                        assertTrue(track + " cell " + col + "," + row, map[col][row] >= 0);
                        road++;
                    }
            // Each track must have more than 300 road cells and four opponents.
            assertTrue(track, road > 300);
            assertEquals(4, Race.enemies().length);
            Race.pause();
            // Without sound the music row is hidden, so one DOWN moves the selection from 0 to 2.
            Emulator.press(Emulator.DOWN);
            assertEquals("the music row is hidden without sound", 2, Race.get("menuSelection"));
            // Row 2 quits to the menu, where the next track's loop pass starts.
            Emulator.press(Emulator.FIRE);
            Emulator.waitFor("the menu", Emulator::inMenu);
        }
    }
}
