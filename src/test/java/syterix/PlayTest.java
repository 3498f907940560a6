/*
 * Exercises play on map 0 after a new game: walking and blocking, talks and their effects, the
 * damage of each weapon key, the delayed bomb, experience and levels, boxes, pickups and death.
 * Tests act through key taps and reflection on GameMain's static arrays and the actors array.
 */
package syterix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;

import org.junit.Before;
import org.junit.Test;

public class PlayTest extends MidletHarness {

    @Before
    public void start() throws Exception {
        newGame();
    }

    /**
     * Reads entry i of a GameMain int array by reflection.
     */
    static int ints(String field, int i) throws Exception {
        return Array.getInt(get("GameMain", field), i);
    }

    static void setInts(String field, int i, int value) throws Exception {
        Array.setInt(get("GameMain", field), i, value);
    }

    @Test
    public void walkingMovesTheViewAndStopsAtWallsNpcsAndBoxes() throws Exception {
        int x = (Integer) actor(1, "posX");
        hold(RIGHT, 3);
        assertTrue((Integer) actor(1, "posX") > x);
        // The camera keeps the player 88 pixels from its left edge.
        assertEquals((Integer) actor(1, "posX") - 88, getInt("GameMain", "cameraX"));
        int y = (Integer) actor(1, "posY");
        // Key codes 50, 56, 52 and 54 are the number keys 2, 8, 4 and 6 and move the player like
        // the arrow keys.
        hold(50, 3);
        assertTrue((Integer) actor(1, "posY") < y);
        hold(56, 3);
        hold(52, 3);
        hold(54, 3);
        place(1, 11);
        tap(LEFT);
        tap(LEFT);
        // From cell 1,11 two LEFT taps stop at 24, the centre of column 1, so the way into column
        // 0 is blocked.
        assertEquals(24, actor(1, "posX"));
        place(10, 11);
        tap(RIGHT);
        tap(RIGHT);
        // From 10,11 the player stays at 168, the centre of column 10, and from 14,5 at 232, the
        // centre of column 14.
        assertEquals(168, actor(1, "posX"));
        place(14, 5);
        tap(RIGHT);
        tap(RIGHT);
        assertEquals(232, actor(1, "posX"));
    }

    @Test
    public void talkingPagesThroughAndTakesEffect() throws Exception {
        place(10, 11);
        // Talking from 10,11 with FIRE as page key ends with NPC 1 in state 2.
        talk(FIRE);
        assertEquals(2, call("DialogScript", "getNpcState", 1));
        enter(1, 2);
        place(14, 7);
        talk(SOFT_RIGHT);
        // The talk on map 2 at 14,7 sets skill 0 and gives 20 of resource 0.
        assertEquals(1, ints("skillFlags", 0));
        assertEquals(20, ints("resources", 0));
        enter(6, 7);
        place(4, 5);
        talk(FIRE);
        // The first talk on map 7 leaves the gate shut; with NPC 9 set to state 2 the same talk
        // opens it.
        assertEquals(0, getInt("GameMain", "gateOpen"));
        call("DialogScript", "setNpcState", 9, 2);
        talk(53);
        assertEquals(1, getInt("GameMain", "gateOpen"));
    }

    @Test
    public void weaponsHitWithTheirOwnPowerAndAmmo() throws Exception {
        int q = monster(55);
        placeMonster(q, 8, 9);
        setActor(q, "hp", 1000);
        tap(FIRE);
        assertTrue(((java.util.Vector<?>) get("GameMain", "floatTexts")).size() > 0);
        frames(6);
        // A plain FIRE shot takes 12 hp, and the key 1 shot, code 49, takes 7 more: 1000 - 12 - 7
        // = 981.
        assertEquals(1000 - (15 - 3), actor(q, "hp"));
        tap(49);
        frames(6);
        assertEquals(1000 - 12 - 7, actor(q, "hp"));
        tap(51);
        tap(55);
        frames(6);
        // Keys 3 and 7, codes 51 and 55, do no damage while their skill flags and resources are 0.
        assertEquals(1000 - 12 - 7, actor(q, "hp"));
        setInts("skillFlags", 0, 1);
        setInts("skillFlags", 1, 1);
        setInts("resources", 0, 1);
        setInts("resources", 1, 1);
        tap(51);
        frames(6);
        assertEquals(0, ints("resources", 0));
        // With skill 0 set and one of resource 0, key 3 spends it and takes 37 hp.
        assertEquals(1000 - 12 - 7 - 37, actor(q, "hp"));
        // The monster moves to 8,8 before key 7 spends resource 1 and takes 77 hp.
        placeMonster(q, 8, 8);
        tap(55);
        frames(6);
        assertEquals(0, ints("resources", 1));
        assertEquals(1000 - 12 - 7 - 37 - 77, actor(q, "hp"));
        // With resource 0 spent, key 3 does nothing again.
        tap(51);
        frames(6);
        assertEquals(1000 - 12 - 7 - 37 - 77, actor(q, "hp"));
    }

