/*
 * Drives the in-game menu, gameState 6, entry by entry from a fresh game on map 0. It also checks
 * that a save written from that menu restores the map, position, level, skills, resources, NPC
 * state, dead monsters, box states and map items after a new game has reset them.
 */
package syterix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;

import org.junit.Before;
import org.junit.Test;

public class GameMenuTest extends MidletHarness {

    @Before
    public void start() throws Exception {
        newGame();
    }

    /**
     * Steps DOWN until the in-game menuIndex equals entry, then confirms with SOFT_RIGHT; the loop
     * has no bound, so entry must be an index the menu reaches.
     */
    static void choose(int entry) throws Exception {
        while (getInt("GameMain", "menuIndex") != entry) {
            tap(DOWN);
        }
        tap(SOFT_RIGHT);
    }

    @Test
    public void theMenuOpensItsEntries() throws Exception {
        tap(SOFT_RIGHT);
        assertEquals(6, getInt("GameMain", "gameState"));
        // UP on the first entry wraps to index 6; the DOWN after it moves the index on before
        // choose(0) walks it round to entry 0.
        tap(UP);
        assertEquals(6, getInt("GameMain", "menuIndex"));
        tap(DOWN);
        choose(0);
        // Entry 0 closes the menu back to play state 1.
        assertEquals(1, getInt("GameMain", "gameState"));
        tap(SOFT_RIGHT);
        choose(1);
        // Entry 1 opens state 7, and SOFT_LEFT leaves it.
        assertEquals(7, getInt("GameMain", "gameState"));
        tap(SOFT_LEFT);
        choose(2);
        assertEquals("存档成功！", get("GameMain", "message"));
        // Entry 4 opens a choice that starts at 0: choice 1, one DOWN away, turns the canvas sound
        // off, and choice 0 turns it back on.
        choose(4);
        assertEquals(0, getInt("GameMain", "soundChoice"));
        tap(DOWN);
        tap(SOFT_RIGHT);
        assertFalse((Boolean) get("GameCanvas", "soundEnabled"));
        tap(UP);
        tap(SOFT_RIGHT);
        assertTrue((Boolean) get("GameCanvas", "soundEnabled"));
        tap(SOFT_LEFT);
        choose(5);
        // Entry 5 shows canvas screen 3; SOFT_LEFT goes to screen 2 with the menu still open in
        // state 6.
        assertEquals(3, getInt("GameCanvas", "screen"));
        tap(DOWN);
        tap(SOFT_LEFT);
        assertEquals(2, getInt("GameCanvas", "screen"));
        assertEquals(6, getInt("GameMain", "gameState"));
        // Entry 6 leaves the game for main menu screen 1.
        choose(6);
        assertEquals(1, getInt("GameCanvas", "screen"));
    }

    @Test
    public void continueRestoresTheSavedGame() throws Exception {
        // Builds a state on map 2 at cell 10,10; each value changed here is checked again after
        // the reload below.
        enter(1, 2);
        place(10, 10);
        set("GameMain", "level", 3);
        Array.setInt(get("GameMain", "skillFlags"), 0, 1);
        Array.setInt(get("GameMain", "resources"), 0, 33);
        call("DialogScript", "setNpcState", 3, 2);
        int q = monster(56);
        Array.setInt(get("GameMain", "actorActive"), q, 0);
        Array.setInt(Array.get(get("GameMain", "boxStates"), 1), 0, 3);
        int t = (Integer) call("GameMain", "tileIndex", 3, 3);
        // Puts pickup 4 into the map cell 3,3 by rewriting the item part of its map word through
        // setItem.
        Array.setInt(get("GameMain", "mapData"), t, (Integer) call("GameMain", "setItem", Array.getInt(get("GameMain", "mapData"), t), 4));
        set("GameMain", "pickupCount", 2); // a monster that died on the pickup's tile counted it again
        tap(SOFT_RIGHT);
        choose(2);
        assertEquals("存档成功！", get("GameMain", "message"));
        // Going to the main menu and starting a new game resets the live state, so the checks
        // below can only pass if the save is read back.
        choose(6);
        startNewGame();
        tap(SOFT_RIGHT);
        choose(6);
        // RIGHT moves the main menu from entry 0 to entry 1, which SOFT_RIGHT chooses to load the
        // save.
        tap(RIGHT);
        tap(SOFT_RIGHT);
        waitForInt("GameMain", "gameState", 1);
        frames(2);
        assertEquals(2, getInt("GameCanvas", "screen"));
        assertEquals(4, call("GameMain", "getItem", Array.getInt(get("GameMain", "mapData"), t)));
        assertEquals(2, getInt("GameMain", "selectedMap"));
        assertEquals(10, col());
        assertEquals(10, row());
        assertEquals(3, getInt("GameMain", "level"));
        assertEquals(1, Array.getInt(get("GameMain", "skillFlags"), 0));
        assertEquals(33, Array.getInt(get("GameMain", "resources"), 0));
        assertEquals(2, call("DialogScript", "getNpcState", 3));
        assertEquals(0, Array.getInt(get("GameMain", "actorActive"), q));
        assertEquals(3, Array.getInt(Array.get(get("GameMain", "boxStates"), 1), 0));
        // Entry 3 loads the save during play: after the player is moved to 5,5, the reload puts it
        // back on column 10.
        place(5, 5);
        tap(SOFT_RIGHT);
        choose(3);
        waitForInt("GameMain", "gameState", 1);
        frames(2);
        assertEquals(10, col());
    }
}
