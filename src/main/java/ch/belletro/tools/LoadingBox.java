package ch.belletro.tools;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.Window;
import android.widget.TextView;

/**
 * The loading box: message 1 shows it with the last text given to text(), message 0 hides it.
 * The text is only put on the box by the handler, so text() may be called from any thread.
 */
public class LoadingBox extends Handler {
	private Dialog box;
	private TextView label;
	private String text = "";

	public LoadingBox(Context c) {
		super(c.getMainLooper());
		label = new TextView(c);
		label.setPadding(30, 20, 30, 20);
		label.setBackgroundResource(c.getResources().getIdentifier("loadborder", "drawable", c.getPackageName()));
		box = new Dialog(c);
		box.requestWindowFeature(Window.FEATURE_NO_TITLE);
		box.setContentView(label);
	}

	public void text(String value) {
		text = value;
	}

	@Override
	public void handleMessage(Message msg) {
		if (msg.what == 1) {
			label.setText(text);
			box.show();
		} else if (msg.what == 0) {
			box.dismiss();
		}
	}
}
