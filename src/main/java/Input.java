import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * Canvas that owns the key state, paints the current scene and runs the game loop as the Runnable.
 * All state is static, so every instance shares it; instance points at the last one constructed.
 */
public final class Input extends Canvas implements Runnable, PlayerListener {
    /*
     * ===================================================================================
     * INPUT --- BITMASK CONSTANTS AND KEY STATE TRACKING
     *
     * Each key is represented by a single bit in a 64-bit bitmask. The bit position
     * corresponds to the row index in the keyCodeMap table.
     *
     * bits 0-9   = keys 0-9
     * bit 10     = key #
     * bit 11     = key *
     * bit 12     = key code -21
     * bit 13     = key code -22
     * bit 14     = key code -20
     * bit 15     = key code -2
     * bit 16     = key code -5
     * bit 17     = key code -1
     * bit 18     = key code -6
     * bit 19     = no key code
     * bits 20-63 = key code 0
     *
     * Cheat code system:
     * Numeric keys are accumulated as a base-10 number in codeEntryValue, keeping
     * only the last four digits. When those digits form 1231-1238, the matching
     * bit of cheatFlags is set and the entry starts over.
     */
    private static long heldKeys = 0L; // keys currently held down
    private static long pressedKeys = 0L; // keys newly pressed this frame (filled by keyPressed, cleared each frame)
    private static long framePressedKeys = 0L; // keys pressed this frame snapshot (copy of pressedKeys)
    private static int keyCount = 0; // total number of entries in keyCodeMap
    private static long[] lastPressTimes = null; // per-key frame counter for repeat detection
    private static long doublePressedKeys = 0L; // keys pressed again within 15 frames of their last press
    private static long releasedKeys = 0L; // keys released this frame (accumulated during keyReleased)
    private static long frameReleasedKeys = 0L; // snapshot of releasedKeys for this frame (used by wasReleased)
    private static long autoRepeatKeys = 0L; // held keys, reported on new presses and every 200 ms
    private static long lastRepeatTime = 0L; // millisecond timestamp of the last autoRepeatKeys update

    // --- Hold timeout countdown (in frames) ---
    // When > 0, keys are being suppressed (all set to 0) and countdown decrements each frame.
    // When it reaches 0, resetInput() is called, clearing all key states.
    private static int holdCountdown = 0;

    // --- Cheat code entry system ---
    // Accumulates digits as a base-10 number. keyIndex(1) is treated as "digit 0" inside
    // keyPressed, then the running value is reduced modulo a known base to detect codes.
    private static int codeEntryValue = 0; // running numeric accumulator
    /**
     * Stays 0 until initState. codeEntryEnabled is also false until then, so keyPressed never
     * reaches the modulo with a zero base.
     */
    private static int codeEntryBase = 0; // 10^4 = 10000 (precision modulus)
    private static boolean codeEntryEnabled; // false disables dispatch in keyPressed

    /** Cheat flags set by the cheat code entry (bits 0x1 to 0x80). */
    public static int cheatFlags;

    /**
     * Dispatch table mapping each key to its MIDP key-code options, unique per-key bit position.
     * Order: row index -> bit position 0..N-1.
     */
    private static final int[][] keyCodeMap = {
        {48}, {49}, {50}, {51}, {52},           // bits 0-4: keys 0,1,2,3,4
        {53}, {54}, {55}, {56}, {57},           // bits 5-9: keys 5,6,7,8,9
        {35}, {42}, {-21}, {-22}, {-20},        // bits 10-14: #, *, -21, -22, -20
        {-2}, {-5}, {-1}, {-6}, new int[0],    // bits 15-19: -2, -5, -1, -6, (empty)
        {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0},   // bits 20-29: key code 0
        {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0},   // bits 30-39: key code 0
        {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0},   // bits 40-49: key code 0
        {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0},   // bits 50-59: key code 0
        {0}, {0}, {0}, {0},                                 // bits 60-63: key code 0
    };

    /**
     * Returns the bitmask for the given key code (MIDP keyPressed parameter).
     * Checks every row in keyCodeMap for a matching entry. Returns 0 if not found.
     */
    private static long keyMask(int keyCode) {
        // A key code may appear in several rows, and each matching row adds its bit. Code 0
        // matches rows 20-63 and yields 44 bits at once; code 53 (the 5 key) yields 0x20. No code
        // maps to bit 19, whose row is empty.
        long mask = 0L;
        for (int i = 0; i < keyCodeMap.length; i++) {
            for (int j = 0; j < keyCodeMap[i].length; j++) {
                if (keyCodeMap[i][j] == keyCode) mask |= (1L << i);
            }
        }
        return mask;
    }

    /**
     * Called from keyReleased to mark a single key as released.
     * Clears the key bit from heldKeys and sets it in releasedKeys.
     */
    private static synchronized void releaseKey(int keyCode) {
        // Unknown codes change nothing. A known key moves from held to released even if its press
        // was never seen.
        long mask = keyMask(keyCode);
        if (mask != 0L) {
            heldKeys &= ~mask;      // clear from held set
            releasedKeys |= mask;   // mark as released
        }
    }

    /**
     * MIDP keyPressed callback. Handles two responsibilities:
     *
     * 1. Cheat code entry -- when codeEntryEnabled is true and the key is numeric (bits
     *    0-9, 0x1 to 0x200), the numeric value is appended to codeEntryValue as
     *    base-10 (multiplied by 10, then digit added). The keyIndex(1) is subtracted
     *    so that keyIndex(0)=0, keyIndex(1)=1, ..., keyIndex(9)=9. The accumulated
     *    value is then taken modulo codeEntryBase (10000).
     *    The modulo result determines which cheat flag to set:
     *      1231 -> cheatFlags bit 0x1   (cheat flag 1)
     *      1232 -> cheatFlags bit 0x2   (cheat flag 2)
     *      1233 -> cheatFlags bit 0x4   (cheat flag 3)
     *      1234 -> cheatFlags bit 0x8   (cheat flag 4)
     *      1235 -> cheatFlags bit 0x10  (cheat flag 5)
     *      1236 -> cheatFlags bit 0x20  (cheat flag 6)
     *      1237 -> cheatFlags bit 0x40  (cheat flag 7)
     *      1238 -> cheatFlags bit 0x80  (cheat flag 8)
     *    After triggering, codeEntryValue is reset to 0 for the next code entry.
     *
     * 2. Always sets heldKeys and pressedKeys for the pressed key.
     *    pressedKeys is the per-frame accumulator; the game loop copies it to framePressedKeys
     *    at each frame boundary and then clears it.
     */
    @Override
    public final void keyPressed(int keyCode) {
        // Key code 0 would otherwise match the 44 zero rows and press bits 20-63 together.
        if (keyCode == 0) return;   // ignore zero key code
        long mask = keyMask(keyCode);
        if (mask == 0) return;      // unknown key, ignore
        // --- Cheat code entry ---
        if (codeEntryEnabled && mask >= 0x1 && mask <= 0x200) {
            // Only the digit keys (codes 48-57, one bit each in bits 0-9) give a mask between 0x1
            // and 0x200. Every other mapped key has a bit of 0x400 or above.
            codeEntryValue *= 10;                           // shift accumulator left one decimal place
            // keyIndex(0x1) is 0, so the digit equals the bit index: pressing 7 (code 55, mask
            // 0x80) appends 7.
            codeEntryValue += keyIndex(mask) - keyIndex(0x1); // append digit (bit 0..9 -> 0..9)
            // The value stays below 10000, so the next *10 + 9 is at most 99999 and cannot
            // overflow. Only the last four digits count: typing 1,1,2,3,1 gives 1, 11, 112, 1123,
            // then 11231 % 10000 = 1231.
            codeEntryValue %= codeEntryBase;                // keep last 4 digits for matching
            // A match sets one flag bit and restarts entry from 0, so after 1234 a following 1
            // starts a new code instead of continuing the old digits.
            switch (codeEntryValue) {
                case 1231: cheatFlags |= 0x1;   codeEntryValue = 0; break; // cheat flag 1
                case 1232: cheatFlags |= 0x2;   codeEntryValue = 0; break; // cheat flag 2
                case 1233: cheatFlags |= 0x4;   codeEntryValue = 0; break; // cheat flag 3
                case 1234: cheatFlags |= 0x8;   codeEntryValue = 0; break; // cheat flag 4
                case 1235: cheatFlags |= 0x10;  codeEntryValue = 0; break; // cheat flag 5
                case 1236: cheatFlags |= 0x20;  codeEntryValue = 0; break; // cheat flag 6
                case 1237: cheatFlags |= 0x40;  codeEntryValue = 0; break; // cheat flag 7
                case 1238: cheatFlags |= 0x80;  codeEntryValue = 0; break; // cheat flag 8
            }
        }
        // --- Always track held + pressed key state ---
        // Under the lock that run takes for its snapshot, so no press falls between its copy and
        // its clear.
        synchronized (Input.class) {
            heldKeys |= mask;
            // Every press is recorded even while a code is being typed, so digit keys keep their
            // normal meaning. pressedKeys gathers presses between frames, so a press and release
            // inside one frame still reaches isPressed on the next frame.
            pressedKeys |= mask;
        }
    }

    /**
     * MIDP keyReleased callback. Handles two responsibilities:
     *
     * 1. When a key is released: clears it from heldKeys and marks it in releasedKeys
     *    (both done in releaseKey()).
     *
     * 2. Resume-from-pause handling: when the game is paused (gameFlags & 0x2) and the
     *    user releases key 5 (0x20), the following happens:
     *    - resetInput() clears all key states
     *    - System.gc() + FontRenderer.freeResources() + System.gc()
     *    - FontRenderer.closePause()
     *    - gameFlags set to 0x01, then to 0x05 (running, initialized)
     *    - updateFrameTime() reinitialises the frame timer
     *    - resetInput() again to clear any keys held during resume
     */
    @Override
    public final void keyReleased(int keyCode) {
        // The release is recorded before the pause check, so it counts whether or not the game is
        // paused.
        releaseKey(keyCode);
        long mask = keyMask(keyCode);
        if (mask == 0L) return;
        // --- Resume from pause on key 5 ---
        if ((gameFlags & 0x2) != 0x2) return; // not paused, skip
        // Bit 0x20 is row 5, key code 53, the 5 key. Only a release of 5 resumes; other keys while
        // paused only update the key state.
        if ((mask & 0x20L) != 0L && (gameFlags & 0x2) == 0x2) {
            resetInput();
            // A collection request on each side of freeResources lets the freed memory be
            // reclaimed before closePause allocates again.
            System.gc();
            FontRenderer.freeResources();
            System.gc();
            FontRenderer.closePause();
            gameFlags = 0x01;
            // The net value is 0x05: running and initialized, with the pause (0x2) and hold (0x8)
            // bits cleared, so run leaves its 100 ms paused branch.
            gameFlags = 0x05;   // running state
            // Restarts the frame clock so the first resumed frame does not see the whole pause as
            // its delta. That delta would otherwise trip auto-pause again when idleTimeoutMs is
            // set.
            updateFrameTime();
            // Clears the keys again after the reload and restarts lastRepeatTime from its end, so
            // the 200 ms repeat window does not include the reload time.
            resetInput();
        }
    }

    /**
     * Initializes the keyCodeMap-based key tracking arrays and enables cheat code entry.
     * Builds codeEntryBase as 10^4 = 10000 (number to mod by).
     */
    private static void initState() {
        // keyCount becomes 64: one repeat timer per row and bit.
        lastPressTimes = new long[keyCount = keyCodeMap.length];
        codeEntryEnabled = true;
        codeEntryBase = 1;
        cheatFlags = 0;
        codeEntryValue = 0;
        // 10^4 keeps four digits, the length of the codes 1231-1238.
        for (int i = 0; i < 4; i++) codeEntryBase *= 10;    // codeEntryBase = 10^4
    }

    /**
     * Resets the input key bitmasks to zero and updates lastRepeatTime to now.
     */
    public static void resetInput() {
        // Clears every key set, so no query reports anything until new key events arrive.
        // doublePressedKeys and lastPressTimes are kept.
        framePressedKeys = releasedKeys = frameReleasedKeys = pressedKeys = heldKeys = autoRepeatKeys = 0L;
        // Restarts the 200 ms window that run uses for autoRepeatKeys.
        lastRepeatTime = System.currentTimeMillis();
    }

    /**
     * Returns the index of the given bitmask in keyCodeMap. Returns Integer.MIN_VALUE
     * if the bit does not correspond to any key entry.
     */
    private static int keyIndex(long bit) {
        for (int i = 0; i < keyCodeMap.length; i++) {
            // Matches exactly one set bit; a mask with several bits or none returns
            // Integer.MIN_VALUE.
            if (1L << i == bit) return i;
        }
        return Integer.MIN_VALUE;
    }

