/*
 * Gives the broker desktops fragment its view by inflating one fixed layout, with no state or
 * logic.
 */
package com.drarovex.rubato.client.ui.presession.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.drarovex.rubato.client.ui.R;

public class RubatoBrokerDesktopsFragment extends Fragment {


	public RubatoBrokerDesktopsFragment() {
	}
	
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) 
	{
        // Passing false lets the fragment manager attach the view; container only supplies layout
        // parameters.
        View rootView = inflater.inflate(R.layout.fragment_rubato_broker_desktops, container, false);
        return rootView;
	}

}
