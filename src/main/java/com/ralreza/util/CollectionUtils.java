/*
 * Offers static helpers for collections: containment checks, unmodifiable set and list builders,
 * conversion between Iterator and Enumeration, and lazy concatenation of iterators or
 * enumerations. Every concatenation entry point ends in ConcatIterator, which keeps a current
 * inner iterator and pulls the next one from the outer iterator only when the current one runs
 * dry. The enumeration variants wrap each enumeration with asIterator, concatenate, then wrap the
 * result with asEnumeration.
 */
package com.ralreza.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * This class contains static utility methods that operate on or return Collections.
 */
public final class CollectionUtils
{
	// ========================================= INNER CLASSES =========================================

	private static final class ConcatIterator<T> implements Iterator<T>
	{
		// ========================= IMPLEMENTATION FIELDS =========================

		private Iterator<T> current, last;
		/**
		 * Outer iterator of sources. It is read lazily, one inner iterator at a time, as each runs
		 * dry.
		 */
		private final Iterator<Iterator<T>> sources;

		// ========================= IMPLEMENTATION CONSTRUCTORS =========================

		public ConcatIterator(Iterator<Iterator<T>> iter)
		{
			// The constructor already pulls the first inner iterator, so the outer iterator has
			// advanced once before the first hasNext.
			sources = iter;
			// An empty outer iterator leaves an empty current rather than null, so hasNext simply
			// returns false.
			current = iter.hasNext() ? iter.next() : Collections.<T> emptyIterator();
		}

		// ========================= IMPLEMENTATION METHODS =========================

		@Override
		public final boolean hasNext()
		{
			// Skips any number of exhausted or empty sources. The result is false only when every
			// remaining source is empty.
			advance();
			// For sources [a], [] and [b, c], once a is returned this skips the empty source and
			// returns true for b.
			return current.hasNext();
		}

		/**
		 * When every source is empty, current is the last exhausted iterator and its next throws.
		 */
		@Override
		public final T next()
		{
			advance();
			// Remembers the iterator that produced this element. A later hasNext may already have
			// moved current to the next source, and remove must act on the producing one.
			last = current;
			return current.next();
		}

		/**
		 * A source that cannot remove throws its own exception here, e.g. the
		 * UnsupportedOperationException of an asIterator view.
		 */
		@Override
		public final void remove()
		{
			// Before the first next, last is null and this throws NullPointerException.
			last.remove();
		}

		/**
		 * Stops at the first source with elements left, or leaves current on the last exhausted
		 * source when the outer iterator ends; a null inner iterator throws NullPointerException
		 * here.
		 */
		private final void advance()
		{
			while (!current.hasNext() && sources.hasNext())
				current = sources.next();
		}
	}

	// ========================================= METHODS =========================================

	private CollectionUtils()
	{
	}

	/**
	 * Preforms a <b>case-sensitive</b> check as to whether the supplied collection contains all elements of the second collection.
	 *
	 * @param collection
	 *            The collection that should contain all elements of the second.
	 * @param shouldBeContained
	 *            The collection that should be contained by the first.
	 * @return True if the first collection contains all of the elements of the second.
	 */
	public static final <T> boolean containsAll(final Collection<T> collection, final Collection<? extends T> shouldBeContained)
	{
		// Takes one contains call per element of shouldBeContained, so its cost depends on the
		// lookup speed of collection.
		boolean result = true;
		// An empty shouldBeContained gives true. The scan stops at the first missing element, and
		// equality follows collection.contains.
		for (T t : shouldBeContained)
			if (!collection.contains(t))
			{
				result = false;
				break;
			}
		return result;
	}

	/**
	 * Preforms a <b>case-sensitive</b> check as to whether the first supplied collection intersects the second supplied collection.
	 *
	 * @param collection1
	 *            The first collection.
	 * @param collection2
	 *            The second collection.
	 * @return True if any of the elements of collection2 are contained in collection1.
	 */
	public static final <T> boolean containsAny(final Collection<T> collection1, final Collection<? extends T> collection2)
	{
		// E.g. containsAny([a, b], [c, b]) misses c, finds b and returns true.
		boolean result = false;
		// An empty collection2 gives false. The scan stops at the first hit.
		for (T t : collection2)
			if (collection1.contains(t))
			{
				result = true;
				break;
			}
		return result;
	}

	/**
	 * Preforms a <b>case-sensitive</b> check as to whether the first supplied collection does not intersect the second supplied collection.
	 *
	 * @param collection1
	 *            The first collection.
	 * @param collection2
	 *            The second collection.
	 * @return True if none of the elements of collection2 are contained in collection1.
	 */
	public static final <T> boolean containsNone(final Collection<T> collection1, final Collection<? extends T> collection2)
	{
		// Always the opposite of containsAny for the same arguments.
		boolean result = true;
		// An empty collection2 gives true. The scan stops at the first shared element.
		for (T t : collection2)
			if (collection1.contains(t))
			{
				result = false;
				break;
			}
		return result;
	}

