/*
 * Stand-in for the phone's JSR-75 PIM (MicroEmulator has none): the entry point to the phone's
 * contact list and its vCard formats. Reading and writing vCards is handed to ez-vcard.
 */
package javax.microedition.pim;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.Arrays;
import java.util.List;

import ezvcard.Ezvcard;
import ezvcard.VCard;
import ezvcard.VCardVersion;

public class PIM {
    public static final int CONTACT_LIST = 1;
    public static final int READ_WRITE = 3;

    private static final List<String> FORMATS = Arrays.asList("VCARD/2.1", "VCARD/3.0");
    private static final PIM INSTANCE = new PIM();

    public static PIM getInstance() {
        return INSTANCE;
    }

    /**
     * Reads the phone's contacts from the vCard file that the system property pim.contacts.file
     * names, by default contacts.vcf under the emulator's folder in user.home.
     */
    public PIMList openPIMList(int pimListType, int mode) throws PIMException {
        if (pimListType != CONTACT_LIST) {
            throw new PIMException("This phone keeps contacts only");
        }
        String defaultFile = System.getProperty("user.home") + "/.microemulator/contacts.vcf";
        return new StoredContactList(new File(System.getProperty("pim.contacts.file", defaultFile)));
    }

    public String[] supportedSerialFormats(int pimListType) {
        return FORMATS.toArray(new String[0]);
    }

    public void toSerialFormat(PIMItem item, OutputStream os, String enc, String dataFormat)
            throws PIMException, UnsupportedEncodingException {
        if (!FORMATS.contains(dataFormat)) {
            throw new IllegalArgumentException("Unsupported format " + dataFormat);
        }
        VCardVersion version = VCardVersion.valueOfByStr(dataFormat.substring("VCARD/".length()));
        Writer writer = new OutputStreamWriter(os, enc);
        try {
            // Not version-strict, so that vCard 2.1 keeps the contact's CATEGORIES too.
            Ezvcard.write(((StoredContact) item).vcard).version(version).versionStrict(false)
                    .prodId(false).go(writer);
            writer.flush();
        } catch (IOException e) {
            throw new PIMException(e.toString());
        }
    }

    /** Returns the contacts that the stream holds, none of them in a list yet. */
    public PIMItem[] fromSerialFormat(InputStream is, String enc)
            throws PIMException, UnsupportedEncodingException {
        List<VCard> cards;
        try {
            cards = Ezvcard.parse(new InputStreamReader(is, enc)).all();
        } catch (IOException e) {
            throw new PIMException(e.toString());
        }
        if (cards.isEmpty()) {
            throw new PIMException("No vCard found");
        }
        PIMItem[] items = new PIMItem[cards.size()];
        for (int i = 0; i < items.length; i++) {
            items[i] = new StoredContact(null, cards.get(i));
        }
        return items;
    }
}
