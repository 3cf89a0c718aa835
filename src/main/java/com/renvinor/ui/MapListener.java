package com.renvinor.ui;

import android.os.Handler;
import android.os.Message;

import com.renvinor.components.MapPos;
import com.renvinor.geometry.VectorElement;

import javax.microedition.khronos.opengles.GL10;

/**
 * A map event listener abstract class. Events are delivered through a Handler
 * to the thread that created the listener.
 * 
 */
public abstract class MapListener {
  /**
   * Created with no Looper argument, so it binds to the constructing thread's Looper. Construction
   * fails on a thread without one, and every callback runs on that thread.
   */
  private final Handler handler;

  /**
   * Construct a new MapListener.
   */
  public MapListener() {
    final MapListener listener = this;
    handler = new Handler() {
      @Override
      public final void handleMessage(Message msg) {
        // The what codes 0 to 3 and the obj types must match the Internal senders below; other
        // codes are ignored.
        switch (msg.what) {
          case 0:
            listener.onMapMoved();
            break;
          case 1:
            MapPos mp = (MapPos) msg.obj;
            // arg1 carries the long-click flag as 1 or 0.
            listener.onMapClicked(mp.x, mp.y, msg.arg1 != 0);
            break;
          case 2:
            VectorElement vectorElement = (VectorElement) msg.obj;
            listener.onVectorElementClicked(vectorElement, msg.arg1 != 0);
            break;
          case 3:
            VectorElement vectorElement2 = (VectorElement) msg.obj;
            listener.onLabelClicked(vectorElement2, msg.arg1 != 0);
            break;
        }
      }
    };
  }

  /**
   * Determines if a label should be displayed for a clicked vector element or not.
   * <p>
   * You may override this method to determine yourself if the respective label bubble
   * should be shown. By default, a label is shown only for clicks that are not long clicks.
   * 
   * @param clickedElement the clicked vector element
   * @param isLongClick true if this was a long click
   * @return whether to show a label
   */
  public boolean showLabelOnVectorElementClick(VectorElement clickedElement, boolean isLongClick) {
      return !isLongClick;
  }

  /**
   * Tells the looper to send a map moved message.
   */
  public final void onMapMovedInternal() {
    // The Internal methods may be called from any thread; they only queue a message, so callbacks
    // run later, in sending order.
    Message m = new Message();
    m.what = 0;
    handler.sendMessage(m);
  }

  /**
   * Tells the looper to send a map clicked message.
   * 
   * @param screenX the x coordinate of the click
   * @param screenY the y coordinate of the click
   * @param isLongClick true if this was a long click
   */
  public final void onMapClickedInternal(float screenX, float screenY, boolean isLongClick) {
    Message m = new Message();
    m.what = 1;
    // Float coordinates travel in obj as a MapPos, since Message has only int arguments.
    m.obj = new MapPos(screenX, screenY);
    m.arg1 = isLongClick ? 1 : 0;
    handler.sendMessage(m);
  }

  /**
   * Tells the looper to send a vector element clicked message.
   * 
   * @param element the clicked element
   * @param isLongClick true if this was a long click
   */
  public final void onVectorElementClickedInternal(VectorElement element, boolean isLongClick) {
    Message m = new Message();
    m.what = 2;
    m.obj = element;
    m.arg1 = isLongClick ? 1 : 0;
    handler.sendMessage(m);
  }
  
  /**
   * Tells the looper to send a label clicked message.
   * 
   * @param element the label whose vector element was clicked
   * @param isLongClick true if this was a long click
   */
  public final void onLabelClickedInternal(VectorElement element, boolean isLongClick) {
    Message m = new Message();
    m.what = 3;
    m.obj = element;
    m.arg1 = isLongClick ? 1 : 0;
    handler.sendMessage(m);
  }

  /**
   * Called before the 3D content is drawn.
   * 
   * @param gl the gl object to which drawing is occurring
   * @param deltaTime the time passed since the last frame
   */
  public abstract void onDrawFrameBefore3D(GL10 gl, float deltaTime);

  /**
   * Called after the 3D content is drawn.
   * 
   * @param gl the gl object to which drawing is occurring
   * @param deltaTime the time passed since the last frame
   */
  public abstract void onDrawFrameAfter3D(GL10 gl, float deltaTime);

  /**
   * Called when the surface changes size.
   * 
   * @param gl the gl object to which drawing is occurring
   * @param width the new width, in pixels
   * @param height the new height, in pixels
   */
  public abstract void onSurfaceChanged(GL10 gl, int width, int height);

  /**
   * Called after the map has been moved.
   */
  public abstract void onMapMoved();

  /**
   * Called when the map is clicked.
   * 
   * @param x the x coordinate of the click
   * @param y the y coordinate of the click
   * @param isLongClick true if this was a long click
   */
  public abstract void onMapClicked(float x, float y, boolean isLongClick);

  /**
   * Called when a vector element is clicked.
   * 
   * @param clickedElement the clicked vector element
   * @param isLongClick true if this was a long click
   */
  public abstract void onVectorElementClicked(VectorElement clickedElement, boolean isLongClick);
  
  /**
   * Called when a label is clicked.
   * 
   * @param labelElement the label whose underlying vector element was clicked
   * @param isLongClick true if this was a long click
   */
  public abstract void onLabelClicked(VectorElement labelElement, boolean isLongClick);
}
