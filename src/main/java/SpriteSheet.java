import javax.microedition.lcdui.Graphics;

/**
 * A sprite sheet as Input.loadPageHeader reads it. Modules are rectangles of an image
 * (shortA x, byteA y, byteB width, byteC height; byte values unsigned). Frames are lists of frame
 * modules (frame f owns entries shortD[f] .. shortD[f] + (shortC[f] & 0xFF) - 1, each with module
 * shortE, x offset byteG or shortF, y offset byteH and transform byteI, one of the MIDP Sprite
 * transforms 0-3); frameWidths/frameHeights are a frame's size and byteD/byteE its top-left
 * relative to the draw point. Animations (countC) own byteJ[a] entries from shortG[a], each with
 * frame shortH, duration byteK in game frames, offset shortI/shortJ and transform byteL.
 * tableA row r maps module numbers to the modules drawn (row 0 is the identity).
 * The images are frames[]: slot 0 from the sheet's frame page, further slots for units.
 */
final class SpriteSheet {
    int flags;
    short count;
    byte[] byteA;
    short[] shortA;
    byte[] byteB;
    byte[] byteC;
    short countB;
    short[] frameWidths;
    byte[] frameHeights;
    byte[] byteD;
    byte[] byteE;
    short[] shortC;
    short[] shortD;
    short[] shortE;
    byte[] byteG;
    short[] shortF;
    byte[] byteH;
    byte[] byteI;
    short countC;
    byte[] byteJ;
    short[] shortG;
    short[] shortH;
    byte[] byteK;
    short[] shortI;
    short[] shortJ;
    byte[] byteL;
    short maxLevel;
    short[][] tableA;
    SpriteFrame[] frames;
    int nextFrame;

    void allocate(int n) {
        frames = new SpriteFrame[n];
        nextFrame = 0;
    }

    /**
     * Draws frame f with its modules placed relative to (x, y). flags: bit 1 mirrors the frame
     * about x, bits 4-7 pick the tableA row, bits 8 and up the image slot.
     */
    void drawFrame(Graphics g, int f, int x, int y, int flags) {
        int slot = flags >> 8;
        int row = flags >> 4 & 15;
        if (f < 0 || f >= countB || frames == null || slot >= frames.length || frames[slot] == null) return;
        SpriteFrame img = frames[slot];
        short[] map = tableA[row > maxLevel ? 0 : row];
        for (int k = shortD[f], end = k + (shortC[f] & 0xFF); k < end; k++) {
            int m = map[shortE[k]];
            int w = byteB[m] & 0xFF;
            int dx = byteG != null ? byteG[k] : shortF[k];
            if ((flags & 2) != 0) dx = -dx - w;
            img.drawRegion(g, shortA[m], byteA[m] & 0xFF, w, byteC[m] & 0xFF, (byteI[k] ^ flags & 2) & 3,
                    x + dx, y + byteH[k], Graphics.TOP | Graphics.LEFT);
        }
    }
}
