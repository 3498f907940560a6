/*
 * Follows the map links from a new game: the intro and landing on map 0, the door to map 1, a
 * tunnel door on map 1 that opens only after talking to NPC 3, a door on map 12 that needs NPC 10
 * in state 2 and a door on map 14 that needs gateOpen.
 */
package syterix;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class WorldTest extends MidletHarness {

    @Test
    public void newGameRunsTheIntroThenLandsOnMapZero() throws Exception {
        toMainMenu();
        tap(SOFT_RIGHT);
        // Choosing the first main menu entry shows canvas screen 2 before the intro, gameState 5.
        assertEquals(2, getInt("GameCanvas", "screen"));
        waitForInt("GameMain", "gameState", 5);
        tap(SOFT_RIGHT);
        waitForInt("GameMain", "gameState", 1);
        assertEquals(0, getInt("GameMain", "selectedMap"));
        // A new game starts on map 0 at cell 8,11, and the next frame shows the landing message.
        assertEquals(8, col());
        assertEquals(11, row());
        frames(1);
        assertEquals("基地降落点", get("GameMain", "message"));
    }

    @Test
    public void doorsLeadOnAndTheTunnelDoorWaitsForTheComputer() throws Exception {
        newGame();
        // Walking to 6,11 and pushing UP passes through state 23 into map 1 at cell 13,7.
        walkTo(6, 11);
        hold(UP, 2);
        waitForInt("GameMain", "gameState", 23);
        waitForInt("GameMain", "gameState", 1);
        assertEquals(1, getInt("GameMain", "selectedMap"));
        assertEquals(13, col());
        assertEquals(7, row());
        place(4, 15);
        hold(DOWN, 2);
        // Before NPC 3 is talked to, the door below 4,15 only shows a message and keeps play state
        // 1.
        assertEquals("先看看电脑讯息", get("GameMain", "message"));
        assertEquals(1, getInt("GameMain", "gameState"));
        place(10, 12);
        // Code 48 is the number key 0 and starts the talk from 10,12; FIRE pages until state 2
        // ends, leaving NPC 3 in state 2.
        tap(48);
        waitForInt("GameMain", "gameState", 2);
        for (int i = 0; i < 20 && getInt("GameMain", "gameState") == 2; i++) {
            tap(FIRE);
        }
        assertEquals(2, call("DialogScript", "getNpcState", 3));
        place(4, 15);
        hold(DOWN, 2);
        // Now the same door leads to map 2.
        waitForInt("GameMain", "gameState", 1);
        assertEquals(2, getInt("GameMain", "selectedMap"));
    }

    @Test
    public void theKeyAndTheGateOpenTheirShutDoors() throws Exception {
        newGame();
        enter(2, 12);
        place(16, 5);
        hold(UP, 2);
        // Without NPC 10 in state 2 the door above 16,5 shows a message and the game stays on map
        // 12; with it, the door leads to map 3.
        assertEquals("没有带密匙", get("GameMain", "message"));
        assertEquals(12, getInt("GameMain", "selectedMap"));
        call("DialogScript", "setNpcState", 10, 2);
        place(16, 5);
        hold(UP, 2);
        waitForInt("GameMain", "gameState", 1);
        assertEquals(3, getInt("GameMain", "selectedMap"));
        enter(5, 14);
        place(9, 21);
        hold(DOWN, 2);
        // On map 14 the door below 9,21 only warns while gateOpen is 0.
        assertEquals("前面危险", get("GameMain", "message"));
        set("GameMain", "gateOpen", 1);
        // With gateOpen set to 1 the same door leads to map 8.
        place(9, 21);
        hold(DOWN, 2);
        waitForInt("GameMain", "gameState", 1);
        assertEquals(8, getInt("GameMain", "selectedMap"));
    }
}
