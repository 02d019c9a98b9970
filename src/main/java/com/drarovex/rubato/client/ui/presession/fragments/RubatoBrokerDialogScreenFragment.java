package com.drarovex.rubato.client.ui.presession.fragments;

import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.drarovex.rubato.client.ui.R;
import com.drarovex.rubato.client.util.RubatoLog;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Builds a broker dialog at runtime by stacking views one under another in the dialogAuthPage
 * layout. Each added view takes the next of eight fixed IDs, so later views can be placed below it
 * and looked up again.
 */
public class RubatoBrokerDialogScreenFragment extends Fragment {

	// Pre-allocated view IDs for the dynamically added dialog elements
	private final int numberOfViewSupported  = 8;
	private final int [] dialogViewResIds = 
		{R.id.dialog_item_1, R.id.dialog_item_2, R.id.dialog_item_3, R.id.dialog_item_4,
		 R.id.dialog_item_5, R.id.dialog_item_6, R.id.dialog_item_7, R.id.dialog_item_8};
	
	private int dialogViewResIndex = 0;
	/**
	 * Always the ID of the view above the next one. It stays on the first ID until a second view
	 * is added.
	 */
	private int lastViewResId = dialogViewResIds[dialogViewResIndex]; //initial value
	/**
	 * IDs of added buttons, kept so they can be enabled or disabled together later. Reset leaves
	 * this list as it is.
	 */
	private ArrayList<Integer> buttonItemResId = new ArrayList<Integer>();


	public RubatoBrokerDialogScreenFragment() {
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, 
			                 Bundle savedInstanceState)  
	{
		View rootView = inflater.inflate(R.layout.fragment_rubato_broker_dialog_screen, 
				                         container, false);
		return rootView;
	}

	/**
	 * Plain labels get fixed styling. Returns the assigned view ID, or -1 once all eight slots are
	 * used.
	 */
	public int addDialogElement(TextView elementText)
	{
		// Style any TextView that are not User input field
		elementText.setTextSize(18);
		elementText.setTextColor(Color.BLACK);

		return addDialogViewElement(elementText);
	}

	/**
	 * A disabled field becomes read-only text and keeps its default styling. An enabled field gets
	 * input styling and a visible-password input type, so typed text is not masked.
	 */
	public int addDialogElement(EditText elementText, Boolean enabled)
	{		
		// Enable/Disable element
		if (!enabled)
			disableEditText(elementText);
		else 
		{
			// Style EditText that are User input Field - for password use InputType.TYPE_TEXT_VARIATION_PASSWORD
			elementText.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
			elementText.setTextColor(Color.LTGRAY);
			elementText.setTextSize(24);
			elementText.setCursorVisible(true);
			elementText.setMinimumWidth(24);
		}
		return addDialogViewElement(elementText);
	}

	/**
	 * The button ID is recorded even when the add fails and returns -1.
	 */
	public int addDialogElement(Button button)
	{
		// Enable button
		button.setEnabled(true);
		int resId = addDialogViewElement(button);
		buttonItemResId.add(resId); //used for future reference
		return resId;
	}

	/**
	 * Must run after onCreateView, because getView() is used. After this the next view gets the
	 * first ID again with no BELOW rule.
	 */
	public void resetDialogElements()
	{
		RelativeLayout dlgLayout = (RelativeLayout) getView().findViewById(R.id.dialogAuthPage);

		// Empty all elements on Layout and reset viewResource
		dlgLayout.removeAllViews(); 		
		dialogViewResIndex = 0;
		lastViewResId = dialogViewResIds[dialogViewResIndex];
	}

	/**
	 * Clearing the key listener as well as disabling stops any text entry, and the transparent
	 * background makes the field look like a label.
	 */
	private void disableEditText(EditText editText) 
	{
		editText.setFocusable(false);
		editText.setEnabled(false);
		editText.setCursorVisible(false);
		editText.setKeyListener(null);
		editText.setBackgroundColor(Color.TRANSPARENT);	    
	}

	@SuppressWarnings("unused")
	private void enableButtons(boolean enable)
	{
		Iterator<Integer> i = buttonItemResId.iterator(); 
		while(i.hasNext())
		{
			int buttonResId = i.next();
			Button button = (Button) getView().findViewById(R.id.dialogAuthPage).findViewById(buttonResId);
			if (button != null)
			{
				button.setEnabled(enable);
				button.setTextColor(enable ? Color.BLACK : Color.GRAY);		
			}
		}
	}

	/**
	 * Gives the view the next free ID, centres it, and places it below the one before. For
	 * example, the third call sets dialog_item_3 BELOW dialog_item_2, then moves the index to 3.
	 * The index only grows until reset.
	 */
	private int addDialogViewElement (View view)
	{
		// Validate dialogViewResIndex in case more fields are added than supported
		if (dialogViewResIndex >= dialogViewResIds.length)
		{
			RubatoLog.v(getClass().getSimpleName(), "Error: number of dialog authentication fields are more than supported number of fields");
			return -1;
		}

		//Get handle to current dialog authentication layout
		RelativeLayout dlgLayout = (RelativeLayout) getView().findViewById(R.id.dialogAuthPage);

		// Identify the last added View to current dialog Layout and indexOf dialog Authentication field
		lastViewResId = dialogViewResIds[(dialogViewResIndex==0)?0:(dialogViewResIndex-1)];

		//assign the next pre-allocated ID to the current view
		view.setId(dialogViewResIds[dialogViewResIndex]);

		// Define the view's width/height and alignment
		RelativeLayout.LayoutParams newViewLayoutParam = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		newViewLayoutParam.addRule(RelativeLayout.CENTER_HORIZONTAL);

		// Place the new view below the previously added view (not for the first view)
		if(dialogViewResIndex != 0)
			newViewLayoutParam.addRule(RelativeLayout.BELOW, lastViewResId);

		// Layout the attribute and add it to the parent view
		dlgLayout.addView(view, newViewLayoutParam);

		//return Linked Resource Id for current field display - increase idResIndex
		return dialogViewResIds[dialogViewResIndex++];
	}
	
	/**
	 * Fixed at 8 to match the length of dialogViewResIds.
	 */
	public int getMaxViewElementNumber()
	{
		return numberOfViewSupported;
	}
}
