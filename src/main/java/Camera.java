/*
 * Turns an isometric map cell into a Graphics translation that puts that cell near the screen
 * centre, clamped so the view stays over the map. init must run first to set tile size, map extent
 * and screen centre. applyView jumps to a cell at once, while scrollTo precomputes eight clamped
 * offsets that updateScroll, called once per frame, applies one at a time before snapping to the
 * target through applyView. applyView does nothing while that scroll is running.
 */
import javax.microedition.lcdui.Graphics;

public final class Camera
{
   /**
    * Map size in cells from init; it shifts cellX - cellY in every horizontal formula and sets the
    * map's pixel extent.
    */
   int mapOffset;
   int viewWidth;
   int viewHeight;
   int originX;
   int originY;
   int tileW;
   int tileH;
   boolean scrolling;
   int curX;
   int curY;
   int targetX;
   int targetY;
   /**
    * Eight x,y translations, filled by scrollTo and applied in order by updateScroll.
    */
   int[][] scrollPoints = {new int[2],new int[2],new int[2],new int[2],new int[2],new int[2],new int[2],new int[2]};
   int scrollStep;

   public final void init(int dim, int screenWidth, int screenHeight) {
      mapOffset = dim;
      tileW = 32;
      tileH = 16;
      viewWidth = dim * tileW;
      viewHeight = dim * tileH;
      originX = screenWidth / 2;
      originY = screenHeight / 2;
   }

   public final void applyView(Graphics g, int cellX, int cellY, int shiftX, int shiftY) {
      if (scrolling)
         return;
      // Example after init(10, 240, 320): originX is 120 and originY is 160, so cell (2,3) gives
      // viewX = -(2-3+10)*32/2 + 120 = -24 and viewY = -(2+3+1)*16/2 + 160 = 112, which the next
      // clamp cuts to 0.
      int viewX = -(cellX - cellY + mapOffset) * tileW / 2 + originX - shiftX;
      int viewY = -(cellX + cellY + 1) * tileH / 2 + originY - shiftY;
      if (viewX > 0)
         viewX = 0;
      if (viewY > 0)
         viewY = 0;
      // The lower limits are applied after the upper ones, so on a map smaller than the screen
      // they win and the translation ends up positive.
      if (viewY < -viewHeight + (originY << 1) + 3)
         viewY = -viewHeight + (originY << 1) + 3;
      if (viewX < -viewWidth + (originX << 1))
         viewX = -viewWidth + (originX << 1);
      curX = cellX;
      curY = cellY;
      // translate adds to the current offset, so subtracting the current offset makes the result
      // absolute.
      g.translate(viewX - g.getTranslateX(), viewY - g.getTranslateY());
   }

   public final void updateScroll(Graphics g) {
      if (!scrolling)
         return;
      if (scrollStep == 8) {
         scrolling = false;
         // scrolling is cleared first because applyView ignores calls while it is set; this last
         // call also covers any pixels lost to the integer division in scrollTo.
         applyView(g, targetX, targetY, 0, 0);
         return;
      }
      g.translate(scrollPoints[scrollStep][0] - g.getTranslateX(), scrollPoints[scrollStep][1] - g.getTranslateY());
      scrollStep++;
   }

   public final void scrollTo(int cellX, int cellY) {
      scrolling = true;
      // Starts from curX/curY, the last cell applyView accepted, with no shift.
      int srcX = -(curX - curY + mapOffset) * tileW / 2 + originX;
      int srcY = -(curX + curY + 1) * tileH / 2 + originY;
      int dstX = -(cellX - cellY + mapOffset) * tileW / 2 + originX;
      int dstY = -(cellX + cellY + 1) * tileH / 2 + originY;
      // Integer division truncates: a 20-pixel distance gives steps of 2, so the eighth point sits
      // at src + 14 and the final applyView covers the other 6.
      int deltaX = (dstX - srcX) / 8;
      int deltaY = (dstY - srcY) / 8;
      for (int i = 0; i < 8; i++) {
         scrollPoints[i][0] = srcX + i * deltaX;
         scrollPoints[i][1] = srcY + i * deltaY;
      if (scrollPoints[i][0] > 0)
            scrollPoints[i][0] = 0;
      if (scrollPoints[i][1] > 0)
            scrollPoints[i][1] = 0;
      if (scrollPoints[i][1] < -viewHeight + (originY << 1) + 3)
            scrollPoints[i][1] = -viewHeight + (originY << 1) + 3;
      if (scrollPoints[i][0] < -viewWidth + (originX << 1))
            scrollPoints[i][0] = -viewWidth + (originX << 1);
      }
      targetX = cellX;
      targetY = cellY;
      scrollStep = 0;
   }
}
