/*
 * Drives story mode and the fight from shared static state. loadScene reads records from chunk 2
 * of the "wb" store up to the wanted scene and copies that record into stateData. Depending on the
 * record it shows story panels (updateStoryPanel, advanceStory, paintPanel), a two-option choice
 * (updateChoice, paintChoice), or a fight that opens with the versus slide (updateVersus,
 * paintVersus). In the fight, each updateFrame call turns key masks into commands for side 0, lets
 * runAi or a scripted special (startSpecial, stepPath) move the units, and resolves hits, stuns
 * and recovery in updateUnit. endRound can lead back to loadScene. paintGame draws the arena, the
 * units and the HUD from the same fields, shifted by the camera offset in viewX and viewY.
 */
import javax.microedition.lcdui.Graphics;

final class MatchScreen
{
    /**
     * Counts rounds won in endRound while playing is set; startStory resets it to 0.
     */
    public static byte storyWins;
    
    /**
     * Set by startStory and continueStory. It is cleared when the player leaves with the 8192
     * mask, when a type 3 record ends the story, or when side 1 ends a round. endRound and
     * nextTutorialStep read it to decide whether to go back to loadScene.
     */
    static boolean playing;
    
    /**
     * loadScene sets this once it has read a record past index 0; continueStory clears it again
     * after its own loadScene call.
     */
    static boolean finished;
    
    /**
     * Set when loadScene is asked for scene 28 and cleared for scene 22; while set, a request for
     * scene 35 is served by scene 44.
     */
    static boolean reversed;
    
    /**
     * Set, together with lastRecord 89, when a type 3 record ends the story.
     */
    static boolean won;
    
    /**
     * Set at the end of the story only when levelNumber / 15 is 2, which means levelNumber 30 to
     * 44.
     */
    static boolean bonusStage;
    
    /**
     * Index of the last record loadScene read, counting from 0, or -1 before any read; 89 marks
     * that the story has ended. updateChoice and loadScene grant achievements based on its value.
     */
    public static int lastRecord;
    
    /**
     * Type of the last record read. 0 and 2 show panels, 1 starts a fight and 3 ends the story;
     * any other type sends loadScene to scene 70.
     */
    static int recordType;
    
    /**
     * Input and output of loadScene. On entry it is the record index to read up to, where -1 reads
     * record 0; after the read it is the next-scene id stored in that record.
     */
    private static int storyScene;
    
    /**
     * Byte offset reached in chunk 2 when the last load finished.
     */
    private static int dataOffset;
    
    /**
     * Current page of the record, counting from 0. Page p takes its text id from stateData[9 + 2p]
     * and its portrait from stateData[10 + 2p].
     */
    private static int pageIndex;
    
    /**
     * Bit 0 flips each time a page slides out. Even keeps the portrait on the left with the panel
     * coming from the right; odd mirrors both.
     */
    private static int flipPhase;
    
    /**
     * Slide position of the panel: 0 at rest and -115 fully out. It moves by panelVelocity each
     * frame (15 in, -15 out), so a full slide takes 8 frames.
     */
    private static int panelX;
    
    private static int panelVelocity;
    
    /**
     * Fields of the current record. For types 0 and 2: [1] choice count, [2] 1 while the choice is
     * shown, [3] choice text, [4] and [5] option labels, [6] and [7] next scene per option, [8]
     * page count, and from [9] two ints per page. Type 1 fills [0..5], with [0] as difficulty and
     * [1] as opponent. 29 slots hold at most 10 pages.
     */
    private static int[] stateData = new int[29];
    
    /**
     * Portrait layers for the story. Entry 0 is drawn under every portrait and entry p + 1 is
     * portrait p. Set to null when the player leaves the story.
     */
    public static SpriteFrame[] frameSets;
    
    /**
     * Focus of the two choice options. Exactly one is true after resetChoice and after each key
     * that moves focus; paintChoice widens the focused one.
     */
    private static boolean firstOptionFocused;
    
    private static boolean secondOptionFocused;
    
    /**
     * True in a frame where the 16416 mask is held on a story panel; paintPanel then draws key
     * frame 37 instead of 36.
     */
    public static boolean fireHeld;
    
    /**
     * Versus-screen offsets in 1/256 pixel; paintVersus shifts each one right by 8. applyMode
     * starts them off screen at -45056 (-176 px) or -52736 (-206 px), and updateVersus brings them
     * in and out again.
     */
    private static int bannerScroll;
    
    private static int ringScroll;
    
    private static int fighterScroll;
    
    private static int postScroll;
    
    private static int plateScroll;
    
    /**
     * Versus-screen tiles. 1 and 0 are stacked up beside each ring, 2 caps each row of 0, and 3
     * and 4 sit beside the name plates.
     */
    public static SpriteFrame[] tileSets;
    
    /**
     * Colour of the side 0 health bar. paintGame uses the second colour for one paint whenever
     * attr 42 differs from lastHealthA.
     */
    private static int healthColorA;
    
    private static int healthColorB;
    
    /**
     * Health value seen at the previous paint. applyMode copies the current attr 42 into both
     * fields, so no bar flashes when the fight starts.
     */
    private static int lastHealthA;
    
    private static int lastHealthB;
    
    /**
     * Marker unit for the target spot. It is updated only while hasTarget is set, and paintGame
     * places it at targetX, targetZ while laneLocked[2] is set.
     */
    static Unit cursor;
    
    /**
     * Side running a scripted sequence, or -1. startSpecial, evaluateThreat, updateUnit and
     * nextTutorialStep set it; stepPath clears it once the path is done and the side can move.
     */
    static int scriptSide;
    
    /**
     * Points a custom fighter may spend after a story win: the total by which its four stats fall
     * short of 20, capped at 2.
     */
    static int statPoints;
    
    /**
     * Action played by the running script, or -1 for scripts that only walk path nodes. stepPath
     * and updateUnit compare it with specific action numbers.
     */
    static int scriptAction;
    
    /**
     * Selects the branch of stepPath's switch. updateUnit sets it to -1 when a mode 2 hold ends
     * after its script has finished.
     */
    static int scriptMode;
    
    /**
     * Script path: up to four node ids in pathNodes, with pathLength of them used and pathStep the
     * index reached (starting at -1). stepPath ends the script once pathStep reaches pathLength.
     */
    static int pathStep;
    
    static int pathLength;
    
    static int[] pathNodes;
    
    /**
     * True while the fight intro banner and prompt play. It keeps the fight logic in updateFrame
     * from running and hides the hint soft key.
     */
    static boolean bannerShown;
    
    /**
     * Lowered by elapsed time in updateFrame while it is positive. While above 0, free movement of
     * side 0 and runAi are held back.
     */
    private static int delayTimer;
    
    private static int bannerFrame;
    
    /**
     * Phase 0 grows the banner over bannerFrame 0 to 4, phase 1 runs the prompt sequences, and
     * phase 2 runs bannerFrame on to 8.
     */
    private static int bannerPhase;
    
    /**
     * Level passed to setupLevel. It selects the stat tier (level / 15) and the opponent scaling,
     * and runAi gives the AI levelNumber + 1.
     */
    static int levelNumber;
    
    /**
     * Direction of the last single press, 0 to 3, used for dash detection. A bounce in updateUnit
     * sets it to -1, which no direction matches.
     */
    static int lastDirection;
    
    /**
     * Time of the first press of a possible dash, or -1; the window expires after 500 ms.
     */
    private static int dashTime;
    
    /**
     * Time of an 8200 press against an opponent of action type 5, or -1. A second press gives
     * command 128; 500 ms without one gives input 256.
     */
    static int grabPressTime;
    
    /**
     * Screen shake state: paintGame raises the arena by shakeOffset while shakeTimer is 0 or more.
     */
    private static int shakeTimer;
    
    private static int shakeOffset;
    
    private static int shakeRange;
    
    private static int shakeStep;
    
    /**
     * stateData[0] of the fight record. 0 starts the tutorial, 2 enables the target spot, and 3
     * sets AI input 48 to 0 and blocks nextMove 3.
     */
    static int difficulty;
    
    static boolean fightSetUp;
    
    /**
     * Recomputed at the start of each updateFrame, before input is read: -1 or 0 to 3.
     */
    static int nextMove;
    
    private static int finishTimer;
    
    /**
     * 0 until a finishing action (75 or 66) completes; finishTimer counts frames toward the next
     * stage.
     */
    private static int finishStage;
    
    /**
     * Screen offset of the arena origin. moveCamera eases it toward the units' midpoint, and
     * setupLevel starts it at (88, 132).
     */
    static int viewX;
    
    static int viewY;
    
    private static boolean commandsBlocked;
    
    static int[] thresholds;
    
    /**
     * Draw modes passed to Board.applyDrawModes: entries 0 and 1 per side, entry 2 for the cursor.
     * A hold switches the holder to 5, and a release switches it to 42.
     */
    static int[] laneModes;
    
    /**
     * Entries 0 and 1 are per side and entry 2 is for the cursor. canMove waits for a unit's
     * animation only while its entry is set; paintGame places the cursor while entry 2 is set.
     */
    static boolean[] laneLocked;
    
    /**
     * Side currently carrying the other, or -1. While set, canMove tests the holder's animation
     * for both sides and paintGame draws the held unit at the holder's spot.
     */
    static int holdingSide;
    
    /**
     * Target spot on the floor. dropTarget keeps targetX within -111..111. nextMove 1 and AI
     * decisions 5 and 11 walk to it.
     */
    private static int targetX;
    
    private static int targetZ;
    
    /**
     * True only at difficulty 2 (setupLevel). It enables the cursor update, nextMove 1 and the
     * AI's target walks.
     */
    static boolean hasTarget;
    
    /**
     * Charge level shown by paintGame, where 1 to 3 pick frames 1, 4 and 7. updateFrame resets it
     * to -1; while a charge runs it briefly holds elapsed ms.
     */
    private static int chargeDisplay;
    
    /**
     * messageBox is drawn above the arena centre; promptBox runs intro sequences 0 to 3 while the
     * banner shows.
     */
    static PieceBox messageBox;
    
    static PieceBox promptBox;
    
    /**
     * Horizontal hit extents relative to a unit's x: the A values for side 0, the B values for
     * side 1. hitSpanA and hitSpanB bound the target spot in nextMove 1's overlap test.
     */
    static int hitMinA;
    
    static int hitMaxA;
    
    static int hitMinB;
    
    static int hitMaxB;
    
    static int hitSpanA;
    
    static int hitSpanB;
    
    private static int tutorialStep;
    
    private static int tutorialText;
    
    static int expectedMove;
    
    static int tutorialNode;
    
    private static int tutorialAction;
    
    static boolean tutorialActive;
    
    /**
     * Seven steps of four ints each (text, script node, opponent action, expected move), loaded
     * from chunk 1; tutorialStep indexes them.
     */
    private static int[] tutorialSteps;
    
    /**
     * While true, the step's text covers the screen and the fight is paused until a 16416 press on
     * a step that expects a move.
     */
    private static boolean tutorialTextShown;
    
    /**
     * Puts the choice menu back at slide 0 in phase 0 so updateChoice slides it in again, with the
     * first option focused.
     */
    private static void resetChoice()
    {
        HudRenderer.menuSlide = 0;
        HudRenderer.menuPhase = 0;
        firstOptionFocused = true;
        secondOptionFocused = false;
    }
    
    // Two-option choice shown at the end of a story panel
    static void updateChoice()
    {
        // Phase 0 raises menuSlide to 2 one frame at a time. paintChoice draws each item at 176 -
        // menuSlide * width / 2, so at slide 2 a focused 104-wide item sits at x 72 and an
        // unfocused 96-wide one at 80.
        if(HudRenderer.menuPhase == 0)
        {
            if(HudRenderer.menuSlide < 2)
            {
                HudRenderer.menuSlide++;
                return;
            }
            HudRenderer.menuPhase = 1;
        }
        else if(2 == HudRenderer.menuPhase)
        {
            if(HudRenderer.menuSlide > 0)
            {
                HudRenderer.menuSlide--;
                return;
            }
            if(HudRenderer.arcadeStage > 0)
            {
                HudRenderer.advanceArcade();
                return;
            }
            loadScene();
            return;
        }
        // Only phase 1 reaches the key handling. The 262400 mask moves focus to the second option,
        // and 131076 moves it back to the first.
        if(Input.isPressed(262400L))
        {
            firstOptionFocused = false;
            secondOptionFocused = true;
        }
        if(!firstOptionFocused && Input.isPressed(131076L))
        {
            firstOptionFocused = true;
            secondOptionFocused = false;
        }
        if(Input.wasReleased(16416L))
        {
            // The chosen option's next-scene id becomes storyScene before loadScene reads it.
            storyScene = stateData[firstOptionFocused ? 6 : 7];
            int choice = firstOptionFocused ? 0 : 1;
            // lastRecord is the record just shown. Some records give an achievement per option: the
            // base plus 0 for the first option, plus 1 for the second.
            switch(lastRecord)
            {
                case 6:
                case 55:
                    HudRenderer.unlockAchievement(choice + 11);
                    break;
                case 15:
                    HudRenderer.unlockAchievement(choice + 13);
                    break;
                case 21:
                case 69:
                    HudRenderer.unlockAchievement(choice + 15);
                    break;
                default:
                    break;
            }
            HudRenderer.menuPhase = 2;
        }
    }
    
    // Slides the story panels in and out and handles the soft keys
    static void updateStoryPanel()
    {
        // Panel motion runs only while no choice is shown. Sliding in from -115 by 15 reaches +5
        // after 8 frames and is clamped to 0 with the velocity stopped.
        if(stateData[2] == 0)
        {
            if((panelX += panelVelocity) >= 0)
            {
                panelX = 0;
                panelVelocity = 0;
            }
            // Sliding out by -15 from 0 passes the limit at -120. The next page then slides in
            // mirrored, or loadScene runs once pageIndex exceeds the page count.
            if(panelX < -115)
            {
                if(++pageIndex > stateData[8])
                {
                    loadScene();
                }
                else
                {
                    flipPhase ^= 1;
                    resetPanel();
                }
            }
        }
        fireHeld = false;
        HudRenderer.updateTicker();
        if(Input.isHeld(16416L))
        {
            fireHeld = true;
        }
        if(Input.wasReleased(16416L))
        {
            // A release while the panel moves completes the slide instead of advancing. An
            // in-slide jumps to 0; an out-slide jumps to -115, which the next frame's -15 step
            // takes past the limit.
            if(stateData[2] == 0 && panelX < 0 && panelVelocity > 0)
            {
                panelX = 0;
            }
            else if(stateData[2] == 0 && panelX > -115 && panelVelocity < 0)
            {
                panelX = -115;
            }
            else
            {
                advanceStory();
            }
        }
        // The 8192 mask leaves the story: portraits are dropped, playing ends and the arcade stage
        // is cleared before the return to the menu.
        if(Input.wasReleased(8192L))
        {
            frameSets = null;
            playing = false;
            HudRenderer.arcadeStage = 0;
            HudRenderer.leaveStory(1);
            Input.setScene(50);
            HudRenderer.leaveToMenu();
        }
        HudRenderer.rightSoftHeld = Input.isHeld(8192L);
    }
    
    public static void updateVersus()
    {
        // From applyMode's -45056 (-176 px), bannerScroll needs 13 frames to reach 0 and
        // plateScroll needs 18, so the second branch finishes plateScroll alone.
        if(bannerScroll < 0)
        {
            if((bannerScroll += 3584) > 0)
            {
                bannerScroll = 0;
            }
            if((plateScroll += 2560) > 0)
            {
                plateScroll = 0;
                return;
            }
        }
        else if(plateScroll < 0 && ringScroll < 0)
        {
            if((plateScroll += 2560) > 0)
            {
                plateScroll = 0;
                return;
            }
        }
        else
        {
            // With the plates done, rings, fighters and posts come in at 2560 per frame from
            // -52736. This lasts 17 frames, until ringScroll passes -11264 and sits at -9216.
            if(ringScroll < -11264)
            {
                ringScroll += 2560;
                fighterScroll += 2560;
                postScroll += 2560;
                return;
            }
            if(ringScroll < 11264)
            {
                // fighterScroll and postScroll advance slightly faster than ringScroll here, so
                // fighters and posts drift against the rings.
                ringScroll += 1280;
                fighterScroll += 1360;
                postScroll += 1392;
                return;
            }
            // After 16 slow frames ringScroll is exactly 11264, and everything leaves at 6144 per
            // frame while the plates slide back out. ringScroll and bannerScroll are now positive,
            // so the first two branches no longer match. bannerScroll passes 90112 after 26
            // frames, and scene 60 follows.
            bannerScroll += 3584;
            ringScroll += 6144;
            fighterScroll += 6144;
            postScroll += 6144;
            plateScroll -= 2560;
            if(bannerScroll > 90112)
            {
                Input.setScene(60);
            }
        }
    }
    
    /**
     * Begins a new story from record 0, since storyScene -1 is read as index 0. A custom fighter
     * (id 10 or more) in a running arcade skips the story and advances the arcade.
     */
    public static void startStory()
    {
        playing = true;
        dataOffset = 0;
        lastRecord = -1;
        storyScene = -1;
        storyWins = 0;
        HudRenderer.clearMessage();
        HudRenderer.revealDone = false;
        resetChoice();
        if(Board.playerFighter >= 10 && HudRenderer.arcadeStage > 0)
        {
            HudRenderer.advanceArcade();
            return;
        }
        loadScene();
    }
    
    /**
     * Resumes by using the last record index as the target, so loadScene reads that record again.
     * finished is cleared after the load because loadScene sets it for any index above 0.
     */
    public static void continueStory()
    {
        playing = true;
        dataOffset = 0;
        storyScene = lastRecord;
        lastRecord = -1;
        loadScene();
        finished = false;
    }
    
