/*
 * Plays the game end to end through the Phone base class. Helpers press keys, hold them until a
 * static field of the running game reaches a value, and wait for frames or screen ids. Tests then
 * read those fields and the saved records to check play, saving, codes, pausing and sound. Each
 * test starts from a fresh MIDlet with no record stores, so any save it checks comes from its own
 * moves before a restart(). Screen 112 is the one playing() waits on inside a level, and -1 means
 * the App MIDlet is no longer running.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.Test;

public class GameTest extends Phone {
    /**
     * Each code is typed one digit at a time by code() while a level runs; typing INVINCIBLE a
     * second time turns it off again, as digitCodesActInALevel checks.
     */
    private static final String INVINCIBLE = "04630", ALL_WEAPONS = "027670", FULL_HEALTH = "043250",
            NEXT_LEVEL = "0538350";

    /**
     * FIRE on the start-up title menu, where menuIndex is 1, starts level 0.
     */
    private static void newGame() {
        key(FIRE);
        playing(0);
    }

    /** Waits until the level is loaded and its frames run. */
    private static void playing(int level) {
        // The level number alone is not enough: pendingScreen and pendingCommand must also be
        // clear, and frames(1) then makes sure one frame of the loaded level has run before a test
        // acts.
        waitFor(() -> screen() == 112 && get("levelNumber") == level
                && get("pendingScreen") == 0 && get("pendingCommand") == 0, 20000);
        frames(1);
    }

    private static void code(String digits) {
        for (char digit : digits.toCharArray()) {
            // A char widens to its code, so '7' sends 55, the MIDP key code of the 7 key.
            key(digit);
        }
    }

    /** Types the next-level code until the level is reached. */
    private static void skipTo(int level) {
        // Each typing of NEXT_LEVEL moves one level on, so skipTo(5) from level 0 types it five
        // times, waiting on the loaded level after each.
        while (get("levelNumber") < level) {
            code(NEXT_LEVEL);
            playing(get("levelNumber"));
        }
    }

    private static void takeFirstCoin() {
        // The first level starts with two coins; holding RIGHT until one is left takes the first,
        // and two more frames let its score of 2 land.
        hold(RIGHT, () -> get("coinsLeft") == 1, 10000);
        frames(2);
    }

    /**
     * Takes a coin, types the digit codes given, then stands by the enemy of the first level until it has
     * struck the player down.
     */
    private static void dieWithScore(String codes) {
        newGame();
        takeFirstCoin();
        code(codes);
        // LEFT is held only until playerX drops below 104, near the start at 96, and the player is
        // then left standing; up to 30 seconds are allowed for the game to end on 117, or on 116
        // for a game that used a code.
        hold(LEFT, () -> get("playerX") < 104, 10000);
        waitFor(() -> screen() == 116 || screen() == 117, 30000);
    }

    @Test
    public void newGameShowsTheStageCaptionAndLoadsTheFirstLevel() {
        newGame();
        final short[] starts = get("glyphStart", short[].class);
        assertEquals(1, get("glyphBytes", byte[].class)[starts[56] - 1]);
        assertEquals(0, get("levelNumber"));
        assertEquals(2, get("coinsLeft"));
        assertEquals(100, get("health"));
        assertEquals(96, get("playerX"));
    }

    @Test
    public void walkingRightTakesACoin() {
        newGame();
        takeFirstCoin();
        assertEquals(2, get("score"));
        assertTrue(get("playerX") > 96);
    }

    @Test
    public void walkingJumpingCrouchingAndSwitchingWeapons() {
        newGame();
        // Walking right reaches the point where selectedWeapon turns to 1 by itself; SOFT_LEFT
        // then steps back to weapon 0 and the 7 key selects 1 again.
        hold(RIGHT, () -> get("selectedWeapon") == 1, 10000);
        assertArrayEquals(new short[] {1, 5, 0}, get("ammo", short[].class));
        key(SOFT_LEFT);
        assertEquals(0, get("selectedWeapon"));
        key('7');
        assertEquals(1, get("selectedWeapon"));
        // One shot takes ammo from 5 to 4; attackFrames going negative marks the attack as over
        // before the jump.
        hold(FIRE, () -> get("ammo", short[].class)[1] == 4, 3000);
        waitFor(() -> get("attackFrames") < 0, 3000);
        // UP jumps: the player rises above y 180 and lands back at 208 with playerState 0; holding
        // DOWN then gives state 1.
        hold(UP, () -> get("playerY") < 180, 3000);
        waitFor(() -> get("playerState") == 0, 3000);
        assertEquals(208, get("playerY"));
        hold(DOWN, () -> get("playerState") == 1, 3000);
    }

    @Test
    public void aMineExplodesUnderThePlayer() {
        newGame();
        skipTo(1);
        // Walking left on level 1 until enemy slot 6 is emptied sets off the mine; one more frame
        // applies its damage of at least 30.
        hold(LEFT, () -> get("enemyTypes", byte[].class)[6] == 0, 10000);
        frames(1);
        assertTrue(get("health") <= 100 - 30);
    }

    @Test
    public void firingKillsTheEnemyAndScores() {
        newGame();
        // A step left of the start at 96 is all that is needed before firing at enemy slot 0.
        hold(LEFT, () -> get("playerX") < 96, 2000);
        hold(FIRE, () -> get("enemyHealth", byte[].class)[0] <= 0, 10000);
        // The kill scores 10 << 1 = 20; the slot's type only returns to 0 later, hence the wait.
        assertEquals(10 << 1, get("score"));
        waitFor(() -> get("enemyTypes", byte[].class)[0] == 0, 10000);
    }

    @Test
    public void losingAllHealthPlaysDeathAndGoesToNameEntry() {
        dieWithScore("");
        assertEquals(117, screen());
        assertEquals(8, get("playerAction"));
        assertEquals(0, get("health"));
    }

    @Test
    public void nameEntrySavesTheNameInItsPlaceInTheHallOfFame() throws Exception {
        dieWithScore("");
        // "B" by two taps of 2, then "C" twice from the letter grid, and the last letter deleted: "BC"
        key('2', '2');
        key(RIGHT, RIGHT, FIRE, FIRE, SOFT_LEFT);
        // SOFT_RIGHT confirms the name and leads to screen 116.
        key(SOFT_RIGHT);
        waitFor(() -> screen() == 116, 5000);
        // The first byte of ss_hof's record matches the score of 2 from one coin, and bytes 10 and
        // 11 hold the two letters, 11 and 12.
        final byte[] record = record("ss_hof");
        assertEquals(2, record[0]);
        assertEquals(11, record[10]);
        assertEquals(12, record[11]);
        // After a restart the table is read back from the store: first score 2, second letter 12.
        restart();
        assertEquals(2, get("hofScores", int[].class)[0]);
        assertEquals(12, get("hofNames", byte[][].class)[0][1]);
    }

    @Test
    public void coinsThenTheExitLoadTheNextLevel() {
        newGame();
        // showBanner comes up on the way to the second coin while levelNumber is still 0; once
        // both coins are taken the exit is reached by walking back left, and level 1 starts with
        // two coins of its own.
        hold(RIGHT, () -> get("showBanner", Boolean.class), 10000);
        assertEquals(0, get("levelNumber"));
        hold(RIGHT, () -> get("coinsLeft") == 0, 10000);
        hold(LEFT, () -> get("levelNumber") == 1, 10000);
        playing(1);
        assertEquals(2, get("coinsLeft"));
    }

    @Test
    public void backToTheMenuAndContinueResumesTheLevel() {
        newGame();
        takeFirstCoin();
        final int x = get("playerX");
        // SOFT_RIGHT leaves the level for screen 113 with the cursor on continue at index 0; FIRE
        // resumes from memory, so x and the coin count are unchanged.
        key(SOFT_RIGHT);
        waitFor(() -> screen() == 113, 5000);
        assertEquals(0, get("menuIndex"));
        key(FIRE);
        waitFor(() -> screen() == 112, 5000);
        assertEquals(x, get("playerX"));
        assertEquals(1, get("coinsLeft"));
    }

    @Test
    public void exitSavesTheWholeGameAndContinueAfterARestartLoadsIt() throws Exception {
        newGame();
        takeFirstCoin();
        final int x = get("playerX");
        // After SOFT_RIGHT, LEFT wraps from index 0 to the last entry, which ends the MIDlet;
        // restart() then finds the save, so menuIndex starts at 0 and FIRE continues with x, one
        // coin left and score 2.
        key(SOFT_RIGHT, LEFT, FIRE);
        waitFor(() -> screen() == -1, 5000);
        restart();
        assertEquals(0, get("menuIndex"));
        key(FIRE);
        playing(0);
        assertEquals(x, get("playerX"));
        assertEquals(1, get("coinsLeft"));
        assertEquals(2, get("score"));
    }

    @Test
    public void aLevelStartSaveContinuesFromTheStartOfTheLevel() throws Exception {
        newGame();
        // Starting a level writes ss_save; its length is kept to show that destroying the MIDlet
        // through stop() writes nothing more, so the restart continues from the level start: x 96,
        // two coins, score 0.
        final int levelStart = record("ss_save").length;
        takeFirstCoin();
        stop();
        assertEquals(levelStart, record("ss_save").length);
        restart();
        key(FIRE);
        playing(0);
        assertEquals(96, get("playerX"));
        assertEquals(2, get("coinsLeft"));
        assertEquals(0, get("score"));
    }

    @Test
    public void anEpisodeReachedIsKeptAndUnlocksTheEpisodeChoice() throws Exception {
        newGame();
        skipTo(5);
        assertArrayEquals(new byte[] {1, 1, 0}, get("episodesReached", byte[].class));
        assertArrayEquals(new byte[] {1, 1, 1, 1, 1, 0}, record("ss_opt"));
        restart();
        // With a save present the menu starts at 0, so RIGHT moves to the new-game entry; FIRE now
        // opens the episode choice on 119, where DOWN and FIRE start level 5.
        key(RIGHT, FIRE);
        waitFor(() -> screen() == 119, 5000);
        key(DOWN, FIRE);
        playing(5);
    }

    @Test
    public void digitCodesActInALevel() {
        newGame();
        code(INVINCIBLE);
        assertTrue(get("invincible", Boolean.class));
        final int invincible = get("health");
        // While invincible, health holds across the enemy's hits: the wait is for enemy 0 to reach
        // state 2, then four frames more.
        waitFor(() -> get("enemyState", byte[].class)[0] == 2, 10000);
        frames(4);
        assertEquals(invincible, get("health"));
        code(INVINCIBLE);
        waitFor(() -> get("health") < invincible, 10000);
        code(FULL_HEALTH);
        assertEquals(100, get("health"));
        code(ALL_WEAPONS);
        assertArrayEquals(new short[] {1, 30, 400}, get("ammo", short[].class));
        code(NEXT_LEVEL);
        playing(1);
        // Any code used leaves cheated true into the next level.
        assertTrue(get("cheated", Boolean.class));
    }

    @Test
    public void aGameThatUsedACodeGetsNoPlaceInTheHallOfFame() {
        dieWithScore(FULL_HEALTH);
        // The game used a code, so it ends on 116 and name entry on 117 is skipped.
        assertEquals(116, screen());
    }

    @Test
    public void heavyDamageIsCutToTwoThirdsAtTheEasyDifficulty() {
        // Two FIREs in the options set difficulty 0; SOFT_RIGHT leaves and two LEFTs bring the
        // cursor back to index 1, the new-game entry.
        key(RIGHT, RIGHT, FIRE, FIRE, FIRE, SOFT_RIGHT, LEFT, LEFT);
        waitFor(() -> screen() == 113 && get("menuIndex") == 1, 5000);
        newGame();
        assertEquals(0, get("difficulty"));
        waitFor(() -> get("health") < 100, 10000);
        // Integer arithmetic runs left to right: 25 * 2 = 50, 50 / 3 = 16, so the first 25-point
        // hit leaves 84.
        assertEquals(100 - 25 * 2 / 3, get("health"));
    }

    @Test
    public void theSpawnerWaitsForTheCoinThenTheLevelEndsAfterItsEnemiesDie() {
        get("episodesReached", byte[].class)[1] = 1;
        key(FIRE);
        waitFor(() -> screen() == 119, 5000);
        key(DOWN, FIRE);
        playing(5);
        skipTo(9);
        frames(30);
        // On level 9 the spawner holds at cooldown 10 with slot 0 empty while the coin is untaken;
        // after the coin, firing goes on until the cooldown drops below 0.
        assertEquals(10, get("spawnCooldown"));
        assertEquals(0, get("enemyTypes", byte[].class)[0]);
        hold(RIGHT, () -> get("coinsLeft") == 0, 5000);
        hold(FIRE, () -> get("spawnCooldown") < 0, 90000);
        // left through exit in the last countdown, the continued game counts on down to the end
        key(SOFT_RIGHT, LEFT, FIRE);
        waitFor(() -> screen() == -1, 5000);
        restart();
        key(FIRE);
        // The continued game comes back on screen 121 rather than in a level; SOFT_RIGHT goes on
        // from there to level 10.
        waitFor(() -> screen() == 121, 10000);
        key(SOFT_RIGHT);
        playing(10);
    }

    @Test
    public void finishingTheLastLevelLeadsToGameCompleteAndNameEntry() throws Exception {
        get("episodesReached", byte[].class)[1] = 2;
        key(FIRE);
        waitFor(() -> screen() == 120, 5000);
        key(DOWN, DOWN, FIRE);
        for (int level = 10; level <= 13; ++level) {
            playing(level);
            final int next = level + 1;
            // On levels 10 to 13 holding RIGHT alone reaches the next level; level 14 needs its
            // coin and then firing until screen 122.
            hold(RIGHT, () -> get("levelNumber") == next, 20000);
        }
        playing(14);
        hold(RIGHT, () -> get("coinsLeft") == 0, 5000);
        hold(FIRE, () -> screen() == 122, 90000);
        key(SOFT_RIGHT);
        waitFor(() -> screen() == 117, 5000);
        assertFalse(get("inLevel", Boolean.class));
        key(SOFT_RIGHT);
        waitFor(() -> screen() == 116, 5000);
        // The score is read as a big-endian int, ByteBuffer's default order, at byte 40 of the
        // ss_hof record.
        assertEquals(get("score"), ByteBuffer.wrap(record("ss_hof")).getInt(10 + 30));
    }

    @Test
    public void hidingTheGamePausesItUntilTheLeftSoftKey() throws Exception {
        newGame();
        // The Display comes from the App class's static display field; showing a Form and then the
        // canvas again hides and shows the game, which then sets paused.
        final Display display = (Display) app().getField("display").get(null);
        final Displayable canvas = display.getCurrent();
        display.setCurrent(new Form(""));
        display.setCurrent(canvas);
        waitFor(() -> get("paused", Boolean.class), 2000);
        final int tick = get("frameTick");
        final int x = get("playerX");
        press(RIGHT);
        // Half a second of RIGHT must leave frameTick and playerX unchanged; only SOFT_LEFT clears
        // paused and lets frames run again.
        sleep(500);
        release(RIGHT);
        assertEquals(tick, get("frameTick"));
        assertEquals(x, get("playerX"));
        key(SOFT_LEFT);
        assertFalse(get("paused", Boolean.class));
        waitFor(() -> get("frameTick") > tick, 2000);
    }

    @Test
    public void soundsAreCreatedAndMusicOffSilencesThem() throws Exception {
        final Object[] sounds = get("sounds", Object[].class);
        for (int i = 1; i <= 10; ++i) {
            assertNotNull(sounds[i]);
        }
        assertNotNull(get("players", Object[].class)[0]);
        assertEquals(0, get("currentSound"));
        newGame();
        takeFirstCoin();
        assertTrue(isPlaying(sounds[6]));
        // From the in-level menu, RIGHT three times reaches the options, where DOWN and FIRE
        // switch music off and set currentSound to -1; LEFT three times then returns to continue.
        key(SOFT_RIGHT, RIGHT, RIGHT, RIGHT, FIRE, DOWN, FIRE);
        assertEquals(-1, get("currentSound"));
        key(SOFT_RIGHT, LEFT, LEFT, LEFT, FIRE);
        playing(0);
        hold(RIGHT, () -> get("coinsLeft") == 0, 10000);
        assertFalse(isPlaying(sounds[6]));
        assertEquals(-1, get("currentSound"));
    }

    /**
     * Reads the private playing flag of the Sound class the game loaded, which play() and stop()
     * set.
     */
    private static boolean isPlaying(Object sound) throws Exception {
        final Field playing = sound.getClass().getDeclaredField("playing");
        playing.setAccessible(true);
        return playing.getBoolean(sound);
    }
}
