package com.ralreza.util;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Provides some helpful methods for dealing with objects,
 * especially in classes that need to implement Clone, Equals, or HashCode.
 */
public final class DeepObjects {

  /**
   * Multiplier used by combine, the same one Arrays.hashCode uses.
   */
  private static final int HASH_PRIME = 31;

  private static final String CLONE_NAME = "clone";

  private static final Method CLONE_METHOD;

  static {
    try {
      // since clone is a protected method, we have to set it as accessible or we can't invoke it.
      CLONE_METHOD = Object.class.getDeclaredMethod(CLONE_NAME, (Class<?>[]) null);
      CLONE_METHOD.setAccessible(true);
    } catch (NoSuchMethodException nsme) {
      // Object always declares clone, so this only fires if reflection itself fails while the
      // class loads.
      throw new RuntimeException("Object.clone() not found!", nsme);
    }
  }

  // can't instantiate helper class
  private DeepObjects() {
  }

  /**
   * Clones a Cloneable object by invoking its public clone() method through reflection.
   */
  @SuppressWarnings("unchecked")
  public static final <T extends Cloneable> T cloneObject(final T cloneable) {
    try {
      // getMethod finds only public methods. A Cloneable that leaves clone protected therefore
      // ends in IllegalStateException wrapping NoSuchMethodException.
      return (T) cloneable.getClass().getMethod(CLONE_NAME, (Class<?>[]) null).invoke(cloneable, (Object[]) null);
    } catch (Exception e) {
      throw new IllegalStateException("Exception cloning Cloneable", e);
    }
  }

  /**
   * Replaces the values of all nonstatic, nonfinal, non-primitive fields of an object with clones of them,
   * if the value implements Cloneable and either no types are given, the value is an instance of one of
   * the given types, or doBothDepth is set and the value is an array.
   *
   * @param thisReference The object whose fields are cloned
   * @param types The types to match the field values against, or null to clone all Cloneable values.
   * @param doBothDepth True to clone all array values regardless of the given types.
   * @throws IllegalAccessException if a field can't be read or written
   * @throws InvocationTargetException if a clone fails
   */
  public static final void cloneFields(final Object thisReference,
                                       final Class<?>[] types,
                                       final boolean doBothDepth) throws IllegalAccessException, InvocationTargetException {
    // A null types array means every Cloneable value is cloned.
    final boolean doAll = types == null;
    final Field[] allFields = ClassScanner.allFields(thisReference.getClass());
    // make the fields accessible
    AccessibleObject.setAccessible(allFields, true);

    for (final Field field : allFields) {
      final int fieldMods = field.getModifiers();
      // Static fields are shared and left alone, final fields are never replaced, and primitives
      // hold nothing to clone.
      if (!Modifier.isStatic(fieldMods) && !Modifier.isFinal(fieldMods) && !field.getType().isPrimitive()) {
        final Object cloneableRaw = field.get(thisReference);
        // if not a cloneable or the class does not match, no clone
        if (cloneableRaw != null) {
          // depending on if it matches an item, clone it
          final Class<?> rawType = cloneableRaw.getClass();
          // Values that are not Cloneable keep the original reference.
          final boolean cloneableReference = (cloneableRaw instanceof Cloneable);
          if (cloneableReference) {
            boolean cloneItem = doAll;
            // Every array is Cloneable, so doBothDepth clones any array field whatever types says.
            if (!cloneItem && doBothDepth && rawType.isArray()) {
              cloneItem = true;
            }
            // When doAll is true this block is skipped, so types is only iterated when it is
            // non-null.
            if (!cloneItem) {
              // try and match
              cloneItem = false;
              for (final Class<?> match : types) {
                if (match.isInstance(cloneableRaw)) {
                  cloneItem = true;
                  break;
                }
              }
            }
            if (cloneItem) {
              // reflectively call clone method
              final Object clone = CLONE_METHOD.invoke(cloneableRaw, (Object[]) null);
              // A null clone leaves the original value in the field.
              if (clone != null) {
                field.set(thisReference, clone);
              }
            }
          }
        }
      }
    }
  }

  /**
   * Clones a List of Cloneables.
   *
   * @param <T> the element type, which implements Cloneable.
   * @param list The list to iterate through.
   * @return a new ArrayList holding a clone of each element of the old list; null elements stay null.
   */
  public static final <T extends Cloneable> List<T> cloneList(final List<T> list) {
    // The list must be non-null. Each element goes through cloneObject, so each needs a public
    // clone method.
    final List<T> copy = new ArrayList<T>(list.size());
    for (final T classCasted : list) {
      copy.add(classCasted == null ? null : DeepObjects.cloneObject(classCasted));
    }
    return copy;
  }

