/*
 * Inflates the search layout into this LinearLayout and reports each edit of its text and each tap
 * on its clear button to one optional listener. Clearing calls setText(""), which fires the text
 * watcher first, so the listener hears onTextChanged with an empty string before onClear.
 */
package ch.belletro.geotrails.layout;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import ch.belletro.geotrails.R;

/**
 * The search box of the list layout (the search layout: searchText and searchClear). The
 * listener hears each change of the text, and onClear when searchClear empties it.
 */
public class Search extends LinearLayout {

	public interface OnSearchListener {
		public void onTextChanged(String text);

		public void onClear();
	}

	private EditText text;
	private OnSearchListener listener;

	public Search(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Inflating must come first: the findViewById calls below can only find the views added
		// here.
		LayoutInflater.from(context).inflate(R.layout.search, this);
		text = (EditText) findViewById(R.id.searchText);
		text.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Edits made before a listener is set are not reported to anyone.
				if (listener != null) {
					listener.onTextChanged(s.toString());
				}
			}

			public void afterTextChanged(Editable s) {
			}
		});
		findViewById(R.id.searchClear).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				text.setText("");
				if (listener != null) {
					listener.onClear();
				}
			}
		});
	}

	public void setOnSearchListener(OnSearchListener listener) {
		this.listener = listener;
	}
}
