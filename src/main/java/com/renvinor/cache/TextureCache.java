/*
 * Turns bitmaps into OpenGL textures keyed by tile id, bounded by an estimated byte total. add
 * only queues a bitmap. uploadPending, given a GL context, builds the texture, recycles the bitmap
 * and puts the entry in the LRU. The LRU's eviction moves texture ids onto freeTextureIds, and
 * uploadPending deletes them. Lookups return texture id 0 when a tile has no uploaded texture.
 */
package com.renvinor.cache;

import android.graphics.Bitmap;

import com.renvinor.utils.Utils;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

public final class TextureCache {
  private int capacity;
  private int size;
  
  private LruCache<TextureEntry> lru = new LruCache<TextureEntry>() {
    @Override
    protected final boolean isExpired(long tileId, TextureEntry entry) {
      if (size > capacity) {
        size -= entry.byteSize;
        // The texture is not deleted here, because isExpired can run from setSize outside the
        // GL thread. Deletion waits for the next uploadPending.
        freeTextureIds.add(entry.textureId);
        return true;
      }
      return false;
    }
    
    @Override
    public final String toString() {
      String result = "";
      // Walks from head along prev, so tile ids are listed from most to least recently used.
      Entry<TextureEntry> iter = head;
      while(iter != null) {
        result += iter.value.tileId + "; ";
        iter = iter.prev;
      }
      return result;
    }
  };
  
  private List<TextureEntry> pending = new LinkedList<TextureEntry>();
  private List<Integer> freeTextureIds = new LinkedList<Integer>();
  
  public final synchronized void setSize(int capacity) {
    this.capacity = capacity;
    lru.trim();
  }
  
  /**
   * The entry and its byte estimate are built outside the lock; only the queue change needs
   * synchronization.
   */
  public final void add(long tileId, Bitmap bitmap) {
    TextureEntry entry = new TextureEntry(tileId, bitmap);
    synchronized (this) {
      pending.add(entry);
    }
  }
  
  /**
   * Promotes the tile in the LRU, unlike peekTextureId, which leaves the order unchanged.
   */
  public final synchronized int getTextureId(long tileId) {
    TextureEntry entry = lru.get(tileId);
    return entry == null ? 0 : entry.textureId;
  }

  public final synchronized int peekTextureId(long tileId) {
    TextureEntry entry = lru.peek(tileId);
    return entry == null ? 0 : entry.textureId;
  }

  public final synchronized int uploadPending(GL10 gl) {
    boolean modified = false;
    if (pending.size() > 0) {
      Iterator<TextureEntry> iter = pending.iterator();
      // Only the first pending bitmap is uploaded per call, so a queue of n bitmaps takes n calls;
      // returning 1 tells the caller a texture was added.
      if (iter.hasNext()) {
        TextureEntry entry = iter.next();
        iter.remove();
        
        entry.textureId = Utils.buildMipmaps(gl, entry.bitmap);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
        
        entry.bitmap.recycle();
        entry.bitmap = null;

        size += entry.byteSize;
        lru.put(entry.tileId, entry);
        modified = true;
      }
    }
    
    // Runs after the upload, so textures evicted by that lru.put are deleted in this same call.
    int num = freeTextureIds.size();
    if (num > 0) {
      int[] textureIds = new int[num];
      int i = 0;
      Iterator<Integer> iter = freeTextureIds.iterator();
      while (iter.hasNext()) {
        textureIds[i++] = iter.next();
      }
      gl.glDeleteTextures(textureIds.length, textureIds, 0);
      freeTextureIds.clear();
    }
    return modified ? 1 : 0;
  }
  
  public final synchronized void clear() {
    lru.reset();
    pending.clear();
    freeTextureIds.clear();
    size = 0;
  }
   
  final class TextureEntry {
    public final long tileId;
    public Bitmap bitmap;
    public final int byteSize;
    public int textureId;
    /**
     * Byte estimate example: a 256x256 bitmap with 1024 row bytes gives 1024 * 256 * 1.33 =
     * 348651.52, truncated to 348651.
     */
    public TextureEntry(long tileId, Bitmap bitmap) {
      this.tileId = tileId;
      this.bitmap = bitmap;
      // The memory consumed will be (bytes per row) * height
      // but we multiply by 1.33 to account for the mipmaps.
      byteSize = (int) (bitmap.getRowBytes() * bitmap.getHeight() * 1.33f);
    }
  }
}