  /**
   * Clones a Set of Cloneables. In other words, given a set of items that implement Cloneable, this method creates a new set
   * in which each element is a clone of its corresponding element in the old set.
   *
   * @param <T> the element type, which implements Cloneable.
   * @param set The set to iterate through.
   * @return a new LinkedHashSet that is a deep copy of old set
   */
  @SuppressWarnings("unchecked")
  public static final <T extends Cloneable> Set<T> cloneSet(final Set<T> set) {
    // LinkedHashSet keeps the source order. If two clones compare equal, the copy holds fewer
    // elements than the source.
    final Set<T> copy = new LinkedHashSet<T>(set.size());
    for (final T classCasted : set) {
      copy.add(classCasted == null ? null : DeepObjects.cloneObject(classCasted));
    }
    return copy;
  }

  /**
   * Clones a map of Cloneables. This method creates a new map that contains the same keys as the old map,
   * and each value in the new map is a clone of its corresponding value in the old map.
   *
   * @param <K> The type of the keys in the map
   * @param <V> The type of the values in the map. This value must implement Cloneable.
   * @param map The map to iterate through.
   * @return a brand new map that is a deep copy of old map. This map will be a new LinkedHashMap, even if the original map is
   * something else.
   */
  @SuppressWarnings("unchecked")
  public static final <K, V extends Cloneable> Map<K, V> cloneMap(final Map<K, V> map) {
    // uses linked hash map to preserve order of iteration
    final Map<K, V> copy = new LinkedHashMap<K, V>(map.size());
    // Keys are copied by reference. Only the values are cloned.
    for (final Map.Entry<K, V> classRaw : map.entrySet()) {
      final K key = classRaw.getKey();
      final V classCasted = classRaw.getValue();
      @SuppressWarnings("cast")
      final V value = (classCasted == null) ? null : (V) DeepObjects.cloneObject(classCasted);
      copy.put(key, value);
    }
    return copy;
  }

  /**
   * An object equality check that compares arrays by their contents.
   *
   * @param <T> the first object class, that the second object may extend
   * @param <U> the second object class
   * @param first the first object
   * @param second the second object
   * @return true if both are the same reference, or both are non-null and equal;
   * arrays are equal if one array class is assignable from the other and their contents are equal.
   */
  public static final <T, U extends T> boolean deepEquals(final T first,
                                                          final U second) {
    // This also covers both arguments being null.
    if (first == second) {
      return true;
    }
    if (first != null && second != null) {
      final Class<?> firstType = first.getClass();
      // Only the first argument's type decides array handling. A non-array first with an array
      // second falls through to first.equals.
      if (firstType.isArray()) {
        final Class<?> secondType = second.getClass();
        // For example, a first Object[] with a second String[]. The cast below is valid because
        // second's class is a subtype.
        if (firstType.isAssignableFrom(secondType)) {
          if (first instanceof Object[]) {
            // Arrays.deepEquals also compares nested arrays by content.
            return Arrays.deepEquals((Object[]) first, (Object[]) second);
          }
          if (first instanceof boolean[]) {
            return Arrays.equals((boolean[]) first, (boolean[]) second);
          }
          if (first instanceof byte[]) {
            return Arrays.equals((byte[]) first, (byte[]) second);
          }
          if (first instanceof short[]) {
            return Arrays.equals((short[]) first, (short[]) second);
          }
          if (first instanceof char[]) {
            return Arrays.equals((char[]) first, (char[]) second);
          }
          if (first instanceof int[]) {
            return Arrays.equals((int[]) first, (int[]) second);
          }
          if (first instanceof long[]) {
            return Arrays.equals((long[]) first, (long[]) second);
          }
          if (first instanceof float[]) {
            return Arrays.equals((float[]) first, (float[]) second);
          }
          if (first instanceof double[]) {
            return Arrays.equals((double[]) first, (double[]) second);
          }
          return first.equals(second);
        }
        // This is the reverse case, for example a first String[] with a second Object[].
        if (secondType.isAssignableFrom(firstType)) {
          if (second instanceof Object[]) {
            return Arrays.deepEquals((Object[]) first, (Object[]) second);
          }
          if (second instanceof boolean[]) {
            return Arrays.equals((boolean[]) first, (boolean[]) second);
          }
          if (second instanceof byte[]) {
            return Arrays.equals((byte[]) first, (byte[]) second);
          }
          if (second instanceof short[]) {
            return Arrays.equals((short[]) first, (short[]) second);
          }
          if (second instanceof char[]) {
            return Arrays.equals((char[]) first, (char[]) second);
          }
          if (second instanceof int[]) {
            return Arrays.equals((int[]) first, (int[]) second);
          }
          if (second instanceof long[]) {
            return Arrays.equals((long[]) first, (long[]) second);
          }
          if (second instanceof float[]) {
            return Arrays.equals((float[]) first, (float[]) second);
          }
          if (second instanceof double[]) {
            return Arrays.equals((double[]) first, (double[]) second);
          }
          return first.equals(second);
        }
        // Arrays of unrelated types, such as int[] against long[], are unequal even when the
        // values match.
        return false;
      }
      // Non-arrays use first's own equals, so the result may not be symmetric if the two equals
      // methods disagree.
      return first.equals(second);
    }
    return false;
  }

