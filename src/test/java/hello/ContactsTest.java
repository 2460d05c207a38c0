/*
 * Drives the contact backup MIDlet through its Import, Export and Delete all screens, with the
 * inherited helpers start, await, press, highlight and choose playing the user's part. Each test
 * first writes vCard text with write, either into a file under ROOT_C or into CONTACT_STORE, which
 * StoredContactList loads when the list is opened. It then walks the screens and reads the results
 * back with ez-vcard through names. startAndOpen and importFile bundle the menu and file browser
 * steps that several tests share, and isOpen needs Linux's /proc.
 */
package hello;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

import ezvcard.Ezvcard;
import ezvcard.VCard;
import ezvcard.VCardVersion;

/** Import, Export and Delete all, with files under the root c/ and the phone's contact store. */
public class ContactsTest extends MidletTest {
    /**
     * PIM.openPIMList reads and saves this file when the system property pim.contacts.file is
     * unset, and newPhone deletes it along with EMULATOR_HOME before every test, so a test that
     * writes nothing starts with no contacts.
     */
    static final File CONTACT_STORE = new File(EMULATOR_HOME, "contacts.vcf");
    /**
     * ANN and CAT carry category Work and BOB carries Home, so exporting Work yields two cards,
     * Ann and Cat; CAT is vCard 2.1 while the other two are 3.0.
     */
    static final String ANN = "BEGIN:VCARD\r\nVERSION:3.0\r\nFN:Ann\r\nTEL:111\r\nCATEGORIES:Work\r\nEND:VCARD\r\n";
    static final String BOB = "BEGIN:VCARD\r\nVERSION:3.0\r\nFN:Bob\r\nCATEGORIES:Home\r\nEND:VCARD\r\n";
    static final String CAT = "BEGIN:VCARD\r\nVERSION:2.1\r\nFN:Cat\r\nCATEGORIES:Work\r\nEND:VCARD\r\n";

    @Test
    public void importsTheVCardsOfAFilePickedInTheBrowser() throws Exception {
        File imported = new File(ROOT_C, "backup/all.vcf");
        // Blank lines before and between the cards surround three vCards, so the import must get
        // past them and still count 3.
        write(imported, "\r\n" + ANN + "\r\n" + BOB + CAT);
        // A second root, like a memory card, is taken out after the browser listed it.
        File cardD = new File(ROOT_C.getParentFile(), "d");
        cardD.mkdirs();
        Form form = (Form) startAndOpen("Import");
        press("Select import file...");
        await("File browser");
        // Highlighting first waits until the browser lists d/; only then is the folder removed, so
        // choosing it must fail with an Error alert whose OK returns to the browser.
        highlight("d/");
        cardD.delete();
        choose("d/");
        await("Error");
        press("OK");
        await("File browser");
        press("Cancel");
        await("Import");
        // The path goes up with '..' and back into c/ twice before backup/, so leaving and
        // re-entering a root must still reach the file.
        importFile("..", "c/", "..", "c/", "backup/", "all.vcf");
        await("Info", "Successfully imported 3 contacts");
        assertEquals("file:///c/backup/all.vcf", ((TextField) form.get(0)).getString());
        assertEquals("[Ann, Bob, Cat]", names(CONTACT_STORE));
        // After the import, the MIDlet must have closed its stream on the file.
        assertFalse(isOpen(imported));
    }

    @Test
    public void importShowsAnErrorWithoutAFileAndForAFileThatIsNotVCards() throws Exception {
        File notes = new File(ROOT_C, "notes.txt");
        // Plain text holds no BEGIN:VCARD, so PIM.fromSerialFormat finds no card and throws.
        write(notes, "Shopping list\nmilk\n");
        startAndOpen("Import");
        press("Import");
        await("Error", "Select a file first to import contacts from...");
        press("OK");
        await("Import");
        importFile("c/", "notes.txt");
        await("Error", "Failed to import from serial format");
        // StoredContactList writes its file only on a commit or a removal, so a failed import
        // leaves no store file at all.
        assertTrue(!CONTACT_STORE.exists());
        assertFalse(isOpen(notes));
    }

    /** CR, LF and CR LF each end a line, and a 76-character line ending in '=' goes on. */
    @Test
    public void lineEndingsAndQuotedPrintableSoftBreaksImportTheSameContacts() throws Exception {
        // 'NOTE:' (5 characters), 70 x's and '=' make a 76-character line, so the following 'yz'
        // joins it and the stored note reads 70 x's, then yz.
        String note = "NOTE:" + repeat('x', 70) + "=";
        // Ann's card mixes CR, LF and CR LF, and its END line ends with a lone CR right before
        // Bob's card, which uses LF only.
        write(new File(ROOT_C, "mixed.vcf"), "BEGIN:VCARD\rVERSION:2.1\nFN:Ann\r\n" + note + "\r\nyz\r\n"
                + "END:VCARD\r" + "BEGIN:VCARD\nVERSION:2.1\nFN:Bob\nEND:VCARD\n");
        startAndOpen("Import");
        importFile("c/", "mixed.vcf");
        await("Info", "Successfully imported 2 contacts");
        assertEquals("[Ann, Bob]", names(CONTACT_STORE));
        // first() is Ann because StoredContactList appends committed contacts and saves them in
        // that order.
        VCard ann = Ezvcard.parse(CONTACT_STORE.toPath()).first();
        assertEquals(repeat('x', 70) + "yz", ann.getNotes().get(0).getValue());
    }

