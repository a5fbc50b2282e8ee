import javax.microedition.lcdui.Graphics;

/**
 * The menu of scene 50 (pages and their items), arcade runs, achievements and the drawing helpers
 * of the story, versus and fight screens. All static.
 *
 * Progress saved in slot 0 by Input.saveState:
 *   achievements   bit n = achievement n (0..18)
 *   progressFlags  bit 0 story finished once (unlocks Hard), bit 1 a story is saved in slot 1
 *                  (Continue), bit 2 that story's fighter is a custom one
 *   winStreak (0..10), defeatedMask (fighters 0..9 beaten), specialWins (wins by finish type 2,
 *                  0..10): MatchScreen.endRound counts them before saveState
 *   savedSoundMode (0 = never set: all on), bestArcadeRun (stages won)
 * Record slots: 1 the story in progress, 2..5 the custom fighters 0..3 (Board.customFighters,
 * Board.playerFighter 10..13); Board.lastUsedSlot - 1 of them are in use.
 */
final class HudRenderer
{
    static int achievements;
    static int progressFlags;
    static int winStreak;
    static int defeatedMask;
    static int specialWins;
    static int savedSoundMode;
    /** Run that scene 53 leads to (setOption(2)): 1 new story, 2 arcade, 3 continue. */
    static int runChoice;
    static int bestArcadeRun;
    /** Sound mode given to Input.setSoundMode. */
    static int soundMode;
    /** Bit 0: the in-fight menu was opened in this fight (no achievement 1). */
    static int matchFlags;
    static int stunCount;
    static int hitSides;
    /** Stage of the arcade run, 1 up; 0 outside arcade. */
    static int arcadeStage;
    static int menuPhase;
    static int menuSlide;
    static boolean leftSoftHeld;
    static boolean rightSoftHeld;
    /** true once the revealed text of drawWrappedText is complete. */
    static boolean revealDone;
    /** pageItems[page] = a page's items: a text id (< 1000, below 81 also a page), 1000 + fighter. */
    static int[][] pageItems;
    static int currentPage;
    static int focusedItem;
    static int selectedStat;
    static PieceBox menuMarker;
    /** Line height of the default font (FontRenderer.defaultLineHeight). */
    static int defaultLineHeight;
    /** Frames since the page was shown; the items slide in during the first three. */
    static int pageFrame;
    static boolean itemsInPlace;
    /** Set when an item has started something, so no second key acts before the scene changes. */
    static boolean actionStarted;
    static int[] fighterNames = {108, 109, 110, 111, 112, 113, 114, 115, 116, 117};
    private static final int[] MODES = {4, 3, 5, 1};
    private static final String LETTERS = " ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
    private static int[] focus = new int[84];
    private static int[] statBase = new int[4];
    private static String[] names = new String[4];
    private static char[] nameChars = new char[8];
    private static int nameLength;
    private static int nameCursor;
    private static int tier;
    private static int editSlot;
    private static int arcadeOpponent;
    private static int arcadeResult;
    private static boolean arcadeNext;
    private static boolean arcadeWon;
    private static boolean storyRun;
    private static long tickerStart;
    private static int[] shade;
    
    static void init()
    {
        pageItems = new int[84][];
        pageItems[0] = new int[] {1};
        pageItems[1] = new int[] {2, 3, 4, 5, 6, 15};
        pageItems[5] = new int[] {145, 146, 147, 148};
        pageItems[6] = list(190, 19);
        pageItems[9] = new int[] {136, 137};
        pageItems[10] = new int[] {153};
        pageItems[11] = new int[] {142, 143, 144};
        pageItems[12] = list(1000, 10);
        pageItems[13] = pageItems[82] = pageItems[83] = new int[] {1};
        pageItems[14] = new int[] {149, 150};
        pageItems[28] = pageItems[79] = new int[] {138, 139, 140, 141};
        Board.customFighters = new int[] {2, 3, 4, 5};
        currentPage = 0;
        focusedItem = 0;
        refresh();
    }
    