  /**
   * A class equality check.
   *
   * @param class1 the first class
   * @param class2 the second class
   * @return true if both class references are identical or equal.
   */
  public static final boolean sameClass(final Class<?> class1,
                                        final Class<?> class2) {
    // Null-safe: two nulls are equal, and one null is not.
    return ((class1 == class2) || (class1 != null && class1.equals(class2)));
  }

  /**
   * A primitive equality check.
   *
   * @param boolean1 one boolean.
   * @param boolean2 another boolean
   * @return true if the two booleans are the equal, false otherwise
   */
  public static final boolean areEqual(final boolean boolean1,
                                       final boolean boolean2) {
    return boolean1 == boolean2;
  }

  /**
   * A primitive equality check.
   *
   * @param byte1 the first byte
   * @param byte2 the second byte
   * @return true if the two bytes are the same
   */
  public static final boolean areEqual(final byte byte1,
                                       final byte byte2) {
    return byte1 == byte2;
  }

  /**
   * A primitive equality check.
   *
   * @param char1 the first character
   * @param char2 character
   * @return true if the two characters are the same
   */
  public static final boolean areEqual(final char char1,
                                       final char char2) {
    return char1 == char2;
  }

  /**
   * A primitive equality check.
   *
   * @param short1 the first short
   * @param short2 the second short
   * @return true if the two shorts are the same
   */
  public static final boolean areEqual(final short short1, final short short2) {
    return short1 == short2;
  }

  /**
   * A primitive equality check.
   *
   * @param integer1 the first integer
   * @param integer2 the second integer
   * @return true if the two integers are the same
   */
  public static final boolean areEqual(final int integer1,
                                       final int integer2) {
    return integer1 == integer2;
  }

  /**
   * A primitive equality check.
   *
   * @param long1 the first long
   * @param long2 the second long
   * @return true if the two long integers are the same
   */
  public static final boolean areEqual(final long long1,
                                       final long long2) {
    return long1 == long2;
  }

  /**
   * A primitive equality check.
   *
   * @param float1 the first float primitive quantity
   * @param float2 the second float primitive quantity
   * @return true if the two floats are the same
   */
  public static final boolean areEqual(final float float1,
                                       final float float2) {
    // With ==, NaN never equals itself and 0.0f equals -0.0f, unlike Float.equals and the float[]
    // overload.
    return float1 == float2;
  }

  /**
   * A primitive equality check.
   *
   * @param double1 the first double primitive quantity
   * @param double2 the second double primitive quantity
   * @return true if the two doubles are the same
   */
  public static final boolean areEqual(final double double1,
                                       final double double2) {
    // Same as the float case: NaN is unequal to itself and 0.0 equals -0.0.
    return double1 == double2;
  }

  /**
   * An array equality check.
   *
   * @param <T> the first array's element class, that the second array's elements may extend
   * @param <U> the second array's element class
   * @param arrayT the first array
   * @param arrayU the second array
   * @return true if the two arrays are the same reference or deeply equal.
   */
  public static final <T, U extends T> boolean areEqual(final T[] arrayT,
                                                        final U[] arrayU) {
    // default shortcut
    if (arrayT == arrayU) {
      return true;
    }
    // one false?
    if (arrayT == null || arrayU == null) {
      // Past this check both arrays are non-null. Nested arrays are compared by content.
      return false;
    }
    // made it here,
    return Arrays.deepEquals(arrayT, arrayU);
  }