    // Reads story records up to the current scene and starts what it describes
    public static void loadScene()
    {
        // Every load clears the tutorial flag; a fight record with difficulty 0 sets it again
        // further down.
        tutorialActive = false;
        if(storyScene == 28)
        {
            reversed = true;
        }
        else if(storyScene == 22)
        {
            reversed = false;
        }
        // lastRecord still holds the record finished last, since it is reset only below.
        if(lastRecord == 14 || lastRecord == 63)
        {
            HudRenderer.unlockAchievement(17);
        }
        else if(lastRecord == 33 || lastRecord == 79)
        {
            HudRenderer.unlockAchievement(18);
        }
        // Fighter 2 and the group 0, 6, 3, 1 get their own versions of some scenes, so the record
        // read depends on Board.playerFighter. For example, fighter 6 asking for scene 25 reads
        // record 73.
        if(Board.playerFighter == 2)
        {
            switch(storyScene)
            {
                case 3:
                    storyScene = 52;
                    break;
                case 16:
                    storyScene = 64;
                    break;
                case 17:
                    storyScene = 65;
                    break;
                default:
                    break;
            }
        }
        else if(Board.playerFighter == 0 || Board.playerFighter == 6 || Board.playerFighter == 3 || Board.playerFighter == 1)
        {
            switch(storyScene)
            {
                case 21:
                    storyScene = 69;
                    break;
                case 22:
                    storyScene = 70;
                    break;
                case 23:
                    storyScene = 71;
                    break;
                case 25:
                    storyScene = 73;
                    break;
                case 30:
                    storyScene = 76;
                    break;
                case 36:
                    storyScene = 80;
                    break;
                case 38:
                    storyScene = 82;
                    break;
                case 46:
                    storyScene = 84;
                    break;
                default:
                    break;
            }
        }
        // A second remap keyed by scene and then by fighter or the reversed flag; for example,
        // fighter 3 asking for 24 reads 72.
        switch(storyScene)
        {
            case 6:
                if(Board.playerFighter == 8 || Board.playerFighter == 3 || Board.playerFighter == 4)
                {
                    storyScene = 55;
                }
                break;
            case 8:
                if(Board.playerFighter == 3 || Board.playerFighter == 4)
                {
                    storyScene = 57;
                }
                break;
            case 19:
                if(Board.playerFighter == 7 || Board.playerFighter == 0 || Board.playerFighter == 6 || Board.playerFighter == 5 || Board.playerFighter == 3 || Board.playerFighter == 1)
                {
                    storyScene = 67;
                }
                break;
            case 24:
                if(Board.playerFighter == 3)
                {
                    storyScene = 72;
                }
                break;
            case 31:
                if(Board.playerFighter == 3)
                {
                    storyScene = 77;
                }
                break;
            case 32:
                if(Board.playerFighter == 0 || Board.playerFighter == 6 || Board.playerFighter == 3 || Board.playerFighter == 1 || Board.playerFighter == 5)
                {
                    storyScene = 78;
                }
                break;
            case 35:
                if(reversed)
                {
                    storyScene = 44;
                }
                break;
            default:
                break;
        }
        int target;
        // -1 means no scene has been chosen yet and reads record 0.
        if((target = storyScene) == -1)
        {
            target = 0;
        }
        // Chunk 2 is read whole into Input.recordData and parsed from offset 0 on every load. Both
        // exits below drop the data and close the store.
        RecordStore.openStore("wb", FontRenderer.wbIds);
        Input.recordData = RecordStore.readBytes(2);
        dataOffset = 0;
        lastRecord = -1;
        Input.readOffset = dataOffset;
        // Records are read in order from the start of chunk 2 until record number target has been
        // read, with lastRecord counting them from 0. Each record starts with an int type and,
        // unless the type is 3, an int that goes into storyScene. So after the loop storyScene
        // already holds the id stored in the target record, which is the scene to load next.
        while(lastRecord != target)
        {
            lastRecord++;
            recordType = Unit.readInt(Input.recordData, Input.readOffset);
            Input.readOffset += 4;
            if(recordType != 3)
            {
                storyScene = Unit.readInt(Input.recordData, Input.readOffset);
                Input.readOffset += 4;
                // A type 1 record (fight) carries six ints into stateData[0..5]; slot 1 names the
                // opponent.
                if(recordType == 1)
                {
                    for(int slot = 0; slot < 6; slot++)
                    {
                        stateData[slot] = Unit.readInt(Input.recordData, Input.readOffset);
                        Input.readOffset += 4;
                    }
                    Board.opponentFighter = stateData[1];
                }
                // A type 2 record carries one extra int into stateData[0], ahead of the page data
                // it shares with type 0.
                if(recordType == 2)
                {
                    stateData[0] = Unit.readInt(Input.recordData, Input.readOffset);
                    Input.readOffset += 4;
                }
                // Types other than 0 and 2 end after their fixed fields.
                if(recordType != 0 && recordType != 2)
                {
                    continue;
                }
                int pageCount = Unit.readInt(Input.recordData, Input.readOffset);
                Input.readOffset += 4;
                // The pages follow as pairs from stateData[9]: a text id, then a portrait number.
                stateData[8] = pageCount;
                int index = 9;
                for(int page = 0; page < pageCount; page++)
                {
                    int part = 0;
                    while(part < 2)
                    {
                        stateData[index] = Unit.readInt(Input.recordData, Input.readOffset);
                        Input.readOffset += 4;
                        part++;
                        index++;
                    }
                }
                int choiceCount = Unit.readInt(Input.recordData, Input.readOffset);
                Input.readOffset += 4;
                // The choice starts hidden. Only a count of exactly 1 carries five ints: the
                // choice text, two option labels and the two next-scene ids.
                stateData[2] = 0;
                stateData[1] = choiceCount;
                if(choiceCount == 1)
                {
                    stateData[3] = Unit.readInt(Input.recordData, Input.readOffset);
                    Input.readOffset += 4;
                    stateData[4] = Unit.readInt(Input.recordData, Input.readOffset);
                    Input.readOffset += 4;
                    stateData[5] = Unit.readInt(Input.recordData, Input.readOffset);
                    Input.readOffset += 4;
                    stateData[6] = Unit.readInt(Input.recordData, Input.readOffset);
                    Input.readOffset += 4;
                    stateData[7] = Unit.readInt(Input.recordData, Input.readOffset);
                    Input.readOffset += 4;
                }
                continue;
            }
            // record type 3 ends the story
            if(HudRenderer.isUnlocked(10))
            {
                HudRenderer.unlockAchievement(6);
                Input.setScene(50);
                HudRenderer.leaveStory(82);
            }
            else
            {
                Input.setScene(50);
                HudRenderer.leaveStory(83);
            }
            HudRenderer.unlockAchievement(10);
            HudRenderer.unlockAchievement(8);
            HudRenderer.progressFlags |= 0x1;
            won = true;
            playing = false;
            if(levelNumber / 15 == 2)
            {
                bonusStage = true;
            }
            // Sentinel value that the code after the loop tests; the loop itself is left through
            // the break.
            lastRecord = 89;
            Board.commitProgress(Board.progress);
            Input.recordData = null;
            RecordStore.closeStore();
            Input.setScene(67);
            break;
        }
        // Normal path: start the panel at page 0, off screen and unflipped, and keep the offset
        // reached in chunk 2.
        if(lastRecord != 89)
        {
            if(lastRecord > 0)
            {
                finished = true;
            }
            pageIndex = 0;
            flipPhase = 0;
            resetPanel();
            dataOffset = Input.readOffset;
            Input.recordData = null;
            RecordStore.closeStore();
            if(recordType == 1)
            {
                fightSetUp = false;
                Input.setScene(54);
                // Difficulty 0 turns this fight into the tutorial.
                if((difficulty = stateData[0]) == 0)
                {
                    // the tutorial steps are kept in chunk 1
                    if(tutorialSteps == null)
                    {
                        RecordStore.openStore("wb", FontRenderer.wbIds);
                        Input.recordData = RecordStore.readBytes(1);
                        Input.readOffset = 0;
                        // 28 ints make 7 steps of 4. They stay cached until nextTutorialStep
                        // finishes the tutorial and drops them.
                        tutorialSteps = new int[28];
                        for(int slot = 0; slot < 28; slot++)
                        {
                            tutorialSteps[slot] = Unit.readInt(Input.recordData, Input.readOffset);
                            Input.readOffset += 4;
                        }
                        Input.recordData = null;
                        RecordStore.closeStore();
                    }
                    // The tutorial opponent is fighter 9, or fighter 0 when the player is 9,
                    // because 10 wraps to 0.
                    int opponent = 9;
                    if(9 == Board.playerFighter)
                    {
                        opponent++;
                    }
                    if(opponent >= 10)
                    {
                        opponent = 0;
                    }
                    Board.opponentFighter = opponent;
                    tutorialActive = true;
                    // nextTutorialStep increments first, so -1 makes the first step 0.
                    tutorialStep = -1;
                    nextTutorialStep();
                }
            }
            // Panel records go to scene 75. advanceStory finds the panel at -115 here, so it only
            // clears the message and returns, and the slide-in is left to updateStoryPanel.
            if(recordType == 0)
            {
                Input.setScene(75);
                advanceStory();
            }
            if(recordType == 2)
            {
                Input.setScene(75);
                advanceStory();
            }
            if(recordType == 1)
            {
                Input.setScene(54);
                return;
            }
            // Any type other than 0, 1 and 2 that reaches here goes to scene 70.
            if(recordType != 1 && Input.getScene() != 75)
            {
                Input.setScene(70);
            }
        }
    }
    
    private static void advanceStory()
    {
        // The message and reveal flag are cleared on every call, even when the panel is still
        // sliding in and nothing else happens.
        HudRenderer.clearMessage();
        HudRenderer.revealDone = false;
        if(stateData[2] <= 0)
        {
            if(panelX < 0)
            {
                return;
            }
            panelX = 0;
            // Starts the slide out; updateStoryPanel moves to the next page once the panel is past
            // -115.
            panelVelocity = -15;
            // pageIndex < pageCount - 1 means a further page exists.
            if(pageIndex < stateData[8] - 1)
            {
                // entry is the portrait slot of the current page, compared with the next page's
                // portrait two slots on. With pageIndex 0, stateData[10] is compared with
                // stateData[12].
                int entry = 10 + (pageIndex << 1);
                if(stateData[entry] == stateData[entry + 2])
                {
                    pageIndex++;
                    panelVelocity = 0;
                }
                return;
            }
            // On the last page, a record with a choice shows it in scene 80 instead of loading.
            // With no choice, or once a choice is already showing, the next scene is loaded.
            if(stateData[1] > 0)
            {
                stateData[2] = 1;
                resetChoice();
                Input.setScene(80);
                panelVelocity = 0;
                return;
            }
        }
        loadScene();
    }
    
    private static void resetPanel()
    {
        // Places the panel fully out at -115, moving in at 15 per frame.
        panelVelocity = 15;
        panelX = -115;
    }
    
    /**
     * Draws the scenery and the current panel behind the two options. The focused option is drawn
     * 104 wide instead of 96, so at full slide it reaches 8 px further left.
     */
    static void paintChoice(Graphics g)
    {
        g.setClip(0, 0, 176, 204);
        g.setColor(0);
        g.fillRect(0, 0, 176, 204);
        short groundWidth = Input.sprites[4].frameWidths[4];
        byte groundHeight = Input.sprites[4].frameHeights[4];
        int firstWidth = 96;
        int secondWidth = 96;
        HudRenderer.drawScenery(g, 0, 176 - (Input.sprites[4].frameWidths[0] << 1), 4);
        HudRenderer.drawGround(g, -(groundWidth / 5), 204 - groundHeight, 0);
        paintPanel(g);
        if(firstOptionFocused)
        {
            firstWidth = 104;
        }
        if(secondOptionFocused)
        {
            secondWidth = 104;
        }
        FontRenderer.selectDefaultFont();
        HudRenderer.drawMenuItem(g, 176 - HudRenderer.menuSlide * (firstWidth / 2), 3, firstWidth, stateData[4], firstOptionFocused);
        HudRenderer.drawMenuItem(g, 176 - HudRenderer.menuSlide * (secondWidth / 2), 3 + (Input.sprites[3].frameHeights[3] + 2), secondWidth, stateData[5], secondOptionFocused);
    }
    
    /**
     * Same backdrop and panel as paintChoice, with soft key 2 in place of the options.
     */
    static void paintStory(Graphics g)
    {
        byte groundHeight = Input.sprites[4].frameHeights[4];
        short groundWidth = Input.sprites[4].frameWidths[4];
        g.setClip(0, 0, 176, 204);
        g.setColor(0);
        g.fillRect(0, 0, 176, 204);
        HudRenderer.drawScenery(g, 0, 176 - (Input.sprites[4].frameWidths[0] << 1), 4);
        HudRenderer.drawGround(g, -(groundWidth / 5), 204 - groundHeight, 0);
        paintPanel(g);
        HudRenderer.drawSoftKey(g, 2, 309);
    }
    
    // Draws the current story panel with portrait, name and text
    private static void paintPanel(Graphics g)
    {
        // Text id slot of the current page; the portrait is in the slot after it.
        int entry = 9 + (pageIndex << 1);
        int portrait = stateData[entry + 1];
        int frameWidth = frameSets[0].width;
        FontRenderer.selectDefaultFont();
        int labelWidth = FontRenderer.textWidth(112);
        int padding = Input.sprites[3].frameWidths[5] << 1;
        // The name bar takes the wider of 1.2 times the portrait width and the label text plus
        // padding; a 50 px portrait gives 60.
        int boxWidth = frameWidth + (frameWidth << 1) / 10 >= labelWidth + padding ? frameWidth + (frameWidth << 1) / 10 : labelWidth + padding;
        int portraitX = panelX;
        int edgeX;
        int mirrored;
        int transform;
        int barStyle;
        int panelLeft;
        // Even phase: the panel moves twice as fast as the portrait and comes from the right. At
        // panelX 0, edgeX is -10 and panelLeft 11; at -115, panelLeft is 241, off screen.
        if((flipPhase & 1) == 0)
        {
            edgeX = 176 - (portraitX << 1) - 186;
            mirrored = 0;
            transform = 1;
            barStyle = 2;
            panelLeft = edgeX + 21;
        }
        else
        {
            // Odd phase mirrors it. At panelX 0 the portrait stands at x 176 and panelLeft is 0;
            // at -115 the portrait is at 291 and panelLeft at -230.
            edgeX = (portraitX << 1) + 186;
            portraitX = 176 - portraitX;
            transform = 0;
            mirrored = 1;
            barStyle = 1;
            panelLeft = edgeX - 186;
        }
        g.setClip(0, 92, 176, 60);
        if(mirrored == 0)
        {
            fillTriangle(g, panelLeft, 92, edgeX, 152, edgeX + 21, 152, 12128528);
        }
        else
        {
            fillTriangle(g, panelLeft + 165, 92, panelLeft + 165, 152, panelLeft + 165 + 21, 152, 12128528);
        }
        HudRenderer.drawPanel(g, panelLeft, 92, 165, 60);
        // Text and the key icon appear only once the panel has stopped. While a choice is shown,
        // the choice text replaces the page text.
        if(panelVelocity == 0)
        {
            if(Input.getScene() == 75)
            {
                int keyX = 88 - (Input.sprites[3].frameWidths[36] >> 1);
                int keyY = 152 - (Input.sprites[3].frameHeights[36] >> 1);
                if(fireHeld)
                {
                    Input.sprites[3].drawFrame(g, 37, keyX, keyY, 0);
                }
                else
                {
                    Input.sprites[3].drawFrame(g, 36, keyX, keyY, 0);
                }
            }
            int textId = stateData[entry];
            if(stateData[2] > 0)
            {
                textId = stateData[3];
            }
            panelLeft++;
            FontRenderer.selectDefaultFont();
            // The text is centred on y 122, the middle of the 92..152 band, but starts no higher
            // than 92 plus half the key icon's height.
            int textHeight = FontRenderer.lineCount(textId, 163) * FontRenderer.lineHeight;
            int boxHeight = 60 - (Input.sprites[3].frameHeights[36] >> 2);
            if(Input.getScene() == 75)
            {
                boxHeight = 60 - Input.sprites[3].frameHeights[36];
            }
            int textY;
            if((textY = 122 - (textHeight >> 1)) < 92 + (Input.sprites[3].frameHeights[36] >> 1))
            {
                textY = 92 + (Input.sprites[3].frameHeights[36] >> 1);
            }
            HudRenderer.drawWrappedText(g, textId, panelLeft, textY, 163, boxHeight, true, 17);
        }
        int width = frameSets[0].width;
        int height = frameSets[0].height;
        // The anchor and barX switch on which half of the 176 px screen portraitX is in. On the
        // right half, the bar ends at portraitX.
        int anchor = portraitX < 88 ? 4 : 8;
        int barX = portraitX < 88 ? portraitX : portraitX - boxWidth;
        frameSets[0].drawRegion(g, 0, 0, width, height, transform, portraitX, 84, 0x20 | anchor);
        // Layer 0 is drawn first and the page's portrait over it, both with the phase's transform.
        frameSets[portrait + 1].drawRegion(g, 0, 0, width, height, transform, portraitX, 84, 0x20 | anchor);
        HudRenderer.drawBar(g, barX, 84, boxWidth, false, barStyle);
        if(panelVelocity == 0)
        {
            FontRenderer.selectDefaultFont();
            // The speaker's name is text id 108 plus the portrait number, centred in the bar.
            int nameId = portrait + 108;
            byte barHeight = Input.sprites[3].frameHeights[6];
            FontRenderer.drawText(g, nameId, barX + (boxWidth - FontRenderer.textWidth(nameId) >> 1), (barHeight - FontRenderer.lineHeight >> 1) + 84, 0);
        }
    }
    
    // Versus screen: both fighters in their rings and the name plates
    public static void paintVersus(Graphics g)
    {
        int baseY = -12;
        // Nothing is drawn until Board.units exists.
        if(Board.units == null)
        {
            return;
        }
        g.setColor(0);
        g.fillRect(0, 0, 176, 204);
        int bannerX = bannerScroll >> 8;
        int plateX = plateScroll >> 8;
        int ringX = ringScroll >> 8;
        int fighterX = fighterScroll >> 8;
        int postX = postScroll >> 8;
        // Two passes: the top ring at baseY -12 with the scroll offsets, then the bottom ring at
        // 118 with the offsets negated, so the two slide in from opposite sides.
        for(int unit = 0; unit < 2; unit++)
        {
            byte ringHeight = Input.sprites[11].frameHeights[2];
            int floorY = baseY + 86;
            int ringCenter = ringX + 88;
            Input.sprites[11].drawFrame(g, 1, ringCenter, floorY, 0);
            Input.sprites[11].drawFrame(g, 0, ringCenter, floorY, 0);
            short fighterWidth = Input.sprites[5].frameWidths[0];
            short postWidth = Input.sprites[11].frameWidths[4];
            int ropeWidth = tileSets[0].width;
            int clipWidth = ringCenter - fighterWidth / 2 - (postX + 88 - (fighterWidth * 3 / 2 + postWidth + (ropeWidth << 1))) + 5;
            g.setClip(ringCenter - clipWidth, floorY - ringHeight, clipWidth, ringHeight);
            Input.sprites[11].drawFrame(g, 2, ringCenter, floorY, 0);
            g.setClip(0, 0, 176, 204);
            g.setClip(ringCenter, floorY - ringHeight, clipWidth, ringHeight);
            Input.sprites[11].drawFrame(g, 3, ringCenter, floorY, 0);
            g.setClip(0, 0, 176, 204);
            byte shadowHeight = Input.sprites[5].frameHeights[0];
            int standX = fighterX + 88;
            int standY = floorY - (shadowHeight >> 1) + 2;
            Input.sprites[5].drawFrame(g, 0, standX - (fighterWidth >> 1), standY + shadowHeight, 0);
            // Each unit is placed on its ring and painted with orientation 0 for unit 0 and 2 for
            // unit 1.
            Board.units[unit].setPosition(standX, standY + 3);
            Board.units[unit].paint(g, unit == 0 ? 0 : 2);
            int wallTop;
            int wallMid = (wallTop = floorY - ringHeight) + (ringHeight >> 1);
            int postOffset = Input.sprites[5].frameWidths[0] * 3 >> 2;
            int postCenter = postX + 88;
            Input.sprites[11].drawFrame(g, 4, postCenter - postOffset, standY, 0);
            Input.sprites[11].drawFrame(g, 5, postCenter + postOffset, standY, 0);
            int pillarOffset = postOffset + Input.sprites[11].frameWidths[4];
            int pillarWidth = tileSets[1].width;
            int pillarHeight = tileSets[1].height;
            int pillarFlip = 0;
            // Pillar tiles are stacked upward from the wall top until they pass baseY, alternating
            // transform 0 and 2.
            for(; wallTop > baseY; wallTop -= pillarHeight)
            {
                tileSets[1].drawRegion(g, 0, 0, pillarWidth, pillarHeight, pillarFlip, postCenter + pillarOffset, wallTop, 36);
                tileSets[1].drawRegion(g, 0, 0, pillarWidth, pillarHeight, pillarFlip, postCenter - pillarOffset, wallTop, 40);
                pillarFlip = pillarFlip == 2 ? 0 : 2;
            }
            int segmentY = wallMid;
            int segmentWidth = tileSets[0].width;
            int segmentHeight = tileSets[0].height;
            int segmentFlip = 0;
            int segmentOffset = pillarOffset + (segmentWidth << 1);
            // Segment tiles stack the same way from the wall's middle, each row capped by tile 2
            // on both sides.
            while(segmentY > baseY)
            {
                tileSets[0].drawRegion(g, 0, 0, segmentWidth, segmentHeight, segmentFlip, postCenter + segmentOffset, segmentY, 36);
                tileSets[0].drawRegion(g, 0, 0, segmentWidth, segmentHeight, segmentFlip, postCenter - segmentOffset, segmentY, 40);
                segmentFlip = segmentFlip == 2 ? 0 : 2;
                segmentY -= segmentHeight;
                int capWidth = tileSets[2].width;
                int capHeight = tileSets[2].height;
                tileSets[2].drawRegion(g, 0, 0, capWidth, capHeight, segmentFlip, postCenter + segmentOffset, segmentY, 10);
                tileSets[2].drawRegion(g, 0, 0, capWidth, capHeight, segmentFlip, postCenter - segmentOffset, segmentY, 6);
            }
            baseY = 118;
            ringX = -ringScroll >> 8;
            fighterX = -fighterScroll >> 8;
            postX = -postScroll >> 8;
        }
        HudRenderer.drawOverlay(g, bannerX, 86, 176, 32);
        // The upper plate moves with plateScroll and the lower one with its negation.
        int topX = plateX + 88;
        byte plateHeight = Input.sprites[3].frameHeights[8];
        HudRenderer.drawNamePlate(g, topX - 58, 81 - plateHeight / 2, 117, false, true);
        // Names appear only once the plates have stopped, when plateScroll has reached 0.
        if(plateScroll == 0)
        {
            FontRenderer.selectDefaultFont();
            // Custom fighters (id 10 and above) show their stored name drawn as glyphs; built-in
            // fighters use fighterNames.
            if(Board.playerFighter >= 10)
            {
                short[] glyphs = FontRenderer.toGlyphs(Board.playerName);
                // Centred in the 117-wide plate: (117 - text width) / 2.
                int textX = 117 - FontRenderer.glyphsWidth(Board.playerName) >> 1;
                int textY = Input.sprites[3].frameHeights[10] - FontRenderer.lineHeight >> 1;
                FontRenderer.drawGlyphs(g, glyphs, topX - 58 + textX, 81 - plateHeight / 2 + textY, 0);
            }
            else
            {
                int nameId = HudRenderer.fighterNames[Board.playerFighter];
                int textX = 117 - FontRenderer.textWidth(nameId) >> 1;
                int textY = Input.sprites[3].frameHeights[10] - FontRenderer.lineHeight >> 1;
                FontRenderer.drawText(g, nameId, topX - 58 + textX, 81 - plateHeight / 2 + textY, 0);
            }
        }
        int bottomX = -plateX + 88;
        HudRenderer.drawNamePlate(g, bottomX - 58, 123 - plateHeight / 2, 117, false, false);
        if(plateScroll == 0)
        {
            FontRenderer.selectDefaultFont();
            if(Board.opponentFighter >= 10)
            {
                short[] glyphs = FontRenderer.toGlyphs(Board.opponentName);
                int textX = 117 - FontRenderer.glyphsWidth(Board.opponentName) >> 1;
                int textY = Input.sprites[3].frameHeights[10] - FontRenderer.lineHeight >> 1;
                FontRenderer.drawGlyphs(g, glyphs, bottomX - 58 + textX, 123 - plateHeight / 2 + textY, 0);
            }
            else
            {
                int nameId = HudRenderer.fighterNames[Board.opponentFighter];
                int textX = 117 - FontRenderer.textWidth(nameId) >> 1;
                int textY = Input.sprites[3].frameHeights[10] - FontRenderer.lineHeight >> 1;
                FontRenderer.drawText(g, nameId, bottomX - 58 + textX, 123 - plateHeight / 2 + textY, 0);
            }
        }
        int leftWidth = tileSets[3].width;
        int leftHeight = tileSets[3].height;
        int leftX = plateX + 88 + 3;
        int leftY = 102 - (leftHeight << 1) / 3;
        tileSets[3].drawRegion(g, 0, 0, leftWidth, leftHeight, 0, leftX - 1, leftY, 24);
        int rightWidth = tileSets[4].width;
        int rightHeight = tileSets[4].height;
        int rightX = bottomX - 3;
        int rightY = 102 - rightHeight / 3;
        tileSets[4].drawRegion(g, 0, 0, rightWidth, rightHeight, 0, rightX, rightY, 20);
    }
    