    private static int[] list(int first, int count)
    {
        int[] r = new int[count];
        for(int i = 0; i < count; i++)
        {
            r[i] = first + i;
        }
        return r;
    }
    
    // End of scene 20: the title (scene 40); the title on 5: the second load (scene 21)
    static void advanceStartup()
    {
        if(Input.getScene() == 20)
        {
            Input.setSoundMode(savedSoundMode != 0 ? savedSoundMode : 4);
            Input.setScene(40);
            return;
        }
        currentPage = 0;
        focusedItem = 0;
        Input.setScene(21);
    }
    
    private static int fighterCount()
    {
        return Board.lastUsedSlot < 2 ? 0 : Board.lastUsedSlot > 5 ? 4 : Board.lastUsedSlot - 1;
    }
    
    static boolean isUnlocked(int n)
    {
        return (achievements >> n & 1) != 0;
    }
    
    static void unlockAchievement(int n)
    {
        if(!isUnlocked(n))
        {
            achievements |= 1 << n;
            Input.saveState();
        }
    }
    
    // A slot saved with a standard fighter (0-9, Input.applySavedFighter): that fighter plays
    static void setPlayerFighter(int fighter)
    {
        Board.playerFighter = fighter;
    }
    
    static void leaveStory(int page)
    {
        if(page != 1)
        {
            // the story has ended: nothing left to continue
            storyRun = false;
            progressFlags &= ~6;
        }
        showPage(page, false);
    }
    
    // Back to the menu from a story or a fight: frees the fight sheets
    static void leaveToMenu()
    {
        Input.releaseSprites6To8();
        Input.resetInput();
    }
    
    /** Shows a page; keep returns to the item chosen there last time. */
    static void showPage(int page, boolean keep)
    {
        if(storyRun && page == 1)
        {
            saveStory();
        }
        if(page == 4 || page == 8)
        {
            loadNames();
        }
        if(page == 13 || page >= 82)
        {
            Input.saveState();
        }
        focus[currentPage] = focusedItem;
        currentPage = page;
        focusedItem = keep ? focus[page] : 0;
        refresh();
        for(int i = 0; i < 4 && (page == 28 || page == 79); i++)
        {
            statBase[i] = Board.playerStats[0][i];
        }
        pageFrame = 0;
        itemsInPlace = false;
        actionStarted = false;
        clearMessage();
    }
    
    // Rebuilds the pages whose items depend on the progress and the custom fighters
    static void refresh()
    {
        int count = fighterCount();
        pageItems[2] = (progressFlags & 2) != 0 ? new int[] {130, 131} : new int[] {130};
        pageItems[7] = (progressFlags & 1) != 0 ? new int[] {132, 133, 134} : new int[] {132, 133};
        pageItems[8] = list(1000, 10 + count);
        int[] items = new int[count < 4 ? count + 1 : count];
        for(int k = 0; k < count; k++)
        {
            items[k] = 1010 + k;
        }
        if(count < 4)
        {
            items[count] = 135;
        }
        pageItems[4] = items;
        if(focusedItem >= pageItems[currentPage].length)
        {
            focusedItem = 0;
        }
        selectedStat = focusedItem & 3;
    }
    
    // Names of the custom fighters, read through the player fields
    private static void loadNames()
    {
        for(int k = 0; k < fighterCount(); k++)
        {
            Input.loadSlot(k + 2, false);
            names[k] = Board.playerName;
        }
    }
    
    // Story left for the menu: slot 1 (and the fighter's own slot) keep it for Continue
    private static void saveStory()
    {
        storyRun = false;
        progressFlags = progressFlags & ~4 | 2 | (Board.playerFighter >= 10 ? 4 : 0);
        Input.saveSlot(1);
        if(Board.playerFighter >= 10)
        {
            Input.saveSlot(Board.customFighters[Board.playerFighter - 10]);
        }
    }
    