  /**
   * An array equality check.
   *
   * @param first the first array
   * @param second the second array
   * @return true if the two arrays are the same
   */
  public static final boolean areEqual(final boolean[] first, final boolean[] second) {
    // default shortcut
    if (first == second) {
      return true;
    }
    // one false?
    if (first == null || second == null) {
      return false;
    }
    // made it here,
    return Arrays.equals(first, second);
  }

  /**
   * An array equality check.
   *
   * @param first the first array
   * @param second the second array
   * @return true if the two arrays are the same
   */
  public static final boolean areEqual(final byte[] first, final byte[] second) {
    // default shortcut
    if (first == second) {
      return true;
    }
    // one false?
    if (first == null || second == null) {
      return false;
    }
    // made it here,
    return Arrays.equals(first, second);
  }

  /**
   * An array equality check.
   *
   * @param first the first array
   * @param second the second array
   * @return true if the two arrays are the same
   */
  public static final boolean areEqual(final short[] first, final short[] second) {
    // default shortcut
    if (first == second) {
      return true;
    }
    // one false?
    if (first == null || second == null) {
      return false;
    }
    // made it here,
    return Arrays.equals(first, second);
  }

  /**
   * An array equality check.
   *
   * @param first the first array
   * @param second the second array
   * @return true if the two arrays are the same
   */
  public static final boolean areEqual(final char[] first, final char[] second) {
    // default shortcut
    if (first == second) {
      return true;
    }
    // one false?
    if (first == null || second == null) {
      return false;
    }
    // made it here,
    return Arrays.equals(first, second);
  }

  /**
   * An array equality check.
   *
   * @param first the first array
   * @param second the second array
   * @return true if the two arrays are the same
   */
  public static final boolean areEqual(final int[] first, final int[] second) {
    // default shortcut
    if (first == second) {
      return true;
    }
    // one false?
    if (first == null || second == null) {
      return false;
    }
    // made it here,
    return Arrays.equals(first, second);
  }

  /**
   * An array equality check.
   *
   * @param first the first array
   * @param second the second array
   * @return true if the two arrays are the same
   */
  public static final boolean areEqual(final long[] first, final long[] second) {
    // default shortcut
    if (first == second) {
      return true;
    }
    // one false?
    if (first == null || second == null) {
      return false;
    }
    // made it here,
    return Arrays.equals(first, second);
  }

  /**
   * An array equality check.
   *
   * @param first the first array
   * @param second the second array
   * @return true if the two arrays are the same
   */
  public static final boolean areEqual(final float[] first, final float[] second) {
    // default shortcut
    if (first == second) {
      return true;
    }
    // one false?
    if (first == null || second == null) {
      // Arrays.equals compares float bits, so NaN matches NaN and 0.0f differs from -0.0f, unlike
      // the scalar overload.
      return false;
    }
    // made it here,
    return Arrays.equals(first, second);
  }

  /**
   * An array equality check.
   *
   * @param first the first array
   * @param second the second array
   * @return true if the two arrays are the same
   */
  public static final boolean areEqual(final double[] first, final double[] second) {
    // default shortcut
    if (first == second) {
      return true;
    }
    // one false?
    if (first == null || second == null) {
      // As with float[], elements are compared by bits, so NaN matches NaN and 0.0 differs from
      // -0.0.
      return false;
    }
    // made it here,
    return Arrays.equals(first, second);
  }

  //-----------------------------------------------------------------------------------------------------
  // hash code utility methods.

  /**
   * Conveniently and efficiently computes a hash code for a primitive.
   * Saves typing "Boolean.valueOf(flag).hashCode()".
   *
   * @param anInt array item
   * @return integer hash
   */
  public static final int hash(final boolean anInt) {
    // Boolean.hashCode gives 1231 for true and 1237 for false.
    return Boolean.valueOf(anInt).hashCode();
  }

  /**
   * Conveniently and efficiently computes a hash code for a primitive.
   *
   * @param anInt array item
   * @return integer hash
   */
  public static final int hash(final byte anInt) {
    // The value is sign-extended, so (byte) -1 hashes to -1, the same as Byte.hashCode.
    return anInt;
  }

  /**
   * Conveniently and efficiently computes a hash code for a primitive.
   *
   * @param anInt array item
   * @return integer hash
   */
  public static final int hash(final char anInt) {
    // A char widens to its code unit, so 'A' hashes to 65.
    return anInt;
  }

  /**
   * Conveniently and efficiently computes a hash code for a primitive.
   *
   * @param anInt array item
   * @return integer hash
   */
  public static final int hash(final short anInt) {
    return anInt;
  }

