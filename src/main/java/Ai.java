/**
 * The opponent's decisions and the scripts of MatchScreen.stepPath.
 *
 * decide() interprets the rules of lb record 0 (written by tools/lb.py). listStarts[s] is the start
 * in ruleWords of the rule list of situation s (0..80), and the top byte of listStarts[81] the
 * start of the default list, used when no rule of the situation list holds. A rule is one header
 * word (decision << 24 | weight << 16 | kind << 12 | condition count << 8 | group) and its
 * condition words (slot << 24 | op << 16 | value, op 0 ==, 1 !=, 2 <, 3 >=, 4 <=, 5 >; op | 8 takes
 * the value as an index into values). Word 0 ends a list; any other word with a zero top byte goes
 * on at the ruleWords index in its low 16 bits. One of the rules that hold is drawn by weight.
 */
final class Ai
{
    // 0..51 are filled by MatchScreen.runAi and fillAiInputs (per side from slot 0 for the
    // AI and slot 1 for the player in steps of two), 52..56 by decide: own and player action,
    // notFarBehind[1], notFarBehind[0] and the distance in z.
    static int[] inputs;
    
    // Constants set by Input, mostly squared distances; conditions may compare against them.
    static int[] values;
    
    static int[] listStarts;
    
    static int listStartsSize;
    
    static int[] ruleWords;
    
    static int ruleWordsSize;
    
    // Per rule group (0..10): times chosen, player health points taken, own health points lost,
    // and the learned weight bonus in percent (-50..100).
    static int[] groupPicks;
    
    static int[] groupDamageDealt;
    
    static int[] groupDamageTaken;
    
    static int[] groupBonus;
    
    // history holds the last historySize decisions as (decision, time) pairs; historyNext is the
    // next slot and historyCount the number filled.
    static int historyNext;
    
    static int historyCount;
    
    static int historySize;
    
    static int[] history;
    
    // lastGroup[0] is the group of the last recorded decision, lastDecision that decision (0 for
    // none).
    static int[] lastGroup;
    
    static int lastDecision;
    
    // healthAtDecision[side]: that side's health in percent when the last decision was recorded.
    static int[] healthAtDecision;
    
    // notFarBehind[side]: 1 while that side trails the other by at most 25 health points, else 0.
    static int[] notFarBehind;
    
    static boolean tablesLoaded;
    
    static void resetHealthMark(int side)
    {
        healthAtDecision[side] = 100;
    }
    
    // Starts a fresh memory; the tables stay.
    static void resetAi()
    {
        inputs = new int[57];
        historyNext = 0;
        historyCount = 0;
        lastDecision = 0;
    }
    
    // Drops the tables, so that the next load builds them again.
    static void stopAi()
    {
        tablesLoaded = false;
        listStarts = null;
        ruleWords = null;
        values = null;
        history = null;
        groupPicks = groupDamageDealt = groupDamageTaken = groupBonus = null;
    }
    
    /**
     * Moves the script in MatchScreen.pathNodes on by one step: the next node becomes scriptMode.
     * After the last node the special (scriptAction, -1 for none) is played and pathStep is
     * left at pathLength, where stepPath ends the script. Mode 3 plays the special itself.
     */
    static void advanceScript(int side)
    {
        int action = Board.getAttr(side, 0);
        if(++MatchScreen.pathStep < MatchScreen.pathLength)
        {
            MatchScreen.scriptMode = MatchScreen.pathNodes[MatchScreen.pathStep];
            // Mode 6 slides only from action 3, so a walking unit stands first.
            if(action == 89 || action == 95)
            {
                Board.setAction(side, 3);
            }
            return;
        }
        if(MatchScreen.scriptAction >= 0)
        {
            Board.setAction(side, MatchScreen.scriptAction);
        }
        // A tutorial step that scripts side 1 ends with its script.
        if(side == 1 && MatchScreen.tutorialActive && MatchScreen.tutorialNode != -1)
        {
            MatchScreen.nextTutorialStep();
        }
    }
    
