/*
 * Immutable description of one dialog button, built from an id, a label and a default flag;
 * AuthResult.addDialogButton creates them, and toString prints all three values.
 */
package com.drarovex.pcoip.broker.client;

public class DialogButton {
    private final String id;
    private final String label;
    private final boolean isDefault;

    public DialogButton(String id, String label, boolean isDefault) {
        this.id = id;
        this.label = label;
        this.isDefault = isDefault;
    }

    public String getId() {
        return this.id;
    }

    public String getLabel() {
        return this.label;
    }

    public boolean getIsDefault() {
        return this.isDefault;
    }

    @Override
    public String toString() {
        return "DialogButton [id=" + id + ", label=" + label
                + ", isDefault=" + isDefault + "]";
    }

}