  /**
   * Conveniently and efficiently computes a hash code for a primitive.
   *
   * @param anInt array item
   * @return integer hash
   */
  public static final int hash(final int anInt) {
    return anInt;
  }

  /**
   * Conveniently and efficiently computes a hash code for a primitive.
   *
   * @param anInt array item
   * @return integer hash
   */
  public static final int hash(final long anInt) {
    // This is the same as Long.hashCode. It folds the high word into the low one, so 1L << 32
    // hashes to 1.
    return (int) (anInt ^ (anInt >>> 32));
  }

  /**
   * Conveniently and efficiently computes a hash code for a primitive.
   *
   * @param anInt array item
   * @return integer hash
   */
  public static final int hash(final float anInt) {
    // This is the same as Float.hashCode. All NaNs share one bit pattern, and 1.0f hashes to
    // 1065353216.
    return Float.floatToIntBits(anInt);
  }

  /**
   * Conveniently and efficiently computes a hash code for a primitive.
   *
   * @param anInt array item
   * @return integer hash
   */
  public static final int hash(final double anInt) {
    // no direct conversion from double to int,
    // thus the extra conversion
    final long longBits = Double.doubleToLongBits(anInt);
    // This is the same as Double.hashCode. 1.0 has bits 0x3FF0000000000000, which fold to
    // 1072693248.
    return (int) (longBits ^ (longBits >>> 32));
  }

  /**
   * Conveniently and efficiently computes a hash code for an object.
   *
   * @param other The object for which we are to compute the hash.
   * @return The computed hashcode for the given object.
   */
  public static final int hashObject(final Object other) {
    // This is not deep: an array argument hashes by identity. Null gives 0.
    return hashNullable(other);
  }

  /**
   * Conveniently and efficiently computes a hash code for an array.
   *
   * @param array the array to hash
   * @return integer hash
   */
  public static final int hash(final boolean... array) {
    // Null gives 0. Calling with no arguments hashes an empty array, which gives 1. A single
    // primitive binds to the scalar overload, not this one.
    return array == null ? 0 : Arrays.hashCode(array);
  }

  /**
   * Conveniently and efficiently computes a hash code for an array.
   *
   * @param array the array to hash
   * @return integer hash
   */
  public static final int hash(final byte... array) {
    return array == null ? 0 : Arrays.hashCode(array);
  }

  /**
   * Conveniently and efficiently computes a hash code for an array.
   *
   * @param array the array to hash
   * @return integer hash
   */
  public static final int hash(final char... array) {
    return array == null ? 0 : Arrays.hashCode(array);
  }

  /**
   * Conveniently and efficiently computes a hash code for an array.
   *
   * @param array the array to hash
   * @return integer hash
   */
  public static final int hash(final short... array) {
    return array == null ? 0 : Arrays.hashCode(array);
  }

  /**
   * Conveniently and efficiently computes a hash code for an array.
   *
   * @param array the array to hash
   * @return integer hash
   */
  public static final int hash(final int... array) {
    return array == null ? 0 : Arrays.hashCode(array);
  }

  /**
   * Conveniently and efficiently computes a hash code for an array.
   *
   * @param array the array to hash
   * @return integer hash
   */
  public static final int hash(final long... array) {
    return array == null ? 0 : Arrays.hashCode(array);
  }

  /**
   * Conveniently and efficiently computes a hash code for an array.
   *
   * @param array the array to hash
   * @return integer hash
   */
  public static final int hash(final float... array) {
    return array == null ? 0 : Arrays.hashCode(array);
  }

  /**
   * Conveniently and efficiently computes a hash code for an array.
   *
   * @param array the array to hash
   * @return integer hash
   */
  public static final int hash(final double... array) {
    return array == null ? 0 : Arrays.hashCode(array);
  }

  /**
   * Conveniently and efficiently computes a hash code for an array.
   *
   * @param array the array to hash
   * @return integer hash
   */
  public static final int hash(final Object... array) {
    // A single Object[] argument spreads into the varargs. A single non-array object is wrapped,
    // so hash(x) is 31 + x.hashCode(), not x.hashCode().
    return array == null ? 0 : Arrays.deepHashCode(array);
  }

