import static org.junit.Assert.assertTrue;

/**
 * Steps inside a running race: the state of GameCanvas, the pause that the game's own soft key
 * gives, and a car set down at a place of the track while the race stands still.
 */
final class Race {
    private Race() {
    }

    static Object canvas() {
        return Emulator.current();
    }

    static int get(String name) {
        Object v = Emulator.get(canvas(), name);
        return v instanceof Boolean ? ((Boolean) v ? 1 : 0) : ((Number) v).intValue();
    }

    static void set(String name, Object value) {
        Emulator.set(canvas(), name, value);
    }

    static Object[] enemies() {
        return (Object[]) Emulator.get(canvas(), "enemies");
    }

    static int[][] regionMap() {
        return (int[][]) Emulator.get("GameCanvas.regionMap");
    }

    static int[][] objects() {
        return (int[][]) Emulator.get(canvas(), "objects");
    }

    /** Drives the player up into the first object of a kind and returns its index. */
    static int driveInto(int kind, int speed) {
        pause();
        int[][] objects = objects();
        int index = 0;
        while (objects[index][3] != kind)
            index++;
        place(objects[index][0], objects[index][1] + 450, 0, speed);
        set("ammo", 0);
        set("health", 1000);
        set("maxSpeed", get("baseMaxSpeed"));
        set("accel", get("baseAccel"));
        set("accelerating", true);
        resume();
        return index;
    }

    /** Opens the pause menu with soft key 2 and waits until the race stands still. */
    static void pause() {
        Emulator.press(Emulator.SOFT2);
        Emulator.waitFor("the pause menu", () -> get("menuOpen") == 1);
        Emulator.sleep(100);
    }

    /** Closes the pause menu with soft key 2, as the game's own toggle does. */
    static void resume() {
        Emulator.press(Emulator.SOFT2);
        Emulator.waitFor("the race to go on", () -> get("menuOpen") == 0 || get("screenState") == 2);
    }

    /** Column and row of the first start-line cell of the lap map, its leftmost one. */
    static int[] line() {
        int[][] map = regionMap();
        for (int row = 0; row < map[0].length; row++)
            for (int col = 0; col < map.length; col++)
                if (map[col][row] == 0)
                    return new int[] { col, row };
        throw new AssertionError("no start line");
    }

    /** Stops the opponents halfway round the lap, out of the player's way, while paused. */
    static void parkOpponents() {
        int[][] map = regionMap();
        int half = 0, parked = 0;
        for (int[] column : map)
            for (int region : column)
                half = Math.max(half, region / 2);
        for (int col = 0; col < map.length; col++)
            for (int row = 0; row < map[0].length && parked < enemies().length; row++)
                if (map[col][row] == half) {
                    Object enemy = enemies()[parked++];
                    Emulator.set(enemy, "x", col * 1024 + 512);
                    Emulator.set(enemy, "y", row * 1024 + 512);
                    Emulator.set(enemy, "region", half);
                    for (String field : new String[] { "speed", "maxSpeed", "pushX", "pushY", "moveX", "moveY" })
                        Emulator.set(enemy, field, 0);
                }
    }

    /** Sets the player's car down at fixed-point x, y with a heading and speed, while paused. */
    static void place(int x, int y, int facing, int speed) {
        Emulator.set("GameCanvas.playerX", x);
        Emulator.set("GameCanvas.playerY", y);
        Emulator.set("GameCanvas.facing", facing);
        set("speed", speed);
        set("velX", 0);
        set("velY", facing == 0 ? -speed : facing == 8 ? speed : 0);
        set("moveFlag", 1);
        set("currentRegion", regionMap()[x / 1024][y / 1024]);
    }

    /** Puts the player in a road column just below the start line, heading up. */
    static void belowLine(int speed) {
        int[] line = line();
        place((line[0] + 3) * 1024 + 512, (line[1] + 1) * 1024 + 512, 0, speed);
    }

    /**
     * Lets the player cross the line on its last lap with the first opponents already home, and
     * waits for the race-over prompt.
     */
    static void finish(int opponentsAhead) {
        pause();
        parkOpponents();
        Object[] enemies = enemies();
        for (int i = 0; i < opponentsAhead; i++) {
            Emulator.set(enemies[i], "serial", i + 1);
            Emulator.set(enemies[i], "laps", Emulator.getInt("midlet.lapCount"));
        }
        Emulator.set("Sprite.nextSerial", opponentsAhead + 1);
        set("laps", Emulator.getInt("midlet.lapCount") - 1);
        belowLine(0);
        resume();
        Emulator.waitFor("the race-over prompt", () -> Emulator.currentName().equals("GameCanvas") && get("screenState") == 2);
    }

    /** From the race-over prompt: fire, then wait for the results page. */
    static void toResults() {
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("the results", () -> Emulator.currentName().equals("MenuCanvas") && Emulator.screen() == 7);
    }

    /** Drives the player's car round the track by the headings the opponents steer by. */
    static void drive(long millis) {
        long end = System.currentTimeMillis() + millis;
        int held = 0;
        while (System.currentTimeMillis() < end && Emulator.currentName().equals("GameCanvas") && get("screenState") == 1) {
            byte[][] headings = (byte[][]) Emulator.get("GameCanvas.floorTiles");
            int want = headings[Emulator.getInt("GameCanvas.playerX") / 1024][Emulator.getInt("GameCanvas.playerY") / 1024];
            int turn = (want - Emulator.getInt("GameCanvas.facing") + 16) % 16;
            int key = turn == 0 ? 0 : turn < 8 ? Emulator.RIGHT : Emulator.LEFT;
            // Oil and braking stop the car's own acceleration until 2 is pressed.
            if (get("accelerating") == 0 && !(Boolean) Emulator.get("GameCanvas.spinning"))
                key = Emulator.UP;
            if (key != held) {
                if (held != 0)
                    Emulator.display().keyReleased(held);
                if (key != 0)
                    Emulator.display().keyPressed(key);
                held = key;
            }
            Emulator.sleep(30);
        }
        if (held != 0)
            Emulator.display().keyReleased(held);
        assertTrue("the race is over", get("screenState") == 2);
    }
}
