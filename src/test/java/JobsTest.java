/*
 * Plays the game end to end through the same key entry points a phone uses, one test per job:
 * start-up, the title and option menus, the mode screen, loading a level, walking, switching
 * heroes, each weapon, disguise, guards, objectives, the in-game and game-over menus and the full
 * campaign. Each test builds its own Phone, which starts MainMidlet headless and waits on the
 * canvas's public state and timer. Canvas states seen here are 0 and 1 for the logos, 2 title, 3
 * options, 5 mode screen, 7 play, 8 objective panel, 9 in-game menu, 10 game over, 11 level clear
 * and 12 credits.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;

import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** One test a job of the game, played through MainMidlet in MicroEmulator. */
public class JobsTest {
    /**
     * Set by each test; a test that shuts the game down itself sets it back to null so quit() does
     * not run twice.
     */
    private Phone phone;

    @After
    public void quit() {
        if (phone != null) phone.quit();
    }

    /**
     * Reads a private OptionMenu field of the canvas through reflection, walking up superclasses
     * until the name is found.
     */
    private OptionMenu menu(String name) throws Exception {
        return (OptionMenu) Phone.field(phone.canvas, name);
    }

    @Test
    public void startShowsBothLogosThenTheTitleMenu() throws Exception {
        phone = new Phone();
        assertNotNull("the music player is made at start", MainMidlet.player);
        // The first logo is state 0; a positive timer shows it has started counting before the
        // test moves on.
        Phone.waitFor(() -> phone.canvas.state == 0 && phone.canvas.timer > 0);
        phone.waitState(1);
        // The title first appears with timer 40, and waitSettled then waits for 20, the value
        // Phone treats as a settled panel that takes keys.
        Phone.waitFor(() -> phone.canvas.state == 2 && phone.canvas.timer == 40);
        phone.waitSettled(2);
    }

    @Test
    public void titleMenuOpensHelpAndOptionsAndQuits() throws Exception {
        phone = Phone.atTitle();
        // Title entry 1 leads to state 4, and confirming there returns to the title.
        phone.pick(2, "startMenu", 1);
        phone.confirm(4);
        phone.pick(2, "startMenu", 2);
        // Options entry 3 goes back to the title.
        phone.pick(3, "optionsMenu", 3);
        final OptionMenu title = menu("startMenu");
        title.selected = 0;
        // UP from entry 0 wraps to the last entry, 3, which quits.
        phone.menuKey(Canvas.UP, () -> title.selected == 3);
        phone.confirm(2);
        // Quitting clears the canvas's running flag, then the emulator no longer holds this midlet
        // as current.
        Phone.waitFor(() -> !(Boolean) Phone.field(phone.canvas, "running"));
        Phone.waitFor(() -> org.microemu.MIDletBridge.getCurrentMIDlet() != phone.midlet);
        // Already gone, so @After must not call quit().
        phone = null;
    }

    @Test
    public void optionsToggleAndAreSavedAtOnce() throws Exception {
        phone = Phone.atTitle();
        phone.pick(2, "startMenu", 2);
        final OptionMenu options = menu("optionsMenu");
        // RIGHT on the first entry turns cheat on; the record is rewritten at once, so byte 1 is 1
        // before any confirm.
        phone.menuKey(Canvas.RIGHT, () -> options.flags[0]);
        assertArrayEquals(new byte[] { 1, 1, 1, 1 }, phone.saved());
        assertTrue("cheat reaches the world", phone.world().cheat);
        phone.menuKey(Canvas.DOWN, () -> options.selected == 1);
        // Fire on entry 1 toggles sound, stopping the music player.
        phone.confirm(3);
        phone.waitSettled(3);
        assertFalse(options.flags[1]);
        assertTrue(MainMidlet.player.getState() != Player.STARTED);
        phone.menuKey(Canvas.DOWN, () -> options.selected == 2);
        // LEFT toggles entry 2 off; options flag i is stored in record byte i + 1, so flags 1 and
        // 2 off give bytes 2 and 3 as 0.
        phone.menuKey(Canvas.LEFT, () -> !options.flags[2]);
        assertArrayEquals(new byte[] { 1, 1, 0, 0 }, phone.saved());
        phone.pick(3, "optionsMenu", 3);
        phone.waitSettled(2);
    }