  /**
   * Conveniently and efficiently computes a hash code for objects.
   *
   * Note: arrays are deep hashed.
   *
   * @param  a first object to hash
   * @param  b second object to hash
   * @return integer hash
   */
  public static final int hashAll(final Object a, final Object b) {
    // The result equals Arrays.deepHashCode(new Object[]{a, b}): 961 + 31 * hashA + hashB, so
    // hashAll(null, null) is 961.
    final int hashA = hashDeep(a);
    final int hashB = hashDeep(b);
    return combine(
                   combine(1, hashA),
                   hashB);
  }

  /**
   * Deep-hashes three Objects.
   *
   * @param a first object to hash
   * @param b second object to hash
   * @param c third object to hash
   * @return hash code
   */
  public static final int hashAll(final Object a, final Object b, final Object c) {
    // Each extra argument multiplies the previous result by 31 and adds its own hash. This keeps
    // every overload consistent with deepHashCode of the argument array.
    final int hashAB = hashAll(a, b);
    final int hashC = hashDeep(c);
    return combine(
                   hashAB,
                   hashC);
  }

  /**
   * Deep-hashes four Objects.
   *
   * @param a first object to hash
   * @param b second object to hash
   * @param c third object to hash
   * @param d fourth object to hash
   * @return hash code
   */
  public static final int hashAll(final Object a, final Object b, final Object c, final Object d) {
    final int hashABC = hashAll(a, b, c);
    final int hashD = hashDeep(d);
    return combine(
                   hashABC,
                   hashD);
  }

  /**
   * Deep-hashes five Objects.
   *
   * @param a first object to hash
   * @param b second object to hash
   * @param c third object to hash
   * @param d fourth object to hash
   * @param e fifth object to hash
   * @return hash code
   */
  public static final int hashAll(final Object a, final Object b, final Object c, final Object d, final Object e) {
    final int hashABCD = hashAll(a, b, c, d);
    final int hashE = hashDeep(e);
    return combine(
                   hashABCD,
                   hashE);
  }

  /**
   * Deep-hashes six Objects.
   *
   * @param a first object to hash
   * @param b second object to hash
   * @param c third object to hash
   * @param d fourth object to hash
   * @param e fifth object to hash
   * @param f sixth object to hash
   * @return hash code
   */
  public static final int hashAll(final Object a, final Object b, final Object c, final Object d, final Object e, final Object f) {
    final int hashABCDE = hashAll(a, b, c, d, e);
    final int hashF = hashDeep(f);
    return combine(
                   hashABCDE,
                   hashF);
  }

  /**
   * Deep-hashes seven Objects.
   *
   * @param a first object to hash
   * @param b second object to hash
   * @param c third object to hash
   * @param d fourth object to hash
   * @param e fifth object to hash
   * @param f sixth object to hash
   * @param g seventh object to hash
   * @return hash code
   */
  public static final int hashAll(final Object a, final Object b, final Object c, final Object d, final Object e, final Object f, final Object g) {
    final int hashABCDEF = hashAll(a, b, c, d, e, f);
    final int hashG = hashDeep(g);
    return combine(
                   hashABCDEF,
                   hashG);
  }

  /**
   * Deep-hashes eight Objects.
   *
   * @param a first object to hash
   * @param b second object to hash
   * @param c third object to hash
   * @param d fourth object to hash
   * @param e fifth object to hash
   * @param f sixth object to hash
   * @param g seventh object to hash
   * @param h eighth object to hash
   * @return hash code
   */
  public static final int hashAll(final Object a, final Object b, final Object c, final Object d, final Object e, final Object f, final Object g, final Object h) {
    final int hashABCDEFG = hashAll(a, b, c, d, e, f, g);
    final int hashH = hashDeep(h);
    return combine(
                   hashABCDEFG,
                   hashH);
  }

  /**
   * Deep-hashes nine Objects.
   *
   * @param a first object to hash
   * @param b second object to hash
   * @param c third object to hash
   * @param d fourth object to hash
   * @param e fifth object to hash
   * @param f sixth object to hash
   * @param g seventh object to hash
   * @param h eighth object to hash
   * @param i ninth object to hash
   * @return hash code
   */
  public static final int hashAll(final Object a, final Object b, final Object c, final Object d, final Object e, final Object f, final Object g, final Object h, final Object i) {
    final int hashABCDEFGH = hashAll(a, b, c, d, e, f, g, h);
    final int hashI = hashDeep(i);
    return combine(
                   hashABCDEFGH,
                   hashI);
  }

