/*
 * A list used as a key: it copies its items at construction, compares and hashes by those items,
 * and caches the hash.
 */
package com.ralreza.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.SortedSet;

public class KeyList<T>
{
   private final List<T>       items;
   private transient int  cachedHash;

   /**
    * Constructor
    * @param items
    */
   public KeyList(List<T> items)
   {
      // Copied so that later changes to the caller's list do not alter this key or its cached
      // hash.
      this.items = new ArrayList<T>(items);
   }

   /**
    * Constructor
    * @param items
    */
   public KeyList(LinkedHashSet<T> items)
   {
      // Keeps the set's iteration order: insertion order here, sorted order in the SortedSet
      // constructor.
      this(new ArrayList<T>(items));
   }

   /**
    * Constructor
    * @param items
    */
   public KeyList(SortedSet<T> items)
   {
      this(new ArrayList<T>(items));
   }

   /**
    * @return immutable ordered list of the subkeys
    */
   public final List<T> getSubkeyList()
   {
      return Collections.unmodifiableList(this.items);
   }

   @Override
   public final int hashCode()
   {
      // 0 means not yet computed, so a list whose hash really is 0 is rehashed on every call, with
      // the same result.
      int hash = this.cachedHash;
      if(hash == 0) {
         hash = DeepObjects.hashObject(this.items);
         this.cachedHash = hash;
      }
      return hash;
   }

   @Override
   public final boolean equals(Object o)
   {
      // Matching uses the raw KeyList type, so element types are never compared, only the items.
      if(o instanceof KeyList) {
         KeyList<?> them = (KeyList<?>)o;
         if(DeepObjects.deepEquals(this.items, them.items)) {
            return true;
         }
      }
      return false;
   }

   @Override
   public final String toString()
   {
      return this.items.toString();
   }
}
