/*
 * Keeps at most a fixed number of elements in a LinkedList, evicting from the opposite end when an
 * offer at either end finds it full, and serves it through both the Deque and List interfaces.
 * Positional reads go through an index cache that lazily copies elements into a front list counted
 * from the head and a back list counted from the tail, so repeated get calls need not walk the
 * linked list. Each mutation resets or trims whichever cached side has indices it shifts.
 * Positional insertion through add(int, E) or addAll(int, Collection) is not supported.
 */
package com.ralreza.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;

/**
 * A LinkedList-like data structure with a limited capacity on the amount of
 * entries allowed in the list.  The capacity is given at construction time;
 * a deque of capacity 0 accepts no elements.
 * Capacities greater than 0 start to drop elements from the opposite side
 * when a new element is added should the amount of elements reach the
 * specified capacity. 
 */
public final class BoundedDeque<E> implements Deque<E>, List<E> {
    /**
     * Fixed at construction; with 0 every offer returns false and every add throws
     * IllegalStateException.
     */
    private final int capacity;
    /**
     * Backing storage; its order is the deque order, with index 0 at the head.
     */
    private final LinkedList<E> items;
    /**
     * Positional copies of items, filled on demand; they stay correct only because the mutating
     * methods below reset or trim them.
     */
    private final IndexCache cache = new IndexCache();

    /**
     * Constructs a new bounded deque with a given maximum capacity.
     * 
     * @param capacity must be >= 0
     */
    public BoundedDeque(final int capacity) {
        if (capacity < 0) {
            throw new IllegalArgumentException(
                    "capacity cannot be less than 0");
        }
        this.capacity = capacity;
        items = new LinkedList<E>();
    }

    /**
     * Constructs a new deque with a given capacity and gives it all the
     * elements from the given collection.  The collection is
     * added to the deque starting from the front of the given collection's
     * iterator.
     * 
     * @param capacity maximum size the deque can be
     * @param collection the collection of elements to populate the deque with
     */
    public BoundedDeque(final int capacity,
                        final Collection<? extends E> collection) {
        this(capacity);
        // Elements are offered one by one at the tail, so a collection larger than capacity leaves
        // only its last elements; e.g. capacity 2 with [a, b, c] keeps [b, c].
        addAll(collection);
    }

    /**
     * @return the maximum amount of elements the deque can contain
     */
    public final int getCapacity() {
        return capacity;
    }

    public final boolean isEmpty() {
        return items.isEmpty();
    }

    public final Object[] toArray() {
        return items.toArray();
    }

    @SuppressWarnings("hiding")
    public final <E> E[] toArray(final E[] array) {
        return items.toArray(array);
    }

    public final boolean containsAll(final Collection<?> c) {
        return items.containsAll(c);
    }