  /**
   * Deep-hashes ten Objects.
   *
   * @param a first object to hash
   * @param b second object to hash
   * @param c third object to hash
   * @param d fourth object to hash
   * @param e fifth object to hash
   * @param f sixth object to hash
   * @param g seventh object to hash
   * @param h eighth object to hash
   * @param i ninth object to hash
   * @param j tenth object to hash
   * @return hash code
   */
  public static final int hashAll(final Object a, final Object b, final Object c, final Object d, final Object e, final Object f, final Object g, final Object h, final Object i, final Object j) {
    final int hashABCDEFGHI = hashAll(a, b, c, d, e, f, g, h, i);
    final int hashJ = hashDeep(j);
    return combine(
                   hashABCDEFGHI,
                   hashJ);
  }

  /**
   * Combines two integers into a hash code.
   *
   * @param a first integer to hash
   * @param b second integer to hash
   * @return hash code
   */
  public static final int hashAll(final int a, final int b) {
    // The result equals Arrays.hashCode(new int[]{a, b}), so hashAll(1, 2) = 31 * (31 + 1) + 2 =
    // 994.
    return combine(combine(1, a), b);
  }

  /**
   * Combines three integers into a hash code.
   *
   * @param a first integer to hash
   * @param b second integer to hash
   * @param c third integer to hash
   * @return hash code
   */
  public static final int hashAll(final int a, final int b, final int c) {
    final int hashAB = hashAll(a, b);
    return combine(hashAB, c);
  }

  /**
   * Combines four integers into a hash code.
   *
   * @param a first integer to hash
   * @param b second integer to hash
   * @param c third integer to hash
   * @param d fourth integer to hash
   * @return hash code
   */
  public static final int hashAll(final int a, final int b, final int c, final int d) {
    final int hashABC = hashAll(a, b, c);
    return combine(hashABC, d);
  }

  /**
   * Combines five integers into a hash code.
   *
   * @param a first integer to hash
   * @param b second integer to hash
   * @param c third integer to hash
   * @param d fourth integer to hash
   * @param e fifth integer to hash
   * @return hash code
   */
  public static final int hashAll(final int a, final int b, final int c, final int d, final int e) {
    final int hashABCD = hashAll(a, b, c, d);
    return combine(hashABCD, e);
  }

  /**
   * Combines six integers into a hash code.
   *
   * @param a first integer to hash
   * @param b second integer to hash
   * @param c third integer to hash
   * @param d fourth integer to hash
   * @param e fifth integer to hash
   * @param f sixth integer to hash
   * @return hash code
   */
  public static final int hashAll(final int a, final int b, final int c, final int d, final int e, final int f) {
    final int hashABCDE = hashAll(a, b, c, d, e);
    return combine(hashABCDE, f);
  }

  /**
   * Combines seven integers into a hash code.
   *
   * @param a first integer to hash
   * @param b second integer to hash
   * @param c third integer to hash
   * @param d fourth integer to hash
   * @param e fifth integer to hash
   * @param f sixth integer to hash
   * @param g seventh integer to hash
   * @return hash code
   */
  public static final int hashAll(final int a, final int b, final int c, final int d, final int e, final int f, final int g) {
    final int hashABCDEF = hashAll(a, b, c, d, e, f);
    return combine(hashABCDEF, g);
  }

  /**
   * Combines eight integers into a hash code.
   *
   * @param a first integer to hash
   * @param b second integer to hash
   * @param c third integer to hash
   * @param d fourth integer to hash
   * @param e fifth integer to hash
   * @param f sixth integer to hash
   * @param g seventh integer to hash
   * @param h eighth integer to hash
   * @return hash code
   */
  public static final int hashAll(final int a, final int b, final int c, final int d, final int e, final int f, final int g, final int h) {
    final int hashABCDEFG = hashAll(a, b, c, d, e, f, g);
    return combine(hashABCDEFG, h);
  }

  /**
   * Combines nine integers into a hash code.
   *
   * @param a first integer to hash
   * @param b second integer to hash
   * @param c third integer to hash
   * @param d fourth integer to hash
   * @param e fifth integer to hash
   * @param f sixth integer to hash
   * @param g seventh integer to hash
   * @param h eighth integer to hash
   * @param i ninth integer to hash
   * @return hash code
   */
  public static final int hashAll(final int a, final int b, final int c, final int d, final int e, final int f, final int g, final int h, final int i) {
    final int hashABCDEFGH = hashAll(a, b, c, d, e, f, g, h);
    return combine(hashABCDEFGH, i);
  }

