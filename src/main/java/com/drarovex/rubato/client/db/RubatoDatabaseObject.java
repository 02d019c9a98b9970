package com.drarovex.rubato.client.db;

import com.j256.ormlite.field.DatabaseField;

/**
 * An abstract married object that can be used by ORM-Lite as a (hybrid) base POJO to hold a set of standard
 * related functions and fields.
 */
public abstract class RubatoDatabaseObject {
    @DatabaseField(generatedId = true)
    long id;

    private Listener theListener;

    public long getId() {
        return id;
    }

    public Listener getListener() {
        return theListener;
    }

    public void setListener(Listener listener) {
        theListener = listener;
    }

    /**
     * Objects without a listener, such as one freshly constructed and not yet created, change only
     * in memory.
     */
    protected void update() {
        if (theListener != null) {
            theListener.onChange(this);
        }
    }

    @Override        
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Folds the 64-bit id into 32 bits by XOR of its high and low halves; for example, id 5
        // gives 31 * 1 + 5 = 36.
        result = prime * result + (int) (id ^ (id >>> 32));
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Any subclass passes this check, so a broker and a desktop with the same id are equal at
        // this level; subclasses that override equals narrow it further.
        if (!(obj instanceof RubatoDatabaseObject)) {
            return false;
        }
        RubatoDatabaseObject other = (RubatoDatabaseObject) obj;
        // The rest of the object is irrelevant, the id is enough to determine if it's the same object
        if (id != other.id) {
            return false;
        }
        return true;
    }
    
    /**
     * Listener interface to notify the registered object of changes.
     */
    public interface Listener {
        void onChange(RubatoDatabaseObject changedObject);
    }
}
