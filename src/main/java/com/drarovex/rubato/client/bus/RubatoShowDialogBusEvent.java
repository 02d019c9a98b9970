/*
 * Describes a request to show a dialog, sent on the bus as a DIALOG_SHOW event. The public static
 * factories each choose a DialogType, a priority and any message, title, button texts or callback.
 * They pass these through chained private constructors, and every chain ends in the seven-argument
 * one. All fields are final, so an event cannot change once it is built. Priorities run from 0 to
 * 10: normal dialogs get 5, error dialogs 7, the congested and disconnected notices 4 and 6, and
 * fatal errors 10.
 */
package com.drarovex.rubato.client.bus;

public final class RubatoShowDialogBusEvent extends RubatoBusEvent
{
	public static final int MIN_PRIORITY = 0;
	public static final int MAX_PRIORITY = 10;
	/**
	 * (10 + 0) / 2 gives 5, so ERROR_PRIORITY below is 5 + 2 = 7.
	 */
	public static final int NORMAL_PRIORITY = (MAX_PRIORITY + MIN_PRIORITY) / 2;
	public static final int ERROR_PRIORITY = NORMAL_PRIORITY + 2;

	private final DialogType dialogType;
	private final String message;
	private final String title;
	/**
	 * Null for every dialog built without a callback, such as the plain info, fatal and
	 * notification dialogs.
	 */
	private final Callback callback;
	private final int priority;
	/**
	 * Only the three yes/no factories set yesText and noText; every other event leaves both null.
	 */
	private final String yesText;
	private final String noText;

	private RubatoShowDialogBusEvent(DialogType dialogType)
	{
		this(null, null, null, null, dialogType, null, NORMAL_PRIORITY);
	}

	private RubatoShowDialogBusEvent(DialogType dialogType, int priority)
	{
		this(null, null, null, null, dialogType, null, priority);
	}

	private RubatoShowDialogBusEvent(DialogType dialogType, Callback callback)
	{
		this(null, null, null, null, dialogType, callback, NORMAL_PRIORITY);
	}

	private RubatoShowDialogBusEvent(String message, String title, DialogType dialogType, int priority)
	{
		this(message, title, null, null, dialogType, null, priority);
	}

	private RubatoShowDialogBusEvent(String message, String title, DialogType dialogType, Callback callback, int priority)
	{
		this(message, title, null, null, dialogType, callback, priority);
	}

	private RubatoShowDialogBusEvent(String message, String title, DialogType dialogType)
	{
		this(message, title, null, null, dialogType, null, NORMAL_PRIORITY);
	}

	// the given text is used as the title; the message is left empty
	private RubatoShowDialogBusEvent(String title, DialogType dialogType, Callback callback)
	{
		// This resolves to the (message, title, type, callback) constructor with the message null,
		// so the event gets NORMAL_PRIORITY.
		this(null, title, dialogType, callback);
	}

	private RubatoShowDialogBusEvent(String message, String title, DialogType dialogType, Callback callback)
	{
		this(message, title, null, null, dialogType, callback, NORMAL_PRIORITY);
	}

	/**
	 * Every other constructor ends here. The priority is stored as given and is not checked
	 * against MIN_PRIORITY or MAX_PRIORITY.
	 */
	private RubatoShowDialogBusEvent(String message, String title, String yesText, String noText, DialogType dialogType, Callback callback, int priority)
	{
		super(Type.DIALOG_SHOW);

		this.dialogType = dialogType;
		this.message = message;
		this.title = title;
		this.callback = callback;
		this.priority = priority;
		this.yesText = yesText;
		this.noText = noText;
	}

	public String getYesText()
	{
		return yesText;
	}

	public String getNoText()
	{
		return noText;
	}

	public DialogType getDialogType() { return dialogType; }

	public String getMessage() { return message; }

	public String getTitle() { return title; }

	public Callback getCallback() { return callback; }

	public int getPriority() { return priority; }

