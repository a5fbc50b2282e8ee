import javax.microedition.lcdui.Graphics;

/**
 * Plays one animation (sequence) of the sheet Input.sprites[sheet]: frame is the position in the
 * sequence, each frame shown for its stepDuration game frames. done is set when the sequence has
 * been played through once (a looping one wraps to frame 0 and keeps done); busy is false from
 * that moment until the next frame starts, so done && !busy means "fully played".
 */
final class PieceBox {
    int sheet;
    int sequence;
    int frame;
    int time; // game frames spent in the current frame
    boolean loop;
    boolean done;
    boolean busy;
    boolean visible = true;
    int x;
    int y;
    int slot; // image slot of the sheet
    int flags; // drawFrame flags: bit 1 mirrors

    PieceBox(int sheet) {
        this.sheet = sheet;
        loop = true;
    }

    /** Plays sequence seq from its first frame and shows the box. */
    void start(int seq, boolean loop) {
        sequence = seq;
        this.loop = loop;
        frame = 0;
        time = 0;
        done = false;
        busy = true;
        visible = true;
    }

    /** Switches to sequence seq; a sequence already playing and not finished goes on. */
    void setSequence(int seq, boolean loop) {
        if (seq != sequence || done) start(seq, loop);
        this.loop = loop;
    }

    void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    /** One game frame; a hidden box does not advance. */
    void update() {
        if (visible) step();
    }

    /** Advances the sequence by one game frame. */
    void step() {
        int n = frameCount();
        if (n == 0 || done && !loop) {
            done = true;
            busy = false;
            return;
        }
        busy = true;
        SpriteSheet s = Input.sprites[sheet];
        if (++time < s.stepDuration[s.animationFirstStep[sequence] + frame]) return;
        time = 0;
        if (++frame < n) return;
        done = true;
        busy = false;
        frame = loop ? 0 : n - 1;
    }

    /** Number of frames of the current sequence. */
    int frameCount() {
        SpriteSheet s = Input.sprites[sheet];
        return s == null || sequence < 0 || sequence >= s.animationCount ? 0 : s.animationLengths[sequence] & 0xFF;
    }

    void paint(Graphics g) {
        if (!visible || frameCount() == 0) return;
        SpriteSheet s = Input.sprites[sheet];
        int i = s.animationFirstStep[sequence] + frame;
        s.drawFrame(g, s.stepFrame[i], x + ((flags & 2) != 0 ? -s.stepX[i] : s.stepX[i]), y + s.stepY[i],
                ((flags ^ s.stepTransform[i]) & 3) | slot << 8);
    }
}
