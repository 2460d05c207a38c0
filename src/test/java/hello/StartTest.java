/*
 * Starts the MIDlet repeatedly in one JVM to test its main menu, the Help and About alerts, the
 * fatal alert on a phone without PIM, and how long the line ending chosen under Configure settings
 * lasts. MidletTest keeps record stores in files, so settings saved at exit are read by the next
 * start. chooseLineEnding both sets a choice and reports the one shown when the settings open.
 */
package hello;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class StartTest extends MidletTest {
    @Test
    public void startShowsTheMainMenuWithIcons() throws Exception {
        start();
        List menu = (List) await("Select an action");
        String[] entries = {"Import", "Export", "Delete all", "Configure settings", "Exit"};
        assertEquals(entries.length, menu.size());
        for (int i = 0; i < entries.length; i++) {
            assertEquals(entries[i], menu.getString(i));
            // Every menu entry must have an icon.
            assertNotNull(menu.getImage(i));
        }
    }

    @Test
    public void helpAndAboutShowTheirAlerts() throws Exception {
        start();
        await("Select an action");
        press("Help");
        await("Info", "JContactBackup helps to import/export phone contacts");
        press("OK");
        await("Select an action");
        press("About");
        await("Info", "JContactBackup 0.51 Beta");
    }

    @Test
    public void aPhoneWithoutPimGetsTheFatalAlertWhoseOkSavesAndEnds() throws Exception {
        start();
        // A choice confirmed with OK gives the fatal alert's Ok something to save.
        chooseLineEnding(2, "OK");
        choose("Exit");
        // newPhone set this property, so clearing it makes the next start find no PIM.
        System.clearProperty("microedition.pim.version");
        start();
        await("Fatal error", "Sorry, your phone is not supported.");
        // A RecordStore's version grows with each change, so a higher version after Ok shows that
        // the settings were written.
        int version = RecordStore.openRecordStore("settings", false).getVersion();
        press("Ok");
        // Ok must end the MIDlet, so it is no longer the current one.
        assertFalse(MIDletBridge.getCurrentMIDlet() instanceof JContactBackupMidlet);
        assertTrue(RecordStore.openRecordStore("settings", false).getVersion() > version);
    }

    @Test
    public void aLineEndingChosenWithOkIsSavedOnExitAndSelectedAtTheNextStart() throws Exception {
        start();
        chooseLineEnding(2, "OK");
        choose("Exit");
        assertFalse(MIDletBridge.getCurrentMIDlet() instanceof JContactBackupMidlet);
        start();
        // Passing -1 changes nothing, so the result is index 2, restored from the saved settings.
        assertEquals(2, chooseLineEnding(-1, "Cancel"));
    }

    @Test
    public void cancelPutsNoLineEndingIntoTheTable() throws Exception {
        start();
        chooseLineEnding(3, "Cancel");
        choose("Exit");
        start();
        // Cancel dropped index 3, so the next start shows index 0.
        assertEquals(0, chooseLineEnding(-1, "Cancel"));
    }

    /**
     * Opens the settings from the main menu, selects the line ending at index (none if -1), leaves
     * with the command and returns the index that was selected on opening.
     */
    static int chooseLineEnding(int index, String command) throws Exception {
        await("Select an action");
        choose("Configure settings");
        ChoiceGroup lineEnding = (ChoiceGroup) ((Form) await("Settings")).get(0);
        // This is read before any change, so it is the value the MIDlet restored.
        int shown = lineEnding.getSelectedIndex();
        if (index >= 0) {
            lineEnding.setSelectedIndex(index, true);
        }
        press(command);
        await("Select an action");
        return shown;
    }
}
