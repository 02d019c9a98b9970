/*
 * Inflates the connection servers layout as this fragment's whole view, holding no state.
 */
package com.drarovex.rubato.client.ui.presession.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.drarovex.rubato.client.ui.R;

public class RubatoConnectionServersFragment extends Fragment {

	/**
	 * The framework needs this public no-argument constructor to re-create the fragment.
	 */
	public RubatoConnectionServersFragment() {
	}

    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) 
    {
        View rootView = inflater.inflate(R.layout.fragment_rubato_connection_servers, container, false);
        return rootView;
    }
}
