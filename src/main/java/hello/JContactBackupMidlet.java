/*
 * Runs a contact backup tool on the phone's PIM contact list. A main menu leads to an export form,
 * an import form, a delete-all confirmation and a settings screen, and every screen reports to the
 * one commandAction handler. Export serializes each contact of the chosen category, in the chosen
 * PIM serial format, into contacts.txt inside the chosen directory. Import reads a file line by
 * line, gathers each begin/end VCARD block and adds the parsed contacts to the list. The PIM and
 * contact list opened in the constructor are shared by every job, and the saved line-ending choice
 * shapes how imported lines are rebuilt.
 */
package hello;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.pim.Contact;
import javax.microedition.pim.ContactList;
import javax.microedition.pim.PIM;
import javax.microedition.pim.PIMItem;

public class JContactBackupMidlet extends MIDlet implements CommandListener {
    private Display m_display;
    private List m_mainMenu;
    private Command m_helpCommand;
    private Command m_aboutCommand;
    
    private Form m_exportForm;
    private Command m_exportBackCommand;
    private Command m_exportCommand;
    private ChoiceGroup m_formatGroup;
    private ChoiceGroup m_categoryGroup;
    private TextField m_outputDirField;
    private Command m_targetDirCommand;
    /**
     * Directory picker for the export target; its choice reaches m_outputDirField through
     * someThingSelected.
     */
    private FileBrowser m_targetDirPicker;

    private Form m_importForm;
    private Command m_importBackCommand;
    private Command m_importCommand;
    private TextField m_importFileField;
    /**
     * File picker for the import source, created with false where the export picker passes true;
     * its choice fills the read-only import field.
     */
    private FileBrowser m_importFilePicker;
    private Command m_selectImportFileCommand;

    private Alert m_confirmAlert;
    private Command m_yesCommand;
    private Command m_noCommand;

    private Alert m_fatalAlert;
    private Command m_okCommand;
    
    /**
     * Obtained once in the constructor and used by export, import, delete-all and the format list.
     */
    private PIM m_pim = null;
    /**
     * Opened read-write in the constructor and stays null when opening fails; every contact job
     * and the category list work on it.
     */
    private ContactList m_contactList = null;
    
    private SettingsForm m_settingsScreen = null;
    /**
     * Stays null when its record store cannot be opened in the constructor.
     */
    private SettingsStore m_store = null;
    
    private Image m_deleteAllIcon = null;
    private Image m_exitIcon = null;
    private Image m_exportIcon = null;
    private Image m_importIcon = null;
    private Image m_settingsIcon = null;
    
