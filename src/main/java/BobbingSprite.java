import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/*
Animating arrow indicator for player sprite
used for pulsing up/down to indicate active
*/
public final class BobbingSprite extends Sprite
{
    private int offsetY = -27;  // height of arrow delta
    /**
     * Must be 1 to 4, since render subtracts one to pick one of the four frame rows.
     */
    public int frameNumber;  //  1-based frame to show
    private int step = 1;  // bob direction

    //ctor
    public BobbingSprite(Image sheet)
    {
        super.init(0, 0, 1, sheet, frameTable);  // init base
    }

    public final void render(Graphics g)
    {
        // get arrow type
        this.frameIndex = this.frameNumber-1;
        // draw arrow
        super.drawAt(0, this.offsetY, g, 0);
        // bob up and down
        this.offsetY+=this.step;
        // The offset runs -27, -26, -25, then turns and falls to -28 and turns again, so the arrow
        // bobs inside -28 to -25.
        if(this.offsetY == -28 || this.offsetY == -25)this.step = -this.step;
    }


// _DATA


private static int[][] frameTable =
{
	{73,277,10,14,5,14},
	{83,277,10,14,5,14},
	{95,284,7,7,4,7},
	{105,281,7,10,4,10}
};

}
