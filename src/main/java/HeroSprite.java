/*
 * Carries out a player tool action that depends on a mode fixed at construction. Mode 0 strikes
 * through the cursor, and mode 1 places this sprite one tile ahead and detonates it after a
 * countdown. Mode 2 passes 1000 to deactivate on monsters, and mode 3 handles the cursor's
 * disguise and the pickup of dead monsters. onPress and onAction read the cursor and the shared
 * StageMap arrays and change monster, piece and cursor fields directly, while render runs the mode
 * 1 countdown and triggers the shared Explosion. cursor and explosion are used without null
 * checks, so both must be assigned before any call.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/*
Hero sprite class
behavior depends on mode (0-3)
*/
public final class HeroSprite extends Sprite
{                                         
    private boolean moving; // true if going somewhere
    /**
     * Set to 40 by onAction in mode 1 and counted down by render.
     */
    private int delay; // frames left before detonation
    public Explosion explosion;  // who to detonate upon reaching
    private int mode; // behavior selector (0-3)
    private StageMap world;
    /**
     * This value is passed to every deactivate call made here.
     */
    private int damage = 50;  // value passed to deactivate
    PlayerSprite cursor;
    private int loopIndex;  // loop counter
    private int innerIndex;
/**
 * Both rows are the same 8x10 region anchored at (4,9), so the image stays the same whatever the
 * frame index.
 */
private int[][] frameTable =
{
    {104,75,8,10,4,9},
    {104,75,8,10,4,9}

};

    //ctor
    public HeroSprite(Image sheet, int mode, StageMap world)
    {
        this.world = world;
        // Starts at tile (0,0) with hit size 1. onAction sets the real tile in mode 1.
        super.init(0,0,1,sheet,this.frameTable);  // init base
        this.moving = false;
        this.mode = mode;
        if(mode == 2)this.damage = 1000;
    }

