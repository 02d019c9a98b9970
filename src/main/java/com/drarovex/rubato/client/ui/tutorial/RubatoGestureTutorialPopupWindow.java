package com.drarovex.rubato.client.ui.tutorial;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.drarovex.rubato.client.ui.R;

/**
 * Specialization of {@code RubatoTutorialPopupWindow} for multi finger gesture tutorials.
 * Is used to display the details for 1,2,3, or 4 finger gestures.
 * This class is responsible for also initializing its layout.
 */
@SuppressLint("InlinedApi")
public class RubatoGestureTutorialPopupWindow extends RubatoTutorialPopupWindow {

  /**
   * Starts on the one finger entries, so the 1 finger label is highlighted on open.
   */
  public RubatoGestureTutorialPopupWindow(Activity parent) {
    // Call super without outside-touch dismissal and with a full-size layout.
    super(R.layout.rubato_layout_tutorial_gestures, parent, false, false);
    
    // Initialize the layout.
    // Set the background to dim out the entire activity.
    setBackgroundDrawable(parent.getResources().getDrawable(android.R.drawable.screen_background_dark_transparent));
    // Will also allow the mask overlay to dismiss the popup window.
    getContentView().findViewById(R.id.gestureTutorialPopupMask).setOnClickListener(new View.OnClickListener() {
      // The mask covers the whole window, so a tap anywhere outside the entries closes it even
      // though outside-touch dismissal is off.
      @Override
      public void onClick(View v) { dismiss(); }
    });
    
    // Display the entries for the finger count
    displayGesturesTutorialEntries(1);
  }
  
  /**
   * Will update the layout of the popup window. Will change which tutorial entries are dislpayed.
   * By passing the amount of fingers used.
   * @param fingerAmount The amount of fingers used by the gesture tutorial entry.
   */
  public void displayGesturesTutorialEntries(int fingerAmount) {
    // Checked here so fingerAmount - 1 below stays a valid index into the four labels.
    if (fingerAmount < 1 || fingerAmount > 4) {
      throw new IllegalArgumentException();
    }
    
    final View contentView = getContentView();
    contentView.invalidate();
    
    // Update text styles to indicate the selected entry to display.
    final TextView[] fingerTextArray = new TextView[] {
        (TextView) contentView.findViewById(R.id.oneFingerTextView),
        (TextView) contentView.findViewById(R.id.twoFingerTextView),
        (TextView) contentView.findViewById(R.id.threeFingerTextView),
        (TextView) contentView.findViewById(R.id.fourFingerTextView),
    };
    // Listeners are set again on every call; each replaces the previous one, so clicks do not
    // stack.
    for (TextView text : fingerTextArray) {
      // Each label's tag must hold its finger count as text, for example "2"; a missing or
      // non-numeric tag fails in parseInt or toString.
      text.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) { displayGesturesTutorialEntries(Integer.parseInt(v.getTag().toString())); }
      });
      
      // Every label is greyed first, then only the selected one is recoloured, so exactly one
      // stays highlighted.
      text.setTextColor(parent.getResources().getColor(R.color.rubato_gesture_tutorial_text_disabled));
    }
    // Update the text result to reflect the newly selected item.
    fingerTextArray[fingerAmount - 1].setTextColor(parent.getResources().getColor(R.color.rubato_tutorial_aqua_color));
    
    // Get a reference to the selector layout.
    LinearLayout selectorLayout = (LinearLayout) contentView.findViewById(R.id.gestureTutorialSelectorLayout);
    
    // Remove all elements before adding all the new ones.
    selectorLayout.removeAllViews();
    // The entry rows are rebuilt from scratch on each call, since the list was cleared just above.
    LayoutInflater inflater = (LayoutInflater) parent.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
    
    for (RubatoGestureTutorialEntry entry : RubatoGestureTutorialEntryUtility.getEntries(fingerAmount)) {
      // Inflated with the parent for layout params but not attached, so addView below adds it
      // exactly once.
      LinearLayout entryLayout = (LinearLayout) inflater.inflate(R.layout.rubato_gesture_tutorial_item, selectorLayout, false);
      ((TextView) entryLayout.findViewById(R.id.gestureEntryTitleView)).setText(entry.getTitle());
      ((ImageView) entryLayout.findViewById(R.id.gestureEntryImageView)).setImageDrawable(parent.getResources().getDrawable(entry.getImage()));
      ((TextView) entryLayout.findViewById(R.id.gestureEntryDescriptionView)).setText(entry.getDescription());
      
      // Add to the layout before configuring so that the button can be accessed either way.
      selectorLayout.addView(entryLayout);
      
      // If there is no video specified then don't offer that button.
      String videoUri = parent.getResources().getString(entry.getVideo());
      // The button's tag carries the video URI for whatever click handling reads it.
      final ImageButton button = (ImageButton) entryLayout.findViewById(R.id.gestureTutorialVideoButton);
      // A blank or whitespace-only video string hides the button instead of tagging it.
      if (!videoUri.trim().isEmpty()) {
        button.setTag(videoUri);
      } else {
        button.setVisibility(View.GONE);
      }
    }
    
    // Re-apply the layout.
    contentView.requestLayout();
  }
}