    @Test
    public void exportsTheContactsOfACategoryInAFormatIntoAPickedFolder() throws Exception {
        write(CONTACT_STORE, ANN + BOB + CAT);
        new File(ROOT_C, "out").mkdirs();
        Form form = (Form) startAndOpen("Export");
        ChoiceGroup formats = (ChoiceGroup) form.get(1);
        ChoiceGroup categories = (ChoiceGroup) form.get(2);
        // The formats follow PIM.supportedSerialFormats; the categories start with 'all', then
        // getCategories gives Work and Home in first-seen order, dropping Cat's repeated Work.
        assertEquals("[VCARD/2.1, VCARD/3.0]", strings(formats));
        assertEquals("[all, Work, Home]", strings(categories));
        // Index 0 is VCARD/2.1 and index 1 is Work, which matches Ann and Cat.
        formats.setSelectedIndex(0, true);
        categories.setSelectedIndex(1, true);
        press("Target dir");
        await("Directory browser");
        // After entering c/, pressing Select on the highlighted out/ picks that folder without
        // opening it.
        choose("c/");
        highlight("out/");
        press("Select");
        assertEquals("file:///c/out/", ((TextField) ((Form) await("Export")).get(0)).getString());
        press("Export");
        await("Info", "in VCARD/2.1 format containing 2 contacts");
        // The export is written as contacts.txt in the picked folder.
        File exported = new File(ROOT_C, "out/contacts.txt");
        assertEquals("[Ann, Cat]", names(exported));
        for (VCard card : Ezvcard.parse(exported.toPath()).all()) {
            // Both cards come out as 2.1 and keep their category, because PIM.toSerialFormat
            // writes without version strictness.
            assertEquals(VCardVersion.V2_1, card.getVersion());
            assertEquals("[Work]", card.getCategories().getValues().toString());
        }
    }

    @Test
    public void exportWithoutAFolderShowsAnError() throws Exception {
        // With root c/ gone there is no folder to pick, so Cancel leaves no target directory
        // chosen.
        delete(ROOT_C);
        startAndOpen("Export");
        press("Target dir");
        await("Directory browser");
        press("Cancel");
        await("Export");
        press("Export");
        await("Error", "First select the target directory");
    }

    @Test
    public void deleteAllRemovesEveryContactOnYesAndNoneOnNo() throws Exception {
        write(CONTACT_STORE, ANN + BOB + CAT);
        start();
        await("Select an action");
        choose("Delete all");
        await("Are you sure?");
        // No must leave the store untouched and bring back the main menu.
        press("No");
        await("Select an action");
        assertEquals("[Ann, Bob, Cat]", names(CONTACT_STORE));
        choose("Delete all");
        await("Are you sure?");
        press("Yes");
        await("Info", "Cleared all contacts successfully");
        // Each removal rewrites the file, so after the last one the file still exists but holds no
        // cards, and names gives "[]".
        assertEquals("[]", names(CONTACT_STORE));
    }

    /** Starts the MIDlet and opens this entry of the main menu, whose screen has its title. */
    static Displayable startAndOpen(String entry) throws Exception {
        start();
        await("Select an action");
        choose(entry);
        return await(entry);
    }

    /** On the Import form: picks the file along this path with the browser, then imports it. */
    static void importFile(String... path) throws Exception {
        press("Select import file...");
        // choose waits until the list holds each entry, so a browser listing that fills in slowly
        // is still found.
        for (String entry : path) {
            choose(entry);
        }
        // Picking the file returns to the Import form, and only then is its Import command
        // pressed.
        await("Import");
        press("Import");
    }

    static void write(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        // UTF-8 matches the encoding that StoredContactList uses to read the store.
        out.write(text.getBytes("UTF-8"));
        out.close();
    }

    /** Whether this process still has the file open, as Linux lists it under /proc/self/fd. */
    static boolean isOpen(File file) throws IOException {
        for (File descriptor : new File("/proc/self/fd").listFiles()) {
            // The entries under /proc/self/fd are links to open files, so their canonical forms
            // are compared with the file's.
            if (descriptor.getCanonicalFile().equals(file.getCanonicalFile())) {
                return true;
            }
        }
        return false;
    }

    static String names(File vcards) throws IOException {
        ArrayList<String> names = new ArrayList<String>();
        for (VCard card : Ezvcard.parse(vcards.toPath()).all()) {
            names.add(card.getFormattedName().getValue());
        }
        return names.toString();
    }

    static String strings(ChoiceGroup group) {
        ArrayList<String> strings = new ArrayList<String>();
        for (int i = 0; i < group.size(); i++) {
            strings.add(group.getString(i));
        }
        return strings.toString();
    }

    static String repeat(char c, int count) {
        // A new char array holds count '\0' characters, and each is replaced by c: repeat('x', 3)
        // gives "xxx".
        return new String(new char[count]).replace('\0', c);
    }
}
