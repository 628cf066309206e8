package com.ralreza.util;

import com.ralreza.server.ValidationException;

import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;

/**
 * Provides methods for scanning for classes at runtime.
 *
 * The class resources of the classpath root found for a class loader are filtered by name,
 * loaded without being initialized, filtered by class, and passed to a handler.
 * Failures are reported to the handler.
 */
public final class ClassScanner2 {

  // can't instantiate helper class
  private ClassScanner2() {
  }

  public static final <T> void scan(ResultHandler<T> handler,
                                    Predicate<String> namePredicate,
                                    final Predicate<? super Class<? extends T>> classPredicate) {
    scan(handler, namePredicate, classPredicate, null);
  }

  public static final <T> void scan(ResultHandler<T> handler,
                                    Predicate<String> namePredicate,
                                    final Predicate<? super Class<? extends T>> classPredicate,
                                    ClassLoader parent) {
    // Null from the three-argument overload is passed straight to findFirstJar.
    final ClassLoader resourceListing = parent;

    final ClasspathRoot root = ClassScanner.findFirstJar(resourceListing);
    // A missing root ends in NullPointerException before any class is loaded. Only ".class"
    // resources that also pass namePredicate are kept.
    final List<String> classes = Objects.requireNonNull(root).listClassNames(((Predicate<String>) ((String test) -> test.endsWith(".class"))).and(namePredicate));
    final ClassLoader scratchClassLoader = root.getLoader();

    classes.stream()
      .map(ResourceConverter.CLASS::convert)
      .<Class<? extends T>>map((className) -> {
          try {
            // false keeps static initializers from running during the scan, so loading has no side
            // effects beyond linking.
            // The class is only known to be a T once classPredicate has accepted it.
            @SuppressWarnings("unchecked")
            final Class<? extends T> loaded = (Class<? extends T>) Class.forName(className, false, scratchClassLoader);
            return loaded;
          } catch (Exception e) {
            // Reported failures map to null, which the filter below drops, so one bad class does
            // not end the scan.
            handler.handleException(e, root, className);
          } catch (InternalError ie) {
            // Only this exact headless-display message is skipped silently. Any other
            // InternalError is reported.
            if ("Can't connect to X11 window server using ':0.0' as the value of the DISPLAY variable.".equals(ie.getMessage())) {
              // The X display is not there, skip the class
              System.err.println("No X display, skipping class: " + className);
            } else {
              handler.handleException(new RuntimeException(ie), root, className);
            }
          } catch (Error e) {
            // internal errors, etc
            handler.handleException(new RuntimeException(e), root, className);
            System.err.println("Can't instantiate: " + className + ": " + e);
          }
          return null;
        }
      ).filter(Objects::nonNull).filter(classPredicate).forEach((clazz) -> {
          try {
            handler.handle(root, clazz);
          } catch (ValidationException ve) {
            handler.handleException(ve, root, Objects.requireNonNull(clazz).getName());
          }
        }
      );
  }
}
