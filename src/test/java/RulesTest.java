/*
 * Checks single game rules directly on StageMap, sprites, Camera, OptionMenu and BitmapFont,
 * without waiting on the running game. The one shared Phone only supplies a midlet for building
 * canvases and the record store; each test loads its level into a new canvas, so no thread moves
 * the world, and frames() stands in for the game loop. Key arrays hold five flags; as used here,
 * index 1 is down, 2 left, 3 right and 4 fire.
 */
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The rules the jobs rest on. Levels are loaded into a canvas of their own that no thread runs, and
 * each frame is played here as GameCanvas.run and paint play it: the keys, then the drawing.
 */
public class RulesTest {
    /**
     * Shared by every test for the whole class, so recordStoreStartsWithDefaultsAndReadsASavedOne
     * relies on no other test saving to its record.
     */
    private static Phone phone;
    /**
     * Off-screen 176 by 208 target for render, the size Camera.init is also given below.
     */
    private static Graphics G;
    /**
     * No key held.
     */
    private static final boolean[] NONE = new boolean[5];

    @BeforeClass
    public static void start() throws Exception {
        phone = Phone.atTitle();
        G = Image.createImage(176, 208).getGraphics();
    }

    @AfterClass
    public static void quit() {
        phone.quit();
    }

    /**
     * Sets the private levelNumber and calls the private loadLevel by reflection, the same load
     * the game runs, but on a canvas whose thread never starts.
     */
    private static StageMap level(int n) throws Exception {
        GameCanvas canvas = new GameCanvas(phone.midlet);
        Field number = GameCanvas.class.getDeclaredField("levelNumber");
        number.setAccessible(true);
        number.set(canvas, (byte) n);
        Method load = GameCanvas.class.getDeclaredMethod("loadLevel");
        load.setAccessible(true);
        load.invoke(canvas);
        return (StageMap) Phone.field(canvas, "world");
    }

    /**
     * Key handling then drawing, once per frame, so anything that moves on render advances only
     * here.
     */
    private static void frames(StageMap world, int n, boolean[] keys) {
        for (int i = 0; i < n; i++) {
            world.handleInput(keys);
            world.render(G);
        }
    }

    private static boolean[] keys(int held) {
        boolean[] keys = new boolean[5];
        keys[held] = true;
        return keys;
    }

    /** Puts the active hero on (x, y) facing dir, then holds dir once: true when he starts a step. */
    private static boolean steps(StageMap world, int x, int y, int dir, int key) {
        PlayerSprite hero = world.heroPieces[world.activeIndex];
        hero.setPosition(x, y);
        hero.setFacing(dir);
        world.handleInput(keys(key));
        boolean moved = hero.state == 1;
        hero.state = 0;
        assertEquals(x, hero.x);
        return moved;
    }

    @Test
    public void walkingIsBlockedByEdgeWallObjectItemGuardAndTheOtherHero() throws Exception {
        StageMap world = level(5);
        // Example: from (1, 2) facing left (4), holding left (2) begins a step toward x 0; from x
        // 0 the edge blocks.
        assertTrue(steps(world, 1, 2, 4, 2));
        assertFalse("map edge", steps(world, 0, 2, 4, 2));
        assertFalse("wall tile", steps(world, 3, 5, 64, 1));
        assertTrue(steps(world, 11, 9, 64, 1));
        assertFalse("object in reach", steps(world, 11, 10, 64, 1));
        assertTrue("an item's edge tiles can be walked", steps(world, 10, 2, 32, 3));
        assertFalse("item's own tile", steps(world, 11, 2, 32, 3));
        assertFalse("guard in reach", steps(world, 2, 3, 32, 3));
        assertFalse("other hero in reach", steps(world, 1, 7, 64, 1));
        // Hiding hero 1 removes it as an obstacle, so the same step succeeds.
        world.heroPieces[1].visible = false;
        assertTrue(steps(world, 1, 7, 64, 1));
    }

