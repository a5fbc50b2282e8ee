import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * Texts in the system font, typed names, saved slots (MIDP record stores), the pause screen and
 * the sound banks. All static.
 */
public final class FontRenderer {
    /** Store page -> record number tables: identity over each store's record count. */
    public static final int[] msIds = ids(12), wsIds = ids(13), mwIds = ids(11), rsIds = ids(6),
            ciIds = ids(16), introiIds = ids(5), introsIds = ids(2), wbIds = ids(4), lbIds = ids(1);

    private static int[] ids(int count) {
        int[] r = new int[count];
        for (int i = 0; i < count; i++) r[i] = i;
        return r;
    }

    // ── Texts and fonts ─────────────────────────────────────────────────────────

    /** Texts by id, from the resource "text". */
    private static String[] texts = new String[0];
    /** Wrap cache: lines of text id at the width wrapWidth[id], for the current font. */
    private static String[][] wrapped = new String[0][];
    private static int[] wrapWidth;
    /** true once the texts are loaded and may be drawn (loading line, pause screen). */
    public static boolean textsLoaded;
    /** Pixel height of one line of the selected font. */
    public static int lineHeight;
    /** Line height of the default font, set by prepare; Input copies it to HudRenderer. */
    public static int defaultLineHeight;
    private static Font font, titleFont, current;
    /** Width that never wraps. */
    private static final int NO_WRAP = 0x7fff;

    /** Reads the text resource: one `id<TAB>text` per line, a literal \n is a line break. */
    public static void loadStrings() {
        try {
            String all = new String(readAll("text"), "UTF-8");
            String[] t = new String[64];
            int pos = 0, n = all.length();
            while (pos < n) {
                int end = all.indexOf('\n', pos);
                if (end < 0) end = n;
                int tab = all.indexOf('\t', pos);
                if (tab > pos && tab < end) {
                    try {
                        int id = Integer.parseInt(all.substring(pos, tab).trim());
                        if (id >= t.length) {
                            String[] grown = new String[Math.max(id + 1, t.length * 2)];
                            System.arraycopy(t, 0, grown, 0, t.length);
                            t = grown;
                        }
                        t[id] = unescape(all.substring(tab + 1, end));
                    } catch (NumberFormatException _ex) {}
                }
                pos = end + 1;
            }
            texts = t;
            wrapped = new String[t.length][];
            wrapWidth = new int[t.length];
            textsLoaded = true;
        } catch (Exception _ex) {}
    }

