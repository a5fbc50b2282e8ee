import javax.microedition.lcdui.Graphics;

/**
 * The fight board: both fighters' state, the action table of wb record 0 (tools/wb_actions.py)
 * and the player and save fields. All static.
 *
 * unitData holds 71 attributes per side at side * 71:
 *   0 action, 1 the other side, 2-4 x, y, z, 5-7 the same in 1/4096, 8 set when the unit is to
 *   be placed at 9-11 as its action ends, 12 the action is an attack, 13 it hit (1, 2 once its
 *   damage is taken), 14 hit frame (-1 the last), 15 reaction given to the opponent on a hit,
 *   16 queued input, 21-23 velocity in 1/4096 per frame, 24-25 a run's velocity kept over a
 *   bounce, 26 reach in z, 29-30 draw offset, 31-32 facing (+-4096 on x, z), 33 last frame a
 *   motion moved at, 34 start time of the action, 35 the action can be countered (0) or not
 *   (-1), 36 fighter, 39 stun and 40 recovery time (ms of the action, -1 none), 41/43 energy
 *   and its maximum, 42/44 health and its maximum, 45 power bar (999 full), 46 power,
 *   47 vitality, 48 technique, 49 recovery, 50-51 the AI's wait and decision, 52-53 pin
 *   strength, 54 class, 56-57 counters and their window, 61-62 combo hits and their window,
 *   64 run distance left (1/4096), 65-66 the floor target carried and its hits, 67 thrown into
 *   the ropes, 68 bounces off the ropes, 69 frames of the action's animation.
 *
 * actionTable holds 135 shorts per action: fields 0 draw mode, 1 idle (1 standing, 2 walking),
 * 2 type (0 neutral, 1 moving, 2 throw, 3 strike, 4 thrown, 5 down, 6 untouchable, 7 hurt,
 * 9 held, 10 holding, 11 submission, 13 pin), 3 speed, 4 base stun, 5 bonus chance, 6 minimum
 * time, 7 damage, 8 recovery ms, 9 counter action, 10 hit frame, 11 reaction (-1: no attack),
 * 12 follow-up, 13 key frame, 14 counter time, 15 power gained, 16 where a thrown unit lands
 * (ahead of the thrower's attr 31), 17 flags; 18 box count and from 19 boxes (back, front, height); 49
 * group count and from 50 input groups of 17: input mask, count and triples (action, condition,
 * range). Flags: 4 faces the opponent, 8 walk, 0x10 ends in its follow-up, 0x20 guard, 0x40 can
 * be countered, 0x80 loops, 0x600 moves by its velocity, 0x800 ends on a corner post, 0x2000
 * charged, 0x8000 shakes the screen.
 */
final class Board
{
    static int[] unitData;
    
    static int[] screenPos;
    
    static int[] resultVector;
    
    static int[] hitBox;
    
    static Unit[] units;
    
    static short[] actionTable;
    
    static int[] fighterData;
    
    static int[] statScale;
    
    static int[] specialTable;
    
    // 16.16 factors of the level (MatchScreen.setupLevel)
    static int healthScale = 65536;
    
    static int aggressionScale = 65536;
    
    static int reactionScale = 65536;
    
    static int defenseScale = 65536;
    
    static int comboScale = 65536;
    
    static int chanceScale = 65536;
    
    static int stunScale = 65536;
    
    // 0..9 standard fighters, 10..13 custom ones (slots customFighters[id - 10])
    static int playerFighter;
    
    static int opponentFighter;
    
    static int[] customFighters;
    
    // the looks (fighter images) units 0 and 1 load
    static int playerLook;
    
    static int opponentLook;
    
    static String playerName;
    
    static byte[] playerProfile;
    
    static byte[][] playerStats;
    
    static byte[][] playerData;
    
    static String opponentName;
    
    static byte[] opponentProfile;
    
    static byte[][] opponentStats;
    
    static byte[][] opponentData;
    
