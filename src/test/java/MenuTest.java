/*
 * Drives the title menu and its screens by key presses, checking the running game's fields and the
 * ss_opt record. Each test begins at screen 113 with no record stores, so menuIndex starts at 1
 * and the continue entry at 0 is skipped; moving left from 1 wraps to the last entry, 6, which
 * exits.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class MenuTest extends Phone {

    @Test
    public void startUpLoadsEverythingAndReachesTheTitleMenu() {
        assertEquals(13, get("frameCounter"));
        assertNotNull(get("animFrames", short[].class));
        assertNotNull(get("helpLineStarts", short[].class));
        assertEquals(1, get("menuIndex"));
    }

    @Test
    public void titleMenuMovesBothWaysAndSkipsContinueWithNothingToContinue() {
        assertEquals(0, get("menuLocked"));
        // RIGHT goes from 1 to 2; LEFT twice goes to 1 and then 6, past the empty continue entry;
        // RIGHT from 6 wraps back to 1.
        key(RIGHT);
        assertEquals(2, get("menuIndex"));
        key(LEFT, LEFT);
        assertEquals(6, get("menuIndex"));
        key(RIGHT);
        assertEquals(1, get("menuIndex"));
    }

    @Test
    public void optionsAreSavedOnLeavingAndReadBackAtStartUp() throws Exception {
        // Entry 3 opens the options on 115; FIRE, DOWN, FIRE change two rows and SOFT_RIGHT
        // leaves, writing ss_opt, which restart() reads back.
        key(RIGHT, RIGHT, FIRE);
        assertEquals(115, screen());
        key(FIRE, DOWN, FIRE, SOFT_RIGHT);
        waitFor(() -> screen() == 113, 2000);
        assertArrayEquals(new byte[] {0, 1, 2, 0, 0, 0}, record("ss_opt"));
        restart();
        assertEquals(2, get("optionValue"));
        assertFalse(get("musicOn", Boolean.class));
    }

    @Test
    public void leavingOptionsWithoutAChangeSavesNothing() {
        // Without a FIRE nothing changed, so no store is created and listRecordStores returns
        // null, as MIDP does when none exist.
        key(RIGHT, RIGHT, FIRE, DOWN, SOFT_RIGHT);
        waitFor(() -> screen() == 113, 2000);
        assertNull(RecordStore.listRecordStores());
    }

    @Test
    public void hallOfFameListsTenEntries() {
        key(RIGHT, FIRE);
        assertEquals(116, screen());
        assertArrayEquals(new byte[] {6, 6, 6, 6, 6, 6, 6, 6, 6, 6}, get("hofNameLengths", byte[].class));
        assertArrayEquals(new int[10], get("hofScores", int[].class));
        key(SOFT_RIGHT);
        assertEquals(113, screen());
    }

    @Test
    public void helpScrollsDownAndBackUp() {
        key(RIGHT, RIGHT, RIGHT, FIRE);
        assertEquals(118, screen());
        final int last = get("menuCount");
        assertTrue(last > 0);
        // The cursor reaches menuCount itself, so menuCount is the last index DOWN can reach.
        hold(DOWN, () -> get("menuIndex") == last, 10000);
        hold(UP, () -> get("menuIndex") == 0, 10000);
        key(SOFT_RIGHT);
        waitFor(() -> screen() == 113, 2000);
    }

    @Test
    public void aboutOpensAndReturns() {
        // LEFT twice from 1 gives 5, the entry that opens screen 114.
        key(LEFT, LEFT, FIRE);
        assertEquals(114, screen());
        assertEquals(7, get("menuCount"));
        key(SOFT_RIGHT);
        assertEquals(113, screen());
    }

    @Test
    public void exitEndsTheMidlet() {
        // LEFT from 1 gives 6, whose FIRE ends the MIDlet, so screen() reports -1.
        key(LEFT, FIRE);
        waitFor(() -> screen() == -1, 5000);
        assertNotEquals("App", org.microemu.MIDletBridge.getCurrentMIDlet().getClass().getName());
    }
}
