/*
 * Binds the options-screen controls to one stored preferences object in both directions. Control
 * listeners write each change into prefs, and updateSettings copies prefs back into the controls,
 * once while the view is created and again on every PREFERENCES_CHANGED bus event. The bus
 * listener is added in onCreateView and removed in onDestroyView, so those two must stay paired.
 * On Chromebooks an OK button is shown that sends a back key press to the activity.
 */
package com.drarovex.rubato.client.ui.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.Switch;

import com.drarovex.rubato.client.bus.RubatoBusEvent;
import com.drarovex.rubato.client.bus.RubatoBusEventListener;
import com.drarovex.rubato.client.bus.RubatoEventBus;
import com.drarovex.rubato.client.db.RubatoDBHelper;
import com.drarovex.rubato.client.db.RubatoPreferencesDBO;
import com.drarovex.rubato.client.ui.R;
import com.drarovex.rubato.client.util.RubatoConstants;
import com.drarovex.rubato.client.util.RubatoLog;
import com.drarovex.rubato.client.util.RubatoUtility;

/**
 * Class for presenting the "Options" dialog box.
 */
public class RubatoOptionsFragment extends Fragment {

    /**
     * Looked up in onCreateView. They are null before that, and updateSettings dereferences them.
     */
    private Spinner certificateModeSpinner;

    private Switch hostNativeGesturesSwitch;

    private Spinner resolutionSpinner;

    private Switch analyticsSwitch;

    /**
     * Kept so onDestroyView removes exactly the instance that was registered.
     */
    private RubatoBusEventListener preferencesListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Every listener below captures this one prefs object, so all writes and refreshes use the
        // same instance.
        final RubatoPreferencesDBO prefs = RubatoDBHelper.getInstance().getManager().getPreferences();

        View rootView = inflater.inflate(R.layout.fragment_rubato_options_screen, container, false);

        // One listener serves both switches; the view id decides which preference is written.
        CompoundButton.OnCheckedChangeListener listener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (buttonView.getId() == R.id.analyticsSwitch) {
                    prefs.setAnalyticsEnabled(isChecked);
                } else if (buttonView.getId() == R.id.hostNativeGesturesSwitch) {
                    // Touch mode 0 means host-native gestures
                    prefs.setTouchMode(isChecked ? RubatoConstants.TOUCH_MODE_AUTO : RubatoConstants.TOUCH_MODE_LOCAL);
                }
            }
        };

        certificateModeSpinner = (Spinner) rootView.findViewById(R.id.certificateModeSpinner);
        hostNativeGesturesSwitch = (Switch) rootView
                .findViewById(R.id.hostNativeGesturesSwitch);
        resolutionSpinner = (Spinner) rootView.findViewById(R.id.resolutionSpinner);
        analyticsSwitch = (Switch) rootView.findViewById(R.id.analyticsSwitch);

        // Runs before the switch listeners are attached, so setting their initial checked state
        // does not write the values back into prefs.
        updateSettings(prefs);

        certificateModeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The spinner position is stored as the certificate mode, so item order must match
                // the mode values read back in updateSettings.
                prefs.setCertificateMode(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        hostNativeGesturesSwitch.setOnCheckedChangeListener(listener);
        resolutionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // An item that splits on the delimiter into two numbers W and H stores (W, H). Any
                // other item stores (-1, -1). Non-numeric parts make Integer.parseInt throw
                // NumberFormatException.
                String str = (String) resolutionSpinner.getSelectedItem();
                String[] parts = str.split(RubatoConstants.RESOLUTION_DELIMITER);
                if (parts.length == 2) {
                    prefs.setPreferredSize(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]));
                } else {
                    prefs.setPreferredSize(-1, -1);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        analyticsSwitch.setOnCheckedChangeListener(listener);

        Button okButton = (Button) rootView.findViewById(R.id.okButton);

        // The OK button is made visible and wired only on Chromebooks; elsewhere it keeps its
        // layout visibility.
        if (RubatoUtility.isChromebook()) {
            okButton.setVisibility(View.VISIBLE);
            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A full key press, down then up, is dispatched so leaving the screen follows
                    // the same path as the back key.
                    getActivity().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN,
                            KeyEvent.KEYCODE_BACK));
                    getActivity().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP,
                            KeyEvent.KEYCODE_BACK));
                }
            });
        }

        // Refreshes the controls when preferences change elsewhere; the change arrives off the UI
        // thread, so it is posted to the activity. The listener goes with the view.
        RubatoEventBus.getInstance().addListener(preferencesListener = new RubatoBusEventListener() {
            @Override
            public boolean onBusEvent(RubatoBusEvent event) {
                switch (event.getType()) {
                case PREFERENCES_CHANGED:
                    // getActivity() is null once the fragment is detached; then the refresh is
                    // skipped and only a warning is logged.
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                updateSettings(prefs);
                            }
                        });
                    } else {
                        RubatoLog.w(RubatoOptionsFragment.class.getSimpleName(),
                                "getActivity() returned null!");
                    }
                    // PREFERENCES_CHANGED is reported as handled even when no refresh happens;
                    // every other type returns false.
                    return true;
                default:
                    return false;
                }
            }
        });

        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Without this removal, a later PREFERENCES_CHANGED would call updateSettings on views
        // that no longer belong to a live screen.
        RubatoEventBus.getInstance().removeListener(preferencesListener);
        super.onDestroyView();
    }

    /**
     * Update the User Interface elements with the settings in the given
     * preferences.
     */
    private void updateSettings(RubatoPreferencesDBO prefs) {
        analyticsSwitch.setChecked(prefs.isAnalyticsEnabled());
        // The stored mode is used directly as the spinner index, mirroring how the
        // certificate-mode listener stores position.
        certificateModeSpinner.setSelection(prefs.getCertificateMode());
        hostNativeGesturesSwitch
                .setChecked(prefs.getTouchMode() == RubatoConstants.TOUCH_MODE_AUTO);

        // Select the item in the resolution spinner that matches the preferred size
        SpinnerAdapter adapter = resolutionSpinner.getAdapter();
        // The first item whose parsed size equals the preferred width and height is selected.
        // Example: a preferred size of -1 by -1 matches no two-part item, so the current selection
        // is left unchanged.
        for (int i = 0; i < adapter.getCount(); i++) {
            String str = (String) adapter.getItem(i);
            String[] parts = str.split(RubatoConstants.RESOLUTION_DELIMITER);
            if (parts.length == 2) {
                int xPixels = Integer.parseInt(parts[0]);
                int yPixels = Integer.parseInt(parts[1]);
                if (xPixels == prefs.getPreferredWidth()
                        && yPixels == prefs.getPreferredHeight()) {
                    resolutionSpinner.setSelection(i);
                    break;
                }
            }
        }
    }
}
