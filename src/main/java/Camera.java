public final class Camera
{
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
   int[][] scrollPoints = {new int[2],new int[2],new int[2],new int[2],new int[2],new int[2],new int[2],new int[2]};
   int scrollStep;

   public final void scrollTo(int cellX, int cellY) {
      scrolling = true;
      int srcX = -(curX - curY + mapOffset) * tileW / 2 + originX;
      int srcY = -(curX + curY + 1) * tileH / 2 + originY;
      int dstX = -(cellX - cellY + mapOffset) * tileW / 2 + originX;
      int dstY = -(cellX + cellY + 1) * tileH / 2 + originY;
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
