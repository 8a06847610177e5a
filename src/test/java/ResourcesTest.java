/*
 * Loads every resource through ResourceCache and the game's own level loader: six language
 * variants, the string table, images 1 to 56 and the frames they fill, sounds 57 to 63, and levels
 * 0 to 31.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class ResourcesTest {
    @BeforeClass
    public static void boot() {
        Phone.start();
    }

    @Test
    public void everyEntryLoadsAsTheGameReadsIt() {
        String[] languages = ResourceCache.loadStrings();
        assertEquals(6, languages.length);
        for (int variant = 0; variant < 6; variant++) {
            // Each variant line needs a ';' after at least one character, so indexOf must be above
            // 0.
            assertTrue(languages[variant], languages[variant].indexOf(';') > 0);
        }
        ResourceCache.loadObject(0);
        assertEquals("OK", ResourceCache.getString(0));
        // Every frame belongs to one image, and loading that image is what fills it
        for (int image = 1; image < 57; image++) {
            ResourceCache.loadObject(image);
            assertNotNull("image " + image, ResourceCache.getObject(image));
        }
        for (int frame = 0; frame < ResourceCache.frames.length; frame++) {
            assertNotNull("frame " + frame, ResourceCache.frames[frame]);
        }
        for (int sound = 57; sound < 64; sound++) {
            ResourceCache.loadObject(sound);
            byte[] midi = (byte[]) ResourceCache.getObject(sound);
            // Every sound must begin with the MIDI header tag MThd.
            assertEquals("MThd", new String(midi, 0, 4));
        }
        // The levels and the tile flags, parsed by the game itself
        for (int level = 0; level < 32; level++) {
            Game.loadScreen(level);
            assertEquals(level, Game.currentIndex);
        }
    }
}