    public final boolean addAll(final Collection<? extends E> collection) {
        // True if any element was accepted, so false only for capacity 0 or an empty collection.
        boolean ret = false;
        for (final Object object : collection) {
            @SuppressWarnings("unchecked")
            final E element = (E) object;
            ret |= offerLast(element);
        }
        return ret;
    }

    
    public final boolean removeAll(final Collection<?> collection) {
        boolean ret = false;
        for (final Object object : collection) {
            boolean removed = false;
            // Repeats until no occurrence remains, so every duplicate of a value is removed, not
            // just the first.
            do {
                removed = removeFirstOccurrence(object);
                ret |= removed;
            } while (removed);
        }
        return ret;
    }

    
    public final boolean retainAll(Collection<?> c) {
        // The set holds each unwanted value once; removeAll then deletes all its occurrences from
        // the deque.
        final Set<E> c2remove = new LinkedHashSet<E>(items);
        c2remove.removeAll(c);
        return removeAll(c2remove);
    }

    
    public final void clear() {
        items.clear();
        // Both cached sides refer to elements that are gone.
        cache.resetFront();
        cache.resetBack();
    }

    
    public final void addFirst(final E element) {
        if (!offerFirst(element)) {
            throw new IllegalStateException("failed to add element");
        }
    }

    
    public final void addLast(final E element) {
        if (!offerLast(element)) {
            throw new IllegalStateException("failed to add element");
        }
    }

    
    public final boolean offerFirst(final E element) {
        boolean ret = false;
        // With capacity 0 nothing is stored and false is returned.
        if (capacity > 0) {
            if (items.size() == capacity) {
                // Evicts the tail to make room; removeLast also trims the front cache to the
                // smaller size.
                removeLast();
            }
            ret = items.offerFirst(element);
            if (ret) {
                // Prepending moves every element one index further from the head, so the front
                // cache is discarded; positions counted from the tail are unchanged.
                cache.resetFront();
            }
        }
        return ret;
    }

    
    public final boolean offerLast(final E element) {
        boolean ret = false;
        if (capacity > 0) {
            if (items.size() == capacity) {
                // Evicts the head to make room; removeFirst also trims the back cache to the
                // smaller size.
                removeFirst();
            }
            ret = items.offerLast(element);
            if (ret) {
                // Appending shifts positions counted from the tail; front indices stay valid.
                cache.resetBack();
            }
        }
        return ret;
    }

    
    public final E removeFirst() {
        // The LinkedList throws NoSuchElementException when empty; pollFirst checks isEmpty first
        // to return null instead.
        final E element = items.removeFirst();
        // Every front index moves down by one, so the front cache is dropped; back entries keep
        // their positions, but the one at the new size held the removed head and is cut, e.g.
        // going from 5 to 4 elements drops back entry 4.
        cache.resetFront();
        cache.trimBack();
        return element;
    }

    
    public final E removeLast() {
        final E element = items.removeLast();
        // Mirror of removeFirst: back indices all shift, and any front entry at or past the new
        // size held the removed tail.
        cache.resetBack();
        cache.trimFront();
        return element;
    }

    
    public final E pollFirst() {
        return isEmpty() ? null : removeFirst();
    }

    
    public final E pollLast() {
        return isEmpty() ? null : removeLast();
    }

    
    public final E getFirst() {
        return items.getFirst();
    }

    
    public final E getLast() {
        return items.getLast();
    }

    
    public final E peekFirst() {
        return items.peekFirst();
    }

    
    public final E peekLast() {
        return items.peekLast();
    }

    
    public final boolean removeFirstOccurrence(final Object o) {
        final int index = items.indexOf(o);
        if (index >= 0) {
            // Goes through remove(int) so the caches are trimmed around that position.
            remove(index);
        }
        return index >= 0;
    }

    
    public final boolean removeLastOccurrence(final Object o) {
        final int index = items.lastIndexOf(o);
        if (index >= 0) {
            remove(index);
        }
        return index >= 0;
    }

    public final boolean add(final E element) {
        addLast(element);
        return true;
    }

    
    public final boolean offer(final E element) {
        return offerLast(element);
    }

    
    public final E remove() {
        return removeFirst();
    }

    
    public final E poll() {
        return pollFirst();
    }

    
    public final E element() {
        return getFirst();
    }

    
    public final E peek() {
        return peekFirst();
    }

    
    public final void push(final E element) {
        addFirst(element);
    }

    
    public final E pop() {
        return removeFirst();
    }

    
    public final boolean remove(final Object o) {
        return removeFirstOccurrence(o);
    }

