/*
 * Builds a fixed, single-frame map sprite from one row of a static 19-row table chosen by kind.
 * The constructor copies that row into its own 1x6 frame and sets the active and passable flags
 * for a few kinds. It then passes the frame to Sprite.init with hit size 1.
 */
import javax.microedition.lcdui.Image;

public final class CreatureSprite extends Sprite
{
    private static int[][] frameTable;  //  data frames
    /**
     * Each instance gets its own copy of the frame. A row is {srcX, srcY, width, height, anchorX,
     * anchorY}, as Sprite.draw reads it.
     */
    private int[][] frame = new int[1][6]; 
    boolean active = false;
    boolean passable = false;
/*
Initialize the creature sprite with frame data
Takes: sheet - image
       kind - frame index choice
       posX, posY - initial position
Returns: none
*/
    public CreatureSprite(Image sheet, int kind, int posX, int posY)
    {
        // kind must be 0 to 18, or the table lookup throws ArrayIndexOutOfBoundsException.
        for(int colIdx = 0;colIdx < 6;colIdx++)
        {
            this.frame[0][colIdx] = frameTable[kind][colIdx];
        }
        if(kind == 10 || kind == 14)
            this.active = true;
        if(kind == 8 || kind == 9 || kind == 17 || kind == 15)
            this.passable = true;
        // pass sprite info to base class
        super.init(posX, posY, 1, sheet, this.frame);
    }


// _DATA
    static
    {
        frameTable = new int[19][];
        frameTable[0] = new int[]{ 0, 0, 48, 67, 24, 64 };
        frameTable[1] = new int[]{ 0, 0, 48, 67, 24, 64 };
        frameTable[2] = new int[]{ 48, 0, 45, 65, 23, 63 };
        frameTable[3] = new int[]{ 48, 0, 45, 65, 23, 63 };
        frameTable[4] = new int[]{ 116, 48, 46, 60, 23, 58 };
        frameTable[5] = new int[]{ 120, 155, 42, 46, 21, 40 };
        frameTable[6] = new int[]{ 0, 284, 23, 40, 12, 35 };
        frameTable[7] = new int[]{ 23, 284, 23, 40, 12, 35 };
        frameTable[8] = new int[]{ 46, 284, 23, 40, 12, 35 };
        frameTable[9] = new int[]{ 60, 238, 23, 40, 12, 35 };
        // Example: kind 10 at tile (2,3) draws the 44x47 region at (118,108), placed at screen x
        // ((2-3+14)<<4)-22 = 186 and y ((2+3+1)<<3)-40 = 8.
        frameTable[10] = new int[]{ 118, 108, 44, 47, 22, 40 };
        frameTable[11] = new int[]{ 116, 48, 46, 60, 23, 58 };
        frameTable[12] = new int[]{ 84, 244, 26, 34, 13, 30 };
        frameTable[13] = new int[]{ 100, 48, 15, 25, 8, 23 };
        frameTable[14] = new int[]{ 80, 291, 35, 31, 18, 28 };
        frameTable[15] = new int[]{ 103, 88, 11, 32, 5, 30 };
        frameTable[16] = new int[]{ 92, 2, 18, 44, 6, 40 };
        frameTable[17] = new int[]{ 0, 69, 39, 59, 21, 54 };
        frameTable[18] = new int[]{ 69, 294, 12, 24, 6, 23 };
    }
}