    // =======================================================================================
    //  End: INPUT BITMASK CONSTANTS
    // =======================================================================================


    /*
     * ===================================================================================
     * INPUT QUERY METHODS
     *
     * These are called from game logic to check if specific keys were pressed, held, etc.
     */

    /** true if any key was newly pressed during this frame. */
    public static boolean hasPressed() {
        return framePressedKeys != 0L;
    }

    /** true if any key is currently held. */
    public static boolean hasHeld() {
        return heldKeys != 0L;
    }

    /** Checks if the given key bitmask was pressed this frame. */
    public static boolean isPressed(long mask) {
        // framePressedKeys holds this frame's presses only during the scene update. run zeroes it
        // at frame end, so a query made while painting after that sees nothing.
        return (framePressedKeys & mask) != 0L;
    }

    /** Checks if the given key bitmask was released this frame. */
    public static boolean wasReleased(long mask) {
        // frameReleasedKeys holds the keys released between the previous frame and this one.
        return (frameReleasedKeys & mask) != 0L;
    }

    /** Checks if the given key bitmask is currently held. */
    public static boolean isHeld(long mask) {
        // Reads heldKeys, so it stays true as long as the key is down, not just on the frame it
        // went down.
        return (heldKeys & mask) != 0L;
    }

    /** Checks if the given key bitmask is reported in autoRepeatKeys this frame. */
    public static boolean isRepeated(long mask) {
        // autoRepeatKeys receives all held keys on any new press, and again once more than 200 ms
        // have passed while keys are held; it is cleared each frame. That gives a press plus an
        // auto-repeat about every fourth 65 ms frame.
        return (autoRepeatKeys & mask) != 0L;
    }

    // =======================================================================================
    //  End: INPUT QUERY METHODS
    // =======================================================================================


    /*
     * ===================================================================================
     * MAIN INPUT --- CLASS FIELDS, CONSTRUCTOR, AND GAME LOOP
     *
     * Input is the singleton Canvas instance that drives the game loop, manages
     * screen state, and bridges between MIDP (Canvas/Graphics/Player) and the
     * game logic (FontRenderer, MatchScreen, HudRenderer).
     */
    public static tnawrestling midlet;
    private static MatchScreen matchScreen; // the story and fight screen
    public static Input instance;         // singleton instance

    /** true if the frame rate is limited (frameDuration ms per frame). */
    private static boolean frameLimited = true;

    /** Current frame's system time in milliseconds (set at frame start). */
    private static long frameTime = 0L;

    /** Previous frame's system time; 0 until the first frame. */
    private static long lastFrameTime = 0L;

    /** Frame counter for input repeat detection */
    private static int frameCounter = 0;

    /** Target frame duration in milliseconds (65ms = ~15.4 fps). */
    private static final long frameDuration = 65;

    /**
     * Game state flags bitmask (gameFlags):
     *   bit 0 (0x1) = game loop running is active
     *   bit 1 (0x2) = paused / menu is shown (FontRenderer draws menu)
     *   bit 2 (0x4) = initialized (set by constructor, cleared on destroy)
     *   bit 3 (0x8) = hold the loop until paused
     */
    public static int gameFlags = 0x01;

    /** Random number generator instance. */
    public static Random random;

    public static int screenHeight = 204;
    /**
     * Auto-pause threshold in milliseconds. When > 0, the game pauses when a frame
     * takes longer than this many ms; hideNotify() then no longer pauses.
     */
    public static short idleTimeoutMs = 0;

    /** Sprite sheet slots. */
    public static SpriteSheet[] sprites;
    /** Animated sprite shown in scene 40 and used by ensureTitleSheet (slot 2). */
    private static PieceBox titleAnimation;
    /** Animated sprite shown in scene 10 (slot 1). */
    private static PieceBox logoAnimation;
    /** true if MIDlet-Vendor matches the expected vendor. */
    public static boolean isOfficialBuild;

    /** Current scene id. */
    public static int sceneId;
    /** Scene id before the last transition. */
    private static int previousSceneId;
    /** Scene id to switch to at the next frame boundary. */
    private static int pendingSceneId;

    /** Read offset into recordData while parsing. */
    static int readOffset;
    /** Raw record data being parsed. */
    static byte[] recordData;
    /** Accumulated play time. */
    private static long playTimeTicks;
    /** true if the Cheats-Enabled application property is "true". */
    public static boolean cheatsEnabled;
    /** Set once cheat flag 0x20 has been applied. */
    static boolean maxStatsCheat = false;
    /** Milliseconds elapsed in scene 10. */
    private static int logoTime;
    /** Blink counter for scene 40. */
    private static int titleBlink = 0;
    /** Current step of a multi-step loading sequence. */
    private static int stepIndex;
    /** Last step of the current loading sequence. */
    private static int stepCount;

// ───────────────────────────────────────────────────────────────────────────────
// Constructor
// ───────────────────────────────────────────────────────────────────────────────

    protected Input() {
    }

    /**
     * Creates the Input singleton. Responsibilities:
     *   1. Stores the midlet reference and sets Input.instance = this
     *   2. Initialises the FontRenderer
     *   3. Creates the random number generator
     *   4. Enables full-screen mode (fills the entire LCD)
     *   5. Sets up key state arrays (codeEntryBase = 10^4, etc.)
     *   6. Initialises the frame timer (lastFrameTime = now)
     *   7. Sets gameFlags |= 0x4 (mark as initialized)
     */
    public Input(tnawrestling midlet) {
        this.midlet = midlet;
        instance = this;
        FontRenderer.init();
        random = new Random();
        setFullScreenMode(true);
        // Sets keyCount and lastPressTimes and arms code entry. Before this keyCount is 0, so
        // run's repeat loop checks no keys.
        initState();
        // Starts the frame clock at construction, so run's first delta is measured from here
        // rather than from 0.
        updateFrameTime();
        // Set last: pauseGame and auto-pause both require bit 0x4, so neither acts before
        // construction completes.
        gameFlags |= 0x4;
    }

    // ───────────────────────────────────────────────────────────────────────────────
    //  Utility methods
    // ───────────────────────────────────────────────────────────────────────────────

    /**
     * Sets frameTime and lastFrameTime to now and returns the time elapsed since
     * the previous lastFrameTime.
     */
    public static long updateFrameTime() {
        // Both fields take the same reading. Example: lastFrameTime 1000 and now 1065 return 65.
        long delta = (frameTime = System.currentTimeMillis()) - lastFrameTime;
        lastFrameTime = frameTime;
        return delta;
    }

    /**
     * Stops the game loop and notifies the MIDlet framework that the MIDlet is destroyed.
     */
    public static void quitApp() {
        // notifyDestroyed follows stopRunning, so FontRenderer resources are released first. Any
        // exception from either call is dropped.
        try {
            stopRunning();
            midlet.notifyDestroyed();
        } catch (Exception _ex) {
        }
    }

    /**
     * Opens a resource from the JAR and returns it as a DataInputStream.
     */
    public static DataInputStream openResource(String resourceName) {
        try {
            InputStream stream = null;
            // String.valueOf on a null name yields "null", so the lookup becomes "/null" rather
            // than failing here. The leading slash makes the path absolute from the JAR root.
            String fullName = "/".concat(String.valueOf(resourceName));
            // getResourceAsStream reports a missing resource with null, which is turned here into
            // an IOException naming the path.
            if ((stream = Class.forName("tnawrestling").getResourceAsStream(fullName)) == null) throw new IOException("File not found: ".concat(String.valueOf(fullName)));
            return new DataInputStream(stream);
        } catch (Throwable t) {
            // Checked exceptions such as the IOException above or ClassNotFoundException leave
            // unchanged although the method declares none. Writing throw lets the compiler treat
            // this line as the end of the method.
            throw Input.<RuntimeException>rethrow(t);
        }
    }

    /** Rethrows any throwable without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased at run time, so the original throwable is thrown as is, never
        // wrapped.
        throw (T) thrown;
    }

// ───────────────────────────────────────────────────────────────────────────────
// Canvas rendering
// ───────────────────────────────────────────────────────────────────────────────

    /**
     * Main paint callback. Draws the pause screen, the menu overlay or the
     * current scene.
     */
    @Override
    public final void paint(Graphics g) {
// ── Pause screen ─────────────────────────────────────────────────────────
        if (FontRenderer.screenMode != 0) {
            // The pause screen takes precedence over the menu flag and the scene; run uses the
            // same order.
            FontRenderer.paintPause(g);
            return;
        }

// ── Menu overlay (gameFlags bit 1) ───────────────────────────────────────
        if ((gameFlags & 0x2) == 0x2) {
            FontRenderer.paintMenu(g);
            return;
        }

// ── Scene-specific rendering ─────────────────────────────────────────────
        switch (sceneId) {
            case 0: {
                // Splash: clear white
                g.setClip(0, 0, 176, 204);
                g.setColor(0xFFFFFF);
                g.fillRect(0, 0, 176, 204);
                return;
            }
            case 10: {
                // White background + centered sprite
                if (logoAnimation != null) {
                    g.setColor(0xFFFFFF);
                    g.fillRect(0, 0, 176, 204);
                    // (88, 102) is the centre of the 176 x 204 screen.
                    sprites[logoAnimation.sheet].drawFrame(g, 0, 88, 102, 0);
                }
                return;
            }
            case 20: case 21: case 51: case 52: case 53:
            case 54: case 60: case 61: case 66: case 67:
            case 68: case 70: {
                // Loading screen + progress bar on a black background
                g.setClip(0, 0, 176, 204);
                g.setColor(0x000000);
                g.fillRect(0, 0, 176, 204);
                if (sprites[2] != null) {
                    // Center background frame (slot 2, frame 0)
                    int bw = sprites[2].frameWidths[0];
                    int bh = sprites[2].frameHeights[0];
                    // Centres frame 0 of sheet 2. A 100-pixel-wide frame gives x = 38; a frame
                    // wider than 176 gives a negative x.
                    int bx = (176 - bw) >> 1;
                    int by = (204 - bh) >> 1;
                    sprites[2].drawFrame(g, 0, bx, by, 0);
                }
                if (FontRenderer.textsLoaded) {
                    FontRenderer.prepare();
                    FontRenderer.drawBox(g, 318, 175, 199, 40);
                }
                int progressX = 2;
                // beginStep sets stepCount (5 to 30) when any of these scenes is entered; before
                // that the divisor is 0. Example: step 5 of 10 gives 87, which draws 22 squares at
                // x = 2, 6, ..., 86.
                int barWidth = (174 * stepIndex) / stepCount;
                g.setColor(0xFFFFFF);
                while (progressX <= barWidth) {
                    // Squares step 4 pixels with no gap. At a full bar of 174 the last square
                    // starts at x = 174 and is clipped to 2 pixels.
                    g.fillRect(progressX, 199, 4, 4);
                    progressX += 4;
                }
                return;
            }
            case 30: {
                // Nothing drawn
                return;
            }
            case 40: {
                // Background frame (slot 2) + blinking panel
                if (titleAnimation != null) {
                    g.setColor(0x000000);
                    g.fillRect(0, 0, 176, 204);
                    // The offset uses the size of sheet 2's frame 0, whichever sheet is drawn.
                    int sx = (176 - sprites[2].frameWidths[0]) >> 1;
                    int sy = (204 - sprites[2].frameHeights[0]) >> 1;
                    sprites[titleAnimation.sheet].drawFrame(g, 0, sx, sy, 0);
                    // titleBlink runs from 15 down to -14 in scene 40's update, so the panel shows
                    // for 15 frames and hides for 15, about 2 s per cycle at 65 ms.
                    if (titleBlink > 0) {
                        FontRenderer.drawPanel(g, 326, 1, 0, 174, 204, 0, 33);
                    }
                }
                return;
            }
            case 50: {
                HudRenderer.paint(g);
                return;
            }
            case 55: {
                MatchScreen.paintVersus(g);
                return;
            }
            case 65: {
                matchScreen.paintGame(g);
                break;
            }
            case 75: {
                MatchScreen.paintStory(g);
                return;
            }
            case 80: {
                MatchScreen.paintChoice(g);
                return;
            }
        }
    }

// ───────────────────────────────────────────────────────────────────────────────
// Game loop
// ───────────────────────────────────────────────────────────────────────────────

