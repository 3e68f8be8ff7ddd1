/*
 * Holds one level: it loads the sprite sheets, builds heroes, monsters, objects, items, weapons
 * and HUD sprites from spawn tables, draws them in depth order and moves the active hero with
 * collision checks. Setup order matters: createHeroes and createMonsters before linkWeapons, and
 * createHud, createExplosion and linkWeapons before bindWeapons. The caller must fill stages and
 * set stageCount and currentStage before render or advanceStage, since reset leaves currentStage
 * at -1. advanceStage walks the stage conditions and signals progress to the canvas through its
 * state and timer fields.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class StageMap {

    /**
     * Supplies the screen size and receives the state and timer that advanceStage sets.
     */
    private GameCanvas canvas;
    public Camera camera;
    private final GroundRenderer background;

    public CreatureSprite[] objects;
    public ItemSprite[] items;
    byte activeIndex;                  // which hero is currently controlled
    public PlayerSprite[] heroPieces;
    public BobbingSprite[] heroBars;
    private BobbingSprite[] enemyBars;
    private HeroSprite[] weapons;
    private Explosion explosion;
    public GuardSprite[] monsters;

    public boolean gameOver;
    public boolean lastStageReached;
    /**
     * Room for five stage conditions; stageCount says how many are in use.
     */
    public Condition[] stages;
    public int stageCount;
    public int currentStage;

    public boolean cheat;
    public int size;                   // grid dimension (size x size)

    int itemCount;
    int objectCount;
    int heroCount;
    int monsterCount;
    /**
     * Equals heroCount + monsterCount once linkWeapons has run.
     */
    private int weaponCount;
    /**
     * One counter shared by every loop in this class; each loop resets it to 0, so none of these
     * loops may call another of them from inside its body.
     */
    private int loopIndex;

    /**
     * Either 1 or 2; selects both the ground image and the background color.
     */
    private int groundVariant;

    private Image groundImage;
    public Image charImage;
    private Image objectImage;
    private Image explosionImage;

    public StageMap(GameCanvas parent) {
        // Reset image slots
        groundImage  = null;
        charImage    = null;
        objectImage  = null;
        explosionImage = null;
        System.gc();

        canvas = parent;
        camera = new Camera();
        background = new GroundRenderer();
        stages = new Condition[5];

        try {
            // Pick a random ground tile set (1..2).
            Random rng = new Random();
            // nextInt() % 2 is -1, 0 or 1, so the absolute value plus one is 1 or 2; for example
            // -1 gives 2.
            int raw = rng.nextInt() % 2;
            groundVariant = Math.abs(raw) + 1;

            groundImage    = Image.createImage("/png/MapGround" + groundVariant + ".png");
            objectImage    = Image.createImage("/png/Object.png");
            charImage      = Image.createImage("/png/Char.png");
            explosionImage = Image.createImage("/png/explosion.png");
        } catch (Exception e) {
            // If one load fails, that image and every image after it stay null.
            System.out.println("Error loading res!");
        }
    }

    public final void reset() {
        lastStageReached = false;
        gameOver = false;
        activeIndex = 0;
        stageCount = 0;
        // -1 marks no active stage; render and advanceStage index stages with it, so it must be
        // set before they run.
        currentStage = -1;
        objects = null;
        items = null;
        heroPieces = null;
        heroBars = null;
        enemyBars = null;
        weapons = null;
        explosion = null;
        monsters = null;
        System.gc();
    }

    /**
     * When the current condition is met, moves currentStage forward to the first unmet one; with
     * three stages where 0 and 1 are met and 2 is not, it ends at 2. If the met stage is already
     * the last, it only sets lastStageReached and returns; if the walk ends on a met last stage,
     * it sets the flag and still updates the overlay and canvas. An unmet current condition
     * changes nothing.
     */
    public final void advanceStage() {
        stages[currentStage].check();

        if (stages[currentStage].met) {
            // Current stage is met — try to advance.
            if (currentStage + 1 == stageCount) {
                lastStageReached = true;
                return;
            }
            // Walk forward until we find an unmet stage.
            while (true) {
                currentStage++;
                stages[currentStage].check();
                if (!stages[currentStage].met) {
                    break;
                }
                if (currentStage + 1 == stageCount) {
                    lastStageReached = true;
                    break;
                }
            }
            // Show progress overlay.
            stages[currentStage].overlay = heroBars[2];
            // The third hero bar becomes the stage pointer, so createHud must have run first.
            canvas.state = 8;
            canvas.timer = 40;
        }
    }

    public final void initView(int dim, int[][] geometry) {
        size = dim;
        // Both values are packed RGB colors passed to setColor in render; any other variant would
        // leave the color at 0.
        switch (groundVariant) {
            case 1:
                background.backgroundColor = 4601123;
                break;
            case 2:
                background.backgroundColor = 798988;
                break;
        }
        // bindMap keeps only the image and the map; the map must be at least 14x14 for
        // paintGround, and handleInput reads it as map[y][x].
        background.bindMap(size, groundImage, 32, 16, geometry);
        camera.init(size, canvas.screenWidth, canvas.screenHeight);
    }

    public final void createObjects(int[][] spawns) {
        objectCount = spawns.length;
        objects = new CreatureSprite[objectCount];
        loopIndex = 0;
        while (loopIndex < objectCount) {
            // Each spawn row needs at least three ints, passed in order to the constructor;
            // objects and items all share the object image.
            objects[loopIndex] = new CreatureSprite(objectImage, spawns[loopIndex][0], spawns[loopIndex][1], spawns[loopIndex][2]);
            loopIndex++;
        }
    }

    public final void createItems(int[][] spawns) {
        itemCount = spawns.length;
        items = new ItemSprite[itemCount];
        loopIndex = 0;
        while (loopIndex < itemCount) {
            items[loopIndex] = new ItemSprite(objectImage, spawns[loopIndex][0], spawns[loopIndex][1], spawns[loopIndex][2]);
            loopIndex++;
        }
    }

    public final void createExplosion() {
        // One explosion per level; bindWeapons gives this same instance to every weapon, and
        // render reads its position, so it must exist before either runs.
        explosion = new Explosion(explosionImage, this);
    }

    public final void linkWeapons() {
        weaponCount = heroCount + monsterCount;
        weapons = new HeroSprite[weaponCount];
        int rowCheck;

        loopIndex = 0;
        // Hero weapons fill slots 0 to heroCount-1 and take their owner's row; cursor points each
        // weapon back at its owner.
        while (loopIndex < heroCount) {
            rowCheck = heroPieces[loopIndex].row;
            heroPieces[loopIndex].weapon = new HeroSprite(objectImage, rowCheck, this);
            heroPieces[loopIndex].weapon.cursor = heroPieces[loopIndex];
            weapons[loopIndex] = heroPieces[loopIndex].weapon;
            loopIndex++;
        }

        loopIndex = 0;
        while (loopIndex < monsterCount) {
            monsters[loopIndex].weapon = new HeroSprite(objectImage, 0, this);
            monsters[loopIndex].weapon.cursor = monsters[loopIndex];
            // Monster weapons follow the hero weapons, starting at heroPieces.length, which equals
            // heroCount after createHeroes.
            weapons[loopIndex + heroPieces.length] = monsters[loopIndex].weapon;
            loopIndex++;
        }
    }

    public final void createHeroes(int[][] starts) {
        heroCount = starts.length;
        heroPieces = new PlayerSprite[heroCount];
        loopIndex = 0;
        while (loopIndex < heroCount) {
            heroPieces[loopIndex] = new PlayerSprite(this, charImage, starts[loopIndex][0], starts[loopIndex][1], starts[loopIndex][2]);
            loopIndex++;
        }
        // Needs at least one start row; the first hero gets indicator kind 3.
        heroPieces[0].indicatorKind = 3;
    }

    public final void createMonsters(int[][] params) {
        monsterCount = params.length;
        monsters = new GuardSprite[monsterCount];
        loopIndex = 0;
        while (loopIndex < monsterCount) {
            monsters[loopIndex] = new GuardSprite(this, charImage,
                    params[loopIndex][0], params[loopIndex][1], params[loopIndex][2], params[loopIndex][3]);
            // The whole parameter row, its first four values included, is kept as the monster's
            // waypoints; the field refers to the same array.
            monsters[loopIndex].waypoints = params[loopIndex];
            loopIndex++;
        }
    }

    public final void createHud() {
        // Three hero bars and ten enemy bars limit bindWeapons to three heroes and ten monsters,
        // since it indexes these arrays by hero and monster number.
        heroBars = new BobbingSprite[3];
        loopIndex = 0;
        while (loopIndex < 3) {
            heroBars[loopIndex] = new BobbingSprite(objectImage);
            loopIndex++;
        }
        enemyBars = new BobbingSprite[10];
        loopIndex = 0;
        while (loopIndex < 10) {
            enemyBars[loopIndex] = new BobbingSprite(objectImage);
            loopIndex++;
        }
    }

    public final void bindWeapons() {
        loopIndex = 0;
        while (loopIndex < weaponCount) {
            weapons[loopIndex].explosion = explosion;
            loopIndex++;
        }
        loopIndex = 0;
        while (loopIndex < heroCount) {
            heroPieces[loopIndex].indicator = heroBars[loopIndex];
            loopIndex++;
        }
        loopIndex = 0;
        while (loopIndex < monsterCount) {
            monsters[loopIndex].indicator = enemyBars[loopIndex];
            loopIndex++;
        }
        // Control starts with the first hero, and the game-over flag is cleared.
        activeIndex = 0;
        gameOver = false;
    }

    public final void render(Graphics g) {
        // Paint flat background.
        g.setClip(0, 0, canvas.getWidth(), canvas.getHeight());
        g.setColor(background.backgroundColor);
        g.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());

        // Update camera focus on the active hero.
        camera.applyView(g,
                heroPieces[activeIndex].x,
                heroPieces[activeIndex].y,
                heroPieces[activeIndex].offsetX * (5 - heroPieces[activeIndex].timer),
                heroPieces[activeIndex].offsetY * (5 - heroPieces[activeIndex].timer));
        // The view above aims at the active hero's cell plus its offset times (5 - timer): a timer
        // of 5 adds nothing, and a timer of 2 adds three offsets.
        camera.updateScroll(g);

        // Ground is painted before any sprite, so every sprite appears over it.
        background.paintGround(g);

        // Render objects, creatures, monsters, objects and view HUD by z-order.
        for (int depth = 0; depth < 28; depth++) {
            // Each pass draws everything whose depth key equals depth, in the order items,
            // objects, monsters, heroes, weapons, then the explosion, so later kinds cover earlier
            // ones at the same depth; the 28 passes cover keys 0 to 27, and the explosion's key is
            // its x + y.
            loopIndex = 0;
            while (loopIndex < itemCount) {
                if (items[loopIndex].depthKey == depth) {
                    items[loopIndex].draw(g);
                }
                loopIndex++;
            }
            loopIndex = 0;
            while (loopIndex < objectCount) {
                if (objects[loopIndex].depthKey == depth) {
                    objects[loopIndex].draw(g);
                }
                loopIndex++;
            }
            loopIndex = 0;
            while (loopIndex < monsterCount) {
                if (monsters[loopIndex].depthKey == depth) {
                    monsters[loopIndex].paint(g);
                }
                loopIndex++;
            }
            loopIndex = 0;
            while (loopIndex < heroCount) {
                if (heroPieces[loopIndex].depthKey == depth) {
                    heroPieces[loopIndex].paint(g);
                }
                loopIndex++;
            }
            loopIndex = 0;
            while (loopIndex < weaponCount) {
                if (weapons[loopIndex].depthKey == depth) {
                    weapons[loopIndex].render(g);
                }
                loopIndex++;
            }
            if (explosion.y + explosion.x == depth) {
                explosion.paint(g);
            }
        }

        // Draw the current stage overlay.
        Condition stage = stages[currentStage];
        // Types 1 and 5 follow a monster (args[0] or args[1]), 2 an object, 3 an item, and 4 a
        // fixed cell at args[1], args[2]; any other type leaves the overlay where it was. The
        // overlay must already be set, as advanceStage does.
        switch (stage.type) {
            case 2:
                stage.overlay.setPosition(
                    stage.level.objects[stage.args[0]].x,
                    stage.level.objects[stage.args[0]].y);
                break;
            case 3:
                stage.overlay.setPosition(
                    stage.level.items[stage.args[0]].x,
                    stage.level.items[stage.args[0]].y);
                break;
            case 1:
                stage.overlay.setPosition(
                    stage.level.monsters[stage.args[0]].x,
                    stage.level.monsters[stage.args[0]].y);
                break;
            case 5:
                stage.overlay.setPosition(
                    stage.level.monsters[stage.args[1]].x,
                    stage.level.monsters[stage.args[1]].y);
                break;
            case 4:
                stage.overlay.setPosition(stage.args[1], stage.args[2]);
                break;
        }
        stage.overlay.hitSize = 4;
        stage.overlay.draw(g);
    }

    public final void handleInput(boolean[] keys) {
        // Ignore input while the active hero is in state 4.
        if (heroPieces[activeIndex].state == 4) {
            return;
        }

        int startX = heroPieces[activeIndex].x;
        int startY = heroPieces[activeIndex].y;
        int direction = -1;

        // keys[4] takes priority: the hero interacts, and no movement is tried that frame.
        if (keys[4]) {
            heroPieces[activeIndex].interact();
            return;
        }
        // If several direction keys are held, the last matching check wins, so keys[3] beats
        // keys[0].
        if (keys[0]) direction = 2;
        if (keys[1]) direction = 64;
        if (keys[2]) direction = 4;
        if (keys[3]) direction = 32;
        if (direction == -1) {
            return;
        }
        // A new direction only turns the hero; it moves on a later press in that same direction.
        if (direction != heroPieces[activeIndex].facing) {
            heroPieces[activeIndex].setFacing(direction);
            return;
        }

        // Attempt movement; check each tile/check rule for conflicts.
        heroPieces[activeIndex].step(direction);
        // step is only a probe: the new cell is tested, and every outcome, blocked or not, puts
        // the hero back at its start. Bounds are tested first because the wall check below indexes
        // the map by this position.
        if (heroPieces[activeIndex].x >= size
                || heroPieces[activeIndex].y >= size
                || heroPieces[activeIndex].x < 0
                || heroPieces[activeIndex].y < 0) {
            heroPieces[activeIndex].setPosition(startX, startY);
            return;
        }

        loopIndex = 0;
        while (loopIndex < objectCount) {
            if (heroPieces[activeIndex].canHit(objects[loopIndex])) {
                heroPieces[activeIndex].setPosition(startX, startY);
                return;
            }
            loopIndex++;
        }

        loopIndex = 0;
        while (loopIndex < itemCount) {
            if (heroPieces[activeIndex].canHit(items[loopIndex])) {
                heroPieces[activeIndex].setPosition(startX, startY);
                return;
            }
            loopIndex++;
        }

        // Walls (tile id 5..28) block movement.
        if (background.map[heroPieces[activeIndex].y][heroPieces[activeIndex].x] > 4
                && background.map[heroPieces[activeIndex].y][heroPieces[activeIndex].x] < 29) {
            // A value of 5 blocks, while 4 and 29 do not.
            heroPieces[activeIndex].setPosition(startX, startY);
            return;
        }

        loopIndex = 0;
        while (loopIndex < monsterCount) {
            if (heroPieces[activeIndex].canHit(monsters[loopIndex])) {
                heroPieces[activeIndex].setPosition(startX, startY);
                return;
            }
            loopIndex++;
        }

        // Checks only the hero at 1 - activeIndex, the other of heroes 0 and 1, and only when
        // there is more than one hero.
        if (heroPieces.length > 1
                && heroPieces[activeIndex].canHit(heroPieces[1 - activeIndex])) {
            heroPieces[activeIndex].setPosition(startX, startY);
            return;
        }

        // No blocker — restore and start the slide animation.
        heroPieces[activeIndex].setPosition(startX, startY);
        // The slide begins from the restored start cell, not from the probed one.
        heroPieces[activeIndex].startMove();
    }
}
