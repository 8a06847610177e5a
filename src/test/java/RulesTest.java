/*
 * On a started phone, checks that strings follow the chosen variant and that format fills the
 * parameters in the order given.
 */
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the menus and the start-up rest on, on a started phone. */
public class RulesTest {
    @BeforeClass
    public static void boot() {
        Phone.start();
        Phone.menu("Language");
    }

    @Test
    public void stringsComeFromTheChosenVariantAndTakeTheirParameters() {
        ResourceCache.setVariant(5);
        // Releasing and reloading entry 0 reads the string table again in the new variant.
        ResourceCache.releaseObject(0);
        ResourceCache.loadObject(0);
        assertEquals("Menu główne", ResourceCache.getString(4));
        ResourceCache.setVariant(0);
        ResourceCache.releaseObject(0);
        ResourceCache.loadObject(0);
        assertEquals("Rating: B (fine)\nTime: 1h 0m 5s\nGame overs: 2\nCreatures banished: 7",
                ResourceCache.format(84, new String[] {"B", "fine", "1h 0m 5s", "2", "7"}));
    }
}