    public JContactBackupMidlet() {
        try {
            m_deleteAllIcon = Image.createImage("deleteall.png");
            m_exitIcon = Image.createImage("exit.png");
            m_exportIcon = Image.createImage("export.png");
            m_importIcon = Image.createImage("import.png");
            m_settingsIcon = Image.createImage("settings.png");
        } catch (Exception e) {
            printf("Failed to load images : "+e.toString());
        }
        
        m_display = Display.getDisplay(this);
        
        try {
            m_pim = PIM.getInstance();

            /*
             * Open the default contact address list with PIM.READ_WRITE
             * permissions, which enables all operations.
             */
            m_contactList = (ContactList)m_pim.openPIMList(PIM.CONTACT_LIST, PIM.READ_WRITE);

        } catch (Exception e) {
            // Without a contact list none of the screens are built, so the constructor stops here
            // after raising the error alert.
            error(e);
            e.printStackTrace();
            return;
        }
        
        // commandAction tells these entries apart by their text, so renaming one here needs the
        // matching string changed there.
        m_mainMenu = new List("Select an action", List.IMPLICIT);
        m_mainMenu.append("Import", m_importIcon);
        m_mainMenu.append("Export", m_exportIcon);
        m_mainMenu.append("Delete all", m_deleteAllIcon);
        m_mainMenu.append("Configure settings", m_settingsIcon);
        m_mainMenu.append("Exit", m_exitIcon);
        
        m_helpCommand = new Command("Help", Command.SCREEN, 0);
        m_aboutCommand = new Command("About", Command.SCREEN, 1);
        
        m_mainMenu.addCommand(m_helpCommand);
        m_mainMenu.addCommand(m_aboutCommand);
        m_mainMenu.setCommandListener(this);
        
        //////====EXPORT FORM==========
        m_exportForm = new Form("Export");
        // Can be typed into or filled by the directory picker; export reads it only when the
        // Export command runs.
        m_outputDirField = new TextField("Output directory", "", 1024, TextField.ANY);

        m_categoryGroup = new ChoiceGroup("Select category:", ChoiceGroup.EXCLUSIVE);
        m_formatGroup = new ChoiceGroup("Select output format", ChoiceGroup.EXCLUSIVE);
        
        m_targetDirPicker = new FileBrowser(this, "/", "*", true, this);
        m_targetDirCommand = new Command("Target dir", Command.SCREEN, 1);
        
        m_exportBackCommand = new Command("Back", Command.BACK, 2);
        m_exportCommand = new Command("Export", Command.SCREEN, 0);
        
        // Both lists are filled once, from what the PIM reports at startup; the contact list must
        // already be open, since the category list queries it.
        addSupportedFormats(m_formatGroup);
        addSupportedCategories(m_categoryGroup);
        
        m_exportForm.append(m_outputDirField);
        m_exportForm.append(m_formatGroup);
        m_exportForm.append(m_categoryGroup);
        
        m_exportForm.addCommand(m_targetDirCommand);
        m_exportForm.addCommand(m_exportCommand);
        m_exportForm.addCommand(m_exportBackCommand);
        
        m_exportForm.setCommandListener(this);
        
        //======IMPORT FORM=======
        m_importForm = new Form("Import");
        // Read-only, so the import path can only come from the file picker.
        m_importFileField = new TextField("Import from file", "", 1024, TextField.ANY | TextField.UNEDITABLE);
        m_importCommand = new Command("Import", Command.SCREEN, 0);
        m_importBackCommand = new Command("Back", Command.BACK, 2);
        m_selectImportFileCommand = new Command("Select import file...", Command.SCREEN, 1);
        
        m_importFilePicker = new FileBrowser(this, "/", "*", false, this);
        
        m_importForm.addCommand(m_importCommand);
        m_importForm.addCommand(m_importBackCommand);
        m_importForm.addCommand(m_selectImportFileCommand);
        
        m_importForm.append(m_importFileField);
        
        m_importForm.setCommandListener(this);
        
        //===CONFIRM ALERT===
        m_yesCommand = new Command("Yes", Command.OK, 0);
        m_noCommand = new Command("No", Command.CANCEL, 0);
        
        // Shared confirmation alert; clearAllContactsSafe sets its text, type and timeout before
        // each showing.
        m_confirmAlert = new Alert("Are you sure?");
        m_confirmAlert.addCommand(m_yesCommand);
        m_confirmAlert.addCommand(m_noCommand);
        m_confirmAlert.setCommandListener(this);
        
        //==FATAL ALERT===
        m_fatalAlert = new Alert("Fatal error");
        m_fatalAlert.setType(AlertType.ERROR);
        m_fatalAlert.setTimeout(Alert.FOREVER);
        m_okCommand = new Command("Ok", Command.OK, 0);
        m_fatalAlert.addCommand(m_okCommand);
        m_fatalAlert.setCommandListener(this);
        
        //Settings screen
        m_settingsScreen = new SettingsForm(this);
        m_settingsScreen.setOwner(this);

        //Load saved settings
        try {
            // Restores the saved line-ending choice; when the key is absent the settings screen
            // keeps its own default.
            m_store = new SettingsStore("settings");
            String lineEnding = m_store.get("lineending");
            printf("Line endings read: " + lineEnding);
            
            if (lineEnding != null)
                m_settingsScreen.setLineEnding(lineEnding);
        } catch(Exception e) { e.printStackTrace(); }
    }

