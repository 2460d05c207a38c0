/*
 * Stand-in for the phone's JSR-75 PIM (MicroEmulator has none): the contact list, kept in one
 * vCard file (UTF-8) that is read when the list is opened and written back on every change.
 */
package javax.microedition.pim;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import ezvcard.Ezvcard;
import ezvcard.VCard;
import ezvcard.VCardVersion;
import ezvcard.property.Categories;

final class StoredContactList implements ContactList {
    private final File file;
    private final List<StoredContact> contacts = new ArrayList<StoredContact>();

    StoredContactList(File file) throws PIMException {
        this.file = file;
        if (file.exists()) {
            try {
                Reader reader = new InputStreamReader(new FileInputStream(file), "UTF-8");
                try {
                    for (VCard card : Ezvcard.parse(reader).all()) {
                        contacts.add(new StoredContact(this, card));
                    }
                } finally {
                    reader.close();
                }
            } catch (IOException e) {
                throw new PIMException(e.toString());
            }
        }
    }

    /** Enumerates a snapshot, so that removing contacts meanwhile skips none. */
    public Enumeration items() {
        return Collections.enumeration(new ArrayList<StoredContact>(contacts));
    }

    /**
     * A null category matches no contact here, unlike JSR-75, where null (PIMList.UNCATEGORIZED)
     * enumerates the items that have no category.
     */
    public Enumeration itemsByCategory(String category) {
        List<StoredContact> found = new ArrayList<StoredContact>();
        for (StoredContact contact : contacts) {
            if (categories(contact.vcard).contains(category)) {
                found.add(contact);
            }
        }
        return Collections.enumeration(found);
    }

    /**
     * Here the categories come from the contacts' CATEGORIES values in first-seen order, unlike
     * JSR-75, where a list keeps its own categories through addCategory and deleteCategory.
     */
    public String[] getCategories() {
        Set<String> all = new LinkedHashSet<String>();
        for (StoredContact contact : contacts) {
            all.addAll(categories(contact.vcard));
        }
        return all.toArray(new String[0]);
    }

    public Contact importContact(Contact contact) {
        return new StoredContact(this, new VCard(((StoredContact) contact).vcard));
    }

    public void removeContact(Contact contact) throws PIMException {
        if (!contacts.remove(contact)) {
            throw new PIMException("The contact is not in this list");
        }
        save();
    }

    /** Every change has been written to the file already, so closing leaves nothing to save. */
    public void close() {
    }

    void commit(StoredContact contact) throws PIMException {
        if (!contacts.contains(contact)) {
            contacts.add(contact);
        }
        save();
    }

    private static List<String> categories(VCard card) {
        List<String> names = new ArrayList<String>();
        for (Categories categories : card.getCategoriesList()) {
            names.addAll(categories.getValues());
        }
        return names;
    }

    private void save() throws PIMException {
        List<VCard> cards = new ArrayList<VCard>();
        for (StoredContact contact : contacts) {
            cards.add(contact.vcard);
        }
        try {
            file.getAbsoluteFile().getParentFile().mkdirs();
            Writer writer = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
            try {
                Ezvcard.write(cards).version(VCardVersion.V3_0).prodId(false).go(writer);
            } finally {
                writer.close();
            }
        } catch (IOException e) {
            throw new PIMException(e.toString());
        }
    }
}
