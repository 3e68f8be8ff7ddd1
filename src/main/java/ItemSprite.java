import javax.microedition.lcdui.Image;

/*
Map object sprite with a hit size of 2
*/
public final class ItemSprite extends Sprite
{
    //ctor
    public ItemSprite(Image sheet, int kind, int posX, int posY)
    {
        // kind must be 0 to 9.
        for(int colIndex = 0;colIndex < 6;colIndex++)
        this.frame[0][colIndex] = frameTable[kind][colIndex];
        // A hit size of 2 makes the item cover two tiles on each axis for collisions.
        super.init(posX, posY, 2, sheet, this.frame);  // init base
    }
    /**
     * Field initializers run before the constructor body, so this array exists when the loop fills
     * it.
     */
    private int[][] frame = new int[1][6];  //  image data
    


// _DATA



private static int[][] frameTable =
{
{0,235,59,43,30,44},
{0,235,59,43,30,44},
{57,121,60,56,30,49},
{0,128,57,53,30,49},
{112,202,50,34,25,31},
{39,65,61,55,30,48},
{0,181,53,53,25,48},
{111,1,51,47,25,42},
{112,238,50,87,25,81},
{53,178,59,56,30,49},
};


} //-------------------------
