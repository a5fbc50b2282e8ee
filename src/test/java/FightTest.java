import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * A fight of an arcade run, played with the keys (Board attrs: 0 action, 41 energy, 42
 * health, 45 power bar). Test a lets the AI fight; later it is kept waiting, and a move is tried
 * again until it comes off.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FightTest extends FightMoves {
    @Test
    public void a_aiOpponentActsAndHitsTheIdlePlayer() {
        int health = attr(0, 42);
        boolean[] moved = new boolean[1];
        waitFor("the AI to hit the player", () -> {
            moved[0] |= attr(1, 0) != 3;
            return attr(0, 42) < health;
        }, 30000);
        assertTrue("the AI moved on its own", moved[0]);
    }

    @Test
    public void b_playerWalksDashesAndStrikes() {
        aiWaits();
        waitFor("the player on its feet", () -> standUp(0), 15000);
        int x = Board.getX(0), view = MatchScreen.viewX;
        Input.instance.keyPressed(Game.RIGHT);
        waitFor("walking right", () -> attr(0, 0) == 89 && Board.getX(0) > x + 6, 3000);
        Input.instance.keyReleased(Game.RIGHT);
        waitFor("standing after the walk", () -> attr(0, 0) != 89, 3000);
        waitFor("the camera to follow", () -> MatchScreen.viewX < view, 2000);
        int z = Board.getZ(0);
        Input.instance.keyPressed(Game.DOWN);
        waitFor("walking down", () -> Board.getZ(0) > z, 3000);
        Input.instance.keyReleased(Game.DOWN);
        until("dash", () -> {
            standUp(10000);
            tap(Game.LEFT);
            tap(Game.LEFT);
        }, () -> attr(0, 0) == 91 || attr(0, 0) == 95, 20000);
        int health = attr(1, 42);
        until("strike that takes health", () -> {
            standUp(10000);
            approach(20);
            Game.press(Game.FIRE);
        }, () -> attr(1, 42) < health, 40000);
        assertTrue("a strike costs energy", attr(0, 41) < attr(0, 43));
        int width = attr(1, 42) * 58 / attr(1, 44);
        assertTrue(width < 58);
        assertEquals("the HUD shows the health lost", width, opponentHealthBar());
    }

    @Test
    public void bb_standingPlayerIsNotMovedBesideAFarOpponentOnTheFloor() {
        aiWaits();
        waitFor("the player on its feet", () -> standUp(0), 15000);
        int x = Board.getX(0);
        Board.setX(1, x - 60);
        Board.setZ(1, Board.getZ(0));
        Board.setAction(1, 61); // lies on the floor, 60 to the player's left
        Game.sleep(300);
        assertEquals(x, Board.getX(0));
    }

    @Test
    public void c_grabThenDirectionThrowsTheOpponentDown() {
        aiWaits();
        until("grab", () -> {
            standUp(10000);
            approach(20);
            Game.press(Game.GRAB);
        }, () -> attr(0, 0) == 0 && attr(1, 0) == 1, 40000);
        int health = attr(1, 42);
        // a hold taken outside the middle square is first carried there by a script
        waitFor("the hold in the middle", () -> MatchScreen.scriptSide == -1, 5000);
        Game.press(Game.RIGHT);
        waitFor("the throw", () -> attr(0, 0) == 20, 3000);
        waitFor("the thrown side down", () -> type(1) == 5, 5000);
        assertTrue(attr(1, 42) < health);
        // 3 twice on the downed opponent: a submission hold (62 on 63)
        approach(30);
        tap(Game.GRAB);
        tap(Game.GRAB);
        waitFor("the submission", () -> attr(0, 0) == 62 && attr(1, 0) == 63, 3000);
    }
}

/** The fight entered from the main menu and the moves and waits of FightTest and FightFinishTest. */
abstract class FightMoves {
    @BeforeClass
    public static void start() {
        Game.start();
        Game.arcadeFight();
        Game.sleep(200);
        Game.waitFor("the intro banner to end", () -> !MatchScreen.bannerShown, 15000);
    }

    static boolean aiWaiting;

    static int attr(int side, int attr) {
        return Board.getAttr(side, attr);
    }

    static int type(int side) {
        return Board.actionInfo(attr(side, 0), 2);
    }

