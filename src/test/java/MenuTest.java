import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class MenuTest {

    @Before
    public void start() throws Exception {
        Phone.start();
    }

    @After
    public void stop() throws Exception {
        Phone.stop();
    }

    @Test
    public void startUpLoadsEverythingAndReachesTheTitleMenu() {
        assertEquals(13, Phone.get("frameCounter"));
        assertNotNull(Phone.get("animDurations", short[].class));
        assertNotNull(Phone.get("courseStarts", short[].class));
        assertEquals(1, Phone.get("menuIndex"));
    }

    @Test
    public void titleMenuMovesBothWaysAndSkipsContinueWithNothingToContinue() {
        assertEquals(0, Phone.get("menuLocked"));
        Phone.key(Phone.RIGHT);
        assertEquals(2, Phone.get("menuIndex"));
        Phone.key(Phone.LEFT, Phone.LEFT);
        assertEquals(6, Phone.get("menuIndex"));
        Phone.key(Phone.RIGHT);
        assertEquals(1, Phone.get("menuIndex"));
    }

    @Test
    public void optionsAreSavedOnLeavingAndReadBackAtStartUp() throws Exception {
        Phone.key(Phone.RIGHT, Phone.RIGHT, Phone.FIRE);
        assertEquals(115, Phone.screen());
        Phone.key(Phone.FIRE, Phone.DOWN, Phone.FIRE, Phone.SOFT_RIGHT);
        Phone.waitFor(() -> Phone.screen() == 113, 2000);
        assertArrayEquals(new byte[] {0, 1, 2, 0, 0, 0}, Phone.record("ss_opt"));
        Phone.restart();
        assertEquals(2, Phone.get("optionValue"));
        assertFalse(Phone.get("musicOn", Boolean.class));
    }

    @Test
    public void leavingOptionsWithoutAChangeSavesNothing() throws Exception {
        Phone.key(Phone.RIGHT, Phone.RIGHT, Phone.FIRE, Phone.DOWN, Phone.SOFT_RIGHT);
        Phone.waitFor(() -> Phone.screen() == 113, 2000);
        assertFalse(javax.microedition.rms.RecordStore.listRecordStores() != null
                && java.util.Arrays.asList(javax.microedition.rms.RecordStore.listRecordStores()).contains("ss_opt"));
    }

    @Test
    public void helpScrollsDownAndBackUp() {
        Phone.key(Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.FIRE);
        assertEquals(118, Phone.screen());
        final int last = Phone.get("menuCount");
        assertTrue(last > 0);
        Phone.hold(Phone.DOWN, () -> Phone.get("menuIndex") == last, 10000);
        Phone.hold(Phone.UP, () -> Phone.get("menuIndex") == 0, 10000);
        Phone.key(Phone.SOFT_RIGHT);
        Phone.waitFor(() -> Phone.screen() == 113, 2000);
    }

    @Test
    public void aboutOpensAndReturns() {
        Phone.key(Phone.LEFT, Phone.LEFT, Phone.FIRE);
        assertEquals(114, Phone.screen());
        assertEquals(7, Phone.get("menuCount"));
        Phone.key(Phone.SOFT_RIGHT);
        assertEquals(113, Phone.screen());
    }

    @Test
    public void exitEndsTheMidlet() {
        Phone.key(Phone.LEFT, Phone.FIRE);
        Phone.waitFor(() -> Phone.screen() == -1, 5000);
        assertNotEquals("App", org.microemu.MIDletBridge.getCurrentMIDlet().getClass().getName());
    }
}