    /**
     * Main game loop — runs on its own thread.
     * Each iteration:
     *   1. Auto-pause check (idleTimeoutMs > 0)
     *   2. Frame rate limiting (65 ms/frame via Thread.sleep + System.currentTimeMillis)
     *   3. Hold-countdown management
     *   4. Input snapshot copy (pressedKeys → framePressedKeys, releasedKeys → frameReleasedKeys)
     *   5. Key repeat detection (frameCounter - lastPressTime < 15 → doublePressedKeys)
     *   6. Pause screen / scene update dispatch (FontRenderer.screenMode, gameFlags bit 1, sceneId)
     *   7. Scene state transitions on pendingSceneId change
     *   8. FontRenderer.updateSound()
     *   9. Repaint + serviceRepaints
     */
    @Override
    public final void run() {
        // Ends only when bit 0x1 is cleared (stopRunning sets gameFlags to 0); the bit is checked
        // once per iteration.
        while ((gameFlags & 0x1) == 0x1) {
            frameCounter++;
            try {
                if ((gameFlags & 0x2) == 0x2) {
                    // While paused the loop only repaints every 100 ms. lastFrameTime is not
                    // advanced here, so the resume path resets it (keyReleased calls
                    // updateFrameTime).
                    Thread.sleep(100L);
                    repaint();
                    serviceRepaints();
                    continue;
                }
            } catch (Exception _ex) {}
            frameTime = System.currentTimeMillis();

            // lastFrameTime == 0L before the first frame
            if (lastFrameTime == 0L) {
                // Gives the first frame a delta of 0 when no earlier frame start was recorded.
                lastFrameTime = frameTime;
            }
            // Time since the previous frame start, including that frame's work and sleep.
            long deltaTime = frameTime - lastFrameTime;

            // ── Auto-pause: frame took longer than idleTimeoutMs → pause ─────────
            if (idleTimeoutMs > 0 && (gameFlags & 0x4) == 0x4 && deltaTime > idleTimeoutMs) {
                // Only one pause trigger is active at a time. With idleTimeoutMs > 0 a long frame
                // pauses here and hideNotify does nothing; with 0 or less only hideNotify pauses.
                pauseGame();
            }

            // ── Frame rate limit: sleep out the rest of a short frame ─
            if (frameLimited && deltaTime < frameDuration) {
                try {
                    // Sleeps out the remainder: a frame with a 20 ms delta sleeps 45 ms, so frames
                    // start about 65 ms apart.
                    Thread.sleep(frameDuration - deltaTime);
                } catch (Exception _ex) {}
                long now;
                // A wake more than a second late keeps the pre-sleep time, so the delta stays at
                // its short pre-sleep value instead of the full gap.
                if ((now = System.currentTimeMillis()) - frameTime < 1000L) {
                    frameTime = now;
                }
                // Recomputed from the possibly updated frameTime: in the 20 ms example this
                // becomes about 65.
                deltaTime = frameTime - lastFrameTime;
            }

            // ── Clamp delta time ──────────
            if (deltaTime > 4000L) {
                // Caps the dt passed to scenes at 4 s. addPlayTime and getRemainingTime read the
                // raw frame times and are not affected.
                deltaTime = 4000L;
            }

            // ── Key click/repeat accumulation ─────────
            if (pressedKeys != 0L || System.currentTimeMillis() - lastRepeatTime > 200L) {
                // Runs before the snapshot, so a press in this frame counts at once. A key held
                // with no new press is re-reported after each 200 ms.
                autoRepeatKeys |= heldKeys;
                lastRepeatTime = System.currentTimeMillis();
            }

            // ── Hold-timeout countdown ──────────────────────────
            // When holdCountdown > 0, keys are being suppressed. Each frame:
            //   - Clear all key states (held, pressed, released)
            //   - Decrement countdown; when it reaches 0, call resetInput()
            //     to fully clear all key tracking state.
            if (holdCountdown > 0) {
                // While counting down, pressed, held and released keys are discarded each frame.
                // The final tick also calls resetInput, which clears autoRepeatKeys and the
                // snapshots.
                holdCountdown--;
                pressedKeys = releasedKeys = heldKeys = 0L;
                if (holdCountdown == 0) {
                    resetInput();
                }
            }

            // ── Snapshot key state for this frame ───────────────────────
            synchronized (Input.class) {
                framePressedKeys = pressedKeys;    // keys pressed this frame
                pressedKeys = 0L;             // clear accumulator for next frame
            }

            // ── Key repeat detection ──
            // A key pressed again within 15 frames of its last press is marked as repeated.
            for (int k = 0; k < keyCount; k++) {
                // Bit k matches row k of keyCodeMap, the same bit keyMask produced.
                long bit = 1L << k;
                if ((framePressedKeys & bit) != 0L) {
                    // A second press within 15 frames (about 1 s) of the first marks the key
                    // repeated, and storing 0 makes a third press start a new pair. Example:
                    // presses at frames 100, 110 and 112 store 100, then mark the key at 110 and
                    // store 0, then store 112.
                    if (frameCounter - lastPressTimes[k] < 15L) {
                        doublePressedKeys |= bit;
                        lastPressTimes[k] = 0L;   // reset timer
                    } else {
                        lastPressTimes[k] = frameCounter;
                    }
                }
            }

            // Released keys become "wasReleased" for this frame
            synchronized (Input.class) {
                frameReleasedKeys = releasedKeys;
                // Released keys are visible to wasReleased for exactly this frame.
                releasedKeys = 0L;
            }

            // ── Pause screen ─────────
            if (FontRenderer.screenMode != 0) {
                // While the pause screen or the menu is up, neither scene updates nor scene
                // transitions run; a setScene made earlier stays pending.
                FontRenderer.updatePause();
            } else if ((gameFlags & 0x2) != 0x2) {

                // ── Dispatch to current scene/mode ────────
                // deltaTime is the clamped delta; only scene 10 uses it.
                switch (sceneId) {
                    // Scene 0 is the start value of sceneId. It resets board, HUD and AI state and
                    // allocates the arrays that saveSlot and loadSlot read and write, then moves
                    // to scene 10.
                    case 0: {
                        MatchScreen.tutorialActive = false;
                        MatchScreen.playing = false;
                        HudRenderer.pageFrame = 0;
                        HudRenderer.bestArcadeRun = 0;
                        matchScreen = null;
                        stepIndex = 0;
                        stepCount = 0;
                        Board.units = null;
                        Board.playerLook = 0;
                        Board.opponentLook = 0;
                        Board.lastUsedSlot = 0;
                        Board.slotA = 0;
                        Board.savedFighter = 0;
                        Board.actionTable = null;
                        Board.statScale = null;
                        Board.specialTable = null;
                        Board.fighterData = null;
                        Board.unitData = new int[142];
                        Board.screenPos = new int[2];
                        Board.resultVector = new int[3];
                        Board.hitBox = new int[4];
                        Board.textTable = new byte[7][];
                        Board.playerName = "";
                        Board.playerProfile = new byte[3];
                        MatchScreen.statPoints = 0;
                        Board.playerStats = new byte[2][];
                        for (int i = 0; i < 2; i++) Board.playerStats[i] = new byte[4];
                        Board.playerData = new byte[7][];
                        for (int i = 0; i < 7; i++) Board.playerData[i] = new byte[2];
                        Board.opponentName = "";
                        Board.opponentProfile = new byte[3];
                        Board.opponentStats = new byte[2][];
                        for (int i = 0; i < 2; i++) Board.opponentStats[i] = new byte[4];
                        Board.opponentData = new byte[7][];
                        for (int i = 0; i < 7; i++) Board.opponentData[i] = new byte[2];
                        MatchScreen.lastRecord = 0;
                        Board.extraText = null;
                        Board.tileMap = null;
                        Board.tileRows = null;
                        Board.tileFlagA = null;
                        Board.tileFlagB = null;
                        Ai.resetAi();
                        // Play time starts at 1, not 0.
                        playTimeTicks = 1L;
                        // 13 slots cover sheets 1 to 12, which the loaders use.
                        if (sprites == null) sprites = new SpriteSheet[13];
                        // Takes effect at the end of this frame, after the rest of this case has
                        // run.
                        setScene(10);
                        isOfficialBuild = midlet.getAppProperty("MIDlet-Vendor").trim().equals("Example Studio Ltd.");
                        break;
                    }
                    case 10: {
                        boolean release = false;
                        // The first tick only marks the start, so the delta that includes scene
                        // 10's entry loading is not counted. Later ticks add the clamped dt.
                        if (logoTime == 0) {
                            logoTime = 1;
                        } else {
                            logoTime += (int) deltaTime;
                            // The first such call loads sheet 2 from ms; later calls find it
                            // loaded and do nothing.
                            ensureTitleSheet();
                        }
                        // About 2.5 s after the first tick, roughly 39 frames at 65 ms.
                        if (logoTime > 2500) {
                            // Reset so that a later return to scene 10 (scene 30 leads there)
                            // times a fresh 2.5 s.
                            logoTime = 0;
                            release = true;
                        }
                        if (release) {
                            logoAnimation = null;
                            // Frees sheet 1, which was loaded on entry to scene 10.
                            sprites[1] = null;
                            setScene(20);
                        }
                        break;
                    }
                    case 20: {
                        if (stepLoadStart()) {
                            HudRenderer.advanceStartup();
                        }
                        break;
                    }
                    case 21: {
                        if (stepLoadMenu()) {
                            setScene(50);
                            HudRenderer.selectItem(HudRenderer.pageItems[HudRenderer.currentPage][HudRenderer.focusedItem]);
                        }
                        break;
                    }
                    case 30: {
                        setScene(10);
                        break;
                    }
                    case 40: {
                        titleAnimation.update();
                        // -15 wraps to 15, giving the 15-on, 15-off blink painted in scene 40.
                        if (--titleBlink <= -15) titleBlink = 15;
                        // 32 is bit 5, the 5 key; setting titleBlink to -1 hides the panel at once.
                        if (isPressed(32)) {
                            titleBlink = -1;
                            HudRenderer.advanceStartup();
                        }
                        break;
                    }
                    case 50: {
                        HudRenderer.update();
                        break;
                    }
                    case 51: {
                        // wait scene tick
                        if (stepReloadMenu()) {
                            setScene(50);
                            HudRenderer.showPage(1, false);
                            HudRenderer.refresh();
                        }
                        break;
                    }
                    case 52: {
                        // wait scene tick
                        if (stepReloadMenu()) {
                            setScene(50);
                            HudRenderer.setOption(0);
                        }
                        break;
                    }
                    case 53: {
                        // Multi-step resource load
                        if (stepLoadMatch()) {
                            setScene(50);
                            HudRenderer.setOption(2);
                            HudRenderer.refresh();
                        }
                        break;
                    }
                    case 54: {
                        // Intro loading
                        if (stepIntro()) {
                            setScene(55);
                        }
                        break;
                    }
                    case 55: {
                        MatchScreen.updateVersus();
                        break;
                    }
                    case 60: {
                        if (stepLoadFight()) {
                            setScene(65);
                        }
                        break;
                    }
                    case 61: {
                        if (stepReloadFight()) {
                            setScene(65);
                        }
                        break;
                    }
                    case 65: {
                        // Gameplay frame tick
                        matchScreen.updateFrame();
                        break;
                    }
                    case 66: {
                        // wait scene tick
                        if (stepReloadMenu()) {
                            HudRenderer.endArcadeFight();
                        }
                        break;
                    }
                    case 67: {
                        // wait scene tick
                        if (stepReloadMenu()) {
                            setScene(50);
                            HudRenderer.showPage(HudRenderer.currentPage, false);
                        }
                        break;
                    }
                    case 68: {
                        // wait scene tick
                        if (stepReloadMenu()) {
                            setScene(50);
                            HudRenderer.showPage(79, false);
                        }
                        break;
                    }
                    case 70: {
                        if (stepLoadStory()) {
                            setScene(75);
                        }
                        break;
                    }
                    case 75: {
                        MatchScreen.updateStoryPanel();
                        break;
                    }
                    case 80: {
                        MatchScreen.updateChoice();
                        break;
                    }
                    case 100: {
                        Ai.stopAi();
                        Board.actionTable = null;
                        Board.statScale = null;
                        Board.specialTable = null;
                        Board.fighterData = null;
                        Board.unitData = null;
                        Board.playerName = null;
                        Board.playerProfile = null;
                        Board.playerStats = null;
                        Board.playerData = null;
                        Board.opponentName = null;
                        Board.opponentProfile = null;
                        Board.opponentStats = null;
                        Board.opponentData = null;
                        matchScreen = null;
                        quitApp();
                        break;
                    }
                }

                // ── Scene state transitions (sceneId vs pendingSceneId) ──
                if (pendingSceneId != sceneId) {
                    // At most one transition per frame. The entry action below runs at the end of
                    // the frame that requested it, and the new scene's update starts on the next
                    // frame.
                    previousSceneId = sceneId;
                    sceneId = pendingSceneId;
                    switch (sceneId) {
                        case 10: {
                            // Init ms sprite set
                            loadSprite("ms", 12, FontRenderer.msIds, 2, 1, true, true);
                            logoAnimation = new PieceBox(1);
                            logoAnimation.setPosition(88, 102);
                            break;
                        }
                        case 20: {
                            // sceneId already equals the argument here, so only the step counters
                            // change. A count of N means N + 1 calls, steps 0 to N.
                            beginStep(20, 10);
                            // Sheet 2 is normally loaded already by scene 10; this covers entering
                            // scene 20 without it.
                            ensureTitleSheet();
                            break;
                        }
                        case 21: {
                            beginStep(21, 5);
                            break;
                        }
                        case 51: {
                            beginStep(51, 5);
                            break;
                        }
                        case 52: {
                            beginStep(52, 5);
                            break;
                        }
                        case 53: {
                            beginStep(53, 10);
                            break;
                        }
                        case 54: {
                            beginStep(54, 10);
                            break;
                        }
                        case 60: {
                            beginStep(60, 30);
                            break;
                        }
                        case 61: {
                            beginStep(61, 16);
                            break;
                        }
                        case 65: {
                            // Enter gameplay
                            if (previousSceneId == 60) {
                                // bannerShown is recomputed only when gameplay is entered from the
                                // full scene-60 load, not from scene 61.
                                MatchScreen.bannerShown = !MatchScreen.tutorialActive;
                            }
                            break;
                        }
                        case 66: {
                            beginStep(66, 5);
                            break;
                        }
                        case 67: {
                            beginStep(67, 5);
                            break;
                        }
                        case 68: {
                            beginStep(68, 5);
                            break;
                        }
                        case 70: {
                            beginStep(70, 25);
                            break;
                        }
                    }
                }
            }

            // ── Frame end: clear input flags ─────────────────────────────
            lastFrameTime = frameTime;
            // Clear input for next frame
            framePressedKeys = frameReleasedKeys = autoRepeatKeys = doublePressedKeys = 0L;

            for (int t = 0; t < 32; t++) {
                if ((doublePressedKeys & (1L << t)) != 0L) {
                    for (int k = 0; k < keyCodeMap[t].length; k++) {
                        releaseKey(keyCodeMap[t][k]);
                    }
                }
            }

            // ── Hold flag: spin-wait until paused ──────────────────────
            if ((gameFlags & 0x8) == 0x8) {
                // Blocks this thread until another thread sets the pause bit; no input handling,
                // scene update or repaint happens meanwhile.
                while ((gameFlags & 0x2) != 0x2) {
                    try {
                        Thread.sleep(1L);
                    } catch (Exception _ex) {}
                }
            }

            // ── Present frame to screen ──────────────────────────────────
            FontRenderer.updateSound();

            // ── Repaint ─────────────────────────
            if ((gameFlags & 0x1) == 0x1) {
                // Once stopRunning has cleared gameFlags, the last frame is not repainted and the
                // loop ends at its next check.
                repaint();
                serviceRepaints();
            }
        }
    }

