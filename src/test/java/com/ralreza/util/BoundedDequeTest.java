/*
 * Checks that BoundedDeque stays consistent when it is changed through its iterators. A removal
 * must show in get and subList, and an add through a list iterator on a full deque must leave the
 * contents unchanged.
 */
package com.ralreza.util;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Iterator;

import org.junit.Test;

public class BoundedDequeTest {

  @Test
  public void getAfterRemovingThroughTheIteratorSeesTheRemainingElements() {
    BoundedDeque<String> deque = new BoundedDeque<String>(5, Arrays.asList("a", "b", "c"));
    assertEquals("a", deque.get(0));
    Iterator<String> iter = deque.iterator();
    iter.next();
    iter.remove();
    assertEquals("b", deque.get(0));
    assertEquals(Arrays.asList("b", "c"), deque.subList(0, 2));
  }

  @Test
  public void addingThroughTheListIteratorKeepsTheCapacity() {
    BoundedDeque<String> deque = new BoundedDeque<String>(2, Arrays.asList("a", "b"));
    try {
      deque.listIterator().add("x");
    } catch (IllegalStateException full) {
      // refused, as addFirst and addLast refuse what they cannot store
    }
    // Whether or not the add threw, the two original elements must remain, in their original
    // order.
    assertEquals(Arrays.asList("a", "b"), deque.subList(0, deque.size()));
  }
}