	@Override
	public String toString()
	{
		// Fields that are null are left out of the text, but the priority is always printed.
		return "RubatoShowDialogBusEvent [" + (dialogType != null ? "dialogType=" + dialogType + ", " : "")
		       + (message != null ? "message=" + message + ", " : "") + (title != null ? "title=" + title + ", " : "") + (yesText != null ? "yesText=" + yesText + ", " : "") + (noText != null ? "noText=" + noText + ", " : "")
		       + (callback != null ? "callback=" + callback + ", " : "") + "priority=" + priority + ", "
		       + super.toString() + "]";
	}

	public static RubatoShowDialogBusEvent createShowDisconnectQueryEvent()
	{
		return new RubatoShowDialogBusEvent(DialogType.INSESSION_DISCONNECT_QUERY);
	}

	/**
	 * The priority is ERROR_PRIORITY - 3 = 4, one below NORMAL_PRIORITY.
	 */
	public static RubatoShowDialogBusEvent createShowCongestedNotificationEvent()
	{
		// warning dialogs are lower priority than error dialogs
		return new RubatoShowDialogBusEvent(DialogType.INSESSION_CONGESTED_NOTIFICATION, ERROR_PRIORITY - 3);
	}

	/**
	 * The priority is ERROR_PRIORITY - 1 = 6, between a normal dialog and an error dialog.
	 */
	public static RubatoShowDialogBusEvent createShowDisconnectedNotificationEvent()
	{
		return new RubatoShowDialogBusEvent(DialogType.INSESSION_DISCONNECTED_NOTIFICATION, ERROR_PRIORITY - 1);
	}

	/**
	 * The message comes from t.getMessage(), which can be null, and the title is the throwable's
	 * simple class name, such as "IOException". A null t throws NullPointerException.
	 */
	public static RubatoShowDialogBusEvent createShowFatalErrorDialog(Throwable t)
	{
		return new RubatoShowDialogBusEvent(t.getMessage(), t.getClass().getSimpleName(), DialogType.FATAL_ERROR, MAX_PRIORITY);
	}

	/**
	 * Delegates with a null callback, so the dialog gets ERROR_PRIORITY (7) and reports nothing
	 * back.
	 */
	public static RubatoShowDialogBusEvent createShowErrorDialog(Throwable t)
	{
		return createShowErrorDialog(t, null);
	}

	public static RubatoShowDialogBusEvent createShowErrorDialog(String message, String title)
	{
		return createShowErrorDialog(message, title, null);
	}
	
	public static RubatoShowDialogBusEvent createShowErrorDialog(String message, String title, Callback callback)
	{
		return new RubatoShowDialogBusEvent(message, title, DialogType.ERROR, callback, ERROR_PRIORITY);
	}
	
	public static RubatoShowDialogBusEvent createShowErrorDialog(Throwable t, Callback callback)
	{
		return createShowErrorDialog(t.getMessage(), t.getClass().getSimpleName(), callback);
	}

	/**
	 * Uses the same title and message derivation as the fatal dialog, but at ERROR_PRIORITY and
	 * with custom button texts.
	 */
	public static RubatoShowDialogBusEvent createShowErrorYesNoDialog(String yesText, String noText, Throwable t, Callback callback)
	{
		return new RubatoShowDialogBusEvent(t.getMessage(), t.getClass().getSimpleName(), yesText, noText, DialogType.ERROR_YES_NO, callback, ERROR_PRIORITY);
	}

	/**
	 * The null literal can only match the Callback parameter of the four-argument constructor, so
	 * this gives an INFO dialog at NORMAL_PRIORITY.
	 */
	public static RubatoShowDialogBusEvent createShowInfoDialog(String message, String title)
	{
		return new RubatoShowDialogBusEvent(message, title, DialogType.INFO, null);
	}

	public static RubatoShowDialogBusEvent createShowInfoDialog(String message, String title, Callback callback)
	{
		return new RubatoShowDialogBusEvent(message, title, DialogType.INFO, callback);
	}

	public static RubatoShowDialogBusEvent createShowInfoYesNoDialog(String message, String title, String yesText, String noText, Callback callback)
	{
		return new RubatoShowDialogBusEvent(message, title, yesText, noText, DialogType.INFO_YES_NO, callback, NORMAL_PRIORITY);
	}