    public void startApp() {
        // The menu is set first, so a fatal alert raised below replaces it.
        m_display.setCurrent(m_mainMenu);
        
        /*
         * The system property "microedition.pim.version" indicates whether
         * the PDA API is supported.
         */
        String version = System.getProperty("microedition.pim.version");
        // A null property means the PIM optional package is missing; the fatal alert then leaves
        // exiting as the only way on.
        if (version == null) {
            fatal("Sorry, your phone is not supported. This application needs JSR-75");
            return;
        }
        printf("JSR version : "+version);
    }

    public void pauseApp() {
        
    }

    public void destroyApp(boolean unconditional) {
        // The list is null when the constructor failed to open it.
        if (m_contactList != null) {
            try {
                m_contactList.close();
            } catch(Exception e) { e.printStackTrace(); }
        }
    }
    
    /**
     * Failures become an error alert instead of an exception, so the exit paths that call this
     * still go on to destroy the application.
     */
    private void saveSettings() {
        try {
           m_store.save();
           printf("Save ok");
        } catch(Exception e) { 
            error("Error saving settings: " + e.toString());
        }
        
    }
    
    /**
     * Dispatches first by the screen that raised the command, then by the command; the screen
     * checks are separate ifs, but a displayable matches at most one of them.
     */
    public void commandAction(Command c, Displayable d) {
        if(d == m_mainMenu) {
            if(c == List.SELECT_COMMAND) {
                String selected = m_mainMenu.getString(m_mainMenu.getSelectedIndex());
                if(selected.equalsIgnoreCase("Import")) {
                    m_display.setCurrent(m_importForm);
                } else if(selected.equalsIgnoreCase("Export")) {
                    m_display.setCurrent(m_exportForm);
                } else if(selected.equalsIgnoreCase("Delete all")) {
                    clearAllContactsSafe();
                } else if (selected.equalsIgnoreCase("Configure settings")) {
                    m_settingsScreen.show();
                } else if(selected.equalsIgnoreCase("Exit")) {
                    saveSettings();
                    destroyApp(false);
                    notifyDestroyed();
                } else {
                    error("Something fishy. Notify the developer about this error! Error code 1");
                }
            } else if(c == null) {
                saveSettings();
                destroyApp(false);
                notifyDestroyed();
            } else if(c == m_aboutCommand) {
                info("JContactBackup 0.51 Beta by Sam Rivers\n\nsam.rivers@mail.example");
            } else if(c == m_helpCommand) {
                info("JContactBackup helps to import/export phone contacts. See project page http://project.example");
            }
        }
        
        if(d == m_exportForm) {
            if(c == m_exportBackCommand) {
                 m_display.setCurrent(m_mainMenu);
            } else if(c == m_targetDirCommand) {
                m_targetDirPicker.show(m_exportForm);    
            } else if(c == m_exportCommand) {
                handleExportCommand();
            }
        }
        
        if(d == m_importForm) {
            if(c == m_importBackCommand) {
                 m_display.setCurrent(m_mainMenu);
            } else if(c == m_importCommand) {
                InputStream inputStream = null;
                FileConnection fileConnection = null;

                // Captured before the working form replaces it, so every exit path returns to the
                // import form.
                Displayable curDisplay = Display.getDisplay(this).getCurrent();
                showWorking("Please wait while contatcs are being imported...");
                
                String importFilePath = m_importFileField.getString();
                if (importFilePath.length() <= 0) {
                    Display.getDisplay(this).setCurrent(curDisplay);
                    error("Select a file first to import contacts from...");
                    return;
                }

                try {
                    fileConnection = (FileConnection)Connector.open(importFilePath, Connector.READ);
                    inputStream = fileConnection.openInputStream();
                } catch(Exception ce) {
                    // The stream was never opened here, so only the connection is closed.
                    closeFile(null, null, fileConnection);
                    Display.getDisplay(this).setCurrent(curDisplay);
                    error(ce);
                    return;
                }

                Line line;
                String vcard = null;
                int importedCount = 0;
                try {
                    // Each pass collects one vCard and imports it; the loop ends when a pass
                    // reaches end of input before finding a begin line.
                    while(true) {
                        String currentVcard = "";
                        // Skips blank lines between cards; stops on the first non-blank line or at
                        // end of input.
                        while(!(line = readLine(inputStream)).isEndOfInput()
                              && isBlank(line.getText())) {
                            //Skip blank strings before vcard
                        }

                        String beginVcard = "begin:VCARD";
                        String endVcard   = "end:VCARD";
                        // Case-insensitive prefix match, so BEGIN:VCARD and begin:vcard both start
                        // a card.
                        if(line.getText().regionMatches(true, 0, beginVcard, 0, beginVcard.length())) {
                            currentVcard += line.getText();
                            // Lines keep the line ending readLine appended, so the card keeps its
                            // line structure for the parser, while soft breaks ending in '=' come
                            // back already joined to the next line.
                            while(!line.isEndOfInput()) {
                                line = readLine(inputStream);
                                if (isBlank(line.getText()))    //Skip blank lines
                                    continue;
                                currentVcard += line.getText();
                                // A case-insensitive end:VCARD line closes the card and is kept as
                                // part of it.
                                if(line.getText().regionMatches(true, 0, endVcard, 0, endVcard.length()) ||
                                   line.getText().length() == 0)
                                {
                                    break;
                                }
                            }
                            vcard = currentVcard;
                            printf("VCARD:\n"+vcard);
                        } else if(line.isEndOfInput()) {
                            vcard = null;
                        } else {
                            vcard = currentVcard;
                            error("The input file is corrupted! Did not find begin vcard. Found [" + line.getText() + "]");
                        }

                        if(vcard != null) {
                            ByteArrayInputStream bais = new ByteArrayInputStream(vcard.getBytes());
                            // One card can yield several items; each is copied into the phone list
                            // by importContact and stored only once commit runs.
                            PIMItem [] items = m_pim.fromSerialFormat(bais, "UTF-8");
                            for(int i = 0; i < items.length; ++i) {
                                ++importedCount;
                                Contact importedContact = m_contactList.importContact((Contact)items[i]);
                                importedContact.commit();
                            }   
                        } else
                            break;
                    }
                } catch(Exception e) {
                    // The screen is restored before error is called, since the alert returns to
                    // whatever screen was current when it appeared.
                    Display.getDisplay(this).setCurrent(curDisplay);
                    e.printStackTrace();
                    // Any parse, import or read failure ends the whole import; contacts committed
                    // before it stay in the list.
                    error("Failed to import from serial format : " + e.toString());
                    return;
                } finally {
                    // Runs on every way out of the try, including the early return in the catch.
                    closeFile(inputStream, null, fileConnection);
                }
                Display.getDisplay(this).setCurrent(curDisplay);
                info("Successfully imported " + importedCount + " contacts");
            } else if(c == m_selectImportFileCommand) {
                m_importFilePicker.show(m_importForm);
            }
        }
        
        if(d == m_confirmAlert) {
            // Both answers return to the main menu; only Yes goes on to delete.
            m_display.setCurrent(m_mainMenu);
            if(c == m_yesCommand)
                //User OKd to delete all
                clearAllContacts();
        }
        
        if(d == m_fatalAlert) {
            if(c == m_okCommand) {
                //Normal exit
                saveSettings();
                destroyApp(false);
                notifyDestroyed();
            }
        }
    }
    