    @Test
    public void canHitReachesThreeTilesAheadAlongAClearLineOrOnTheDiagonal() throws Exception {
        // Hero at (5, 5) facing right (32); the object and item are moved away first so only the
        // placements below affect the line.
        StageMap world = level(1);
        PlayerSprite hero = world.heroPieces[0];
        hero.setPosition(5, 5);
        hero.setFacing(32);
        ItemSprite item = world.items[0];
        CreatureSprite object = world.objects[0];
        object.setPosition(0, 0);
        item.setPosition(0, 13);
        assertTrue("diagonal", hero.canHit(new CreatureSprite(null, 0, 6, 6)));
        // (8, 4) is three tiles ahead and one off the line, still inside the zone, while (9, 5) at
        // four ahead is outside.
        assertTrue("far corner of the zone", hero.canHit(new CreatureSprite(null, 0, 8, 4)));
        assertFalse("beyond reach", hero.canHit(new CreatureSprite(null, 0, 9, 5)));
        assertFalse("behind", hero.canHit(new CreatureSprite(null, 0, 4, 5)));
        CreatureSprite target = new CreatureSprite(null, 0, 8, 5);
        assertTrue(hero.canHit(target));
        object.setPosition(6, 5);
        assertFalse("an object on the line", hero.canHit(target));
        assertTrue("the diagonal ignores the line", hero.canHit(new CreatureSprite(null, 0, 6, 4)));
        // An object built with 8 instead of 0 as its second argument, which the message calls low,
        // does not block the line to (8, 5).
        world.objects[0] = new CreatureSprite(null, 8, 6, 5);
        assertTrue("a low object does not block", hero.canHit(target));
        item.setPosition(8, 5);
        assertFalse("an item covers the line", hero.canHit(target));
        target.visible = false;
        item.setPosition(0, 13);
        assertFalse("hidden", hero.canHit(target));
    }

    @Test
    public void conditionsCheckTheirFiveKinds() throws Exception {
        StageMap world = level(6);
        // Each row is a kind and its three parameters; kind 4's (0, 3, 5) is matched by moving
        // hero 0 to (3, 5) below.
        int[][] kinds = { { 1, 0, 0, 0 }, { 2, 0, 0, 0 }, { 3, 0, 0, 0 }, { 4, 0, 3, 5 }, { 5, 1, 0, 0 } };
        Condition[] conditions = new Condition[5];
        for (int i = 0; i < 5; i++) {
            conditions[i] = new Condition(world, kinds[i][0], new int[] { kinds[i][1], kinds[i][2], kinds[i][3] }, null, "");
            conditions[i].check();
            assertFalse(conditions[i].met);
        }
        // All four changes are made before any check, so each of kinds 1 to 4 is met once they are
        // all in place.
        world.monsters[0].dead = true;
        world.objects[0].visible = false;
        world.items[0].visible = false;
        world.heroPieces[0].setPosition(3, 5);
        world.monsters[0].visible = false;
        for (int i = 0; i < 4; i++) {
            conditions[i].check();
            assertTrue("kind " + (i + 1), conditions[i].met);
        }
        conditions[4].check();
        // Kind 5 also needs hero 1 disguised, not only the guard hidden.
        assertFalse("the body gone is not enough", conditions[4].met);
        world.heroPieces[1].disguised = true;
        conditions[4].check();
        assertTrue(conditions[4].met);
    }

    @Test
    public void advanceStageSkipsMetObjectivesAndEndsOnTheLast() throws Exception {
        StageMap world = level(1);
        // Two added objectives: hero 0 standing on (1, 1), then on (2, 2).
        world.stages[1] = new Condition(world, 4, new int[] { 0, 1, 1 }, null, "");
        world.stages[2] = new Condition(world, 4, new int[] { 0, 2, 2 }, null, "");
        world.stageCount = 3;
        world.advanceStage();
        assertEquals(0, world.currentStage);
        // Removing the guard meets objective 0, and the next objective is already met by where the
        // hero stands, so the stage moves straight to 2.
        world.monsters[0].deactivate(100);
        assertEquals("the hero already stands on the second", 2, world.currentStage);
        assertFalse(world.lastStageReached);
        world.heroPieces[0].setPosition(2, 2);
        // Meeting the last objective sets lastStageReached instead of moving past the end.
        world.advanceStage();
        assertTrue(world.lastStageReached);
    }

