/*
 * Stand-in for the phone's JSR-75 PIM (MicroEmulator has none): the phone's contact list.
 */
package javax.microedition.pim;

public interface ContactList extends PIMList {
    /** Returns a new contact of this list holding the given one's data; commit() adds it. */
    Contact importContact(Contact contact);

    void removeContact(Contact contact) throws PIMException;
}
