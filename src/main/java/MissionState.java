/*
 * Keeps every mission's progress and runs the mission in play. Static state holds one record per
 * mission in missionData plus the completedFlags bitset; loadMissions fills both and saveState
 * hands them back. Pressing a caller slot shows dialogue picked by computeTalkIndex, and
 * handleDialogResult moves the record from offered to accepted to entered. enterMission then
 * builds an instance from the "mi" bundle and usually starts a cutscene from "cs.bin", which
 * runScriptStep steps through and endScript chains into play. During play onTick runs the per-type
 * update, every win or loss request goes through queueAction, and settleMission writes state 6 or
 * 7 and grades the result with pickChoice; renderWorld and renderHud draw from the same state.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Graphics;

public final class MissionState
{

    // Record layout: state, destination slot, source area, then required completion flags
    public static final int OFF_STATE = 0;
    public static final int OFF_DEST = 1;
    public static final int OFF_SRC = 2;

    /**
     * Set by loadMissions to 3 + completedFlags.length, so each record carries one requirement
     * byte per completedFlags byte after the three fixed fields.
     */
    public static int recordSize;
    private static final int TALK_BASE = 20;
    private static final int TALK_STRIDE = 20;
    /**
     * State codes used here: -1 locked, 0 and 1 on offer, 2 accepted, 3 declined, 4 entered, 5 in
     * play, 6 won, 7 lost. Mission m's record starts at m * recordSize.
     */
    public static byte[] missionData = null;
    /**
     * Bit m % 8 of byte m / 8 is set when mission m is won. refreshSlotStates compares these bytes
     * against each record's requirement bytes.
     */
    private static byte[] completedFlags = null;
    private static int missionCount;
    /**
     * Recounted from completedFlags in loadMissions and incremented on each win in settleMission.
     */
    private static int completedCount;
    /**
     * Written by pickChoice as the grade's stat times 10.
     */
    public static int roundScore;
    public static int resultTier;
    /**
     * Maps each of the 7 caller slots to the mission it offers, or -1. Filled from the OFF_DEST
     * byte by refreshSlotStates and loadMissions, and cleared in handleDialogResult once a won
     * mission is handed back.
     */
    public static int[] slotMissions = new int[7];
    /**
     * Slot of the last press, low nibble only. handleDialogResult reads it and resets it to -1,
     * and -1 there means the dialog did not come from a slot.
     */
    private static int currentSlot = -1;

    /**
     * Instance for currentMission while one is entered; null between missions and after
     * discardMission.
     */
    public static MissionState active = null;

    /**
     * Id of the mission being handled, or -1. discardMission keeps it, so endScript can still read
     * it after the instance is gone.
     */
    public static int currentMission = -1;

    public static int hitCount = 0;
    public static int missCount = 0;
    public static int streak = 0;

    /**
     * Slot that handed out the current mission. handleDialogResult refuses the offer dialogs of
     * other slots while it is set.
     */
    public static int callerSlot = -1;

    /**
     * Set when a kind 3 actor is delivered in a type 4 mission. The next slot press releases it
     * through script 42 instead of opening a dialog.
     */
    public static Actor heldActor = null;

    /**
     * One bit per reward id. Bits are set either by a payout or by markWonRewards for missions
     * already won.
     */
    private static int claimedRewards = 0;

    /**
     * One byte script per id, indexed by the ids passed to startScript.
     */
    private static byte[][] scriptTable = Game.decodeRecords(Game.openResource("cs.bin"));
    private static byte[] script = null;
    public static int scriptId = -1;
    /**
     * Read position in script, or -1 when no script runs.
     */
    private static int scriptPos = -1;
    /**
     * 0 idle, 1 running, 2 fast-forwarding after suspendScript.
     */
    private static int scriptState = 0;

    /**
     * Mission kind from the bundle header: 0 stage touches, 1 race over goals, 2 follow a charge,
     * 3 and 4 counted targets, 5 chase with a swing gauge.
     */
    public int type;
    /**
     * 0 means the mission has no timer. 1 shows elapsed time (travel - stepsLeft) and -1 shows the
     * time left, as drawn by renderHud.
     */
    private int facing;
    /**
     * Timer length from the bundle, times 16, so renderHud divides by 16 to get seconds.
     */
    public int travel;
    /**
     * Per result tier, the lowest stepsLeft allowed before pickChoice drops a tier, or -1 for no
     * limit. Index 2 also makes the timer fatal in updateTick.
     */
    private int[] stepLimits = new int[3];
    /**
     * Per result tier, the highest alarmLevel allowed, or -1. Index 2 is the level that loses the
     * mission in updateTick.
     */
    private int[] alarmLimits = new int[3];
    private byte alarmLevel = 0;
    private boolean started = false;
    private byte alarmMask;
    private int stepsLeft;
    /**
     * Used by type 1 as the start countdown (63, or 15 in mission 27) and by type 2 as the grace
     * ticks (79) out of range of the charge.
     */
    private int pauseTimer;
    /**
     * Holds the countdown to settling the current mission. A positive value counts down to a win
     * and a negative value counts up to a loss, one step per onTick. Zero means nothing is pending.
     */
    private static int deferredAction;
    /**
     * Ticks left on the final-round banner; -1 when it is not showing.
     */
    private int cooldown = -1;
    private GameSprite[] triggers;
    /**
     * Triggers in state 2 with category 2, kept in trigger order; races pass them in this order
     * and wrap.
     */
    private GameSprite[] goals;
    public GameSprite reachedGoal;
    public GameSprite nextGoal;
    public GameSprite lastGoal;
    /**
     * Goals passed per actor, indexed like actors, so the hero's count is the last entry. Capped
     * at 127 to fit a byte.
     */
    private byte[] positions;
    private int currentRound = 1;
    private byte[] actorPoints;
    private byte[] actorAngles;
    public Actor[] actors;
    private int roundCount;
    public byte stageCount;
    public byte[] stageLabels;
    public byte stageIndex;
    private int timeLimit;
    private int distance = 0;
    /**
     * Number of rivals ahead of the hero, recomputed by updateRound each tick and shown clamped to
     * 3.
     */
    private int rivalsAhead = 0;
    /**
     * Targets still to reach; the counter HUD shows total - required.
     */
    public int required;
    private int total;
    private int variant;
    /**
     * Gauge swing for type 5, counted down from 23 to 0 by updateChase; phase then counts down
     * from 6.
     */
    public int sway;
    public int phase;
    public int tickCounter;
    public int period;
    public int anchorId = -2;

    /**
     * One record per mission, decoded again into pieces by the constructor and readMissionKind.
     */
    private static final byte[][] missionBytes = Game.decodeRecords(Game.openResource("mi"));
    // Digits of the mm:ss timer; index 2 is the separator
    private static int[] timerDigits = {0, 0, -1, 0, 0};
    /**
     * The earliest tick at which tryTriggerAlarm may raise the alarm again.
     */
    private static int nextAlarmTick = Game.tickCounter;
    /**
     * Parallel to rewardMissions: reward id i pays only in mission rewardMissions[i] and then
     * starts script rewardScripts[i].
     */
    private static final int[] rewardScripts = new int[]{2, 3, 4, 5, 6, 36, 37, 38, 39, 40, 41, 46, 47, 48, 49, 50, 51};
    private static final int[] rewardMissions = new int[]{0, 0, 0, 0, 0, 1, 4, 15, 15, 15, 15, 6, 16, 9, 9, 8, 11, 24};

    /**
     * Clears every claim and then re-marks rewards whose mission is already won, so those never
     * pay again.
     */
    public static void resetRewards()
    {
        claimedRewards = 0;
        markWonRewards();
    }

    private static void markWonRewards()
    {
        for (int i = 0; i < rewardMissions.length; i++)
        {
            // State 6 is won. The reward's bit stays set until the next reset.
            if (missionData[rewardMissions[i] * recordSize + OFF_STATE] == 6)
                claimedRewards |= (1 << i);
        }
    }

    /**
     * Each id may pay out once per claimedRewards reset. It pays only while its mission is current, and
     * for missions other than 0 only while that mission is in play (state 5). On success it starts
     * the paired script.
     */
    public static boolean claimReward(int id)
    {
        if (currentMission != rewardMissions[id])
            return false;
        if (currentMission != 0 && MissionState.readCurrentByte(OFF_STATE) != 5)
            return false;
        if ((claimedRewards & (1 << id)) != 0)
            return false;
        claimedRewards |= (1 << id);
        startScript(rewardScripts[id]);
        return true;
    }

    /**
     * Called with mission ids. These missions win when their timer runs out and skip the stage
     * HUD.
     */
    private static boolean isSpecialScript(int id)
    {
        return id == 13 || id == 19 || id == 26 || id == 28 || id == 30;
    }

    public static boolean isBonusUnlocked()
    {
        // Byte 3, value 32 is bit 5, so this is mission 3 * 8 + 5 = 29's completion bit.
        return (completedFlags[3] & 32) != 0;
    }

    /**
     * Only the first request counts. Later requests are ignored until onTick has run the pending
     * one down to zero. For example, queueAction(24) followed by queueAction(-1) still ends in a
     * win after 24 ticks.
     */
    public static void queueAction(int action)
    {
        if (deferredAction == 0)
        {
            deferredAction = action;
        }
    }

    /**
     * Runs only while the mission is in play (state 5), so a second settle for the same mission
     * does nothing. The music, camera, follow-up script and state write happen in this order.
     * pickChoice runs last and reads the instance's final timer and alarm values.
     */
    private static void settleMission(boolean won)
    {
        if (currentMission == -1)
            return;
        if (missionData[currentMission * recordSize + OFF_STATE] != 5)
            return;

        if (currentMission != 0)
            Game.setMusic(won ? 4 : 5);

        // Dropping the second camera target returns the view to the hero alone.
        Game.setCameras(Game.hero, null);

        int nextScript = 0;
        if (won)
        {
            // For example, mission 10 sets bit 2 of byte 1.
            completedFlags[currentMission / 8] |= 1 << (currentMission % 8);
            completedCount++;
            MissionState.resetCounters();

            switch (currentMission)
            {
                case 0:
                    nextScript = 7;
                    startScript(nextScript);
                    break;
                case 31:
                    Game.closeDialog();
                    nextScript = 13;
                    startScript(nextScript);
                    break;
                default:
                    // Other wins go to the result screen; the record is handed back later through
                    // handleDialogResult case 6.
                    Game.enterScreen('b');
                    break;
            }
        }
        else
        {
            // Type 4 losses play script 44, except in mission 18; all other losses play script 20.
            // endScript leaves the fade untouched for both.
            nextScript = active.type == 4 && currentMission != 18 ? 44 : 20;
            startScript(nextScript);
        }

        // Written after the script start. startScript runs its first step at once, so that step
        // still sees state 5.
        missionData[currentMission * recordSize + OFF_STATE] = (byte)(won ? 6 : 7);
        if (won)
            active.pickChoice();
    }

    /**
     * Picks result tier 0 to 2. Mission 17 grades by rounds reached. Other missions drop one tier
     * for each of the first two limits the player exceeded: remaining steps below its step limit,
     * or the alarm level above its alarm limit.
     */
    private void pickChoice()
    {
        if (currentMission == 17)
        {
            if (currentRound > 7)
                resultTier = 0;
            else if (currentRound > 5)
                resultTier = 1;
            else
                resultTier = 2;
        }
        else
        {
            resultTier = 0;
            for (int i = 0; i < 2; i++)
            {
                // facing 0 skips the step test for untimed missions. The limits are indexed by the
                // tier reached so far, so a second drop tests the next tier. For example,
                // alarmLimits {0, 2, -1} with alarmLevel 1 moves to tier 1, where 2 < 1 fails, so
                // the tier stays 1.
                if ((facing != 0 && stepLimits[resultTier] != -1 && stepLimits[resultTier] > stepsLeft)
                        || (alarmLimits[resultTier] != -1 && alarmLimits[resultTier] < alarmLevel))
                {
                    resultTier++;
                }
            }
        }

        // The bonus is the points of grade 1 + resultTier (OFF_STATE is 0), scaled by 10. For
        // example, tier 1 with 20 pickups on offer gives (300 - 20) / 2 * 10 = 1400.
        roundScore = Game.readStat(1 + resultTier - OFF_STATE) * 10;
        // Snapshots the score so that later scoring counts from the end of this mission.
        Game.baseScore = Game.score;
    }

    public static int readCurrentByte(int index)
    {
        return readMissionByte(currentMission, index);
    }

    public static int readMissionByte(int missionId, int index)
    {
        // Gives -1 for no mission, so callers can pass an empty slot's -1 straight through. Ids 32
        // and above also give -1.
        if (missionId == -1 || missionId >= 32)
            return -1;
        return missionData[missionId * recordSize + index];
    }

    public static boolean isCompleted()
    {
        int state = MissionState.readCurrentByte(OFF_STATE);
        // True for a won or a lost mission.
        return state == 6 || state == 7;
    }

    /**
     * Opens the dialogue for a caller slot. While an actor is held, the press instead starts
     * script 42, sets the held actor moving, follows it with the second camera, and tries reward
     * 11.
     */
    public static void onSlotPressed(int slot)
    {
        if (heldActor != null)
        {
            startScript(42);
            heldActor.mover.activate();
            Game.setCameras(Game.hero, heldActor);
            claimReward(11);
            Game.hero.resetTarget();
            return;
        }
        // Only the low nibble is the slot. computeTalkIndex and handleDialogResult both read
        // currentSlot afterwards.
        currentSlot = slot & 0x0F;
        int missionId = currentMission;
        // With no mission under way, the dialog is about the mission this slot offers.
        if (missionId == -1)
            missionId = slotMissions[currentSlot];
        int state = readMissionByte(missionId, OFF_STATE);
        int textIndex = computeTalkIndex();
        // Accept and decline choices are offered only for missions in state 0 or 1.
        boolean onOffer = state == 0 || state == 1;
        Game.showDialog(textIndex, currentSlot, onOffer, false, true);
        Game.hero.mover.state = 0;
    }

    public final void resetTimers()
    {
        // anchorId is the gauge target that updateChase and computeScore compare against the
        // hero's frame.
        anchorId = Game.randomRange(1, 5);
        sway = 23;
        phase = 6;
    }

    /**
     * Picks the dialogue index for the pressed slot. Each mission owns TALK_STRIDE entries starting at
     * TALK_BASE + mission * TALK_STRIDE, and the state is added as the offset. For example, mission 2 in
     * state 1 gives 20 + 40 + 1 = 61. Entry +8 is used when another slot owns the current mission.
     * Slots with no mission use 10 + slot.
     */
    private static int computeTalkIndex()
    {
        // The checks run in order and the first match wins, so the bonus line for slot 6 overrides
        // every mission line.
        int slotMission = slotMissions[currentSlot];
        int destSlot = currentDestSlot();
        if (currentSlot == 6 && isBonusUnlocked())
            return 17;
        // A destination slot exists only while currentMission is set. For example, mission 3 asked
        // about at the wrong slot gives 3 * 20 + 20 + 8 = 88.
        if (destSlot != -1 && destSlot != currentSlot)
            return currentMission * TALK_STRIDE + TALK_BASE + 8;
        if (slotMission == -1)
            return (byte) (10 + currentSlot);
        int missionId = currentMission;
        if (missionId == -1)
            missionId = slotMission;

        int base = missionId * TALK_STRIDE + TALK_BASE;
        int state = missionData[missionId * recordSize + OFF_STATE];
        if (state == -1)
            throw new RuntimeException("NPC talking about locked mission");

        // An entered mission (4) uses the same line as one in play (5).
        if (state == 4)
            state = 5;
        return base + state;
    }

    /**
     * Returns the first actor whose kind and sprite variant both match, or null when none match or
     * no actors are loaded.
     */
    public final Actor findActor(int kind, int variant)
    {
        if (actors != null)
        {
            for (int i = 0; i < actors.length; i++)
            {
                Actor a = actors[i];
                if (a.kind == kind && a.sprite.variant == variant)
                    return a;
            }
        }
        return null;
    }

    /**
     * Puts each actor back on its stored point and angle. The hero, the last actor, keeps its
     * place unless setFrame is true. In race missions every actor is also stopped and given mover
     * state 9.
     */
    private static void refreshActors(boolean setFrame)
    {
        for (int i = 0; i < active.actors.length; i++)
        {
            Actor a = active.actors[i];
            if (a == Game.hero && !setFrame)
                continue;
            Game.currentMap().placeActor(a, active.actorPoints[i], active.actorAngles[i]);
            if (active.type == 1)
            {
                a.mover.makeIdle();
                a.mover.state = 9;
            }
        }
    }

    public static boolean isScriptRunning()
    {
        return scriptPos != -1;
    }

    public static void startScript(int scriptId)
    {
        // A running script blocks new ones. endScript clears scriptPos before its switch, which
        // lets it chain the next script.
        if (isScriptRunning())
            return;
        if (scriptId == 9)
            Game.setMusic(1);
        if (scriptId == 22)
            Game.setMusic(1);
        script = scriptTable[scriptId];
        MissionState.scriptId = scriptId;
        scriptPos = 0;
        scriptState = 1;
        // The first step runs at once, and it may itself run further steps.
        runScriptStep();
    }

    /**
     * Places the first kind 3 variant 0 actor and the kind 1 variant 0 actor at the given points.
     * Angles are multiples of halfSize. Without a kind 1 actor, the kind 3 variant 1 actor is used
     * and set to frame 0 first.
     */
    private static void showTalkSprites(byte alPoint, int alAngle, byte taPoint, int taAngle)
    {
        Actor al = MissionState.active.findActor(3, 0);
        if (al != null)
            Game.currentMap().placeActor(al, alPoint, Game.halfSize * alAngle);
        Actor ta = MissionState.active.findActor(1, 0);
        if (ta == null)
        {
            ta = MissionState.active.findActor(3, 1);
            if (ta == null)
                return;
            ta.setSpriteFrame((byte) 0, 1);
        }
        Game.currentMap().placeActor(ta, taPoint, Game.halfSize * taAngle);
    }

    /**
     * Frees the script slot, gives the hero a fresh mover and returns to play. The switch then
     * picks what follows the script that just ended. A case that starts another script must set
     * keepPlaying, or the new script's id would be cleared to -1 below.
     */
    private static void endScript()
    {
        script = null;
        scriptPos = -1;
        scriptState = 0;
        Actor hero = Game.hero;
        hero.mover = Mover.createWithState(0, hero);
        Game.mode = 'p';

        boolean keepPlaying = false;

        switch (scriptId)
        {
            case 0:
                MissionState.refreshActors(false);
                Game.hero.resetTarget();
                keepPlaying = true;
                startScript(1);
                break;
            case 6:
            case 12:
            case 24:
            case 27:
            case 28:
                keepPlaying = true;
                // These scripts are intros from enterMission; their end starts play, with the hero
                // placed at its mission start.
                MissionState.beginPlay(true);
                break;
            case 7:
                MissionState.refreshActors(false);
                MissionState.showTalkSprites((byte) 124, 5, (byte) 123, 7);
                keepPlaying = true;
                startScript(8);
                break;
            // The tutorial end chain runs 7, 8, 9 and 10; 10 discards the mission, saves and
            // rearms the map pickups.
            case 8:
                currentMission = -1;
                MissionState.discardMission();
                keepPlaying = true;
                startScript(9);
                break;
            case 9:
                keepPlaying = true;
                startScript(10);
                break;
            case 10:
                MissionState.discardMission();
                Game.saveProgress();
                Game.currentMap().rearmPickups();
                break;
            case 13:
                currentMission = -1;
                MissionState.refreshActors(false);
                MissionState.showTalkSprites((byte) 124, 5, (byte) 122, 7);
                keepPlaying = true;
                startScript(14);
                break;
            case 14:
                MissionState.discardMission();
                keepPlaying = true;
                startScript(15);
                break;
            case 15:
                Game.enterScreen('o');
                break;
            case 17:
                // Script 17 runs at the end of beginPlay, so a mission only reaches state 5 once
                // it finishes.
                missionData[currentMission * recordSize + OFF_STATE] = 5;
                Game.showDialog(currentMission * TALK_STRIDE + TALK_BASE + 4, 8, false, false, true);
                if (active.type == 5)
                    Game.hero.offset = -140;
                break;
            case 18:
                keepPlaying = true;
                // While the map still has pickups left, only the change to stage 0 starts. The mission is not
                // discarded yet.
                if (Game.currentMap().pickupsLeft != 0)
                {
                    Game.setStage(0);
                    break;
                }
                MissionState.discardMission();
                // currentMission is still readable here because discardMission keeps it.
                startScript(currentMission == 29 ? 11 : 19);
                break;
            case 19:
                Game.showDialog(1, callerSlot, false, true, true);
                break;
            case 20:
            case 44:
                Game.setScreen('F');
                break;
            case 21:
                keepPlaying = true;
                MissionState.restartMission();
                break;
            case 22:
            case 23:
            case 34:
                MissionState.exitMission();
                keepPlaying = true;
                startScript(16);
                break;
            case 25:
                keepPlaying = true;
                startScript(17);
                break;
            case 26:
            case 29:
                keepPlaying = true;
                startScript(17);
                break;
            case 30:
                MissionState.discardMission();
                keepPlaying = true;
                startScript(19);
                break;
            default:
                break;
        }

        if (!keepPlaying)
        {
            // The loss scripts 20 and 44 have switched screens to 'F', so their fade stays as it
            // is.
            if (scriptId != 20 && scriptId != 44)
                Game.setFade(0);
            scriptId = -1;
        }
    }

    /**
     * True exactly for script ids 0 to 15, the scripts suspendScript may skip.
     */
    public static boolean isScriptPhase()
    {
        switch (MissionState.scriptId)
        {
            case 13:
            case 14:
            case 15:
            case 9:
            case 10:
            case 11:
            case 12:
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
                return true;
            default:
                return false;
        }
    }

    /**
     * Skips a skippable script. Scripts 1 to 5 are fast-forwarded in state 2 so their moves and
     * hero frames still apply; any other skippable script just fades out with fade 2.
     */
    public static void suspendScript()
    {
        if (scriptState == 2)
            return;

        if (isScriptPhase())
        {
            Game.hero.mover.makeIdle();
            Game.resumeFromEffect();
            Game.mode = 'p';
            scriptState = 2;

            if (scriptId > 5 || scriptId < 1)
            {
                Game.setFade(2);
                return;
            }

            MissionState.runScriptStep();
            GameCanvas.clearKey();
        }
    }

    /**
     * Runs one instruction. Opcodes that continue call this method again, so a run of them
     * executes at once. Opcodes that return wait for a later call, such as the one in
     * handleDialogResult after a dialog closes. For example, byte 0x23 is opcode 2 with argument
     * 3, which calls setStage(3) and waits.
     */
    public static void runScriptStep()
    {
        if (!MissionState.isScriptRunning())
            return;
        // Reaching the end of the bytes ends the script; endScript then decides what follows.
        if (scriptPos == script.length)
        {
            endScript();
            return;
        }

        byte instruction = script[scriptPos++];
        Game.hero.mover.makeIdle();
        // In state 2, dialogs, overlays, fades and hints are skipped over, and hero moves jump
        // straight to the target point.
        boolean suspended = scriptState == 2;

        // High nibble selects the opcode, low nibble is its argument
        switch ((instruction & 0xFF) >>> 4)
        {
            case 0:
                if (suspended)
                {
                    scriptPos++;
                    break;
                }
                int slot = (instruction & 0x0F);
                // Argument 15 shows the line with no speaker slot. The operand byte plus 1000 is
                // the text index.
                if (slot == 15)
                    slot = -1;
                Game.showDialog(script[scriptPos++] + 1000, slot, false, false, false);
                return;

            case 1:
                if (suspended)
                {
                    Game.currentMap().placeActor(Game.hero, script[scriptPos], Game.hero.getAngle());
                    scriptPos += 2;
                    break;
                }
                byte waypoint = script[scriptPos++];
                byte speed = script[scriptPos++];
                // The hero walks to one waypoint at the given speed; the script waits until it is
                // stepped again.
                Game.hero.mover = Mover.createFollow(new byte[]{waypoint}, new byte[]{speed}, Game.hero);
                return;

            case 2:
                // Stage changes wait even while fast-forwarding.
                Game.setStage(instruction & 0x0F);
                return;

            case 5:
                if (suspended)
                {
                    scriptPos++;
                    break;
                }
                byte animId = script[scriptPos++];
                Game.startOverlay(animId, instruction & 0x0F);
                return;

            case 6:
                if (suspended)
                    break;
                // Only the low three bits pick the fade.
                Game.setFade(instruction & 7);
                return;

            case 7:
                if (suspended)
                {
                    scriptPos += 3;
                    break;
                }
                int column = script[scriptPos++];
                int row = script[scriptPos++];
                int textIndex = script[scriptPos++] + 1000;
                Game.startHint(column, row, textIndex, (instruction & 0x0F));
                return;

            case 8:
                Game.hero.resetTarget();
                break;

            case 3:
                // Reads two operand bytes in both branches, then continues straight away.
                int card = instruction & 0x0F;
                byte point = script[scriptPos++];
                if (card == 8)
                {
                    // Card 8 repositions the hero. The second operand is scaled by quadrantSize / 2.
                    Game.currentMap().placeActor(Game.hero, point, Game.quadrantSize * script[scriptPos++] / 2);
                }
                else
                {
                    GameSprite.applyCommand(card, point);
                    scriptPos++;
                }
                MissionState.runScriptStep();
                return;

            case 4:
                if (!suspended)
                {
                    Game.hero.advanceFrame();
                }
                MissionState.runScriptStep();
                return;

            default:
                return;
        }

        MissionState.runScriptStep();
    }

    /**
     * Called when a dialog closes. It first advances any script that was waiting on the dialog.
     * Dialogs without a slot, or from slot 8 (the mission start line of script 17), go to
     * offerMission instead of the slot logic.
     */
    public static void handleDialogResult(boolean accepted)
    {
        runScriptStep();

        if (currentSlot == -1 || currentSlot == 8)
        {
            offerMission();
            return;
        }

        int slot = currentSlot;
        int base = slotMissions[currentSlot] * recordSize + OFF_STATE;
        currentSlot = -1;

        int missionId = slotMissions[slot];
        // Dialogs about another slot's mission are ignored while a mission is under way.
        if (!(currentMission == -1 || currentMission == missionId))
            return;
        if (missionId == -1)
            return;

        switch (missionData[base])
        {
            case 0:
            case 1:
                // A different caller already owns a mission, so the offer is not taken.
                if (callerSlot != -1 && callerSlot != slot)
                    break;
                missionData[base] = (byte)(accepted ? 2 : 3);
                // Pressing the slot again shows the reply line, base + 2 or base + 3.
                onSlotPressed(slot);
                return;
            case 2:
                enterMission(slot, slotMissions[slot]);
                return;
            case 3:
                // A declined mission goes back on offer as state 1.
                missionData[base] = 1;
                return;
            case 4:
            case 5:
                return;
            case 6:
                // A won mission is handed back. Its slot is freed, and refreshSlotStates unlocks
                // missions whose requirements the new completion bit now meets.
                Game.enterScreen('a');
                slotMissions[callerSlot] = -1;
                callerSlot = -1;
                refreshSlotStates();
                // Mission 9 won raises Game.warning and skips the rest of the case.
                if (missionData[9 * recordSize + OFF_STATE] == 6)
                {
                    Game.warning = true;
                    return;
                }
                break;
            case 7:
                callerSlot = -1;
                currentMission = -1;
                // A lost mission goes back on offer as state 1 and frees the current mission.
                missionData[base] = 1;
                return;
            default:
                throw new RuntimeException("Concluding dialog about locked mission");
        }
    }

    /**
     * Enters the mission at state 4 and parses its bundle; the constructor also drops any pending
     * settle. Listed missions start their intro scripts, and endScript later moves each into play.
     * Other missions with source area 0 start at once, while missions with another source area
     * wait for onAreaEntered, which begins play when that area is entered.
     */
    public static void enterMission(int callerSlotId, int missionId)
    {
        int stateIndex = missionId * recordSize + OFF_STATE;
        int srcIndex = missionId * recordSize + OFF_SRC;
        missionData[stateIndex] = 4;
        currentMission = missionId;
        callerSlot = callerSlotId;
        active = new MissionState(currentMission);

        switch (currentMission)
        {
            case 0:
                startScript(0);
                return;

            case 7:
            case 14:
                startScript(25);
                return;

            case 11:
                startScript(27);
                return;

            case 17:
                startScript(28);
                return;

            case 24:
                startScript(29);
                return;

            case 27:
                startScript(26);
                return;

            case 31:
                startScript(12);
                return;

            default:
                if (missionData[srcIndex] == 0)
                {
                    if (active.type == 5)
                    {
                        startScript(24);
                        return;
                    }
                    // Only missions called from slot 5 or 6 place the hero at the mission start.
                    MissionState.beginPlay(callerSlotId == 6 || callerSlotId == 5);
                    return;
                }
                if (callerSlotId == 6)
                {
                    // A call from slot 6 sends the hero straight to the source area.
                    Game.setStage(missionData[srcIndex]);
                }
                return;
        }
    }

    private static int currentDestSlot()
    {
        if (currentMission == -1)
            return -1;
        return missionData[currentMission * recordSize + OFF_DEST];
    }

    private static void restartMission()
    {
        // Restarts the current mission from scratch: state 4, a freshly parsed instance, rewards
        // reset, hero reset and the map redrawn before play begins again.
        Game.resetCamera();
        Game.resetPickups();
        missionData[currentMission * recordSize + OFF_STATE] = 4;
        active.cleanupMission();
        active = new MissionState(currentMission);
        resetRewards();

        Game.hero.reset();
        Game.renderTilesAll();
        MissionState.beginPlay(true);

        if (currentMission == 0)
        {
            // In mission 0, the category 3 triggers still in state 2 are marked done after the
            // restart.
            for (int i = 0; i < active.triggers.length; i++)
            {
                GameSprite g = active.triggers[i];
                if (g.state == 2 && g.getCategory() == 3)
                    g.markDone();
            }
        }
    }

    private static void exitMission()
    {
        Game.resetPickups();

        discardMission();

        if (currentMission == 0)
        {
            resetRewards();
            // Mission 0's record starts at 0 and OFF_STATE is 0, so this puts mission 0 back to
            // entered before its intro replays.
            missionData[0] = 4;
            active = new MissionState(currentMission);
            startScript(0);
            return;
        }
        else if (Game.stage != 0)
        {
            Game.setStage(0);
        }
        // An abandoned mission counts as lost, so that its caller takes it back and offers it
        // again, as after a loss.
        missionData[currentMission * recordSize + OFF_STATE] = 7;
        Game.setCameras(Game.hero, null);
    }

    private static void offerMission()
    {
        if (currentMission == -1)
            return;
        // Leaving a race dialog mid-play stops the hero and drops the held key.
        if (readCurrentByte(OFF_STATE) == 5 && active.type == 1 && currentMission != 0)
        {
            Game.hero.mover.makeIdle();
            GameCanvas.clearKey();
        }
        int next;
        if (readCurrentByte(OFF_STATE) == 4)
        {
            // Only type 5 missions and mission 27 start play from a dialog in the entered state;
            // for the rest this dialog does nothing.
            if (active.type != 5 && currentMission != 27)
                return;
            next = 17;
        }
        else
        {
            next = 16;
        }
        startScript(next);
    }

    public static void resetCounters()
    {
        hitCount = 0;
        missCount = 0;
        streak = 0;
    }

    /**
     * Tears down the instance and counters but keeps currentMission, so follow-up code such as
     * endScript case 18 still knows which mission ended.
     */
    public static void discardMission()
    {
        if (active == null)
            return;
        int savedMission = currentMission;
        active.cleanupMission();
        active = null;
        currentMission = -1;
        MissionState.resetCounters();
        currentMission = savedMission;
    }

    /**
     * Unlocks every locked record whose requirement bytes are all contained in completedFlags. For
     * example, a requirement byte 0x06 against flags 0x07 gives 0x06, so it passes, while 0x0C
     * against 0x07 gives 0x04 and fails.
     */
    private static void refreshSlotStates()
    {
        for (int base = 0; base < missionData.length; base += recordSize)
        {
            if (missionData[base + OFF_STATE] == -1)
            {
                boolean available = true;
                for (int i = 3; i < recordSize; i++)
                {
                    if ((missionData[base + i] & completedFlags[i - 3]) != missionData[base + i])
                    {
                        available = false;
                        break;
                    }
                }
                if (available)
                {
                    missionData[base + OFF_STATE] = 0;
                    byte destSlot = missionData[base + OFF_DEST];
                    if (destSlot != -1)
                        slotMissions[destSlot] = base / recordSize;
                }
            }
        }
    }

    /**
     * Called on entering an area. Mission 0 re-places its talkers, freezes every other actor and
     * places the triggers. A mission waiting in state 4 begins play when the area is its source
     * area.
     */
    public static void onAreaEntered(int area)
    {
        if (currentMission == -1)
        {
            Game.mode = 'p';
            return;
        }
        if (currentMission == 0)
        {
            MissionState.showTalkSprites((byte) 121, 7, (byte) 122, 5);
            for (int i = 0; i < active.actors.length; i++)
            {
                // The hero stays under the player's keys.
                if (active.actors[i] != Game.hero)
                    active.actors[i].mover.state = 9;
            }
            Game.currentMap().placeAll(active.triggers, active.actors);
        }
        int base = currentMission * recordSize;
        if (missionData[base + OFF_SRC] == area && missionData[base + OFF_STATE] == 4 && currentMission != 0)
        {
            beginPlay(true);
            return;
        }
        Game.mode = 'p';
    }

    /**
     * Starts play: rearms pickups, places the actors and sets up the type, points the cameras,
     * then runs script 17, whose end switches the record to state 5.
     */
    private static void beginPlay(boolean newGame)
    {
        // The pickup count is cut to a byte.
        Game.pickupTotal = (byte) Game.currentMap().rearmPickups();
        active.startPlaying(newGame);
        if (currentMission == 11)
        {
            for (int i = 0; i < active.actors.length; i++)
            {
                if (active.actors[i].kind == 3)
                {
                    active.actors[i].mover.activate();
                    Game.setCameras(Game.hero, active.actors[i]);
                }
            }
        }
        else if (currentMission == 27)
        {
            // Missions 27 and 24 each run one card command on a fixed point at the start.
            GameSprite.applyCommand(0, (byte) 121);
        }
        else if (currentMission == 24)
        {
            GameSprite.applyCommand(4, (byte) 125);
        }

        // Chase missions follow the chase car with the second camera; mission 11 keeps the camera
        // set on its kind 3 actor above.
        if (active.type == 5)
            Game.setCameras(Game.hero, Mover.findChaseCar());
        else if (currentMission != 11)
            Game.setCameras(Game.hero, null);
        Game.closeDialog();
        Game.mode = 'p';
        startScript(17);
    }

    /**
     * Advances the mission while it is playing on its own stage, then moves any pending settle one step. The mission
     * settles only on the step that brings deferredAction to zero.
     */
    public static void onTick(InputEvent map)
    {
        if (active == null || currentMission == -1)
            return;

        int stateIndex = recordSize * currentMission + OFF_STATE;
        int srcIndex = recordSize * currentMission + OFF_SRC;

        // The per-type update runs only while in play and while the map's stage is the mission's
        // source area.
        if (missionData[stateIndex] == 5 && missionData[srcIndex] == map.stage)
            active.updateTick(map);

        boolean won;
        if (deferredAction < 0)
        {
            deferredAction++;
            if (deferredAction != 0)
                return;
            won = false;
        }
        else if (deferredAction > 0)
        {
            deferredAction--;
            if (deferredAction != 0)
                return;
            won = true;
        }
        else
        {
            return;
        }
        settleMission(won);
    }

    /**
     * Resets every static mission field, then takes completedFlags from data[0] and the records
     * from data[1]. null loads the defaults from "/ms.bin". Slots are filled for newly unlocked
     * missions by refreshSlotStates and for saved missions still on offer by the loop below;
     * missions in other states get no slot.
     */
    public static void loadMissions(byte[][] data)
    {
        if (data == null)
            data = Game.decodeRecords(Game.openResource("/ms.bin"));
        active = null;
        currentMission = -1;
        MissionState.resetCounters();
        callerSlot = -1;
        currentSlot = -1;
        for (int i = 0; i < 7; i++)
        {
            slotMissions[i] = -1;
        }
        completedFlags = data[0];
        missionData = data[1];
        recordSize = 3 + completedFlags.length;
        missionCount = missionData.length / recordSize;

        completedCount = 0;
        for (int i = 0; i < missionCount; i++)
        {
            if ((completedFlags[i / 8] & (1 << (i % 8))) != 0)
                completedCount++;
        }

        refreshSlotStates();

        for (int base = 0; base < missionData.length; base += recordSize)
        {
            int state = missionData[base + OFF_STATE];
            int destSlot;
            if ((state == 0 || state == 1)
                    && (destSlot = missionData[base + OFF_DEST]) != -1)
            {
                slotMissions[destSlot] = base / recordSize;
            }
        }
    }

    public static byte[][] saveState()
    {
        // Holds the live arrays, so changes to the result change the running state.
        return new byte[][]
        {
            completedFlags, missionData
        };
    }

    public static int readMissionKind(int missionId)
    {
        byte[][] pieces = Game.decodeRecords(new ByteArrayInputStream(missionBytes[missionId]));
        // First byte of the header piece, the same value the constructor stores in type.
        return pieces[0][0];
    }

    /**
     * Parses the mission bundle. Pieces are read in a fixed order: header, streak, hero point and
     * angle, counters, timer, time limit, alarm mask, limits, displays, points, actors, and
     * triggers. Reordering any read shifts every piece after it.
     */
    private MissionState(int missionId)
    {
        Game.pickupCount = 0;
        Game.savedScore = Game.score;
        byte[][] pieces = Game.decodeRecords(new ByteArrayInputStream(missionBytes[missionId]));
        // Any settle still pending from a previous mission is dropped here.
        deferredAction = 0;
        int idx = 0;

        type = pieces[idx][0];
        switch (type)
        {
            case 0:
                stageIndex = 0;
                // Type 0: stageCount 0 means labelled stages follow. For example, header {0, 0, 4,
                // 2, 3} gives stageCount 3 and labels {4, 2, 3}.
                stageCount = pieces[idx][1];
                if (stageCount == 0)
                {
                    stageCount = (byte) (pieces[idx].length - 2);
                    stageLabels = new byte[stageCount];
                    for (int j = 0; j < stageCount; j++)
                    {
                        stageLabels[j] = pieces[idx][j + 2];
                    }
                }
                break;
            case 1:
                roundCount = pieces[idx][1];
                break;
            case 4:
                required = pieces[idx][1];
                // Types 3 and 4 count down required from total.
                total = pieces[idx][1];
                variant = pieces[idx][2];
                break;
            case 5:
                // Big-endian 16-bit milliseconds turned into ticks at 16 per second. For example,
                // 1500 ms gives period 24.
                int ms = ((pieces[idx][1] << 8) | (pieces[idx][2] & 0xFF));
                period = ms * 16 / 1000;
                tickCounter = period;
                phase = 6;
                break;
            default:
                break;
        }

        idx++;

        streak = pieces[idx++][0];

        byte heroPoint = pieces[idx][0];
        byte heroAngle = pieces[idx][1];

        idx++;

        hitCount = pieces[idx][0];
        missCount = pieces[idx][1];

        idx++;

        {
            // Signed 16-bit seconds. Negative means a count-up timer and positive a countdown. For
            // example, -90 gives travel 1440 and facing 1.
            int rawDelta = ((pieces[idx][0] << 8) | (pieces[idx][1] & 0xFF));
            if (rawDelta < 0)
            {
                travel = -rawDelta * 16;
                stepsLeft = travel;
                facing = 1;
            }
            else if (rawDelta > 0)
            {
                travel = rawDelta * 16;
                stepsLeft = travel;
                facing = -1;
            }
            else
            {
                facing = 0;
                stepsLeft = 0;
                travel = 0;
            }
        }

        idx++;

        timeLimit = ((pieces[idx][0] << 8) | (pieces[idx][1] & 0xFF)) * 16;

        idx++;

        alarmMask = pieces[idx++][0];

        byte[] limits = pieces[idx++];
        for (int i = 0; i < 3; i++)
        {
            // Three groups of three bytes: a signed 16-bit step limit, where 0xFFFF reads as -1
            // for no limit, then an alarm limit. For example, 60 becomes 960.
            int seconds = ((limits[i * 3] << 8) | (limits[i * 3 + 1] & 0xFF));
            stepLimits[i] = seconds == -1 ? -1 : seconds * 16;
            alarmLimits[i] = limits[i * 3 + 2];
        }

        // A count piece precedes the displays and the points, which actors reference by index.
        byte[][] displays = new byte[pieces[idx++][0]][];
        for (int i = 0; i < displays.length; i++)
            displays[i] = pieces[idx++];
        byte[][] points = new byte[pieces[idx++][0]][];
        for (int i = 0; i < points.length; i++)
            points[i] = pieces[idx++];

        int npcs = pieces[idx++][0];
        if (type == 3)
        {
            // In type 3 every non-hero actor is a target, and variant 2 picks icon 239 for the
            // counter.
            required = npcs;
            total = required;
            variant = 2;
        }

        // One extra entry is kept for the hero. It is always the last actor, and its point and
        // angle come from heroPoint and heroAngle.
        actors = new Actor[npcs + 1];
        actorPoints = new byte[npcs + 1];
        actorAngles = new byte[npcs + 1];
        for (int i = 0; i < npcs; i++)
        {
            // Byte 4 of each actor piece picks how it moves; unknown values stop parsing with an
            // exception.
            switch (pieces[idx][4])
            {
                case 0:
                    actors[i] = new Actor(pieces[idx][1], pieces[idx][0], 2);
                    break;

                case 1:
                    actors[i] = new Actor(pieces[idx][1], pieces[idx][0], displays[pieces[idx][5]], points[pieces[idx][6]]);
                    break;

                case 2:
                    actors[i] = new Actor(pieces[idx][1], pieces[idx][0], displays[pieces[idx][5]], points[pieces[idx][6]][0], points[pieces[idx][6]][1]);
                    break;

                case 3:
                    actors[i] = new Actor(pieces[idx][1], pieces[idx]);
                    break;

                case 4:
                case 5:
                    actors[i] = new Actor(pieces[idx][1], pieces[idx][0]);
                    break;

                default:
                    throw new RuntimeException("Unrecognized AI type " + pieces[idx][4]);
            }
            actorPoints[i] = pieces[idx][2];
            // Bytes 2 and 3 give the point and the angle in quadrants, scaled by quadrantSize and
            // cut to a byte.
            actorAngles[i] = (byte) (pieces[idx][3] * Game.quadrantSize);
            idx++;
        }
        actorPoints[npcs] = heroPoint;
        actorAngles[npcs] = (byte) (heroAngle * Game.quadrantSize);
        actors[npcs] = Game.hero;

        byte triggerCount = pieces[idx++][0];
        // The next triggerCount pieces are the triggers.
        triggers = GameSprite.parseMission(pieces, idx, idx + triggerCount);

        int goalCount = 0;
        for (int i = 0; i < triggers.length; i++)
        {
            if (triggers[i].state == 2 && triggers[i].getCategory() == 2)
                goalCount++;
        }
        goals = new GameSprite[goalCount];
        int goalIndex = 0;
        for (int i = 0; i < triggers.length; i++)
        {
            if (triggers[i].state == 2 && triggers[i].getCategory() == 2)
                goals[goalIndex++] = triggers[i];
        }
        positions = new byte[npcs + 1];
    }

    /**
     * newGame decides whether refreshActors also places the hero. Races then start their countdown
     * and chases set up the gauge; races get music 2 and every other type music 3.
     */
    private void startPlaying(boolean newGame)
    {
        refreshActors(newGame);
        Game.currentMap().placeAll(triggers, actors);
        started = true;
        switch (type)
        {
            case 1:
                setupRound();
                break;
            case 5:
                startChase();
                break;
            default:
                break;
        }
        Game.setMusic(type == 1 ? 2 : 3);
    }

    private static void startChase()
    {
        Actor target = null;
        for (int i = 0; i < active.actors.length; i++)
        {
            Actor a = active.actors[i];
            // Every kind 5 actor is started; the last one found becomes the camera target.
            if (a.kind == 5)
            {
                target = a;
                a.mover.state = 20;
                a.mover.timer = 490;
            }
        }
        // Places the hero at chase point 47, facing up, one cell to the left.
        Game.hero.placeAt(Game.quadrantSize, Game.currentMap().pointX((byte) 47), Game.currentMap().pointY((byte) 47));
        // The sprite and the collision shape move by the same amount so they stay aligned.
        Game.hero.sprite.moveBy(-16384, 0);
        Game.hero.shape.moveBy(-16384, 0);
        Game.setCameras(Game.hero, target);
        active.resetTimers();
    }

    /**
     * Outside a mission, draws a badge for each slot with a mission on offer or lost. 0xFFFFFFD0 |
     * slot packs the slot into the low bits, so -42 is slot 6's badge, shown when no slot has one.
     * During a mission, other areas get a badge pointing to the source area, and the source area
     * gets the type's markers.
     */
    public static void renderWorld(Graphics g, int area)
    {
        if (currentMission == -1)
        {
            if (active == null && area == 0)
            {
                boolean any = false;
                for (int slot = 0; slot < 7; slot++)
                {
                    int state = MissionState.readMissionByte(slotMissions[slot], OFF_STATE);
                    if (state == 0 || state == 1 || state == 7)
                    {
                        any = true;
                        Game.currentMap().drawActor(g, (byte) (0xFFFFFFD0 | slot), 5);
                        if (Game.mode == 'p')
                            GameSprite.drawBlinking(g, slot);
                    }
                }
                if (!any)
                {
                    Game.currentMap().drawBadge(g, (byte) -42);
                    if (Game.mode == 'p')
                        GameSprite.drawBlinking(g, 6);
                }
            }
            return;
        }

        int srcArea = missionData[currentMission * recordSize + OFF_SRC];

        if (area == 0 && active == null)
        {
            if (callerSlot != -1)
            {
                Game.currentMap().drawActor(g, (byte) (0xFFFFFFD0 | callerSlot), 5);
                GameSprite.drawBlinking(g, callerSlot);
            }
            return;
        }

        if (srcArea != area)
        {
            Game.currentMap().drawBadge(g, (byte)(0xFFFFFFDC | (area == 0 ? srcArea : 0)));
            return;
        }

        if (active == null || MissionState.readCurrentByte(OFF_STATE) != 5)
            return;

        // Race markers are hidden during the start countdown and in four fixed missions.
        if (active.type == 1 && (active.pauseTimer > 0 || currentMission == 2 || currentMission == 10 || currentMission == 20 || currentMission == 25))
            return;

        switch (active.type)
        {
            case 0:
                for (int i = 0; i < active.triggers.length; i++)
                {
                    GameSprite g2 = active.triggers[i];
                    if (g2.state == 3 && g2.getCategory() != 5)
                        Game.drawMarker(g, g2.posX, g2.posY, g2.getCategory());
                }
                return;
            case 1:
            {
                if (Game.stage == 3)
                    return;
                int i;
                // Finds the hero's index, which is the last actor.
                for (i = 0; i < active.actors.length && active.actors[i] != Game.hero; i++)
                {
                }
                byte runnerGoal = active.positions[i];
                // Marks the goal the hero must pass next.
                GameSprite g2 = active.goals[runnerGoal % active.goals.length];
                Game.drawMarker(g, g2.worldPointX(0, 0), g2.worldPointY(0, 0), 1);
                return;
            }
            case 2:
                Game.drawMarker(g, active.actors[0].getX(), active.actors[0].getY(), 1);
                return;
            case 3:
                for (int i = 0; i < active.actors.length; i++)
                {
                    Actor e = active.actors[i];
                    if (e != Game.hero && e.mover.state != 14)
                        Game.drawMarker(g, e.getX(), e.getY(), 2);
                }
                return;
            case 4:
                // Before a target is engaged, every undelivered actor is marked; once one is
                // engaged, the drop-off triggers of category 3 are marked instead.
                if (Mover.engagedIndex == -1)
                {
                    for (int i = 0; i < active.actors.length; i++)
                    {
                        Actor e = active.actors[i];
                        if (e != Game.hero && e.mover.state != 19)
                            Game.drawMarker(g, e.getX(), e.getY(), 1);
                    }
                    return;
                }

                for (int i = 0; i < active.triggers.length; i++)
                {
                    GameSprite g2 = active.triggers[i];
                    if (g2.getCategory() == 3)
                        Game.drawMarker(g, g2.posX, g2.posY, 1);
                }
                return;
            default:
                return;
        }
    }

    public final void renderHud(Graphics g)
    {
        if (readCurrentByte(OFF_STATE) != 5)
            return;
        boolean roundMode = type == 1;
        if (facing == 1)
            drawTimer(g, roundMode, (travel - stepsLeft) / 16);
        else if (facing == -1)
            drawTimer(g, roundMode, stepsLeft / 16);

        // Centres the alarm icons, 10 pixels apart. For example, alarmLevel 3 starts at centerX -
        // 15.
        int x = GameCanvas.centerX - 10 * alarmLevel / 2;
        for (int i = 0; i < alarmLevel; i++)
        {
            GameSprite.drawFrame(g, 176, x, 0, 0);
            x += 10;
        }

        switch (active.type)
        {
            case 0:
                // Special missions draw only the timer and alarm icons.
                if (!isSpecialScript(currentMission))
                {
                    drawStages(g);
                    return;
                }
                break;
            case 1:
                drawRoundHud(g);
                return;
            case 2:
                drawCountdown(g);
                return;
            case 3:
            case 4:
                drawCounter(g, variant == 2 ? 239 : 240, total - required, total);
                return;
            case 5:
            {
                // Chase gauge. The two halves are clipped apart by the absolute swing and meet
                // when sway reaches 0, when frame 92 is added; frame 100 + anchorId shows the
                // target.
                int left = GameCanvas.screenWidth / 2 - 28;
                int top = GameCanvas.screenHeight - 25;
                int leftInner = left + 2;
                int rightInner = leftInner + 28 + 2;
                g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                GameSprite.drawFrame(g, 89, left, top, 0);
                // The halves are hidden in the last phase steps.
                if (phase <= 1)
                    return;
                int swing = sway > 0 ? sway : -sway;
                g.setClip(leftInner, top, 23 - swing, 100);
                GameSprite.drawFrame(g, 91, leftInner, top, 2);
                g.setClip(rightInner + swing, top, 100, 100);
                GameSprite.drawFrame(g, 90, rightInner, top, 2);
                if (sway == 0)
                    GameSprite.drawFrame(g, 92, left, top, 0);
                GameSprite.drawFrame(g, 101 + active.anchorId - 1, 0, GameCanvas.screenHeight, 0);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Draws mm:ss from right to left, ending 10 pixels from the right edge or centred. For
     * example, 125 seconds gives digits {0, 2, -1, 0, 5}; the separator index 2 draws frame 106
     * and takes only 5 pixels. Negative seconds show as 00:00.
     */
    private static void drawTimer(Graphics g, boolean rightAligned, int seconds)
    {
        int x = rightAligned ? GameCanvas.screenWidth - 10 : (GameCanvas.screenWidth + 30 + 5) / 2;
        if (seconds < 0)
            seconds = 0;
        int minutes = seconds / 60;
        int secs = seconds % 60;
        timerDigits[0] = minutes / 10;
        timerDigits[1] = minutes % 10;
        timerDigits[3] = secs / 10;
        timerDigits[4] = secs % 10;
        for (int i = 4; i >= 0; i--)
        {
            GameSprite.drawFrame(g, 107 + timerDigits[i], x, 0, 0);
            x -= i == 2 ? 5 : 10;
        }
    }

    /**
     * Shows the start countdown, rivals ahead, and the current round over the round count (mission
     * 17 shows frame 128 instead of the count), plus the final-round banner. The banner is on for
     * 4 ticks and off for 4 while cooldown runs.
     */
    private void drawRoundHud(Graphics g)
    {
        if (pauseTimer > 0 && Game.mode == 'p')
            GameSprite.drawFrame(g, 129 + pauseTimer / 16, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 5, 0);
        if (currentMission != 27 && currentMission != 8 && pauseTimer == 0)
        {
            if (rivalsAhead >= 4)
                rivalsAhead = 3;
            GameSprite.drawFrame(g, 133 + rivalsAhead, GameCanvas.screenWidth, 0, 0);
        }
        if (currentMission != 27)
        {
            if (currentMission == 17)
                GameSprite.drawFrame(g, 128, GameCanvas.screenWidth - 9, 8, 0);
            else
                GameSprite.drawFrame(g, 118 + roundCount, GameCanvas.screenWidth - 9, 0, 0);
            GameSprite.drawFrame(g, 117, GameCanvas.screenWidth - 18, 0, 0);
            GameSprite.drawFrame(g, 118 + (currentRound > roundCount ? roundCount : currentRound), GameCanvas.screenWidth - 27, 0, 0);
        }
        // Blink the final-round banner
        if (cooldown >= 0 && (cooldown >> 1 & 3) < 2)
            GameSprite.drawFrame(g, 234, GameCanvas.centerX, GameCanvas.screenHeight / 5, 0);
    }

    /**
     * Shows the follow grace countdown as a digit. For example, pauseTimer 79 gives 107 + 4 + 1,
     * digit 5, down to digit 1 for the last 15 ticks.
     */
    private void drawCountdown(Graphics g)
    {
        if (pauseTimer > 0 && Game.mode == 'p')
            GameSprite.drawFrame(g, 107 + pauseTimer / 16 + 1, GameCanvas.screenWidth / 2, 24, 0);
    }

    /**
     * Draws, from right to left, the count, frame 105, the number done and the icon. The digits
     * use the same 107-based frames as the timer.
     */
    private static void drawCounter(Graphics g, int icon, int done, int count)
    {
        int x = GameCanvas.screenWidth - 10;
        GameSprite.drawFrame(g, 107 + count, x, 0, 0);
        x -= 10;
        GameSprite.drawFrame(g, 105, x, 0, 0);
        x -= 10;
        GameSprite.drawFrame(g, 107 + done, x, 0, 0);
        x -= 10;
        GameSprite.drawFrame(g, icon, x, 0, 0);
    }

    /**
     * Without labels this is a plain done/total counter. With labels, each stage gets a box from
     * right to left, and the label is drawn only while that stage is still ahead (stageIndex <=
     * i).
     */
    private void drawStages(Graphics g)
    {
        if (stageLabels == null)
        {
            drawCounter(g, currentMission == 5 ? 142 : 175, stageIndex, stageCount);
            return;
        }
        int x = GameCanvas.screenWidth - 12;
        for (int i = stageLabels.length - 1; i >= 0; i--)
        {
            GameSprite.drawFrame(g, 137, x, 0, 0);
            if (stageIndex <= i)
            {
                GameSprite.drawFrame(g, 138 + i, x, 0, 0);
            }
            x -= 12;
        }
    }

    /**
     * Aims the hero at the first goal and starts the start countdown with everyone stopped.
     */
    private void setupRound()
    {
        nextGoal = goals[0];
        lastGoal = goals[goals.length - 1];
        pauseTimer = currentMission == 27 ? 15 : 63;
        for (int i = 0; i < actors.length; i++)
        {
            actors[i].mover.makeIdle();
        }
    }

    public static boolean isMissionKind(int kind)
    {
        return active != null && active.type == kind;
    }

    public static boolean isActiveKind(int kind)
    {
        return active != null && active.type == kind && MissionState.readCurrentByte(OFF_STATE) == 5;
    }

    /**
     * Unhooks the instance from the world. A won chase also calls advanceUnlock; the triggers are
     * emptied and the hero, engagement and held actor are reset.
     */
    private void cleanupMission()
    {
        Game.setCameras(Game.hero, null);
        if (type == 5 && MissionState.readCurrentByte(OFF_STATE) == 6)
            Game.advanceUnlock();
        Game.currentMap().unregister();
        triggers = new GameSprite[0];
        Game.hero.resetTarget();
        Game.hero.mover.state = 0;
        Mover.engagedIndex = -1;
        heldActor = null;
        active.reachedGoal = null;
        active.nextGoal = null;
    }

    /**
     * Raises the alarm at most once every 16 ticks, and only for actors whose bit is set in
     * alarmMask, once play has started.
     */
    public static void tryTriggerAlarm(int actorId)
    {
        if (Game.tickCounter < nextAlarmTick)
            return;
        if (active != null && active.started && (active.alarmMask & (1 << actorId)) != 0)
        {
            // The cooldown still starts when no final alarm limit exists, even though the level
            // does not rise.
            if (active.alarmLimits[2] != -1)
                active.alarmLevel++;
            nextAlarmTick = Game.tickCounter + 16;
        }
    }

    private void queueStepAction()
    {
        // Mission 17 past round 3 counts the end as a win after 24 ticks; everywhere else it is a
        // loss after 24 ticks.
        MissionState.queueAction((currentMission == 17 && currentRound > 3) ? 24 : -24);
    }

    private void updateTick(InputEvent map)
    {
        if (facing != 0)
        {
            // Steps only count down with a timer. At zero, special missions win, and missions with
            // a third step limit lose.
            stepsLeft--;

            if (stepsLeft == 0)
            {
                if (isSpecialScript(currentMission))
                {
                    MissionState.queueAction(1);
                    return;
                }
                else if (stepLimits[2] != -1)
                {
                    queueStepAction();
                    return;
                }
            }
        }

        // Going over the final alarm limit ends the mission like a timeout.
        if (alarmLimits[2] != -1 && alarmLimits[2] < alarmLevel)
        {
            queueStepAction();
            return;
        }

        // Types 3 and 4 have no per-tick update; they settle from onActorTouch.
        switch (type)
        {
            case 0:
                updateStages();
                return;
            case 1:
                updateRound();
                return;
            case 2:
                updateFollow();
                return;
            case 5:
                updateChase();
                break;
            default:
                break;
        }
    }

    /**
     * Routes contacts only while playing in mode 'p' and off screen 'G'. In races, category 3
     * goals also try rewards 0 to 4 in order. All of them belong to mission 0 and the first unpaid
     * one stops the chain, so successive touches pay them one by one.
     */
    public static void onActorTouch(Actor e, GameSprite g)
    {
        if (Game.screen == 'G')
            return;
        if (Game.mode != 'p')
            return;
        if (isMissionKind(1))
        {
            if (g.getCategory() == 3)
            {
                if (!claimReward(0) && !claimReward(1) && !claimReward(2) && !claimReward(3))
                    claimReward(4);
            }
            active.onGoalReached(e, g);
            return;
        }
        if (isMissionKind(5) && g.getCategory() == 3)
        {
            // In a chase, reaching a category 3 trigger stops the chase car and wins after 24
            // ticks.
            Actor a = Mover.findChaseCar();
            a.mover.state = 2;
            MissionState.queueAction(24);
            return;
        }
        if (isMissionKind(4))
        {
            Actor a;
            // A delivery needs an engaged target not yet delivered (mover state 19), a non-hero
            // actor, and a category 3 trigger.
            if (Mover.engagedIndex == -1 || e == Game.hero || g.getCategory() != 3 || (a = active.actors[Mover.engagedIndex]).mover.state == 19)
                return;

            e.resetTarget();
            if (a.kind == 3)
            {
                startScript(45);
                heldActor = a;
            }
            Game.setCameras(Game.hero, null);
            a.mover.state = 19;
            // The last delivery wins after 24 ticks.
            if (--active.required == 0)
                MissionState.queueAction(24);

            Mover.engagedIndex = -1;
            g.rotateFrames();
        }
    }

    /**
     * Counts a goal only when it is the one the actor must pass next, so goals have to be taken in
     * order. For example, with 4 goals and 5 passed, only goals[1] counts. When the hero passes,
     * reachedGoal and nextGoal move on, wrapping at the end, and the goal adjusts stepsLeft.
     */
    private void onGoalReached(Actor e, GameSprite g)
    {
        if (g.getCategory() == 3 && currentMission == 0)
        {
            g.stepAnimation();
            return;
        }

        // Mission 11 counts no goals while no actor is engaged.
        if (currentMission == 11 && Mover.engagedIndex == -1)
            return;

        int k;
        for (k = 0; k < actors.length; k++)
        {
            if (actors[k] == e)
                break;
        }

        int gi = positions[k] % goals.length;
        if (g == goals[gi])
        {
            if (e == Game.hero)
            {
                active.reachedGoal = g;
                active.nextGoal = goals[gi == goals.length - 1 ? 0 : gi + 1];
                stepsLeft = g.getDepthOffset(stepsLeft);
            }
            if (positions[k] < 127)
                positions[k]++;
        }
    }

    public static void onTriggerTouch(GameSprite s)
    {
        if (active == null || active.type != 0)
            return;
        active.onStageTouch(s);
    }

    /**
     * Advances when the touched category matches the expected label; without labels any category
     * but 5 advances. A wrong label sends labelled stages back to the first, while category 5 is
     * always ignored.
     */
    private void onStageTouch(GameSprite s)
    {
        // The stages are all done. Further touches do nothing until updateStages settles the
        // mission.
        if (stageIndex == stageCount)
            return;
        byte expected = 0;
        if (stageLabels != null)
            expected = stageLabels[stageIndex];
        int category = s.getCategory();
        if (category == expected || (expected == 0 && category != 5))
        {
            stageIndex++;
            // Reward 5 belongs to mission 1 and reward 13 to mission 9; rewardMissions keeps any
            // other mission from paying.
            claimReward(5);
            claimReward(13);
        }
        else if (stageLabels != null && s.getCategory() != 5)
        {
            stageIndex = 0;
            claimReward(14);
        }
    }

    private void updateStages()
    {
        if (stageIndex == stageCount)
        {
            MissionState.queueAction(24);
            return;
        }

        if (stageLabels != null)
        {
            for (int i = 0; i < triggers.length; i++)
            {
                // Labelled stages tick every trigger's animation with timeLimit until all stages
                // are done.
                triggers[i].tickAnimation(timeLimit);
            }
        }
    }

    private void updateChase()
    {
        // Reward 6 pays when the hero's frame matches the gauge target.
        if (Game.hero.frameIndex - 1 == anchorId)
            claimReward(6);

        // Every period ticks, sway steps toward 0; after that, phase counts down and restarts the
        // gauge at 0.
        if (--tickCounter > 0)
            return;

        if (sway == 0)
        {
            phase--;
            if (phase == 0)
                resetTimers();
        }
        else
        {
            sway--;
        }

        tickCounter = period;

        Actor e = Mover.findChaseCar();
        // The chase is lost, 24 ticks later, once the car's y reaches this value or less.
        if (e.sprite.posY <= 377398)
            MissionState.queueAction(-24);
    }

    /**
     * A frame matching the target pays only between the start and end phases. For example, phase 3
     * with period 24 gives 426 * 93 = 39618; anything else gives -14000.
     */
    public final int computeScore(int id)
    {
        if (id - 1 == anchorId && phase != 0 && phase != 6)
            return 426 * (phase * 23 + period);
        return -14000;
    }

    /**
     * Wins once the charge reaches the end of its path. The hero must stay within distance 327680
     * of the charge, and at least 98304 from it except in mission 3. Leaving that band starts 79
     * grace ticks, and running them out loses on the next tick.
     */
    private void updateFollow()
    {
        Actor charge = actors[0];
        if (charge.mover.getProgress() == 1)
        {
            MissionState.queueAction(24);
            charge.resetTarget();
            charge.mover.makeIdle();
        }
        int approach = currentMission == 3 ? 0 : 98304;
        distance = Game.hypotFixed(Game.hero.getX() - charge.getX(), Game.hero.getY() - charge.getY());
        if (distance >= approach && distance <= 327680)
        {
            pauseTimer = 0;
        }
        else
        {
            if (pauseTimer > 0)
            {
                pauseTimer--;
                if (pauseTimer <= 0)
                    MissionState.queueAction(-1);
                return;
            }
            pauseTimer = 79;
        }
    }

    /**
     * Play is allowed on stage 0, and on stage 2 only for missions 27 and 17.
     */
    public static boolean canPlayHere()
    {
        if (Game.stage == 0)
            return true;
        if (Game.stage == 2)
        {
            if (currentMission == 27 || currentMission == 17)
                return true;
        }
        return false;
    }

    /**
     * While the countdown runs, the hero is held at the start with a full timer; at 16 the
     * positions reset and the actors start. After that, each tick ranks the rivals: those ahead
     * slow down and those behind speed up. The ranking is computed before the finish checks, so
     * they use this tick's count.
     */
    private void updateRound()
    {
        if (cooldown >= 0)
            cooldown--;
        if (pauseTimer > 0)
        {
            pauseTimer--;
            if (pauseTimer > 16)
            {
                Game.hero.advanceRound(Game.stage == 3);
                stepsLeft = travel;
            }
            else if (pauseTimer == 16)
            {
                for (int i = 0; i < actors.length; i++)
                {
                    positions[i] = 0;
                    actors[i].mover.startCooldown();
                }
            }
            return;
        }

        rivalsAhead = 0;

        int last = actors.length - 1;
        int heroDistance = computeDistance(last);
        byte heroPassed = positions[last];
        boolean someoneNotDone = false;
        for (int i = 0; i < last; i++)
        {
            int rivalDistance = computeDistance(i);
            byte rivalPassed = positions[i];
            boolean ahead = rivalPassed > heroPassed;
            // On equal goal counts, the one nearer its next goal leads.
            if (rivalPassed == heroPassed && heroDistance > rivalDistance)
            {
                ahead = true;
            }
            if (ahead)
            {
                rivalsAhead++;
                actors[i].mover.slowDown();
            }
            else
            {
                actors[i].mover.speedUp();
            }
            // A rival is done after passing every goal roundCount times.
            if (rivalPassed < goals.length * roundCount)
            {
                someoneNotDone = true;
            }
        }

        if (currentMission == 27 && heroPassed == 15)
        {
            queueAction(24);
        }
        else if (heroPassed == roundCount * goals.length)
        {
            for (int i = 0; i < actors.length; i++)
            {
                actors[i].mover.state = 2;
            }
            queueAction(rivalsAhead == 0 ? 24 : -24);
        }
        else if (currentMission == 0 && heroPassed == (roundCount - 1) * goals.length)
        {
            queueAction(rivalsAhead == 0 ? 24 : -24);
        }

        int prevRound = currentRound;
        // For example, 4 goals and 9 passed gives round 3.
        currentRound = heroPassed / goals.length + 1;
        if (currentRound == roundCount && prevRound != roundCount && roundCount != 1)
        {
            // The banner starts only on entering the last round of a race with more than one
            // round.
            cooldown = 48;
        }

        // Every rival has finished, and there is at least one, so the hero loses.
        if (!(someoneNotDone || last == 0))
        {
            queueAction(-24);
        }
    }

    /**
     * Distance from the actor's shape to its next goal. While the shape touches that goal, the
     * distance to the goal after it is used, so a touch does not count as being close; for the
     * hero it also adjusts stepsLeft.
     */
    private int computeDistance(int index)
    {
        GameSprite shape = actors[index].shape;
        byte passed = positions[index];
        GameSprite goal = goals[passed % goals.length];
        int dist = shape.distanceToSprite(goal);
        // Once the goal is touched, measure against the following one
        if (shape.checkCollision(goal) != null)
        {
            if (index == actors.length - 1)
                stepsLeft = goal.getDepthOffset(stepsLeft);
            dist = shape.distanceToSprite(goals[(passed + 1) % goals.length]);
        }
        return dist;
    }
}