    /**
     * Only asks for confirmation; the deleting happens in clearAllContacts when Yes is chosen in
     * commandAction.
     */
    public void clearAllContactsSafe() {
        m_confirmAlert.setString("This will delete every contact in your phone. Do you really mean it?");
        m_confirmAlert.setType(AlertType.CONFIRMATION);
        m_confirmAlert.setTimeout(Alert.FOREVER);
        m_display.setCurrent(m_confirmAlert);
    }
    
    /**
     * Removes every contact one at a time; afterwards the main menu is restored, because this is
     * reached from the confirmation alert and not from a form.
     */
    public void clearAllContacts() {
        System.out.println("clearAllContacts called");
        Enumeration contactEnum;
        Contact contact;
        Displayable d = m_mainMenu;
        
        showWorking("Please wait while contatcts are being deleted...");
        
        /*
         * Enumerate all items and return a list of PIMItems on which
         * the query was performed.
         */
        try {
            contactEnum = m_contactList.items();
        } catch (Exception e) {
            Display.getDisplay(this).setCurrent(d);
            error(e);
            e.printStackTrace();
            return;
        }
        System.out.println("PIM list opened ok");

        // A failed removal stops the loop, so earlier removals stay done and the remaining
        // contacts stay in place.
        while (contactEnum.hasMoreElements()) {
            contact = (Contact)contactEnum.nextElement();
            try {
                m_contactList.removeContact(contact);
            } catch (Exception e) {
                Display.getDisplay(this).setCurrent(d);
                error("Failed to remove contact! : " + e.toString());
                e.printStackTrace();
                return;
            }
        }
        Display.getDisplay(this).setCurrent(d);
        info("Cleared all contacts successfully");
    }
    