    static byte[][] textTable;
    
    static String extraText;
    
    static int lastUsedSlot;
    
    static int savedFighter;
    
    // the last used slot as last restored from the save
    static int slotA;
    
    // stories finished in this run
    static int progress;
    
    static short[][][] tileMap;
    
    static byte[] tileRows;
    
    static int tileCount;
    
    static byte[] tileFlagA;
    
    static byte[] tileFlagB;
    
    // the side whose held opponent is drawn lifted, or -1
    private static int linked = -1;
    
    // draw modes of the lanes: units 0 and 1, the floor cursor
    private static int[] drawModes = new int[3];
    
    static int getAttr(int side, int attr)
    {
        return unitData[side * 71 + attr];
    }
    
    static void setAttr(int side, int attr, int value)
    {
        unitData[side * 71 + attr] = value;
    }
    
    static int getX(int side)
    {
        return unitData[side * 71 + 2];
    }
    
    static int getY(int side)
    {
        return unitData[side * 71 + 3];
    }
    
    static int getZ(int side)
    {
        return unitData[side * 71 + 4];
    }
    
    static void setPosition(int side, int x, int y, int z)
    {
        setFixedPosition(side, x << 12, y << 12, z << 12);
    }
    
    static void setX(int side, int x)
    {
        setFixedPosition(side, x << 12, unitData[side * 71 + 6], unitData[side * 71 + 7]);
    }
    
    static void setZ(int side, int z)
    {
        setFixedPosition(side, unitData[side * 71 + 5], unitData[side * 71 + 6], z << 12);
    }
    
    // Sets the position in 1/4096 units (attrs 5-7) and the whole units (attrs 2-4)
    static void setFixedPosition(int side, int x, int y, int z)
    {
        int b = side * 71;
        unitData[b + 2] = (unitData[b + 5] = x) >> 12;
        unitData[b + 3] = (unitData[b + 6] = y) >> 12;
        unitData[b + 4] = (unitData[b + 7] = z) >> 12;
    }
    
    // Moves by a velocity in 1/4096 units; the new position is left in resultVector
    static void moveBy(int side, int dx, int dy, int dz)
    {
        int b = side * 71;
        setFixedPosition(side, unitData[b + 5] + dx, unitData[b + 6] + dy, unitData[b + 7] + dz);
        System.arraycopy(unitData, b + 2, resultVector, 0, 3);
    }
    
    /**
     * Arena point to screen offset from the arena centre (MatchScreen.viewX, viewY): the corner
     * posts (+-115, 0) are 95 px to the sides and 2 below the centre, the back post (0, -115) 45
     * above and the front post (0, 115) 67 below, as MatchScreen.paintGame draws the ring.
     */
    static void projectPoint(int x, int y, int z)
    {
        screenPos[0] = x * 95 / 115;
        screenPos[1] = 2 + z * (z < 0 ? 47 : 65) / 115 - y;
    }
    
    static void projectUnit(int side)
    {
        projectPoint(getX(side), getY(side), getZ(side));
    }
    
    // Projects the unit and, when place is set, puts it on the screen around the view
    static void updateScreenPos(int side, boolean place)
    {
        projectUnit(side);
        span(side);
        if(place)
        {
            units[side].setPosition(MatchScreen.viewX + screenPos[0], MatchScreen.viewY + screenPos[1]);
        }
    }
    
    // The arena offset (resultVector) of a screen offset: projectPoint the other way round
    static void computeOffset(int screenX, int screenY)
    {
        resultVector[0] = screenX * 115 / 95;
        resultVector[1] = 0;
        resultVector[2] = screenY * 115 / (screenY < 0 ? 47 : 65);
    }
    
    // The orientation that attr 31 points to (0 toward +x, 2 toward -x); 0 keeps the current one
    static int facingToward(int side)
    {
        int facing = unitData[side * 71 + 31];
        return facing > 0 ? 0 : facing < 0 ? 2 : units[side].orientation;
    }
    
