package com.drarovex.rubato.client.ui.presession;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;

import com.drarovex.rubato.client.db.RubatoRecentDesktopDBO;
import com.drarovex.rubato.client.ui.R;

import java.util.List;

/**
 * Recent desktop rows show the desktop name over the name of the broker it was reached through.
 */
public class RubatoPreSessionRecentDesktopAdapter extends
		RubatoPreSessionBaseAdapter<RubatoRecentDesktopDBO> {
	
	private static int NAME_LABEL = R.id.rubato_presession_desktop_item_name_label;
	private static int URL_LABEL = R.id.rubato_presession_desktop_item_url_label;
	
	/**
	 * @param context The current context.
	 * @param resource The resource ID for a layout file containing a TextView to use when
	 *                 instantiating views.
	 * @param nameTypeface The typeface for display name text.
	 * @param urlTypeface The typeface for URL text.
	 * @param objects The objects to represent in the ListView.
	 */
	public RubatoPreSessionRecentDesktopAdapter(Context context, int resource,
			Typeface nameTypeface, Typeface urlTypeface,
			List<RubatoRecentDesktopDBO> objects) {
		super(context, resource, NAME_LABEL, URL_LABEL, nameTypeface, 
				              urlTypeface, objects);
	}
	
	/**
	 * A recent desktop with a null broker makes the broker name lookup throw, and so does a null
	 * item.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		RubatoRecentDesktopDBO item = getItem(position);
		String displayName = item.getDesktopName();
		String url = item.getBroker().getBrokerName();
		return super.getView(position, convertView, parent, displayName, url);
	}
	
	
}
