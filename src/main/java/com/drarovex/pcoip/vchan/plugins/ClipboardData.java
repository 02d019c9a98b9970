/*
 * Base type for clipboard payloads, tagged with a format. At this level, equality and hash use
 * only the format, so two payloads with the same format compare equal.
 */
package com.drarovex.pcoip.vchan.plugins;

public abstract class ClipboardData {
    public final Format format;

    public ClipboardData(Format format) {
        this.format = format;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;

        // instanceof lets payloads of different subclasses compare equal when their formats match.
        if (obj instanceof ClipboardData) {
            ClipboardData other = (ClipboardData) obj;
            return this.format == other.format;
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        return format.ordinal() * 0x71;
    }

    public enum Format {
        UNKNOWN,
        PLAIN_TEXT,
        RTF,
        BITMAP
    }
}
