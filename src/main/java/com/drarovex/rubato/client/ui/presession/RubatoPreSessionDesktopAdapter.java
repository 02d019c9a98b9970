package com.drarovex.rubato.client.ui.presession;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;

import com.drarovex.rubato.client.presession.RubatoDesktop;
import com.drarovex.rubato.client.ui.R;

/**
 * Desktop rows show the desktop name on top and the same broker name on every row in place of a
 * URL.
 */
public class RubatoPreSessionDesktopAdapter extends RubatoPreSessionBaseAdapter<RubatoDesktop> {
	
	/**
	 * Shares its label IDs with the recent desktop adapter, so both render into the same row
	 * layout.
	 */
	private static int NAME_LABEL = R.id.rubato_presession_desktop_item_name_label;
	private static int URL_LABEL = R.id.rubato_presession_desktop_item_url_label;
	
	private String brokerName;
	
	/**
	 * @param context The current context.
	 * @param resource The resource ID for a layout file containing a TextView to use when
	 *                 instantiating views.
	 * @param nameTypeface The typeface for display name text.
	 * @param urlTypeface The typeface for URL text.
	 * @param brokerName The broker name to display in place of URL
	 * @param objects The objects to represent in the ListView.
	 */
	public RubatoPreSessionDesktopAdapter(Context context, int resource, Typeface nameTypeface, 
                                          Typeface urlTypeface, String brokerName, 
                                          RubatoDesktop[] objects) {
		super(context, resource, NAME_LABEL, URL_LABEL, nameTypeface, urlTypeface, objects);
		this.brokerName = brokerName;
	}
	
	/**
	 * Assumes every array item is non-null, since the desktop name is read without a check.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		RubatoDesktop item = getItem(position);
		return super.getView(position, convertView, parent, item.getDesktopName(), brokerName);
	}

}
