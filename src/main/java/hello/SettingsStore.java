/*
 * Keeps string settings in a Hashtable backed by a record store: the constructor loads every
 * record, get and put work only in memory, and save rewrites the store. Each record holds one pair
 * as the key, a '|' and the value.
 */
package hello;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class SettingsStore {
    private String storeName;
    private Hashtable values;
    
    public SettingsStore(String storeName) throws RecordStoreException {
        this.storeName = storeName;
        this.values = new Hashtable();
        load();
    }

    public final String get(String key) {
        return (String)values.get(key);
    }

    public final void put(String key, String value) {
        // Null is stored as an empty string, since Hashtable rejects null values.
        if(value == null)
            value = "";
        values.put(key, value);
    }

    private void load() throws RecordStoreException {
        RecordStore store = null;
        RecordEnumeration recEnum = null;
        try {
            // true creates the store when absent, so a first run loads nothing.
            store = RecordStore.openRecordStore(this.storeName, true);
            recEnum = store.enumerateRecords(null, null, false);
            while (recEnum.hasNextElement()) {
                String key;
                String value;

                byte [] bytes = recEnum.nextRecord();
                String keyAndValue = new String(bytes);
                
                // Splits at the first '|', so a key cannot contain one while a value can;
                // 'lineending|B' gives key lineending and value B.
                int sep = keyAndValue.indexOf('|');
                key = keyAndValue.substring(0, sep);
                value = keyAndValue.substring(sep+1);
                put(key, value);
                System.out.println("Loaded " + key + " = " + value);
            }
        } finally {
            // Runs even when reading fails, releasing the enumeration and closing the store before
            // the exception leaves the constructor.
            if (recEnum != null) recEnum.destroy();
            if (store != null) store.closeRecordStore();
        }
    }
    
    public final void save() throws RecordStoreException {
        RecordStore store = null;
        RecordEnumeration recEnum = null;
        try {
            store = RecordStore.openRecordStore(storeName, true);
            recEnum = store.enumerateRecords (null, null, false);
            // Old records are deleted first, so a completed save leaves exactly one record per
            // pair held in memory.
            while(recEnum.hasNextElement()) {
                int recId = recEnum.nextRecordId();
                store.deleteRecord(recId);
            }
            Enumeration keys = values.keys();
            while (keys.hasMoreElements()) {
                String key = (String)keys.nextElement();
                String value = get(key);
                String keyAndValue = key + "|" + value; //Save key value pair in a single record
                byte[] bytes = keyAndValue.getBytes();
                store.addRecord(bytes, 0, bytes.length);
                System.out.println("Saved " + key + " = " + value);
            }
        } finally {
            if (recEnum != null) recEnum.destroy();
            if (store != null) store.closeRecordStore();
        }
    }
}
