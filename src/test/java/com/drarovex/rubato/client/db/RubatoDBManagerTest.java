/*
 * Checks under Robolectric that the database manager stores brokers with their recent desktops and
 * the preferences row, and that a database at schema version 7 is upgraded when the helper is
 * created again. The second test rewrites the shared helper's database into the older shape before
 * reopening it.
 */
package com.drarovex.rubato.client.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RubatoDBManagerTest {

    @Test
    public void brokersAndPreferencesAreStored() throws Exception {
        RubatoDBManager manager = RubatoDBHelper.createInstance(RuntimeEnvironment.getApplication(), "db-test", 7).getManager();

        RubatoBrokerDBO broker = manager.createBroker("Office", "broker.local", false);
        assertTrue(manager.hasBroker("Office"));
        assertFalse(manager.hasBroker("Home"));
        manager.createRecentDesktop("Desk", "d1", broker);
        assertEquals(1, manager.getAll(RubatoBrokerDBO.class).size());
        // The count of 2 covers the broker and the recent desktop made under it, which the next
        // two checks confirm are both gone.
        assertEquals(2, manager.delete(broker));
        assertTrue(manager.getAll(RubatoBrokerDBO.class).isEmpty());
        assertTrue(manager.getAll(RubatoRecentDesktopDBO.class).isEmpty());

        manager.getPreferences().setPreferredSize(1280, 800);
        // Reading the row back by its id checks what was written, not only the object
        // getPreferences returns.
        RubatoPreferencesDBO stored = manager.get(RubatoPreferencesDBO.class, manager.getPreferences().getId());
        assertEquals(1280, stored.getPreferredWidth());
        assertEquals(800, stored.getPreferredHeight());
    }

    /** An installed database of schema version 7 gets the brokers' direct-connect column. */
    @Test
    public void aVersion7DatabaseIsUpgraded() throws Exception {
        final SQLiteDatabase installed = RubatoDBHelper.getInstance().getWritableDatabase();
        // Dropping the column and setting version 7 recreates an older installed database; closing
        // it makes the next createInstance reopen it and run the upgrade.
        installed.execSQL("ALTER TABLE `brokers` DROP COLUMN isDirectConnect");
        installed.setVersion(7);
        RubatoDBHelper.getInstance().close();

        RubatoDBManager manager = RubatoDBHelper.createInstance(RuntimeEnvironment.getApplication()).getManager();
        manager.createBroker("Lab", "lab.local", true);
        // The flag reads true only if the upgrade added the column back.
        assertTrue(manager.getAll(RubatoBrokerDBO.class).get(0).getDirectConnect());
    }
}