    public MatchScreen()
    {
        // Sets shared static fields: health colours, four path nodes, three-entry lane arrays, and
        // the shake idle at -1.
        healthColorA = -3407872;
        healthColorB = -3407872;
        pathNodes = new int[4];
        shakeTimer = -1;
        shakeOffset = 0;
        commandsBlocked = false;
        laneModes = new int[3];
        laneLocked = new boolean[3];
        int[] defaults = {
                24, 32, 34, 30, 48, 24, 57, 20
        };
        thresholds = new int[8];
        System.arraycopy(defaults, 0, thresholds, 0, 8);
    }
    
    public static void restartRound()
    {
        // Switches the shake off, clears fightSetUp and reruns the current scene's setup through
        // applyMode.
        shakeTimer = -1;
        fightSetUp = false;
        applyMode();
    }
    
    // One frame of the fight: player input, AI, both units and the camera
    public final void updateFrame()
    {
        // With cheats on, a debug pause skips the whole frame.
        Input.applyCheats();
        if(Input.cheatsEnabled && Input.debugPaused())
        {
            return;
        }
        // Intro: four frames of banner growth, then the prompt sequence. After the prompt, phase 2
        // runs bannerFrame on to 8 and ends bannerShown.
        if(bannerPhase == 0)
        {
            if(bannerFrame < 4)
            {
                bannerFrame++;
                return;
            }
            bannerPhase = 1;
        }
        if(bannerPhase == 2)
        {
            if(bannerFrame < 8)
            {
                bannerFrame++;
                return;
            }
            bannerShown = false;
        }
        // Each time the prompt box finishes, or sits at frame 0, the next sequence starts: 0, 1,
        // 2, then 3. When sequence 3 ends, bannerPhase 2 closes the banner.
        if(bannerShown)
        {
            promptBox.update();
            if(promptBox.frame == 0 || promptBox.done)
            {
                if(promptBox.sequence == 0)
                {
                    FontRenderer.resetTextState();
                    promptBox.setSequence(1, true);
                }
                else if(promptBox.sequence == 1)
                {
                    FontRenderer.resetTextState();
                    promptBox.setSequence(2, true);
                }
                else
                {
                    if(promptBox.sequence != 2)
                    {
                        bannerPhase = 2;
                        return;
                    }
                    FontRenderer.resetTextState();
                    promptBox.setSequence(3, true);
                }
            }
        }
        // A 16416 press is offered to the tutorial and then to the story text first; if either
        // advances, the frame ends there.
        if(Input.isPressed(16416L))
        {
            boolean handled = false;
            if(tutorialActive)
            {
                // tutorialTextShown is cleared only for steps that expect a player move; text-only
                // steps advance below instead.
                if(tutorialTextShown && expectedMove != -1)
                {
                    tutorialTextShown = false;
                    Input.resetInput();
                }
                // A step with no expected move, script node or opponent action is text only, so
                // the press moves on to the next step.
                if(expectedMove == -1 && tutorialNode == -1 && tutorialAction == -1)
                {
                    nextTutorialStep();
                    handled = true;
                }
            }
            // While playing a record of type 0 or 2, the press advances the story.
            if(!handled && playing && (recordType == 2 || recordType == 0))
            {
                advanceStory();
                handled = true;
            }
            if(handled)
            {
                return;
            }
        }
        // While tutorial text is up the fight is frozen. Only the 4096 and 524288 masks act, and
        // they go to scene 52.
        if(tutorialActive && tutorialTextShown)
        {
            HudRenderer.leftSoftHeld = Input.isHeld(4096L);
            if(Input.wasReleased(4096L) || Input.wasReleased(524288L))
            {
                Input.setScene(52);
            }
            return;
        }
        // nextMove decides what a 256 input turns into below. 0 and 1 act only while the player's
        // action is 3, and 2 starts the special through startSpecial.
        nextMove = -1;
        if(!tutorialActive)
        {
            int action;
            // Action 86 enables nextMove 0 directly.
            if((action = Board.getAttr(0, 0)) == 86)
            {
                nextMove = 0;
            }
            else if(Board.isStanding(action) || action == 89)
            {
                int x = Board.getX(0);
                int z = Board.getZ(0);
                int enemyAction;
                int enemyType;
                // Otherwise nextMove 0 needs all of these: a standing or 89 action, an enemy
                // action type other than 7 and 4, |y| under 10, and a spot near the edge. An enemy
                // in action 88 with an x of the same sign as the player's blocks it.
                if((enemyType = Board.actionInfo(enemyAction = Board.getAttr(1, 0), 2)) != 7 && enemyType != 4
                        && (Board.getY(0) > 0 ? Board.getY(0) : -Board.getY(0)) < 10 && Board.isNearEdge(x, z))
                {
                    boolean allowed = true;
                    if(enemyAction == 88 && Board.getX(1) * x > 0)
                    {
                        allowed = false;
                    }
                    if(allowed)
                    {
                        nextMove = 0;
                    }
                }
                if(nextMove == -1)
                {
                    // nextMove 2 needs attr 45, the top HUD bar, at 999 or more, and the enemy at
                    // type 0 or in action 89 or 95. Otherwise nextMove 1 asks for the player's hit
                    // extent to overlap the target within 7 in z; nextMove 3 answers an enemy of
                    // type 5 unless difficulty is 3.
                    if(enemyType != 0 && enemyAction != 89 && enemyAction != 95 || Board.getAttr(0, 45) < 999)
                    {
                        if(hasTarget && enemyAction != 88 && Board.getAttr(0, 65) == 0 && Board.getAttr(1, 65) == 0
                                && (z - targetZ > 0 ? z - targetZ : -(z - targetZ)) < 7)
                        {
                            int left = hitMinA + x;
                            int right = hitMaxA + x;
                            if(left <= targetX + hitSpanB && right >= targetX + hitSpanA)
                            {
                                nextMove = 1;
                            }
                        }
                        else if(nextMove == -1 && enemyType == 5 && difficulty != 3)
                        {
                            nextMove = 3;
                        }
                    }
                    else
                    {
                        nextMove = 2;
                    }
                }
            }
        }
        // updateUnit sets chargeDisplay again during a charge.
        chargeDisplay = -1;
        if(delayTimer > 0)
        {
            // Lowers the delay by currentTime minus lastTime.
            delayTimer += Input.lastTime() - Input.currentTime();
        }
        if(!bannerShown)
        {
            // Energy regeneration, counter-throw checks and the animation step run for both sides
            // before input is read.
            evaluateThreat(0);
            evaluateThreat(1);
            if(hasTarget)
            {
                cursor.update();
            }
            // Once the locked cursor's animation has finished, it is switched to mode 6 and set
            // idle.
            if(laneLocked[2] && cursor.isFinished())
            {
                laneModes[2] = 6;
                Board.applyDrawModes(laneModes);
                cursor.setIdle(true);
            }
            // A script on side 1 cancels any pending grab press and dash.
            if(scriptSide == 1)
            {
                grabPressTime = -1;
                dashTime = -1;
            }
            int playerAction = Board.getAttr(0, 0);
            int command = 1;
            int input;
            decide:
            {
                // Player commands are read only when no stun (39) or recovery (40) timer runs and
                // commandsBlocked, set last frame while a script ran, is false.
                if(!commandsBlocked && Board.getAttr(0, 40) < 0 && Board.getAttr(0, 39) < 0)
                {
                    // 32 is the command for a 16416 press; in the tutorial only expected move 4
                    // allows it.
                    if(Input.isPressed(16416L) && (!tutorialActive || expectedMove == 4))
                    {
                        command = 32;
                    }
                    int enemyType;
                    // A grab press stays pending only while the enemy's action type is 5.
                    if((enemyType = Board.actionInfo(Board.getAttr(1, 0), 2)) != 5)
                    {
                        grabPressTime = -1;
                    }
                    // An unanswered grab press becomes input 256 after 500 ms and leaves the
                    // labelled block with that input.
                    if(grabPressTime != -1 && Input.currentTime() - grabPressTime > 500)
                    {
                        grabPressTime = -1;
                        input = 256;
                    }
                    else
                    {
                        // In the tutorial the 8200 mask counts only for expected moves 0 and 68;
                        // otherwise it gives input 1 at once.
                        if(Input.isPressed(8200L))
                        {
                            if(tutorialActive && expectedMove != 0 && expectedMove != 68)
                            {
                                input = 1;
                                break decide;
                            }
                            // Against a type 5 enemy, the first press opens the 500 ms window and
                            // the second gives 128. Against other enemies the press gives 256 at
                            // once.
                            if(grabPressTime == -1)
                            {
                                if(enemyType == 5)
                                {
                                    grabPressTime = Input.currentTime();
                                }
                                else
                                {
                                    command = 256;
                                }
                            }
                            else
                            {
                                command = 128;
                                grabPressTime = -1;
                            }
                        }
                        if(dashTime != -1 && Input.currentTime() - dashTime > 500)
                        {
                            dashTime = -1;
                        }
                        // In action 0 the four direction masks give commands 2, 4, 16 and 8. In
                        // other actions they feed dash detection.
                        if(Board.getAttr(0, 0) == 0)
                        {
                            if(Input.isPressed(131076L))
                            {
                                command = 2;
                            }
                            else if(Input.isPressed(65600L))
                            {
                                command = 4;
                            }
                            else if(Input.isPressed(262400L))
                            {
                                command = 16;
                            }
                            else if(Input.isPressed(32784L))
                            {
                                command = 8;
                            }
                        }
                        else if(Input.isPressed(131076L) || Input.isPressed(262400L) || Input.isPressed(32784L) || Input.isPressed(65600L))
                        {
                            // a second press in the same direction within 500 ms is a dash
                            int direction = 2;
                            if(Input.isPressed(262400L))
                            {
                                direction = 3;
                            }
                            else if(Input.isPressed(32784L))
                            {
                                direction = 0;
                            }
                            else if(Input.isPressed(65600L))
                            {
                                direction = 1;
                            }
                            // A matching second press within 500 ms gives 512, except in the
                            // tutorial. Any second press in the same direction closes the window,
                            // so a third press starts a new one.
                            if(dashTime != -1 && lastDirection == direction)
                            {
                                if(!tutorialActive && Input.currentTime() - dashTime < 500)
                                {
                                    command = 512;
                                }
                                dashTime = -1;
                            }
                            else
                            {
                                dashTime = Input.currentTime();
                                lastDirection = direction;
                            }
                        }
                        input = command;
                    }
                }
                else
                {
                    // While commands are blocked or a stun or recovery timer runs, only the
                    // default command 1 is queued.
                    input = command;
                }
            }
            int queued = input;
            // Bit 0x100 is reinterpreted by nextMove. With 2, side 1 goes to 3, side 0's special
            // starts and 1 is queued. In action 3, nextMove 0 starts 84 and nextMove 1 sets attr
            // 65; both queue -1.
            if((input & 0x100) != 0)
            {
                if(Board.isStanding(playerAction) && nextMove == 2)
                {
                    Board.setAction(1, 3);
                    startSpecial(0);
                    queued = 1;
                }
                if(playerAction == 3)
                {
                    if(nextMove == 0)
                    {
                        if(scriptSide == 0)
                        {
                            scriptSide = -1;
                        }
                        Board.setAction(0, 84);
                        queued = -1;
                    }
                    if(nextMove == 1 && Board.getAttr(1, 65) == 0)
                    {
                        Board.setAttr(0, 65, 1);
                        Board.setAction(0, 3);
                        Board.setAttr(0, 66, 0);
                        queued = -1;
                    }
                }
            }
            Board.queueInput(0, queued);
            boolean updatePlayer = true;
            // A running script walks its path every frame, before free movement is considered.
            if(scriptSide != -1)
            {
                stepPath(scriptSide);
            }
            int action;
            int actionFlags;
            // Free movement needs no script, no 0x6000 action flags, no stun or recovery timer and
            // no delay.
            if(scriptSide == -1 && ((actionFlags = Board.actionInfo(action = Board.getAttr(0, 0), 17)) & 0x6000) == 0 && Board.getAttr(0, 40) < 0
                    && Board.getAttr(0, 39) < 0 && delayTimer <= 0)
            {
                // With no key held and Board.canStop true, the unit stops in 3, and updateUnit is
                // skipped for side 0 this frame.
                if(!Input.hasHeld() && Board.canStop())
                {
                    Board.setAction(0, 3);
                    updatePlayer = false;
                }
                else if(Board.isStanding(action))
                {
                    // A standing unit starts action 89 on a repeated direction key, except while
                    // playing a type 0 record.
                    if((!playing || recordType != 0) && (Input.isRepeated(32784L) || Input.isRepeated(65600L) || Input.isRepeated(131076L) || Input.isRepeated(262400L)))
                    {
                        Board.setAction(0, 89);
                        updatePlayer = false;
                    }
                }
                else if((actionFlags & 8) != 0)
                {
                    if(!Input.isHeld(32784L) && !Input.isHeld(65600L) && !Input.isHeld(131076L) && !Input.isHeld(262400L) && Board.canStop())
                    {
                        Board.setAction(0, 3);
                        updatePlayer = false;
                    }
                    else
                    {
                        // One axis moves per frame, with priority 32784 (-x), 65600 (+x), 131076
                        // (-z), 262400 (+z). Attr 31 is set to -4096 or 4096 to match the x
                        // direction.
                        int step = Board.speed(0);
                        int dx = 0;
                        int dz = 0;
                        if(Input.isHeld(32784L))
                        {
                            dx = -step;
                        }
                        else if(Input.isHeld(65600L))
                        {
                            dx = step;
                        }
                        else if(Input.isHeld(131076L))
                        {
                            dz = -step;
                        }
                        else if(Input.isHeld(262400L))
                        {
                            dz = step;
                        }
                        boolean moving = dx != 0 || dz != 0;
                        if(moving)
                        {
                            if(dx != 0)
                            {
                                Board.setAttr(0, 31, dx < 0 ? -4096 : 4096);
                            }
                            int x = Board.getX(0);
                            int z = Board.getZ(0);
                            int newX = x + dx;
                            int newZ = z + dz;
                            // clampToArena slides the point along the wall according to the held
                            // keys. The move is applied only when the clamped point passes the
                            // last check without further clamping; otherwise the unit stays where
                            // it is.
                            if(clampToArena(newX, newZ))
                            {
                                newX = Board.resultVector[0];
                                newZ = Board.resultVector[2];
                            }
                            if(clampToArena(newX, newZ))
                            {
                                newX = Board.resultVector[0];
                                newZ = Board.resultVector[2];
                            }
                            if(!clampToArena(newX, newZ) && !clampToArena(newX, newZ))
                            {
                                Board.setPosition(0, newX, 0, newZ);
                                adjustFacing(0, newX - x);
                            }
                        }
                        // A frame moved by hand skips updateUnit for side 0.
                        updatePlayer = !moving;
                    }
                }
            }
            if(updatePlayer)
            {
                updateUnit(0);
            }
            int enemyAction = Board.getAttr(1, 0);
            int ownAction = Board.getAttr(0, 0);
            // The AI acts only while neither unit is in action 45 or 47 and side 1's attr 67 is
            // not positive. Even then it also needs no script or hold, lock 1 set, no tutorial and
            // no delay; in the first case the AI's plans are cleared instead.
            if(enemyAction != 45 && enemyAction != 47 && ownAction != 45 && ownAction != 47 && Board.getAttr(1, 67) <= 0)
            {
                if(scriptSide == -1 && holdingSide == -1 && laneLocked[1] && !tutorialActive && delayTimer <= 0)
                {
                    runAi();
                }
            }
            else
            {
                clearAiPlans();
            }
            // Side 1's updateUnit runs on every frame of this block, after side 0's.
            updateUnit(1);
            updateFacing(0);
            updateFacing(1);
            // commandsBlocked carries into the next frame and blocks player commands while side 1
            // runs a script. It does the same while side 0 runs a script, unless that is mode 2
            // with a script action outside 100..121.
            commandsBlocked = scriptSide == 1;
            if(scriptSide == 0 && (scriptMode != 2 || scriptAction >= 100 && scriptAction <= 121))
            {
                commandsBlocked = true;
            }
        }
        // Once a finishing action sets finishStage to 1, it becomes 2 three frames later (four once
        // finishTimer has wrapped to -1). updateUnit then calls endRound, so the round ends a few
        // frames after the finishing animation.
        if(finishStage > 0 && ++finishTimer >= 3)
        {
            finishTimer = -1;
            finishStage++;
        }
        // From initShake (offset -1, step 12, range 6): 11 becomes 5 with range 5, -7 is clamped
        // to -5, 7 becomes 4 with range 4, and so on. The range reaches 0 on the 11th frame, which
        // ends the shake.
        if(shakeTimer >= 0)
        {
            if((shakeOffset += shakeStep) < -shakeRange)
            {
                shakeOffset = -shakeRange;
                shakeStep = 12;
            }
            if(shakeOffset > shakeRange)
            {
                shakeOffset = --shakeRange;
                shakeStep = -12;
            }
            if(shakeRange <= 0)
            {
                shakeTimer = -1;
            }
        }
        // The camera and message box are updated even while the banner shows.
        Board.updateScreenPos(0, false);
        moveCamera();
        messageBox.update();
        HudRenderer.leftSoftHeld = Input.isHeld(4096L);
        // The 4096 and 524288 masks go to scene 52 from the fight.
        if(Input.wasReleased(4096L) || Input.wasReleased(524288L))
        {
            Input.setScene(52);
        }
    }
    
