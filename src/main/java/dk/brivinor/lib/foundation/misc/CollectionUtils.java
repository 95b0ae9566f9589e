package dk.brivinor.lib.foundation.misc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CollectionUtils {
  /**
   * Fixed order false, then true, so callers can loop over both boolean values; the list cannot be
   * modified.
   */
  public final static List<Boolean> falseTrue; static {
    List<Boolean> lst = new ArrayList<>(2);
    lst.add(false);
    lst.add(true);
    falseTrue = Collections.unmodifiableList(lst);
  }

  /** An empty list if the given list is null or empty, else an unmodifiable
   * view of the list */
  @NotNull public static <T> List<T> unmodifiableOrEmptyList(
      @Nullable List<? extends T> list) {
    return ((list == null || list.isEmpty()) ?
        Collections.emptyList() : Collections.unmodifiableList(list));
  }

  /** An empty set if the given set is null or empty, else an unmodifiable
   * view of the set */
  @NotNull public static <T> Set<T> unmodifiableOrEmptySet(
      @Nullable Set<? extends T> lst) {
    return ((lst == null || lst.isEmpty()) ?
        Collections.emptySet() : Collections.unmodifiableSet(lst));
  }

  /** An empty map if the given map is null or empty, else an unmodifiable
   * view of the map */
  @NotNull public static <K,V> Map<K,V> unmodifiableOrEmptyMap(
      @Nullable Map<? extends K,? extends V> map) {
    return ((map == null || map.isEmpty()) ?
        Collections.emptyMap() : Collections.unmodifiableMap(map));
  }

  /**
   * When one side is null or empty the result is a view of the other list, not a copy, so later
   * changes to that list show through. Only when both have elements is a new list built.
   */
  @NotNull public static <T> List<T> concat(@Nullable List<T> a,
      @Nullable List<T> b) {
    if (a == null || a.isEmpty()) {
      return unmodifiableOrEmptyList(b);
    }
    if (b == null || b.isEmpty()) {
      return Collections.unmodifiableList(a);
    }

    List<T> lst = new ArrayList<>(a.size() + b.size());
    lst.addAll(a);
    lst.addAll(b);

    return unmodifiableOrEmptyList(lst);
  }

  @NotNull public static <K,V> Map<K,V> concat(
      @Nullable Map<? extends K,? extends V> a,
      @Nullable Map<? extends K,? extends V> b) {
    if (a == null || a.isEmpty()) {
      return unmodifiableOrEmptyMap(b);
    }
    if (b == null || b.isEmpty()) {
      return Collections.unmodifiableMap(a);
    }

    Map<K,V> map = new HashMap<>(a.size() + b.size());
    map.putAll(a);
    // b is put last, so on a duplicate key b's value wins.
    map.putAll(b);

    return unmodifiableOrEmptyMap(map);
  }
}
