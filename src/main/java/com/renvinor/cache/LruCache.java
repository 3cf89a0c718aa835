package com.renvinor.cache;

import cern.colt.map.OpenLongObjectHashMap;

/**
 * Doubly linked list with head as the most recently used entry and tail as the least. prev points
 * toward tail and next toward head.
 */
public class LruCache<V> {

  protected Entry<V> head;
  
  private Entry<V> tail;
  private int count;
  
  /**
   * The map gives O(1) lookup by key, and the list keeps the usage order.
   */
  private OpenLongObjectHashMap map = new OpenLongObjectHashMap(100);
  
  public final void put(long key, V value) {
    Entry<V> item = new Entry<V>(key, value);
    link(item);
    map.put(key, item);
    // After link the tail is non-null, so the first check is safe. The loop stops once the list
    // empties.
    while (isExpired(tail.key, tail.value)) {
      // Lru is queue-like, we access the bottom
      map.removeKey(tail.key);
      unlink(tail);
      if (tail == null) {
        break;
      }
    }
  }

  public final void trim() {
    while(tail != null && isExpired(tail.key, tail.value)) {
      map.removeKey(tail.key);
      unlink(tail);
    }
  }
  
  @SuppressWarnings(value = "unchecked")
  public final V get(long key) {
    V result = null;
    Entry<V> item = (Entry<V>) map.get(key);
    if (item != null) {
      // Moving the entry to head marks it as most recently used.
      unlink(item);
      link(item);
      result = item.value;
    }
    return result;
  }
  
  /**
   * Note, this method does not promote the entry in the LRU.
   */
  @SuppressWarnings(value = "unchecked")
  public final V peek(long key) {
    Entry<V> item = (Entry<V>) map.get(key);
    return item != null ? item.value : null;
  }
  
  private void unlink(Entry<V> item) {
    // count drops first, so removing the last remaining entry only clears head and tail.
    count--;
    if (count == 0) {
      tail = head = null;
    } else if (item == head) {
      head = item.prev;
      head.next = null;
    } else if (item == tail) {
      tail = item.next;
      tail.prev = null;
    } else {
      item.prev.next = item.next;
      item.next.prev = item.prev;
    }
  }

  private void link(Entry<V> item) {
    // New entries always go at head.
    if (count == 0) {
      tail = head = item;
    } else {
      item.prev = head;
      head.next = item;
      head = item;
    }
    count++;
  }
  
  /**
   * Called from within put method and trim method.
   *
   * @param key
   *          key of datum to check
   * @param value
   *          entry to check
   * @return <code>true</code> if entry is expired.
   * <code>false</code> if not.
   */
  protected boolean isExpired(long key, V value) {
    // By default nothing expires, so the cache grows without bound.
    return false;
  }
  
  /**
   * Does not call isExpired, so subclasses must reset their own size counters.
   */
  protected final void reset() {
    map.clear();
    count = 0;
    head = tail = null;
  }
  
  public final class Entry<K> {
    public Entry<K> prev, next;
    public long key;
    public K value;

    public Entry(long key, K value) {
      this.key = key;
      this.value = value;
    }
  }
}
