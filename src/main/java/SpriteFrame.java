import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** One image of the stores: a record of a little-endian short length and that many PNG bytes. */
final class SpriteFrame {
    Image image;
    int width;
    int height;

    /**
     * Reads the image record at the open store's position. With decode false the record is only
     * skipped; with mutable true the image is a mutable copy that more can be drawn onto.
     */
    void loadData(boolean decode, boolean mutable) {
        byte[] b = new byte[RecordStore.readShort() & 0xFFFF];
        for (int i = 0; i < b.length; i++) b[i] = RecordStore.readByte();
        if (!decode) return;
        image = Image.createImage(b, 0, b.length);
        width = image.getWidth();
        height = image.getHeight();
        if (mutable) {
            Image m = Image.createImage(width, height);
            m.getGraphics().drawImage(image, 0, 0, Graphics.TOP | Graphics.LEFT);
            image = m;
        }
    }

    /** Graphics.drawRegion of this image. */
    void drawRegion(Graphics g, int sx, int sy, int w, int h, int transform, int x, int y, int anchor) {
        if (image != null) g.drawRegion(image, sx, sy, w, h, transform, x, y, anchor);
    }
}
