/*
 * Checks the main menu on canvas screen 1: its six entries and their wrap, entry 1 with no save,
 * the help and about pages, the sound switch and exit. Before each test the record stores are
 * emptied and the canvas is set to screen 1, entry 0, with sound on.
 */
package syterix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class MainMenuTest extends MidletHarness {

    @Before
    public void menu() throws Exception {
        toMainMenu();
    }

    @Test
    public void startRunsTheLogoFramesIntoTheMainMenu() throws Exception {
        assertEquals(1, getInt("GameCanvas", "screen"));
        // The frame counter must already be past 12 when the main menu is reached.
        assertTrue(getInt("GameCanvas", "frame") >= 12);
    }

    @Test
    public void leftAndRightStepThroughTheSixEntriesAndWrap() throws Exception {
        // LEFT from entry 0 wraps to 5, and RIGHT from 5 wraps back to 0.
        tap(LEFT);
        assertEquals(5, getInt("GameCanvas", "menuIndex"));
        tap(RIGHT);
        assertEquals(0, getInt("GameCanvas", "menuIndex"));
        for (int i = 1; i <= 5; i++) {
            // Key codes 54 and 52 are the number keys 6 and 4 and step the menu like RIGHT and
            // LEFT: five presses of 6 reach 5, a sixth wraps to 0, and two presses of 4 give 5,
            // then 4.
            tap(54);
            assertEquals(i, getInt("GameCanvas", "menuIndex"));
        }
        tap(54);
        assertEquals(0, getInt("GameCanvas", "menuIndex"));
        tap(52);
        tap(52);
        assertEquals(4, getInt("GameCanvas", "menuIndex"));
    }

    @Test
    public void continueDoesNothingWithoutASave() throws Exception {
        // Entry 1 with empty record stores leaves the canvas on screen 1 and saveAvailable false.
        tap(RIGHT);
        tap(SOFT_RIGHT);
        frames(2);
        assertEquals(1, getInt("GameCanvas", "screen"));
        assertFalse((Boolean) get("GameCanvas", "saveAvailable"));
    }

    @Test
    public void helpTurnsPagesZeroToSevenAndReturns() throws Exception {
        set("GameCanvas", "menuIndex", 3);
        tap(SOFT_RIGHT);
        assertEquals(3, getInt("GameCanvas", "screen"));
        // UP on the first page stays at page 0, and nine DOWN presses stop at the last page, 7.
        tap(UP);
        assertEquals(0, getInt("GameCanvas", "helpPage"));
        for (int i = 0; i < 9; i++) {
            tap(DOWN);
        }
        assertEquals(7, getInt("GameCanvas", "helpPage"));
        tap(UP);
        assertEquals(6, getInt("GameCanvas", "helpPage"));
        // SOFT_LEFT from the help pages returns to screen 1.
        tap(SOFT_LEFT);
        assertEquals(1, getInt("GameCanvas", "screen"));
    }

    @Test
    public void aboutHasTwoPagesAndReturns() throws Exception {
        set("GameCanvas", "menuIndex", 4);
        tap(SOFT_RIGHT);
        assertEquals(4, getInt("GameCanvas", "screen"));
        // Two DOWN presses stop at page 1 and two UP presses stop at page 0.
        tap(DOWN);
        tap(DOWN);
        assertEquals(1, getInt("GameCanvas", "infoPage"));
        tap(UP);
        tap(UP);
        assertEquals(0, getInt("GameCanvas", "infoPage"));
        tap(SOFT_LEFT);
        assertEquals(1, getInt("GameCanvas", "screen"));
    }

    @Test
    public void soundEntryFlipsTheSwitch() throws Exception {
        set("GameCanvas", "menuIndex", 2);
        // Each choice of the sound entry flips soundEnabled, starting from the on state toMainMenu
        // sets.
        tap(SOFT_RIGHT);
        assertFalse((Boolean) get("GameCanvas", "soundEnabled"));
        tap(SOFT_RIGHT);
        assertTrue((Boolean) get("GameCanvas", "soundEnabled"));
    }

    @Test
    public void exitDestroysTheMidlet() throws Exception {
        set("GameCanvas", "menuIndex", 5);
        tap(SOFT_RIGHT);
        // Exit clears EnginF.instance and MicroEmulator no longer runs the game's MIDlet; boot()
        // starts it again so the next tests find the menu.
        assertNull(get("EnginF", "instance"));
        assertFalse("syterix.EnginF".equals(MIDletBridge.getCurrentMIDlet().getClass().getName()));
        boot();
        assertEquals(1, getInt("GameCanvas", "screen"));
    }
}