	/**
	 * Generates an immutable {@link Set} (specifically a LinkedHashSet) containing the supplied elements in their supplied order.
	 *
	 * @param elements
	 *            The elements to be contained by the set.
	 * @return An immutable set containing the supplied elements.
	 * @throws NullPointerException
	 *             If the supplied array is null.
	 */
	@SafeVarargs
	public static final <T> Set<T> setOf(T... elements)
	{
		// Duplicates collapse and keep the position of their first occurrence, e.g. setOf("a",
		// "b", "a") iterates as a, b. The set is a fresh copy, so later writes to the array do not
		// show through.
		return Collections.unmodifiableSet(new LinkedHashSet<T>(Arrays.asList(elements)));
	}

	/**
	 * Generates an immutable {@link List} containing the supplied elements in their supplied order.
	 *
	 * @param elements
	 *            The elements to be contained by the list.
	 * @return An immutable list containing the supplied elements.
	 * @throws NullPointerException
	 *             If the supplied array is null.
	 */
	@SafeVarargs
	public static final <T> List<T> listOf(T... elements)
	{
		// Arrays.asList is backed by the array, so writes to the caller's array after this call
		// show through the returned list.
		return Collections.unmodifiableList(Arrays.asList(elements));
	}

	/**
	 * Returns an iterator that concatenates all sources into a single stream of element. In other words, returns an iterator that all elements of the first iterator
	 * ({@code sources [0]}), followed by the elements of the second, and so on.
	 *
	 * @param sources
	 *            The source iterators.
	 * @return an iterator containing concatenated content of the sources.
	 * @throws NullPointerException
	 *             if either {@code sources == null}.
	 */
	@SafeVarargs
	public final static <T> Iterator<T> concatIterators(final Iterator<T>... sources)
	{
		// Sources are read in argument order. An empty argument list gives an empty iterator.
		return concatIterable(Arrays.asList(sources));
	}

	/**
	 * Returns an iterator that concatenates all iterators of {@code sources} into a single stream of elements. In other words, returns an iterator that contains all
	 * elements of the first element of {@code sources} ({@code sources.iterator().next()}), followed by the elements of the second element, and so on.
	 *
	 * @param sources
	 *            The iterable of iterators.
	 * @return an iterator containing concatenated content of the first iterator followed by the contents of the subsequent iterators in {@code sources}.
	 * @throws NullPointerException
	 *             if either {@code sources == null}.
	 */
	public final static <T> Iterator<T> concatIterable(final Iterable<Iterator<T>> sources)
	{
		// The iterable is asked for its iterator once, at this call.
		return concatIterator(sources.iterator());
	}

	/**
	 * Returns an iterator that contains all elements of the first iterator ({@code sources.next()}), followed by the elements of the second, and so on.
	 *
	 * @param sources
	 *            The iterator of iterators.
	 * @return an iterator containing concatenated content of the iterators returned by {@code sources}.
	 * @throws NullPointerException
	 *             if either {@code sources == null}.
	 */
	public final static <T> Iterator<T> concatIterator(final Iterator<Iterator<T>> sources)
	{
		return new ConcatIterator<T>(sources);
	}

	/**
	 * Returns an enumeration that concatenates all sources into a single stream of element. In other words, returns an iterator that all elements of the first
	 * enumeration ({@code sources [0]}), followed by the elements of the second, and so on.
	 *
	 * @param sources
	 *            The source iterators.
	 * @return an enumeration containing concatenated content of the sources.
	 * @throws NullPointerException
	 *             if either {@code sources == null}.
	 */
	@SafeVarargs
	public final static <T> Enumeration<T> concatEnumerations(final Enumeration<T>... sources)
	{
		// Arrays.asList views the varargs array without copying it.
		return concatEnumerationIterable(Arrays.asList(sources));
	}

	/**
	 * Returns an enumeration that concatenates all enumerations of {@code sources} into a single stream of elements. In other words, returns an enumeration that
	 * contains all elements of the first enumeration in {@code sources}, followed by the elements of the second element, and so on.
	 *
	 * @param sources
	 *            The iterable of enumerations.
	 * @return an enumeration containing concatenated content of the first enumeration followed by the contents of the subsequent enumerations in {@code sources}.
	 * @throws NullPointerException
	 *             if either {@code sources == null}.
	 */
	public final static <T> Enumeration<T> concatEnumerationIterable(final Iterable<Enumeration<T>> sources)
	{
		// Only the wrappers are built up front. Elements are still read lazily, one enumeration
		// after another.
		final List<Iterator<T>> iters = new ArrayList<Iterator<T>>();
		// A null enumeration is wrapped without complaint and throws NullPointerException only
		// when the concatenation first reaches it.
		for (final Enumeration<T> en : sources)
			iters.add(asIterator(en));

		// Enumeration has no remove, so the concatenation is read-only.
		return asEnumeration(concatIterable(iters));
	}

