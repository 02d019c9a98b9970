/*
 * Mirrors clipboard contents between the Android clipboard and the remote session. Data arriving
 * from the session through onClipboardReceivedData or onClipboardClear is written to the local
 * primary clip while the utility is enabled. Local changes are only flagged by
 * onPrimaryClipChanged. They are sent through RubatoCoreUtility when setEnabled switches the
 * utility on. On API level 18 no change listener is registered, so each switch to enabled reads
 * the clipboard and sends it only if it differs from the last data sent.
 */
package com.drarovex.rubato.client.insession;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Build;

import com.drarovex.pcoip.vchan.plugins.ClipboardData;
import com.drarovex.pcoip.vchan.plugins.ClipboardDataPlainText;
import com.drarovex.pcoip.vchan.plugins.ClipboardListener;
import com.drarovex.rubato.client.util.RubatoLog;

public class RubatoClipboardUtility implements ClipboardManager.OnPrimaryClipChangedListener, ClipboardListener {

	/**
	 * API level 18. SDK_INT must equal it exactly to take the path without a listener, so level 19
	 * registers a listener as usual.
	 */
	private static final int ANDROID_4_3_VERSION = 18;
	
	private final ClipboardManager theClipboardManager;
	private final Context theContext;
	/**
	 * Set by onPrimaryClipChanged and cleared by setEnabled on its next real state change.
	 */
	private boolean clipboardDataChanged;
	/**
	 * Used only on API 18 to skip resending data that equals the last data sent.
	 */
	private ClipboardData lastClipboardData;
	/**
	 * While false, data from the session is ignored and nothing is sent.
	 */
	private boolean enabled;
	private boolean isAndroid4_3;

	public RubatoClipboardUtility(Context context) {
		// Kept for coerceToText in getText.
		theContext = context.getApplicationContext();
		ClipboardManager manager = null;
		try {
			manager = (ClipboardManager) theContext.getSystemService(
					Context.CLIPBOARD_SERVICE);

			isAndroid4_3 = (Build.VERSION.SDK_INT == ANDROID_4_3_VERSION);
			if (!isAndroid4_3) {
				manager.addPrimaryClipChangedListener(this);
			}
			clipboardDataChanged = false;
			lastClipboardData = null;
			enabled = true;
		} catch (UnsupportedOperationException e) {
			// Incoming data is then ignored. The finally block still stores whatever manager was
			// obtained, which may be null.
			enabled = false;
			RubatoLog.e(getClass().getSimpleName(), "Unable to retrieve clipboard-manager!", 
					e);
		} finally {
			theClipboardManager = manager;
		}
	}

	/**
	 * Acts only when the value really changes. For example: disabled, a local copy sets the flag,
	 * then setEnabled(true) sends the text, and a second setEnabled(true) does nothing.
	 */
	public void setEnabled(boolean enabled) {
		if (enabled != this.enabled) {
			this.enabled = enabled;
			
			// The flag is also cleared when switching off, so a change seen just before disabling
			// is never sent.
			if (clipboardDataChanged || isAndroid4_3) {
				clipboardDataChanged = false;
				if (this.enabled) {
					processClipData();
				}
			}
			
			RubatoLog.v(getClass().getSimpleName(), 
					"Clipboard utility is " + (enabled ? "enabled" : "disabled"));			
		}
	}

	@Override
	public void onPrimaryClipChanged() {
		// Nothing is sent here. The change waits for the next switch to enabled.
		this.clipboardDataChanged = true;
	}

	@Override
	public void onClipboardClear() {
		if (!enabled) {
			return;
		}

		// A cleared remote clipboard becomes an empty plain-text clip.
		setText("");
	}

	@Override
	public void onClipboardReceivedData(final ClipboardData data) {
		if (!enabled) {
			return;
		}

		switch (data.format) {
		case PLAIN_TEXT:
			// The cast relies on the PLAIN_TEXT format tag matching the subclass.
			setText(((ClipboardDataPlainText) data).data);
			break;                

		default:
			RubatoLog.e(getClass().getSimpleName(), 
					"Received unsupported clipboard data format " + data.format);
			break;
		}
	}
	  
	/**
	 * Null or empty text produces no data, so nothing is sent.
	 */
	private void processClipData() {
		ClipboardData data = null;
		
		// HTML clips also pass this check, and getText coerces them to text.
		if (hasPlainText()) {
			String text = getText();
			if (text != null && text.length() > 0) {
				data = new ClipboardDataPlainText(text);
			}
		} else {
			RubatoLog.e(getClass().getSimpleName(), "Clipboard contains non-plain text data");
		}
		
		if (data != null) {
		RubatoCoreUtility core = RubatoCoreUtility.getInstance();
			if (isAndroid4_3) {
				// On Android 4.3 no change listener is registered, so clipboard data is
				// only sent when it differs from the data sent last time.
				if (data == null) {
					RubatoLog.w(getClass().getSimpleName(), "Clipboard data is null but it " +
							"shouldn't be!");
				} else if (data.equals(lastClipboardData)) {
					RubatoLog.w(getClass().getSimpleName(), "Clip data item unchanged");
				} else {
					// Recorded before sending, so an identical clip on the next enable is skipped.
					lastClipboardData = data;
				   	core.sendClipboardData(data);
				}
			} else {
				// This is normal operation for all other Android versions
				core.sendClipboardData(data);
			}
		}
	}
	
	private void setText (final String text) {
		// The clip is created with a null label.
		final ClipData clipData = ClipData.newPlainText(null, text);
		try {
			// Both caught exceptions are only logged, and the local clipboard keeps its old
			// contents.
			theClipboardManager.setPrimaryClip(clipData);
		} catch (SecurityException exception) {
			RubatoLog.e(getClass().getSimpleName(), "Failed to call setPrimaryClip: " 
					+ exception.getMessage());
		} catch (IllegalStateException exception) {
			RubatoLog.e(getClass().getSimpleName(), "Failed to call setPrimaryClip: " 
					+ exception.getMessage());
		}
	}

	private String getText() {
		final ClipData clipData = theClipboardManager.getPrimaryClip();
		if ((clipData != null) && (clipData.getItemCount() > 0)) {
			// Only the first item is read. Any further items are ignored.
			ClipData.Item item = clipData.getItemAt(0);
			final CharSequence data = item.coerceToText(theContext);
			if (data != null) {
				return data.toString();
			}
		}
		return null;
	}
		
	private boolean hasPlainText() {
		if (theClipboardManager.hasPrimaryClip()) {
			// True if the description lists either plain text or HTML.
			return theClipboardManager.getPrimaryClipDescription()
				.hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN) ||
				theClipboardManager.getPrimaryClipDescription()
				.hasMimeType(ClipDescription.MIMETYPE_TEXT_HTML);
		} else {
			return false;
		}
	}
}