    public static void applyMode()
    {
        Input.resetInput();
        // Scene 54 (versus): all offsets start off screen and both units take orientation 0.
        if(Input.sceneId == 54)
        {
            bannerScroll = -45056;
            plateScroll = -45056;
            postScroll = -52736;
            fighterScroll = -52736;
            ringScroll = -52736;
            Board.units[1].orientation = 0;
            Board.units[0].orientation = 0;
        }
        // Scene 60: commands open, both health snapshots are taken so no bar flashes, dash and
        // grab windows close, the stun count resets, bit 0 of matchFlags clears and the banner
        // shows unless the tutorial runs.
        if(Input.sceneId == 60)
        {
            commandsBlocked = false;
            lastHealthA = Board.getAttr(0, 42);
            lastHealthB = Board.getAttr(1, 42);
            dashTime = -1;
            grabPressTime = -1;
            HudRenderer.stunCount = 0;
            HudRenderer.matchFlags &= ~1;
            bannerShown = !tutorialActive;
            bannerFrame = 0;
            bannerPhase = 0;
        }
        HudRenderer.leftSoftHeld = false;
        HudRenderer.rightSoftHeld = false;
    }
    
    private static void initShake()
    {
        shakeOffset = -1;
        shakeTimer = 0;
        shakeStep = 12;
        shakeRange = 6;
    }
    
    // Moves the camera toward the midpoint of both units, at most 20 pixels per frame
    private static void moveCamera()
    {
        // projectUnit fills Board.screenPos for one unit at a time, so unit 0's coordinates are
        // copied before unit 1 overwrites them.
        Board.projectUnit(0);
        int firstX = Board.screenPos[0];
        int firstY = Board.screenPos[1];
        Board.projectUnit(1);
        int midX = firstX + Board.screenPos[0] >> 1;
        int midY = firstY + Board.screenPos[1] >> 1;
        // The wanted offset puts the midpoint at (88, 132); x is then limited so unit 0 lands
        // between 20 and 156 on screen.
        int wantedX = 88 - midX;
        int wantedY = 132 - midY;
        if(wantedX + firstX < 20)
        {
            wantedX = 20 - firstX;
        }
        if(wantedX + firstX > 156)
        {
            wantedX = 156 - firstX;
        }
        // The view moves at most 20 per axis per frame; from viewX 88 toward a wanted 40 it goes
        // 68, 48, 40.
        if(viewX > wantedX)
        {
            viewX = viewX - 20 >= wantedX ? viewX - 20 : wantedX;
        }
        if(viewX < wantedX)
        {
            viewX = viewX + 20 <= wantedX ? viewX + 20 : wantedX;
        }
        if(viewY > wantedY)
        {
            viewY = viewY - 20 >= wantedY ? viewY - 20 : wantedY;
        }
        if(viewY < wantedY)
        {
            viewY = viewY + 20 <= wantedY ? viewY + 20 : wantedY;
        }
    }
    
    /**
     * Returns -1 for any value other than 0 and 1.
     */
    public static int oppositeSide(int side)
    {
        if(side == 0)
        {
            return 1;
        }
        if(side == 1)
        {
            return 0;
        }
        return -1;
    }
    
    // Sets up both fighters' stats and the AI scaling for the given level
    public static void setupLevel(int level)
    {
        finishStage = 0;
        levelNumber = level;
        holdingSide = -1;
        hasTarget = false;
        for(int side = 0; side < 2; side++)
        {
            // Custom fighters (id 10 or more) use their profile and stat bytes; side 0 first loads
            // its slot from Board.customFighters.
            byte[] profile = side == 1 ? Board.opponentProfile : Board.playerProfile;
            byte[][] stats = side == 1 ? Board.opponentStats : Board.playerStats;
            Board.setAttr(side, 45, 0);
            Board.setAttr(side, 51, -1);
            Board.setAttr(side, 56, -1);
            Board.setAttr(side, 57, 0);
            Board.setAttr(side, 61, -1);
            Board.setAttr(side, 62, 0);
            int fighter = Board.opponentFighter;
            if(side == 0)
            {
                fighter = Board.playerFighter;
            }
            if(fighter >= 10)
            {
                fighter = -1;
            }
            if(fighter == -1 && side == 0)
            {
                Input.loadSlot(Board.customFighters[Board.playerFighter - 10], false);
            }
            int fighterClass;
            int fighterId;
            int power;
            int vitality;
            int technique;
            int recovery;
            if(fighter == -1)
            {
                fighterClass = profile[1];
                fighterId = profile[2];
                power = stats[0][0];
                vitality = stats[0][3];
                technique = stats[0][2];
                recovery = stats[0][1];
            }
            else
            {
                fighterId = fighter;
                fighterClass = Board.fighterData[fighter * 23];
                // Built-in fighters have 23 data bytes each, with base stats at offsets 3..6,
                // scaled by percentages from statScale (17 entries per class, 4 per tier). Class 1
                // at level 20 reads statScale[21..24]: power, vitality, recovery, technique.
                int tier = level / 15;
                int base = fighter * 23;
                int basePower = Board.fighterData[base + 3];
                int baseVitality = Board.fighterData[base + 6];
                int baseTechnique = Board.fighterData[base + 4];
                int baseRecovery = Board.fighterData[base + 5];
                int scaleIndex = fighterClass * 17 + (tier << 2);
                power = basePower * Board.statScale[scaleIndex] / 100;
                vitality = baseVitality * Board.statScale[scaleIndex + 1] / 100;
                technique = baseTechnique * Board.statScale[scaleIndex + 3] / 100;
                recovery = baseRecovery * Board.statScale[scaleIndex + 2] / 100;
            }
            Board.setAttr(side, 54, fighterClass);
            Board.setAttr(side, 58, 4);
            Board.setAttr(side, 59, 9);
            Board.setAttr(side, 60, 3);
            Board.setAttr(side, 46, power);
            Board.setAttr(side, 47, vitality);
            Board.setAttr(side, 48, technique);
            Board.setAttr(side, 49, recovery);
            Board.setAttr(side, 65, 0);
            // Attr 52 is 10 per vitality point plus 500, so vitality 10 gives 600.
            Board.setAttr(side, 52, vitality * 10 + 500);
            int energy = Board.baseEnergy(side);
            // The value stored in 42 and 44 grows by 5% per vitality point from 1000; vitality 10
            // gives 1500.
            int health = 1000 * (100 + Board.getAttr(side, 47) * 5) / 100;
            Board.setAttr(side, 41, energy);
            Board.setAttr(side, 43, energy);
            Board.setAttr(side, 42, health);
            Board.setAttr(side, 44, health);
            Board.setAttr(side, 36, fighterId);
        }
        // Attr 53 compares powers once both sides are set: 70 for equal power, and 5 more per
        // point of advantage.
        for(int side = 0; side < 2; side++)
        {
            Board.setAttr(side, 53, (Board.getAttr(side, 46) - Board.getAttr(side ^ 1, 46)) * 5 + 70);
        }
        // The target spot and cursor exist only at difficulty 2.
        hasTarget = difficulty == 2;
        targetX = 0;
        targetZ = 0;
        Board.setAttr(0, 65, 0);
        laneModes[2] = 6;
        laneLocked[2] = hasTarget;
        // The units start 80 apart with opposite attr 31, and attr 1 points each side at the
        // other.
        Board.setPosition(0, -40, 0, 0);
        Board.setPosition(1, 40, 0, 0);
        Board.setAttr(0, 31, 4096);
        Board.setAttr(1, 31, -4096);
        Board.setAttr(0, 1, 1);
        Board.setAttr(1, 1, 0);
        viewX = 88;
        viewY = 132;
        scriptSide = -1;
        chargeDisplay = -1;
        holdingSide = -1;
        // Opponent scaling uses progress = level * 11 / 15, step = 1 + progress % 11 and band =
        // progress / 11. Level 20 gives progress 14, step 4, band 1.
        int progress = levelNumber * 11 / 15;
        int step = 1 + progress % 11;
        int band = progress / 11;
        // 16.16 fixed-point factors for the opponent
        long statFactor = step * 1966 + 37355;
        long healthFactor = step * 3932 + 38666;
        long aggression;
        long reaction = aggression = step * 1310 + 57671;
        long defense = 65536;
        long chance = step * -1638 + 83558;
        long stun = step * -1310 + 146800;
        long combo = defense;
        // Band 0 covers levels 0 to 14. At level 0, step is 1 and statFactor is 32767, about one
        // half.
        if(band <= 0)
        {
            statFactor = step * 2293 + 30474;
            healthFactor = step * 3276 + 29491;
            reaction = aggression = step * 1966 + 30801;
            defense = combo;
            chance = step * -3276 + 101580;
            stun = step * -3276 + 196608;
        }
        // Band 2 and above (level 30 on) use the steepest curves and also lower comboScale as step
        // grows.
        if(band > 1)
        {
            statFactor = step * 1966 + 43909;
            healthFactor = step * 1310 + 64225;
            reaction = aggression = step * 655 + 64880;
            defense = combo;
            chance = step * -6029 + 71565;
            stun = step * -1638 + 134348;
            combo = step * -3276 + 65536;
        }
        // Only side 1 is scaled. Level 20's statFactor 45219 takes a power of 50 down to 34.
        scaleValue(46, statFactor);
        scaleValue(47, statFactor);
        scaleValue(49, statFactor);
        scaleValue(48, statFactor);
        // Attrs 44 and 43 are scaled by healthFactor and copied into 42 and 41, so side 1 starts
        // with 42 equal to 44.
        Board.setAttr(1, 42, scaleValue(44, healthFactor));
        Board.setAttr(1, 41, scaleValue(43, healthFactor));
        Board.healthScale = (int) healthFactor;
        Board.aggressionScale = (int) aggression;
        Board.reactionScale = (int) reaction;
        Board.defenseScale = (int) defense;
        Board.chanceScale = (int) chance;
        Board.stunScale = (int) stun;
        Board.comboScale = (int) combo;
    }
    
    private static int scaleValue(int attr, long factor)
    {
        // Multiplies a side 1 attr by a 16.16 factor and stores the result; 1500 at 32767 becomes
        // 749.
        int scaled = (int) (Board.getAttr(1, attr) * factor >> 16);
        Board.setAttr(1, attr, scaled);
        return scaled;
    }
    
    /**
     * Starts the fighter's special for one side, and does nothing while any script runs. The power
     * bar is emptied, energy is at max while Ai.advanceScript runs, and it is then set to base
     * energy.
     */
    private static void startSpecial(int side)
    {
        if(scriptSide == -1)
        {
            Board.setAttr(side, 45, 0);
            Board.setAttr(side, 41, Board.getAttr(side, 43));
            scriptSide = side;
            int fighterId = Board.getAttr(side, 36);
            // specialTable has six ints per fighter: the special action, the path length, then up
            // to four path nodes. pathNodes holds four, so the length must not exceed 4.
            scriptAction = Board.specialTable[fighterId * 6];
            pathLength = Board.specialTable[fighterId * 6 + 1];
            pathStep = -1;
            System.arraycopy(Board.specialTable, fighterId * 6 + 2, pathNodes, 0, pathLength);
            Ai.advanceScript(side);
            Board.setAttr(side, 41, Board.baseEnergy(side));
        }
    }
    
    // Advances the scripted special move of the given side
    private static void stepPath(int side)
    {
        // Past the last node the script ends only once the side's animation lets it move; until
        // then each call returns here.
        if(pathStep >= pathLength)
        {
            if(canMove(side))
            {
                scriptSide = -1;
            }
            return;
        }
        int ownAction = Board.getAttr(side, 0);
        int other;
        int otherAction = Board.getAttr(other = oppositeSide(side), 0);
        int x = Board.getX(side);
        int z = Board.getZ(side);
        int otherX = Board.getX(other);
        int otherZ = Board.getZ(other);
        // scriptMode is the current script step. Each case walks or acts until its condition holds,
        // then hands back to Ai.advanceScript.
        switch(scriptMode)
        {
            // Mode 0 walks within 20 of the opponent and starts action 0 when the opponent stands.
            // It moves on once the hold (0 against 1) is in place and the opponent can move; a
            // reversed pairing (1 against 0) becomes action 43.
            case 0:
                if(ownAction == 0 && otherAction == 1 && canMove(other))
                {
                    Ai.advanceScript(side);
                    return;
                }
                if(ownAction == 1 && otherAction == 0)
                {
                    Board.setAction(side, 43);
                    return;
                }
                if(steerTo(side, otherX, otherZ, 20) && Board.isStanding(otherAction))
                {
                    Board.setAction(side, 0);
                    return;
                }
                break;
            // Mode 1 advances once the opponent's action type is 5 and breaks a hold into 3 for
            // both. Otherwise it approaches within 20 and uses action 4 unless the opponent is
            // type 6; an opponent in 7, 80 or 79 is sent to 78.
            case 1:
                {
                    int otherType;
                    if((otherType = Board.actionInfo(otherAction, 2)) == 5)
                    {
                        Ai.advanceScript(side);
                        return;
                    }
                    if(ownAction == 0 && otherAction == 1)
                    {
                        Board.setAction(side, 3);
                        Board.setAction(other, 3);
                        return;
                    }
                    if(otherAction != 7 && otherAction != 80 && otherAction != 79)
                    {
                        if(steerTo(side, otherX, otherZ, 20) && otherType != 6)
                        {
                            Board.setAction(side, 4);
                        }
                        return;
                    }
                    Board.setAction(other, 78);
                    return;
                }
            // Mode 2 carries the held opponent to the origin, releases it, steps both animations
            // until both can move, then advances. Without a hold it walks up and starts action 0.
            case 2:
                if(ownAction == 0 && otherAction == 1)
                {
                    if(steerTo(side, 0, 0, 0))
                    {
                        laneModes[side] = 42;
                        laneLocked[other] = true;
                        holdingSide = -1;
                        Board.applyDrawModes(laneModes);
                        Board.setLinked(side, false);
                        // This loop steps both animations within one call until canMove holds for
                        // both.
                        while(!canMove(side) || !canMove(other))
                        {
                            Board.units[side].animation.step();
                            Board.units[other].animation.step();
                        }
                        Ai.advanceScript(side);
                        return;
                    }
                    break;
                }
                if(Board.isStanding(otherAction) && steerTo(side, otherX, otherZ, 20))
                {
                    Board.setAction(side, 0);
                    return;
                }
                break;
            // Mode 3 walks to x 112 or -112, on the opponent's side of the centre, and starts 84.
            // At 86 it launches the scripted action at the opponent through startMoveToward and
            // counts the path step.
            case 3:
                if(ownAction == 86)
                {
                    startMoveToward(side, scriptAction);
                    pathStep++;
                    return;
                }
                if(steerTo(side, otherX >= 0 ? 112 : -112, 0, 0) && Board.isStanding(ownAction))
                {
                    Board.setAction(side, 84);
                }
                break;
            case 4:
                if(steerTo(side, 0, 0, 0))
                {
                    Ai.advanceScript(side);
                    return;
                }
                break;
            case 5:
                if(steerTo(side, otherX, otherZ, 0))
                {
                    Ai.advanceScript(side);
                    return;
                }
                break;
            // From action 3, mode 6 sets attr 31 to the sign pointing away from the opponent (4096
            // when to its right) and starts the slide 91. Equal x is nudged by 1 so the sign is
            // defined; attr 68 is 1 only for action 114.
            case 6:
                if(ownAction == 3)
                {
                    if(x == otherX)
                    {
                        x++;
                        Board.setX(side, x);
                    }
                    Board.setAttr(side, 31, x > otherX ? 4096 : -4096);
                    Board.setAction(side, 91);
                    Board.setAttr(side, 68, 0);
                    if(scriptAction == 114)
                    {
                        Board.setAttr(side, 68, 1);
                    }
                    return;
                }
                // While attr 68 is positive, the unit tries a move by its velocity. Within gap +
                // 10 of the opponent (57, or 15 for action 120) it is placed exactly gap away on
                // its own side and the script advances; otherwise the trial move is undone.
                if(Board.getAttr(side, 68) > 0)
                {
                    int velX = Board.getAttr(side, 21);
                    int velZ = Board.getAttr(side, 23);
                    Board.moveBy(side, velX, 0, velZ);
                    int movedX = Board.getX(side);
                    int otherNowX = Board.getX(other);
                    int gap = 47;
                    if(scriptAction == 120)
                    {
                        gap = 5;
                    }
                    if((movedX - otherNowX > 0 ? movedX - otherNowX : -(movedX - otherNowX)) <= gap + 10)
                    {
                        Board.setPosition(side, otherNowX + (movedX > otherNowX ? gap : -gap), 0, 0);
                        Ai.advanceScript(side);
                        return;
                    }
                    Board.moveBy(side, -velX, 0, -velZ);
                    return;
                }
                break;
            // Modes 7 and 8 turn a hold into action 45. Mode 7 advances once neither side is in 45
            // or 46 and they are within 20 in x; mode 8 advances once the opponent has left 46 and
            // 91.
            case 7:
                if(ownAction == 0 && otherAction == 1)
                {
                    Board.setAction(side, 45);
                    return;
                }
                if(ownAction != 45 && otherAction != 46)
                {
                    int dx;
                    int distance;
                    if((distance = (dx = otherX - x) > 0 ? dx : -dx) <= 20 && distance <= 20)
                    {
                        Ai.advanceScript(side);
                    }
                    return;
                }
                break;
            case 8:
                if(ownAction == 0 && otherAction == 1)
                {
                    Board.setAction(side, 45);
                    return;
                }
                if(otherAction != 46 && otherAction != 91)
                {
                    Ai.advanceScript(side);
                    return;
                }
                break;
            // Mode 9 breaks a hold into 3, then walks to gap units beside the opponent (20, or 25
            // for actions 104 and 106). It takes the near side, or the side toward the centre when
            // the opponent is beyond 57 in x.
            case 9:
                {
                    if(ownAction == 0 && otherAction == 1)
                    {
                        Board.setAction(side, 3);
                        Board.setAction(other, 3);
                    }
                    int gap = 20;
                    if(scriptAction == 104)
                    {
                        gap = 25;
                    }
                    if(scriptAction == 106)
                    {
                        gap = 25;
                    }
                    int offset = x < otherX ? -gap : gap;
                    if(otherX > 57)
                    {
                        offset = -gap;
                    }
                    if(otherX < -57)
                    {
                        offset = gap;
                    }
                    clampToArena(x, otherX + offset);
                    if(steerTo(side, otherX + offset, z, 0))
                    {
                        Ai.advanceScript(side);
                    }
                    return;
                }
            case 10:
                // Mode 10 walks to 20 units on the near side of the opponent at the unit's current
                // z.
                if(steerTo(side, otherX + (x < otherX ? -20 : 20), z, 0))
                {
                    Ai.advanceScript(side);
                    return;
                }
                break;
            default:
                break;
        }
    }
    