    static int decide()
    {
        int[] in = inputs;
        int now = (int) System.currentTimeMillis();
        in[52] = Board.getAttr(1, 0);
        in[53] = Board.getAttr(0, 0);
        notFarBehind[1] = in[22] + 25 >= in[23] ? 1 : 0;
        notFarBehind[0] = in[23] + 25 >= in[22] ? 1 : 0;
        in[54] = notFarBehind[1];
        in[55] = notFarBehind[0];
        int dz = Board.getZ(0) - Board.getZ(1);
        in[56] = dz > 0 ? dz : -dz;
        // Situation = distance band * 27 + hold/player down/neither * 9 + own bar full/health at
        // least 40/below * 3 + player stunned/guarding/neither.
        int s = (in[46] <= values[68] ? 0 : in[46] <= values[75] ? 27 : 54)
                + (in[52] == 0 && in[53] == 1 || in[52] == 1 && in[53] == 0 ? 0 : in[7] == 5 ? 9 : 18)
                + (in[26] >= 999 ? 0 : in[22] >= 40 ? 3 : 6) + (in[21] != 0 ? 0 : in[15] != 0 ? 1 : 2);
        int head = draw(listStarts[s], now);
        if(head == 0)
        {
            head = draw(listStarts[listStartsSize - 1] >>> 24, now);
        }
        if(head == 0)
        {
            return 1;
        }
        int decision = head >>> 24;
        int group = head & 0xff;
        // A new decision credits what happened since the last one to that one's group.
        if(decision != lastDecision)
        {
            if(lastDecision != 0)
            {
                int g = lastGroup[0];
                if(healthAtDecision[0] > in[23])
                {
                    groupDamageDealt[g] += healthAtDecision[0] - in[23];
                }
                if(healthAtDecision[1] > in[22])
                {
                    groupDamageTaken[g] += healthAtDecision[1] - in[22];
                }
                int bonus = (groupDamageDealt[g] - groupDamageTaken[g]) * 10 / groupPicks[g];
                groupBonus[g] = bonus < -50 ? -50 : bonus > 100 ? 100 : bonus;
            }
            healthAtDecision[0] = in[23];
            healthAtDecision[1] = in[22];
            groupPicks[group]++;
            lastGroup[0] = group;
            lastDecision = decision;
            history[historyNext << 1] = decision;
            history[(historyNext << 1) + 1] = now;
            historyNext = (historyNext + 1) % historySize;
            if(historyCount < historySize)
            {
                historyCount++;
            }
        }
        return decision;
    }
    
    // Sums the weights of the rules that hold in the list from pos, then draws one of them;
    // returns its header, or 0 when none holds.
    private static int draw(int pos, int now)
    {
        int total = scan(pos, -1, now);
        return total > 0 ? scan(pos, (Input.random.nextInt() & 0x7fffffff) % total, now) : 0;
    }
    
    // With roll < 0 returns the total weight, else the header of the rule the roll falls in.
    private static int scan(int pos, int roll, int now)
    {
        int total = 0;
        // The guard stops a chain that loops in broken data.
        for(int guard = 0; pos > 0 && pos < ruleWordsSize && guard < ruleWordsSize; guard++)
        {
            int head = ruleWords[pos];
            if(head >>> 24 == 0)
            {
                pos = head & 0xffff;
                continue;
            }
            int n = head >> 8 & 15;
            int w = weight(head, pos + 1, n, now);
            pos += n + 1;
            total += w;
            if(roll >= 0 && w > 0 && roll < total)
            {
                return head;
            }
        }
        return roll < 0 ? total : 0;
    }
    
    // The rule's weight if all its conditions hold, else 0
    private static int weight(int head, int pos, int n, int now)
    {
        for(int end = pos + n; pos < end; pos++)
        {
            int c = ruleWords[pos];
            int v = (short) c;
            if((c & 0x80000) != 0)
            {
                v = values[v];
            }
            int a = inputs[c >>> 24];
            int op = c >> 16 & 7;
            if(!(op == 0 ? a == v : op == 1 ? a != v : op == 2 ? a < v : op == 3 ? a >= v : op == 4 ? a <= v : a > v))
            {
                return 0;
            }
        }
        int w = head >> 16 & 0xff;
        // Kind 1 (attacks) follows the level's aggression, 2 (reactions) its reaction, and 3
        // (waits) the opposite of its reaction.
        int kind = head >> 12 & 15;
        if(kind == 1)
        {
            w = w * Board.aggressionScale >> 16;
        }
        else if(kind == 2)
        {
            w = w * Board.reactionScale >> 16;
        }
        else if(kind == 3)
        {
            w = w * (131072 - Board.reactionScale) >> 16;
        }
        w = w * (100 + groupBonus[head & 0xff]) / 100;
        // Each time the decision was taken in the last 4 s lowers its weight.
        int recent = 0;
        for(int i = 0; i < historyCount; i++)
        {
            if(history[i << 1] == head >>> 24 && now - history[(i << 1) + 1] < 4000)
            {
                recent++;
            }
        }
        return w * 3 / (3 + recent);
    }
}
