/*
 * Checks the music kept by the object in GameCanvas.musicPlayer: which MIDI resource the intro and
 * each area load, that turning sound off leaves no player, and that resuming a paused MIDlet
 * starts its stopped player again.
 */
package syterix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.lang.reflect.Field;

import javax.microedition.media.Player;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class MusicTest extends MidletHarness {

    /**
     * Reads a private field of whatever object GameCanvas.musicPlayer holds, through that object's
     * own class.
     */
    static Object sound(String name) throws Exception {
        Object holder = get("GameCanvas", "musicPlayer");
        Field f = holder.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(holder);
    }

    @Test
    public void eachAreaStartsItsTrackWhileSoundIsOn() throws Exception {
        toMainMenu();
        tap(SOFT_RIGHT);
        waitForInt("GameMain", "gameState", 5);
        // The intro, gameState 5, already plays forest4 after the main menu's first entry.
        assertEquals("/res/forest4.mid", sound("resourceName"));
        assertEquals(Player.STARTED, ((Player) sound("player")).getState());
        tap(SOFT_RIGHT);
        waitForInt("GameMain", "gameState", 1);
        assertEquals("/res/indoor1.mid", sound("resourceName"));
        assertEquals(Player.STARTED, ((Player) sound("player")).getState());
        enter(1, 2);
        assertEquals("/res/hole3.mid", sound("resourceName"));
        enter(12, 4);
        assertEquals("/res/forest4.mid", sound("resourceName"));
        enter(14, 8);
        assertEquals("/res/hole4.mid", sound("resourceName"));
        assertEquals(Player.STARTED, ((Player) sound("player")).getState());
        // Opens the in-game menu, moves four entries down to the sound entry and picks its second
        // choice, which turns sound off and drops the player.
        tap(SOFT_RIGHT);
        tap(DOWN);
        tap(DOWN);
        tap(DOWN);
        tap(DOWN);
        tap(SOFT_RIGHT);
        tap(DOWN);
        tap(SOFT_RIGHT);
        assertNull(sound("player"));
        tap(SOFT_LEFT);
        tap(SOFT_LEFT);
        // With sound off, entering another map makes no new player.
        enter(8, 9);
        assertNull(sound("player"));
    }

    /** The phone pauses the MIDlet and stops its player, as for a call, then resumes it: the music starts again; with no player the game goes on silent. */
    @Test(timeout = 60000)
    public void resumeAfterAnInterruptionStartsTheMusicAgain() throws Exception {
        newGame();
        // Forty rounds of pause, stop and resume; after each resume the player must be STARTED
        // again.
        for (int i = 0; i < 40; i++) {
            MIDletBridge.getMIDletAccess().pauseApp();
            ((Player) sound("player")).stop();
            MIDletBridge.getMIDletAccess().startApp();
            assertEquals(Player.STARTED, ((Player) sound("player")).getState());
            frames(1);
        }
        Object holder = get("GameCanvas", "musicPlayer");
        Field player = holder.getClass().getDeclaredField("player");
        player.setAccessible(true);
        player.set(holder, null); // as a player that could not be made leaves it
        // Resuming with no player must keep the game in play state 1.
        MIDletBridge.getMIDletAccess().pauseApp();
        MIDletBridge.getMIDletAccess().startApp();
        frames(1);
        assertEquals(1, getInt("GameMain", "gameState"));
    }
}