    // Starts an action that carries the unit toward the opponent over its frames
    private static void startMoveToward(int side, int action)
    {
        Board.setAction(side, action);
        int x = Board.getX(side);
        int z = Board.getZ(side);
        int other;
        int otherX = Board.getX(other = oppositeSide(side));
        int otherZ = Board.getZ(other);
        // Actions 116 and 117 stun the opponent for 20000 and aim 5 past it, away from the centre.
        if(action == 116 || action == 117)
        {
            Board.setAttr(other, 39, 20000);
            otherX += otherX > 0 ? 5 : -5;
        }
        // The x distance covered is capped at 90.
        if((otherX - x > 0 ? otherX - x : -(otherX - x)) > 90)
        {
            otherX = x + (x < otherX ? 90 : -90);
        }
        int dx = otherX - x;
        int dy = -Board.getY(side);
        int dz = otherZ - z;
        // dx is reduced by Board.resultVector[0] as computeOffset leaves it for attr 29.
        Board.computeOffset(Board.getAttr(side, 29), 0);
        int adjustedDx = dx - Board.resultVector[0];
        // The frame count spans this action plus each follow-up linked through actionInfo 12 with
        // flag 0x400. applyAction loads each follow-up's animation for counting, and the original
        // action is applied again afterwards.
        int frames = Board.units[side].animation.frameCount() + 1;
        int next = action;
        while((next = Board.actionInfo(next, 12)) != -1 && (Board.actionInfo(next, 17) & 0x400) != 0)
        {
            Board.applyAction(side, next);
            frames += Board.units[side].animation.frameCount();
        }
        Board.applyAction(side, action);
        if(--frames <= 0)
        {
            frames = 1;
        }
        // Velocities are in 1/4096 units per frame: 60 units over 12 frames gives 20480.
        int velX = (adjustedDx << 12) / frames;
        int velY = (dy << 12) / frames;
        int velZ = (dz << 12) / frames;
        Board.setAttr(side, 9, otherX);
        Board.setAttr(side, 10, 0);
        Board.setAttr(side, 11, otherZ);
        // The destination goes in attrs 9..11 with attr 8 set, so snapToDestination can place the
        // unit exactly when the action ends.
        Board.setAttr(side, 8, 1);
        Board.beginMotion(side);
        Board.setAttr(side, 21, velX);
        Board.setAttr(side, 22, velY);
        Board.setAttr(side, 23, velZ);
        Board.setAttr(side, 33, -1);
    }
    
    // Walks the unit toward the destination; returns true once it is there
    private static boolean steerTo(int side, int destX, int destZ, int range)
    {
        int action = Board.getAttr(side, 0);
        int x = Board.getX(side);
        int z = Board.getZ(side);
        int dx = destX - x;
        int dz = destZ - z;
        int distX = dx > 0 ? dx : -dx;
        int distZ = dz > 0 ? dz : -dz;
        boolean arrived = false;
        // Arrival needs x within range and z exactly on the target. A standing unit that has not
        // arrived starts walking (89).
        if(Board.isStanding(action) && !(arrived = distX <= range && distZ <= 0))
        {
            Board.setAction(side, 89);
        }
        if(!arrived && (action == 89 || action == 95))
        {
            if(distX <= range && distZ <= 0)
            {
                Board.setAction(side, 3);
            }
            else
            {
                int startX = x;
                int step = Board.speed(side);
                // Steps are capped so x stops range short of the destination and z stops on it.
                if(dx > range)
                {
                    x = x + step <= destX - range ? x + step : destX - range;
                }
                if(dx < -range)
                {
                    x = x - step >= destX + range ? x - step : destX + range;
                }
                if(dz > 0)
                {
                    z = z + step <= destZ ? z + step : destZ;
                }
                if(dz < 0)
                {
                    z = z - step >= destZ ? z - step : destZ;
                }
                if(clampToArena(x, z))
                {
                    x = Board.resultVector[0];
                    z = Board.resultVector[2];
                    // In script modes 5, 9 and 10, a walk blocked by the wall ends at once. The
                    // destination is clamped and the unit placed there; in modes 5 and 10 the
                    // opponent is placed there too.
                    if(scriptSide == side && (scriptMode == 5 || scriptMode == 10 || scriptMode == 9))
                    {
                        if(clampToArena(destX, destZ))
                        {
                            destX = Board.resultVector[0];
                            destZ = Board.resultVector[2];
                            if(scriptMode != 9)
                            {
                                Board.setPosition(oppositeSide(side), destX, 0, destZ);
                            }
                        }
                        x = destX;
                        z = destZ;
                        Board.setPosition(side, x, 0, z);
                        arrived = true;
                    }
                }
                if(!arrived)
                {
                    Board.setPosition(side, x, 0, z);
                    // Attr 31 gets the x moved this frame, so its sign follows the walk direction.
                    Board.setAttr(side, 31, x - startX);
                    Board.units[side].orientation = Board.facingToward(side);
                    adjustFacing(side, dx);
                }
            }
        }
        if(!arrived)
        {
            int other;
            int otherAction = Board.getAttr(other = oppositeSide(side), 0);
            // A holding unit (0 against 1) carries the opponent, which keeps its x offset and
            // takes the same z. Here arrival needs x and z to match exactly.
            if(action == 0 && otherAction == 1 && !(arrived = distX <= 0 && distZ <= 0))
            {
                // carry the held opponent along
                int startX = x;
                int step = Board.speed(side);
                if(dx > 0)
                {
                    x = x + step <= destX ? x + step : destX;
                }
                if(dx < 0)
                {
                    x = x - step >= destX ? x - step : destX;
                }
                if(dz > 0)
                {
                    z = z + step <= destZ ? z + step : destZ;
                }
                if(dz < 0)
                {
                    z = z - step >= destZ ? z - step : destZ;
                }
                if(clampToArena(x, z))
                {
                    x = Board.resultVector[0];
                    z = Board.resultVector[2];
                }
                Board.setPosition(side, x, 0, z);
                Board.setPosition(other, Board.getX(other) + x - startX, 0, z);
                laneModes[side] = 5;
                laneLocked[other] = false;
                holdingSide = side;
                Board.applyDrawModes(laneModes);
                Board.setLinked(side, true);
            }
        }
        return arrived;
    }
    
    private static void adjustFacing(int side, int dx)
    {
        // Sets the walk draw mode for actions 89 and 95 from entry 0 of their 135-short
        // actionTable row. Moving against the orientation (dx < 0 at 0, or dx >= 0 at 2) uses the
        // turn action's row instead (90 or 96).
        int action = Board.getAttr(side, 0);
        int turnAction = -1;
        int orientation = Board.units[side].orientation;
        if(action == 89)
        {
            turnAction = 90;
        }
        if(action == 95)
        {
            turnAction = 96;
        }
        if(turnAction != -1)
        {
            short mode = Board.actionTable[action * 135];
            if(dx < 0 && orientation == 0 || dx >= 0 && orientation == 2)
            {
                mode = Board.actionTable[turnAction * 135];
            }
            // With attr 65 at 1, modes 3 and 2 become 9 and 8. applyDrawModes runs only when the
            // mode changes.
            if(Board.getAttr(side, 65) == 1)
            {
                if(mode == 3)
                {
                    mode = 9;
                }
                if(mode == 2)
                {
                    mode = 8;
                }
            }
            if(laneModes[side] != mode)
            {
                laneModes[side] = mode;
                Board.applyDrawModes(laneModes);
            }
        }
    }
    
    // Regenerates energy and starts a counter throw when the opponent is stunned close by
    private static void evaluateThreat(int side)
    {
        int action;
        // Regeneration runs only for actions without flag 2 and while attr 41 is below attr 43.
        // ticks counts the 500 ms boundaries crossed since the last frame.
        if((Board.actionInfo(action = Board.getAttr(side, 0), 17) & 2) == 0)
        {
            int energy = Board.getAttr(side, 41);
            int maxEnergy = Board.getAttr(side, 43);
            if(energy < maxEnergy)
            {
                int ticks = Input.currentTime() / 500 - Input.lastTime() / 500;
                // With h = 20 * attr 42 / attr 44 (0..20) and r = attr 49: ((39h² - 655h + 327680)
                // * ticks >> 16) * (-124r² + 5373r + 40632) >> 16. At h 20, r 10 and one tick:
                // 330180 >> 16 = 5, then 5 * 81962 >> 16 = 6.
                long regen = ((long) (39 * (20 * Board.getAttr(side, 42) / Board.getAttr(side, 44))
                        * (20 * Board.getAttr(side, 42) / Board.getAttr(side, 44)) + -655 * (20 * Board.getAttr(side, 42) / Board.getAttr(side, 44))
                        + 327680) * ticks >> 16)
                        * (-124 * Board.getAttr(side, 49) * Board.getAttr(side, 49) + 5373 * Board.getAttr(side, 49) + 40632) >> 16;
                Board.setAttr(side, 41, energy + (int) regen <= maxEnergy ? energy + (int) regen : maxEnergy);
            }
        }
        int other;
        int otherAction = Board.getAttr(other = oppositeSide(side), 0);
        if(scriptSide == -1 && (Board.getZ(side) > 0 ? Board.getZ(side) : -Board.getZ(side)) < 80 && (Board.getZ(other) > 0 ? Board.getZ(other) : -Board.getZ(other)) < 80
                && Board.actionInfo(action, 2) == 0 && (otherAction == 81 || otherAction == 82)
                && (Board.getX(other) - Board.getX(side) > 0 ? Board.getX(other) - Board.getX(side) : -(Board.getX(other) - Board.getX(side))) <= 15)
        {
            scriptSide = side;
            scriptAction = -1;
            pathLength = 1;
            pathStep = -1;
            pathNodes[0] = 9;
            Ai.advanceScript(side);
        }
        // While the other side runs a script, this side's walk (89 or 95) is stopped in 3.
        if(scriptSide == other && (action == 89 || action == 95))
        {
            Board.setAction(side, 3);
        }
        // The animation step for both units happens here, once per frame.
        Board.units[side].animation.step();
    }
    
    public static void clearAiPlans()
    {
        for(int side = 0; side < 2; side++)
        {
            Board.setAttr(side, 50, 0);
            Board.setAttr(side, 51, -1);
        }
    }
    
    // Feeds the situation to the AI script and carries out its decision for side 1
    private static void runAi()
    {
        int aiAction = Board.getAttr(1, 0);
        int playerAction = Board.getAttr(0, 0);
        // Inputs 48 to 51 get: 0 at difficulty 3 and 1 otherwise, a constant 1, whether the target
        // exists, and level + 1.
        Ai.inputs[48] = difficulty == 3 ? 0 : 1;
        Ai.inputs[49] = 1;
        Ai.inputs[50] = hasTarget ? 1 : 0;
        Ai.inputs[51] = levelNumber + 1;
        int x = Board.getX(0);
        int z = Board.getZ(0);
        int aiX = Board.getX(1);
        int aiZ = Board.getZ(1);
        // If either unit slides (91), input 47 is the squared distance after moving the slider by
        // twice its velocity. Its raw position attrs 5 and 7 are saved first and restored, so the
        // probe leaves no trace.
        if(playerAction == 91 || aiAction == 91)
        {
            // predicted distance of a sliding unit two steps ahead
            int mover = 1;
            int target = 0;
            if(playerAction == 91)
            {
                mover = 0;
                target = 1;
            }
            int velX = Board.getAttr(mover, 21);
            int velZ = Board.getAttr(mover, 23);
            int rawX = Board.getAttr(mover, 5);
            int rawZ = Board.getAttr(mover, 7);
            Board.moveBy(mover, velX << 1, 0, velZ << 1);
            int aheadX = Board.getX(mover);
            int aheadZ = Board.getZ(mover);
            Board.setFixedPosition(mover, rawX, 0, rawZ);
            int gapX = aheadX - Board.getX(target);
            int gapZ = aheadZ - Board.getZ(target);
            Ai.inputs[47] = gapX * gapX + gapZ * gapZ;
        }
        int decision;
        // A pending decision in attr 51 is continued each frame until done. 6 ends on reaching the
        // wall, 11 keeps walking to the target spot and then sets attr 65, and 5, 7 and 17 take
        // one walk step and end.
        if((decision = Board.getAttr(1, 51)) >= 0)
        {
            boolean done = false;
            switch(decision)
            {
                case 5:
                    done = true;
                    if(hasTarget && Board.getAttr(0, 65) == 0 && Board.getAttr(1, 65) == 0)
                    {
                        steerTo(1, targetX, targetZ, 0);
                    }
                    break;
                case 6:
                    done = steerTo(1, x >= 0 ? 112 : -112, 0, 0);
                    break;
                case 7:
                    {
                        steerTo(1, x, z, 0);
                        done = true;
                        break;
                    }
                case 11:
                    if(hasTarget && Board.getAttr(0, 65) <= 0 && Board.getAttr(1, 65) <= 0)
                    {
                        if(steerTo(1, targetX, targetZ, 0))
                        {
                            Board.setAttr(1, 65, 1);
                            Board.setAction(1, 3);
                            Board.setAttr(1, 51, -1);
                        }
                        break;
                    }
                    done = true;
                    break;
                case 17:
                    {
                        int destZ = 0;
                        int destX = 0;
                        // Decision 17 walks away from the player: to x -112 or 112 on its own
                        // side, or to z 115 on the side opposite the player's z.
                        if(aiX < x && x > -56)
                        {
                            destX = -112;
                        }
                        else if(aiX > x && x < 56)
                        {
                            destX = 112;
                        }
                        else
                        {
                            destZ = z > 0 ? -115 : 115;
                        }
                        steerTo(1, destX, destZ, 0);
                        done = true;
                        break;
                    }
                default:
                    break;
            }
            if(!done)
            {
                return;
            }
            Board.setAttr(1, 51, -1);
        }
        int wait;
        // A wait in attr 50 is lowered by elapsed time through scheduleDelay each frame and blocks
        // new decisions until it reaches 0.
        if((wait = Board.getAttr(1, 50)) > 0)
        {
            scheduleDelay(0 >= wait + Input.lastTime() - Input.currentTime() ? 0 : wait + Input.lastTime() - Input.currentTime());
            return;
        }
        int gapX = x - aiX;
        int gapZ = z - aiZ;
        int pending = Board.pendingInput(1, 1023);
        // New decisions are taken only when side 1 is not in 46 or 48 and either has a pending
        // input or is walking.
        if(aiAction != 46 && aiAction != 48 && (pending != -1 || aiAction == 89))
        {
            // The slots interleave the two units: even inputs for side 1 (slot 0), odd inputs for
            // side 0 (slot 1). Input 46 is their squared distance.
            fillAiInputs(1, 0);
            fillAiInputs(0, 1);
            Ai.inputs[46] = gapX * gapX + gapZ * gapZ;
            // Cheat flag 4 skips Ai.decide, leaving decision at the value read from attr 51.
            if(!Input.cheatsEnabled || (Input.cheatFlags & 4) == 0)
            {
                decision = Ai.decide();
            }
            if(decision == 1 && (aiAction == 89 || aiAction == 95))
            {
                Board.setAction(1, 3);
            }
            int pendingDecision = -1;
            // Decisions become queued inputs (512, 32, 256, 128, 2, 16, 8, 4), direct actions,
            // waits, or a pending decision. A walk (89) is stopped in 3 first where the queued
            // input needs it.
            switch(decision)
            {
                case 2:
                    if(aiAction == 89)
                    {
                        Board.setAction(1, 3);
                    }
                    // Decision 2 sets attr 31 to -4096 when the player is to the right and side 1
                    // is past -58, else to 4096, then queues 512.
                    Board.setAttr(1, 31, x > aiX && aiX > -58 ? -4096 : 4096);
                    Board.queueInput(1, 512);
                    break;
                case 3:
                    if(aiAction == 89)
                    {
                        Board.setAction(1, 3);
                    }
                    Board.queueInput(1, 512);
                    break;
                case 4:
                    startSpecial(1);
                    break;
                case 5:
                case 6:
                case 7:
                case 17:
                    pendingDecision = decision;
                    break;
                case 8:
                case 12:
                case 14:
                case 18:
                case 19:
                case 21:
                case 23:
                case 24:
                case 29:
                case 31:
                case 33:
                case 41:
                case 42:
                case 61:
                    if(aiAction == 89)
                    {
                        Board.setAction(1, 3);
                    }
                    Board.queueInput(1, 32);
                    break;
                // Decision 9 stops side 1 while the player slides (91); otherwise it starts action
                // 0 unless side 1 has a guard.
                case 9:
                    if(Board.getAttr(0, 0) == 91)
                    {
                        Board.setAction(1, 3);
                        break;
                    }
                    if(!Board.hasGuard(1))
                    {
                        Board.setAction(1, 0);
                    }
                    break;
                case 10:
                    Board.setAction(1, 84);
                    break;
                case 11:
                    pendingDecision = decision;
                    break;
                case 13:
                    Board.setAction(1, 10);
                    break;
                case 15:
                    if(aiAction == 89)
                    {
                        Board.setAction(1, 3);
                    }
                    Board.queueInput(1, 256);
                    break;
                case 16:
                    if(aiAction == 89)
                    {
                        Board.setAction(1, 3);
                    }
                    Board.queueInput(1, 128);
                    break;
                case 20:
                    Board.setAction(1, 49);
                    break;
                case 22:
                    dropTarget(1);
                    Board.setAction(1, 3);
                    break;
                case 25:
                    Board.queueInput(1, 2);
                    break;
                case 26:
                    Board.queueInput(1, 16);
                    break;
                case 27:
                    Board.queueInput(1, 8);
                    break;
                case 30:
                    Board.setAction(1, 3);
                    break;
                // Decisions 36 to 38 and 45 to 55 wait the given ms and stop a walk; 57, 58 and 60
                // set the wait without stopping one.
                case 36:
                    scheduleDelay(300);
                    break;
                case 37:
                    scheduleDelay(200);
                    break;
                case 38:
                    scheduleDelay(100);
                    break;
                case 40:
                    Board.setAction(1, 85);
                    break;
                case 45:
                    scheduleDelay(1500);
                    break;
                case 46:
                    scheduleDelay(1400);
                    break;
                case 47:
                    scheduleDelay(1300);
                    break;
                case 48:
                    scheduleDelay(1100);
                    break;
                case 49:
                    scheduleDelay(1000);
                    break;
                case 50:
                    scheduleDelay(900);
                    break;
                case 51:
                    scheduleDelay(800);
                    break;
                case 52:
                    scheduleDelay(700);
                    break;
                case 53:
                    scheduleDelay(600);
                    break;
                case 54:
                    scheduleDelay(400);
                    break;
                case 55:
                    scheduleDelay(750);
                    break;
                case 56:
                    Board.queueInput(1, 4);
                    break;
                case 57:
                    Board.setAttr(1, 50, 1200);
                    break;
                case 58:
                    Board.setAttr(1, 50, 800);
                    break;
                case 60:
                    Board.setAttr(1, 50, 1600);
                    break;
                default:
                    break;
            }
            // Only decisions 5, 6, 7, 11 and 17 stay pending; every other decision clears attr 51.
            Board.setAttr(1, 51, pendingDecision);
        }
    }
    
    private static void scheduleDelay(int delay)
    {
        // Stops side 1's walk and sets its wait in ms.
        if(Board.getAttr(1, 0) == 89)
        {
            Board.setAction(1, 3);
        }
        Board.setAttr(1, 50, delay);
    }
    
