/*
 * Shows bitmaps in a horizontal Gallery inside a PopupWindow centred over the activity, with a
 * close icon above the Gallery. The popup, adapter, root layout and activity are static, so each
 * new Image dismisses the previous popup and starts a fresh, empty adapter, and every instance
 * then adds to and shows that latest one. Callers build an Image, add bitmaps and then call Show,
 * which goes through a handler that refreshes the adapter before displaying the popup. Tapping the
 * close icon dismisses the popup and reports the instance to any OnImageLaunch listener.
 */
package ch.belletro.gpxm.tools;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import ch.belletro.gpxm.objects.ResizableImageView;

import java.util.ArrayList;

public class Image {
	
	private Gallery gallery;
	private static ImageAdapter adapter = new ImageAdapter();
	private LinearLayout close;
	private static LinearLayout master;
	private static PopupWindow popup;
	private static Activity act;
	
	/**
	 * Set to this at the end of the constructor so that the Close click handler can pass this
	 * instance to the listener.
	 */
	private Image image;
	
	
	/**
	 * The close row and the gallery go into a vertical layout, which sits padded inside master,
	 * and master becomes the popup's content.
	 */
	public Image(Activity act){
		Image.act = act;
		if (popup != null) {
			popup.dismiss();
		}
		
		master = new LinearLayout(act);
		LinearLayout.LayoutParams masterparam = new LinearLayout.LayoutParams(
														LinearLayout.LayoutParams.FILL_PARENT, 
														LinearLayout.LayoutParams.WRAP_CONTENT);
		master.setLayoutParams(masterparam);
		master.setPadding(10, 10, 10, 10);
		
		
		/* Conteneur / layout */
		LinearLayout layout = new LinearLayout(act);
		layout.setLayoutParams(masterparam);
		layout.setPadding(10, 10, 10, 10);
		layout.setOrientation(LinearLayout.VERTICAL);
		
		/* Bouton de fermeture */
		close = new LinearLayout(act);
		
		/* Adapter*/
		adapter = new ImageAdapter();
		
		/* Images */
		gallery = new Gallery(act);
		gallery.setAdapter(adapter);
		gallery.setLayoutParams(masterparam);
		
		closeButton();
		images();
		layout.addView(close);
		layout.addView(gallery, masterparam);
		layout.setBackgroundResource(act.getResources().getIdentifier("border", "drawable", act.getPackageName()));
		master.addView(layout);
		popup = new PopupWindow(master, LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		image = this;
		
	}
	
	
	
	/* Listener */
	private OnImageLaunch onMediaLaunch = null;

	public interface OnImageLaunch {
		public void mediaExit(Image img);
	}

	public void setOnImageLaunch(OnImageLaunch listener) {
		this.onMediaLaunch = listener;
	}

	private void OnMediaExit(Image img) {
		if (onMediaLaunch != null) {
			onMediaLaunch.mediaExit(img);
		}
	}
	/* //Listener */
	
	public void add(Bitmap bmp){
		// A null bitmap is logged and, instead of being added, dismisses any popup. A non-null
		// bitmap goes into the shared adapter and appears once Show refreshes it.
		if(bmp == null)
			Log.d("Image","Impossible d'ajouter une image (bitmap null)");
		if(adapter == null)
			Log.d("Image","Impossible d'ajouter une image (adapter null)");
		if(bmp != null && adapter != null)
			adapter.addImage(bmp);
		else{
			if(popup != null)
				popup.dismiss();
		}
	}
	
	private static int MSG_SHOW = 1;
	/**
	 * Created with no Looper, the handler posts to the looper of the thread that first loads this
	 * class, so the popup is always shown on that thread. handleMessage ignores msg.what, so any
	 * message shows the popup.
	 */
	private static Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// The refresh runs before the popup is shown so that the Gallery includes bitmaps
			// added since it last drew.
			adapter.notifyDataSetChanged();
			// Centred on screen, anchored to the activity's window.
			popup.showAtLocation(act.getWindow().getDecorView(), Gravity.CENTER, 0, 0);
		}
	};
	
	public void Show(){
		handler.sendEmptyMessage(MSG_SHOW);
	}
	
	public int getCount() {
		/* Previent qu'il n'y ait aucun media */
		if (adapter != null) {
			return adapter.getCount();
		} else {
			return 0;
		}
	}
	
	public void dismiss(){
		if(popup!= null && popup.isShowing())
			popup.dismiss();
	}
	
	private Gallery images(){
		
		LinearLayout.LayoutParams imagesparam = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, 
				LinearLayout.LayoutParams.WRAP_CONTENT);
		gallery.setLayoutParams(imagesparam);
		
		return gallery;
	}
	
	
	/**
	 * The height of 55 is in pixels. FIT_END with right gravity places the icon at the right end
	 * of the row, 20 px from the edge.
	 */
	private LinearLayout closeButton(){
		LinearLayout.LayoutParams closeparam = new LinearLayout.LayoutParams(
														LinearLayout.LayoutParams.FILL_PARENT, 
														LinearLayout.LayoutParams.WRAP_CONTENT);
		close.setLayoutParams(closeparam);
		
		ImageView iv = new ImageView(act);
		iv.setImageResource(act.getResources().getIdentifier("close","drawable", act.getPackageName()));
		LinearLayout.LayoutParams ivparam = new LinearLayout.LayoutParams(
														LinearLayout.LayoutParams.FILL_PARENT, 
														55);		
		
		ivparam.gravity = Gravity.RIGHT;
		iv.setScaleType(ImageView.ScaleType.FIT_END);
		iv.setLayoutParams(ivparam);
		iv.setPadding(0, 10, 20, 10);
		iv.setOnClickListener(new Close());
		
		close.addView(iv);
		
		return close;
	}
	
	
	
	
	
	
	
	/**
	 * Static nested class, so it reaches the activity only through the static act field. getItem
	 * returns the position, not the bitmap.
	 */
	private static class ImageAdapter extends BaseAdapter {
		
		private final ArrayList<Bitmap> thumbs = new ArrayList<Bitmap>();

		public int getCount() {
			return thumbs.size();
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Each call makes a new ResizableImageView from the static act, with 20 px of padding on
		 * each side.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView iv = new ResizableImageView(act);
			if(thumbs.get(position) == null)
				Log.d("Image","Impossible d'afficher l'image");
			iv.setImageBitmap(thumbs.get(position));
			iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
			Gallery.LayoutParams imageparam = new Gallery.LayoutParams(Gallery.LayoutParams.MATCH_PARENT,
					Gallery.LayoutParams.WRAP_CONTENT);
			iv.setLayoutParams(imageparam);
			iv.setPadding(20, 0, 20, 0);
			iv.setAdjustViewBounds(true);
			return iv;
		}

		
		
		public void addImage(Bitmap img) {
			if(img != null)
				thumbs.add(img);
		}

	}
	
	
	
	
	/**
	 * Dismisses the shared popup first, then hands the Image that built this listener to the exit
	 * callback.
	 */
	private class Close implements View.OnClickListener{
		public void onClick(View v) {
			popup.dismiss();
			OnMediaExit(image);
		}
	}
	
}