    @Test
    public void modeScreenCountsFromOneToTheBestLevelOrTrains() throws Exception {
        // Record byte 0 is the best level reached, here 2, which sets the mode screen's counter
        // limit.
        phone = Phone.atTitle(new byte[] { 2, 0, 1, 1 });
        phone.pick(2, "startMenu", 0);
        phone.waitSettled(5);
        final OptionMenu mode = menu("modeMenu");
        assertEquals(2, mode.counter);
        phone.menuKey(Canvas.LEFT, () -> mode.counter == 1);
        phone.menuKey(Canvas.RIGHT, () -> mode.counter == 2);
        phone.canvas.keyReleased(phone.key(Canvas.RIGHT));
        // Three changes of blink are three frames drawn after the release, long enough for a
        // further RIGHT to have been read if it were going to be.
        Phone.waitFor(Phone.frames(mode, "blink", 3));
        assertEquals("not past the best level", 2, mode.counter);
        phone.menuKey(Canvas.LEFT, () -> mode.counter == 1);
        phone.canvas.keyReleased(phone.key(Canvas.LEFT));
        Phone.waitFor(Phone.frames(mode, "blink", 3));
        assertEquals("not below 1", 1, mode.counter);
        // Row 1 of the mode screen is training, which loads level number 11.
        phone.menuKey(Canvas.DOWN, () -> mode.selected == 1);
        phone.confirm(5);
        phone.waitSettled(8);
        assertEquals(11, (byte) (Byte) Phone.field(phone.canvas, "levelNumber"));
        assertEquals(2, phone.world().monsters[0].state);
    }

    @Test
    public void levelLoadsEverythingFromItsFilesAndShowsTheObjective() throws Exception {
        phone = Phone.atTitle();
        // Level 1 is chosen on the mode screen, so every value checked below comes from its data
        // files.
        phone.loadLevel(1);
        StageMap world = phone.world();
        assertEquals(14, world.size);
        assertEquals(5, ((GroundRenderer) Phone.field(world, "background")).map[4][9]);
        assertEquals(12, world.items[0].x);
        assertEquals(9, world.objects[0].y);
        assertEquals(1, world.heroPieces.length);
        assertEquals(0, world.heroPieces[0].row);
        assertEquals(6, world.monsters[0].x);
        assertEquals(2, world.stageCount);
        // The label keeps the # codes that BitmapFont draws as single glyphs.
        assertEquals("gi#25t t#24n_l#31nh g#00c", world.stages[0].label);
        assertEquals(4, world.stages[1].type);
        // Closing the objective panel must lead to play, state 7.
        phone.play();
    }

    @Test
    public void walkTurnsThenStepsWithTheCameraAndMarker() throws Exception {
        phone = Phone.playing(1);
        PlayerSprite hero = phone.hero();
        // A first press toward a new facing only turns; y stays at 1, and three more presses step
        // to row 4.
        phone.keys("down");
        assertEquals(64, hero.facing);
        assertEquals(1, hero.y);
        phone.keys("down*3");
        assertEquals(4, hero.y);
        final Camera camera = phone.world().camera;
        // The camera settles on the hero's tile, and marker kind 3 marks the active hero.
        Phone.waitFor(() -> camera.curX == 1 && camera.curY == 4);
        assertEquals(3, hero.indicatorKind);
        assertEquals(4, hero.indicator.y);
        phone.keys("down");
        assertEquals("the wall tile below blocks", 4, hero.y);
        phone.keys("left left");
        assertEquals(0, hero.x);
        phone.keys("left");
        assertEquals("the map edge blocks", 0, hero.x);
    }

    @Test
    public void nineSwitchesHeroMarkerAndCamera() throws Exception {
        phone = Phone.playing(5);
        final StageMap world = phone.world();
        // switchHero taps key code 57, the 9 key; marker kind 3 passes to hero 1 and the camera
        // scrolls to its row 10.
        phone.switchHero();
        assertEquals(3, world.heroPieces[1].indicatorKind);
        assertEquals(0, world.heroPieces[0].indicatorKind);
        assertEquals(10, world.camera.targetY);
        Phone.waitFor(() -> !world.camera.scrolling && world.camera.curY == 10);
        phone.keys("right");
        // Only the active hero walks; hero 0 stays at x 1.
        assertEquals(2, world.heroPieces[1].x);
        assertEquals(1, world.heroPieces[0].x);
    }