    // Copies one unit's state into the AI input slots
    private static void fillAiInputs(int slot, int side)
    {
        int x = Board.getX(side);
        int z = Board.getZ(side);
        // base indexes Board.unitData in rows of 71 ints per side.
        int base = side * 71;
        int action = Board.unitData[base];
        // Input 20 is 1 while a stun or recovery timer is positive.
        Ai.inputs[slot + 20] = Board.getAttr(side, 40) <= 0 && Board.getAttr(side, 39) <= 0 ? 0 : 1;
        Ai.inputs[slot + 8] = Board.getAttr(side, 65);
        Ai.inputs[slot + 4] = Board.getAttr(side, 65);
        Ai.inputs[slot + 10] = 0;
        Ai.inputs[slot + 12] = Board.isNearEdge(x, z) ? 1 : 0;
        Ai.inputs[slot + 14] = Board.hasGuard(side) ? 1 : 0;
        Ai.inputs[slot + 16] = 0;
        Ai.inputs[slot + 18] = 0;
        // Inputs 22 and 24 are percentages: attr 42 of 44, and attr 41 of 43.
        Ai.inputs[slot + 22] = Board.unitData[base + 42] * 100 / Board.unitData[base + 44];
        Ai.inputs[slot + 24] = Board.unitData[base + 41] * 100 / Board.unitData[base + 43];
        Ai.inputs[slot + 26] = Board.unitData[base + 45];
        Ai.inputs[slot + 28] = 0;
        Ai.inputs[slot + 30] = Board.unitData[base + 46];
        Ai.inputs[slot + 32] = Board.unitData[base + 47];
        Ai.inputs[slot + 36] = Board.unitData[base + 48];
        Ai.inputs[slot + 34] = Board.unitData[base + 49];
        int actionType = Board.actionInfo(action, 2);
        int otherType = Board.actionInfo(Board.getAttr(oppositeSide(side), 0), 2);
        // Action type 1 is reported as 0. The player's type 10 is also reported as 0 while it
        // cannot move, unless the other's type is 9.
        if(side == 0 && actionType == 10 && otherType != 9 && !canMove(side))
        {
            actionType = 0;
        }
        if(actionType == 1)
        {
            actionType = 0;
        }
        Ai.inputs[slot + 6] = actionType;
        // Input 38 is shared by both calls. runAi fills side 1 last, so it ends up holding side
        // 1's attr 54.
        Ai.inputs[38] = Board.getAttr(side, 54);
    }
    
    private static void updateFacing(int side)
    {
        // Actions with flag 4 turn the unit to the orientation Board.facingToward gives, every
        // frame.
        if((Board.actionInfo(Board.getAttr(side, 0), 17) & 4) != 0)
        {
            Board.units[side].orientation = Board.facingToward(side);
        }
    }
    
    public static void snapToDestination(int side)
    {
        // Places the unit at the destination stored in attrs 9..11 by startMoveToward, then back
        // inside the arena.
        Board.setPosition(side, Board.getAttr(side, 9), Board.getAttr(side, 10), Board.getAttr(side, 11));
        pushIntoArena(side);
    }
    
    // Pushes a unit back inside the arena, a little away from the front and back edges
    public static void pushIntoArena(int side)
    {
        int action;
        // Units in a hold (actions 0 and 1) are left alone. After clamping, z beyond 40 moves 2
        // toward the centre line, so (0, 120) is clamped to (0, 115) and ends at (0, 113).
        if((action = Board.getAttr(side, 0)) != 0 && action != 1 && clampToArena(Board.getX(side), Board.getZ(side)))
        {
            int x = Board.resultVector[0];
            int z = Board.resultVector[2];
            if(Board.resultVector[2] > 40)
            {
                z -= 2;
            }
            if(Board.resultVector[2] < -40)
            {
                z += 2;
            }
            Board.setX(side, x);
            Board.setZ(side, z);
        }
    }
    
    // Per-frame logic of one unit: throws, charges, hits, recovery and follow-up actions
    private static void updateUnit(int side)
    {
        // Counter grabs are rolled first, except during scripts and the tutorial.
        if(scriptSide == -1 && !tutorialActive)
        {
            tryCounterGrab(side);
        }
        int other;
        int otherAction;
        int otherFlags = Board.actionFlags(otherAction = Board.getAttr(other = oppositeSide(side), 0));
        int action;
        int flags = Board.actionFlags(action = Board.getAttr(side, 0));
        int x = Board.getX(side);
        int y = Board.getY(side);
        int z = Board.getZ(side);
        int otherX = Board.getX(other);
        int otherY = Board.getY(other);
        int otherZ = Board.getZ(other);
        // When the units stand within 3 in x and 5 in z, the one in action 3 moves 6 units from
        // the other toward the centre and is pushed inside.
        if(action == 3 && otherFlags == 0 && (otherZ - z > 0 ? otherZ - z : -(otherZ - z)) < 5 && (otherX - x > 0 ? otherX - x : -(otherX - x)) < 3)
        {
            Board.setX(side, otherX + (otherX > 0 ? -6 : 6));
            pushIntoArena(side);
            x = Board.getX(side);
        }
        // This unit holds the other. The hold is handled here only in script mode 2, outside the
        // 40-unit box, or while attr 18 or 20 is set.
        if(action == 0 && otherAction == 1)
        {
            boolean outside = !((x > 0 ? x : -x) <= 40 && (z > 0 ? z : -z) <= 40);
            if(scriptMode == 2 && side == scriptSide || outside || Board.getAttr(side, 18) != 0 || Board.getAttr(side, 20) != 0)
            {
                laneModes[side] = 5;
                laneLocked[other] = false;
                holdingSide = side;
                Board.applyDrawModes(laneModes);
                Board.setLinked(side, true);
                boolean release = false;
                boolean clearHits = false;
                // In script mode 2 the position does not matter. If the script has already ended,
                // the hold is released and the mode reset to -1.
                if(scriptMode == 2)
                {
                    outside = false;
                    if(scriptSide < 0)
                    {
                        release = true;
                        scriptMode = -1;
                    }
                }
                // With attr 18 or 20 set, the hold ends once attr 33, the frame last recorded,
                // reaches attr 69 minus 1. Before that nothing is released.
                if(Board.getAttr(side, 18) != 0 || Board.getAttr(side, 20) != 0)
                {
                    clearHits = Board.getAttr(side, 33) >= Board.getAttr(side, 69) - 1;
                    if(clearHits)
                    {
                        release = true;
                    }
                    else
                    {
                        outside = false;
                        release = false;
                    }
                }
                // Leaving the 40-unit box starts a one-node script (node 2) for the holder. The
                // hold is released only if a script was already running.
                if(outside)
                {
                    release = true;
                    if(scriptSide == -1)
                    {
                        scriptSide = action == 0 ? side : other;
                        scriptAction = -1;
                        pathLength = 1;
                        pathStep = -1;
                        pathNodes[0] = 2;
                        Ai.advanceScript(side);
                        release = false;
                    }
                }
                if(release)
                {
                    clearHits = true;
                    laneModes[side] = 42;
                    laneLocked[other] = true;
                    holdingSide = -1;
                    Board.applyDrawModes(laneModes);
                    Board.setLinked(side, false);
                    // Both units are updated within this frame until each can move.
                    while(!canMove(side) || !canMove(other))
                    {
                        Board.units[side].update();
                        Board.units[other].update();
                    }
                }
                if(clearHits)
                {
                    Board.setAttr(side, 18, 0);
                    Board.setAttr(side, 20, 0);
                    Board.setAttr(other, 18, 0);
                    Board.setAttr(other, 20, 0);
                }
            }
        }
        int scriptType;
        // While the other side's script runs a special of type 12 or 14, or action 16 or 20, this
        // unit is held with a 20000 stun and not updated.
        if(scriptSide != -1 && scriptSide != side && scriptAction != -1
                && ((scriptType = Board.actionInfo(scriptAction, 2)) == 12 || scriptType == 14 || scriptAction == 16 || scriptAction == 20))
        {
            Board.setAttr(side, 39, 20000);
            return;
        }
        // The counter window in attr 57 counts down by elapsed time, and when it runs out the
        // count in attr 56 returns to -1. Attr 62 does the same for the combo count in attr 61.
        int counterTimer;
        if((counterTimer = Board.getAttr(side, 57)) > 0)
        {
            int remaining;
            if((remaining = counterTimer + (Input.lastTime() - Input.currentTime())) <= 0)
            {
                remaining = 0;
                Board.setAttr(side, 56, -1);
            }
            Board.setAttr(side, 57, remaining);
        }
        int comboTimerValue;
        if((comboTimerValue = Board.getAttr(side, 62)) > 0)
        {
            int remaining;
            if((remaining = comboTimerValue + (Input.lastTime() - Input.currentTime())) <= 0)
            {
                remaining = 0;
                Board.setAttr(side, 61, -1);
            }
            Board.setAttr(side, 62, remaining);
        }
        // Flags 0x6000 mark a charge, with its start time in attr 34. Both timers are cleared
        // after the charge branch.
        if((flags & 0x6000) != 0)
        {
            // charged attacks
            int chargeStart = Board.getAttr(side, 34);
            int chargeLevel = (Input.lastTime() - chargeStart) / 2000;
            switch(Board.actionInfo(action, 2))
            {
                // Type 11 charges through action 63 only when the animation lets the unit move.
                case 11:
                    {
                        int bonusLevel = 0;
                        if(action == 63 && canMove(side))
                        {
                            // chargeDisplay first holds the elapsed ms and later a level. 6000 ms
                            // is the full charge (level 3), and 7000 also gives the opponent action
                            // 66.
                            if((chargeDisplay = Board.elapsed(side)) >= 6000)
                            {
                                if(chargeDisplay >= 7000)
                                {
                                    Board.setAction(other, 66);
                                }
                                chargeDisplay = 3;
                                bonusLevel = 3;
                            }
                            else
                            {
                                // A roll happens when Board.elapsed in 300 ms units is ahead of
                                // lastTime minus attr 34 in the same units. The threshold is
                                // (393p² + 85196p + 327680) >> 16, with p the percentage of attr
                                // 42 in 44; p 50 gives 84 and p 100 gives 194. A roll of 0..100 at
                                // or under it sends the opponent to 65.
                                if(chargeDisplay / 300 > (Input.lastTime() - chargeStart) / 300)
                                {
                                    long chance;
                                    int threshold = (int) (chance = (long) (393 * (100 * Board.getAttr(side, 42) / Board.getAttr(side, 44))
                                            * (100 * Board.getAttr(side, 42) / Board.getAttr(side, 44))
                                            + 85196 * (100 * Board.getAttr(side, 42) / Board.getAttr(side, 44)) + 327680) + (0
                                            * (100 * Board.getAttr(side, 41) / Board.getAttr(side, 43))
                                            * (100 * Board.getAttr(side, 41) / Board.getAttr(side, 43))
                                            + 0 * (100 * Board.getAttr(side, 41) / Board.getAttr(side, 43))) >> 16);
                                    if(chargeDisplay == 1)
                                    {
                                        threshold = (int) (chance * 110L / 100L);
                                    }
                                    if(chargeDisplay == 2)
                                    {
                                        threshold = (int) (chance * 120L / 100L);
                                    }
                                    int roll = (Input.random.nextInt() & 0x7fffffff) % 101;
                                    if(side == 1 && tutorialActive)
                                    {
                                        roll = threshold + 1;
                                    }
                                    if(roll <= threshold)
                                    {
                                        Board.setAction(other, 65);
                                    }
                                }
                                // chargeDisplay becomes a level here: elapsed ms divided by 2000.
                                if((chargeDisplay /= 2000) > 0)
                                {
                                    bonusLevel = 1;
                                }
                            }
                        }
                        if(chargeDisplay != chargeLevel && chargeDisplay < 7000 && bonusLevel > 0)
                        {
                        }
                        break;
                    }
                // Type 13 restarts the charge clock unless in action 71. Action 71 ends at limit =
                // attr 52 * 300 / opponent attr 53: 600 * 300 / 70 = 2571 ms, or 3000 in the
                // tutorial. Outside the tutorial it then sends the opponent to 75.
                case 13:
                    {
                        if(action != 71)
                        {
                            Board.setAttr(side, 34, Input.currentTime());
                            break;
                        }
                        chargeDisplay = Board.elapsed(side);
                        int limit = Board.getAttr(side, 52) * 300 / Board.getAttr(other, 53);
                        if(tutorialActive)
                        {
                            limit = 3000;
                        }
                        if(chargeDisplay >= limit)
                        {
                            if(!tutorialActive)
                            {
                                chargeDisplay /= 1000;
                                Board.setAction(other, 75);
                            }
                        }
                        else
                        {
                            // Before the limit it rolls like type 11, with the threshold floored
                            // at 0. A success, or 6000 ms elapsed, sends the opponent to 73; a
                            // negative elapsed value or the tutorial prevents the roll from
                            // succeeding.
                            if(chargeDisplay / 300 > (Input.lastTime() - chargeStart) / 300)
                            {
                                int health = Board.getAttr(side, 42);
                                long base = 393 * (health * 100 / Board.getAttr(side, 44)) * (health * 100 / Board.getAttr(side, 44))
                                        + 85196 * (health * 100 / Board.getAttr(side, 44)) + 327680;
                                long bonus = 0 * (100 * Board.getAttr(side, 41) / Board.getAttr(side, 43))
                                        * (100 * Board.getAttr(side, 41) / Board.getAttr(side, 43))
                                        + 0 * (100 * Board.getAttr(side, 41) / Board.getAttr(side, 43));
                                if(health == 0)
                                {
                                    bonus = 0L;
                                }
                                long chance;
                                int threshold = (int) (chance = base + bonus >> 16);
                                if(chargeDisplay == 1)
                                {
                                    threshold = (int) (chance * 110L / 100L);
                                }
                                if(chargeDisplay == 2)
                                {
                                    threshold = (int) (chance * 120L / 100L);
                                }
                                if(threshold < 0)
                                {
                                    threshold = 0;
                                }
                                int roll = (Input.random.nextInt() & 0x7fffffff) % 101;
                                if(chargeDisplay < 0 || tutorialActive)
                                {
                                    roll = threshold + 1;
                                }
                                if(roll <= threshold || chargeDisplay >= 6000)
                                {
                                    Board.setAction(other, 73);
                                }
                            }
                            chargeDisplay /= 2000;
                        }
                        chargeDisplay = -1;
                        break;
                    }
                default:
                    break;
            }
            Board.setAttr(side, 39, -1);
            Board.setAttr(side, 40, -1);
            if(tutorialActive)
            {
                chargeDisplay = -1;
            }
        }
        int stunTime;
        // Once a stun in attr 39 has run its time, the unit goes to 81 (except side 1 in the
        // tutorial) and nothing else runs this frame.
        if((stunTime = Board.getAttr(side, 39)) > 0 && Board.elapsed(side) >= stunTime)
        {
            if(!tutorialActive || side != 1)
            {
                Board.setAction(side, 81);
            }
            return;
        }
        int recoverTime = Board.getAttr(side, 40);
        // Actions 46, 48 and 44 ignore the recovery timer.
        if(action == 46 || action == 48 || action == 44)
        {
            recoverTime = -1;
        }
        // A finished recovery goes to the action's follow-up when that is 81, 82 or 86, and to 3
        // otherwise; a unit in action 1 is left out.
        if(recoverTime > 0 && Board.elapsed(side) >= recoverTime && action != 1)
        {
            int nextAction = 3;
            int follow;
            if((follow = Board.actionInfo(action, 12)) == 81 || follow == 82 || follow == 86)
            {
                nextAction = follow;
            }
            Board.setAction(side, nextAction);
            return;
        }
        // Attr 12 at 1 marks an attack, and attr 13 at 1 means it has already hit, so each attack
        // lands at most once.
        if(Board.getAttr(side, 12) == 1 && Board.getAttr(side, 13) == 0)
        {
            // hit test against the opponent on the attack's active frame
            int hitFrame;
            if((hitFrame = Board.getAttr(side, 14)) == -1)
            {
                hitFrame = Board.units[side].lastFrame();
            }
            if(Board.units[side].currentFrame() >= hitFrame)
            {
                int reachZ = Board.getAttr(side, 26);
                int left;
                int right;
                int otherLeft;
                int otherRight;
                if(side == 0)
                {
                    left = x + hitMinA;
                    right = x + hitMaxA;
                    otherLeft = otherX + hitMinB;
                    otherRight = otherX + hitMaxB;
                }
                else
                {
                    left = x + hitMinB;
                    right = x + hitMaxB;
                    otherLeft = otherX + hitMinA;
                    otherRight = otherX + hitMaxA;
                }
                int otherType = Board.actionInfo(Board.getAttr(other, 0), 2);
                int gapZ = otherZ - z;
                // For a hit, z must match the attack's reach in attr 26 within 15 (35 for actions
                // 12 and 14), y must be within 20, and the x extents must overlap.
                int tolerance = 15;
                if(action == 12 || action == 14)
                {
                    tolerance = 35;
                }
                boolean hit = (gapZ - reachZ > 0 ? gapZ - reachZ : -(gapZ - reachZ)) <= tolerance
                        && (otherY - y > 0 ? otherY - y : -(otherY - y)) <= 20 && otherLeft <= right && otherRight >= left;
                // Action 12 hits only while its x velocity points at the opponent; moving +x from
                // the opponent's right misses.
                if(action == 12)
                {
                    int velX = Board.getAttr(side, 21);
                    int gapX = x - otherX;
                    if(velX >= 0 && gapX >= 0 || velX <= 0 && gapX <= 0)
                    {
                        hit = false;
                    }
                }
                // Opponents of type 6 cannot be hit, and action 14 hits only type 5.
                if(otherType == 6 || action == 14 && otherType != 5)
                {
                    hit = false;
                }
                if(hit)
                {
                    if((flags & 0x200) > 0 && action != 53)
                    {
                        Input.random.nextInt();
                    }
                    // The player's action 53 records where the hit landed: bit 1 for x < 0 and 2
                    // otherwise, or 4 and 8 by z when |z| exceeds 57. Achievement 0 unlocks when
                    // the mask equals 3.
                    if(side == 0 && action == 53)
                    {
                        int sideBit = x < 0 ? 1 : 2;
                        if((z > 0 ? z : -z) > 57)
                        {
                            sideBit = z < 0 ? 4 : 8;
                        }
                        if((HudRenderer.hitSides |= sideBit) == 3)
                        {
                            HudRenderer.unlockAchievement(0);
                        }
                    }
                    int reaction;
                    // The reaction comes from attr 15; reaction 60 becomes 61 against type 5.
                    if((reaction = Board.getAttr(side, 15)) == 60 && otherType == 5)
                    {
                        reaction = 61;
                    }
                    int reactionType = Board.actionInfo(reaction, 2);
                    int stun = -1;
                    if(!tutorialActive)
                    {
                        int counterTime;
                        int counterChance = (counterTime = Board.counterDuration(side, action)) <= 0 ? 0 : Board.counterChance(side, action);
                        // A bonus roll that succeeds turns the reaction into 78, except for type 5
                        // reactions or in script mode 1. Failing that, a counter roll can turn
                        // type 5 into 76 and type 0 into 79. The counter gives the opponent
                        // counterTime recovery and opens a 2500 ms counter window.
                        if((stun = tryBonus(side)) > 0)
                        {
                            if(reactionType != 5 && scriptMode != 1)
                            {
                                reaction = 78;
                            }
                        }
                        else if(counterTime > 0 && counterChance > 0 && (Input.random.nextInt() & 0x7fffffff) % 100 <= counterChance)
                        {
                            if(reactionType == 5)
                            {
                                reaction = 76;
                                Board.setAttr(other, 40, counterTime);
                            }
                            else if(reactionType == 0)
                            {
                                reaction = 79;
                                Board.setAttr(other, 40, counterTime);
                            }
                            Board.setAttr(side, 56, Board.getAttr(side, 56) + 1);
                            Board.setAttr(side, 57, 2500);
                        }
                    }
                    // The combo count in attr 61 starts at -1. Hits count 0 to 5, each with a 1500
                    // ms window, and the seventh hit resets it to -1.
                    int comboHits = Board.getAttr(side, 61) + 1;
                    int comboTime = 1500;
                    if(comboHits > 5)
                    {
                        comboHits = -1;
                        comboTime = 0;
                    }
                    Board.setAttr(side, 61, comboHits);
                    Board.setAttr(side, 62, comboTime);
                    int reactionFlags = Board.actionFlags(reaction);
                    Board.setAttr(side, 13, 1);
                    // Damage, stun and shake apply only if the opponent accepts the reaction.
                    if(Board.applyAction(other, reaction))
                    {
                        if(stun > 0 && scriptMode != 1)
                        {
                            addStun(other, stun);
                        }
                        Board.applyHitDamage(side, action);
                        // Both 0x200 and 0x400 set (1536) shake the screen, as does a reaction
                        // with 0x8000.
                        if((flags & 0x600) == 1536)
                        {
                            initShake();
                        }
                        if((reactionFlags & 0x8000) != 0)
                        {
                            initShake();
                        }
                        // While attr 65 is set, attr 66 counts the hits.
                        if(Board.getAttr(side, 65) > 0)
                        {
                            Board.setAttr(side, 66, Board.getAttr(side, 66) + 1);
                        }
                        if(reaction == 0)
                        {
                            Board.setAttr(side, 70, 0);
                        }
                    }
                }
            }
        }
        // From here, animationDone chooses between end-of-action handling and ongoing motion.
        boolean animationDone = canMove(side);
        int otherState;
        int otherStateFlags = Board.actionFlags(otherState = Board.getAttr(other, 0));
        int frame = Board.units[side].currentFrame();
        // A 0x8000 opponent action shakes the screen on its key frame (actionInfo 13), judged by
        // this unit's frame. Otherwise a flag 2 opponent action at that frame moves on to its
        // follow-up, snapping to its destination first.
        if((otherStateFlags & 0x8000) != 0 && frame == Board.actionInfo(otherState, 13))
        {
            initShake();
        }
        else
        {
            int follow;
            if(!animationDone && ((otherStateFlags & 2) == 0 ? -1 : Board.actionInfo(otherState, 13)) == frame && (follow = Board.actionInfo(otherState, 12)) >= 0)
            {
                if(Board.getAttr(other, 8) > 0)
                {
                    snapToDestination(other);
                }
                laneLocked[other] = true;
                holdingSide = -1;
                Board.setAction(other, follow);
            }
        }
        // Action 88 counts as done only with no script running and after actionInfo(88, 6) ms.
        if(animationDone && action == 88)
        {
            if(scriptSide != -1)
            {
                animationDone = false;
            }
            if(Board.elapsed(side) < Board.actionInfo(88, 6))
            {
                animationDone = false;
            }
        }
        if(animationDone)
        {
            if(action == 12)
            {
                snapToDestination(side);
            }
            int bonus;
            // After actions with an actionInfo 11 entry (except 5), a successful bonus roll flips
            // the opponent's attr 31, sends it to 76 and stuns it; actions 100 and 106 also turn
            // it round.
            if(action != 5 && Board.actionInfo(action, 11) != -1 && (bonus = tryBonus(side)) > 0)
            {
                if(Board.getAttr(other, 8) > 0)
                {
                    snapToDestination(other);
                }
                Board.setAttr(other, 31, -Board.getAttr(other, 31));
                Board.setAction(other, 76);
                if(action == 100 || action == 106)
                {
                    Board.units[other].setOrientation(Board.flipOrientation(Board.units[other].orientation));
                }
                addStun(other, bonus);
                holdingSide = -1;
            }
            if(action == 22)
            {
                Input.random.nextInt();
            }
            // Finishing actions 75 and 66 end the round a few frames later through finishStage; 75
            // counts as a special win.
            if(action == 75)
            {
                if(finishStage == 0)
                {
                    finishStage = 1;
                }
                if(finishStage > 1)
                {
                    endRound(side, 2);
                }
                return;
            }
            if(action == 66)
            {
                if(finishStage == 0)
                {
                    finishStage = 1;
                }
                if(finishStage > 1)
                {
                    endRound(side, 1);
                }
                return;
            }
            int actionType = Board.actionInfo(action, 2);
            // While a stun still runs, a non-type-5 action goes to its follow-up and the stun is
            // set again with the same time.
            if(stunTime > 0 && Board.elapsed(side) < stunTime)
            {
                if(actionType != 5)
                {
                    int follow;
                    if((follow = Board.actionInfo(action, 12)) != -1)
                    {
                        Board.setAction(side, follow);
                    }
                    addStun(side, stunTime);
                    return;
                }
                return;
            }
            // Action 79 ends in 80 and restarts the charge clock in attr 34.
            if(action == 79)
            {
                Board.setAttr(side, 34, Input.currentTime());
                Board.setAction(side, 80);
            }
            if(recoverTime > 0 && Board.elapsed(side) < recoverTime)
            {
                return;
            }
            int recovery;
            // Outside the tutorial, an action with a recovery time (not types 3, 7 or 5, nor 58 or
            // 14) drops to 3 and passes a held opponent to its follow-up. Recovery then ends
            // recovery ms after the present elapsed time.
            if(!tutorialActive && (recovery = Board.recoveryTime(side, action)) > 0)
            {
                if(actionType != 3 && actionType != 7 && actionType != 5 && action != 58 && action != 14)
                {
                    if(holdingSide == side)
                    {
                        int follow;
                        if((follow = Board.actionInfo(otherState, 12)) == -1 && (Board.actionFlags(otherState) & 0x10) != 0)
                        {
                            follow = 3;
                        }
                        Board.setAction(other, follow);
                        laneLocked[other] = true;
                    }
                    Board.setAction(side, 3);
                }
                Board.setAttr(side, 40, recovery + Board.elapsed(side));
                return;
            }
            // With no stun or recovery left, both timers and the velocity are cleared.
            Board.setAttr(side, 39, -1);
            Board.setAttr(side, 40, -1);
            Board.setAttr(side, 21, 0);
            Board.setAttr(side, 22, 0);
            Board.setAttr(side, 23, 0);
            if(tutorialActive)
            {
                // tutorial: advance when the requested move has been performed
                int expected = expectedMove;
                int owner = 0;
                // Pass 0 checks expectedMove against side 0; pass 1 checks tutorialAction against
                // side 1. When side is owner, only expectedMove 34 or 68 is tested, passing when
                // the attack ends without a plain follow-up. Otherwise the action is compared with
                // Board.actionForMove.
                for(int pass = 0; pass < 2; pass++)
                {
                    if(expected != -1)
                    {
                        if(side == owner)
                        {
                            if(Board.getAttr(side, 12) == 0)
                            {
                                int follow;
                                if((follow = Board.actionInfo(action, 12)) != -1 && Board.actionInfo(follow, 1) > 0)
                                {
                                    follow = -1;
                                }
                                if(follow == -1 && (expectedMove == 34 || expectedMove == 68))
                                {
                                    nextTutorialStep();
                                    break;
                                }
                            }
                            continue;
                        }
                        if(action == Board.actionForMove(expected))
                        {
                            nextTutorialStep();
                            break;
                        }
                    }
                    expected = tutorialAction;
                    owner = 1;
                }
            }
            // A 0x600 attack that finished without hitting ends in 58 with a shake.
            if((flags & 0x600) == 1536 && Board.getAttr(side, 12) == 1 && Board.getAttr(side, 13) == 0)
            {
                Board.setAction(side, 58);
                initShake();
                return;
            }
            boolean proceed = true;
            int follow;
            // No follow-up means 3. Actions without flag 0x10 then stay put, unless they are
            // attacks that have not hit.
            if((follow = Board.actionInfo(action, 12)) == -1)
            {
                follow = 3;
                if((flags & 0x10) == 0)
                {
                    proceed = false;
                    if(Board.getAttr(side, 12) == 1 && Board.getAttr(side, 13) == 0)
                    {
                        proceed = true;
                    }
                }
            }
            // Holding actions 0 and 1 stay until the other unit leaves 1 or 0, then go to 3.
            if(action == 0)
            {
                proceed = false;
                if(otherState != 1)
                {
                    proceed = true;
                    follow = 3;
                }
            }
            if(action == 1)
            {
                proceed = false;
                if(otherState != 0)
                {
                    proceed = true;
                    follow = 3;
                }
            }
            // While a hold runs, only the holder continues. It passes the held unit on to its
            // follow-up (3 for 0x10 actions without one) and stops holding unless its action is
            // 62.
            if(holdingSide != -1)
            {
                if(holdingSide == side)
                {
                    if(action != 62)
                    {
                        holdingSide = -1;
                    }
                    int otherFollow;
                    if((otherFollow = Board.actionInfo(otherState, 12)) == -1 && (Board.actionFlags(otherState) & 0x10) != 0)
                    {
                        otherFollow = 3;
                    }
                    if(otherFollow >= 0)
                    {
                        if(Board.getAttr(other, 8) > 0)
                        {
                            snapToDestination(other);
                        }
                        Board.setAction(other, otherFollow);
                        if(otherState == 115)
                        {
                            Board.units[other].setOrientation(Board.units[side].orientation);
                        }
                    }
                }
                else
                {
                    proceed = false;
                }
            }
            if(proceed)
            {
                // Attr 8 at 1 means startMoveToward stored a destination, so the unit is placed
                // there.
                if(Board.getAttr(side, 8) == 1)
                {
                    snapToDestination(side);
                }
                if(action == 46)
                {
                    Board.setAttr(side, 31, -Board.getAttr(side, 31));
                }
                // A 0x600 follow-up starts with computed motion through startMoveToward.
                if((Board.actionFlags(follow) & 0x600) == 1536)
                {
                    startMoveToward(side, follow);
                    return;
                }
                Board.setAction(side, follow);
                // After action 110 the unit is put at z -1; after 106 and 108 it is turned round.
                if(action == 110)
                {
                    Board.setZ(side, -1);
                }
                if(action == 106 || action == 108)
                {
                    Board.units[side].setOrientation(Board.flipOrientation(Board.units[side].orientation));
                }
            }
            return;
        }
        if(action == 91)
        {
            // sliding across the floor, bouncing off the arena walls
            int travel = Board.getAttr(side, 64);
            int velX = Board.getAttr(side, 21);
            int velZ = Board.getAttr(side, 23);
            int speed = velX > 0 ? velX : -velX;
            int remaining;
            // Attr 64 is the distance left. The slide ends in 3 once the remainder is no more than
            // one step.
            if((remaining = travel - speed) <= speed)
            {
                Board.setAction(side, 3);
                Board.setAttr(side, 64, 0);
            }
            else
            {
                Board.setAttr(side, 64, remaining);
                Board.moveBy(side, velX, 0, velZ);
                int movedX = Board.getX(side);
                int movedZ = Board.getZ(side);
                // A wall hit with no script checks the corners (-115, 0) and (115, 0); within 20
                // the unit is set into the corner. Attr 67 then ends the slide in 87, attr 68
                // nonzero ends it in 3, and with 68 at 0 a distance above 15 still bounces. In
                // script mode 8 a wall hit ends in 87.
                if(clampToArena(movedX, movedZ))
                {
                    if(scriptSide == -1)
                    {
                        int[] corners = {
                                -115, 0, 115, 0
                        };
                        for(int corner = 0; corner < 4; corner += 2)
                        {
                            int cornerDx = movedX - corners[corner];
                            int cornerDz = movedZ - corners[corner + 1];
                            int distance;
                            if((distance = cornerDx * cornerDx + cornerDz * cornerDz) <= 400)
                            {
                                Board.setX(side, corners[corner]);
                                Board.setZ(side, corners[corner + 1]);
                                if(Board.getAttr(side, 67) > 0)
                                {
                                    Board.setAction(side, 87);
                                    return;
                                }
                                if(Board.getAttr(side, 68) == 0)
                                {
                                    if(distance > 225)
                                    {
                                        break;
                                    }
                                }
                                else
                                {
                                    Board.setAction(side, 3);
                                }
                                return;
                            }
                        }
                    }
                    else if(scriptMode == 8)
                    {
                        Board.setAction(side, 87);
                        return;
                    }
                    // A bounce reverses the velocity, turns the unit and plays 92. Once attr 68
                    // exceeds 2 with no script running, the slide ends in 3 instead, and side 1
                    // also drops its plans (the AI's wait and decision).
                    lastDirection = -1;
                    int bounceX = -velX;
                    int bounceZ = -velZ;
                    Board.setAttr(side, 21, bounceX);
                    Board.setAttr(side, 23, bounceZ);
                    Board.setAttr(side, 31, bounceX);
                    Board.units[side].setOrientation(Board.facingToward(side));
                    Board.setAttr(side, 31, bounceX);
                    Board.moveBy(side, bounceX, 0, bounceZ);
                    // After the bounce move, the unit is nudged one more unit off the wall in x,
                    // and attrs 31 and 32 get the nudge signs times 4096.
                    int nudgeX = bounceX < 0 ? 1 : -1;
                    int nudgeZ = bounceZ < 0 ? -1 : 1;
                    Board.resultVector[0] += nudgeX;
                    Board.setAttr(side, 31, nudgeX << 12);
                    Board.setAttr(side, 32, nudgeZ << 12);
                    Board.setPosition(side, Board.resultVector[0], 0, Board.resultVector[2]);
                    int bounces = Board.getAttr(side, 68);
                    int nextAction = 92;
                    if(bounces > 2 && scriptSide == -1)
                    {
                        nextAction = 3;
                        if(side == 1 && Board.getAttr(side, 67) > 0)
                        {
                            clearAiPlans();
                            Board.setAttr(side, 67, 0);
                        }
                    }
                    Board.applyAction(side, nextAction);
                }
            }
        }
        int currentFrame;
        // 0x600 actions move by their velocity once per new animation frame. Attr 33 remembers the
        // last frame moved; startMoveToward sets it to -1, so the first frame moves too.
        if((flags & 0x600) == 1536 && (currentFrame = Board.units[side].currentFrame()) != Board.getAttr(side, 33))
        {
            Board.setAttr(side, 33, currentFrame);
            int velX = Board.getAttr(side, 21);
            int velY = Board.getAttr(side, 22);
            int velZ = Board.getAttr(side, 23);
            if(velX != 0 || velY != 0 || velZ != 0)
            {
                Board.moveBy(side, velX, velY, velZ);
            }
        }
    }
    