    @Test
    public void guardsTurnClockwiseAndHearAHeroEndAStepNearby() throws Exception {
        StageMap world = level(1);
        GuardSprite guard = world.monsters[0];
        List<Integer> facings = new ArrayList<Integer>();
        facings.add(guard.facing);
        // Up to 100 idle frames, collecting each new facing until five are seen: up, right, down,
        // left, up again.
        for (int i = 0; i < 100 && facings.size() < 5; i++) {
            frames(world, 1, NONE);
            if (guard.facing != facings.get(facings.size() - 1)) facings.add(guard.facing);
        }
        assertEquals(java.util.Arrays.asList(2, 32, 64, 4, 2), facings);
        PlayerSprite hero = world.heroPieces[0];
        // From (1, 3) facing right, the first step ends at (2, 3), four tiles from the guard and
        // unheard; the second ends at (3, 3) and is heard.
        hero.setPosition(1, 3);
        hero.setFacing(32);
        step(world, hero);
        assertEquals("four tiles off: unheard", 0, guard.waitTicks);
        step(world, hero);
        assertEquals(3, hero.x);
        assertEquals(1, guard.indicatorKind);
        assertTrue(guard.waitTicks > 0);
        // The guard waits while waitTicks stays at 10, then turns toward the hero.
        for (int i = 0; i < 30 && guard.waitTicks == 10; i++) frames(world, 1, NONE);
        assertEquals("looks toward the hero below", 64, guard.facing);
    }

    /**
     * One frame with right held, then up to ten idle frames until the hero stands again.
     */
    private static void step(StageMap world, PlayerSprite hero) {
        frames(world, 1, keys(3));
        for (int i = 0; i < 10 && hero.state != 0; i++) frames(world, 1, NONE);
    }

    @Test
    public void cameraClampsTheViewToTheMap() {
        Camera camera = new Camera();
        // A 14-tile map on a 176 by 208 screen; views are clamped so nothing beyond the map shows.
        camera.init(14, 176, 208);
        Graphics g = Image.createImage(1, 1).getGraphics();
        // Unclamped x for (0, 0) is -(0 - 0 + 14) * 16 + 88 = -136, in range; y would be 96 and is
        // clamped to 0.
        camera.applyView(g, 0, 0, 0, 0);
        assertEquals(-136, g.getTranslateX());
        assertEquals(0, g.getTranslateY());
        // (13, 0) gives -(27) * 16 + 88 = -344, clamped to -272.
        camera.applyView(g, 13, 0, 0, 0);
        assertEquals(-272, g.getTranslateX());
        camera.applyView(g, 13, 13, 0, 0);
        assertEquals(-136, g.getTranslateX());
        assertEquals(-13, g.getTranslateY());
        camera.applyView(g, 6, 7, 4, 2);
        // (6, 7) with offsets 4 and 2 is inside the limits, so the raw formula holds: x -124, y
        // -10.
        assertEquals(-(6 - 7 + 14) * 16 + 88 - 4, g.getTranslateX());
        assertEquals(-(6 + 7 + 1) * 8 + 104 - 2, g.getTranslateY());
        camera.scrollTo(0, 13);
        camera.applyView(g, 13, 13, 0, 0);
        camera.updateScroll(g);
        // The scroll starts from -120, the (6, 7) view without its offset, even though applyView
        // ran for (13, 13) after scrollTo.
        assertEquals("the scroll starts from the last view", -(6 - 7 + 14) * 16 + 88, g.getTranslateX());
        for (int i = 0; i < 8; i++) camera.updateScroll(g);
        assertFalse(camera.scrolling);
        // The target (0, 13) gives x 72 before clamping, so the scroll ends at 0 after eight more
        // updates.
        assertEquals(0, g.getTranslateX());
        assertEquals(13, camera.curY);
    }

    @Test
    public void bombGoesOffFortyFramesAfterItLandsOverThreeByThree() throws Exception {
        StageMap world = level(2);
        PlayerSprite hero = world.heroPieces[0];
        hero.setPosition(3, 10);
        hero.setFacing(32);
        // Guards at one tile, diagonal and two tiles from the bomb's landing tile (4, 10).
        GuardSprite[] guards = { world.monsters[0], new GuardSprite(world, world.charImage, 4, 0, 5, 11),
                new GuardSprite(world, world.charImage, 4, 0, 6, 10) };
        guards[0].setPosition(4, 9);
        world.monsters = guards;
        world.monsterCount = 3;
        for (GuardSprite guard : guards) {
            // Waypoints that lead only to each guard's own tile.
            guard.waypoints = new int[] { 4, 0, guard.x, guard.y, guard.x, guard.y };
            guard.state = 4;
        }
        world.items[0].setPosition(4, 10);
        // Fire (index 4) from (3, 10) facing right; the bomb lands on (4, 10) within the next ten
        // frames.
        frames(world, 1, keys(4));
        frames(world, 10, NONE);
        HeroSprite bomb = hero.weapon;
        assertEquals(4, bomb.x);
        // The hero moves well away so the blast cannot reach him.
        hero.setPosition(0, 10);
        // After 49 frames the blast has not gone off and the guard keeps its full health of 150;
        // the 50th frame sets it off.
        frames(world, 38, NONE);
        assertEquals(150, guards[0].health);
        frames(world, 1, NONE);
        assertTrue("one tile off the bomb", guards[0].dead);
        assertTrue("diagonal", guards[1].dead);
        assertFalse("two tiles off", guards[2].dead);
        assertEquals(100, hero.health);
        assertTrue(world.items[0].visible);
        // The item on the bomb's own tile disappears six frames after the guards die.
        frames(world, 6, NONE);
        assertFalse("the item on the bomb's tile", world.items[0].visible);
    }