    static int flipOrientation(int orientation)
    {
        return orientation == 2 ? 0 : 2;
    }
    
    // Close to a side corner post (+-115, 0), where a unit can climb (action 84)
    static boolean isNearEdge(int x, int z)
    {
        return 115 - (x > 0 ? x : -x) + (z > 0 ? z : -z) <= 20;
    }
    
    // Walking step of the current action, in whole units per frame
    static int speed(int side)
    {
        return actionInfo(unitData[side * 71], 3);
    }
    
    // Milliseconds since the current action began
    static int elapsed(int side)
    {
        return Input.currentTime() - unitData[side * 71 + 34];
    }
    
    // The box of the current action around x: 0 left, 1 top, 2 bottom, 3 right
    static void loadHitBox(int side)
    {
        int t = unitData[side * 71] * 135;
        int back = 8;
        int front = 8;
        int height = 40;
        if(actionTable[t + 18] > 0)
        {
            back = actionTable[t + 19];
            front = actionTable[t + 20];
            height = actionTable[t + 21];
        }
        if(units[side].orientation == 2)
        {
            int swap = back;
            back = front;
            front = swap;
        }
        hitBox[0] = -back;
        hitBox[1] = -height;
        hitBox[2] = 0;
        hitBox[3] = front;
    }
    
    // MatchScreen's hit spans: A for side 0, B for side 1
    private static void span(int side)
    {
        loadHitBox(side);
        if(side == 0)
        {
            MatchScreen.hitMinA = hitBox[0];
            MatchScreen.hitMaxA = hitBox[3];
        }
        else
        {
            MatchScreen.hitMinB = hitBox[0];
            MatchScreen.hitMaxB = hitBox[3];
        }
    }
    
    static int actionInfo(int action, int field)
    {
        if(action < 0 || action >= 122)
        {
            return field == 17 ? 0 : -1;
        }
        int value = actionTable[action * 135 + field];
        return field == 17 ? value & 0xffff : value;
    }
    
    static int actionFlags(int action)
    {
        return actionInfo(action, 17);
    }
    
    static boolean isStanding(int action)
    {
        return actionInfo(action, 1) == 1;
    }
    
    // The action a tutorial move leaves the opponent in: the move's reaction
    static int actionForMove(int move)
    {
        return actionInfo(move, 11);
    }
    
    // The player's walk may be stopped by letting go of the keys
    static boolean canStop()
    {
        return (actionFlags(unitData[0]) & 8) != 0;
    }
    
    static boolean hasGuard(int side)
    {
        return (actionFlags(unitData[side * 71]) & 0x20) != 0;
    }
    
    /**
     * Starts an action and clears the unit's timers and queued input. The action running already
     * goes on, unless it has played out and loops through its follow-up: MatchScreen sets the
     * finishing actions 66 and 75 every frame until they end the round.
     */
    static void setAction(int side, int action)
    {
        if(action < 0 || action >= 122)
        {
            return;
        }
        int b = side * 71;
        if(action != unitData[b] || (actionFlags(action) & 0x10) != 0 && units[side].animation.done)
        {
            applyAction(side, action);
            // An attack costs a quarter of its damage in energy; other moves fill the power bar.
            int cost = actionInfo(action, 7) >> 2;
            unitData[b + 41] = unitData[b + 41] > cost ? unitData[b + 41] - cost : 0;
            if(actionInfo(action, 11) < 0)
            {
                addPower(b, actionInfo(action, 15));
            }
        }
        unitData[b + 16] = 0;
        unitData[b + 39] = -1;
        unitData[b + 40] = -1;
    }
    
