/*
 * Filters, sorts and truncates a list for paged display. apply filters by the stored search text
 * when one is set and records the filtered count as the total. It then sorts by natural string
 * order, the elements' own ordering or a named property, and returns at most the max-results
 * prefix. getTotal reflects only the most recent apply call.
 */
package com.ralreza.web;

import com.ralreza.util.DeepObjects;
import com.ralreza.util.NaturalOrderComparator;
import com.ralreza.util.StringUtils;

import java.util.Collections;
import java.util.List;

public class Pager<T extends Comparable<? super T>> {
   /**
    * Used when apply finds a zero or negative limit.
    */
   private static final int DEFAULT_MAX_RESULT = 1000;

   private int _maxResults;
   private int _total;
   private String _search;

   public Pager() {
      this(DEFAULT_MAX_RESULT);
   }

   public Pager(int maxResults) {
      _maxResults = maxResults;
   }

   public int getTotal() {
      return _total;
   }

   public int getMaxResults() {
      return _maxResults;
   }

   public void setMaxResults(int maxResults) {
      _maxResults = maxResults;
   }

   public String getSearch() {
      return _search;
   }

   public void setSearch(String search) {
      _search = search;
   }

   public List<T> apply(List<T> sourceList) {
      return apply(sourceList, null, null, null);
   }

   public List<T> apply(List<T> sourceList, Class<? extends T> entryClass, String searchOnProperty,
         String firstSortProperty) {
      return apply(sourceList, entryClass, searchOnProperty, firstSortProperty, false);
   }

   public List<T> apply(List<T> sourceList, Class<? extends T> entryClass, String searchOnProperty,
         String firstSortProperty, boolean noSort) {
      return apply(sourceList, entryClass, searchOnProperty, firstSortProperty, noSort, new String[0]);
   }

   public List<T> apply(List<T> sourceList, Class<? extends T> entryClass, String searchOnProperty,
         String firstSortProperty, boolean noSort, String[] otherSearchProperties) {
      List<T> list;
      // Without search text the caller's list is used directly, so the sort below reorders it in
      // place and the result is a view of it.
      if (StringUtils.isEmpty(_search)) {
         list = sourceList;
      } else {
         list = WebUtils.search(sourceList, entryClass, searchOnProperty, _search, otherSearchProperties);
      }

      // Counted before truncation, so 2500 matches under the default limit give a total of 2500
      // but 1000 returned rows.
      _total = list.size();

      if (!noSort) {
         if (StringUtils.isEmpty(firstSortProperty)) {
            if (DeepObjects.sameClass(String.class, entryClass)) {
               list.sort((o1, o2) -> NaturalOrderComparator.NATURAL.compare((String) o1, (String) o2));
            } else {
               try {
                  // Elements that cannot be compared make the sort throw ClassCastException, which
                  // is ignored, leaving no guaranteed order.
                  Collections.sort(list);
               } catch (ClassCastException ignored) { }
            }
         } else {
            WebUtils.sortByProperty(list, entryClass, firstSortProperty, true);
         }
      }
      // The reset is stored, so getMaxResults reports 1000 afterwards.
      if (_maxResults <= 0) {
         _maxResults = DEFAULT_MAX_RESULT;
      }
      return list.subList(0, Math.min(_total, _maxResults));
   }
}