    // ───────────────────────────────────────────────────────────────────────────────
    // Lifecycle
    // ───────────────────────────────────────────────────────────────────────────────

    @Override
    public final void hideNotify() {
        // Pauses on hide only when the frame-time auto-pause is off (idleTimeoutMs of 0 or less).
        if (idleTimeoutMs <= 0) {
            pauseGame();
        }
    }

    public static void pauseGame() {
        // Key state is cleared even when the checks below keep the game from pausing.
        resetInput();
        // No pause before construction completes (bit 0x4) or while FontRenderer.textsLoaded is
        // false.
        if ((gameFlags & 0x4) != 0x4 || !FontRenderer.textsLoaded) return;
        if ((gameFlags & 0x1) != 0x1 || (gameFlags & 0x2) == 0x2 || (gameFlags & 0x8) == 0x8) return;
        // The run loop sees this bit on its next iteration and switches to its 100 ms paused
        // repaint.
        gameFlags |= 0x2;
        FontRenderer.showPause();
    }

    public static void stopRunning() {
        // Repeat calls do nothing; only the first one releases FontRenderer resources.
        if ((gameFlags & 0x1) != 0x1) return;
        if (FontRenderer.playerOpen) FontRenderer.releaseAll();
        // Clears every bit, including initialized, so pauseGame and auto-pause stop acting too.
        gameFlags = 0;
    }

    // ───────────────────────────────────────────────────────────────────────────────
    // Scene state management
    // ───────────────────────────────────────────────────────────────────────────────

    /**
     * Change the current scene. Only takes effect if newState differs from sceneId.
     * The actual transition (field init) occurs at the next frame boundary when
     * the run loop detects pendingSceneId != sceneId.
     */
    public static void setScene(int newState) {
        // Requests are latched: a later call with the current sceneId does not cancel an earlier
        // pending change, and the last differing request in a frame wins.
        if (newState != sceneId) {
            pendingSceneId = newState;
        }
    }

    /** Get the current scene sceneId. */
    public static int getScene() {
        return sceneId;
    }

    /** MIDP PlayerListener callback — forwards the event to FontRenderer. */
    public final void playerUpdate(Player player, String event, Object data) {
        FontRenderer.onPlayerEvent(event);
    }

    /**
     * Returns the accumulated play time.
     */
    public static int getPlayTime() {
        return (int) playTimeTicks;
    }

    /**
     * Returns the accumulated play time minus the current frame's elapsed time.
     */
    public static int getRemainingTime() {
        // Subtracts the current frame's elapsed time plus 1, the same amount addPlayTime adds.
        return (int) (playTimeTicks - (frameTime - lastFrameTime + 1L));
    }

    /** This frame's clock in milliseconds. */
    public static int currentTime() {
        return (int) frameTime;
    }

    /** The previous frame's clock in milliseconds. */
    public static int lastTime() {
        return (int) lastFrameTime;
    }

    /** Cheat flag 0x4 (code 1233) freezes the fight until another code clears the flags. */
    public static boolean debugPaused() {
        return (cheatFlags & 0x4) != 0;
    }

    /** Cheat flag 0x80 (code 1238) helps the player's counter grabs. */
    public static boolean assistEnabled() {
        return (cheatFlags & 0x80) != 0;
    }

    /** Ends a match: keys still held from the fight are dropped for the next frames. */
    public static void finishMatch() {
        holdCountdown = 5;
    }

    /**
     * An arcade run that goes on straight from a fight skips the wait scenes, so this does their
     * swap of the fight's sheet 9 images for the menu's ms sheets 4 and 5.
     */
    public static void swapToMenuSheets() {
        releaseSprites9();
        loadMenuSheets();
    }

    /**
     * Adds the current frame's elapsed time to the play time, at most 133 per call.
     */
    public static void addPlayTime() {
        // A 65 ms frame adds 66; a 500 ms stall adds the cap of 133.
        long delta = frameTime - lastFrameTime + 1L;
        playTimeTicks += (133L <= delta ? 133L : delta);
    }

    /**
     * Applies entered cheat flags in scenes 50 and 65.
     */
    static boolean applyCheats() {
        switch (sceneId) {
            case 50: {
                // Cheat flag 0x20: set progress flags and save
                if ((cheatFlags & 0x20) != 0) {
                    // Nothing in this class clears maxStatsCheat, so rows 28 and 79 keep applying
                    // its stat values on every later call.
                    maxStatsCheat = true;
                    // Clears every entered flag, not just 0x20, so codes entered together are
                    // applied one per call at most.
                    cheatFlags = 0;
                    HudRenderer.progressFlags |= 0x1;
                    MatchScreen.won = true;
                    MatchScreen.bonusStage = true;
                    // Writes slot 0 at once so the progress flags persist.
                    saveState();
                }
                switch (HudRenderer.currentPage) {
                    case 28:
                    case 79: {
                        if (maxStatsCheat) {
                            // Sets all four stats of slot 0 to 20 and clears the score on every
                            // call at these rows.
                            for (int i = 0; i < 4; i++) Board.playerStats[0][i] = 20;
                            MatchScreen.statPoints = 0;
                            return false;
                        }
                        // Cheat flag 0x40: set the selected stat
                        if ((cheatFlags & 0x40) != 0) {
                            // selectedSlot indexes the four stats of row 0; values outside 0-3
                            // throw.
                            Board.playerStats[0][HudRenderer.selectedStat] = 20;
                            MatchScreen.statPoints = 0;
                            cheatFlags = 0;
                        }
                        return false;
                    }
                }
                return false;
            }
            case 65: {
                // Scene 65 — gameplay: process cheat flags
                // Cheat flag 0x1: end the round with result 2
                if ((cheatFlags & 0x1) != 0) {
                    // Flags are checked in the order 0x1, 0x2, 0x8, 0x10. The first one found wins
                    // and clears all flags, and only the two round-ending flags return true.
                    MatchScreen.endRound(0, 2);
                    cheatFlags = 0;
                    return true;
                }
                // Cheat flag 0x2: end the round with result 1
                if ((cheatFlags & 0x2) != 0) {
                    MatchScreen.endRound(0, 1);
                    cheatFlags = 0;
                    return true;
                }
                // Cheat flag 0x8: set value 45 of slot 0 to 999
                if ((cheatFlags & 0x8) != 0) {
                    Board.setAttr(0, 45, 999);
                    cheatFlags = 0;
                    return false;
                }
                // Cheat flag 0x10: set value 41 of slot 0 to 1
                if ((cheatFlags & 0x10) != 0) {
                    Board.setAttr(0, 41, 1);
                    cheatFlags = 0;
                    return false;
                }
                break;
            }
        }
        return false;
    }

    /**
     * Ensure the ms sprite sheet is loaded (slot 2).
     */
    private static void ensureTitleSheet() {
        if (sprites == null) sprites = new SpriteSheet[13];
        if (sprites[2] == null) {
            loadSprite("ms", 12, FontRenderer.msIds, 4, 2, true, true);
            titleAnimation = new PieceBox(2);
            titleAnimation.setPosition(88, 102);
            titleBlink = 0;
        }
    }

    /** Clear the secondary sprite sheet (slot 2). Called to release sheet memory. */
    public static void clearTitleAnimation() {
        titleAnimation = null;
        sprites[2] = null;
    }

    /**
     * Set the current game mode and pass the derived audio flags to the FontRenderer.
     */
    public static void setSoundMode(int mode) {
        HudRenderer.soundMode = mode;
        // Mode 4 turns both audio flags on, mode 3 only the first, mode 5 only the second, and any
        // other mode neither.
        FontRenderer.setAudioFlags(mode == 3 || HudRenderer.soundMode == 4, HudRenderer.soundMode == 5 || HudRenderer.soundMode == 4);
    }

    // ───────────────────────────────────────────────────────────────────────────────
    // Record store save/load
    // ───────────────────────────────────────────────────────────────────────────────

    public static void saveAll() {
        resetSaveData();
        saveState();
    }