    /**
     * Writes every contact of the chosen category into one contacts.txt under the output
     * directory. Example: a directory of a/b becomes a/b/ and the file a/b/contacts.txt, while
     * a/b/ is used as is.
     */
    public void handleExportCommand() {
        System.out.println("handleExportCommand called");
        Enumeration contactEnum;
        Contact contact;
        
        // Captured before the working form replaces it, so every exit path returns to the export
        // form.
        Displayable curDisplay = Display.getDisplay(this).getCurrent();
        showWorking("Exporting contacts...");
        
        FileConnection fileConnection = null;
        OutputStream fileOutputStream;
        String contactFilename;
        
        //Check if the output directory is specified
        String outputDirPath = m_outputDirField.getString();
        if (outputDirPath.length() <= 0) {
            Display.getDisplay(this).setCurrent(curDisplay);
            error("First select the target directory");
            return;
        }

        if(!outputDirPath.endsWith("/"))
            outputDirPath += "/";

        contactFilename = outputDirPath + "contacts.txt";

        try {
            // The file is created when absent and otherwise emptied, since the stream writes over it
            // from the start and leaves what lies beyond.
            fileConnection = (FileConnection)Connector.open(contactFilename, Connector.READ_WRITE);
            if(!fileConnection.exists())
                fileConnection.create();
            else
                fileConnection.truncate(0);
            fileOutputStream = fileConnection.openOutputStream();
        } catch(Exception ce) {
            closeFile(null, null, fileConnection);
            Display.getDisplay(this).setCurrent(curDisplay);
            error(ce.toString() + "\n[" + contactFilename + "]");
            return;
        }
        
        // The format text goes straight to toSerialFormat, and the category text to
        // itemsByCategory unless it is the added entry all.
        String serialFormat = m_formatGroup.getString(m_formatGroup.getSelectedIndex());
        
        String category = m_categoryGroup.getString(m_categoryGroup.getSelectedIndex());

        /*
         * Enumerate all items and return a list of PIMItems on which
         * the query was performed.
         */
        try {
            // Matching ignores case, so the added entry all selects every contact rather than a
            // category of that name.
            if (category.equalsIgnoreCase("all")) {
                contactEnum = m_contactList.items();
            } else {
                contactEnum = m_contactList.itemsByCategory(category);
            }
        } catch (Exception e) {
            closeFile(null, fileOutputStream, fileConnection);
            Display.getDisplay(this).setCurrent(curDisplay);
            error(e);
            e.printStackTrace();
            return;
        }
        System.out.println("PIM list opened ok");

        int totalCount = 0;
        while (contactEnum.hasMoreElements()) {
            ++totalCount;
            ByteArrayOutputStream baos;
            contact = (Contact)contactEnum.nextElement();
            
            int[] fields = contact.getFields();
            printf("Fields : " + fields.length);
            baos = new ByteArrayOutputStream();
            try {
                // Each contact is serialized into memory first and then appended to the file, so
                // entries follow one another with no separator added here.
                m_pim.toSerialFormat(contact, baos, "UTF-8", serialFormat);
                fileOutputStream.write(new String(baos.toByteArray()).getBytes());
            } catch (Exception e) {
                // A failure ends the export and leaves a partial file holding the contacts written
                // so far.
                closeFile(null, fileOutputStream, fileConnection);
                Display.getDisplay(this).setCurrent(curDisplay);
                error(e);
                e.printStackTrace();
                return;
            }
        }
        // Closing can flush the stream, so a failure here is reported instead of counted as
        // success.
        try {
            fileOutputStream.close();
            fileConnection.close();
        } catch(Exception e) {
            Display.getDisplay(this).setCurrent(curDisplay);
            error(e);
            return;
        }
        Display.getDisplay(this).setCurrent(curDisplay);
        info("Success.\nCreated file " + contactFilename
                + "\nin " + serialFormat + " format containing " + totalCount + " contacts");
    }
    