    // Scene 52 (n = 0): the in-fight menu; scene 53 (n = 2): starts the run chosen in the menu
    static void setOption(int n)
    {
        if(n == 0)
        {
            matchFlags |= 1;
            showPage(14, false);
            return;
        }
        actionStarted = true;
        hitSides = 0;
        if(runChoice == 2)
        {
            arcadeStage = 1;
            arcadeNext = false;
            arcadeOpponent = (Input.random.nextInt() & 0x7fffffff) % 10;
            // a custom fighter goes through startStory, which hands over to advanceArcade
            if(Board.playerFighter >= 10)
            {
                MatchScreen.startStory();
                return;
            }
            MatchScreen.playing = false;
            advanceArcade();
            return;
        }
        arcadeStage = 0;
        storyRun = true;
        if(runChoice == 3)
        {
            MatchScreen.continueStory();
            return;
        }
        MatchScreen.levelNumber = tier * 15;
        MatchScreen.storyWins = 0;
        MatchScreen.reversed = false;
        progressFlags &= ~2;
        // setupLevel reloads a custom fighter from its slot before every fight
        if(Board.playerFighter >= 10)
        {
            Input.saveSlot(Board.customFighters[Board.playerFighter - 10]);
        }
        MatchScreen.startStory();
    }
    
    // Next arcade fight, set up as a story type-1 record would; past the last one the run is won
    static void advanceArcade()
    {
        if(arcadeNext)
        {
            arcadeStage++;
        }
        arcadeNext = true;
        if(arcadeStage > (Board.playerFighter < 10 ? 9 : 10))
        {
            endArcade(true);
            return;
        }
        do
        {
            arcadeOpponent = (arcadeOpponent + 1) % 10;
        }
        while(arcadeOpponent == Board.playerFighter);
        Board.opponentFighter = arcadeOpponent;
        MatchScreen.recordType = 1;
        MatchScreen.difficulty = 1;
        MatchScreen.levelNumber = tier * 15 + arcadeStage - 1;
        MatchScreen.fightSetUp = false;
        MatchScreen.tutorialActive = false;
        MatchScreen.finished = false;
        hitSides = 0;
        if(Board.playerFighter >= 10)
        {
            Input.saveSlot(Board.customFighters[Board.playerFighter - 10]);
        }
        Input.setScene(54);
    }
    
    // Scene 66 after an arcade fight: a win (streak above 0) goes on, a loss ends the run
    static void endArcadeFight()
    {
        if(winStreak > 0 && arcadeStage > 0)
        {
            advanceArcade();
            return;
        }
        endArcade(false);
    }
    
    private static void endArcade(boolean complete)
    {
        arcadeWon = complete;
        arcadeResult = arcadeStage > 0 ? arcadeStage - 1 : 0;
        if(arcadeResult > bestArcadeRun)
        {
            bestArcadeRun = arcadeResult;
        }
        arcadeStage = 0;
        MatchScreen.playing = false;
        actionStarted = true;
        // scene 67 reloads the menu sheets and shows currentPage
        currentPage = 13;
        Input.setScene(67);
    }
    
