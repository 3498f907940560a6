/*
 * Loads each of the four tile packs through EnginF, the m files for floor images and the d files
 * for object images, each sized by that pack's row of GameMain's size tables. After each load
 * every filled entry of floorImages and objectImages must be non-null.
 */
package syterix;

import static org.junit.Assert.assertNotNull;

import java.lang.reflect.Array;

import org.junit.Test;

public class TilePacksTest extends MidletHarness {

    @Test
    public void everyTilePackFillsItsTables() throws Exception {
        toMainMenu();
        for (int t = 0; t < 4; t++) {
            call("EnginF", "loadImageSet", "/res/m" + t + ".txt", Array.getLength(Array.get(get("GameMain", "floorImageSizes"), t)), t);
            call("EnginF", "loadImageSubset", "/res/d" + t + ".txt", Array.getLength(Array.get(get("GameMain", "objectImageSizes"), t)), t);
            Object floor = get("GameMain", "floorImages");
            // Floor entries are checked from index 1, so entry 0 may stay null.
            for (int i = 1; i < Array.getLength(floor); i++) {
                assertNotNull("m" + t + " entry " + i, Array.get(floor, i));
            }
            Object objects = get("GameMain", "objectImages");
            for (int i = 0; i < Array.getLength(objects); i++) {
                assertNotNull("d" + t + " entry " + i, Array.get(objects, i));
            }
        }
    }
}
