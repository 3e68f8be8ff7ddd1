/*
 * Draws a string in a fixed-width bitmap font. drawText first turns each character into a glyph
 * index in a buffer, then walks that buffer and copies 7x14 cells from fontImage, which must be
 * set before any drawing. Characters it does not map produce no glyph and take no space.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont {

    private int srcX;
    private int srcY;
    private char currentChar;
    /**
     * Holds up to 200 glyph indices per call; a string that maps to more glyphs throws
     * ArrayIndexOutOfBoundsException.
     */
    private final int[] glyphs = new int[200];
    private int glyphCount;
    private int charPos;
    private int rowOffset;
    Image fontImage;

    public final void drawText(String str, int startX, int startY, Graphics g) {
        glyphCount = 0;
        charPos = 0;
        while (charPos < str.length()) {
            currentChar = str.charAt(charPos);
            if (currentChar == ' ') glyphs[glyphCount++] = 0;
            if (currentChar >= 'a' && currentChar <= 'z') {
                glyphs[glyphCount++] = (currentChar - 'a') + 1;
            }
            if (currentChar >= '0' && currentChar <= '9') {
                glyphs[glyphCount++] = (currentChar - '0') + 27;
            }
            if (currentChar == '#') {
                // The second digit's char code is used without subtracting '0', so "#12" gives
                // 1*10 + 50 - 5 = 55; at least two characters must follow '#'.
                glyphs[glyphCount++] = (str.charAt(charPos + 1) - '0') * 10
                        + str.charAt(charPos + 2) - 5;
                charPos += 2;
            }
            if (currentChar == '>') glyphs[glyphCount++] = 42;
            if (currentChar == '<') glyphs[glyphCount++] = 41;
            if (currentChar == '-') glyphs[glyphCount++] = 38;
            if (currentChar == '+') glyphs[glyphCount++] = 37;
            if (currentChar == '_') glyphs[glyphCount++] = 255;
            charPos++;
        }
        rowOffset = 0;
        charPos = 0;
        while (charPos < glyphCount) {
            if (glyphs[charPos] == 255) {
                startY += 14;
                // Set to -1 so the increment at the end of the loop starts the next glyph at
                // column 0 of the new row.
                rowOffset = -1;
            } else {
                int drawX = startX + 7 * rowOffset;
                int drawY = startY;
                // Draw the current glyph from the atlas.
                int index = glyphs[charPos];
                // Cells are numbered row by row, so in a 70-pixel-wide atlas (10 per row) glyph 27
                // comes from (49, 28).
                srcX = (index % (fontImage.getWidth() / 7)) * 7;
                srcY = (index / (fontImage.getWidth() / 7)) * 14;
                g.drawRegion(fontImage, srcX, srcY, 7, 14, 0, drawX, drawY, 20);
            }
            charPos++;
            rowOffset++;
        }
    }
}
