package com.drarovex.rubato.client.ui.presession;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * Adapter for list rows showing two labels, a display name and a second line, both found by ID in
 * one row layout. Subclasses pick the item type and which strings fill the labels.
 */
public class RubatoPreSessionBaseAdapter<T> extends ArrayAdapter<T> {
	
	private Typeface nameTypeface;
	private Typeface urlTypeface;
	private int nameLabelId;
	private int urlLabelId;
	private int resource;
	
	/**
	 * @param context The current context.
	 * @param resource The resource ID for a layout file containing a TextView to use when
	 *                 instantiating views.
	 * @param nameLabelId The ID of the view label for display name.
	 * @param urlLabelId The ID of the view label for URL.
	 * @param nameTypeface The typeface for display name text.
	 * @param urlTypeface The typeface for URL text.
	 * @param objects The objects to represent in the ListView.
	 */
	public RubatoPreSessionBaseAdapter(Context context, int resource, int nameLabelId, 
			                           int urlLabelId, Typeface nameTypeface, 
			                           Typeface urlTypeface, List<T> objects) {
		super(context, resource, objects);
		this.resource = resource;
		this.nameLabelId = nameLabelId;
		this.urlLabelId = urlLabelId;
		this.nameTypeface = nameTypeface;
		this.urlTypeface = urlTypeface;
	}
	
	/**
	 * @param context The current context.
	 * @param resource The resource ID for a layout file containing a TextView to use when
	 *                 instantiating views.
	 * @param nameLabelId The ID of the view label for display name.
	 * @param urlLabelId The ID of the view label for URL.
	 * @param nameTypeface The typeface for display name text.
	 * @param urlTypeface The typeface for URL text.
	 * @param objects The objects to represent in the ListView.
	 */
	public RubatoPreSessionBaseAdapter(Context context, int resource, int nameLabelId, 
			                           int urlLabelId, Typeface nameTypeface, 
			                           Typeface urlTypeface, T[] objects) {
		super(context, resource, objects);
		this.resource = resource;
		this.nameLabelId = nameLabelId;
		this.urlLabelId = urlLabelId;
		this.nameTypeface = nameTypeface;
		this.urlTypeface = urlTypeface;
	}
	
	/**
	 * Shared row builder called by subclass getView overrides. Reuses convertView when the list
	 * recycles a row, so every label must be set on each call or old text would stay. A null
	 * typeface keeps whatever the layout already set.
	 */
	public View getView(int position, View convertView, ViewGroup parent, 
			               String name, String url) {
		
		// Only needed when no recycled row is passed in, but it is fetched on every call.
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		
		if (convertView == null)
			convertView = inflater.inflate(resource, parent, false);
		
		// The row layout must contain both label IDs, or the cast result is null and setText
		// throws.
		TextView nameView = (TextView) convertView.findViewById(nameLabelId);
		nameView.setText(name);
		if (nameTypeface != null)
			nameView.setTypeface(nameTypeface);
		
		TextView urlView = (TextView) convertView.findViewById(urlLabelId);
		urlView.setText(url);
		if (urlTypeface != null)
			urlView.setTypeface(urlTypeface);
		
		return convertView;
	}

}
