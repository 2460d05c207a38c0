/*
 * Stand-in for the phone's JSR-75 PIM (MicroEmulator has none): an entry of a PIM list.
 */
package javax.microedition.pim;

public interface PIMItem {
    /** The ids of the fields that this item holds. */
    int[] getFields();

    /** Stores the item in its list, and the list on the phone. */
    void commit() throws PIMException;
}
