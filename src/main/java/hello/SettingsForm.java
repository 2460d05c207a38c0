/*
 * Shows a form with a single exclusive choice of line ending and returns to the screen that was
 * current when it opened, on either OK or Cancel. Only OK tells the owner through settingsSaved,
 * so setOwner must be called before OK is used. Cancel does not undo a changed choice, so
 * getLineEnding still reports it afterwards.
 */
package hello;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

public final class SettingsForm implements CommandListener{
    private MIDlet midlet;
    private ChoiceGroup lineEndingGroup;
    private Form form;
    private Command okCommand,cancelCommand;
    private Displayable previousScreen;
    private JContactBackupMidlet owner;
    
    public SettingsForm(MIDlet midlet){
        this.midlet  = midlet;
        form = new Form("Settings");
        lineEndingGroup = new ChoiceGroup("Line ending", Choice.EXCLUSIVE);
        lineEndingGroup.append("Auto detect",null);
        lineEndingGroup.append("Carriage return (\\r)",null);
        lineEndingGroup.append("Line feed (\\n)",null);
        lineEndingGroup.append("Both (\\r\\n)",null);
        lineEndingGroup.setSelectedIndex(0, true);

        okCommand = new Command("OK", Command.OK, 0);
        cancelCommand = new Command("Cancel", Command.CANCEL, 1);
        
        form.addCommand(okCommand);
        form.addCommand(cancelCommand);
        
        form.append(lineEndingGroup);
        form.setCommandListener(this);
    }
    
    
    public final void setOwner(JContactBackupMidlet owner){
        this.owner = owner;
    }
    
    /**
     * Returns the label text, not an index, for example "Auto detect" for the default choice.
     */
    public final String getLineEnding(){
        return lineEndingGroup.getString(lineEndingGroup.getSelectedIndex());
    }
    
    /**
     * Picks the choice by the first character only, so any label from getLineEnding maps back to
     * itself: "Line feed (\n)" starts with 'L' and selects index 2. An unknown first character
     * falls back to auto detect; lnd must be non-empty, or charAt(0) throws.
     */
    public final void setLineEnding(String lnd){
        char c = lnd.charAt(0);
        switch( c )
        {
            case 'A':
                lineEndingGroup.setSelectedIndex(0,true);
                break;
            case 'C':
                lineEndingGroup.setSelectedIndex(1,true);
                break;
            case 'L':
                lineEndingGroup.setSelectedIndex(2,true);
                break;
            case 'B':
                lineEndingGroup.setSelectedIndex(3,true);
                break;
            default:
                lineEndingGroup.setSelectedIndex(0,true);
        }
    }
    
    public final void show(){
        // The current screen is captured before the form replaces it, so OK and Cancel can go back
        // to it.
        previousScreen =  Display.getDisplay(midlet).getCurrent();
        Display disp = Display.getDisplay(midlet);
        disp.setCurrent(form);
    }
    
    
    public final void commandAction(Command cmd, Displayable d) {
        if(cmd == okCommand){
            owner.settingsSaved();
            Display disp = Display.getDisplay(midlet);
            disp.setCurrent(previousScreen);
        } else if (cmd == cancelCommand)
        {
            // return to the previous screen
            Display disp = Display.getDisplay(midlet);
            disp.setCurrent(previousScreen);
        }
    }
}
