/*
 * An invisible, zero-sized EditText that brings up the soft keyboard and turns what the input
 * method types into synthesized KeyEvents, rather than keeping the typing as text.
 * onCreateInputConnection gives the IME a RubatoInputConnection. That connection turns committed
 * and composing text into one multi-character KeyEvent, preceded by DEL down/up pairs when earlier
 * composed text must be undone, and turns backward deletions into DEL pairs. The field is kept
 * holding the single space DEFAULT_VALUE: reset restores it and restarts input under resetLock,
 * and while isResetting is set most connection overrides return false or null.
 */
package com.drarovex.rubato.client.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.os.SystemClock;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.TextKeyListener;
import android.util.AttributeSet;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.ExtractedText;
import android.view.inputmethod.ExtractedTextRequest;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/** A class to attract, capture, and report character-input from soft-keyboards. */
@SuppressLint("InlinedApi")
public class RubatoHiddenEditText extends EditText {
	public interface Listener {
		/**
		 * Enables clients of this class to capture KeyEvent
		 */
		boolean onKeyEvent(KeyEvent event);
	}
	
	/**
	 * Text the field is reset to; with the cursor after it, the field holds one character for a
	 * backspace to remove instead of being empty.
	 */
	private static final String DEFAULT_VALUE = " ";
	/**
	 * True only inside reset(boolean), while the text is replaced and input restarted; the
	 * connection overrides and the TextWatcher test it to stand aside for that window.
	 */
	private final AtomicBoolean isResetting = new AtomicBoolean();
	/**
	 * Serializes reset calls so two resets cannot interleave their set and clear of isResetting.
	 */
	private final Lock resetLock = new ReentrantLock();

