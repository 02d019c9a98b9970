/*
 * Holds the answer to an authentication step as a BaseResult tagged AuthResult: a status code
 * decoded into a Value, texts sent by the server, and lists of Windows domains, dialog fields and
 * dialog buttons. Objects come only from the private constructor and are then filled by the
 * private add callbacks. Both carry JNI annotations and nothing inside the class calls them. As a
 * result the scalar fields are fixed at construction, while the lists grow afterwards. Getters
 * hand the lists out as fresh arrays, and toString prints every field, including the lists.
 */
package com.drarovex.pcoip.broker.client;

import com.drarovex.pcoip.common.jni.JNICallback;
import com.drarovex.pcoip.common.jni.JNIClass;
import com.drarovex.pcoip.common.jni.JNIConstructor;

import java.util.ArrayList;
import java.util.List;

@JNIClass
public class AuthResult extends BaseResult {
    /**
     * Gets one entry per addWindowsDomain call, in call order. If no callback runs it stays empty,
     * and getWindowsDomains then returns a zero-length array.
     */
    private final List<String> windowsDomains = new ArrayList<>();
    private final List<DialogField> dialogFields = new ArrayList<>();
    private final List<DialogButton> dialogButtons = new ArrayList<>();

    private final Value value;
    private final String disclaimer;
    private final String certUser;
    private final String serverMsg;
    private final String requiredUsername;
    private final boolean disableSmartcardMonitoring;
    private final String dialogPrompt;
    private final String dialogError;

    @JNIConstructor
    private AuthResult(int code, String disclaimer, String certUser, String serverMsg,
                       String requiredUsername, boolean disableSmartcardMonitoring,
                       String dialogPrompt, String dialogError) {
        super(ResultType.AuthResult);
        // Value.from throws IllegalArgumentException for any code outside -1 to 27, so such a code
        // aborts construction and no AuthResult is produced.
        this.value = Value.from(code);
        this.disclaimer = disclaimer;
        this.certUser = certUser;
        this.serverMsg = serverMsg;
        this.requiredUsername = requiredUsername;
        this.disableSmartcardMonitoring = disableSmartcardMonitoring;
        this.dialogPrompt = dialogPrompt;
        this.dialogError = dialogError;
    }

    @JNICallback
    private void addWindowsDomain(String winDomain) {
        windowsDomains.add(winDomain);
    }

    /**
     * The raw integer ids are decoded by DialogField: typeID 1 gives ReadOnlyText, textTypeId 2
     * gives Email, and an unknown id falls back to Text instead of failing.
     */
    @JNICallback
    private void addDialogField(String id, String label, String text, boolean hidden,
                                boolean allowedLogging, int typeID, int textTypeId) {
        dialogFields.add(new DialogField(id, label, text, hidden, allowedLogging, typeID, textTypeId));
    }

    @JNICallback
    private void addDialogButton(String id, String label, boolean isDefault) {
        dialogButtons.add(new DialogButton(id, label, isDefault));
    }

    public String getDisclaimer() {
        return this.disclaimer;
    }

    public String getCertUser() {
        return this.certUser;
    }

    public String getServerMsg() {
        return this.serverMsg;
    }

    public String getRequiredUsername() {
        return this.requiredUsername;
    }

    /**
     * toArray with a right-sized array fills and returns a new array on each call, so callers can
     * change it without touching the list.
     */
    public String[] getWindowsDomains() {
        return windowsDomains.toArray(new String[windowsDomains.size()]);
    }

    public boolean disableSmartcardMonitoring() {
        return this.disableSmartcardMonitoring;
    }

    public String getDialogPrompt() {
        return dialogPrompt;
    }

    public String getDialogError() {
        return dialogError;
    }

    /**
     * The array is new, but its DialogField objects are the ones held here. Calling setText on an
     * element changes the text this result reports later.
     */
    public DialogField[] getDialogFields() {
        return dialogFields.toArray(new DialogField[dialogFields.size()]);
    }

    public DialogButton[] getDialogButtons() {
        return dialogButtons.toArray(new DialogButton[dialogButtons.size()]);
    }

    public Value getValue() {
        return value;
    }

    @Override
    public String toString() {
        return "AuthResult [windowsDomains=" + windowsDomains + ", disclaimer=" + disclaimer + ", certUser="
                + certUser + ", serverMsg=" + serverMsg + ", requiredUsername=" + requiredUsername
                + ", disableSmartcardMonitoring=" + disableSmartcardMonitoring + ", dialogPrompt=" + dialogPrompt
                + ", dialogError=" + dialogError + ", dialogFields=" + dialogFields + ", dialogButtons="
                + dialogButtons + ", value=" + value + "]";
    }

    public enum Value {
        Value_Error,
        Value_Unspecified,
        Value_Authenticated,
        Value_WindowsPassword,
        Value_WindowsPasswordExpired,
        Value_UnknownUsernamePassword,
        Value_SecurID,
        Value_SecurIDNextTokenCode,
        Value_SecurIDPinChange,
        Value_SecurIDWait,
        Value_Disclaimer,
        Value_GUIDDisclaimer,
        Value_ConfirmCert,
        Value_DialogAuthentication;

        /**
         * Codes -1 to 11 map in declaration order, so 5 gives Value_SecurID, and 27 gives
         * Value_DialogAuthentication.
         */
        public static Value from(int id) {
            switch (id) {
                case -1: return Value_Error;
                case 0: return Value_Unspecified;
                case 1: return Value_Authenticated;
                case 2: return Value_WindowsPassword;
                case 3: return Value_WindowsPasswordExpired;
                case 4: return Value_UnknownUsernamePassword;
                case 5: return Value_SecurID;
                case 6: return Value_SecurIDNextTokenCode;
                case 7: return Value_SecurIDPinChange;
                case 8: return Value_SecurIDWait;
                case 9: return Value_Disclaimer;
                case 10: return Value_GUIDDisclaimer;
                case 11: return Value_ConfirmCert;
                case 27: return Value_DialogAuthentication;
                // Codes 12 through 26 have no constant of their own and all read as Value_Error,
                // so from(20) returns Value_Error instead of throwing.
                case 12:case 13:case 14:case 15:case 16:case 17:case 18:case 19:case 20:case 21:case 22:case 23:case 24:
                case 25:case 26:
                    return Value_Error;
                // Any code below -1 or above 27, such as 28, throws IllegalArgumentException.
                default:
                    throw new IllegalArgumentException("Unsupported value: " + id);
            }
        }
    }
}