    /**
     * Puts the unit into the action from its first frame, with the action's attack data. False
     * for no action, and for a hold on a guarded unit.
     */
    static boolean applyAction(int side, int action)
    {
        if(action < 0 || action >= 122 || actionInfo(action, 2) == 9 && hasGuard(side))
        {
            return false;
        }
        int b = side * 71;
        int flags = actionFlags(action);
        int previous = unitData[b];
        Unit unit = units[side];
        unitData[b] = action;
        unit.setState(action, true);
        unit.animation.loop = (flags & 0x80) != 0;
        if(MatchScreen.laneLocked != null)
        {
            MatchScreen.laneLocked[side] = true;
        }
        unitData[b + 34] = Input.currentTime();
        unitData[b + 12] = actionInfo(action, 11) >= 0 ? 1 : 0;
        unitData[b + 13] = 0;
        unitData[b + 14] = actionInfo(action, 10);
        unitData[b + 15] = actionInfo(action, 11);
        unitData[b + 26] = 0;
        unitData[b + 35] = (flags & 0x40) != 0 ? 0 : -1;
        unitData[b + 39] = -1;
        // A hurt reaction keeps the recovery time: a counter hit sets it just before.
        if(actionInfo(action, 2) != 7)
        {
            unitData[b + 40] = -1;
        }
        int frames = unitData[b + 69] = unit.animation.frameCount();
        if(action == 91)
        {
            // A run goes along the facing; it goes on (91 follows itself) and after a bounce (92)
            // the way it bounced.
            if(previous != 91 && previous != 92 || unitData[b + 24] == 0 && unitData[b + 25] == 0)
            {
                unitData[b + 24] = (unitData[b + 31] < 0 ? -speed(side) : speed(side)) << 12;
                unitData[b + 25] = 0;
                unitData[b + 64] = 260 << 12;
                unitData[b + 68] = 0;
            }
            unitData[b + 21] = unitData[b + 24];
            unitData[b + 23] = unitData[b + 25];
            unit.orientation = unitData[b + 21] < 0 ? 2 : 0;
        }
        else if(action != 12)
        {
            if(action == 92)
            {
                unitData[b + 68]++;
                unitData[b + 24] = unitData[b + 21];
                unitData[b + 25] = unitData[b + 23];
            }
            // only runs and the running strike keep moving
            unitData[b + 21] = unitData[b + 22] = unitData[b + 23] = 0;
        }
        // Where the action ends: a motion's end point, or a corner post, or for a thrown unit a
        // point ahead of the thrower.
        unitData[b + 8] = 0;
        unitData[b + 9] = getX(side) + ((flags & 0x600) == 0x600 ? unitData[b + 21] * frames >> 12 : 0);
        unitData[b + 10] = 0;
        unitData[b + 11] = getZ(side) + ((flags & 0x600) == 0x600 ? unitData[b + 23] * frames >> 12 : 0);
        int other = side ^ 1;
        int land = actionInfo(action, 16);
        if((flags & 0x800) != 0)
        {
            unitData[b + 8] = 1;
            unitData[b + 9] = getX(side) < 0 ? -112 : 112;
            unitData[b + 11] = 0;
        }
        else if(land != 0)
        {
            unitData[b + 8] = 1;
            unitData[b + 9] = getX(other) + (unitData[other * 71 + 31] < 0 ? -land : land);
            unitData[b + 11] = getZ(other);
        }
        int dx = getX(other) - getX(side);
        if((flags & 4) != 0 && dx != 0)
        {
            unitData[b + 31] = dx > 0 ? 4096 : -4096;
            unit.orientation = facingToward(side);
        }
        span(side);
        return true;
    }
    
    // Starts a computed motion (MatchScreen.startMoveToward): the unit faces its end point
    // (attrs 9, 11)
    static void beginMotion(int side)
    {
        int b = side * 71;
        int dx = unitData[b + 9] - unitData[b + 2];
        unitData[b + 64] = 0;
        if(dx != 0)
        {
            unitData[b + 31] = dx > 0 ? 4096 : -4096;
            units[side].orientation = facingToward(side);
        }
    }
    