    // Acts on an item: opens its page or does its job
    static void selectItem(int item)
    {
        if(item >= 1000)
        {
            int fighter = item - 1000;
            if(currentPage == 4)
            {
                editSlot = fighter - 8;
                showPage(9, true);
                return;
            }
            if(currentPage == 12)
            {
                // a new fighter: look of a standard one, base stats 5 and 10 points to spend
                Board.playerProfile[2] = (byte) fighter;
                for(int i = 0; i < 4; i++)
                {
                    Board.playerStats[0][i] = Board.playerStats[1][i] = 5;
                }
                MatchScreen.statPoints = 10;
                editSlot = fighterCount() + 2;
                Board.savedFighter = editSlot + 8;
                showPage(28, true);
                return;
            }
            Board.playerFighter = fighter;
            if(fighter >= 10)
            {
                Input.loadSlot(Board.customFighters[fighter - 10], false);
            }
            else
            {
                Board.savedFighter = fighter;
            }
            start();
            return;
        }
        switch(item)
        {
            case 3:
                runChoice = 2;
                showPage(7, true);
                return;
            case 15:
                actionStarted = true;
                Input.setScene(100);
                return;
            case 130:
                runChoice = 1;
                showPage(7, true);
                return;
            case 131:
                Input.loadSlot(1, false);
                if(Board.savedFighter >= 10)
                {
                    Board.playerFighter = Board.savedFighter;
                    Input.saveSlot(Board.customFighters[Board.playerFighter - 10]);
                }
                runChoice = 3;
                start();
                return;
            case 132:
            case 133:
            case 134:
                tier = item - 132;
                showPage(8, true);
                return;
            case 135:
                nameLength = 0;
                nameCursor = 0;
                showPage(10, false);
                return;
            case 136:
                Input.loadSlot(editSlot, false);
                showPage(28, false);
                return;
            case 137:
                deleteFighter();
                showPage(4, false);
                return;
            case 142:
            case 143:
            case 144:
                Board.playerProfile[1] = (byte) (item - 142);
                showPage(12, true);
                return;
            case 145:
            case 146:
            case 147:
            case 148:
                savedSoundMode = MODES[item - 145];
                Input.setSoundMode(savedSoundMode);
                Input.saveState();
                return;
            case 149:
                actionStarted = true;
                Input.setScene(61);
                return;
            case 150:
                MatchScreen.playing = false;
                leaveToMenu();
                if(arcadeStage > 0)
                {
                    endArcade(false);
                    return;
                }
                showPage(1, false);
                return;
            case 153:
                String name = new String(nameChars, 0, nameLength).trim();
                if(name.length() > 0)
                {
                    Board.playerName = name;
                    showPage(11, true);
                }
                return;
            default:
                if(item < 81)
                {
                    showPage(item, true);
                }
        }
    }
    
    private static void start()
    {
        actionStarted = true;
        Input.setScene(53);
    }
    
    // The last fighter moves into the freed slot, then saveOrLoad drops the last slot
    private static void deleteFighter()
    {
        int last = fighterCount() + 1;
        if(editSlot < last)
        {
            Input.loadSlot(last, false);
            Board.savedFighter = editSlot + 8;
            Input.saveSlot(editSlot);
        }
        if((progressFlags & 4) != 0)
        {
            progressFlags &= ~6;
        }
        Input.saveOrLoad(editSlot, editSlot);
    }
    
    // Stat points done: page 79 goes on with the run, page 28 keeps the fighter in its slot
    private static void finishStats()
    {
        for(int i = 0; i < 4; i++)
        {
            Board.playerStats[1][i] = Board.playerStats[0][i];
        }
        if(currentPage == 79)
        {
            actionStarted = true;
            Input.saveSlot(Board.customFighters[Board.playerFighter - 10]);
            if(arcadeStage > 0)
            {
                Input.swapToMenuSheets();
                advanceArcade();
                return;
            }
            MatchScreen.loadScene();
            return;
        }
        boolean fresh = editSlot > fighterCount() + 1;
        Input.saveSlot(editSlot);
        if(fresh)
        {
            Board.lastUsedSlot = editSlot;
            Input.saveState();
        }
        showPage(4, true);
    }
    
    private static void back()
    {
        switch(currentPage)
        {
            case 1:
                return;
            case 14:
                selectItem(149);
                return;
            case 7:
                showPage(runChoice == 2 ? 1 : 2, true);
                return;
            case 8:
                showPage(7, true);
                return;
            case 9:
            case 10:
            case 28:
                showPage(4, true);
                return;
            case 11:
            case 12:
                showPage(currentPage - 1, true);
                return;
            default:
                showPage(1, true);
        }
    }
    
