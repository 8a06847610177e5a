import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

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
    public void eachRecordKeyIsAStoreOfItsOwn() throws Exception {
        Display.writeRecord(new byte[] {1}, "L");
        Display.writeRecord(new byte[] {2, 2}, "S");
        Display.writeRecord(new byte[] {3}, "W");
        Display.writeRecord(new byte[] {4}, "S");
        assertArrayEquals(new byte[] {1}, Display.readRecord("L"));
        assertArrayEquals(new byte[] {4}, Display.readRecord("S"));
        Display.deleteRecord("W");
        Display.deleteRecord("W");
        assertArrayEquals(new byte[] {1}, Display.readRecord("L"));
        try {
            Display.readRecord("W");
            fail("a deleted record reads");
        } catch (Exception expected) {
        }
    }

    @Test
    public void selectionSkipsDisabledItemsAndWraps() {
        Menu menu = new Menu("test", -1);
        for (int i = 0; i < 4; i++) {
            menu.addItem(new MenuItem("item", 100, 3), -1);
        }
        menu.disableItem(0);
        menu.disableItem(3);
        menu.setSelected(0);
        assertEquals(1, menu.selection);
        menu.onKeyPressed(2);
        menu.onKeyPressed(2);
        assertEquals(1, menu.selection);
        menu.onKeyPressed(1);
        assertEquals(2, menu.selection);
    }

    @Test
    public void stringsComeFromTheChosenVariantAndTakeTheirParameters() {
        ResourceCache.setVariant(5);
        ResourceCache.preload(0);
        ResourceCache.loadObject(0);
        assertEquals("Menu główne", ResourceCache.getString(4));
        ResourceCache.setVariant(0);
        ResourceCache.preload(0);
        ResourceCache.loadObject(0);
        assertEquals("Rating: B (fine)\nTime: 1h 0m 5s\nGame overs: 2\nCreatures banished: 7",
                ResourceCache.format(84, new String[] {"B", "fine", "1h 0m 5s", "2", "7"}));
    }
}
