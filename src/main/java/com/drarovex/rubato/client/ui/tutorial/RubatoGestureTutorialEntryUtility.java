/*
 * Maps a finger count to the fixed, ordered list of gesture tutorial entries, which the gesture
 * popup inflates as one row per entry.
 */
package com.drarovex.rubato.client.ui.tutorial;

import com.drarovex.rubato.client.ui.R;

/**
 * Utility to get the appropriate tutorial entries for the requested finger amount.
 */
public class RubatoGestureTutorialEntryUtility {
  
  /**
   * Builds a new array on each call, and the array order is the display order. Counts 3 and 4
   * return empty arrays, and any other count throws.
   */
  public static RubatoGestureTutorialEntry[] getEntries(int fingers) {
    
    switch (fingers) {
      case 1:
        return new RubatoGestureTutorialEntry[] {
            new RubatoGestureTutorialEntry(R.string.tutorial_title_tap, R.string.tutorial_desc_1f_tap, R.drawable.one_finger_tap, R.string.tutorial_video_1f_tap),
            new RubatoGestureTutorialEntry(R.string.tutorial_title_tap_drag, R.string.tutorial_desc_1f_tap_drag, R.drawable.one_finger_tap_drag, R.string.tutorial_video_1f_tap_drag),
            new RubatoGestureTutorialEntry(R.string.tutorial_title_tap_hold, R.string.tutorial_desc_1f_tap_hold, R.drawable.one_finger_tap_hold, R.string.tutorial_video_1f_tap_hold),
            new RubatoGestureTutorialEntry(R.string.tutorial_title_double_tap, R.string.tutorial_desc_1f_double_tap, R.drawable.one_finger_double_tap, R.string.tutorial_video_1f_double_tap),
            new RubatoGestureTutorialEntry(R.string.tutorial_title_drag_vertical, R.string.tutorial_desc_1f_drag_vertical, R.drawable.one_finger_scroll_up_down, R.string.tutorial_video_1f_drag)
        };
      case 2:
        return new RubatoGestureTutorialEntry[] {
            new RubatoGestureTutorialEntry(R.string.tutorial_title_pinch_spread, R.string.tutorial_desc_2f_pinch_spread, R.drawable.two_finger_pinch_spread, R.string.tutorial_video_2f_pinch_spread),
            new RubatoGestureTutorialEntry(R.string.tutorial_title_double_tap, R.string.tutorial_desc_2f_double_tap, R.drawable.two_finger_double_tap, R.string.tutorial_video_2f_double_tap)
        };
      // An empty result is valid: the popup's loop adds nothing and leaves the selector layout
      // empty.
      case 3: return new RubatoGestureTutorialEntry[] {};
      case 4: return new RubatoGestureTutorialEntry[] {};
    }
    
    // Reached for counts outside 1 to 4, such as 0 or 5; the popup checks the same range before
    // calling.
    throw new IllegalArgumentException();
  }
}