    @Test
    public void knifeStabsTheGuardInFrontAndBlowsUpABarrel() throws Exception {
        phone = Phone.playing(1);
        phone.keys("right right fire");
        assertTrue(phone.world().monsters[0].dead);
        // A second level needs a fresh game, so the first is shut down here.
        phone.quit();
        phone = Phone.playing(4);
        final StageMap world = phone.world();
        phone.keys("right*3 fire");
        Phone.waitFor(() -> !world.objects[0].visible);
        assertTrue("the blast kills the guard beside the barrel", world.monsters[0].dead);
        // The barrel's blast leaves the hero at full health.
        assertEquals(100, world.heroPieces[0].health);
    }

    @Test
    public void bombLandsAheadThenBlowsUpTheCrateAndCallsTheGuard() throws Exception {
        phone = Phone.playing(2);
        final StageMap world = phone.world();
        phone.keys("right*5 fire");
        HeroSprite bomb = world.heroPieces[0].weapon;
        // The bomb lands ahead of the hero rather than on his tile.
        assertEquals(7, bomb.x);
        assertEquals(2, bomb.y);
        // Walking two tiles back keeps the hero out of the blast, as the unchanged health shows.
        phone.keys("left left");
        assertTrue(world.items[0].visible);
        Phone.waitFor(() -> !world.items[0].visible);
        assertEquals(100, world.heroPieces[0].health);
        // The blast draws guard 0 to tile (7, 5).
        phone.keys("@0,7,5");
    }

    @Test
    public void gunKillsTheGuardInFront() throws Exception {
        phone = Phone.playing(3);
        // The gun is fired only once guard 0 stands on (8, 7), in the line of fire.
        phone.keys("right*4 @0,8,7 fire");
        assertTrue(phone.world().monsters[0].dead);
    }

    @Test
    public void disguiseTakesTheUniformThenTurnsAGuardAndGoesUnheard() throws Exception {
        phone = Phone.playing(6);
        StageMap world = phone.world();
        // The first fire kills guard 0, ok closes the next objective, 9 hands control to hero 1,
        // and fire takes the uniform.
        phone.keys("right fire ok 9 fire");
        assertTrue(world.heroPieces[1].disguised);
        assertFalse("the body goes", world.monsters[0].visible);
        phone.keys("fire");
        assertEquals(4, world.monsters[1].facing);
        assertTrue(world.monsters[1].alerted);
        phone.keys("up up");
        // While disguised, steps near an alerted guard start no wait.
        assertEquals(0, world.monsters[1].waitTicks);
        phone.waitSettled(11);
    }

    @Test
    public void guardsTurnOrPatrolHearAndStabTheHeroToDeath() throws Exception {
        // Best level 3 lets the mode screen reach level 3.
        phone = Phone.atTitle(new byte[] { 3, 0, 1, 1 });
        phone.loadLevel(3);
        // Each @ waits for the patrolling guard to reach a tile before the next moves, so the
        // route ends where the guard catches the hero.
        phone.keys("@0,8,7 @0,8,1 ok up up up right*5 @0,8,1 right right");
        final PlayerSprite walker = phone.hero();
        Phone.waitFor(() -> walker.health <= 0);
        phone.quit();
        phone = Phone.playing(1);
        final GuardSprite guard = phone.world().monsters[0];
        final int facing = guard.facing;
        // The guard turns on its own before any key is pressed.
        Phone.waitFor(() -> guard.facing != facing);
        phone.keys("right right");
        // Marker kind 1 and a positive wait show the guard heard the two steps.
        assertEquals(1, guard.indicatorKind);
        assertTrue(guard.waitTicks > 0);
        final PlayerSprite hero = phone.hero();
        Phone.waitFor(() -> hero.health <= 0);
        // A dead hero leads to the game-over menu, state 10.
        phone.waitSettled(10);
        assertTrue(hero.dead);
    }