    static void update()
    {
        Input.applyCheats();
        pageFrame++;
        updateTicker();
        if(menuMarker != null)
        {
            menuMarker.update();
        }
        leftSoftHeld = Input.isHeld(4096L);
        rightSoftHeld = Input.isHeld(8192L);
        if(!itemsInPlace)
        {
            itemsInPlace = pageFrame >= 3;
            return;
        }
        if(actionStarted)
        {
            return;
        }
        int count = pageItems[currentPage].length;
        boolean fire = Input.wasReleased(16416L) || Input.wasReleased(4096L);
        boolean back = Input.wasReleased(8192L);
        if(currentPage == 10)
        {
            // name entry: up/down cycle the letter, left/right move, fire accepts
            int step = Input.isRepeated(131076L) ? 1 : Input.isRepeated(262400L) ? -1 : 0;
            if(step != 0 && nameCursor == nameLength && nameLength < 8)
            {
                nameChars[nameLength++] = ' ';
            }
            if(step != 0 && nameCursor < nameLength)
            {
                int c = LETTERS.indexOf(nameChars[nameCursor]) + step + LETTERS.length();
                nameChars[nameCursor] = LETTERS.charAt(c % LETTERS.length());
            }
            if(Input.isRepeated(32784L) && nameCursor > 0)
            {
                nameCursor--;
            }
            if(Input.isRepeated(65600L) && nameCursor < nameLength && nameCursor < 7)
            {
                nameCursor++;
            }
            if(fire)
            {
                selectItem(153);
            }
            else if(back)
            {
                back();
            }
            return;
        }
        if(Input.isRepeated(131076L))
        {
            focusedItem = (focusedItem + count - 1) % count;
        }
        if(Input.isRepeated(262400L))
        {
            focusedItem = (focusedItem + 1) % count;
        }
        if(currentPage == 28 || currentPage == 79)
        {
            // right or fire spends a point on the stat, left takes back one spent here
            selectedStat = focusedItem;
            byte[] stats = Board.playerStats[0];
            if((Input.isRepeated(65600L) || Input.wasReleased(16416L)) && MatchScreen.statPoints > 0 && stats[focusedItem] < 20)
            {
                stats[focusedItem]++;
                MatchScreen.statPoints--;
            }
            if(Input.isRepeated(32784L) && stats[focusedItem] > statBase[focusedItem])
            {
                stats[focusedItem]--;
                MatchScreen.statPoints++;
            }
            if(Input.wasReleased(4096L) || back && currentPage == 79)
            {
                finishStats();
            }
            else if(back)
            {
                back();
            }
            return;
        }
        if(fire)
        {
            selectItem(pageItems[currentPage][focusedItem]);
        }
        else if(back)
        {
            back();
        }
    }
    