    /**
     * Queues an input (1 none, 2 up, 4 right, 8 left, 16 down, 32 fire, 128 double grab, 256 grab,
     * 512 dash; -1 nothing new) and turns the queued one into the first action of the current
     * action's group for it whose condition holds. An input the action has no group for, or any
     * while a script moves the unit, is dropped; one that comes before the hit frame of an attack
     * waits for it, so attacks chain.
     */
    static void queueInput(int side, int input)
    {
        int b = side * 71;
        if(input > 1)
        {
            unitData[b + 16] = input;
        }
        int queued = unitData[b + 16];
        if(queued <= 0)
        {
            return;
        }
        int g = group(unitData[b], queued);
        if(g < 0 || MatchScreen.scriptSide == side)
        {
            unitData[b + 16] = 0;
            return;
        }
        if(!ready(side))
        {
            return;
        }
        unitData[b + 16] = 0;
        for(int t = g + 2; t < g + 2 + 3 * actionTable[g + 1]; t += 3)
        {
            int other = side ^ 1;
            int dx = getX(other) - getX(side);
            int dz = getZ(other) - getZ(side);
            int condition = actionTable[t + 1];
            int range = actionTable[t + 2];
            // condition: -1 any, 100 carrying the floor target, else the opponent's action type
            if((condition == 100 ? unitData[b + 65] > 0 : condition < 0 || actionInfo(unitData[other * 71], 2) == condition)
                    && (range <= 0 || (dx > 0 ? dx : -dx) <= range && (dz > 0 ? dz : -dz) <= 20))
            {
                // a throw lands the way of the direction pressed (attr 31)
                if(queued == 4 || queued == 8)
                {
                    unitData[b + 31] = queued == 4 ? 4096 : -4096;
                }
                setAction(side, actionTable[t]);
                return;
            }
        }
    }
    
    // The inputs of mask that the current action takes now, or -1 for none
    static int pendingInput(int side, int mask)
    {
        int inputs = 0;
        if(MatchScreen.scriptSide != side && ready(side))
        {
            int t = unitData[side * 71] * 135;
            for(int g = 0; g < actionTable[t + 49]; g++)
            {
                inputs |= actionTable[t + 50 + g * 17];
            }
        }
        return (inputs &= mask) != 0 ? inputs : -1;
    }
    
    // The table index of the action's input group that takes the input, or -1
    private static int group(int action, int input)
    {
        int t = action * 135;
        for(int g = 0; g < actionTable[t + 49]; g++)
        {
            if((actionTable[t + 50 + g * 17] & input) != 0)
            {
                return t + 50 + g * 17;
            }
        }
        return -1;
    }
    
    // Input is taken once an attack is past its hit frame, and not while a stun or recovery runs
    private static boolean ready(int side)
    {
        int b = side * 71;
        if(unitData[b + 39] > 0 || unitData[b + 40] > 0)
        {
            return false;
        }
        int hit = unitData[b + 14];
        return unitData[b + 12] == 0 || units[side].currentFrame() > (hit < 0 ? units[side].lastFrame() : hit);
    }
    
    /**
     * A landed move (attr 13 is 1) counts once: the target loses health by the move's damage, its
     * attacker's power (10 = as is) and energy left, a tenth more per combo hit, and the level's
     * defense or aggression; it loses half that in energy. Both power bars fill, the attacker's
     * by the move's power and the target's by a third of it.
     */
    static void applyHitDamage(int side, int action)
    {
        int b = side * 71;
        if(unitData[b + 13] != 1)
        {
            return;
        }
        unitData[b + 13] = 2;
        int target = unitData[b + 1];
        int t = target * 71;
        long damage = actionInfo(action, 7) * (unitData[b + 46] + 10) / 20;
        if(unitData[b + 43] > 0)
        {
            damage = damage * (50 + 50 * unitData[b + 41] / unitData[b + 43]) / 100;
        }
        if(unitData[b + 61] > 0)
        {
            damage += (damage * unitData[b + 61] / 10) * (side == 0 ? comboScale : 65536) >> 16;
        }
        damage = target == 1 ? (damage << 16) / defenseScale : damage * aggressionScale >> 16;
        unitData[t + 42] = unitData[t + 42] > damage ? unitData[t + 42] - (int) damage : 0;
        unitData[t + 41] = unitData[t + 41] > damage >> 1 ? unitData[t + 41] - (int) (damage >> 1) : 0;
        addPower(b, actionInfo(action, 15));
        addPower(t, actionInfo(action, 15) / 3);
    }
    
