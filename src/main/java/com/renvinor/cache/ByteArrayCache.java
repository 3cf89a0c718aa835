/*
 * Keeps byte arrays in memory by long key, bounded by the sum of their lengths, and a capacity of
 * 0 makes put and get no-ops. Two static helpers derive signs of determinants from the a() and b()
 * values of their arguments.
 */
package com.renvinor.cache;

import org.a.b.f;
import org.a.b.g;

public class ByteArrayCache {

  private int capacity;
  private int size;
  private LruCache<byte[]> lru = new LruCache<byte[]>() {
    @Override
    protected final boolean isExpired(long tileId, byte[] data) {
      // Eviction depends only on the running total: with capacity 100 and 80 bytes held, a 50-byte
      // put makes 130, the oldest 40-byte array goes, leaving 90.
      if (size > capacity) {
        size -= data.length;
        return true;
      }
      return false;
    }
  };
  
  public final synchronized void setSize(int capacity) {
    this.capacity = capacity;
    lru.trim();
  }
  
  public final synchronized void put(long tileId, byte[] data) {
    if (capacity == 0) {
      return;
    }
    // We add to the List first, LruCache.put will remove any excess
    size += data.length;
    lru.put(tileId, data);
  }
  
  public final synchronized byte[] get(long tileId) {
    if (capacity == 0) {
      return null;
    }
    return lru.get(tileId);
  }
  
  public static boolean intersects(f a, f b, f c, f d) {
    double x4 = d.a();
    double y4 = d.b();
    double x3 = c.a();
    double y3 = c.b();

    double x2 = b.a();
    double y2 = b.b();
    double x1 = a.a();
    double y1 = a.b();
    
    double det1 = (x1 - x4) * (y2 - y4) - (x2 - x4) * (y1 - y4);
    double det2 = (x3 - x4) * (y1 - y4) - (y3 - y4) * (x1 - x4);
    return !(det1 <= 0) && !(det2 <= 0);
  }

  public static g orientation(f a, f b, f c) {
    double orientation = (a.a() - c.a()) * (b.b() - c.b()) 
        - (a.b() - c.b()) * (b.a() - c.a());
    // Values within 1e-12 of zero count as Collinear.
    if (orientation > -1.0E-12 && orientation < 1.0E-12) {
      return g.Collinear;
    }
    if (orientation > 0) {
      return g.CCW;
    }
    return g.CW;
  }
}