    static void paint(Graphics g)
    {
        g.setClip(0, 0, 176, 204);
        drawScenery(g, 0, 176 - (width(4, 0) << 1), 4);
        drawGround(g, -(width(4, 4) / 5), 204 - height(4, 4), 0);
        FontRenderer.selectDefaultFont();
        int lineHeight = FontRenderer.lineHeight;
        int slide = itemsInPlace ? 0 : (3 - pageFrame) * 60;
        int title = currentPage < 81 ? currentPage : currentPage + 100;
        int barHeight = barHeight();
        drawBar(g, slide, 4, 176, true, 0);
        FontRenderer.drawText(g, title, slide + (176 - FontRenderer.textWidth(title) >> 1), 4 + (barHeight - lineHeight >> 1), 0);
        int y = barHeight + 10;
        if(currentPage == 10)
        {
            String name = new String(nameChars, 0, nameLength);
            drawPanel(g, 28, y, 120, lineHeight + 8);
            int x = 88 - (FontRenderer.glyphsWidth(name) >> 1);
            FontRenderer.drawGlyphs(g, FontRenderer.toGlyphs(name), x, y + 4, 0);
            if((pageFrame & 4) == 0)
            {
                g.setColor(0xFFE040);
                g.fillRect(x + FontRenderer.glyphsWidth(name.substring(0, nameCursor)), y + 4 + lineHeight, nameCursor < nameLength ? FontRenderer.glyphsWidth(name.substring(nameCursor, nameCursor + 1)) : 6, 2);
            }
            y += lineHeight + 12;
            drawWrappedText(g, 161, 4, y, 168, lineHeight * 3, false, 17);
            y += lineHeight * 3 + 4;
        }
        if(currentPage == 13 || currentPage >= 82)
        {
            drawPanel(g, 6, y, 164, 92);
            drawWrappedText(g, currentPage == 13 ? (arcadeWon ? 158 : 157) : currentPage + 102, 8, y + 4, 160, 84 - (currentPage == 13 ? lineHeight << 1 : 0), true, 17);
            if(currentPage == 13)
            {
                drawString(g, FontRenderer.getText(156) + arcadeResult, 6, y + 88 - (lineHeight << 1), 164);
                drawString(g, FontRenderer.getText(155) + bestArcadeRun, 6, y + 88 - lineHeight, 164);
            }
            y += 98;
        }
        int itemHeight = itemHeight();
        int softHeight = softHeight();
        int bottom = 202 - softHeight - (currentPage == 6 ? 54 : currentPage == 28 || currentPage == 79 ? lineHeight + 4 : 0);
        int[] items = pageItems[currentPage];
        int visible = (bottom - y) / (itemHeight + 2);
        if(visible < 1)
        {
            visible = 1;
        }
        int first = focusedItem >= visible ? focusedItem - visible + 1 : 0;
        for(int i = first; i < items.length && i < first + visible; i++, y += itemHeight + 2)
        {
            int item = items[i];
            int w = i == focusedItem ? 150 : 140;
            int x = (176 - w >> 1) + slide;
            drawMenuItem(g, x, y, w, item >= 1010 ? -1 : item >= 1000 ? fighterNames[item - 1000] : item, i == focusedItem);
            if(item >= 1010)
            {
                drawString(g, names[item - 1010], x, y + (itemHeight - lineHeight >> 1), w);
            }
            if(currentPage == 28 || currentPage == 79)
            {
                String value = String.valueOf(Board.playerStats[0][i]);
                FontRenderer.drawGlyphs(g, FontRenderer.toGlyphs(value), x + w - 6 - FontRenderer.glyphsWidth(value), y + (itemHeight - lineHeight >> 1), 0);
            }
            if(currentPage == 5 || currentPage == 6)
            {
                // the sound mode in use, the achievements unlocked
                boolean on = currentPage == 6 ? isUnlocked(i) : MODES[i] == soundMode || i == 3 && soundMode != 3 && soundMode != 4 && soundMode != 5;
                g.setColor(0xFFFFFF);
                g.drawRect(x + w - 14, y + (itemHeight >> 1) - 4, 8, 8);
                if(on)
                {
                    g.fillRect(x + w - 12, y + (itemHeight >> 1) - 2, 5, 5);
                }
            }
            if(i == focusedItem && menuMarker != null)
            {
                menuMarker.setPosition(x - 12, y + (itemHeight - 10 >> 1));
                menuMarker.paint(g);
            }
        }
        if(currentPage == 6)
        {
            drawPanel(g, 4, bottom + 2, 168, 52);
            drawWrappedText(g, 210 + focusedItem, 6, bottom + 4, 164, 48, false, 17);
        }
        if(currentPage == 28 || currentPage == 79)
        {
            drawString(g, FontRenderer.getText(154) + MatchScreen.statPoints, 0, bottom + 2, 176);
        }
        drawSoftKey(g, 0, currentPage == 10 || currentPage == 28 || currentPage == 79 ? 153 : 151);
        if(currentPage != 1 && currentPage != 79)
        {
            drawSoftKey(g, 2, 152);
        }
    }
    
    // ---- drawing helpers (each leaves the clip at the whole screen) ----
    
