import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class Sprite
{
/*
// ------------------------------------

Sprite class for 2.5D engine
manages animation collision and painting

// ------------------------------------

*/
    static int tickCount = 0;
    public int x, y; //  tile position
    int hitSize;  //  size for collisions
    private Image sheet;  //  image to use
    private int[][] frames; //  frame offsets
    protected int frameIndex;  //  current frame row
    public boolean visible; // drawn and collidable
    public boolean dead; // sprite not valid
    /**
     * Must equal x + y; setPosition and init keep it in step, and direct x or y writes do not.
     */
    public int depthKey; // x + y for sorting
/*
posX, posY - tile position in map
hitSize - collision detection size
frames - source rectangles and anchor offsets per frame
*/

    public final void init(int posX, int posY, int hitSize, Image sheet,
    int[][] frames)
    {
        this.x = posX;
        this.y = posY;
        this.hitSize = hitSize;
        this.sheet = sheet;
        this.frameIndex = 0;
        this.visible = true;
        this.frames = frames;
        this.depthKey = this.x + this.y;
    }

    public final void setPosition(int tileX, int tileY)
    {  // call to move sprite
        this.x = tileX;
        this.y = tileY;
        this.depthKey = this.x + this.y;
    }

    public final void draw(Graphics g)
    {
        if(!this.visible)return;
        g.drawRegion(this.sheet,  // draw current frame
        this.frames[this.frameIndex][0], // x source
        this.frames[this.frameIndex][1], // y source
        this.frames[this.frameIndex][2], // w
        this.frames[this.frameIndex][3], // h
        0, // no transform
        ((this.x-this.y+14)<<4)  // x dest - x off
        -this.frames[this.frameIndex][4], 
        ((this.x+this.y+1)<<3)  // y dest - y off
        -this.frames[this.frameIndex][5], 
        20); // top-left
    }

    public final void drawAt(int offsetX, int offsetY, Graphics g, int transform)
    {
        if(!this.visible)return;
        g.drawRegion(this.sheet, 
        this.frames[this.frameIndex][0], 
        this.frames[this.frameIndex][1],
        this.frames[this.frameIndex][2], 
        this.frames[this.frameIndex][3],
        transform,
        ((this.x-this.y+14)<<4) + offsetX
        -this.frames[this.frameIndex][4],
        ((this.x+this.y+1)<<3) + offsetY
        -this.frames[this.frameIndex][5], 
        20);
    }

    public final boolean collidesWith(Sprite s) 
    {
        // Only this sprite's visibility is checked; the other sprite must be visible and not dead.
        // This sprite's own dead flag is not tested.
        if(!this.visible)return false; // if not visible , cant collide
        if(!s.visible)return false;
        if(s.dead)return false;
        // A sprite covers tiles from x - hitSize + 1 up to x, extending toward lower coordinates.
        // With x = 5 and hitSize 2 it covers 4 and 5.
        if(this.x < s.x - s.hitSize + 1)return false;
        if(s.x < this.x - this.hitSize + 1)return false;
        if(this.y < s.y - s.hitSize + 1)return false;
        if(s.y < this.y - this.hitSize + 1)return false;
        return true;  // if not culled we've hit
    }

    public final boolean overlapsRect(int hx, int hy, int hw, int hh)
    {
        // Unlike collidesWith, the dead flag is not checked here.
        if(!this.visible)return false; // if not visible , cant collide
        if(this.x < hx - hw + 1)return false;
        if(hx < this.x - this.hitSize + 1)return false;
        if(this.y < hy - hh + 1)return false;
        if(hy < this.y - this.hitSize + 1)return false;
        return true;  // if not culled we've hit
    }

    /**
     * The base version ignores the argument and only hides the sprite.
     */
    public void deactivate(int mode)
    {  //  can be used in derived class to stop things
        this.visible = false;
    }


// ------------- 
} // ----------
