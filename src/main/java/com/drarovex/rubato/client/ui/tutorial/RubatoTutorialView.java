/*
 * ImageView subclass with no added behavior, giving tutorial layouts a distinct type to declare.
 */
package com.drarovex.rubato.client.ui.tutorial;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Specialization of {@code ImageView} used by the tutorial layouts.
 */
public class RubatoTutorialView extends ImageView {
  
  public RubatoTutorialView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  public RubatoTutorialView(Context context, AttributeSet attrs) {
    // Passes defStyle 0, so no default style attribute is applied.
    this(context, attrs, 0);
  }
}