    /**
     * Closes what a job opened, the stream before its connection; nulls are passed over. A failure
     * to close is only printed, since the job has ended by then.
     */
    private void closeFile(InputStream in, OutputStream out, FileConnection fc) {
        try {
            if (in != null)
                in.close();
            if (out != null)
                out.close();
            if (fc != null)
                fc.close();
        } catch(IOException e) {
            e.printStackTrace();
        }
    }
    
    public void printf(String str) {
        System.out.println(str);
    }
    
    /**
     * Offers each format the PIM reports for contact lists; the chosen text is later handed back
     * to toSerialFormat.
     */
    public void addSupportedFormats(ChoiceGroup cGroup) {
        // Find out what serial formats are supported.
        String supportedFormats[] = m_pim.supportedSerialFormats(PIM.CONTACT_LIST);
        for (int i = 0; i < supportedFormats.length; i++) {
            cGroup.append(supportedFormats[i],null);
        }
    }
    
    public void addSupportedCategories(ChoiceGroup cGroup) {
        // Added first, so the exclusive group selects it by default; when reading categories
        // fails, it is the only entry.
        cGroup.append("all",null);
        // Find all categories in the Contact list.
        String categorySet[];
        try {
            categorySet = m_contactList.getCategories();
        } catch (Exception e) {
            error(e);
            return;
        }
        for (int i = 0; i < categorySet.length; i++) {
            cGroup.append(categorySet[i],null);
        }
    }
    
    /**
     * Called by either picker with its selection; the picker instance decides which field receives
     * it.
     */
    public void someThingSelected(FileBrowser br, String selected) {
        if(br == m_targetDirPicker) {
            m_outputDirField.setString(selected);
        } else if (br == m_importFilePicker) {
            m_importFileField.setString(selected);
        }
    }
    
    /**
     * Each call builds a new modal alert; when dismissed, the display goes back to whatever screen
     * was current, so callers set their return screen first.
     */
    public void error(String message) {
        printf(message);
        Alert a = new Alert("Error", message, null, AlertType.ERROR);
        a.setTimeout(Alert.FOREVER);
        m_display.setCurrent(a);
    }
    
    public void info(String message) {
        printf(message);
        Alert a = new Alert("Info", message, null, AlertType.INFO);
        a.setTimeout(Alert.FOREVER);
        m_display.setCurrent(a);
    }
    
    public void error(Exception e) {
        printf(e.toString());
        Alert a = new Alert("Error", e.toString(), null, AlertType.ERROR);
        a.setTimeout(Alert.FOREVER);
        m_display.setCurrent(a);
    }
    
    /**
     * Reuses the fatal alert, whose Ok command ends the application.
     */
    public void fatal(String message) {
        m_fatalAlert.setString(message);
        m_fatalAlert.setTimeout(Alert.FOREVER);
        m_display.setCurrent(m_fatalAlert);
    }
    