    @Test
    public void aBombBurstsFortyFramesLater() throws Exception {
        int q = monster(55);
        placeMonster(q, 8, 8);
        setActor(q, "hp", 1000);
        // Key 9, code 57, leaves resources[2] at 1 and hurts nothing for 30 frames; by frame 45 it
        // has taken 197 hp.
        tap(57);
        assertEquals(1, ints("resources", 2));
        frames(30);
        assertEquals(1000, actor(q, "hp"));
        frames(15);
        assertEquals(1000 - 197, actor(q, "hp"));
    }

    @Test
    public void aKillGivesExpAndEnoughExpRaisesTheLevel() throws Exception {
        // A one-hp monster dies to a single shot, and with 16 experience points already held, the
        // kill raises the level to 1: maxHp 105 and attackPower 17.
        int q = monster(55);
        placeMonster(q, 8, 9);
        setActor(q, "hp", 1);
        set("GameMain", "expPoints", 16);
        tap(FIRE);
        frames(8);
        assertEquals(0, ints("actorActive", q));
        assertEquals(1, getInt("GameMain", "level"));
        assertEquals("升到第1级", get("GameMain", "message"));
        assertEquals(105, getInt("GameMain", "maxHp"));
        assertEquals(17, getInt("GameMain", "attackPower"));
    }

    @Test
    public void aBoxThatIsHitLeavesAPickup() throws Exception {
        // From 14,5 one RIGHT tap faces the box, FIRE sets its state to 3, and stepping onto the
        // pickup it leaves raises resources[2] to 3 and resets pickupCount to 0.
        place(14, 5);
        tap(RIGHT);
        tap(FIRE);
        frames(4);
        Object boxes = get("GameMain", "boxStates");
        assertEquals(3, Array.getInt(Array.get(boxes, 1), 0));
        tap(RIGHT);
        frames(2);
        assertEquals(3, ints("resources", 2));
        assertEquals(0, getInt("GameMain", "pickupCount"));
    }

    @Test
    public void monstersHurtAndDeathStartsAgainInMapZero() throws Exception {
        place(8, 6);
        // A monster at speed 2 on the cell above the player hurts it within 10 seconds.
        int q = monster(55);
        placeMonster(q, 8, 5);
        setActor(q, "moveSpeed", 2);
        waitFor("a hurt", () -> getInt("GameMain", "playerHp") < 100, 10000);
        set("GameMain", "playerHp", 1);
        // At one hp the game passes through state 8 and returns to play on map 0 at cell 8,11 with
        // 100 hp.
        waitForInt("GameMain", "gameState", 8);
        waitForInt("GameMain", "gameState", 1);
        assertEquals(0, getInt("GameMain", "selectedMap"));
        assertEquals(100, getInt("GameMain", "playerHp"));
        assertEquals(8, col());
        assertEquals(11, row());
    }

    @Test
    public void pickupsFillUpToTheirCaps() throws Exception {
        // Each row holds pickup kind, resources index, starting count and expected count, e.g.
        // kind 2 on 90 of resource 0 ends at 99.
        int[][] cases = {{1, 2, 19, 20}, {2, 0, 90, 99}, {3, 1, 35, 40}};
        for (int[] c : cases) {
            setInts("resources", c[1], c[2]);
            collect(c[0]);
            assertEquals(c[3], ints("resources", c[1]));
        }
        set("GameMain", "playerHp", 90);
        // Pickup 4 raises hp from 90 to 100.
        collect(4);
        assertEquals(100, getInt("GameMain", "playerHp"));
    }

    /**
     * Writes the pickup into cell 9,11, puts the player at 8,11 with dir 3 and taps RIGHT to step
     * onto it; the cell's item must then read 0.
     */
    static void collect(int pickup) throws Exception {
        int i = (Integer) call("GameMain", "tileIndex", 9, 11);
        setInts("mapData", i, (Integer) call("GameMain", "setItem", ints("mapData", i), pickup));
        place(8, 11);
        setActor(1, "dir", 3);
        tap(RIGHT);
        assertEquals(0, (int) (Integer) call("GameMain", "getItem", ints("mapData", i)));
    }
}
