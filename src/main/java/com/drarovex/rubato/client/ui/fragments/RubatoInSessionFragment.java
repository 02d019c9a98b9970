/*
 * Inflates the in-session layout into the given container without attaching it, and adds no other
 * behavior.
 */
package com.drarovex.rubato.client.ui.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.drarovex.rubato.client.ui.R;

/**
 * The "in-session" Fragment.
 */
public class RubatoInSessionFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view itself.
        View rootView = inflater.inflate(R.layout.fragment_rubato_in_session, container, false);
        return rootView;
    }
}