    /** The player stands and runs no script: keys reach the fight. */
    static boolean ready() {
        return attr(0, 0) == 3 && MatchScreen.scriptSide == -1 && attr(0, 39) < 0 && attr(0, 40) < 0;
    }

    /**
     * Waits for ready(). A hold lasts until its holder acts: the player throws the opponent out of
     * one it took (a counter grab comes without a key), and a waiting AI is let go on.
     */
    static boolean standUp(long millis) {
        boolean up = within(millis, () -> {
            if (attr(0, 0) == 0 && attr(1, 0) == 1 && MatchScreen.scriptSide == -1) tap(Game.RIGHT);
            if (attr(1, 0) == 0 && attr(0, 0) == 1) Board.setAttr(1, 50, 0);
            return ready();
        });
        if (aiWaiting) aiWaits();
        return up;
    }

    /** The opponent lies on the floor for at least the given time yet. */
    static boolean down(int millis) {
        return type(1) == 5 && (attr(1, 40) < 0 || attr(1, 40) - Board.elapsed(1) > millis);
    }

    /** Holds the arrows that walk the player within reach of the opponent on x and level in z. */
    static void approach(int reach) {
        int held = 0;
        for (long end = System.currentTimeMillis() + 6000; System.currentTimeMillis() < end; Game.sleep(15)) {
            int dx = Board.getX(1) - Board.getX(0), dz = Board.getZ(1) - Board.getZ(0), a = attr(0, 0);
            int key = a != 3 && a != 89 && a != 90 ? 0 : Math.abs(dz) > 4 ? (dz > 0 ? Game.DOWN : Game.UP)
                    : Math.abs(dx) > reach ? (dx > 0 ? Game.RIGHT : Game.LEFT) : 0;
            if (key != held) {
                if (held != 0) Input.instance.keyReleased(held);
                if ((held = key) == 0) break;
                Input.instance.keyPressed(key);
            }
        }
        if (held != 0) Input.instance.keyReleased(held);
        Game.sleep(80);
    }

    /**
     * After test a the AI is kept waiting (its wait, attr 50, as its own wait decisions set it),
     * so that the player's moves are played out without the opponent stepping in.
     */
    static void aiWaits() {
        aiWaiting = true;
        Board.setAttr(1, 51, -1);
        Board.setAttr(1, 50, 60000);
    }

    /** A short press; two of them make a double tap (inside 500 ms). */
    static void tap(int key) {
        Input.instance.keyPressed(key);
        Game.sleep(90);
        Input.instance.keyReleased(key);
        Game.sleep(90);
    }

    /** Polls the condition; false when it does not hold in time. */
    static boolean within(long millis, Game.Condition condition) {
        for (long end = System.currentTimeMillis() + millis; !condition.holds(); Game.sleep(20)) {
            if (System.currentTimeMillis() > end) return false;
        }
        return true;
    }

    static void waitFor(String what, Game.Condition condition, long millis) {
        if (!within(millis, condition)) fail("timed out waiting for " + what + ": " + dump());
    }

    /** Repeats a move until the condition holds (the AI may spoil a try). */
    static void until(String what, Runnable move, Game.Condition done, long millis) {
        for (long end = System.currentTimeMillis() + millis; !done.holds(); move.run()) {
            if (Input.sceneId != 65 || System.currentTimeMillis() > end) fail("no " + what + ": " + dump());
        }
    }

    /** Paints a frame and counts the lit pixels of the opponent's health bar (x 102-159, y 10). */
    static int opponentHealthBar() {
        Image frame = Image.createImage(176, 204);
        Input.instance.paint(frame.getGraphics());
        int[] row = new int[58];
        frame.getRGB(row, 0, 58, 102, 10, 58, 1);
        int lit = 0;
        for (int pixel : row) if ((pixel >> 16 & 0xff) >= 0xcc) lit++;
        return lit;
    }

    static String dump() {
        StringBuilder b = new StringBuilder("scene " + Input.sceneId + ", script " + MatchScreen.scriptSide);
        for (int side = 0; side < 2; side++) {
            b.append(", side ").append(side).append(':');
            for (int i : new int[] {0, 2, 4, 39, 40, 42, 45}) b.append(' ').append(i).append('=').append(attr(side, i));
        }
        return b.toString();
    }
}