    private static int width(int sheet, int frame)
    {
        return Input.sprites[sheet] == null ? 0 : Input.sprites[sheet].frameWidths[frame];
    }
    
    private static int height(int sheet, int frame)
    {
        return Input.sprites[sheet] == null ? 0 : Input.sprites[sheet].frameHeights[frame];
    }
    
    private static void drawFrame(Graphics g, int sheet, int frame, int x, int y)
    {
        if(Input.sprites[sheet] != null)
        {
            Input.sprites[sheet].drawFrame(g, frame, x, y, 0);
        }
    }
    
    // Frame of sheet 3 seen only through the strip (x, y, w, h): the edges of boxes
    private static void drawEdge(Graphics g, int frame, int x, int y, int w, int h)
    {
        g.setClip(x, y, w, h);
        drawFrame(g, 3, frame, x, y);
        g.setClip(0, 0, 176, 204);
    }
    
    private static int itemHeight()
    {
        return Math.max(height(3, 3), FontRenderer.lineHeight + 2);
    }
    
    private static int barHeight()
    {
        return Math.max(height(3, 6), FontRenderer.lineHeight + 2);
    }
    
    private static int softHeight()
    {
        return Math.max(height(3, 19), FontRenderer.lineHeight + 2);
    }
    
    private static void drawString(Graphics g, String s, int x, int y, int w)
    {
        FontRenderer.drawGlyphs(g, FontRenderer.toGlyphs(s), x + (w - FontRenderer.glyphsWidth(s) >> 1), y, 0);
    }
    
    // Backdrop: count frames of sheet 4 as a skyline standing on the floor (lowered by y), the
    // first two ending at the right edge at x
    static void drawScenery(Graphics g, int y, int x, int count)
    {
        g.setClip(0, 0, 176, 204);
        g.setColor(0x101828);
        g.fillRect(0, 0, 176, 204);
        int w = width(4, 0);
        for(int i = 0; i < count; i++)
        {
            drawFrame(g, 4, i, x + w * (i & 1) - (i >> 1) * (w << 1), y + 204 - height(4, 4) - height(4, i));
        }
    }
    
    // Floor: frame 4 of sheet 4 repeated from x (shifted by offset) across the screen at y
    static void drawGround(Graphics g, int x, int y, int offset)
    {
        int w = width(4, 4);
        g.setColor(0x2A1C10);
        g.fillRect(0, y, 176, 204 - y);
        if(w <= 0)
        {
            return;
        }
        for(x -= offset % w; x < 176; x += w)
        {
            drawFrame(g, 4, 4, x, y);
        }
    }
    
    static void drawMenuItem(Graphics g, int x, int y, int w, int textId, boolean focused)
    {
        int h = itemHeight();
        g.setClip(0, 0, 176, 204);
        g.setColor(focused ? 0xA01010 : 0x283048);
        g.fillRect(x, y, w, h);
        g.setColor(focused ? 0xFFE040 : 0x6878B0);
        g.drawRect(x, y, w - 1, h - 1);
        drawEdge(g, focused ? 2 : 3, x, y, 4, h);
        if(textId >= 0)
        {
            FontRenderer.drawText(g, textId, x + (w - FontRenderer.textWidth(textId) >> 1), y + (h - FontRenderer.lineHeight >> 1), 0);
        }
    }
    
    static void drawPanel(Graphics g, int x, int y, int w, int h)
    {
        g.setClip(0, 0, 176, 204);
        g.setColor(0x182038);
        g.fillRect(x, y, w, h);
        g.setColor(0xC0C8E0);
        g.drawRect(x, y, w - 1, h - 1);
        drawFrame(g, 3, 5, x, y);
        drawFrame(g, 3, 5, x + w - width(3, 5), y);
        g.setClip(0, 0, 176, 204);
    }
    
