package com.renvinor.cache;

public final class DiskBackedCache {

  private PersistentStore store;
  private int capacity;
  /**
   * Counts only entries put through this instance. Rows left on disk from earlier runs are not
   * included.
   */
  private int size;
  /**
   * The value stored in the LRU is only the byte length of the row. The data itself stays in the
   * store.
   */
  private LruCache<Integer> lru = new LruCache<Integer>() {
    @Override
    protected final boolean isExpired(final long key, final Integer tag) {
      if (size > capacity) {
        size -= tag;
        // Eviction also removes the row from disk.
        store.delete(key);
        return true;
      }
      return false;
    }
  };
  
  public final synchronized void setPath(String storePath) {
    store = new PersistentStore(storePath);
  }
  
  public final synchronized void setSize(int capacity) {
    this.capacity = capacity;
    lru.trim();

  }
  
  public final synchronized void put(long tileId, byte[] data) {
    if (store == null || capacity == 0) {
      return;
    }
    // We add to the List first, LruCache.put will remove any excess
    size += data.length;
    // the stored tag is the data size
    lru.put(tileId, data.length);
    store.insert(tileId, data);
  }
  
  public final synchronized byte[] get(final long tileId) {
    if (store == null || capacity == 0) {
      return null;
    }
    // Promote in the LRU
    lru.get(tileId);
    return store.read(tileId);
  }

  /**
   * setPath must have been called first.
   */
  public final void close() {
    store.close();
  }
}