    /**
     * Serialize game state to slot 0.
     */
    public static void saveState() {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream(1000);
            DataOutputStream dos = new DataOutputStream(baos);

            // Slot 0 layout, read back in the same order by loadState: an int, 4 bytes, an int, 2
            // bytes, an int and an int, 22 bytes in all.
            dos.writeInt(HudRenderer.achievements);
            dos.writeByte(HudRenderer.progressFlags);
            dos.writeByte(MatchScreen.won ? 1 : 0);
            dos.writeByte(MatchScreen.bonusStage ? 1 : 0);
            dos.writeByte(HudRenderer.winStreak);
            dos.writeInt(HudRenderer.defeatedMask);
            dos.writeByte(HudRenderer.specialWins);
            dos.writeByte(HudRenderer.savedSoundMode);
            // Stored one lower and floored at 0, and loadState adds the one back. So lastUsedSlot
            // 3 round-trips as 3, while 0 and 1 both reload as 1.
            dos.writeInt(Board.lastUsedSlot > 0 ? Board.lastUsedSlot - 1 : 0);
            dos.writeInt(HudRenderer.bestArcadeRun);

            // Final write
            FontRenderer.writeSlot(0, baos);
        } catch (Exception _ex) {}
    }

    /**
     * Serialize a player slot to the specified slot.
     */
    public static void saveSlot(int slot) {
        // Slot 0 is rewritten first, so the shared state stays in step with the slot being saved.
        saveState();

        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream(1000);
            DataOutputStream dos = new DataOutputStream(baos);

            // Write player name
            byte[] nameBytes = Board.playerName.getBytes();
            dos.writeInt(nameBytes.length);
            for (int i = 0; i < nameBytes.length; i++) dos.writeByte(nameBytes[i]);

            // Write fighter
            dos.writeInt(Board.savedFighter);
            // The stats block is written only for a custom fighter (10 up). loadSlot tests the
            // fighter it reads the same way, so both sides must keep the same threshold.
            if (10 <= Board.savedFighter) {
                // 3 stats
                dos.writeByte(Board.playerProfile[0]);
                dos.writeByte(Board.playerProfile[1]);
                dos.writeByte(Board.playerProfile[2]);
                // total score
                dos.writeInt(MatchScreen.statPoints);
                // 4 stats
                for (int i = 0; i < 4; i++) dos.writeByte(Board.playerStats[0][i]);
                // 7×2 arrays
                for (int i = 0; i < 7; i++)
                    for (int j = 0; j < 2; j++) dos.writeByte(Board.playerData[i][j]);
            }
            // Game mode fields
            dos.writeInt(MatchScreen.levelNumber);
            dos.writeInt(MatchScreen.lastRecord);
            dos.writeByte(MatchScreen.storyWins);
            dos.writeInt(MatchScreen.reversed ? 1 : 0);

            // Final write
            FontRenderer.writeSlot(slot, baos);
        } catch (Exception _ex) {}
    }

    /**
     * Load game state from slot 0.
     */
    public static void loadState() {
        try {
            ByteArrayInputStream bais;
            // A missing or empty slot 0 resets the save fields instead. A read error ends the
            // load, and fields already assigned keep their new values.
            if ((bais = FontRenderer.readSlot(0)) != null && bais.available() != 0) {
                DataInputStream dis = new DataInputStream(bais);

                HudRenderer.achievements = dis.readInt();
                HudRenderer.progressFlags = dis.readByte();
                MatchScreen.won = dis.readByte() == 1;
                MatchScreen.bonusStage = dis.readByte() == 1;
                HudRenderer.winStreak = dis.readByte();
                // Written as an int but narrowed to short on load, so only values in the short
                // range survive.
                HudRenderer.defeatedMask = (short) dis.readInt();
                HudRenderer.specialWins = dis.readByte();
                HudRenderer.savedSoundMode = dis.readByte();
                // restoreLastUsedSlot receives the stored value, one below lastUsedSlot; the
                // increment then restores lastUsedSlot itself.
                Board.restoreLastUsedSlot(Board.lastUsedSlot = dis.readInt());
                Board.lastUsedSlot++;
                HudRenderer.bestArcadeRun = dis.readInt();
            } else {
                resetSaveData();
            }
        } catch (Exception _ex) {}
    }

    /**
     * Load a player slot from the specified slot, into the alternate player
     * fields (opponentName, opponentProfile, opponentStats, opponentData) when asOpponent is set.
     */
    public static void loadSlot(int slot, boolean asOpponent) {
        try {
            ByteArrayInputStream bais;
            // A missing or empty slot leaves every field unchanged.
            if ((bais = FontRenderer.readSlot(slot)) == null || bais.available() == 0) return;

            DataInputStream dis = new DataInputStream(bais);
            // The alternate arrays only redirect the stats. statPoints, the MatchScreen fields and
            // savedFighter are written in both cases. These arrays must be allocated (scene 0 does
            // so and scene 100 nulls them); otherwise the read stops at the first use.
            byte[] profileField = asOpponent ? Board.opponentProfile : Board.playerProfile;
            byte[][] statsField = asOpponent ? Board.opponentStats : Board.playerStats;
            byte[][] dataField = asOpponent ? Board.opponentData : Board.playerData;

            // Read player name
            int nameLen = dis.readInt();
            // A negative length throws and ends the load in the catch below.
            byte[] nameBytes = new byte[nameLen];
            for (int i = 0; i < nameBytes.length; i++) nameBytes[i] = dis.readByte();

            if (asOpponent) {
                Board.opponentName = null;
                Board.opponentName = new String(nameBytes);
            } else {
                Board.playerName = null;
                Board.playerName = new String(nameBytes);
            }

            // Read fighter
            int fighter = dis.readInt();

            // Same custom-fighter threshold (10) as saveSlot.
            if (fighter >= 10) {
                profileField[0] = dis.readByte();
                profileField[1] = dis.readByte();
                profileField[2] = dis.readByte();

                // Total score
                MatchScreen.statPoints = dis.readInt();

                // 4 stats → [0][i] and [1][i]
                for (int i = 0; i < 4; i++) statsField[1][i] = statsField[0][i] = dis.readByte();

                // 7×2 arrays
                for (int i = 0; i < 7; i++)
                    for (int j = 0; j < 2; j++) dataField[i][j] = dis.readByte();
            }

            // Game mode fields
            MatchScreen.levelNumber = dis.readInt();
            MatchScreen.lastRecord = dis.readInt();
            MatchScreen.storyWins = dis.readByte();
            MatchScreen.reversed = dis.readInt() == 1;

            // Runs only when every field was read; an exception above skips it.
            applySavedFighter(fighter);
        } catch (Exception _ex) {}
    }

    /**
     * If loadSlot < saveSlot, loads slot saveSlot and saves it to slot loadSlot;
     * then steps lastUsedSlot back and saves the state.
     */
    public static void saveOrLoad(int loadSlot, int saveSlot) {
        // Copies slot saveSlot into slot loadSlot, and only when loadSlot is the lower number. The
        // player fields are left holding saveSlot's data.
        if (loadSlot < saveSlot) {
            loadSlot(saveSlot, false);
            saveSlot(loadSlot);
        }

        // Post-load state adjustments
        if (Board.lastUsedSlot > 0) Board.lastUsedSlot--;
        // lastUsedSlot has just stepped back one, not below 0. Because saveState stores one less,
        // lastUsedSlot 3 becomes 2 and is written as 1.
        Board.restoreLastUsedSlot(Board.lastUsedSlot);
        saveState();
    }

    /**
     * Reset all game state to initial values.
     * Clears the HUD achievements and progress flags, won flag, bonusStage, win streak,
     * defeated mask, special wins, sound mode, run choice, lastUsedSlot, and calls
     * Board.clearSaveData().
     */
    private static void resetSaveData() {
        HudRenderer.achievements = 0;
        HudRenderer.progressFlags = 0;
        MatchScreen.won = false;
        MatchScreen.bonusStage = false;
        HudRenderer.winStreak = 0;
        HudRenderer.defeatedMask = 0;
        HudRenderer.specialWins = 0;
        HudRenderer.savedSoundMode = 0;
        HudRenderer.runChoice = 0;
        Board.lastUsedSlot = 0;
        Board.clearSaveData();
    }

    /**
     * Apply the fighter of a loaded slot.
     * If fighter < 10: passes it to HudRenderer.setPlayerFighter().
     * Sets savedFighter.
     */
    private static void applySavedFighter(int fighter) {
        // Only standard fighters (below 10) go through setPlayerFighter; from 10 up, savedFighter
        // alone records the fighter.
        if (fighter < 10) HudRenderer.setPlayerFighter(fighter);
        Board.savedFighter = fighter;
    }

// ── Resource release / load helpers ─────────────────────────────────────────────

    /** Releases sprite sheets 6 to 8. */
    public static void releaseSprites6To8() {
        sprites[7] = null;
        sprites[8] = null;
        sprites[6] = null;
    }

    /** Releases sprite sheets 4 and 5. */
    private static void releaseSprites4And5() {
        sprites[4] = null;
        sprites[5] = null;
        System.gc();
    }

    /** Releases images 0 and 1 of sprite sheet 9. */
    private static void releaseSprites9() {
        if (sprites[9] != null) {
            sprites[9].images[0] = null;
            sprites[9].images[1] = null;
        }
        System.gc();
    }

    /** Loads ms sprite sheets 4 and 5 if not loaded. */
    static void loadMenuSheets() {
        // Only sheet 4 is checked. The two loads open the ms store once and close it after sheet
        // 5: pages 8-9 go into sheet 4 and pages 10-11 into sheet 5.
        if (sprites[4] == null) {
            loadSprite("ms", 12, FontRenderer.msIds, 8, 4, true, false);
            loadSprite("ms", 12, FontRenderer.msIds, 10, 5, false, true);
        }
    }

    /** Loads ws layer i into Board.units[0]. */
    private static void loadPlayerLayer(int i) {
        Board.units[0].loadLayerAt("ws", FontRenderer.wsIds, Board.playerLook, i);
    }

    /** Loads ws layer i into Board.units[1]. */
    private static void loadOpponentLayer(int i) {
        Board.units[1].loadLayerAt("ws", FontRenderer.wsIds, Board.opponentLook, i);
    }

    /** advanceStep: advances the step index, returns true when all steps are done. */
    private static boolean advanceStep() {
        // Once past the last step, every further call keeps returning true, since stepIndex only
        // grows.
        if (++stepIndex > stepCount) {
            return true;
        }
        return false;
    }

