/*
 * Checks that map 11's top exit keeps play state 1 without the disk, that the kind-61 boss on map
 * 10 yields it, and that the exit then sets state 9.
 */
package syterix;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class EndingTest extends MidletHarness {

    @Test
    public void theBossGivesTheDiskThatOpensTheWayToTheEnding() throws Exception {
        newGame();
        enter(10, 11);
        place(12, 4);
        hold(UP, 2);
        assertEquals(1, getInt("GameMain", "gameState"));
        enter(9, 10);
        place(12, 14);
        tap(DOWN);
        int boss = monster(61);
        placeMonster(boss, 12, 16);
        setActor(boss, "hp", 10);
        // At most ten shots, four frames apart, stopping as soon as hasDisk turns 1.
        for (int i = 0; i < 10 && getInt("GameMain", "hasDisk") == 0; i++) {
            tap(FIRE);
            frames(4);
        }
        assertEquals(1, getInt("GameMain", "hasDisk"));
        assertEquals("得到磁盘！！！", get("GameMain", "message"));
        enter(10, 11);
        place(12, 4);
        hold(UP, 2);
        assertEquals(9, getInt("GameMain", "gameState"));
        tap(SOFT_LEFT);
        assertEquals(1, getInt("GameCanvas", "screen"));
        // A new game from the main menu must clear both hasDisk and gateOpen.
        startNewGame();
        assertEquals(0, getInt("GameMain", "hasDisk"));
        assertEquals(0, getInt("GameMain", "gateOpen"));
    }
}