    // Returns a stun time when the current attack's bonus roll succeeds, else -1
    private static int tryBonus(int side)
    {
        int result = -1;
        int action = Board.getAttr(side, 0);
        int target = Board.getAttr(side, 1);
        // Stun time grows with the target's loss: actionInfo 4 plus attr 44 minus attr 42. Against
        // side 1 it is scaled by stunScale.
        int duration = Board.actionInfo(action, 4) + (Board.getAttr(target, 44) - Board.getAttr(target, 42));
        if(target == 1)
        {
            duration = Board.stunScale * duration >> 16;
        }
        int chance;
        // The chance from actionInfo 5, when it is 0..99, gains 1 per 50 the target's attr 41 is
        // below 43; for side 0 it is scaled by chanceScale. At a scale of 65536, a base of 10 with
        // 500 missing gives 20, so rolls 0..20 out of 0..100 succeed.
        if((chance = Board.actionInfo(action, 5)) >= 0 && chance < 100)
        {
            int targetUnit;
            chance += (Board.getAttr(targetUnit = Board.getAttr(side, 1), 43) - Board.getAttr(targetUnit, 41)) / 50;
            if(side == 0)
            {
                chance = Board.chanceScale * chance >> 16;
            }
        }
        if(duration > 0 && chance > 0 && (Input.random.nextInt() & 0x7fffffff) % 101 <= chance)
        {
            result = duration;
        }
        return result;
    }
    
    private static void addStun(int side, int time)
    {
        // Sets the stun time; each stun on side 1 counts toward achievement 3, and the count is
        // capped at 10.
        Board.setAttr(side, 39, time);
        if(side == 1 && ++HudRenderer.stunCount >= 10)
        {
            HudRenderer.stunCount = 10;
            HudRenderer.unlockAchievement(3);
        }
    }
    
    public static void endRound(int side, int finishType)
    {
        // Side 1 ending the round stops the match, resets the win streak and ends story play, then
        // goes to scene 66 in arcade and 51 otherwise.
        if(side == 1)
        {
            Board.stopFight();
            Input.finishMatch();
            HudRenderer.winStreak = 0;
            playing = false;
            Input.saveState();
            if(HudRenderer.arcadeStage > 0)
            {
                Input.setScene(66);
                return;
            }
            Input.setScene(51);
            return;
        }
        Board.stopFight();
        Input.finishMatch();
        Input.resetInput();
        // Achievements and saving happen only outside the tutorial. defeatedMask gains the
        // opponent's bit and equals 1023 once all ten built-in fighters are in it.
        if(!tutorialActive)
        {
            if(playing)
            {
                storyWins++;
            }
            if((HudRenderer.matchFlags & 1) == 0)
            {
                HudRenderer.unlockAchievement(1);
            }
            if(Board.opponentFighter < 10 && (HudRenderer.defeatedMask |= 1 << Board.opponentFighter) == 1023)
            {
                HudRenderer.unlockAchievement(4);
            }
            // A finishType of 2 counts toward specialWins, capped at 10.
            if(finishType == 2 && ++HudRenderer.specialWins >= 10)
            {
                HudRenderer.specialWins = 10;
                HudRenderer.unlockAchievement(5);
            }
            HudRenderer.unlockAchievement(9);
            // The win streak unlocks achievement 2 at 5 and 7 at 10, where it is capped.
            if(++HudRenderer.winStreak >= 5)
            {
                HudRenderer.unlockAchievement(2);
            }
            if(HudRenderer.winStreak >= 10)
            {
                HudRenderer.winStreak = 10;
                HudRenderer.unlockAchievement(7);
            }
            Input.saveState();
        }
        if(playing)
        {
            // A custom fighter first spends points. Stats of 18, 20, 20 and 19 give 3, capped to
            // 2, and scene 68 opens; at 0 it carries on like a built-in fighter.
            if(Board.playerFighter >= 10)
            {
                statPoints = 0;
                for(int stat = 0; stat < 4; stat++)
                {
                    statPoints += 20 - Board.playerStats[0][stat];
                }
                if(statPoints <= 0)
                {
                    statPoints = 0;
                    if(HudRenderer.arcadeStage > 0)
                    {
                        Input.swapToMenuSheets();
                        HudRenderer.advanceArcade();
                        return;
                    }
                    loadScene();
                    return;
                }
                if(statPoints > 2)
                {
                    statPoints = 2;
                }
                Input.setScene(68);
                return;
            }
            if(HudRenderer.arcadeStage > 0)
            {
                Input.setScene(66);
                return;
            }
            loadScene();
            return;
        }
        if(HudRenderer.arcadeStage > 0)
        {
            Input.setScene(66);
            return;
        }
        Input.setScene(51);
    }
    
    public static boolean canMove(int side)
    {
        // While a hold runs, the holder's animation is tested for either side. An unlocked unit
        // can always move; a locked one waits until its animation is not busy and is done.
        int unit = holdingSide != -1 ? holdingSide : side;
        if(laneLocked[unit] && (Board.units[unit].animation.busy || !Board.units[unit].animation.done))
        {
            return false;
        }
        return true;
    }
    
