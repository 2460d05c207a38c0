/*
 * Stand-in for the phone's JSR-75 PIM (MicroEmulator has none): one contact, held as a vCard.
 */
package javax.microedition.pim;

import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import ezvcard.VCard;
import ezvcard.property.VCardProperty;

final class StoredContact implements Contact {
    /** The ez-vcard property of each JSR-75 contact field, whose ids run from 100 in this order. */
    private static final List<String> FIELD_PROPERTIES = Arrays.asList("Address", "Birthday",
            "Classification", "Email", "Label", "FormattedName", "StructuredName", "Nickname", "Note",
            "Organization", "Photo", null, "Key", null, "Revision", "Telephone", "Title", "Uid", "Url");

    final VCard vcard;
    private final StoredContactList list;

    /** list is null for a contact read from a serial format, which no list holds yet. */
    StoredContact(StoredContactList list, VCard vcard) {
        this.list = list;
        this.vcard = vcard;
    }

    public int[] getFields() {
        TreeSet<Integer> ids = new TreeSet<Integer>();
        for (VCardProperty property : vcard.getProperties()) {
            int index = FIELD_PROPERTIES.indexOf(property.getClass().getSimpleName());
            if (index >= 0) {
                ids.add(100 + index);
            }
        }
        int[] fields = new int[ids.size()];
        int i = 0;
        for (Integer id : ids) {
            fields[i++] = id;
        }
        return fields;
    }

    public void commit() throws PIMException {
        if (list == null) {
            throw new PIMException("The contact is in no list");
        }
        list.commit(this);
    }
}
