package com.ralreza.util;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.function.Predicate;

/**
 * Utilities that deal with Java annotations.
 */
public final class AnnotationUtils
{
	// ========================================= METHODS =========================================

	/**
	 * Not instantiable.
	 */
	private AnnotationUtils()
	{
	}

	/**
	 * Convert an iterable of annotations to a set of the associated annotation types.
	 * <p>
	 * If there are multiple annotations in the supplied iterable that have the same type the there will only be one instance of that type in the returned set.
	 *
	 * @param annotations
	 *            Annotations to use to extract annotation types.
	 * @return A set containing unique annotation types extracted from the supplied iterator.
	 */
	public static final Set<Class<? extends Annotation>> annotationTypesOf(final Iterable<? extends Annotation> annotations)
	{
		// Duplicate types collapse, and the set keeps first-seen order.
		final Set<Class<? extends Annotation>> annotationTypes = new LinkedHashSet<Class<? extends Annotation>>();

		for (final Annotation a : annotations)
			annotationTypes.add(a.annotationType());

		return annotationTypes;
	}

	public static final Set<Class<? extends Annotation>> annotationTypesOf(final Annotation[] annotations)
	{
		return annotationTypesOf(Arrays.asList(annotations));
	}

	public final static Predicate<Class<?>> hasAnnotation(final Class<? extends Annotation> a)
	{
		// getAnnotation sees only annotations retained at runtime, including ones inherited from
		// superclasses.
		return c -> c.getAnnotation(a) != null;
	}

	public final static Predicate<Class<?>> hasAnnotatedMethod(final Class<? extends Annotation> a)
	{
		return c -> {
			final Predicate<Method> hasAnnotation = m -> m.getAnnotation(a) != null;

			// Only methods declared on the class itself are checked, private ones included.
			// Inherited methods are not.
			for (final Method m : c.getDeclaredMethods())
				if (hasAnnotation.test(m))
					return true;

		return false;
		};
	}

	public final static Predicate<Class<?>> hasAnnotationFromPackages(final Set<Package> pkgs)
	{
		return c -> {
			// Class-level annotations are the declared ones only, so inherited class annotations
			// are not seen.
			final Annotation[] annotations = c.getDeclaredAnnotations();
			// A package matches only when it is equal, so annotations from subpackages do not
			// count.
			final Predicate<Annotation> isAnnotationFromPackage = a -> pkgs.contains(a.annotationType().getPackage());

			for (final Annotation a : annotations)
				if (isAnnotationFromPackage.test(a))
					return true;

		// Also check each method to identify the presence of any annotation originating from these packages.
		for (final Method m : c.getDeclaredMethods())
		{
			final Annotation[] mannotations = m.getAnnotations();
			for (final Annotation a : mannotations)
				if (isAnnotationFromPackage.test(a))
					return true;
		}

		return false;
		};
	}
}
