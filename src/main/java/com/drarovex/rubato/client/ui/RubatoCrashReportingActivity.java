package com.drarovex.rubato.client.ui;

import android.graphics.Color;
import android.os.Bundle;
import android.widget.TextView;
import com.drarovex.rubato.client.util.RubatoConstants;

/**
 * <p>
 * Generic Activity to display fatal exceptions. 
 * This activity does not call finish() (or restart) rubato if a fatal error 
 * triggers this activity.  If left alone, Rubato wont do anything, except
 * display the stack-trace passed to this activity.
 * </p>
 *
 */
public class RubatoCrashReportingActivity extends RubatoAbstractActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Throws NullPointerException if the intent carries no extras; a missing "key-stacktrace"
        // entry only leaves the view empty.
        final String stacktrace = getIntent().getExtras().getString(RubatoConstants.KEY_STACKTRACE);
        
        // Do very simple display of stack-trace, no need for layouts
        TextView view = new TextView(getBaseContext());
        view.setText(stacktrace);
        // Black text is set explicitly rather than taken from the theme.
        view.setTextColor(Color.BLACK);
        setContentView(view);                
    }    
}
