import javax.microedition.lcdui.Graphics;

/**
 * A figure drawn with the sheet Input.sprites[sheet] from its own image slot: the fighters
 * (sheet 9, slots 0 and 1), the versus-intro figures (sheet 12, slots 7 and 8) and the floor
 * cursor (sheet 10). Sheets 9 and 12 share the module layout, so a fighter image of either store
 * fits both. The position is the figure's foot point on screen; orientation 0 draws the art as
 * stored (facing right), 2 mirrored.
 */
final class Unit {
    int sheet;
    int slot;
    int lane;
    int orientation;
    PieceBox animation;

    Unit(int sheet, int slot) {
        this.sheet = sheet;
        this.slot = slot;
        animation = new PieceBox(sheet);
        animation.slot = slot;
    }

    /** Plays animation a from its first frame; without restart a running a goes on. Shows the unit. */
    void setState(int a, boolean restart) {
        if (restart) animation.start(a, false);
        else animation.setSequence(a, false);
    }

    /** The store page of a fighter's image: fighters 0-9 are pages 1-10, custom ids wrap round. */
    private static int page(int fighter) {
        return 1 + (fighter < 0 ? 0 : fighter % 10);
    }

    /** Loads the fighter's whole image (one record, mw store) into this unit's slot. */
    void loadImage(String store, int[] ids, int fighter) {
        RecordStore.openStore(store, ids);
        RecordStore.seek(page(fighter));
        SpriteFrame f = new SpriteFrame();
        f.loadData(true, false);
        RecordStore.closeStore();
        if (Input.sprites[sheet] != null) Input.sprites[sheet].images[slot] = f;
    }

    /**
     * Loads piece `layer` of the fighter's image (ws store). The fighter's page holds seven
     * entries of a short x, a short y and an image record; piece 0 is the full-size base, made a
     * mutable image, and every later piece is drawn onto it at (x, y).
     */
    void loadLayerAt(String store, int[] ids, int fighter, int layer) {
        SpriteSheet s = Input.sprites[sheet];
        RecordStore.openStore(store, ids);
        RecordStore.seek(page(fighter));
        for (int i = 0; i < layer; i++) {
            RecordStore.readInt(); // x and y
            new SpriteFrame().loadData(false, false);
        }
        int x = RecordStore.readShort();
        int y = RecordStore.readShort();
        SpriteFrame f = new SpriteFrame();
        f.loadData(true, layer == 0);
        RecordStore.closeStore();
        if (layer == 0 || s.images[slot] == null) s.images[slot] = f;
        else s.images[slot].image.getGraphics().drawImage(f.image, x, y, Graphics.TOP | Graphics.LEFT);
    }

    void setOrientation(int o) {
        orientation = o;
    }

    void setPosition(int x, int y) {
        animation.setPosition(x, y);
    }

    int getScreenX() {
        return animation.x;
    }

    int getScreenY() {
        return animation.y;
    }

    /** Draws the current frame; mode 2 mirrors on top of the orientation. */
    void paint(Graphics g, int mode) {
        animation.flags = (mode ^ orientation) & 2;
        animation.paint(g);
    }

    /** One game frame of the animation. */
    void update() {
        animation.update();
    }

    int currentFrame() {
        return animation.frame;
    }

    int lastFrame() {
        return animation.frameCount() - 1;
    }

    boolean isFinished() {
        return animation.done;
    }

    /** An idle unit is hidden and stands still; leaving idle replays its animation. */
    void setIdle(boolean b) {
        if (b) animation.visible = false;
        else animation.start(animation.sequence, false);
    }

    /** Little-endian int32 at off. */
    static int readInt(byte[] b, int off) {
        return b[off] & 0xFF | (b[off + 1] & 0xFF) << 8 | (b[off + 2] & 0xFF) << 16 | b[off + 3] << 24;
    }
}