    // Name bar; style 1 and 2 put the frame-7 cap at the right or left end
    static void drawBar(Graphics g, int x, int y, int w, boolean highlight, int style)
    {
        int h = barHeight();
        g.setClip(0, 0, 176, 204);
        g.setColor(highlight ? 0x901818 : 0x401010);
        g.fillRect(x, y, w, h);
        drawEdge(g, 6, x, y + h - 2, w, 2);
        if(style == 1)
        {
            drawEdge(g, 7, x + w - 4, y, 4, h);
        }
        else if(style == 2)
        {
            drawEdge(g, 7, x, y, 4, h);
        }
    }
    
    /**
     * Text id wrapped to w and aligned by anchor in the box; reveal uncovers it downwards from the
     * last clearMessage, and revealDone is set once all of it shows.
     */
    static void drawWrappedText(Graphics g, int id, int x, int y, int w, int h, boolean reveal, int anchor)
    {
        int shown = h;
        if(reveal)
        {
            long time = (System.currentTimeMillis() - tickerStart) / 10;
            if(time < h)
            {
                shown = (int) time;
            }
            else
            {
                revealDone = true;
            }
        }
        g.setClip(x, y, w, shown);
        FontRenderer.drawTextBox(g, id, x, y, w, h, anchor, 1);
        g.setClip(0, 0, 176, 204);
    }
    
    // Holding fire hurries the revealed text on
    static void updateTicker()
    {
        if(Input.isHeld(16416L))
        {
            tickerStart -= 60;
        }
    }
    
    static void clearMessage()
    {
        tickerStart = System.currentTimeMillis();
        revealDone = false;
    }
    
    // Soft key label: side 0 left, 2 right, else centred; drawn pressed while the key is held
    static void drawSoftKey(Graphics g, int side, int textId)
    {
        FontRenderer.selectDefaultFont();
        int h = softHeight();
        int w = FontRenderer.textWidth(textId) + 8 + width(3, 19);
        int x = side == 0 ? 0 : side == 2 ? 176 - w : 88 - (w >> 1);
        boolean held = side == 0 ? leftSoftHeld : side == 2 && rightSoftHeld;
        g.setClip(0, 0, 176, 204);
        g.setColor(held ? 0xA01010 : 0x202838);
        g.fillRect(x, 204 - h, w, h);
        drawFrame(g, 3, held ? 20 : 19, side == 2 ? x + w - width(3, 19) - 1 : x + 1, 204 - h + (h - height(3, 19) >> 1));
        FontRenderer.drawText(g, textId, side == 2 ? x + 3 : x + 4 + width(3, 19), 204 - h + (h - FontRenderer.lineHeight >> 1), 0);
    }
    
    // Darkens the part of the box on screen to half brightness (drawRGB is not clipped everywhere)
    static void drawOverlay(Graphics g, int x, int y, int w, int h)
    {
        if(shade == null)
        {
            shade = new int[176];
            for(int i = 0; i < 176; i++)
            {
                shade[i] = 0x80000000;
            }
        }
        int right = x + w > 176 ? 176 : x + w;
        int bottom = y + h > 204 ? 204 : y + h;
        x = x < 0 ? 0 : x;
        g.setClip(0, 0, 176, 204);
        for(y = y < 0 ? 0 : y; y < bottom && x < right; y++)
        {
            g.drawRGB(shade, 0, 176, x, y, right - x, 1, true);
        }
    }
    
    // Versus name plate: the player's (top) red, the opponent's blue, frame 8 at both ends
    static void drawNamePlate(Graphics g, int x, int y, int w, boolean highlight, boolean top)
    {
        int h = height(3, 8);
        g.setClip(0, 0, 176, 204);
        g.setColor(top ? 0x801818 : 0x182880);
        g.fillRect(x, y, w, h);
        if(highlight)
        {
            g.setColor(0xFFE040);
            g.drawRect(x, y, w - 1, h - 1);
        }
        drawEdge(g, 8, x, y, 3, h);
        drawEdge(g, 8, x + w - 3, y, 3, h);
    }
}
