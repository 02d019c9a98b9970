/*
 * Represents one recently used desktop row, with its name, id, last-use timestamp and a foreign
 * link to its broker. Newly built entries get the current time, and the manager inserts them.
 * touch() later refreshes the timestamp and persists it through the listener. compareTo orders
 * entries newest first, and equality ignores the timestamp.
 */
package com.drarovex.rubato.client.db;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A POJO that represents one entry in the recent-desktops table. A linked RubatoBrokerDBO field is also part of the
 * object. The call to setListener should be invoked to enable the side effect of updating the row in the database
 * after each change operation.
 */
@DatabaseTable(tableName = "recentDesktops")
public class RubatoRecentDesktopDBO extends RubatoDatabaseObject implements Comparable<RubatoRecentDesktopDBO> {
    /**
     * Milliseconds since the epoch, set by touch(). It is the only field compareTo uses.
     */
    @DatabaseField
    long timestamp;

    @DatabaseField(canBeNull = false)
    String desktopName;

    @DatabaseField(canBeNull = false)
    String desktopId;

    /**
     * Only the broker's id is stored in the broker_id column. Because of foreignAutoRefresh,
     * ORMLite loads the broker's other fields when this row is read.
     */
    @DatabaseField(foreign = true, foreignAutoRefresh = true)
    RubatoBrokerDBO broker;

    /**
     * No-argument constructor for ORMLite, which fills the fields itself.
     */
    public RubatoRecentDesktopDBO() {}

    /**
     * Rejects a null name, id or broker. The touch() call only sets the timestamp, because no
     * listener is attached yet, so the row is first written by the DAO's create.
     */
    RubatoRecentDesktopDBO(String desktopName, String desktopId, RubatoBrokerDBO broker) {
        if (desktopName == null || desktopId == null || broker == null) {
            throw new IllegalArgumentException();
        }

        this.desktopName = desktopName;
        this.desktopId = desktopId;
        this.broker = broker;

        touch();
    }

    /**
     * Passes the listener on to the linked broker, so changes made through getBroker() are
     * persisted too.
     */
    @Override
    public void setListener(Listener listener) {
        super.setListener(listener);
        broker.setListener(listener);
    }

    public RubatoBrokerDBO getBroker() {
        return broker;
    }

    public String getDesktopName() {
        return desktopName;
    }

    public String getDesktopId() {
        return desktopId;
    }

    /**
     * Stamps the current time and saves it when a listener is attached, which moves this entry to
     * the front in compareTo order.
     */
    public void touch() {
        timestamp = System.currentTimeMillis();
        update();
    }

    /**
     * Mixes the id-based parent hash with the broker, desktopId and desktopName. The timestamp is
     * left out, so touch() does not change the hash.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        result = prime * result + ((broker == null) ? 0 : broker.hashCode());
        result = prime * result + ((desktopId == null) ? 0 : desktopId.hashCode());
        result = prime * result + ((desktopName == null) ? 0 : desktopName.hashCode());
        return result;
    }

    /**
     * Equal only when the ids match (through super) and the broker, desktopId and desktopName all
     * match. The broker is compared by its id.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!super.equals(obj)) {
            return false;
        }
        if (!(obj instanceof RubatoRecentDesktopDBO)) {
            return false;
        }
        RubatoRecentDesktopDBO other = (RubatoRecentDesktopDBO) obj;
        if (broker == null) {
            if (other.broker != null) {
                return false;
            }
        } else if (!broker.equals(other.broker)) {
            return false;
        }
        if (desktopId == null) {
            if (other.desktopId != null) {
                return false;
            }
        } else if (!desktopId.equals(other.desktopId)) {
            return false;
        }
        if (desktopName == null) {
            if (other.desktopName != null) {
                return false;
            }
        } else if (!desktopName.equals(other.desktopName)) {
            return false;
        }
        return true;
    }
    
    /**
     * Timestamps 100 and 200 compare as 1 when this entry holds 100, so the entry stamped 200
     * sorts first.
     */
    @Override
    public int compareTo(RubatoRecentDesktopDBO another) {
        // Sort the newer ones to the top, i.e. the highest timestamp == smallest in natural ordering
        if (timestamp < another.timestamp) {
            return 1;
        } else if (timestamp > another.timestamp) {
            return -1;
        } else {
            return 0;
        }
    }

    @Override
    public String toString() {
        return "RubatoRecentDesktopDBO [timestamp=" + timestamp + ", desktopName=" + desktopName + ", desktopId=" + desktopId + ", broker=" + broker
                + "]";
    }
}
