/*
 * Keeps the local broker, recent-desktop and preferences tables behind one object, using the
 * ORMLite DAOs that the helper supplies. Every object it creates or reads is given this manager as
 * its listener. After that, any setter on the object calls back into onChange, which writes the
 * whole row back right away. The single preferences row is loaded or created in the constructor
 * and then cached. Deleting a broker also deletes the recent desktops that point to it, so no
 * child row is left with a dangling broker_id.
 */
package com.drarovex.rubato.client.db;

import com.j256.ormlite.dao.Dao;
import com.drarovex.rubato.client.bus.RubatoBusEvent;
import com.drarovex.rubato.client.bus.RubatoEventBus;
import com.drarovex.rubato.client.util.RubatoLog;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A central storage point of application data stored on the local device. The preferences are read once and then
 * cached during the lifetime of the manager.
 */
public class RubatoDBManager implements RubatoDatabaseObject.Listener {
    /**
     * Supplies the three DAOs at construction and the connection source that close() shuts down.
     */
    private final RubatoDBHelper theHelper;
    private Dao<RubatoBrokerDBO, Long> brokerDao;
    private Dao<RubatoRecentDesktopDBO, Long> recentDesktopDao;
    private Dao<RubatoPreferencesDBO, Long> preferencesDao;

    /**
     * Cached single preferences row; the constructor fills it, so it is non-null once construction
     * succeeds.
     */
    private RubatoPreferencesDBO preferences = null;

    /**
     * The DAOs must be fetched before loadApplicationPreferences runs, because that method reads
     * through preferencesDao. It throws SQLException when the preferences table holds more than
     * one row.
     */
    public RubatoDBManager(RubatoDBHelper helper) throws SQLException {
        theHelper = helper;
        brokerDao = theHelper.getDao(RubatoBrokerDBO.class);
        recentDesktopDao = theHelper.getDao(RubatoRecentDesktopDBO.class);
        preferencesDao = theHelper.getDao(RubatoPreferencesDBO.class);

        /* Always load the preferences -- if not present, create a default preferences object */
        loadApplicationPreferences();
    }

    /**
     * Closes the shared connection source and then drops the DAO references. No other DAO-backed
     * method should be called afterwards, since each one reaches a field that is now null.
     */
    public void close() throws SQLException {
        theHelper.getConnectionSource().close();

        /* Clear our references to the dao's */
        brokerDao = null;
        recentDesktopDao = null;
        preferencesDao = null;
    }

    /**
     * dao.create inserts the row and fills in the generated id. The listener is attached only
     * after that, so later setter calls update an existing row.
     */
    public RubatoBrokerDBO createBroker(String brokerName, String brokerAddress) throws SQLException {
        RubatoBrokerDBO newBroker = new RubatoBrokerDBO(brokerName, brokerAddress);
        brokerDao.create(newBroker);
        newBroker.setListener(this);

        RubatoLog.v(getClass().getSimpleName(), "Created: " + newBroker);
        return newBroker;
    }

    /**
     * Same as the two-argument overload, except that the direct-connect flag is passed to the
     * broker constructor.
     */
    public RubatoBrokerDBO createBroker(String brokerName, String brokerAddress, Boolean isDirectConnect) throws SQLException {
        RubatoBrokerDBO newBroker = new RubatoBrokerDBO(brokerName, brokerAddress, isDirectConnect);
        brokerDao.create(newBroker);
        newBroker.setListener(this);

        RubatoLog.v(getClass().getSimpleName(), "Created: " + newBroker);
        return newBroker;
    }

    /**
     * Exact match on the brokerName column, bound as a query argument. It is true when one or more
     * rows match.
     */
    public boolean hasBroker(String brokerName) throws SQLException {
        Map<String, Object> fields = new HashMap<String, Object>();
        fields.put("brokerName", brokerName);
        return brokerDao.queryForFieldValuesArgs(fields).size() > 0;
    }

    /**
     * A null broker passes this check but is then rejected by the RubatoRecentDesktopDBO
     * constructor with IllegalArgumentException. For example, a broker with id 7 that is missing
     * from the brokers table makes this method throw SQLException before anything is inserted.
     */
    public RubatoRecentDesktopDBO createRecentDesktop(String desktopName, String desktopId, RubatoBrokerDBO broker) throws SQLException {
        /* Do not accept new recent desktops if its referenced broker does not actually exist in the DB */
        if (broker != null && !getDao(broker).idExists(broker.getId())) {
            throw new SQLException(broker + " does not exist in the brokers table!");
        }

        RubatoRecentDesktopDBO newRecentDesktop = new RubatoRecentDesktopDBO(desktopName, desktopId, broker);
        recentDesktopDao.create(newRecentDesktop);
        // The overridden setListener also attaches this manager to the linked broker.
        newRecentDesktop.setListener(this);

        RubatoLog.v(getClass().getSimpleName(), "Created: " + newRecentDesktop);
        return newRecentDesktop;
    }

    /**
     * broker must be non-null because its id is read for the broker_id column. The method returns
     * null when no row matches, and throws when more than one row has the same name, id and
     * broker.
     */
    public RubatoRecentDesktopDBO getRecentDesktop(String desktopName, String desktopId, RubatoBrokerDBO broker) throws SQLException {
        Map<String, Object> fields = new HashMap<String, Object>();
        fields.put("desktopName", desktopName);
        fields.put("desktopId", desktopId);
        fields.put("broker_id", broker.getId());

        List<RubatoRecentDesktopDBO> results = recentDesktopDao.queryForFieldValuesArgs(fields);
        if (results.size() > 1) {
            throw new SQLException("Degenerate recent-desktop results!");
        }
        if (results.size() == 0) {
            return null;
        }
        RubatoRecentDesktopDBO out = results.get(0);
        out.setListener(this);

        RubatoLog.v(getClass().getSimpleName(), "Read: " + out);
        return out;
    }

