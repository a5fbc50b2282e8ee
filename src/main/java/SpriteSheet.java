import javax.microedition.lcdui.Graphics;

/**
 * A sprite sheet as Input.loadPageHeader reads it. Modules are rectangles of an image (moduleX,
 * moduleY, moduleWidths, moduleHeights; byte values unsigned). A frame is a list of parts (frame f
 * owns parts frameFirstPart[f] .. frameFirstPart[f] + (frameParts[f] & 0xFF) - 1, each with module
 * partModule, x offset partX or partWideX, y offset partY and transform partTransform, one of the
 * MIDP Sprite transforms 0-3); frameWidths/frameHeights are a frame's size and
 * frameLefts/frameTops its top-left relative to the draw point. Animations (animationCount) own
 * animationLengths[a] steps from animationFirstStep[a], each with frame stepFrame, duration
 * stepDuration in game frames, offset stepX/stepY and transform stepTransform.
 * moduleMaps row r maps module numbers to the modules drawn (row 0 is the identity; rows past
 * lastMap fall back to it). The images are images[]: slot 0 from the sheet's frame page, further
 * slots for units.
 */
final class SpriteSheet {
    int formatFlags;
    short moduleCount;
    byte[] moduleY;
    short[] moduleX;
    byte[] moduleWidths;
    byte[] moduleHeights;
    short frameCount;
    short[] frameWidths;
    byte[] frameHeights;
    byte[] frameLefts;
    byte[] frameTops;
    short[] frameParts;
    short[] frameFirstPart;
    short[] partModule;
    byte[] partX;
    short[] partWideX;
    byte[] partY;
    byte[] partTransform;
    short animationCount;
    byte[] animationLengths;
    short[] animationFirstStep;
    short[] stepFrame;
    byte[] stepDuration;
    short[] stepX;
    short[] stepY;
    byte[] stepTransform;
    short lastMap;
    short[][] moduleMaps;
    SpriteFrame[] images;
    int nextImage;

    void allocate(int n) {
        images = new SpriteFrame[n];
        nextImage = 0;
    }

    /**
     * Draws frame f with its modules placed relative to (x, y). flags: bit 1 mirrors the frame
     * about x, bits 4-7 pick the moduleMaps row, bits 8 and up the image slot.
     */
    void drawFrame(Graphics g, int f, int x, int y, int flags) {
        int slot = flags >> 8;
        int row = flags >> 4 & 15;
        if (f < 0 || f >= frameCount || images == null || slot >= images.length || images[slot] == null) return;
        SpriteFrame img = images[slot];
        short[] map = moduleMaps[row > lastMap ? 0 : row];
        for (int k = frameFirstPart[f], end = k + (frameParts[f] & 0xFF); k < end; k++) {
            int m = map[partModule[k]];
            int w = moduleWidths[m] & 0xFF;
            int dx = partX != null ? partX[k] : partWideX[k];
            if ((flags & 2) != 0) dx = -dx - w;
            img.drawRegion(g, moduleX[m], moduleY[m] & 0xFF, w, moduleHeights[m] & 0xFF, (partTransform[k] ^ flags & 2) & 3,
                    x + dx, y + partY[k], Graphics.TOP | Graphics.LEFT);
        }
    }
}
