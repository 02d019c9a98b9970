/*
 * TextView that replaces its typeface with the tutorial font as soon as it is built from XML
 * attributes.
 */
package com.drarovex.rubato.client.ui.tutorial;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.drarovex.rubato.client.ui.RubatoFontUtility;

/**
 * Specialization of {@code TextView} with {@code RubatoFontUtility} initializing the {@code Typeface}.
 */
public class RubatoTutorialTextView extends TextView {

  public RubatoTutorialTextView(Context context, AttributeSet attrs) {
    super(context, attrs);
    
    // Applied after super, so it overrides any typeface set by the XML attributes.
    Typeface font = RubatoFontUtility.getInstance().getTutorialTypeface();
    setTypeface(font);
  }
}