    private static void addPower(int b, int amount)
    {
        unitData[b + 45] = unitData[b + 45] + amount < 999 ? unitData[b + 45] + amount : 999;
    }
    
    /**
     * Recovery after an action in ms: the action's time, halved at recovery 20 and doubled at 0.
     * Side 1 gets up from the floor by the level's health and recovers otherwise by its reaction.
     */
    static int recoveryTime(int side, int action)
    {
        int time = actionInfo(action, 8) * (30 - unitData[side * 71 + 49]) / 20;
        if(side == 1)
        {
            time = (int) (((long) time << 16) / (actionInfo(action, 2) == 5 ? healthScale : reactionScale));
        }
        return time > 0 ? time : 0;
    }
    
    // Time a counter hit holds the opponent: the action's, by power, by stunScale on side 1
    static int counterDuration(int side, int action)
    {
        int time = actionInfo(action, 14) * (10 + unitData[side * 71 + 46]) / 20;
        return unitData[side * 71 + 1] == 1 ? stunScale * time >> 16 : time;
    }
    
    // Percent chance of a counter hit: by technique and the target's lost energy, by chanceScale on side 0
    static int counterChance(int side, int action)
    {
        int t = unitData[side * 71 + 1] * 71;
        int chance = 5 + 2 * unitData[side * 71 + 48] + (unitData[t + 43] - unitData[t + 41]) / 50;
        return side == 0 ? chanceScale * chance >> 16 : chance;
    }
    
    // Energy at the start and after a special: 400 and 40 per point of technique
    static int baseEnergy(int side)
    {
        return 400 + 40 * unitData[side * 71 + 48];
    }
    
    static void applyDrawModes(int[] modes)
    {
        System.arraycopy(modes, 0, drawModes, 0, 3);
    }
    
    // While side carries the other (draw mode 5), the held unit is drawn lifted on it
    static void setLinked(int side, boolean on)
    {
        linked = on ? side : -1;
    }
    
    /**
     * Draws both fighters, the farther (higher on screen) first, and the floor target (lane 2)
     * where MatchScreen put the cursor: under them on the floor, or with the fighter carrying it.
     * A carried unit (draw mode 5 of its carrier) is drawn lifted, right after the carrier.
     */
    static void paintUnits(Graphics g)
    {
        Unit cursor = MatchScreen.cursor;
        int carrier = unitData[65] > 0 ? 0 : unitData[71 + 65] > 0 ? 1 : -1;
        if(cursor == null || !MatchScreen.laneLocked[2])
        {
            carrier = -2;
        }
        if(carrier == -1)
        {
            paintCursor(g, cursor, 0);
        }
        int lifter = linked >= 0 && drawModes[linked] == 5 ? linked : -1;
        int first = units[0].getScreenY() > units[1].getScreenY() ? 1 : 0;
        for(int n = 0; n < 2; n++)
        {
            int side = first ^ n;
            if(lifter == (side ^ 1))
            {
                continue;
            }
            units[side].paint(g, 0);
            if(lifter == side)
            {
                Unit held = units[side ^ 1];
                held.setPosition(units[side].getScreenX(), units[side].getScreenY() - 20);
                held.paint(g, 0);
            }
            if(carrier == side)
            {
                paintCursor(g, cursor, 28);
            }
        }
    }
    