    /**
     * Returns true when the press is handled. Mode 0 always ends in true, on a hit or by falling
     * through. Mode 1 gives false only while already moving. Mode 2 gives true only if some
     * monster was hit, and mode 3 always gives false.
     */
    public final boolean onPress(int heroX, int heroY)
    {
        if(this.mode == 0)
        {
            // In player form the cursor hits at most one live monster, among the first
            // monsterCount entries only. Otherwise it deactivates every hero piece it can hit.
            if(this.cursor.isPlayer())
            {
                this.loopIndex = 0;
                while(this.loopIndex < this.world.monsterCount)
                {
                    if(this.cursor.canHit(this.world.monsters[
                    this.loopIndex]) && !this.world.monsters[
                    this.loopIndex].dead)
                    { // we hit!!
                        this.world.monsters[this.loopIndex]
                        .deactivate(this.damage);  // deactivate targeted monster
                        return true;  // cancel action
                    }
                    this.loopIndex++;
                }
            }
            else
            {
                this.loopIndex = 0;
                // This branch has no early return, so control falls past the mode checks to the
                // final return true.
                while(this.loopIndex < this.world.heroPieces.length)
                {
                    if(this.cursor.canHit(this.world.heroPieces[this.loopIndex]))
                        this.world.heroPieces[this.loopIndex]
                        .deactivate(this.damage);
                    this.loopIndex++;
                }
            }
        }
        if(this.mode == 1 && this.moving)return false;  // already moving
        // Dead monsters are not skipped here. Only the first monster hit across the whole array is
        // deactivated.
        if(this.mode == 2)
        {
            // deactivate the first monster hit
            for(int index = 0;index < this.world.monsters.length;index++)
            {
                if(this.cursor.canHit(this.world.monsters[index]))
                {  // kill this monster
                    this.world.monsters[index].
                    deactivate(this.damage);
                    return true;  // stop further testing
                }
            }
            return false;  // nothing hit
        }
        if(this.mode == 3)
        {
            // While disguised, this finds the tile one step ahead of the hero and the facing that
            // points back at the hero. For example, a hero at (5,5) facing 0x04 checks (4,5) and
            // turns a monster there to 0x20. A facing outside the four codes keeps the hero's own
            // tile and 0x40.
            if(this.cursor.disguised)
            { // tell the monster in front to turn back toward this tile
                int tX = heroX;
                int tY = heroY;
                int newFacing = 64;
                switch(this.cursor.facing)
                {
                    case 0x02:
                        tY--;
                        newFacing = 0x40;
                        break;
                    case 0x04:
                        tX--;
                        newFacing = 0x20;
                        break;
                    case 0x20:
                        tX++;
                        newFacing = 4;
                        break;
                    case 0x40:
                        tY++;
                        newFacing = 2;
                        break;
                }
                // cycle through monsters
                for(int index = 0;index < this.world.monsters.length;index++)
                {
                    // The loop does not stop at the first match, so every live monster on that
                    // tile whose guardType is not 4 is handled.
                    if(this.world.monsters[index].x == tX)
                    {
                        if(this.world.monsters[index].y == tY)
                        {
                            if(!this.world.monsters[index].dead)
                            {
                                // guard type 4 is skipped
                                if(this.world.monsters[index].guardType != 4) 
                                {
                                    // target found - check its range
                                    if(this.world.monsters[index].hitSize - this.cursor.row > 1)
                                        this.cursor.disguised = false;
                                    else
                                    {
                                        // Reached when the monster's hitSize minus cursor.row is
                                        // at most 1. For example, hitSize 3 with row 1 gives 2,
                                        // which clears the disguise instead. Here the monster is
                                        // alerted, reset to state 0, turned toward the hero and
                                        // given pending 2, and the cursor indicator switches to
                                        // kind 1.
                                        this.world.monsters[index].alerted = true;
                                        this.world.monsters[index].state = 0;
                                        this.world.monsters[index].setFacing(newFacing);
                                        this.world.monsters[index].pending = 2;
                                        this.cursor.indicatorKind = 1;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // see if we can retrieve a monster on the cursor tile
            for(this.loopIndex = 0;this.loopIndex < this.world.monsters.length;this.loopIndex++)
            {
                // Every dead but still visible monster on the cursor tile is taken. Frame rows 0,
                // 1, 4 and 5 are copied into the cursor, rows 2 and 3 keep their old values, and
                // the monster is hidden by clearing visible.
                if(this.cursor.x == this.world.monsters[
                this.loopIndex].x && this.cursor.y == this.world.monsters[
                this.loopIndex].y && this.world.monsters[this.loopIndex].dead && 
                this.world.monsters[this.loopIndex].visible)
                {
                // take frame data
                    for(this.innerIndex = 0;this.innerIndex < 6;this.innerIndex++)
                        this.cursor.frameData[0][this.innerIndex] =
                        this.world.monsters[this.loopIndex]
                        .frameData[0][this.innerIndex];
                    for(this.innerIndex = 0;this.innerIndex < 6;this.innerIndex++)
                        this.cursor.frameData[1][this.innerIndex] =
                        this.world.monsters[this.loopIndex]
                        .frameData[1][this.innerIndex];
                    for(this.innerIndex = 0;this.innerIndex < 6;this.innerIndex++)
                        this.cursor.frameData[4][this.innerIndex] =
                        this.world.monsters[this.loopIndex]
                        .frameData[4][this.innerIndex];
                    for(this.innerIndex = 0;this.innerIndex < 6;this.innerIndex++)
                        this.cursor.frameData[5][this.innerIndex] =
                        this.world.monsters[this.loopIndex]
                        .frameData[5][this.innerIndex];


                    this.cursor.disguised = true;
                    // The cursor's row keeps the taken monster's hitSize, which the check in front
                    // of the hero compares against on later presses.
                    this.cursor.row = this.world.monsters[this.loopIndex].hitSize;
                    this.world.monsters[this.loopIndex].visible = false;  // remove monster from the board
                }
            }
            return false;
        }
        return true;
    }

    /**
     * Performs the mode's main action, and mode 3 does nothing here. facing uses the cursor's
     * codes: 2 up, 64 down, 4 left, 32 right.
     */
    public final void onAction(int heroX, int heroY, int facing)
    {
        if(this.mode == 0)
        {
            if(this.cursor.isPlayer())
            {
                this.loopIndex = 0;
                // Unlike onPress, this scans the full monsters array rather than monsterCount. Its
                // return also skips the object detonation below.
                while(this.loopIndex < this.world.monsters.length)
                {
                    if(this.cursor.canHit(this.world.monsters[
                    this.loopIndex]) && !this.world.monsters[
                    this.loopIndex].dead)
                    { // we hit!!
                        this.world.monsters[this.loopIndex]
                        .deactivate(this.damage);  // deactivate targeted monster
                        return;  // stop further tests
                    }
                    this.loopIndex++;
                }
            }
            else
            {
                this.loopIndex = 0;
                while(this.loopIndex < this.world.heroPieces.length)
                {
                    if(this.cursor.canHit(this.world.heroPieces[this.loopIndex]))
                        this.world.heroPieces[this.loopIndex]
                        .deactivate(this.damage);
                    this.loopIndex++;
                }
            }
            //  detonate the explosion at each active object hit
            this.loopIndex = 0;
            // Runs after a piece strike or a monster miss. Each active object the cursor can hit
            // moves the one shared explosion to its tile and detonates it, so several hits
            // detonate it several times in turn.
            while(this.loopIndex < this.world.objects.length)
            {
                if(this.world.objects[this.loopIndex].active)
                {
                    if(this
                    .cursor.canHit(this.world.objects[this.loopIndex]))
                    {
                        this.explosion.setPosition(this
                        .world.objects[this.loopIndex].x,
                        this.world.objects[this.loopIndex].y);
                        this.explosion.detonate();
                    }
                }
                this.loopIndex++;
            }
        }
        if(this.mode == 1)
        {  // move one tile in the facing direction
            this.setPosition(heroX, heroY);  // start at the given tile
            if(facing == 2)this.y--;  // up
            if(facing == 64)this.y++;  // down
            if(facing == 4)this.x--;  // left
            if(facing == 32)this.x++;  // right
            this.moving = true;
            // depthKey keeps the hero tile's sum even though x or y has just moved one step. For
            // example, a hero at (3,4) facing 32 gives tile (4,4) with depthKey 7.
            this.depthKey = heroX+heroY;
            this.delay = 40; // frames until detonation
            return;
        }
        if(this.mode == 2)
        {
            for(this.loopIndex = 0;this.loopIndex < this.world.monsters.length;this.loopIndex++)
            {
                if(this.cursor.canHit(this.world.monsters[this.loopIndex]))
                    this.world.monsters[this.loopIndex].deactivate(this.damage);
            }
            return;
        }
    }

    public final void render(Graphics g)
    {
        // Nothing is drawn unless moving, so the sprite shows only between a mode 1 action and its
        // detonation.
        if(this.moving)
        {
            super.draw(g);
            if(this.mode == 1)
            {
                // delay is checked before it is decremented. Starting from 40, the detonation at
                // this sprite's tile comes on the 40th render and delay ends at 0.
                if(this.delay == 1)
                {
                    this.moving = false;
                    // call detonate routine of explosion ref
                    this.explosion.setPosition(this.x, this.y);
                    this.explosion.detonate();
                }
                this.delay--;
            }
            return;
        }
    }
}