    public final boolean contains(final Object o) {
        return items.contains(o);
    }

    
    public final int size() {
        return items.size();
    }

    
    public final Iterator<E> iterator() {
        // Wrapped so that a removal through the iterator resets both caches.
        return new CacheResettingIterator(items.iterator());
    }

    
    public final Iterator<E> descendingIterator() {
        return new CacheResettingIterator(items.descendingIterator());
    }

    
    public final boolean addAll(@SuppressWarnings("unused")
    final int index, @SuppressWarnings("unused")
    final Collection<? extends E> c) {
        throw new UnsupportedOperationException();
    }

    
    public final E get(final int index) {
        // Served from the index cache, which checks bounds and may walk the list to fill one side.
        return cache.getCached(index);
    }

    
    public final E set(final int index, final E element) {
        // The list is written first, so a bad index throws before the caches are touched; a cached
        // copy of this position on either side is overwritten in place.
        E ret = items.set(index, element);
        cache.updateCaches(index, element);
        return ret;
    }

    
    public final void add(@SuppressWarnings("unused")
    final int index, @SuppressWarnings("unused")
    final E element) {
        throw new UnsupportedOperationException();
    }

    
    public final E remove(final int index) {
        // Computed before the removal because reverseIndex reads the current size; e.g. 5
        // elements, index 1 gives 3.
        final int reverseIndex = reverseIndex(index);
        final E element = items.remove(index);
        // Front entries below index and back entries below reverseIndex still hold the same
        // elements, so only the rest are cut; removing index 1 of 5 keeps front entry 0 and back
        // entries 0 to 2.
        cache.trimFront(index);
        cache.trimBack(reverseIndex);
        return element;
    }

    
    public final int indexOf(final Object o) {
        return items.indexOf(o);
    }

    
    public final int lastIndexOf(final Object o) {
        return items.lastIndexOf(o);
    }

    
    public final ListIterator<E> listIterator() {
        return new CacheResettingListIterator(items.listIterator());
    }

    
    public final ListIterator<E> listIterator(final int index) {
        return new CacheResettingListIterator(items.listIterator(index));
    }

    
    public final List<E> subList(final int fromIndex, final int toIndex) {
        final int size = size();
        if (fromIndex < 0 || toIndex > size) {
            throw new IndexOutOfBoundsException("fromIndex: " + fromIndex
                    + ", toIndex: " + toIndex + ", Size: " + size);
        }

        if (fromIndex > toIndex) {
            throw new IllegalArgumentException("fromIndex > toIndex,"
                    + " fromIndex: " + fromIndex + ", toIndex: " + toIndex);
        }

        // Returns an unmodifiable copy rather than a view, so later changes to the deque do not
        // show in it.
        final List<E> list = new ArrayList<E>(toIndex - fromIndex);
        for (int i = fromIndex; i < toIndex; i++) {
            // Filled through get, which also fills the index cache.
            list.add(get(i));
        }

        return Collections.unmodifiableList(list);
    }

    
    public final int hashCode() {
        return DeepObjects.hashObject(items);
    }

    
    public final boolean equals(final Object o) {
        boolean equals = false;
        // Only List instances can compare equal; any other object gives false.
        if (o instanceof List<?>) {
            equals = DeepObjects.deepEquals((List<?>) o, items);
        }
        return equals;
    }

    
    public final String toString() {
        return items.toString();
    }

    // converts from a front index to a back index
    private final int reverseIndex(final int index) {
        // Gives the same element's position counted from the tail, e.g. 5 elements, index 0 gives
        // 4.
        return size() - index - 1;
    }

    /**
     * An iterator over items whose changes reset the index cache.
     */
    private class CacheResettingIterator implements Iterator<E> {
        private final Iterator<E> iter;

        public CacheResettingIterator(final Iterator<E> iter) {
            this.iter = iter;
        }

        public final boolean hasNext() {
            return iter.hasNext();
        }

        public final E next() {
            return iter.next();
        }

        public final void remove() {
            // A removal can shift positions on both sides, so both caches are discarded.
            iter.remove();
            cache.resetFront();
            cache.resetBack();
        }
    }

