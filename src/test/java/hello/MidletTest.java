package hello;

import static org.junit.Assert.fail;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.junit.Before;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the MIDlet in MicroEmulator without a display, the way Headless starts it, with record
 * stores in files so that they outlast an exit, and works its screens as the phone's keys do.
 */
public abstract class MidletTest {
    static final File EMULATOR_HOME = new File(System.getProperty("user.home"), ".microemulator");
    static final File ROOT_C = new File(EMULATOR_HOME, "filesystem/c");

    /** A phone with JSR-75 PIM, no contacts, no saved settings and an empty root c/. */
    @Before
    public void newPhone() {
        delete(EMULATOR_HOME);
        ROOT_C.mkdirs();
        System.setProperty("microedition.pim.version", "1.0");
    }

    static void delete(File file) {
        File[] children = file.listFiles();
        for (int i = 0; children != null && i < children.length; i++) {
            delete(children[i]);
        }
        file.delete();
    }

    static void start() {
        Headless.main(new String[] {"--appclassloader", "system", "--rms", "file",
                "--impl", "org.microemu.cldc.file.FileSystem", "hello.JContactBackupMidlet"});
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** Waits for a screen with this title and returns it. */
    static Displayable await(String title) throws InterruptedException {
        return await(title, null);
    }

    /**
     * Waits for a screen with this title, and if text is not null, an alert whose text holds it:
     * a job may show one alert after another.
     */
    static Displayable await(String title, String text) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            Displayable d = display().getCurrent();
            if (d != null && title.equals(d.getTitle())
                    && (text == null || ((Alert) d).getString().contains(text))) {
                return d;
            }
            Thread.sleep(25);
        }
        Displayable d = display().getCurrent();
        fail("No screen \"" + title + "\" " + (text == null ? "" : "with \"" + text + "\"")
                + "; the screen is \"" + d.getTitle() + "\""
                + (d instanceof Alert ? " with \"" + ((Alert) d).getString() + "\"" : ""));
        return null;
    }

    /** A soft key: the current screen's command with this label. */
    static void press(String label) throws Exception {
        Displayable d = display().getCurrent();
        Method getCommands = Displayable.class.getDeclaredMethod("getCommands");
        getCommands.setAccessible(true);
        Vector commands = (Vector) getCommands.invoke(d);
        for (int i = 0; i < commands.size(); i++) {
            Command command = (Command) commands.elementAt(i);
            if (command.getLabel().equals(label)) {
                display().commandAction(command, d);
                return;
            }
        }
        fail("No command \"" + label + "\" on \"" + d.getTitle() + "\"");
    }

    /** Highlights the entry with this text of the current list, once the list holds it. */
    static List highlight(String entry) throws InterruptedException {
        for (int tries = 0; tries < 200; tries++) {
            Displayable d = display().getCurrent();
            for (int i = 0; d instanceof List && i < ((List) d).size(); i++) {
                if (((List) d).getString(i).equals(entry)) {
                    ((List) d).setSelectedIndex(i, true);
                    return (List) d;
                }
            }
            Thread.sleep(25);
        }
        fail("No entry \"" + entry + "\" in \"" + display().getCurrent().getTitle() + "\"");
        return null;
    }

    /** The fire key on the entry with this text of the current list. */
    static void choose(String entry) throws InterruptedException {
        display().commandAction(List.SELECT_COMMAND, highlight(entry));
    }
}