	public static RubatoShowDialogBusEvent createShowUntrustedBrokerDialog()
	{
		return new RubatoShowDialogBusEvent(DialogType.PRESESSION_UNTRUSTED_BROKER);
	}

	public static RubatoShowDialogBusEvent createShowUntrustedBrokerQueryDialog(Callback callback)
	{
		return new RubatoShowDialogBusEvent(DialogType.PRESESSION_UNTRUSTED_BROKER_QUERY, callback);
	}

	public static RubatoShowDialogBusEvent createShowRemoveBrokerDialog(Callback callback)
	{
		return new RubatoShowDialogBusEvent(DialogType.PRESESSION_REMOVE_BROKER_QUERY, callback);
	}

	public static RubatoShowDialogBusEvent createShowRemoveRecentDesktopDialog(Callback callback)
	{
		return new RubatoShowDialogBusEvent(DialogType.PRESESSION_REMOVE_RECENT_DESKTOP_QUERY, callback);
	}

	/**
	 * The title is left null, and the dialog gets NORMAL_PRIORITY.
	 */
	public static RubatoShowDialogBusEvent createShowPresessionTransitionErrorDialog(String message)
	{
		return new RubatoShowDialogBusEvent(message, null, DialogType.PRESESSION_PROTOCOL_TRANSITION_ERROR);
	}

	public static RubatoShowDialogBusEvent createShowPresessionTransitionErrorDialog(String message, Callback callback)
	{
		return new RubatoShowDialogBusEvent(message, null, DialogType.PRESESSION_PROTOCOL_TRANSITION_ERROR, callback);
	}

	/**
	 * Unlike the two variants above, this yes/no variant uses ERROR_PRIORITY.
	 */
	public static RubatoShowDialogBusEvent createShowPresessionTransitionErrorDialog(String message, String yesText, String noText, Callback callback)
	{
		return new RubatoShowDialogBusEvent(message, null, yesText, noText, DialogType.PRESESSION_PROTOCOL_TRANSITION_ERROR_YES_NO, callback, ERROR_PRIORITY);
	}

	/**
	 * The three arguments match the (title, type, callback) constructor, so the text given as
	 * message is stored as the title and getMessage() returns null. For example, isPortrait true
	 * selects INSESSION_PORTRAIT_RESOLUTION_SELECTOR.
	 */
	public static RubatoShowDialogBusEvent createResolutionSelectionDialog(String message, boolean isPortrait, Callback callback)
	{
		return new RubatoShowDialogBusEvent(message, isPortrait ?
				DialogType.INSESSION_PORTRAIT_RESOLUTION_SELECTOR :
				DialogType.INSESSION_LANDSCAPE_RESOLUTION_SELECTOR, callback);
	}

	public static RubatoShowDialogBusEvent createAndroidPermissionRequestRecordAudioDialog()
	{
		return new RubatoShowDialogBusEvent(DialogType.PERMISSION_REQUEST_RECORD_AUDIO);
	}

	/**
	 * The arguments are untyped varargs, so each receiver must cast the bundled values to whatever
	 * the handler passes.
	 */
	public interface Callback
	{
		public void onHandled(Object... bundledArgs);
	}

	public enum DialogType
	{
		FATAL_ERROR, ERROR, ERROR_YES_NO, INFO, INFO_YES_NO,
		INSESSION_DISCONNECT_QUERY, INSESSION_DISCONNECTED_NOTIFICATION,
		INSESSION_CONGESTED_NOTIFICATION,
		INSESSION_LANDSCAPE_RESOLUTION_SELECTOR, INSESSION_PORTRAIT_RESOLUTION_SELECTOR,
		PRESESSION_UNTRUSTED_BROKER, PRESESSION_UNTRUSTED_BROKER_QUERY, PRESESSION_REMOVE_BROKER_QUERY, PRESESSION_REMOVE_RECENT_DESKTOP_QUERY,
		PRESESSION_PROTOCOL_TRANSITION_ERROR_YES_NO, PRESESSION_PROTOCOL_TRANSITION_ERROR,
		PERMISSION_REQUEST_RECORD_AUDIO
	}
}