    /**
     * Reads one line byte by byte into a 500-byte buffer, stopping at end of stream, CR or LF; the
     * terminator is consumed, not kept. A CRLF pair therefore reads as a line followed by an empty
     * one, which the import skips as blank.
     */
    private Line readLine(InputStream is) throws IOException {
        byte buffer[] = new byte[500];
        // Read characters until we reach end of file or newline
        boolean isEndOfInput=false;
        int count=0;
        for (; count<buffer.length; count++) {
            int next = is.read();
            if (next==-1) {
                isEndOfInput = true;
                break;
            }
            if (next=='\n' || next=='\r') {
                break;
            }
            buffer[count]=(byte)next;
        }
        
        // Empty lines come back with no line ending added; this also covers end of stream with
        // nothing read.
        if (count==0) {
            return new Line("", isEndOfInput);
        }
        
        // Reaching 500 bytes without a terminator fails the read, which ends the whole import with
        // an error.
        if (count==buffer.length) {
            // This can occur if the line is longer than the input buffer we have
            throw new IOException("Line too long");
        }
        
        String lineText = new String(buffer, 0, count);
        char lastChar = lineText.charAt(lineText.length()-1);
        
        // A 76-character line ending in '=' is taken as a quoted-printable soft break. Example: 75
        // characters plus '=' come back as those 75 characters with no line ending, so the next
        // line joins them.
        if (lastChar == '=' && lineText.length() == 76) {
            /*
             *  TODO Here we assume that dev won't create lines with 75 chars
             *       including an '=' char in the end. If tht is the case then
             *       we have a problem :) We need to get better regex
             */
            //We assume that this is a soft break and don't add a new line
            lineText = lineText.substring(0, lineText.length()-1); //Remove the last char '='
            printf("Did not add newline for " + lineText);
        } else {
            //Add a new line based on selection
            String newLine = "\n";
            // The choice is keyed by its first letter: L gives LF, B gives CRLF, C gives CR, and A
            // picks by platform name; any other letter keeps LF.
            char newlineChoice = m_settingsScreen.getLineEnding().charAt(0);
            switch(newlineChoice) {
                case 'L':
                    newLine = "\n"; break;
                case 'B':
                    newLine = "\r\n"; break;
                case 'C':
                    newLine = "\r"; break;
                case 'A':
                    // A platform name with the first prefix, ignoring case, gets CRLF; any other
                    // name, or a missing property, gets LF.
                    String platform = System.getProperty("microedition.platform");
                    newLine = "\n";     //Default to \n
                    if (platform != null) {
                        if (platform.regionMatches(true, 0, "Nokia", 0, "Nokia".length())) {
                            newLine = "\r\n";
                        } else if (platform.regionMatches(true, 0, "Sony", 0, "Sony".length())) {
                            newLine = "\n";
                        }
                    }
                    break;
            }
            lineText  = lineText + newLine;     //Append newline
        }
        return new Line(lineText, isEndOfInput);
    }
    
    /**
     * True for the empty string and for text made only of spaces, CR, LF or NUL; tabs count as
     * content.
     */
    private static boolean isBlank(String line) {
        for(int i = 0; i < line.length(); ++i) {
            if(line.charAt(i)==' ' || line.charAt(i)=='\n' || line.charAt(i)=='\r' || line.charAt(i)=='\0')
                continue;
            else
                return false;
        }
        return true;
    }

    /**
     * Updates the store only in memory; the value reaches the record store when saveSettings runs
     * on exit.
     */
    public void settingsSaved() {
        String lineEnding = m_settingsScreen.getLineEnding();
        printf("Line ending selected: " + lineEnding);
        if(lineEnding != null) {
            m_store.put("lineending", lineEnding);
        }
    }
    
    /**
     * Replaces the current screen with a new progress form; callers read getCurrent before calling
     * this, since afterwards it returns this form.
     */
    private void showWorking(String msg) {
        Form processForm = new Form("Working...");  
        StringItem stringItem = new StringItem("", msg);
        processForm.append(stringItem);
        Display.getDisplay(this).setCurrent(processForm);
    }
    
}
