/*
 * Builds item lists from bare items that have only an id and a type. It then checks adding,
 * removing and filtering by type.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/** The stacking rules the inventory, the shop and the equipment pages rest on. */
public class ItemListTest {
  private static Item item(int id, int type) {
    Item item = new Item();
    item.id = (short) id;
    item.type = (byte) type;
    return item;
  }

  @Test
  public void stacksByIdUpTo99() {
    ItemList list = new ItemList();
    Item potion = item(0, 6);
    assertTrue(list.add(potion));
    // Starting at 1 gives 99 adds in total, counting the first one; the 100th add fails, and the
    // stack stays a single entry.
    for (int i = 1; i < ItemList.MAX_QUANTITY; i++) {
      assertTrue(list.add(item(0, 6)));
    }
    assertFalse(list.add(item(0, 6)));
    assertEquals(1, list.count);
    assertEquals(99, potion.quantity);
  }

  @Test
  public void removesOneUnitAndDropsEmptyStacks() {
    ItemList list = new ItemList();
    list.add(item(0, 6));
    list.add(item(0, 6));
    list.add(item(5, 0));
    // After the selected second entry is removed, the selection moves back to 0, the only entry
    // left.
    list.selectedIndex = 1;
    assertTrue(list.remove(item(5, 0)));
    assertEquals(1, list.count);
    assertEquals(0, list.selectedIndex);
    // Removing from a stack of two lowers it to one and keeps the entry.
    assertTrue(list.remove(list.items[0]));
    assertEquals(1, list.items[0].quantity);
    assertFalse(list.remove(null));
    assertFalse(list.remove(item(7, 6)));
  }

  @Test
  public void filtersInTheOrderOfTheTypes() {
    ItemList list = new ItemList();
    Item potion = item(0, 6);
    Item sword = item(3, 0);
    list.add(potion);
    list.add(item(11, 10));
    list.add(sword);
    // The result follows the order of the type array, not the insertion order: the sword (type 0)
    // comes before the potion (type 6), and type 10 is left out.
    ItemList page = list.filterByTypes(new int[] {0, 6});
    assertEquals(2, page.count);
    assertSame(sword, page.items[0]);
    assertSame(potion, page.items[1]);
  }
}
