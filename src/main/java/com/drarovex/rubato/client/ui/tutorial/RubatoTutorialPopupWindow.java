package com.drarovex.rubato.client.ui.tutorial;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.PopupWindow;

import com.drarovex.rubato.client.ui.R;

/**
 * The annotation is placed ahead of the Javadoc, so it still applies to the class.
 */
@SuppressLint({"InlinedApi", "ClickableViewAccessibility"})
/**
 * The base {@code PopupWindow} class for tutorial overlays that are dispalyed over other layouts.
 * Responsible for initializing the layouts and compatibility related calls.
 */
public class RubatoTutorialPopupWindow extends PopupWindow {

  protected final Activity parent;
  
  // Defaults to outside-touch dismissal and a wrap-content window.
  public RubatoTutorialPopupWindow(int contentView, Activity parent) {
    this(contentView, parent, true, true);
  }
  
  // contentView is a layout resource id and must contain a view with id closeButton, otherwise
  // setting its listener throws.
  public RubatoTutorialPopupWindow(int contentView, Activity parent, boolean isOutsideTouchable, boolean wrapContent) {
    super(parent);
    this.parent = parent;
    
    // Use the LayoutInflater of the parent Activity that will be anchoring this PopupWindow.
    LayoutInflater inflater = (LayoutInflater) parent.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
    // Inflated with no root, so the layout's top-level layout params are dropped; size comes from
    // setWindowLayoutMode instead.
    setContentView(inflater.inflate(contentView, null));
    
    if (wrapContent) {
      setWindowLayoutMode(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    } else {
      setWindowLayoutMode(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }
    
    // Get a reference to the close button.
    ImageButton close = (ImageButton) getContentView().findViewById(R.id.closeButton);
    // A click on the close button will close the entire dialog, this is the generic case.
    close.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        dismiss();
      }
    });
    
    if (isOutsideTouchable) {
      setOutsideTouchable(true);
      setTouchInterceptor(new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
          // Any release inside the window, or any touch outside it, dismisses the popup.
          if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_OUTSIDE) {
            dismiss();
          }
          
          // Always consumes the event, so the content views never receive touches when outside
          // dismissal is on.
          return true;
        }
      });
    }
  }
  
  // Shown first, then forced to 800 by 600 pixels, overriding the layout mode chosen in the
  // constructor.
  public void show(View anchor) {
    // Ask the system to display this popup window over the anchor view.
    showAsDropDown(anchor);
    // Force the size of the popup window.
    update(anchor, 800, 600);
  }
  
  Activity getParent() {
    return this.parent;
  }
}