  /**
   * Combines ten integers into a hash code.
   *
   * @param a first integer to hash
   * @param b second integer to hash
   * @param c third integer to hash
   * @param d fourth integer to hash
   * @param e fifth integer to hash
   * @param f sixth integer to hash
   * @param g seventh integer to hash
   * @param h eighth integer to hash
   * @param i ninth integer to hash
   * @param j tenth integer to hash
   * @return hash code
   */
  public static final int hashAll(final int a, final int b, final int c, final int d, final int e, final int f, final int g, final int h, final int i, final int j) {
    final int hashABCDEFGHI = hashAll(a, b, c, d, e, f, g, h, i);
    return combine(hashABCDEFGHI, j);
  }

  /**
   * Utility method to combine two integer hashes according to HASH_PRIME.
   *
   * @param a The first hash to combine, as a prefix
   * @param b The second hash to combine, as a suffix
   * @return The newly combined hash code
   */
  private static final int combine(final int a, final int b) {
    // Overflow wraps silently, which the hash formulas depend on.
    return HASH_PRIME * a + b;
  }

  /**
   * Deep hashes the Object, hashing native arrays by their contents.
   *
   * @param obj the Object to hash
   * @return the hash code
   */
  private static final int hashDeep(final Object obj) {
    // 0 for null matches what Arrays.deepHashCode uses for null elements.
    if (obj == null) {
      // null has no hashcode
      return 0;
    }
    // Object[] is checked first, so nested arrays of any kind are hashed by content.
    if (obj instanceof Object[]) {
      return Arrays.deepHashCode((Object[]) obj);
    }
    if (obj instanceof boolean[]) {
      return Arrays.hashCode((boolean[]) obj);
    }
    if (obj instanceof byte[]) {
      return Arrays.hashCode((byte[]) obj);
    }
    if (obj instanceof char[]) {
      return Arrays.hashCode((char[]) obj);
    }
    if (obj instanceof short[]) {
      return Arrays.hashCode((short[]) obj);
    }
    if (obj instanceof int[]) {
      return Arrays.hashCode((int[]) obj);
    }
    if (obj instanceof long[]) {
      return Arrays.hashCode((long[]) obj);
    }
    if (obj instanceof float[]) {
      return Arrays.hashCode((float[]) obj);
    }
    if (obj instanceof double[]) {
      return Arrays.hashCode((double[]) obj);
    }
    return obj.hashCode();
  }

  /**
   * Returns 0 for null, otherwise object.hashCode().
   */
  private static final int hashNullable(final Object item) {
    return item == null ? 0 : item.hashCode();
  }

  //---------------------------------------------------------------------------
  // toString utility methods.
  //---------------------------------------------------------------------------

  /**
   * Determines a string representation for an object.
   *
   * Note: arrays are listed by their elements, one level deep.
   *
   * @return Returns "null" for null, the contents of an array, or the object's toString().
   */
  public static final String toDeepString(final Object array) {
    // Object[] goes through Arrays.toString, so nested arrays print by identity, one level deep
    // only.
    if (array == null) {
      return "null";
    }
    if (array instanceof boolean[]) {
      return Arrays.toString((boolean[]) array);
    }
    if (array instanceof byte[]) {
      return Arrays.toString((byte[]) array);
    }
    if (array instanceof char[]) {
      return Arrays.toString((char[]) array);
    }
    if (array instanceof short[]) {
      return Arrays.toString((short[]) array);
    }
    if (array instanceof int[]) {
      return Arrays.toString((int[]) array);
    }
    if (array instanceof long[]) {
      return Arrays.toString((long[]) array);
    }
    if (array instanceof float[]) {
      return Arrays.toString((float[]) array);
    }
    if (array instanceof double[]) {
      return Arrays.toString((double[]) array);
    }
    if (array instanceof Object[]) {
      return Arrays.toString((Object[]) array);
    }
    return array.toString();
  }

  /**
   * Does a comparison.
   *
   * @param left The left integer
   * @param right The right integer
   * @return left < right = -1; left == right = 0; left > right = 1
   */
  public static final int compare(final int left, final int right) {
    // This gives the same sign as Integer.compare. It avoids left - right, which overflows for
    // compare(Integer.MIN_VALUE, 1).
    return (left < right ? -1 : (left == right ? 0 : 1));
  }

  /**
   * Does a comparison.
   *
   * @param left The left long
   * @param right The right long
   * @return left < right = -1; left == right = 0; left > right = 1
   */
  public static final int compare(final long left, final long right) {
    // A long difference could overflow and could not be narrowed to int safely, so the result is
    // computed by comparison.
    return (left < right ? -1 : (left == right ? 0 : 1));
  }
}
