/*
 * Shows each list entry as a TextView, using the string and text color taken from its
 * ColorAdapterItem.
 */
package com.velrator.g1duart;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

/**
 * 
 * 文字色変更用 リストアダプタ（ColorAdapterItemを文字色付きで表示）
 *
 */
public class ColorArrayAdapter<T> extends ArrayAdapter<T> {

	public ColorArrayAdapter(Context context, int resource) {
		super(context, resource);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final TextView view = (TextView) super.getView(position, convertView, parent);
		// Every item added must be a ColorAdapterItem, or this throws ClassCastException, and the
		// resource layout must be a TextView.
		final ColorAdapterItem item = (ColorAdapterItem) getItem(position);
		view.setText(item.mStr);
		view.setTextColor(item.mTextColor);
		return view;
	}
}
