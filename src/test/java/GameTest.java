import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class GameTest {

    @Before
    public void start() throws Exception {
        Phone.start();
    }

    @After
    public void stop() throws Exception {
        Phone.stop();
    }

    private static void newGame() {
        Phone.key(Phone.FIRE);
        playing(0);
    }

    /** Waits until the level is loaded and its frames run. */
    static void playing(int level) {
        Phone.waitFor(() -> Phone.screen() == 112 && Phone.get("levelNumber") == level
                && Phone.get("pendingScreen") == 0 && Phone.get("pendingCommand") == 0, 20000);
        Phone.frames(1);
    }

    private static void code(String digits) {
        for (char digit : digits.toCharArray()) {
            Phone.key(digit);
        }
    }

    private static void takeFirstCoin() {
        Phone.hold(Phone.RIGHT, () -> Phone.get("coinsLeft") == 1, 10000);
    }

    /** Takes a coin, then stands by the enemy of the first level until it has struck the player down. */
    private static void dieWithScore() {
        newGame();
        takeFirstCoin();
        Phone.hold(Phone.LEFT, () -> Phone.get("playerX") < 104, 10000);
        Phone.waitFor(() -> Phone.screen() == 116 || Phone.screen() == 117, 30000);
    }

    @Test
    public void newGameShowsTheStageCaptionAndLoadsTheFirstLevel() {
        newGame();
        final short[] starts = Phone.get("glyphStart", short[].class);
        assertEquals(1, Phone.get("glyphBytes", byte[].class)[starts[56] - 1]);
        assertEquals(0, Phone.get("levelNumber"));
        assertEquals(2, Phone.get("coinsLeft"));
        assertEquals(100, Phone.get("health"));
        assertEquals(96, Phone.get("playerX"));
    }

    @Test
    public void walkingRightTakesACoin() {
        newGame();
        takeFirstCoin();
        assertEquals(2, Phone.get("score"));
        assertTrue(Phone.get("playerX") > 96);
    }

    @Test
    public void firingKillsTheEnemyAndScores() {
        newGame();
        Phone.hold(Phone.LEFT, () -> Phone.get("playerX") < 96, 2000);
        Phone.hold(Phone.FIRE, () -> Phone.get("enemyHealth", byte[].class)[0] <= 0, 10000);
        assertEquals(10 << 1, Phone.get("score"));
        Phone.waitFor(() -> Phone.get("enemyTypes", byte[].class)[0] == 0, 10000);
    }

    @Test
    public void losingAllHealthPlaysDeathAndGoesToNameEntry() {
        dieWithScore();
        assertEquals(117, Phone.screen());
        assertEquals(8, Phone.get("lastHitKind"));
        assertEquals(0, Phone.get("health"));
    }

    @Test
    public void nameEntrySavesTheNameInItsPlaceInTheHallOfFame() throws Exception {
        dieWithScore();
        Phone.key('2', '2');
        Phone.key(Phone.RIGHT, Phone.RIGHT, Phone.FIRE, Phone.FIRE, Phone.SOFT_LEFT);
        Phone.key(Phone.SOFT_RIGHT);
        Phone.waitFor(() -> Phone.screen() == 116, 5000);
        final byte[] record = Phone.record("ss_hof");
        assertEquals(2, record[0]);
        assertEquals(11, record[10]);
        assertEquals(12, record[11]);
        Phone.restart();
        assertEquals(2, Phone.get("hofScores", int[].class)[0]);
        assertEquals(12, Phone.get("hofNames", byte[][].class)[0][1]);
    }

    @Test
    public void coinsThenTheExitLoadTheNextLevel() {
        newGame();
        Phone.hold(Phone.RIGHT, () -> Phone.get("showBanner", Boolean.class), 10000);
        assertEquals(0, Phone.get("levelNumber"));
        Phone.hold(Phone.RIGHT, () -> Phone.get("coinsLeft") == 0, 10000);
        Phone.hold(Phone.LEFT, () -> Phone.get("levelNumber") == 1, 10000);
        playing(1);
        assertEquals(2, Phone.get("coinsLeft"));
    }
}