    private static String unescape(String s) {
        if (s.endsWith("\r")) s = s.substring(0, s.length() - 1);
        StringBuffer b = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\' && i + 1 < s.length() && s.charAt(i + 1) == 'n') {
                b.append('\n');
                i++;
            } else {
                b.append(c);
            }
        }
        return b.toString();
    }

    /** The text of id, or "" when there is none. */
    public static String getText(int id) {
        return id >= 0 && id < texts.length && texts[id] != null ? texts[id] : "";
    }

    public static void loadFonts() {
        font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        titleFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    }

    public static void selectDefaultFont() {
        if (font == null) loadFonts();
        select(font);
    }

    private static void select(Font f) {
        if (f != current) {
            current = f;
            resetCache();
        }
        lineHeight = f.getHeight();
    }

    /** Selects the default font for the loading screens and publishes its line height. */
    public static void prepare() {
        selectDefaultFont();
        defaultLineHeight = lineHeight;
    }

    /** Drops the wrap cache. */
    public static void resetCache() {
        for (int i = 0; i < wrapped.length; i++) wrapped[i] = null;
    }

    /** Back to the default font with a fresh wrap cache. */
    public static void resetTextState() {
        resetCache();
        selectDefaultFont();
    }

    /** The lines of text id wrapped by words to width pixels (and at every \n). */
    private static String[] lines(int id, int width) {
        if (current == null) selectDefaultFont();
        boolean cached = id >= 0 && id < wrapped.length;
        if (cached && wrapped[id] != null && wrapWidth[id] == width) return wrapped[id];
        String s = getText(id);
        Vector v = new Vector();
        int start = 0, n = s.length();
        do {
            int nl = s.indexOf('\n', start);
            if (nl < 0) nl = n;
            int ls = start;
            do {
                int end = ls, brk = -1, w = 0;
                while (end < nl) {
                    char c = s.charAt(end);
                    if (c == ' ') brk = end;
                    if ((w += current.charWidth(c)) > width) break;
                    end++;
                }
                if (end < nl && brk > ls) {
                    end = brk;          // break at the last space that fits
                } else if (end == ls && end < nl) {
                    end++;              // one character wider than the box
                }
                v.addElement(s.substring(ls, end));
                ls = end;
                while (ls < nl && s.charAt(ls) == ' ') ls++;
            } while (ls < nl);
            start = nl + 1;
        } while (start <= n);
        String[] r = new String[v.size()];
        v.copyInto(r);
        if (cached) {
            wrapped[id] = r;
            wrapWidth[id] = width;
        }
        return r;
    }

    public static int lineCount(int id, int width) {
        return lines(id, width).length;
    }

    /** Width of the widest line of text id. */
    public static int textWidth(int id) {
        String[] ls = lines(id, NO_WRAP);
        int w = 0;
        for (int i = 0; i < ls.length; i++) w = Math.max(w, current.stringWidth(ls[i]));
        return w;
    }

    public static void drawText(Graphics g, int id, int x, int y, int anchor) {
        block(g, lines(id, NO_WRAP), x, y, 0, 0, anchor, 0);
    }

    /** Text id on a dark box, anchored at the point (x, y). */
    public static void drawBox(Graphics g, int id, int x, int y, int anchor) {
        block(g, lines(id, NO_WRAP), x, y, 0, 0, anchor, 2);
    }

    /** Text id wrapped to w on a dark panel just its size, placed in the box by anchor. */
    public static void drawPanel(Graphics g, int id, int x, int y, int w, int h, int style, int anchor) {
        block(g, lines(id, w), x, y, w, h, anchor, style | 2);
    }

    /** Text id wrapped to w, placed in the box by anchor and clipped to it. */
    public static void drawTextBox(Graphics g, int id, int x, int y, int w, int h, int anchor, int style) {
        String[] ls = lines(id, w);
        int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
        g.clipRect(x, y, w, h);
        block(g, ls, x, y, w, h, anchor, style);
        g.setClip(cx, cy, cw, ch);
    }

    /**
     * Draws lines in white, the block placed in the box (x, y, w, h) by the MIDP anchor bits (a
     * box of 0 x 0 anchors at a point; 0 = top left) and each line aligned the same way.
     * style bit 1: black shadow; bit 2: black panel behind the block.
     */
    private static void block(Graphics g, String[] ls, int x, int y, int w, int h, int anchor, int style) {
        if (current == null) selectDefaultFont();
        int bw = 0;
        for (int i = 0; i < ls.length; i++) bw = Math.max(bw, current.stringWidth(ls[i]));
        int bh = ls.length * lineHeight;
        if ((anchor & Graphics.HCENTER) != 0) {
            x += (w - bw) / 2;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x += w - bw;
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y += (h - bh) / 2;
        } else if ((anchor & (Graphics.BOTTOM | Graphics.BASELINE)) != 0) {
            y += h - bh;
        }
        if ((style & 2) != 0) {
            g.setColor(0);
            g.fillRect(x - 2, y - 1, bw + 4, bh + 2);
        }
        g.setFont(current);
        for (int i = 0; i < ls.length; i++, y += lineHeight) {
            int lx = x;
            if ((anchor & Graphics.HCENTER) != 0) {
                lx += (bw - current.stringWidth(ls[i])) / 2;
            } else if ((anchor & Graphics.RIGHT) != 0) {
                lx += bw - current.stringWidth(ls[i]);
            }
            if ((style & 1) != 0) {
                g.setColor(0);
                g.drawString(ls[i], lx + 1, y + 1, Graphics.TOP | Graphics.LEFT);
            }
            g.setColor(0xFFFFFF);
            g.drawString(ls[i], lx, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    // ── Typed names: a glyph is the character code, control characters become '?' ──

    public static short[] toGlyphs(String s) {
        short[] r = new short[s == null ? 0 : s.length()];
        for (int i = 0; i < r.length; i++) {
            char c = s.charAt(i);
            r[i] = (short) (c < ' ' ? '?' : c);
        }
        return r;
    }

    private static String glyphString(short[] glyphs) {
        char[] c = new char[glyphs.length];
        for (int i = 0; i < c.length; i++) c[i] = (char) glyphs[i];
        return new String(c);
    }

    public static int glyphsWidth(String s) {
        if (current == null) selectDefaultFont();
        return current.stringWidth(glyphString(toGlyphs(s)));
    }

    public static void drawGlyphs(Graphics g, short[] glyphs, int x, int y, int anchor) {
        block(g, new String[] {glyphString(glyphs)}, x, y, 0, 0, anchor, 0);
    }

    // ── Loaders with nothing to load here: the sprites are Input's, the text uses the system font ──

    public static void loadTiles() {}
    public static void loadBackdrop() {}
    public static void loadHud() {}
    public static void loadIcons() {}
    public static void loadSplash() {}
    public static void clearPalette() {}

    // ── Saved slots: MIDP record store "slot<n>", its record 1 holds the slot ───

    public static void writeSlot(int slot, ByteArrayOutputStream data) {
        javax.microedition.rms.RecordStore rs = null;
        try {
            rs = javax.microedition.rms.RecordStore.openRecordStore("slot" + slot, true);
            byte[] b = data.toByteArray();
            if (rs.getNumRecords() == 0) {
                rs.addRecord(b, 0, b.length);
            } else {
                rs.setRecord(1, b, 0, b.length);
            }
        } catch (Exception _ex) {
        } finally {
            close(rs);
        }
    }

    /** The saved bytes of slot, or null when nothing is saved there. */
    public static ByteArrayInputStream readSlot(int slot) {
        javax.microedition.rms.RecordStore rs = null;
        try {
            rs = javax.microedition.rms.RecordStore.openRecordStore("slot" + slot, false);
            byte[] b = rs.getNumRecords() == 0 ? null : rs.getRecord(1);
            return b == null ? null : new ByteArrayInputStream(b);
        } catch (Exception _ex) {
            return null;    // no such store yet
        } finally {
            close(rs);
        }
    }

    private static void close(javax.microedition.rms.RecordStore rs) {
        try {
            if (rs != null) rs.closeRecordStore();
        } catch (Exception _ex) {}
    }

    // ── Pause screen ────────────────────────────────────────────────────────────

    /** 0 = no pause screen, 1 = the pause screen is shown. */
    public static int screenMode;

    /** Opened by Input.pauseGame: shows the pause screen and stops the tune. */
    public static void showPause() {
        screenMode = 1;
        stopTune();
    }

    /** "Paused" in the middle, the blinking "press 5" prompt at the bottom. */
    public static void paintPause(Graphics g) {
        g.setClip(0, 0, 176, 204);
        g.setColor(0);
        g.fillRect(0, 0, 176, 204);
        selectDefaultFont();
        select(titleFont);
        block(g, lines(600, 172), 2, 0, 172, 204, Graphics.HCENTER | Graphics.VCENTER, 1);
        selectDefaultFont();
        if ((System.currentTimeMillis() & 512) == 0) {
            drawPanel(g, 601, 1, 0, 174, 203, 1, Graphics.HCENTER | Graphics.BOTTOM);
        }
    }

    /** The paused game without the pause screen mode shows the same screen. */
    public static void paintMenu(Graphics g) {
        paintPause(g);
    }

    /**
     * Runs when the pause screen is up but the pause bit is already cleared: a release of 5
     * closes it, as Input.keyReleased does while paused.
     */
    public static void updatePause() {
        if (Input.wasReleased(32L)) closePause();
    }

    /** Before resuming: stop the tune and drop the wrap cache. */
    public static void freeResources() {
        stopTune();
        resetCache();
    }

    /** Resuming: the pause screen closes, the font is selected again, the tune restarts. */
    public static void closePause() {
        screenMode = 0;
        selectDefaultFont();
        if (musicOn) soundRequest = 1;
    }

    // ── Sound: bank n is the silent placeholder WAV resource "s<n>.wav" ─────────

    private static byte[][] banks = new byte[4][];
    /** Bank that plays: the one loaded last. */
    private static int tune = -1;
    private static Player player;
    private static boolean musicOn, effectsOn;
    /** Asked of updateSound: 1 = (re)start the tune, 2 = release the player. */
    private static volatile int soundRequest;
    /** true while a Player is open. */
    public static boolean playerOpen;

    /** Called by the Input constructor: no tune, no pause screen. */
    public static void init() {
        stopTune();
        screenMode = 0;
        soundRequest = 0;
    }

    /**
     * music: the tune loops; effects: with music off, a tune plays once when loaded (and when
     * the setting changes).
     */
    public static void setAudioFlags(boolean music, boolean effects) {
        musicOn = music;
        effectsOn = effects;
        soundRequest = music || effects ? 1 : 2;
    }

    /** Loads sound bank n (once) and makes it the tune. */
    public static void loadBank(int n) {
        try {
            if (banks[n] == null) banks[n] = readAll("s" + n + ".wav");
            tune = n;
            soundRequest = 1;
        } catch (Throwable _t) {}
    }

    /** Frees the sound banks other than the tune. */
    public static void flush() {
        for (int i = 0; i < banks.length; i++) {
            if (i != tune) banks[i] = null;
        }
    }

    /** Once a frame: carries out what the sound settings and player events asked for. */
    public static void updateSound() {
        int p = soundRequest;
        if (p == 0) return;
        soundRequest = 0;
        stopTune();
        if (p == 1 && (musicOn || effectsOn) && tune >= 0 && banks[tune] != null) startTune();
    }

    private static synchronized void startTune() {
        try {
            player = Manager.createPlayer(new ByteArrayInputStream(banks[tune]), "audio/x-wav");
            if (player == null) return;
            playerOpen = true;
            player.addPlayerListener(Input.instance);
            player.realize();
            player.prefetch();
            player.start();
        } catch (Throwable _t) {
            // No audio device or no support: the game goes on silent.
            stopTune();
        }
    }

    private static synchronized void stopTune() {
        Player p = player;
        player = null;
        playerOpen = false;
        if (p != null) {
            try {
                p.removePlayerListener(Input.instance);
                p.close();
            } catch (Throwable _t) {}
        }
    }

    /** From Input.playerUpdate: a tune that ended loops while music is on, else is released. */
    public static void onPlayerEvent(String event) {
        if (PlayerListener.END_OF_MEDIA.equals(event) || PlayerListener.ERROR.equals(event)) {
            soundRequest = musicOn && PlayerListener.END_OF_MEDIA.equals(event) ? 1 : 2;
        }
    }

    public static void releaseAll() {
        stopTune();
    }

    private static byte[] readAll(String name) throws IOException {
        DataInputStream in = Input.openResource(name);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            return out.toByteArray();
        } finally {
            in.close();
        }
    }
}