    // Rolls for a counter grab when the opponent's attack reaches its key frame
    private static boolean tryCounterGrab(int side)
    {
        int other;
        // The opponent's attr 35 gives the grab. If the opponent's action has flag 0x200, this
        // unit must be in action type 0.
        int grab = Board.getAttr(other = oppositeSide(side), 35);
        int otherAction;
        if((Board.actionInfo(otherAction = Board.getAttr(other, 0), 17) & 0x200) > 0 && Board.actionInfo(Board.getAttr(side, 0), 2) != 0)
        {
            grab = -1;
        }
        // Rolled on the opponent's animation frame 4: 96 to 99 out of 0..99 succeed, or 56 and up
        // for side 0 with assist enabled.
        if(grab >= 0 && Board.units[other].animation.frame == 4)
        {
            int roll = (Input.random.nextInt() & 0x7fffffff) % 100;
            if(side == 0 && Input.assistEnabled())
            {
                roll += 40;
            }
            if(roll > 95)
            {
                int otherZ = Board.getZ(other);
                int otherY = Board.getY(other);
                int y = Board.getY(side);
                int z = Board.getZ(side);
                int gapY = otherY - y;
                int gapZ;
                // Success also needs z within 15, y within 20 and overlapping hit boxes from
                // Board.loadHitBox.
                if(((gapZ = otherZ - z) > 0 ? gapZ : -gapZ) <= 15 && (gapY > 0 ? gapY : -gapY) <= 20)
                {
                    int x = Board.getX(side);
                    int otherX = Board.getX(other);
                    Board.loadHitBox(side);
                    int left = x + Board.hitBox[0];
                    int right = x + Board.hitBox[3];
                    Board.loadHitBox(other);
                    int otherLeft = otherX + Board.hitBox[0];
                    int otherRight = otherX + Board.hitBox[3];
                    if(otherLeft <= right && otherRight >= left)
                    {
                        int target;
                        int targetAction;
                        int counter;
                        // The counter action is the target's actionInfo 9, or its current action
                        // when that is -1. Both units are locked and the grab values cleared; a
                        // combo count of 4 or more refills energy attr 41 from 43.
                        if((counter = Board.actionInfo(targetAction = Board.getAttr(target = Board.getAttr(side, 1), 0), 9)) == -1)
                        {
                            counter = targetAction;
                        }
                        laneLocked[target] = true;
                        laneLocked[side] = true;
                        holdingSide = -1;
                        Board.setAction(side, counter);
                        Board.setAttr(side, 35, -1);
                        Board.setAttr(target, 35, -1);
                        Board.setAttr(side, 37, 0);
                        int comboHits;
                        if((comboHits = Board.getAttr(side, 61) + 1) > 5)
                        {
                            comboHits = -1;
                        }
                        if(comboHits >= 4)
                        {
                            Board.setAttr(side, 41, Board.getAttr(side, 43));
                        }
                        return true;
                    }
                }
            }
            else if(Board.getAttr(other, 0) != 4)
            {
                // A failed roll applies the opponent's attack damage, unless it is in action 4.
                Board.applyHitDamage(other, otherAction);
            }
        }
        return false;
    }
    
    public static void dropTarget(int side)
    {
        // Clears attr 65 and drops the target spot where the unit stands, within -111..111 in x.
        // The cursor is shown again and the hit count in attr 66 resets.
        if(Board.getAttr(side, 65) > 0)
        {
            Board.setAttr(side, 65, 0);
            laneLocked[2] = true;
            laneModes[2] = 6;
            Board.applyDrawModes(laneModes);
            cursor.setIdle(false);
            targetX = Board.getX(side);
            targetZ = Board.getZ(side);
            if(targetX <= -112)
            {
                targetX = -111;
            }
            if(targetX >= 112)
            {
                targetX = 111;
            }
            Board.setAttr(side, 66, 0);
        }
    }
    
    // Clamps a point to the diamond-shaped arena; the result goes to Board.resultVector
    public static boolean clampToArena(int x, int z)
    {
        boolean clamped = false;
        // First a box of 115 each way, then the diamond |x| + |z| <= 115.
        if(x < -115)
        {
            x = -115;
            clamped = true;
        }
        if(x > 115)
        {
            x = 115;
            clamped = true;
        }
        if(z < -115)
        {
            z = -115;
            clamped = true;
        }
        if(z > 115)
        {
            z = 115;
            clamped = true;
        }
        int depth;
        int edge;
        if(z < 0)
        {
            depth = -z;
            edge = 115;
        }
        else
        {
            depth = z;
            edge = -115;
        }
        // Left edges: outside when x + 115 < |z|. For (-100, 30), holding 32784 moves z to 15 and
        // keeps x; otherwise x moves to -85 and keeps z.
        if((x + 115) * 115 + z * edge < 0)
        {
            if(Input.isHeld(32784L))
            {
                z = (x + 115) * -edge / 115;
            }
            else
            {
                x = -115 + depth;
            }
            clamped = true;
        }
        else if((x - 115) * -115 + z * edge < 0)
        {
            // The right edges mirror this, using the 65600 mask.
            if(Input.isHeld(65600L))
            {
                z = (x - 115) * edge / 115;
            }
            else
            {
                x = 115 - depth;
            }
            clamped = true;
        }
        Board.resultVector[0] = x;
        Board.resultVector[1] = 0;
        Board.resultVector[2] = z;
        return clamped;
    }
    
    public final void paintGame(Graphics g)
    {
        // The arena is skipped while tutorial text covers the screen.
        if(!tutorialActive || !tutorialTextShown)
        {
            int centerX = viewX;
            int centerY = viewY;
            if(shakeTimer >= 0)
            {
                centerY -= shakeOffset;
            }
            fillBox(g, 0, 0, 176, 204, 0);
            // The floor is a diamond 280 wide, reaching 70 above and 90 below the centre, with
            // 18-pixel sides below it.
            fillTriangle(g, centerX - 140, centerY, centerX, centerY - 70, centerX + 140, centerY, -2829095);
            fillTriangle(g, centerX - 140, centerY, centerX, centerY + 90, centerX + 140, centerY, -2829095);
            fillTriangle(g, centerX - 140, centerY + 18, centerX - 140, centerY, centerX, centerY + 90, -15461356);
            fillTriangle(g, centerX - 140, centerY + 18, centerX, centerY + 90, centerX, centerY + 90 + 18, -15461356);
            fillTriangle(g, centerX + 140, centerY + 18, centerX + 140, centerY, centerX, centerY + 90, -15461356);
            fillTriangle(g, centerX + 140, centerY + 18, centerX, centerY + 90, centerX, centerY + 90 + 18, -15461356);
            messageBox.setPosition(centerX, centerY - Input.sprites[7].frameHeights[1] + 5);
            messageBox.paint(g);
            Input.sprites[8].drawFrame(g, 4, centerX, centerY, 0);
            drawStripes(g, centerX, centerY - 45, centerX - 95, centerY + 2, true);
            drawStripes(g, centerX, centerY - 45, centerX + 95, centerY + 2, true);
            Input.sprites[8].drawFrame(g, 1, centerX, centerY - 45, 0);
            Input.sprites[8].drawFrame(g, 2, centerX + 95 - 6, centerY + 2 + 1, 0);
            Input.sprites[8].drawFrame(g, 3, centerX - 95 + 6, centerY + 2 + 1, 0);
            drawShadow(g, centerX, centerY + 67, centerX - 95, centerY + 2);
            drawShadow(g, centerX, centerY + 67, centerX + 95, centerY + 2);
            // Units are placed at their projected screen spot plus the offsets in attrs 29 and 30.
            for(int unit = 0; unit < 2; unit++)
            {
                int offsetX = Board.getAttr(unit, 29);
                int offsetY = Board.getAttr(unit, 30);
                Board.updateScreenPos(unit, true);
                Board.units[unit].setPosition(Board.units[unit].getScreenX() + offsetX, Board.units[unit].getScreenY() + offsetY);
            }
            if(laneLocked[2])
            {
                Board.projectPoint(targetX, 0, targetZ);
                cursor.setPosition(viewX + Board.screenPos[0], viewY + Board.screenPos[1]);
            }
            // A held unit is drawn at the holder's spot, turned opposite to it in action 69; the
            // held side's lock is cleared after painting.
            if(holdingSide != -1)
            {
                int other = oppositeSide(holdingSide);
                Board.units[other].setPosition(Board.units[holdingSide].getScreenX(), Board.units[holdingSide].getScreenY());
                if(Board.getAttr(holdingSide, 0) == 69)
                {
                    Board.units[other].orientation = Board.units[holdingSide].orientation == 2 ? 0 : 2;
                }
                if(Board.getAttr(holdingSide, 65) > 0)
                {
                    cursor.orientation = Board.units[holdingSide].orientation;
                    cursor.setPosition(Board.units[holdingSide].getScreenX(), Board.units[holdingSide].getScreenY());
                }
                Board.paintUnits(g);
                laneLocked[1 - holdingSide] = false;
            }
            else
            {
                // Without a hold, the cursor follows a locked unit whose attr 65 is 1. Units are
                // checked from the upper one on screen, or the type 4 one first when they are
                // level; the later match wins.
                int first = 0;
                int step = 1;
                if(Board.units[0].getScreenY() > Board.units[1].getScreenY())
                {
                    first = 1;
                    step = -1;
                }
                int second;
                if(Board.actionInfo(Board.getAttr(second = first ^ 1, 0), 2) == 4 && Board.units[0].getScreenY() == Board.units[1].getScreenY())
                {
                    first = second;
                    step = -step;
                }
                for(int pass = 0; pass < 2; pass++)
                {
                    if(laneLocked[first] && Board.getAttr(first, 65) == 1)
                    {
                        cursor.orientation = Board.units[first].orientation;
                        cursor.setPosition(Board.units[first].getScreenX(), Board.units[first].getScreenY());
                    }
                    first += step;
                }
                Board.paintUnits(g);
            }
            drawStripes(g, centerX, centerY + 67, centerX - 95, centerY + 2, false);
            drawStripes(g, centerX, centerY + 67, centerX + 95, centerY + 2, false);
            Input.sprites[8].drawFrame(g, 0, centerX, centerY + 67 + 6, 0);
        }
        if(tutorialActive && tutorialTextShown)
        {
            int textId = tutorialSteps[tutorialStep << 2];
            HudRenderer.drawOverlay(g, 0, 0, 176, 204);
            int keyY = 204 - Input.sprites[3].frameHeights[36];
            FontRenderer.selectDefaultFont();
            int boxHeight;
            if(tutorialTextShown)
            {
                boxHeight = 203 - Input.sprites[3].frameHeights[36];
            }
            else
            {
                boxHeight = 203 - Input.sprites[3].frameHeights[19];
            }
            FontRenderer.drawTextBox(g, textId, 1, 1, 174, boxHeight, 0, 3);
            if(tutorialTextShown)
            {
                Input.sprites[3].drawFrame(g, 36, 88 - (Input.sprites[3].frameWidths[36] >> 1), keyY, 0);
            }
        }
        // The hint soft key shows in idle and walk actions while commands are open, but not during
        // the banner or during tutorial steps other than moves 0 and 68.
        int playerAction = Board.getAttr(0, 0);
        boolean showHint = !commandsBlocked && (playerAction == 3 || playerAction == 89 || playerAction == 90 || playerAction == 95 || playerAction == 96 || playerAction == 97 || playerAction == 86);
        if(tutorialActive && (expectedMove != 0 && expectedMove != 68 || tutorialTextShown) || bannerShown)
        {
            showHint = false;
        }
        fillBox(g, 0, 0, 176, 10, 0);
        short edgeWidth = Input.sprites[3].frameWidths[38];
        short tileWidth = Input.sprites[3].frameWidths[40];
        for(int tileX = edgeWidth; tileX < 176 - edgeWidth; tileX += tileWidth)
        {
            Input.sprites[3].drawFrame(g, 40, tileX, 10, 0);
        }
        Input.sprites[3].drawFrame(g, 38, 0, 10, 0);
        Input.sprites[3].drawFrame(g, 39, 176 - Input.sprites[3].frameWidths[39], 10, 0);
        // The top bars are 58 px at 999 in attr 45. A full bar shows only while currentTime &
        // 0x3ff is under 512, half of every 1024 ms.
        int powerWidth = Board.getAttr(0, 45) * 58 / 999;
        fillBox(g, 15, 2, 60, 5, -7471104);
        fillBox(g, 16, 3, 58, 3, 0);
        // a full power bar blinks
        if((Input.currentTime() & 0x3ff) < 512 || Board.getAttr(0, 45) < 999)
        {
            fillBox(g, 16, 3, powerWidth, 3, 16777215);
        }
        int health = Board.getAttr(0, 42);
        // A health bar uses the second colour for one paint after its attr 42 changes.
        healthColorA = -3407872;
        if(lastHealthA != health)
        {
            lastHealthA = health;
            healthColorA = -65536;
        }
        int healthWidth = Board.getAttr(0, 42) * 58 / Board.getAttr(0, 44);
        fillBox(g, 15, 8, 60, 5, -7471104);
        fillBox(g, 16, 9, 58, 3, 0);
        fillBox(g, 16, 9, healthWidth, 3, healthColorA);
        fillBox(g, 101, 2, 60, 5, -7471104);
        fillBox(g, 101, 8, 60, 5, -7471104);
        int enemyPowerWidth = Board.getAttr(1, 45) * 58 / 999;
        fillBox(g, 102, 3, 58, 3, 0);
        if((Input.currentTime() & 0x3ff) < 512 || Board.getAttr(1, 45) < 999)
        {
            // Side 1's bars grow leftward from x 160.
            fillBox(g, 160 - enemyPowerWidth, 3, enemyPowerWidth, 3, 16777215);
        }
        int enemyHealth = Board.getAttr(1, 42);
        healthColorB = -3407872;
        if(lastHealthB != enemyHealth)
        {
            lastHealthB = enemyHealth;
            healthColorB = -65536;
        }
        int enemyHealthWidth = Board.getAttr(1, 42) * 58 / Board.getAttr(1, 44);
        fillBox(g, 102, 9, 58, 3, 0);
        fillBox(g, 160 - enemyHealthWidth, 9, enemyHealthWidth, 3, healthColorB);
        FontRenderer.selectDefaultFont();
        // Custom fighter names are drawn from glyphs, built-in ones from fighterNames.
        if(Board.playerFighter >= 10)
        {
            FontRenderer.drawGlyphs(g, FontRenderer.toGlyphs(Board.playerName), 5, 12, 0);
        }
        else
        {
            FontRenderer.drawText(g, HudRenderer.fighterNames[Board.playerFighter], 5, 12, 0);
        }
        if(Board.opponentFighter >= 10)
        {
            FontRenderer.drawGlyphs(g, FontRenderer.toGlyphs(Board.opponentName), 171, 12, 8);
        }
        else
        {
            FontRenderer.drawText(g, HudRenderer.fighterNames[Board.opponentFighter], 171, 12, 8);
        }
        if(showHint)
        {
            HudRenderer.drawSoftKey(g, 2, 268);
        }
        HudRenderer.drawSoftKey(g, 0, 81);
        if(bannerShown)
        {
            // The intro banner is bannerFrame * 44 px wide, reaching the full 176 at frame 4; the
            // prompt box moves 22 px per frame and is centred at 88 at frame 4.
            int barWidth = bannerFrame * 44;
            g.setColor(12128528);
            int barY = 102 - Input.sprites[6].frameHeights[0] / 3;
            g.fillRect(0, barY, barWidth, 2 * (Input.sprites[6].frameHeights[0] / 3));
            int boxX = bannerFrame * 22;
            promptBox.setPosition(boxX, 102);
            promptBox.paint(g);
        }
        // Charge levels 1, 2 and 3 pick frames 1, 4 and 7 of sprite 6.
        if(chargeDisplay > 0)
        {
            int frame = 1 + (chargeDisplay - 1) * 3;
            Input.sprites[6].drawFrame(g, frame, 10 + (Input.sprites[6].frameWidths[frame] >> 1), 192 - (Input.sprites[6].frameHeights[frame] >> 1), 0);
        }
    }
    
    private static void drawStripes(Graphics g, int x1, int y1, int x2, int y2, boolean withShadow)
    {
        if(withShadow)
        {
            drawShadow(g, x1, y1, x2, y2);
        }
        g.setColor(-9567485);
        y1 -= 14;
        y2 -= 14;
        for(int stripe = 0; stripe < 3; stripe++)
        {
            for(int row = 0; row < 2; row++)
            {
                g.drawLine(x1, y1 + row, x2, y2 + row);
            }
            y1 -= 8;
            y2 -= 8;
        }
    }
    
    private static void drawShadow(Graphics g, int x1, int y1, int x2, int y2)
    {
        y1 -= 7;
        y2 -= 7;
        g.setColor(-6579301);
        g.drawLine(x1, y1, x2, y2);
    }
    
    public static void fillBox(Graphics g, int x, int y, int width, int height, int color)
    {
        g.setColor(color);
        g.fillRect(x, y, width, height);
    }
    
    public static void fillTriangle(Graphics g, int x1, int y1, int x2, int y2, int x3, int y3, int color)
    {
        g.setColor(color);
        g.fillTriangle(x1, y1, x2, y2, x3, y3);
    }
    
    // Packs bytes big-endian into ints and zero-fills the rest of the output
    public static void packBytes(byte[] data, int offset, int length, int[] out, int outLength)
    {
        int end = offset + length;
        // wholeEnd leaves out the last 1 to 3 bytes; a length of 6 gives one full int.
        int wholeEnd = offset + (length >> 2 << 2);
        int index = 0;
        for(; offset < wholeEnd; offset += 4)
        {
            // The masks undo the sign extension of each byte.
            out[index] = data[offset] << 24 & ~0xffffff | data[offset + 1] << 16 & 0xff0000 | data[offset + 2] << 8 & 0xff00
                    | data[offset + 3] & 0xff;
            index++;
        }
        // Trailing bytes fill the top of one more int: with two left, they go into bits 31..24 and
        // 23..16.
        if(wholeEnd < end)
        {
            out[index] = 0;
            for(int shift = 3; shift > 0 && offset < end; shift--, offset++)
            {
                out[index] |= data[offset] << (shift << 3) & 255 << (shift << 3);
            }
            index++;
        }
        while(index < outLength)
        {
            out[index++] = 0;
        }
    }
    
    // Moves to the next tutorial step, or leaves the tutorial after the seventh
    public static void nextTutorialStep()
    {
        // Reaching step 7 ends the tutorial: the fight stops and the steps are dropped. During
        // story play the match finishes and loadScene continues.
        if(++tutorialStep >= 7)
        {
            Board.stopFight();
            tutorialActive = false;
            tutorialSteps = null;
            if(playing)
            {
                Input.finishMatch();
                loadScene();
                return;
            }
        }
        else
        {
            // Step n uses tutorialSteps[4n..4n+3], so step 2 reads indices 8 to 11.
            tutorialText = tutorialSteps[tutorialStep << 2];
            expectedMove = tutorialSteps[(tutorialStep << 2) + 3];
            tutorialNode = tutorialSteps[(tutorialStep << 2) + 1];
            tutorialAction = tutorialSteps[(tutorialStep << 2) + 2];
            // A script node takes precedence over an opponent action, which takes precedence over
            // an expected move; whichever is set clears the later ones.
            if(tutorialNode != -1)
            {
                tutorialAction = -1;
                expectedMove = -1;
                scriptSide = 1;
                scriptAction = -1;
                pathLength = 1;
                pathStep = -1;
                pathNodes[0] = tutorialNode;
                Ai.advanceScript(1);
            }
            if(tutorialAction != -1)
            {
                tutorialNode = -1;
                expectedMove = -1;
                Board.setAction(1, tutorialAction);
            }
            if(expectedMove != -1)
            {
                tutorialNode = -1;
                tutorialAction = -1;
            }
            int textId = tutorialSteps[tutorialStep << 2];
            new StringBuffer().append(FontRenderer.getText(textId)).append("                        ");
            // A text id of 0 or more raises the overlay, which pauses the fight in updateFrame.
            if(tutorialText >= 0)
            {
                tutorialTextShown = true;
            }
        }
    }
}
