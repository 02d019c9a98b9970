/*
 * Holds the application's settings in one row of the preferences table. Each setter changes a
 * field and then calls update(), which saves the row only after the manager has attached itself as
 * the listener.
 */
package com.drarovex.rubato.client.db;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.drarovex.rubato.client.util.RubatoConstants;

/**
 * A POJO that represents a table holding all preference values of the application. The call to setListener should
 * be invoked to enable the side effect of updating the row in the database after each preference change operation.
 */
@DatabaseTable(tableName = "preferences")
public class RubatoPreferencesDBO extends RubatoDatabaseObject {
    /**
     * The preferred width and height start at DEFAULT_WIDTH and DEFAULT_HEIGHT. The NATIVE_ pair
     * are separate sentinel values, -2 rather than -1.
     */
    public static final int DEFAULT_WIDTH = -1;
    public static final int DEFAULT_HEIGHT = -1;
    public static final int NATIVE_WIDTH = -2;
    public static final int NATIVE_HEIGHT = -2;

    @DatabaseField(canBeNull = false)
    boolean analyticsEnabled = false;

    @DatabaseField(canBeNull = false)
    boolean firstTime = true;

    @DatabaseField(canBeNull = false)
    boolean inSessionShown = false;

    @DatabaseField(canBeNull = false)
    boolean showingAddCommandGate = true;

    /**
     * Stored as a plain int, and the setter applies no range check.
     */
    @DatabaseField(canBeNull = false)
    int certificateMode = 1;

    @DatabaseField(canBeNull = false)
    int preferredWidth = DEFAULT_WIDTH;

    @DatabaseField(canBeNull = false)
    int preferredHeight = DEFAULT_HEIGHT;

    @DatabaseField(canBeNull = false)
    int touchMode = RubatoConstants.TOUCH_MODE_AUTO;

    /**
     * Like each setter here, it writes through right away when a listener is set.
     */
    public void setCertificateMode(int certificateMode) {
        this.certificateMode = certificateMode;
        update();
    }

    public int getCertificateMode() {
        return certificateMode;
    }

    public void setTouchMode(int touchMode) {
        this.touchMode = touchMode;
        update();
    }

    public int getTouchMode() {
        return touchMode;
    }

    public boolean isInSessionShown() {
        return inSessionShown;
    }

    /**
     * One-way flag: it can only be set to true, never back to false.
     */
    public void setInSessionShown() {
        this.inSessionShown = true;
        update();
    }

    public boolean isShowingAddCommandGate() {
        return showingAddCommandGate;
    }

    public void setShowingAddCommandGate(boolean showingAddCommandGate) {
        this.showingAddCommandGate = showingAddCommandGate;
        update();
    }

    public boolean isAnalyticsEnabled() {
        return analyticsEnabled;
    }

    public void setAnalyticsEnabled(boolean analyticsEnabled) {
        this.analyticsEnabled = analyticsEnabled;
        update();
    }

    public boolean isFirstTime() {
        return firstTime;
    }

    /**
     * One-way flag: it can only be cleared, never set back to true.
     */
    public void setNotFirstTime() {
        this.firstTime = false;
        update();
    }

    public int getPreferredWidth() {
        return preferredWidth;
    }

    public void setPreferredWidth(int preferredWidth) {
        this.preferredWidth = preferredWidth;
        update();
    }

    public int getPreferredHeight() {
        return preferredHeight;
    }

    public void setPreferredHeight(int preferredHeight) {
        this.preferredHeight = preferredHeight;
        update();
    }

    /**
     * Sets both dimensions with a single update(), so there is one row write instead of the two
     * that separate setters would cause.
     */
    public void setPreferredSize(int preferredWidth, int preferredHeight) {
        this.preferredWidth = preferredWidth;
        this.preferredHeight = preferredHeight;
        update();
    }

    @Override
    public String toString() {
        return "RubatoPreferencesDBO [analyticsEnabled=" + analyticsEnabled + ", firstTime=" + firstTime + ", inSessionShown=" + inSessionShown
                + ", showingAddCommandGate=" + showingAddCommandGate + ", certificateMode=" + certificateMode + ", preferredWidth=" + preferredWidth
                + ", preferredHeight=" + preferredHeight + ", touchMode=" + touchMode + "]";
    }
}