    /**
     * The table is treated as holding exactly one row. With 0 rows a default row is inserted, with
     * 1 row it is used, and with 2 or more rows it throws. The null guard makes repeat calls do
     * nothing.
     */
    private void loadApplicationPreferences() throws SQLException {
        if (preferences == null) {
            List<RubatoPreferencesDBO> results = preferencesDao.queryForAll();
            if (results.size() == 0) {
                RubatoPreferencesDBO defaultPreferences = new RubatoPreferencesDBO();
                preferencesDao.create(defaultPreferences);
                preferences = defaultPreferences;

                RubatoLog.v(getClass().getSimpleName(), "Created: " + preferences);
            } else if (results.size() == 1) {
                preferences = results.get(0);

                RubatoLog.v(getClass().getSimpleName(), "Read: " + preferences);
            } else {
                throw new SQLException("Degenerate preferences results!");
            }
            // The listener is attached only after the insert or read, so creating the default row
            // does not also trigger an onChange update.
            preferences.setListener(this);
        }
    }

    public RubatoPreferencesDBO getPreferences() {
        return preferences;
    }

    /**
     * Reads every row of the mapped table and attaches the listener to each one, so setters on the
     * returned objects persist.
     */
    public <T extends RubatoDatabaseObject> List<T> getAll(Class<T> klass) throws SQLException {
        List<T> out = getDao(klass).queryForAll();
        for (T t : out) {
            t.setListener(this);
            RubatoLog.v(getClass().getSimpleName(), "Read: " + t);
        }
        return out;
    }

    /**
     * Looks up the DAO by the object's runtime class, which has to be exactly one of the three
     * mapped classes.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private <T extends RubatoDatabaseObject> Dao<T, Long> getDao(T value) {
        return (Dao<T, Long>) (Dao) getDao(value.getClass());
    }

    /**
     * Compares with equals, so only RubatoBrokerDBO, RubatoRecentDesktopDBO and
     * RubatoPreferencesDBO map to a DAO. Any other class throws RuntimeException.
     */
    @SuppressWarnings("unchecked")
    private <T extends RubatoDatabaseObject> Dao<T, Long> getDao(Class<T> klass) {
        if (klass.equals(RubatoBrokerDBO.class)) {
            return (Dao<T, Long>) brokerDao;
        } else if (klass.equals(RubatoRecentDesktopDBO.class)) {
            return (Dao<T, Long>) recentDesktopDao;
        } else if (klass.equals(RubatoPreferencesDBO.class)) {
            return (Dao<T, Long>) preferencesDao;
        } else {
            throw new RuntimeException("Not implemented yet");
        }
    }

    /**
     * Looks up a single row by its generated id, then attaches the listener so changes are written
     * back.
     */
    public <T extends RubatoDatabaseObject> T get(Class<T> klass, long id) throws SQLException {
        T object = getDao(klass).queryForId(id);
        object.setListener(this);

        RubatoLog.v(getClass().getSimpleName(), "Read: " + object);
        return object;
    }

    /**
     * Returns the total number of rows removed. For example, a broker with two recent desktops
     * gives 2 + 1 = 3 when every row is found.
     */
    public int delete(RubatoDatabaseObject object) throws SQLException {
        int numRowsAffected = 0;

        if (object instanceof RubatoBrokerDBO) {
            /* Special case -- when deleting a broker, we must also delete the recent desktops that belong to the broker */
            Dao<RubatoBrokerDBO, Long> brokers = getDao(RubatoBrokerDBO.class);
            Dao<RubatoRecentDesktopDBO, Long> recentDesktops = getDao(RubatoRecentDesktopDBO.class);

            Map<String, Object> fieldValues = new HashMap<String, Object>();
            fieldValues.put("broker_id", object.getId());

            // Child rows are deleted one by one by id before the broker row itself.
            for (RubatoRecentDesktopDBO dobj : recentDesktopDao.queryForFieldValues(fieldValues)) {
                numRowsAffected += recentDesktops.deleteById(dobj.getId());
            }
            numRowsAffected += brokers.deleteById(object.getId());
        } else {
            numRowsAffected += getDao(object).deleteById(object.getId());
        }

        RubatoLog.v(getClass().getSimpleName(), "Deleted: " + object);
        return numRowsAffected;
    }

    /**
     * Reloads the row's current column values into the same instance and returns it. SQL failures
     * are logged and rethrown unchecked, so callers need no checked handler.
     */
    public <T extends RubatoDatabaseObject> T refresh(T object) {
        try {
            getDao(object).refresh(object);
            RubatoLog.v(getClass().getSimpleName(), "Refreshed: " + object);
            return object;
        } catch (SQLException e) {
            /* CANNOT RECOVER from this -- rethrow as an unchecked exception */
            RubatoLog.e(getClass().getSimpleName(), e.getMessage(), e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Called from RubatoDatabaseObject.update() by each object carrying this listener. It writes
     * the whole row, and preference rows also post PREFERENCES_CHANGED on the event bus after the
     * write.
     */
    @Override
    public void onChange(RubatoDatabaseObject changedObject) {
        try {
            getDao(changedObject).update(changedObject);
            RubatoLog.v(getClass().getSimpleName(), "Updated: " + changedObject);

            if (changedObject instanceof RubatoPreferencesDBO) {
                RubatoEventBus.getInstance().post(RubatoBusEvent.Type.PREFERENCES_CHANGED);

            }
        } catch (SQLException e) {
            /* CANNOT RECOVER from this -- rethrow as an unchecked exception */
            RubatoLog.e(getClass().getSimpleName(), e.getMessage(), e);
            throw new RuntimeException(e);
        }
    }
}
