package com.drarovex.rubato.client.ui.presession;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;

import com.drarovex.rubato.client.db.RubatoBrokerDBO;
import com.drarovex.rubato.client.ui.R;

import java.util.List;

/**
 * Broker rows show the broker name over its address, using the server item label IDs.
 */
public class RubatoPresessionBrokerAdapter extends
		RubatoPreSessionBaseAdapter<RubatoBrokerDBO> {
	
	private static int NAME_LABEL = R.id.rubato_presession_server_item_name_label;
	private static int URL_LABEL = R.id.rubato_presession_server_item_url_label;
	
	/**
	 * @param context The current context.
	 * @param resource The resource ID for a layout file containing a TextView to use when
	 *                 instantiating views.
	 * @param nameTypeface The typeface for display name text.
	 * @param urlTypeface The typeface for URL text.
	 * @param objects The objects to represent in the ListView.
	 */
	public RubatoPresessionBrokerAdapter(Context context, int resource,
			Typeface nameTypeface, Typeface urlTypeface,
			List<RubatoBrokerDBO> objects) {
		super(context, resource, NAME_LABEL, URL_LABEL, nameTypeface, 
	              urlTypeface, objects);
	}
	
	/**
	 * A null item returns a null row instead of throwing.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		RubatoBrokerDBO item = getItem(position);
		if (item != null)
			return super.getView(position, convertView, parent, item.getBrokerName(), 
				    item.getBrokerAddress());
		return null;
	}

}