	/**
	 * A new instance, with lastCharSequence null, is built each time onCreateInputConnection runs,
	 * such as after reset restarts input, so diffs never span two connections.
	 */
	class RubatoInputConnection extends InputConnectionWrapper {
		final KeyEvent theDownDelEvent = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL);
		final KeyEvent theUpDelEvent = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL);
		
		/// @NOTE last CharSequence passed into setComposingText
		CharSequence lastCharSequence = null;
		
		RubatoInputConnection(final InputConnection target, final boolean mutable) {
			super(target, mutable);
		}
		
		@Override
		public boolean deleteSurroundingText(final int beforeLength, final int afterLength) {
			// Only purely backward deletions become key events: beforeLength 2 with afterLength 0
			// sends two DEL pairs, four events, while any deletion after the cursor is only
			// forwarded.
			if ( afterLength == 0 ) {
				for ( int i = 0; i < beforeLength; ++i ) {
					sendKeyEvent(theDownDelEvent);
					sendKeyEvent(theUpDelEvent);
				}
			}
			
			// Still forwarded so the field's own text shrinks too; if it empties, the TextWatcher
			// puts DEFAULT_VALUE back.
			return super.deleteSurroundingText(beforeLength, afterLength);
		}
		
		
		
		/**
		 * Committed text is never passed to super, so it leaves only as key events and never
		 * builds up in the field; clearing lastCharSequence ends the composition, and selecting
		 * everything lets the next edit replace the field's contents. Always returns true, and
		 * unlike the overrides below it does not test isResetting.
		 */
		@Override
		public boolean commitText(final CharSequence text, final int newCursorPosition) {
			sendKeyEvents(text, true);
			lastCharSequence = null;
			setSelection(0, length());
			return true;
		}
		
		@Override
		public boolean beginBatchEdit() {
			// During a reset, IME calls are refused with false or null instead of running against
			// the changing field; this guard, and the catch that logs and swallows a
			// NullPointerException from the wrapped connection, repeat in the overrides below.
			if (isResetting.get()) {
				return false;
			}
			
			try {
				return super.beginBatchEdit();
			} catch (final NullPointerException npe) {
				RubatoLog.w(getClass().getSimpleName(), "Smothering NPE in beginBatchEdit!");
				return false;
			}
		}
		
		@Override
		public boolean endBatchEdit() {
			if (isResetting.get()) {
				return false;
			}
			
			try {
				return super.endBatchEdit();
			} catch (final NullPointerException npe) {
				RubatoLog.w(getClass().getSimpleName(), "Smothering NPE in endBatchEdit!");
				return false;
			}
		}
		
		@Override
		public ExtractedText getExtractedText(final ExtractedTextRequest request, final int flags) {
			if (isResetting.get()) {
				return null;
			}
			
			try {
				return super.getExtractedText(request, flags);
			} catch (final NullPointerException npe) {
				RubatoLog.w(getClass().getSimpleName(), "Smothering NPE in getExtractedText!");
				return null;
			}
		}
		
		@Override
		public CharSequence getSelectedText(final int flags) {
			if (isResetting.get()) {
				return null;
			}
			
			try {
				return super.getSelectedText(flags);
			} catch (final NullPointerException npe) {
				RubatoLog.w(getClass().getSimpleName(), "Smothering NPE in getSelectedText!");
				return null;
			}
		}
		
		@Override
		public CharSequence getTextBeforeCursor(final int n, final int flags) {
			if (isResetting.get()) {
				return null;
			}
			
			try {
				return super.getTextBeforeCursor(n, flags);
			} catch (final NullPointerException npe) {
				RubatoLog.w(getClass().getSimpleName(), "Smothering NPE in getTextBeforeCursor!");
				return null;
			}
		}
		
		@Override
		public CharSequence getTextAfterCursor(final int n, final int flags) {
			if (isResetting.get()) {
				return null;
			}
			
			try {
				return super.getTextAfterCursor(n, flags);
			} catch (final NullPointerException npe) {
				RubatoLog.w(getClass().getSimpleName(), "Smothering NPE in getTextAfterCursor!");
				return null;
			}
		}
		
		@Override
		public boolean setComposingText(final CharSequence text, final int newCursorPosition) {
			if (isResetting.get()) {
				return false;
			}
			
			// Events go out before lastCharSequence is replaced, because the diff is taken against
			// the previous composition; the new text is then stored as the base for the next call.
			sendKeyEvents(text, false);
			
			lastCharSequence = text;
			return super.setComposingText(text, newCursorPosition);
		}
		
		@Override
		public boolean finishComposingText() {
			if (isResetting.get()) {
				return false;
			}
			
			lastCharSequence = null;
			try {
				return super.finishComposingText();
			} catch (final NullPointerException npe) {
				RubatoLog.w(getClass().getSimpleName(), "Smothering NPE in finishComposingText!");
				return false;
			}
		}
		
		@Override
		public boolean reportFullscreenMode(final boolean enabled) {
			if (isResetting.get()) {
				return false;
			}
			
			try {
				return super.reportFullscreenMode(enabled);
			} catch (final NullPointerException npe) {
				RubatoLog.w(getClass().getSimpleName(), "Smothering NPE in reportFullscreenMode!");
				return false;
			}
		}
		
		/**
		 * Sends the change from lastCharSequence to text. If text extends the old composition,
		 * only the added tail goes out: "he" then "hel" sends "l", and an equal text sends
		 * nothing. Otherwise one DEL pair per old character is sent, then the whole text: "hel"
		 * then "hex" sends three DEL pairs and "hex". With no prior composition, an empty text
		 * sends a single DEL pair only when absolute is true, as from commitText.
		 */
		private void sendKeyEvents(final CharSequence text, final boolean absolute) {
			char[] singleString = null;
			boolean eventWasSent = false;
			
			/// @NOTE go through simple case first -- where diff can be determined
			if ( text != null
					&& lastCharSequence != null 
					&& text.length() >= lastCharSequence.length()
					&& lastCharSequence.equals(text.subSequence(0, lastCharSequence.length())) ) {
				final int diffLength = text.length() - lastCharSequence.length();
				if ( diffLength != 0 ) {
					singleString = new char[diffLength];
					for ( int i = 0; i < diffLength; ++i ) {
						singleString[i] = text.charAt(lastCharSequence.length() + i);
					}
					eventWasSent = true;
				}
			/// @NOTE otherwise delete the previous composition and resend the whole text
			} else {
				int numDels = 0;
				if ( lastCharSequence != null ) {
					numDels = lastCharSequence.length();
				} else if ( text.length() == 0 && absolute ) {
					/// @NOTE only del here if absolute indicated
					numDels = 1;
				}
				
				if ( numDels > 0 ) {
					for ( int j = 0; j < numDels; ++j ) {
						sendKeyEvent(theDownDelEvent);
						sendKeyEvent(theUpDelEvent);
					}
				}
				
				/// @NOTE avoid String(0-length)
				if ( text.length() != 0 ) {
					singleString = new char[text.length()];
					for ( int i = 0; i < text.length(); ++i ) {
						singleString[i] = text.charAt(i);
					}
					
					eventWasSent = true;
				}
			}
			
			if ( eventWasSent ) {
				final long now = SystemClock.uptimeMillis();
				// All pending characters travel in one event from the KeyEvent characters
				// constructor, stamped with the current uptime and flagged as soft-keyboard input.
				sendKeyEvent(new KeyEvent(now, new String(singleString), KeyCharacterMap.VIRTUAL_KEYBOARD, KeyEvent.FLAG_SOFT_KEYBOARD | KeyEvent.FLAG_KEEP_TOUCH_MODE));
			}
		}
	}
	
	public RubatoHiddenEditText(final Context context) {
		super(context);
		initialize();
	}
	
	public RubatoHiddenEditText(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		initialize();
	}
	
	public RubatoHiddenEditText(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
		initialize();
	}
	
	/**
	 * The field is transparent, with zero-size text and no cursor, and stays INVISIBLE until
	 * setEnabled(true); it is focusable in touch mode so requestFocus can succeed there.
	 */
	private void initialize() {
		setBackgroundColor(Color.TRANSPARENT);
		setTextColor(Color.TRANSPARENT);
		setTextSize(0);
		setCursorVisible(false);
		setVisibility(View.INVISIBLE);
		setFocusableInTouchMode(true);
		setFocusable(true);
		
		setInputType(InputType.TYPE_NULL);
		setImeOptions(EditorInfo.IME_ACTION_NONE);
		
		isResetting.set(false);
		// Seeds DEFAULT_VALUE before the watcher below is attached, so this first reset never
		// reaches it.
		reset();
		
		addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(final Editable s) {
				// When a deletion empties the field, spans are cleared and the space restored; the
				// isResetting test keeps the setText inside reset from re-entering here.
				if (length() == 0 && !isResetting.get()) {
					s.clearSpans();
					reset();
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start,
					int before, int count) {
			}
		});
	}
	
	public void reset() {
		reset(true);
	}
	
	/**
	 * TextKeyListener.clear drops meta-key state such as Shift from the old text before it is
	 * replaced; the public reset always asks for this.
	 */
	private void reset(final boolean removeListeners) {
		resetLock.lock();
		try {
			isResetting.set(true);
			
			if (removeListeners) {
				TextKeyListener.clear(getText());
			}
			
			setText(DEFAULT_VALUE, TextView.BufferType.SPANNABLE);
			// Cursor after the space, at position 1, so a backspace has a character before it.
			setSelection(length());

			final InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			if (imm != null) {
				// Restarting makes the input method reconnect, which builds a fresh
				// RubatoInputConnection whose lastCharSequence starts null.
				imm.restartInput(this);
			}
			
			isResetting.set(false);
		} finally {
			resetLock.unlock();
		}
	}
	
	@Override
	public void setEnabled(final boolean enabled) {
		final InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		
		if (imm == null) {
			RubatoLog.e(getClass().getSimpleName(), "Unable to get InputMethodManager!");
			// A missing InputMethodManager is treated as fatal and thrown rather than ignored.
			throw new RuntimeException("Unable to get InputMethodManager!");
		} else {
			try {
				if (enabled) {
					// Resetting first gives the keyboard a fresh field and connection; SHOW_FORCED
					// asks for the keyboard without a user touch on the field.
					reset();
					setVisibility(View.VISIBLE);
					requestFocus();
					imm.showSoftInput(this, InputMethodManager.SHOW_FORCED);
				} else {
					if (getWindowToken() == null) {
						RubatoLog.w(getClass().getSimpleName(), "Window-token is null");
					}
					// Hiding is still attempted with a null token after the warning; a
					// NullPointerException in either branch is logged and swallowed.
					imm.hideSoftInputFromWindow(getWindowToken(), 0);
					setVisibility(View.INVISIBLE);
				}
			} catch (final NullPointerException npe) {
				RubatoLog.e(getClass().getSimpleName(), "Caught NPE!", npe);
			}
		}
	}
	
	@Override
	public boolean onCheckIsTextEditor() {
	    // Reports the view as a text editor even with TYPE_NULL input, so the input method manager
	    // will connect to it.
	    return true;
	}
	
	@Override
	public InputConnection onCreateInputConnection(final EditorInfo outAttrs) {
	    // Every connection the IME receives is this wrapper; mutable true lets its target be
	    // replaced later.
	    return new RubatoInputConnection(super.onCreateInputConnection(outAttrs), true);
	}
}