// ── Step-wise loaders ───────────────────────────────────────────────────────────
//   Each call performs one step and returns true when the sequence is done.
// ────────────────────────────────────────────────────────────────────────────────

    /**
     * Scene 20: strings, fonts, banks, HUD, cheats property, saved state and
     * the ms sprite sheet 3.
     */
    private static boolean stepLoadStart() {
        // beginStep(20, 10) gives steps 0 to 10, one per frame; steps 4, 7 and 10 load nothing.
        switch (stepIndex) {
            case 0: {
                FontRenderer.loadStrings();
                break;
            }
            case 1: {
                FontRenderer.loadTiles();
                FontRenderer.loadFonts();
                FontRenderer.prepare();
                FontRenderer.prepare();
                HudRenderer.defaultLineHeight = FontRenderer.defaultLineHeight;
                break;
            }
            case 2: {
                FontRenderer.loadBackdrop();
                FontRenderer.loadHud();
                FontRenderer.loadIcons();
                FontRenderer.loadBank(1);
                break;
            }
            case 3: {
                HudRenderer.init();
                break;
            }
            case 5: {
                // Cheats-Enabled application property
                try {
                    // getAppProperty returns null when the attribute is absent, so trim throws and
                    // the catch leaves cheatsEnabled false. Any value other than "true" also
                    // leaves it unchanged.
                    if (midlet.getAppProperty("Cheats-Enabled").trim().compareTo("true") == 0) {
                        cheatsEnabled = true;
                    }
                } catch (Exception _ex) {
                    cheatsEnabled = false;
                }
                break;
            }
            case 6: {
                loadState();
                break;
            }
            case 7: {
                break;
            }
            case 8: {
                if (sprites == null) sprites = new SpriteSheet[13];
                break;
            }
            case 9: {
                // Opens the ms store and leaves it open; stepLoadMenu's sheet-4 load does not open
                // it again.
                loadSprite("ms", 12, FontRenderer.msIds, 6, 3, true, false);
                break;
            }
            default: {
                try { Thread.sleep(1L); } catch (Exception _ex) {}
                break;
            }
        }
        return advanceStep();
    }

    /**
     * Scene 21: splash, banks 0 and 3, ms sprite sheets 4 and 5, HUD piece box.
     */
    private static boolean stepLoadMenu() {
        switch (stepIndex) {
            case 0: {
                FontRenderer.loadSplash();
                FontRenderer.loadBank(0);
                FontRenderer.loadBank(3);
                break;
            }
            case 1: {
                // Does not open a store. RecordStore calls take no handle, so this reads whichever
                // store is open, here the ms store that stepLoadStart step 9 leaves open. Step 2
                // closes it.
                loadSprite("ms", 12, FontRenderer.msIds, 8, 4, false, false);
                break;
            }
            case 2: {
                loadSprite("ms", 12, FontRenderer.msIds, 10, 5, false, true);
                break;
            }
            case 3: {
                HudRenderer.menuMarker = new PieceBox(5);
                HudRenderer.menuMarker.start(1, true);
                break;
            }
            case 4: {
                System.gc();
                break;
            }
            default: {
                try { Thread.sleep(1L); } catch (Exception _ex) {}
                break;
            }
        }
        return advanceStep();
    }

    /**
     * Scenes 51, 52, 66-68: release sheet 9 images and reload ms sheets 4 and 5.
     */
    private static boolean stepReloadMenu() {
        // With a count of 5 this runs steps 0 to 5, six frames; steps 2 to 5 only pass time.
        switch (stepIndex) {
            case 0: {
                releaseSprites9();
                break;
            }
            case 1: {
                loadMenuSheets();
                break;
            }
            case 2: case 3: case 4: {
                break;
            }
            default: {
                try { Thread.sleep(1L); } catch (Exception _ex) {}
                break;
            }
        }
        return advanceStep();
    }

    /**
     * Scene 53: new match screen, bank 2, "wb" tables, mw sprite sheet, units
     * and board tables.
     */
    private static boolean stepLoadMatch() {
        // beginStep(53, 10) gives steps 0 to 10; steps 5 to 10 only sleep.
        switch (stepIndex) {
            case 0: {
                // A failure in resetCache is ignored, so the match screen is still created.
                try { FontRenderer.resetCache(); } catch (Throwable _t) {}
                FontRenderer.flush();
                matchScreen = null;
                matchScreen = new MatchScreen();
                break;
            }
            case 1: {
                FontRenderer.loadBank(2);
                // The wb tables are parsed only while mapData is null. Scene 0 and scene 100 null
                // it, so this runs once per reset.
                if (Board.actionTable == null) {
                    // readOffset is the running read offset through recordData. Each table below
                    // starts where the previous one ended, so their order must match the record.
                    readOffset = 0;
                    RecordStore.openStore("wb", FontRenderer.wbIds);
                    recordData = RecordStore.readBytes(0);
                    RecordStore.closeStore();
                    // 122 records of 135 shorts each: 122 x 135 = 16470.
                    Board.actionTable = new short[16470];
                    int ofs = 0;
                    int base = 0;
                    while (ofs < 122) {
                        for (int i = 0; i < 18; i++) {
                            // Every value is 4 bytes little-endian: bytes 34 12 00 00 give 0x1234.
                            // The cast to short keeps only the low two bytes.
                            Board.actionTable[base + i] = (short) (
                                (recordData[readOffset++] & 0xff) +
                                ((recordData[readOffset++] << 8) & 0xff00) +
                                ((recordData[readOffset++] << 16) & 0xff0000) +
                                ((recordData[readOffset++] << 24) & 0xff000000));
                        }
                        // Slot 18 counts the triples stored from slot 19. The next fixed slot is
                        // 49, so at most 10 triples (slots 19-48) fit.
                        Board.actionTable[base + 18] = (short) (
                            (recordData[readOffset++] & 0xff) +
                            ((recordData[readOffset++] << 8) & 0xff00) +
                            ((recordData[readOffset++] << 16) & 0xff0000) +
                            ((recordData[readOffset++] << 24) & 0xff000000));
                        if (Board.actionTable[base + 18] > 0) {
                            for (int i = 0; i < Board.actionTable[base + 18]; i++) {
                                for (int j = 0; j < 3; j++) {
                                    Board.actionTable[base + 19 + i * 3 + j] = (short) (
                                        (recordData[readOffset++] & 0xff) +
                                        ((recordData[readOffset++] << 8) & 0xff00) +
                                        ((recordData[readOffset++] << 16) & 0xff0000) +
                                        ((recordData[readOffset++] << 24) & 0xff000000));
                                }
                            }
                        }
                        // Slot 49 counts the 17-slot groups that start at slot 50; 50 + 5 x 17 =
                        // 135 leaves room for at most 5.
                        Board.actionTable[base + 49] = (short) (
                            (recordData[readOffset++] & 0xff) +
                            ((recordData[readOffset++] << 8) & 0xff00) +
                            ((recordData[readOffset++] << 16) & 0xff0000) +
                            ((recordData[readOffset++] << 24) & 0xff000000));
                        short count = Board.actionTable[base + 49];
                        int k = base + 50;
                        for (int i = 0; i < count; i++) {
                            Board.actionTable[k] = (short) (
                                (recordData[readOffset++] & 0xff) +
                                ((recordData[readOffset++] << 8) & 0xff00) +
                                ((recordData[readOffset++] << 16) & 0xff0000) +
                                ((recordData[readOffset++] << 24) & 0xff000000));
                            // Each group holds a value, a count n and n triples; 2 + 3 x 5 = 17,
                            // so n is at most 5.
                            Board.actionTable[k + 1] = (short) (
                                (recordData[readOffset++] & 0xff) +
                                ((recordData[readOffset++] << 8) & 0xff00) +
                                ((recordData[readOffset++] << 16) & 0xff0000) +
                                ((recordData[readOffset++] << 24) & 0xff000000));
                            if (Board.actionTable[k + 1] > 0) {
                                for (int j = 0; j < Board.actionTable[k + 1]; j++) {
                                    for (int x = 0; x < 3; x++) {
                                        Board.actionTable[k + 2 + j * 3 + x] = (short) (
                                            (recordData[readOffset++] & 0xff) +
                                            ((recordData[readOffset++] << 8) & 0xff00) +
                                            ((recordData[readOffset++] << 16) & 0xff0000) +
                                            ((recordData[readOffset++] << 24) & 0xff000000));
                                    }
                                }
                            }
                            k += 17;
                        }
                        ofs++;
                        // Moves to the next 135-slot record whatever the counts used.
                        base += 135;
                    }
                    {
                        // Skip 4×3 unused 4-byte values
                        int ofs2 = 0;
                        // Skips 4 x 3 values of 4 bytes, 48 bytes in all.
                        while (ofs2 < 4) {
                            for (int i = 0; i < 3; i++) {
                                readOffset += 4;
                            }
                            ofs2++;
                        }
                    }
                    Board.statScale = new int[51];
                    int ofs3 = 0;
                    int base3 = 0;
                    while (ofs3 < 3) {
                        for (int i = 0; i < 17; i++) {
                            Board.statScale[base3 + i] = (recordData[readOffset++] & 0xff) + ((recordData[readOffset++] << 8) & 0xff00) + ((recordData[readOffset++] << 16) & 0xff0000) + ((recordData[readOffset++] << 24) & 0xff000000);
                        }
                        ofs3++;
                        base3 += 17;
                    }
                    // 10 entries with a stride of 6: a value, a count, then up to 4 ints.
                    Board.specialTable = new int[60];
                    int ofs4 = 0;
                    int k2 = 0;
                    while (ofs4 < 10) {
                        Board.specialTable[k2] = (recordData[readOffset++] & 0xff) + ((recordData[readOffset++] << 8) & 0xff00) + ((recordData[readOffset++] << 16) & 0xff0000) + ((recordData[readOffset++] << 24) & 0xff000000);
                        int cnt = (recordData[readOffset++] & 0xff) + ((recordData[readOffset++] << 8) & 0xff00) + ((recordData[readOffset++] << 16) & 0xff0000) + ((recordData[readOffset++] << 24) & 0xff000000);
                        Board.specialTable[k2 + 1] = cnt;
                        for (int i = 0; i < cnt; i++) {
                            Board.specialTable[k2 + 2 + i] = (recordData[readOffset++] & 0xff) + ((recordData[readOffset++] << 8) & 0xff00) + ((recordData[readOffset++] << 16) & 0xff0000) + ((recordData[readOffset++] << 24) & 0xff000000);
                        }
                        ofs4++;
                        k2 += 6;
                    }
                    Board.fighterData = new int[230];
                    int k3 = 0;
                    int base2 = 0;
                    while (k3 < 10) {
                        for (int i = 0; i < 23; i++) {
                            Board.fighterData[base2 + i] = (recordData[readOffset++] & 0xff) + ((recordData[readOffset++] << 8) & 0xff00) + ((recordData[readOffset++] << 16) & 0xff0000) + ((recordData[readOffset++] << 24) & 0xff000000);
                        }
                        k3++;
                        base2 += 23;
                    }
                    recordData = null;
                }
                break;
            }
            case 2: {
                if (sprites[12] == null) {
                    // Header from page 0 of mw into sheet 12, opening and closing the store; sheet
                    // 12 is loaded only once.
                    loadPageHeader("mw", 11, FontRenderer.mwIds, 0, 12, true, true);
                    sprites[12].allocate(9);
                }
                break;
            }
            case 3: {
                if (Board.units == null) Board.units = new Unit[2];
                // Units are created once and kept; each entry to scene 53 only resets their state
                // to 0.
                if (Board.units[0] == null) Board.units[0] = new Unit(12, 7);
                Board.units[0].setState(0, true);
                if (Board.units[1] == null) Board.units[1] = new Unit(12, 8);
                Board.units[1].setState(0, true);
                break;
            }
            case 4: {
                Board.resetUnits();
                break;
            }
            default: {
                try { Thread.sleep(1L); } catch (Exception _ex) {}
                break;
            }
        }
        return advanceStep();
    }

    /**
     * Scene 70: bank 2, ci frame sets 0-15, pending fighter store and ms sheets.
     */
    private static boolean stepLoadStory() {
        // beginStep(70, 25) gives steps 0 to 25. Steps 3-18 load ci pages 0-15, and steps 22-25
        // only pass time.
        switch (stepIndex) {
            case 0: {
                FontRenderer.resetCache();
                break;
            }
            case 1: {
                FontRenderer.loadBank(2);
                break;
            }
            case 2: {
                if (MatchScreen.frameSets == null) MatchScreen.frameSets = new SpriteFrame[16];
                break;
            }
            // steps 3-18: ci pages 0-15
            case 3: {
                // Each page opens and closes the ci store itself, one page per frame.
                MatchScreen.frameSets[0] = loadSpriteFrame("ci", 16, FontRenderer.ciIds, 0, true, true);
                break;
            }
            case 4: {
                MatchScreen.frameSets[1] = loadSpriteFrame("ci", 16, FontRenderer.ciIds, 1, true, true);
                break;
            }
            case 5: {
                MatchScreen.frameSets[2] = loadSpriteFrame("ci", 16, FontRenderer.ciIds, 2, true, true);
                break;
            }
            case 6: {
                MatchScreen.frameSets[3] = loadSpriteFrame("ci", 16, FontRenderer.ciIds, 3, true, true);
                break;
            }
            case 7: {
                MatchScreen.frameSets[4] = loadSpriteFrame("ci", 16, FontRenderer.ciIds, 4, true, true);
                break;
            }
            case 8: {
                MatchScreen.frameSets[5] = loadSpriteFrame("ci", 16, FontRenderer.ciIds, 5, true, true);
                break;
            }
            case 9: {
                MatchScreen.frameSets[6] = loadSpriteFrame("ci", 16, FontRenderer.ciIds, 6, true, true);
                break;
            }
            case 10: {
                MatchScreen.frameSets[7] = loadSpriteFrame("ci", 16, FontRenderer.ciIds, 7, true, true);
                break;
            }
            case 11: {
                MatchScreen.frameSets[8] = loadSpriteFrame("ci", 16, FontRenderer.ciIds, 8, true, true);
                break;
            }
            case 12: {
                MatchScreen.frameSets[9] = loadSpriteFrame("ci", 16, FontRenderer.ciIds, 9, true, true);
                break;
            }
            case 13: {
                MatchScreen.frameSets[10] = loadSpriteFrame("ci", 16, FontRenderer.ciIds, 10, true, true);
                break;
            }
            case 14: {
                MatchScreen.frameSets[11] = loadSpriteFrame("ci", 16, FontRenderer.ciIds, 11, true, true);
                break;
            }
            case 15: {
                MatchScreen.frameSets[12] = loadSpriteFrame("ci", 16, FontRenderer.ciIds, 12, true, true);
                break;
            }
            case 16: {
                MatchScreen.frameSets[13] = loadSpriteFrame("ci", 16, FontRenderer.ciIds, 13, true, true);
                break;
            }
            case 17: {
                MatchScreen.frameSets[14] = loadSpriteFrame("ci", 16, FontRenderer.ciIds, 14, true, true);
                break;
            }
            case 18: {
                MatchScreen.frameSets[15] = loadSpriteFrame("ci", 16, FontRenderer.ciIds, 15, true, true);
                break;
            }
            case 19: {
                if (MatchScreen.finished) {
                    // A finished match stores its fighter before the sheets are swapped in the
                    // steps after it.
                    Board.storeFighter(Board.savedFighter);
                    applySavedFighter(Board.savedFighter);
                    MatchScreen.finished = false;
                }
                break;
            }
            case 20: {
                releaseSprites9();
                break;
            }
            case 21: {
                loadMenuSheets();
                break;
            }
            default: {
                try { Thread.sleep(1L); } catch (Exception _ex) {}
                break;
            }
        }
        return advanceStep();
    }

    /**
     * Scene 54: releases frame sets, loads the intro pages and the intros
     * sprite sheet, stores a pending fighter and loads the mw layer of unit 1.
     */
    private static boolean stepIntro() {
        switch (stepIndex) {
            case 0: {
                FontRenderer.resetCache();
                FontRenderer.flush();
                MatchScreen.frameSets = null;
                FontRenderer.clearPalette();
                break;
            }
            case 1: {
                if (MatchScreen.tileSets == null) MatchScreen.tileSets = new SpriteFrame[5];
                break;
            }
            case 2: {
                // The store is opened for the first of the five introi pages and closed after the
                // fifth, so all five are read in one open.
                for (int i = 0; i < 5; i++) {
                    MatchScreen.tileSets[i] = loadSpriteFrame("introi", 5, FontRenderer.introiIds, i, i == 0, i == 4);
                }
                // intros page 0 is the header and page 1 the frame, both into sheet 11.
                loadSprite("intros", 2, FontRenderer.introsIds, 0, 11, true, true);
                break;
            }
            case 3: {
                if (MatchScreen.finished) {
                    Board.storeFighter(Board.savedFighter);
                    MatchScreen.finished = false;
                }
                break;
            }
            case 4: {
                // Needs Board.units[1], which scene 53 creates. The looks are chosen here, before
                // the versus screen, which draws both units; scene 60 loads the same looks.
                Board.chooseLooks();
                Board.units[1].loadImage("mw", FontRenderer.mwIds, Board.opponentLook);
                Board.units[0].loadImage("mw", FontRenderer.mwIds, Board.playerLook);
                break;
            }
            case 5: {
                MatchScreen.applyMode();
                break;
            }
            default: {
                try { Thread.sleep(1L); } catch (Exception _ex) {}
                break;
            }
        }
        return advanceStep();
    }

    /**
     * Scene 60: sets up the match — ws sprite sheets and layers, level, rs sprite
     * sheets, message boxes, tile map, AI tables and unit start values.
     */
    private static boolean stepLoadFight() {
        // beginStep(60, 30) gives steps 0 to 30, one per frame.
        switch (stepIndex) {
            case 0: {
                FontRenderer.resetCache();
                MatchScreen.tileSets = null;
                sprites[11] = null;
                Board.clearBoard();
                releaseSprites4And5();
                break;
            }
            case 1: {
                // Sheet 9 keeps its header across matches; releaseSprites9 only drops its images.
                if (sprites[9] == null) {
                    loadPageHeader("ws", 13, FontRenderer.wsIds, 0, 9, true, true);
                    sprites[9].allocate(2);
                }
                break;
            }
            case 2: {
                // The units are rebuilt on sheet 9 every time, replacing the scene-53 units built
                // on sheet 12.
                Board.units[0] = new Unit(9, 0);
                Board.units[0].setState(4, true);
                Board.units[1] = new Unit(9, 1);
                Board.units[1].setState(4, true);
                break;
            }
            // steps 3-9: loadPlayerLayer(0-6) -> units[0]
            // steps 10-16: loadOpponentLayer(0-6) -> units[1]
            case 17: {
                if (!MatchScreen.fightSetUp) {
                    int level = MatchScreen.levelNumber;
                    if (MatchScreen.playing) {
                        // Rounds the level down to a multiple of 15 and adds storyWins: levelNumber
                        // 37 with storyWins 4 gives 34.
                        level = (MatchScreen.levelNumber / 15) * 15 + MatchScreen.storyWins;
                    }
                    MatchScreen.setupLevel(level);
                }
                break;
            }
            case 18: {
                // The rs store opened here stays open through steps 19-21 and is closed by step
                // 21. Nothing between them may switch stores.
                loadSprite("rs", 6, FontRenderer.rsIds, 0, 6, true, false);
                break;
            }
            case 19: {
                loadSprite("rs", 6, FontRenderer.rsIds, 2, 7, false, false);
                break;
            }
            case 20: {
                MatchScreen.messageBox = new PieceBox(7);
                MatchScreen.messageBox.start(0, true);
                break;
            }
            case 21: {
                loadSprite("rs", 6, FontRenderer.rsIds, 4, 8, false, true);
                break;
            }
            case 22: {
                MatchScreen.promptBox = new PieceBox(6);
                MatchScreen.promptBox.start(0, true);
                MatchScreen.promptBox.visible = false;
                break;
            }
            case 23: {
                if (MatchScreen.difficulty == 2) {
                    // The cursor sheet is loaded only at difficulty 2, opening and closing the ws
                    // store for it.
                    loadSpriteEx("ws", 13, FontRenderer.wsIds, 11, 10, true, true, true);
                    MatchScreen.cursor = new Unit(10, 0);
                }
                break;
            }
            case 24: {
                if (Board.tileMap == null) {
                    RecordStore.openStore("wb", FontRenderer.wbIds);
                    byte[] data = RecordStore.readBytes(3);
                    RecordStore.closeStore();
                    int ofs = 0;
                    ofs++;
                    // Record 3 of wb holds a tile count, then for each tile a row count and two
                    // bytes per row.
                    Board.tileCount = data[0];
                    Board.tileMap = new short[Board.tileCount][][];
                    Board.tileRows = new byte[Board.tileCount];
                    for (int i = 0; i < Board.tileCount; i++) {
                        Board.tileRows[i] = data[ofs++];
                        Board.tileMap[i] = new short[Board.tileRows[i]][];
                        for (int j = 0; j < Board.tileRows[i]; j++) {
                            Board.tileMap[i][j] = new short[3];
                            // The first byte is taken unsigned into [0]. The second byte gives [1]
                            // from its upper bits and [2] from bit 0: 0x07 gives 3 and 1.
                            Board.tileMap[i][j][0] = (short)(data[ofs++] & 0xFF);
                            Board.tileMap[i][j][1] = (short)((data[ofs] >> 1) & 0xFF);
                            Board.tileMap[i][j][2] = (short)(data[ofs++] & 1);
                        }
                    }
                    Board.tileFlagA = new byte[3];
                    Board.tileFlagB = new byte[3];
                    if (Board.tileFlagA != null) {
                        for (int i = 0; i < 3; i++) Board.tileFlagA[i] = (byte)0xff;
                    }
                    if (Board.tileFlagB != null) {
                        for (int i = 0; i < 3; i++) Board.tileFlagB[i] = 0;
                    }
                }
                break;
            }
            case 25: {
                // The Ai tables are built only while Ai.ready is false; this block sets it.
                if (!Ai.tablesLoaded) {
                    Ai.stopAi();
                    RecordStore.openStore("lb", FontRenderer.lbIds);
                    byte[] data = RecordStore.readBytes(0);
                    Ai.resetAi();
                    Ai.listStartsSize = 82;
                    Ai.listStarts = new int[Ai.listStartsSize];
                    // Two contiguous byte ranges of the lb record: 325 bytes from offset 4, then
                    // 4770 bytes from 4 + 325 = 329.
                    MatchScreen.packBytes(data, 4, 325, Ai.listStarts, Ai.listStartsSize);
                    Ai.ruleWordsSize = 1193;
                    Ai.ruleWords = new int[Ai.ruleWordsSize];
                    MatchScreen.packBytes(data, 329, 4770, Ai.ruleWords, Ai.ruleWordsSize);
                    Ai.groupPicks = new int[11];
                    Ai.groupDamageDealt = new int[11];
                    Ai.groupDamageTaken = new int[11];
                    Ai.groupBonus = new int[11];
                    Ai.historyNext = 0;
                    Ai.historyCount = 0;
                    Ai.lastGroup = new int[1];
                    Ai.lastDecision = 0;
                    Ai.historySize = 10;
                    // Two ints per history entry: 2 x 10 = 20.
                    Ai.history = new int[2 * Ai.historySize];
                    Ai.healthAtDecision = new int[2];
                    Ai.notFarBehind = new int[2];
                    for (int i = 0; i < 2; i++) {
                        Ai.resetHealthMark(i);
                        Ai.notFarBehind[i] = -1;
                    }
                    Ai.values = new int[89];
                    for (int i = 0; i < 89; i++) Ai.values[i] = 0;
                    Ai.tablesLoaded = true;
                    Ai.values[54] = 0;   // [0x36]
                    Ai.values[55] = 5;   // [0x37]
                    Ai.values[56] = 2;   // [0x38]
                    Ai.values[57] = 7;   // [0x39]
                    Ai.values[58] = 3;   // [0x3a]
                    Ai.values[59] = 8;   // [0x3b]
                    Ai.values[60] = 4;   // [0x3c]
                    Ai.values[61] = 9;   // [0x3d]
                    Ai.values[62] = 10;  // [0x3e]
                    Ai.values[67] = 15;  // [0x43]
                    Ai.values[63] = 11;  // [0x3f]
                    Ai.values[64] = 12;  // [0x40]
                    Ai.values[65] = 13;  // [0x41]
                    Ai.values[66] = 14;  // [0x42]
                    Ai.values[68] = 400; // [0x44]
                    Ai.values[69] = 400; // [0x45]
                    Ai.values[70] = 36;  // [0x46]
                    Ai.values[73] = 400; // [0x49]
                    Ai.values[75] = 2500; // [0x4b]
                    Ai.values[76] = 900;
                    Ai.values[77] = 400;
                    Ai.values[78] = 400;
                    Ai.values[80] = 400;
                    Ai.values[81] = 400;
                    Ai.values[82] = 400;
                    Ai.values[83] = 400;
                    Ai.values[84] = 400;
                    Ai.values[85] = 1600;
                    Ai.values[88] = 400;
                    Ai.values[86] = 12544;
                    Ai.values[72] = 100;
                    Ai.notFarBehind[0] = 1;
                    Ai.notFarBehind[1] = 1;
                    RecordStore.closeStore();
                }
                break;
            }
            case 26: {
                if (!MatchScreen.fightSetUp) {
                    // Steps 17 and 26 set up only while fightSetUp is false. It is set below, so a
                    // later scene-60 load keeps the current level and placement unless it is
                    // cleared.
                    Board.setAction(0, 3);
                    Board.setAction(1, 3);
                }
                if (!MatchScreen.fightSetUp) {
                    Board.units[0].lane = 0;
                    Board.units[1].lane = 2;
                    Board.setAttr(0, 31, 4096);
                    Board.setAttr(1, 31, -4096);
                }
                MatchScreen.fightSetUp = true;
                break;
            }
            case 27: {
                break;
            }
            case 28: case 29: {
                // Steps 28 and 29 each call restartRound, so it runs twice.
                MatchScreen.restartRound();
                break;
            }
            default: {
                // Steps 3-9 load ws layers 0-6 of unit 0 and steps 10-16 those of unit 1, one
                // layer per frame; step 30 only passes time.
                if (stepIndex >= 3 && stepIndex < 10) {
                    loadPlayerLayer(stepIndex - 3);
                } else if (stepIndex >= 10 && stepIndex < 17) {
                    loadOpponentLayer(stepIndex - 10);
                } else {
                    try { Thread.sleep(1L); } catch (Exception _ex) {}
                }
                break;
            }
        }
        return advanceStep();
    }

    /**
     * Scene 61: resets HUD flags, releases ms sheets 4 and 5 and reloads the
     * ws layers of both units.
     */
    private static boolean stepReloadFight() {
        // beginStep(61, 16) gives steps 0 to 16. Unlike scene 60, this keeps sheet 9 and the units
        // from an earlier scene-60 load and only reloads their ws layers.
        switch (stepIndex) {
            case 0: {
                HudRenderer.itemsInPlace = false;
                HudRenderer.actionStarted = false;
                break;
            }
            case 1: {
                releaseSprites4And5();
                break;
            }
            default: {
                if (stepIndex >= 2 && stepIndex < 9) {
                    loadPlayerLayer(stepIndex - 2);
                } else if (stepIndex >= 9 && stepIndex < 16) {
                    loadOpponentLayer(stepIndex - 9);
                } else {
                    try { Thread.sleep(1L); } catch (Exception _ex) {}
                }
                break;
            }
        }
        return advanceStep();
    }

    /**
     * Begin a multi-step loading sequence for the given scene sceneId.
     * Sets stepIndex = 0 and stepCount = totalSteps.
     */
    private static void beginStep(int sceneId, int totalSteps) {
        stepIndex = 0;
        stepCount = totalSteps;
        // When called from a transition, sceneId already equals the argument, so setScene does
        // nothing there.
        setScene(sceneId);
    }

    /** Loads a sprite sheet: the header page, then the frame page that follows it. */
    private static void loadSprite(String resourceName, int pageCount, int[] recordIds,
                                   int pageStart, int targetSlotId, boolean needsOpen, boolean needsClose) {
        loadSpriteEx(resourceName, pageCount, recordIds, pageStart, targetSlotId, needsOpen, needsClose, false);
    }

    private static void loadSpriteEx(String resourceName, int pageCount, int[] recordIds,
                                   int pageStart, int targetSlotId, boolean needsOpen, boolean needsClose,
                                   boolean isWsGame) {
        // The header is read without closing, so the frame page that follows can be read from the
        // same open store. The header must come first because it creates the sheet that loadPage
        // fills.
        loadPageHeader(resourceName, pageCount, recordIds, pageStart, targetSlotId, needsOpen, false);
        loadPage(resourceName, pageCount, recordIds, pageStart + 1, targetSlotId, false, needsClose, isWsGame);
    }

    /**
     * Creates a new sprite sheet in the given slot and reads its header tables
     * from the given page.
     */
    static void loadPageHeader(String storeName, int pageCount, int[] ids,
                               int pageOffset, int targetSlotId,
                               boolean needsOpen, boolean needsClose) {
        if (needsOpen) {
            RecordStore.openStore(storeName, ids);
        }
        RecordStore.seek(pageOffset);
        sprites[targetSlotId] = new SpriteSheet();
        SpriteSheet sheet = sprites[targetSlotId];
        sheet.moduleY = null;
        sheet.moduleX = null;
        sheet.moduleWidths = null;
        sheet.moduleHeights = null;
        sheet.frameWidths = null;
        sheet.frameHeights = null;
        sheet.frameLefts = null;
        sheet.frameTops = null;
        sheet.partModule = null;
        sheet.partWideX = null;
        sheet.partX = null;
        sheet.partY = null;
        sheet.partTransform = null;
        sheet.animationLengths = null;
        sheet.stepFrame = null;
        sheet.stepX = null;
        sheet.stepY = null;
        sheet.stepDuration = null;
        sheet.stepTransform = null;
        sheet.frameParts = null;

        // The flags decide which fields follow and how wide they are, so the read order below is
        // the record format and cannot be rearranged.
        sheet.formatFlags = RecordStore.readInt();

        // moduleCount: readShort if bit 2, else readVarInt
        if ((sheet.formatFlags & 4) == 0) {
            // Bit 2 also selects the width of the moduleMaps entries read at the end.
            sheet.moduleCount = RecordStore.readVarInt();
        } else {
            sheet.moduleCount = RecordStore.readShort();
        }

        // Allocate per-entry arrays
        sheet.moduleY = new byte[sheet.moduleCount];
        sheet.moduleX = new short[sheet.moduleCount];
        sheet.moduleWidths = new byte[sheet.moduleCount];
        sheet.moduleHeights = new byte[sheet.moduleCount];

        // moduleY[i], unless bit 0
        for (int i = 0; i < sheet.moduleCount; i++) {
            if ((sheet.formatFlags & 1) == 0) {
                // With bit 0 set nothing is read and moduleY stays all 0. Bits 8 and 9 do the same
                // for moduleWidths and moduleHeights.
                sheet.moduleY[i] = (byte) RecordStore.readVarInt();
            }
        }
        // moduleX[i]: readShort if bit 1, else readVarInt
        for (int i = 0; i < sheet.moduleCount; i++) {
            if ((sheet.formatFlags & 2) == 0) {
                // Varint values are narrowed to byte here, so without bit 1 the entries range from
                // -128 to 127.
                sheet.moduleX[i] = (byte) RecordStore.readVarInt();
            } else {
                sheet.moduleX[i] = RecordStore.readShort();
            }
        }
        // moduleWidths[i], unless bit 8
        for (int i = 0; i < sheet.moduleCount; i++) {
            if ((sheet.formatFlags & 0x100) == 0) {
                sheet.moduleWidths[i] = (byte) RecordStore.readVarInt();
            }
        }
        // moduleHeights[i], unless bit 9
        for (int i = 0; i < sheet.moduleCount; i++) {
            if ((sheet.formatFlags & 0x200) == 0) {
                sheet.moduleHeights[i] = (byte) RecordStore.readVarInt();
            }
        }

        // frame count: readShort if bit 3, else readVarInt
        if ((sheet.formatFlags & 8) == 0) {
            sheet.frameCount = RecordStore.readVarInt();
        } else {
            sheet.frameCount = RecordStore.readShort();
        }

        sheet.frameLefts = new byte[sheet.frameCount];
        sheet.frameTops = new byte[sheet.frameCount];
        sheet.frameWidths = new short[sheet.frameCount];
        sheet.frameHeights = new byte[sheet.frameCount];
        sheet.frameParts = new short[sheet.frameCount];

        // if (flags & 0x80): frame widths and heights
        if ((sheet.formatFlags & 0x80) != 0) {
            // Without bit 7, widths and heights are not stored and stay 0. Bit 10 selects short
            // widths, and bit 11 leaves the heights at 0.
            for (int i = 0; i < sheet.frameCount; i++) {
                if ((sheet.formatFlags & 0x400) == 0) {
                    sheet.frameWidths[i] = (byte) RecordStore.readVarInt();
                } else {
                    sheet.frameWidths[i] = RecordStore.readShort();
                }
            }
            for (int i = 0; i < sheet.frameCount; i++) {
                if ((sheet.formatFlags & 0x800) == 0) {
                    sheet.frameHeights[i] = (byte) RecordStore.readVarInt();
                }
            }
        }

        // raw-byte reads: frameLefts, frameTops for every frame
        for (int i = 0; i < sheet.frameCount; i++) sheet.frameLefts[i] = RecordStore.readByte();
        for (int i = 0; i < sheet.frameCount; i++) sheet.frameTops[i] = RecordStore.readByte();

        // frameParts holds per-frame entry counts; frameFirstPart their start offsets
        int totalParts = 0;
        sheet.frameFirstPart = new short[sheet.frameCount];
        // frameFirstPart is a running start offset over the low byte of each count: counts 3,
        // 0x0105, 2 give offsets 0, 3, 8 and a total of 10.
        for (int i = 0; i < sheet.frameCount; i++) {
            sheet.frameParts[i] = RecordStore.readShort();
            sheet.frameFirstPart[i] = (short) totalParts;
            totalParts += sheet.frameParts[i] & 0xFF;
        }

        // partModule + partX/partWideX: allocated for totalParts entries
        sheet.partModule = new short[totalParts];
        // Bit 14 selects 16-bit partWideX instead of partX; only one of the two is allocated.
        if ((sheet.formatFlags & 0x4000) == 0) {
            sheet.partX = new byte[totalParts];
        } else {
            sheet.partWideX = new short[totalParts];
        }
        sheet.partY = new byte[totalParts];
        sheet.partTransform = new byte[totalParts];

        // if (flags & 0x40): read raw partTransform[k]
        if ((sheet.formatFlags & 0x40) != 0) {
            // Bit 6 governs both partTransform here and stepTransform further down.
            for (int k = 0; k < totalParts; k++)
                sheet.partTransform[k] = RecordStore.readByte();
        }

        // Read partModule[k] for each entry
        for (int k = 0; k < totalParts; k++)
            sheet.partModule[k] = RecordStore.readShort();
        // Read partX[k]/partWideX[k] for each entry
        for (int k = 0; k < totalParts; k++) {
            if ((sheet.formatFlags & 0x4000) == 0) {
                sheet.partX[k] = (byte) RecordStore.readVarInt();
            } else {
                sheet.partWideX[k] = RecordStore.readShort();
            }
        }
        // Read partY[k] for each entry
        for (int k = 0; k < totalParts; k++)
            sheet.partY[k] = (byte) RecordStore.readVarInt();

        // animationLengths count: readShort if bit 4, else readVarInt
        if ((sheet.formatFlags & 0x10) == 0) {
            sheet.animationCount = RecordStore.readVarInt();
        } else {
            sheet.animationCount = RecordStore.readShort();
        }

        // animationLengths holds entry counts; animationFirstStep their start offsets
        int totalAnimationSteps = 0;
        sheet.animationLengths = new byte[sheet.animationCount];
        sheet.animationFirstStep = new short[sheet.animationCount];
        for (int j = 0; j < sheet.animationCount; j++) {
            sheet.animationLengths[j] = RecordStore.readByte();
            sheet.animationFirstStep[j] = (short) totalAnimationSteps;
            // Counts are unsigned: a byte of 0xFF counts 255 entries.
            totalAnimationSteps += sheet.animationLengths[j] & 0xFF;
        }

        // With no entries these arrays stay null. The loops below then run zero times.
        if (totalAnimationSteps > 0) {
            sheet.stepX = new short[totalAnimationSteps];
            sheet.stepY = new short[totalAnimationSteps];
            sheet.stepDuration = new byte[totalAnimationSteps];
            sheet.stepTransform = new byte[totalAnimationSteps];
            sheet.stepFrame = new short[totalAnimationSteps];
        }

        // stepFrame[m] = readVarInt() if bit3==0, else readShort()
        for (int m = 0; m < totalAnimationSteps; m++) {
            // Bit 3 selects shorts here, as it does for frameCount.
            if ((sheet.formatFlags & 8) == 0)
                sheet.stepFrame[m] = RecordStore.readVarInt();
            else
                sheet.stepFrame[m] = RecordStore.readShort();
        }

        // stepDuration[m] = raw readByte, then 0xFF → 0
        for (int m = 0; m < totalAnimationSteps; m++) {
            sheet.stepDuration[m] = RecordStore.readByte();
            if ((sheet.stepDuration[m] & 0xFF) == 0xFF)
                sheet.stepDuration[m] = 0;
        }

        // if (flags & 0x20): stepX and stepY
        if ((sheet.formatFlags & 0x20) != 0) {
            for (int m = 0; m < totalAnimationSteps; m++) {
                if ((sheet.formatFlags & 0x1000) == 0) {
                    sheet.stepX[m] = RecordStore.readByte();
                } else {
                    sheet.stepX[m] = RecordStore.readShort();
                }
            }
            for (int m = 0; m < totalAnimationSteps; m++) {
                if ((sheet.formatFlags & 0x2000) == 0) {
                    sheet.stepY[m] = RecordStore.readByte();
                } else {
                    sheet.stepY[m] = RecordStore.readShort();
                }
            }
        }

        // if (flags & 0x40): stepTransform
        if ((sheet.formatFlags & 0x40) != 0) {
            for (int m = 0; m < totalAnimationSteps; m++)
                sheet.stepTransform[m] = RecordStore.readByte();
        }

        // lastMap + tables
        sheet.lastMap = RecordStore.readByte();
        // lastMap is a signed byte. moduleMaps gets lastMap + 1 rows: row 0 is the identity
        // 0..count-1, and rows 1..lastMap come from the record.
        sheet.moduleMaps = new short[sheet.lastMap + 1][sheet.moduleCount];

        // moduleMaps[0]: sequential indices
        for (int i = 0; i < sheet.moduleCount; i++) sheet.moduleMaps[0][i] = (short) i;

        // moduleMaps[1..lastMap]
        for (int a = 1; a <= sheet.lastMap; a++) {
            for (int b = 0; b < sheet.moduleCount; b++) {
                if ((sheet.formatFlags & 4) == 0)
                    sheet.moduleMaps[a][b] = RecordStore.readVarInt();
                else
                    sheet.moduleMaps[a][b] = RecordStore.readShort();
            }
        }

        // The store is left open when needsClose is false, so a following loadPage can read the
        // next page.
        if (needsClose) {
            RecordStore.closeStore();
        }
    }

    /**
     * Reads one frame page into the next image slot of the sprite sheet in the
     * given slot, allocating one image slot first if none exist.
     */
    static void loadPage(String resourceName, int pageCount, int[] recordIds,
                         int pageIndex, int targetSlotId,
                         boolean needsOpen, boolean needsClose, boolean isWsGame) {
        if (needsOpen) {
            RecordStore.openStore(resourceName, recordIds);
        }
        RecordStore.seek(pageIndex);
        SpriteSheet sheet = sprites[targetSlotId];
        // Ensure one image slot is available
        if (sheet.images == null) sheet.allocate(1);
        // Writes into images[nextImage]. This method does not advance nextImage, so a second call
        // for the same sheet writes the same slot unless something else moves it.
        int imageIndex = sheet.nextImage;
        sheet.images[imageIndex] = null;
        sheet.images[imageIndex] = new SpriteFrame();
        sheet.images[imageIndex].loadData(true, false);
        if (needsClose) RecordStore.closeStore();
    }

    /** loadSpriteFrame: reads a single frame page and returns it. */
    private static SpriteFrame loadSpriteFrame(String resourceName, int pageCount, int[] recordIds,
                                      int pageIndex, boolean needsOpen, boolean needsClose) {
        if (needsOpen) {
            RecordStore.openStore(resourceName, recordIds);
        }
        RecordStore.seek(pageIndex);
        // Same page read as loadPage, but the frame is returned instead of stored in a sheet.
        SpriteFrame obj = new SpriteFrame();
        obj.loadData(true, false);
        if (needsClose) RecordStore.closeStore();
        return obj;
    }

    /**
     * unloadAll: releases the match screen resources and the tile map.
     */
    static void unloadAll() {
        MatchScreen.laneLocked = null;
        MatchScreen.thresholds = null;
        MatchScreen.cursor = null;
        MatchScreen.promptBox = null;
        MatchScreen.messageBox = null;
        // tileMap rows are dropped only when tileRows is set.
        if (Board.tileRows != null) {
            for (int i = 0; i < Board.tileCount; i++) Board.tileMap[i] = null;
            Board.tileMap = null;
        }
        Board.tileRows = null;
        Board.tileFlagA = null;
        Board.tileFlagB = null;
        System.gc();
    }
}
