/*
 * Describes one input field of an authentication dialog and decodes integer type codes into Type
 * and TextType. Every property is fixed except text, which setText can change unless the field is
 * ReadOnlyText. toString never prints the text.
 */
package com.drarovex.pcoip.broker.client;

public class DialogField {

    private final String id;
    private final String label;
    private String text;
    private final boolean hidden;
    private final boolean allowedLogging;
    private final Type type;
    private final TextType textType;

    public DialogField(String id, String label, String text, boolean hidden, boolean allowedLogging, int typeId, int textTypeId) {
        this.id = id;
        this.label = label;
        this.text = text;
        this.hidden = hidden;
        this.allowedLogging = allowedLogging;
        this.type = Type.from(typeId);
        this.textType = TextType.from(textTypeId);
    }

    /**
     * Shortcut for a hidden, loggable field with an empty label; ids 0 and 0 decode to Type.Text
     * and TextType.Text.
     */
    public DialogField(String id, String text) {
        this(id, "", text, true, true, 0, 0);
    }

    public String getId() {
        return id;
    }

    public String getLabel() {
        return label;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        // A read-only field ignores the new text without any error and keeps the value it was
        // built with.
        if (type == Type.ReadOnlyText) {
            return;
        }
        this.text = text;
    }

    public boolean getHidden() {
        return hidden;
    }

    public boolean getAllowedLogging() {
        return allowedLogging;
    }

    public Type getType() {
        return type;
    }

    public TextType getTextType() {
        return textType;
    }

    @Override
    public String toString() {
        return "DialogField [id=" + id + ", label=" + label + ", text="
                + "***" + ", hidden=" + hidden
                + ", allowedLogging=" + allowedLogging
                + ", type=" + type + ", textType=" + textType + "]";
    }

    public enum Type {
        Text,
        /** The field contains read only text */
        ReadOnlyText;

        /**
         * An unknown id falls back to Text instead of throwing, so from(7) gives Text.
         */
        public static Type from(int typeId) {
            switch (typeId) {
                case 0: return Text;
                case 1: return ReadOnlyText;
                default: return Text;
            }
        }
    }

    public enum TextType {
        Text,
        Number,
        Email,
        Url,
        Tel;

        /**
         * Codes 0 to 4 map in declaration order, so 3 gives Url. Anything else, including a
         * negative code, becomes Text.
         */
        public static TextType from(int textTypeId) {
            switch (textTypeId) {
                case 0: return Text;
                case 1: return Number;
                case 2: return Email;
                case 3: return Url;
                case 4: return Tel;
                default: return Text;
            }
        }
    }

}