    /**
     * Adds the list-iterator operations over the same wrapped iterator; set and add reset both
     * caches, as remove does.
     */
    private final class CacheResettingListIterator extends CacheResettingIterator
            implements ListIterator<E> {
        private final ListIterator<E> listIter;

        public CacheResettingListIterator(final ListIterator<E> listIter) {
            super(listIter);
            this.listIter = listIter;
        }

        public final boolean hasPrevious() {
            return listIter.hasPrevious();
        }

        public final E previous() {
            return listIter.previous();
        }

        public final int nextIndex() {
            return listIter.nextIndex();
        }

        public final int previousIndex() {
            return listIter.previousIndex();
        }

        public final void set(final E element) {
            listIter.set(element);
            cache.resetFront();
            cache.resetBack();
        }

        public final void add(final E element) {
            // Inserting here evicts nothing, so a full deque refuses it as addLast refuses at
            // capacity 0.
            if (items.size() >= capacity) {
                throw new IllegalStateException("failed to add element");
            }
            listIter.add(element);
            cache.resetFront();
            cache.resetBack();
        }
    }

    /**
     * frontCache entry i is the element at index i, and backCache entry r is the element at size -
     * r - 1; each is a prefix with no gaps, grown only at its end.
     */
    private final class IndexCache {
        private ArrayList<E> frontCache = new ArrayList<E>();
        private ArrayList<E> backCache = new ArrayList<E>();

        public IndexCache() {
            // do nothing
        }

        public final void updateCaches(final int index, final E element) {
            // Only positions already cached are written, which keeps each list a prefix without
            // gaps.
            if (index < frontCache.size()) {
                frontCache.set(index, element);
            }
            final int reversedIndex = reverseIndex(index);
            if (reversedIndex < backCache.size()) {
                backCache.set(reversedIndex, element);
            }

        }

        public final E getCached(final int index) {
            E ret;
            final int size = items.size();
            // Checked against items because the cached lists may be shorter than the deque.
            if (index < 0 || index >= size) {
                throw new IndexOutOfBoundsException("Index: " + index
                        + ", Size: " + size);
            }
            final int frontSize = frontCache.size();
            if (index < frontSize) {
                ret = frontCache.get(index);
            } else {
                final int reversedIndex = reverseIndex(index);
                final int backSize = backCache.size();
                if (reversedIndex < backSize) {
                    ret = backCache.get(reversedIndex);
                } else {
                    // missing both, get from front or back?
                    final int frontMissing = index - frontSize + 1;
                    final int backMissing = reversedIndex - backSize + 1;
                    if (frontMissing < backMissing) {
                        // populate front cache
                        int i = 0;
                        // The walk starts right after the last cached front element, so the prefix
                        // stays without gaps.
                        final ListIterator<E> iter = items
                                .listIterator(frontSize);
                        while (i < frontMissing) {
                            E element = iter.next();
                            frontCache.add(element);
                            i++;
                        }

                        ret = frontCache.get(index);
                    } else {
                        // populate back cache
                        int i = 0;
                        // The walk starts just after the first element the back cache lacks and
                        // moves backwards with previous, appending elements from the tail side
                        // toward the head.
                        final ListIterator<E> iter = items
                                .listIterator(size - backSize);
                        while (i < backMissing) {
                            E element = iter.previous();
                            backCache.add(element);
                            i++;
                        }
                        ret = backCache.get(reversedIndex);
                    }
                }
            }
            return ret;
        }

        public final void resetBack() {
            // A new list is allocated only when something was cached, so resetting an empty cache
            // costs nothing.
            if (!backCache.isEmpty()) {
                backCache = new ArrayList<E>(items.size());
            }
        }

        public final void resetFront() {
            if (!frontCache.isEmpty()) {
                frontCache = new ArrayList<E>(items.size());
            }
        }

        public final void trimFront() {
            // Cuts the front cache to the current size, dropping entries past the end after a tail
            // removal.
            trimFront(items.size());
        }

        public final void trimFront(final int toSize) {
            truncate(frontCache, toSize);
        }

        public final void trimBack() {
            trimBack(items.size());
        }

        public final void trimBack(final int toSize) {
            truncate(backCache, toSize);
        }

        private final void truncate(final ArrayList<E> array, 
                                    final int toSize) {
            // Removes from the end so no ArrayList element has to move; a toSize at or above the
            // size removes nothing.
            for (int i = array.size() - 1; i >= toSize; i--) {
                array.remove(i);
            }
        }
    }
}