    @Test
    public void recordStoreStartsWithDefaultsAndReadsASavedOne() throws Exception {
        // With no record saved yet, the game's defaults are best level 1, cheat off, sound and
        // vibration on.
        assertArrayEquals(new byte[] { 1, 0, 1, 1 }, phone.saved());
        Phone saved = Phone.atTitle(new byte[] { 5, 1, 0, 1 });
        try {
            // A saved best level of 5 becomes the mode counter, and bytes 1 to 3 become the three
            // option flags.
            assertEquals(5, ((OptionMenu) Phone.field(saved.canvas, "modeMenu")).counter);
            assertArrayEquals(new boolean[] { true, false, true }, (boolean[]) Phone.field(saved.canvas, "optionFlags"));
            assertTrue(saved.world().cheat);
        } finally {
            saved.quit();
        }
    }

    @Test
    public void optionMenuWrapsAndItsCounterStopsAtOne() {
        OptionMenu menu = new OptionMenu(null);
        // Three entries; the final argument 1 gives a menu whose entries toggle flags, 2 one with
        // a counter.
        menu.setup(new String[] { "a", "b", "c" }, 0, 0, null, 1);
        menu.flags = new boolean[3];
        // UP from entry 0 wraps to 2 and DOWN from 2 wraps back to 0.
        menu.moveUp();
        assertEquals(2, menu.selected);
        menu.moveDown();
        assertEquals(0, menu.selected);
        menu.activate();
        assertTrue(menu.flags[0]);
        menu.selected = 2;
        menu.activate();
        assertFalse("the last entry is not a toggle", menu.flags[2]);
        menu.setup(new String[] { "a", "b" }, 0, 0, null, 2);
        menu.selected = 0;
        menu.counter = 2;
        // From 2, two activations step the counter to 1, where it stays.
        menu.activate();
        menu.activate();
        assertEquals(1, menu.counter);
    }

    @Test
    public void fontDrawsAccentCodesAndBreaksLinesOnUnderscore() {
        final List<int[]> drawn = new ArrayList<int[]>();
        BitmapFont font = new BitmapFont();
        // A 70 by 154 sheet of 7 by 14 glyphs, ten to a row; glyph g is drawn from x (g % 10) * 7
        // and y (g / 10) * 14.
        font.fontImage = Image.createImage(70, 154);
        // The stub Graphics only records where each glyph is read from and drawn to.
        font.drawText("b#05_a 1", 10, 20, new Graphics() {
            public void drawRegion(Image src, int x, int y, int w, int h, int transform, int dx, int dy, int anchor) {
                drawn.add(new int[] { x, y, dx, dy });
            }
        });
        assertEquals(5, drawn.size());
        assertArrayEquals("b is glyph 2", new int[] { 14, 0, 10, 20 }, drawn.get(0));
        // The three-character code #05 is drawn as one glyph, at x 17 after b's 7-pixel advance
        // from 10.
        assertArrayEquals("#05 is glyph 48", new int[] { 56, 56, 17, 20 }, drawn.get(1));
        // The underscore draws nothing, going back to x 10 and down one glyph height, from y 20 to
        // 34.
        assertArrayEquals("a starts the next line", new int[] { 7, 0, 10, 34 }, drawn.get(2));
        assertArrayEquals("space is glyph 0", new int[] { 0, 0, 17, 34 }, drawn.get(3));
        assertArrayEquals("1 is glyph 28", new int[] { 56, 28, 24, 34 }, drawn.get(4));
    }
}