    @Test
    public void objectivesFollowEachOtherToTheLevelClear() throws Exception {
        phone = Phone.playing(1);
        StageMap world = phone.world();
        phone.keys("right right fire");
        // Killing the guard meets the first objective, and the next one's panel opens.
        phone.waitSettled(8);
        assertEquals(1, world.currentStage);
        // After closing the panel, the walk ends on the last objective's tile, which leads to the
        // level-clear menu.
        phone.keys("ok down*12 right*10");
        assertTrue(world.lastStageReached);
        phone.waitSettled(11);
    }

    @Test
    public void inGameMenuContinuesRestartsShowsTheObjectiveAndLeaves() throws Exception {
        phone = Phone.playing(1);
        // Two steps take the hero from row 1 to row 2, so each menu entry's effect on position can
        // be told apart.
        phone.keys("down down");
        openMenu();
        phone.pick(9, "gameMenu", 0);
        phone.waitState(7);
        // Continue keeps the position; restart below puts the hero back on row 1.
        assertEquals(2, phone.hero().y);
        openMenu();
        phone.pick(9, "gameMenu", 1);
        phone.waitState(7);
        assertEquals(1, phone.hero().y);
        openMenu();
        // Entry 2 shows the objective panel again, which play() closes.
        phone.pick(9, "gameMenu", 2);
        phone.play();
        openMenu();
        phone.pick(9, "gameMenu", 3);
        phone.waitSettled(2);
    }

    private void openMenu() throws Exception {
        // Key code -6, the same code that skips the logos, opens the in-game menu.
        phone.tap(-6, () -> phone.canvas.state == 9);
    }

    @Test
    public void gameOverMenuRetriesOrLeaves() throws Exception {
        phone = Phone.playing(2);
        // Firing at the start of level 2 ends in game over.
        phone.keys("fire");
        phone.pick(10, "gameOverMenu", 0);
        phone.waitState(7);
        // Retry restores full health and the starting column 1.
        assertEquals(100, phone.hero().health);
        assertEquals(1, phone.hero().x);
        phone.keys("fire");
        phone.pick(10, "gameOverMenu", 1);
        phone.waitSettled(2);
    }

    /** The whole campaign from a first start: every level won by play, with the best level saved on the way. */
    @Test
    public void levelClearMenuLeadsThroughEveryLevelToTheCreditsAndBack() throws Exception {
        phone = Phone.atTitle();
        String[] wins = {
            "right right fire ok down*12 right*10",
            "right*5 fire left left ok left*3 down*11",
            "right*4 @0,8,7 fire ok down*6 right*8",
            "right*3 fire",
            "right fire ok 9 right*3 fire",
            "right fire ok 9 fire fire up up",
            "right*4 fire left left ok 9 right fire" };
        for (int level = 1; level <= 7; level++) {
            // Level 1 and each even level are chosen from the title; each odd level after 1
            // follows straight from the level-clear menu.
            if (level == 1 || level % 2 == 0) phone.loadLevel(level);
            phone.play();
            phone.keys(wins[level - 1]);
            if (level < 7) {
                // Entry 1 on odd levels goes back to the title (state 2) and entry 0 on even
                // levels goes on to the next level's objective (state 8); either way record byte 0
                // has already become the next level.
                phone.pick(11, "levelClearMenu", level % 2);
                phone.waitSettled(level % 2 == 0 ? 8 : 2);
                assertEquals(level + 1, phone.saved()[0]);
            }
        }
        // After level 7 the level-clear menu leads to the credits.
        phone.confirm(11);
        for (int page = 0; page < 7; page++) {
            final int next = page + 1;
            phone.waitState(12);
            // Each FIRE turns a credits page, counted by timer; after the seventh the game returns
            // to the title instead.
            phone.tap(phone.key(Canvas.FIRE), () -> phone.canvas.timer == next || phone.canvas.state == 2);
        }
        phone.waitSettled(2);
        // Training (11) is followed by level number 12 when its level-clear entry 0 is picked.
        phone.loadLevel(11);
        phone.play();
        phone.keys("right fire");
        phone.pick(11, "levelClearMenu", 0);
        phone.waitSettled(8);
        assertEquals(12, (byte) (Byte) Phone.field(phone.canvas, "levelNumber"));
        phone.play();
        phone.keys("right fire ok down*12");
        phone.confirm(11);
        phone.waitSettled(2);
        // Clearing training and level 12 leaves the saved best level at 7.
        assertEquals(7, phone.saved()[0]);
    }
}