	/**
	 * Returns an enumeration view of the given iterator. The returned enumeration's {@link Enumeration#hasMoreElements()} and {@link Enumeration#nextElement()}
	 * methods directly proxy the supplied Iterator.
	 *
	 * @param iterator
	 *            The iterator from which to create an enumeration view.
	 * @return an enumeration view of the given iterator.
	 */
	public static final <T> Enumeration<T> asEnumeration(final Iterator<T> iterator)
	{
		// Reads the same iterator the caller holds, so advancing either one advances both.
		return new Enumeration<T>()
		{
			@Override
			public final boolean hasMoreElements()
			{
				return iterator.hasNext();
			}

			@Override
			public final T nextElement()
			{
				return iterator.next();
			}
		};
	}

	/**
	 * Returns an iterator view of the given enumeration. The returned iterator's {@link Iterator#hasNext()} and {@link Iterator#next()} methods directly proxy
	 * the supplied Enumeration. Calling {@link Iterator#remove()} always throws an {@link UnsupportedOperationException}.
	 *
	 * @param enumeration
	 *            The enumeration from which to create an iterator view.
	 * @return an iterator view of the given enumeration.
	 */
	public static final <T> Iterator<T> asIterator(final Enumeration<T> enumeration)
	{
		// Both methods forward to the enumeration, which the caller may still advance directly.
		return new Iterator<T>()
		{
			@Override
			public final boolean hasNext()
			{
				return enumeration.hasMoreElements();
			}

			@Override
			public final T next()
			{
				return enumeration.nextElement();
			}

			@Override
			public final void remove()
			{
				// Enumeration cannot remove elements, so the view cannot either.
				throw new UnsupportedOperationException("remove() not supported in this iterator");
			}
		};
	}

	/**
	 * Converts the supplied collection of Double objects to an array of double primitives.
	 * 
	 * @param collection
	 *            A collection of Double objects to be converted.
	 * @return An array of primitive values that match the values in the source collection.
	 * @throws NullPointerException
	 *             if the supplied collection is null.
	 */
	public static final double[] toPrimitiveArray(final Collection<Double> collection)
	{
		// Sized from the collection before iterating. A null element throws NullPointerException
		// when it is unboxed.
		final double[] result = new double[collection.size()];

		int i = 0;
		// A collection that grows while being read overflows the array with
		// ArrayIndexOutOfBoundsException.
		for (final Double d : collection)
			result[i++] = d;

		return result;
	}

	/**
	 * Null and empty collections are treated alike.
	 */
	public static final <T> boolean isNullOrEmpty(final Collection<T> collection)
	{
		// size() < 1 is the same test as isEmpty().
		return collection == null || collection.size() < 1;
	}

	/**
	 * Given a class and a string containing a comma-separated sequence of names of members of the enumeration class, finds those enum values and returns them as a
	 * set. If the string contains duplicates, they are ignored and the set is guaranteed to contain no duplicates.
	 * 
	 * @param enumClass
	 *            The enumeration class in which to find enum value specifiers.
	 * @param uncleanedValues
	 *            The names of enum constants, separated by commas.
	 * @return A set containing the parsed values, deduplicated.
	 * @throws IllegalArgumentException
	 *             if any of the values specified in the string do not occur in the enum class.
	 */
	public static final <T extends Enum<T>> EnumSet<T> parseEnumSet(final Class<T> enumClass, final String uncleanedValues)
	{
		// The input is split by StringUtils.splitWithEscape, and each resulting piece must be an
		// exact constant name.
		final String[] values = StringUtils.splitWithEscape(uncleanedValues, ",", false, '\\', new char[0], false, true, true);
		// EnumSet iterates in the enum's declaration order, not in the order of the input string,
		// and repeated names collapse.
		final EnumSet<T> result = EnumSet.noneOf(enumClass);
		// Enum.valueOf matches names exactly and case-sensitively, and throws
		// IllegalArgumentException for an unknown name.
		for (final String val : values)
			result.add(Enum.valueOf(enumClass, val));
		// E.g. with TimeUnit and pieces DAYS and SECONDS the set iterates SECONDS, DAYS; an empty
		// piece makes valueOf throw IllegalArgumentException.
		return result;
	}
}