    // The cursor's animation on the floor; once it is idle, or when carried, the target frame
    private static void paintCursor(Graphics g, Unit cursor, int lift)
    {
        if(lift == 0 && cursor.animation.visible)
        {
            cursor.paint(g, 0);
            return;
        }
        Input.sprites[cursor.sheet].drawFrame(g, 0, cursor.getScreenX(), cursor.getScreenY() - lift, 0);
    }
    
    // The fight is over: inputs, motions and timers of both units stop
    static void stopFight()
    {
        for(int b = 0; b < 142; b += 71)
        {
            unitData[b + 16] = 0;
            unitData[b + 21] = unitData[b + 22] = unitData[b + 23] = 0;
            unitData[b + 39] = unitData[b + 40] = -1;
            unitData[b + 64] = 0;
            unitData[b + 67] = 0;
        }
        linked = -1;
    }
    
    /**
     * Scene 53, after wb record 0 is parsed: both units start from a clean state (facing each
     * other, no action, no timers) and the level's factors are neutral until setupLevel.
     */
    static void resetUnits()
    {
        for(int side = 0; side < 2; side++)
        {
            int b = side * 71;
            for(int i = 0; i < 71; i++)
            {
                unitData[b + i] = 0;
            }
            // no action yet, so the first setAction always applies
            unitData[b] = -1;
            unitData[b + 1] = side ^ 1;
            unitData[b + 31] = side == 0 ? 4096 : -4096;
            unitData[b + 14] = unitData[b + 15] = unitData[b + 35] = unitData[b + 51] = -1;
            unitData[b + 39] = unitData[b + 40] = unitData[b + 56] = unitData[b + 61] = -1;
            unitData[b + 43] = unitData[b + 44] = 1;
        }
        healthScale = aggressionScale = reactionScale = defenseScale = comboScale = chanceScale = stunScale = 65536;
        linked = -1;
    }
    
    /**
     * Scene 60, before the fighters load: a clean board, both lanes drawn and the floor target's
     * span.
     */
    static void clearBoard()
    {
        resetUnits();
        for(int lane = 0; lane < 3; lane++)
        {
            drawModes[lane] = 0;
            if(MatchScreen.laneLocked != null && lane < 2)
            {
                MatchScreen.laneLocked[lane] = true;
            }
        }
        MatchScreen.hitSpanA = -10;
        MatchScreen.hitSpanB = 10;
    }
    
    // The looks of the two fighters (a custom one wears a standard fighter's look), chosen at the
    // versus intro (scene 54), which comes before every scene-60 load
    static void chooseLooks()
    {
        playerLook = playerFighter < 10 ? playerFighter : playerProfile[2];
        opponentLook = opponentFighter < 10 ? opponentFighter : opponentProfile[2];
    }
    
    // The last slot in use from the save, kept within the record slots 0..5
    static void restoreLastUsedSlot(int slot)
    {
        lastUsedSlot = slotA = slot < 0 ? 0 : slot > 5 ? 5 : slot;
    }
    
    // A story step is done: its progress (slot 1) and a custom fighter's own slot are saved
    static void storeFighter(int fighter)
    {
        savedFighter = fighter;
        Input.saveSlot(1);
        if(fighter >= 10 && customFighters != null)
        {
            Input.saveSlot(customFighters[fighter - 10]);
        }
    }
    
    // The story is finished: counted, and the progress flags saved
    static void commitProgress(int finished)
    {
        progress = finished + 1;
        Input.saveState();
    }
    
    // Clears the player fields that the save slots fill
    static void clearSaveData()
    {
        playerName = "";
        savedFighter = 0;
        slotA = 0;
        progress = 0;
        if(playerProfile != null)
        {
            for(int i = 0; i < 3; i++)
            {
                playerProfile[i] = 0;
            }
            for(int i = 0; i < 14; i++)
            {
                playerStats[i / 7][i % 4] = 0;
                playerData[i >> 1][i & 1] = 0;
            }
        }
    }
}
