package unnamed;

/**
 * A list of item stacks: the inventory, the shop's stock, a filtered page, or a hero's five
 * equipment slots. It also holds the list view's window and cursor.
 */
public class ItemList {
  /** A stack holds at most this many. */
  public static final int MAX_QUANTITY = 99;

  public Item[] items = new Item[8];
  public int count;
  public int firstVisible;
  public int visibleCount;
  public int selectedIndex;

  /** Adds one unit of the goods table's entry id. */
  public boolean add(int itemId) {
    Item stack = find(itemId);
    if (stack == null) {
      append(new Item(itemId));
      return true;
    }
    // A full stack (99) stays unchanged and the call returns false.
    return addOne(stack);
  }

  /**
   * Adds one unit of the item. A new kind is stored as the given instance, holding one.
   */
  public boolean add(Item item) {
    Item stack = find(item.id);
    if (stack == null) {
      // The given instance is stored only when its kind is new. Otherwise the existing stack
      // grows, and the instance is not kept.
      item.quantity = 1;
      append(item);
      return true;
    }
    return addOne(stack);
  }

  /** Takes one unit of the item's kind away; the stack goes when it is empty. */
  public boolean remove(Item item) {
    if (item == null) {
      return false;
    }
    for (int i = 0; i < count; i++) {
      // A match is by instance or by id, so a copy of a kind takes one unit from this list's own
      // stack.
      if (items[i] == item || items[i].id == item.id) {
        items[i].quantity--;
        if (items[i].quantity <= 0) {
          // Later stacks shift down one place. The cursor moves back when it was on or past the
          // new end.
          System.arraycopy(items, i + 1, items, i, count - i - 1);
          items[--count] = null;
          if (selectedIndex >= count && selectedIndex > 0) {
            selectedIndex = count - 1;
          }
        }
        return true;
      }
    }
    return false;
  }

  public Item find(int id) {
    for (int i = 0; i < count; i++) {
      // Null slots, such as equipment that was taken off, are skipped.
      if (items[i] != null && items[i].id == id) {
        return items[i];
      }
    }
    return null;
  }

  public void clear() {
    for (int i = 0; i < count; i++) {
      items[i] = null;
    }
    count = 0;
    firstVisible = 0;
    selectedIndex = 0;
  }

  public boolean isEmpty() {
    return count == 0;
  }

  public Item getSelected() {
    return items[selectedIndex];
  }

  /**
   * A new list of this list's stacks (the same instances) whose type is one of types, grouped in
   * the order of types.
   */
  public ItemList filterByTypes(int[] types) {
    ItemList result = new ItemList();
    for (int t = 0; t < types.length; t++) {
      for (int i = 0; i < count; i++) {
        if (items[i].type == types[t]) {
          // The stacks are the same instances, so a quantity change made through the result shows
          // in this list too.
          result.append(items[i]);
        }
      }
    }
    return result;
  }

  /** Puts item in an equipment slot. */
  public void setSlot(Item item, int slot) {
    // The array doubles until the slot fits. Slots below it that were never set stay null.
    while (slot >= items.length) {
      grow();
    }
    items[slot] = item;
    if (count < slot + 1) {
      count = slot + 1;
    }
  }

  /**
   * The window of the list view: first row shown and rows shown. The callers' third value, 25 at
   * every call, changes nothing here.
   */
  public void setView(int firstVisible, int visibleCount, int third) {
    this.firstVisible = firstVisible;
    this.visibleCount = visibleCount;
  }

  /**
   * Moves the cursor with up and down, wrapping at the ends and keeping it inside the window.
   * Returns whether it moved.
   */
  public boolean selectionChanged() {
    if (count == 0) {
      return false;
    }
    if (GameCanvas.isKeyPressed(260)) {
      if (selectedIndex > 0) {
        selectedIndex--;
        if (selectedIndex < firstVisible) {
          firstVisible = selectedIndex;
        }
      } else {
        selectedIndex = count - 1;
        // Wrapping to the end shows the last page: with 10 stacks and 4 rows shown, the first row
        // shown is 6.
        firstVisible = Math.max(0, count - visibleCount);
      }
    } else if (GameCanvas.isKeyPressed(2056)) {
      if (selectedIndex < count - 1) {
        selectedIndex++;
        if (selectedIndex > firstVisible + visibleCount - 1) {
          // Stepping past the window scrolls it by one row.
          firstVisible++;
        }
      } else {
        selectedIndex = 0;
        firstVisible = 0;
      }
    } else {
      return false;
    }
    // The description marquee starts again for the new selection.
    GameCanvas.marqueeX = GameCanvas.marqueeStartX;
    return true;
  }

  private boolean addOne(Item stack) {
    if (stack.quantity >= MAX_QUANTITY) {
      return false;
    }
    stack.quantity++;
    return true;
  }

  private void append(Item item) {
    if (count == items.length) {
      grow();
    }
    items[count++] = item;
  }

  private void grow() {
    // The capacity doubles, for example from 8 to 16, so appends rarely copy.
    Item[] larger = new Item[items.length * 2];
    System.arraycopy(items, 0, larger, 0, items.length);
    items = larger;
  }
}
