package hello;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

/**
 * Browses the file system through fileList. With selectMode false, files are listed and picking
 * one reports its URL. With selectMode true, only directories are listed, and the Select command
 * reports the highlighted entry.
 */
public final class FileBrowser extends Form implements CommandListener, ItemStateListener
{
    private String currentPath;
    private List fileList;
    private String filterPattern;
    private MIDlet midlet;
    private Displayable returnScreen;
    private boolean selectMode;
    private Command selectCommand;
    private Command cancelCommand;
    private JContactBackupMidlet owner;
    private String selectedFilePath;
    

    public FileBrowser(JContactBackupMidlet owner, String startDir, String filter, boolean selectMode, MIDlet midlet)
    {
        super("File Browser");
        this.owner = owner;
        currentPath = startDir;
        this.filterPattern = filter;
        this.selectMode = selectMode;
        this.midlet = midlet;
        
        cancelCommand = new Command("Cancel", Command.SCREEN, 0);
        if(!this.selectMode){
            fileList = new List("File browser", Choice.IMPLICIT);
        } else {
            fileList = new List("Directory browser", Choice.IMPLICIT);
            selectCommand = new Command("Select", Command.SCREEN, 0);
            fileList.addCommand(selectCommand);
        }
       
        fileList.addCommand(cancelCommand);
        fileList.setCommandListener(this);
        
        // fc.list needs a pattern, so a null filter becomes "*", which matches every entry.
        if(this.filterPattern == null){
            this.filterPattern = "*";
        }
        
        (new Thread(new RefreshTask(this))).start();
    }


    // refresh the List contents
    public final synchronized void refresh()
    {
        // refresh is synchronized so that listings started by separate navigate threads run one
        // after another.
        FileConnection fc = null;
        Enumeration e = null;

        try
        {
            // Special case for roots
            if(currentPath.compareTo("/") == 0)
            {
                e = FileSystemRegistry.listRoots();
            }
            else
            {
                // generate a FileConnection URL and connect to it
                fc = (FileConnection)Connector.open("file://" + currentPath);
                if (fc != null)
                {
                    // get a list of all files and directories
                    e = fc.list(filterPattern, false);
                }
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            // The failed directory lists as empty, so the entries of the one left are not picked
            // under its path.
            e = new Vector().elements();
            owner.error(ex);
        }
        finally
        {
            // populateList still runs when opening or listing failed, with the empty listing.
            try
            {
                if (fc != null)
                    fc.close();
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
            // populate the list
            populateList(e);
        }
    }

    // add all entries to the List component
    private void populateList(Enumeration e)
    {
        // A null enumeration leaves the previous entries in place rather than emptying the List.
        if (e != null)
        {
            // delete all entries
            fileList.deleteAll();
            Vector directories = new Vector();
            Vector files = new Vector();
            String currentFile;
            // ".." is offered everywhere except the root list.
            if(currentPath.compareTo("/") != 0){
                fileList.append("..", null);
            }
            
            while(e.hasMoreElements())
            {
                // get file or directory
                currentFile = (String)e.nextElement();
                // directories and files are kept apart
                if (currentFile.endsWith("/"))
                {
                    directories.addElement(currentFile);
                }
                else
                {
                    files.addElement(currentFile);
                }
            }
            
            // Directories come first, then files, each in listing order. Files are left out in
            // selectMode so only folders can be chosen.
            for(int i=0;i<directories.size();i++){
                fileList.append((String)directories.elementAt(i),null);
            }
            if(!selectMode){
                for(int i=0;i<files.size();i++){
                    fileList.append((String)files.elementAt(i),null);
                }
            }
        }
    }


    public final void commandAction(Command cmd, Displayable d)
    {
        // The highlighted entry is read for every command. While the list is empty nothing is
        // highlighted, so only Cancel acts and the other commands do nothing.
        int selectedIndex = fileList.getSelectedIndex();
        if (selectedIndex < 0 && cmd != cancelCommand)
            return;
        String currentItem = selectedIndex < 0 ? null : fileList.getString(selectedIndex);
        if (cmd == List.SELECT_COMMAND)
        {
            if(!this.selectMode){
                // Directory names end with '/', which is how they are told apart from files.
                if(currentItem.equalsIgnoreCase("..") || currentItem.endsWith("/")){
                    navigate(currentItem);
                } else {
                    //Just selecting a file
                    selectedFilePath = "file://" + currentPath + currentItem;
                    owner.someThingSelected(this,selectedFilePath);
                    Display disp = Display.getDisplay(midlet);
                    disp.setCurrent(returnScreen);
                }
            }else{
                //Only navigate here.
                if(currentItem.equalsIgnoreCase("..") || currentItem.endsWith("/")){
                    navigate(currentItem);
                }
            }    
        }
        else if (cmd == cancelCommand)
        {
            // return to the previous screen
            Display disp = Display.getDisplay(midlet);
            disp.setCurrent(returnScreen);
        } else if(cmd == selectCommand){
            //Choose the highlighted entry and return to the previous screen
            if(currentItem.equalsIgnoreCase("..")){
                return;
            } else {
                selectedFilePath = "file://" + currentPath + currentItem;
                owner.someThingSelected(this,selectedFilePath);
                Display disp = Display.getDisplay(midlet);
                disp.setCurrent(returnScreen);
            }
        }
    }

    public final void show(Displayable d)
    {
        // Cleared so an earlier pick is not left over. Cancel and every selection return to
        // returnScreen.
        selectedFilePath = "";
        returnScreen = d;
        Display disp = Display.getDisplay(midlet);
        disp.setCurrent(fileList);
    }

    // handle directory navigation
    private void navigate(String currentItem)
    {   
        if (currentItem.equalsIgnoreCase(".."))
        {
            // cut the last segment of the URL
            int sl = currentPath.length();
            // Searching from sl-2 skips the trailing slash. "/root1/docs/" (length 12) finds '/'
            // at 6 and becomes "/root1/", and "/root1/" finds 0 and becomes "/".
            int slashindex = currentPath.lastIndexOf('/',sl-2);
            // -1 means there is no earlier slash, so the path falls back to the root.
            if(slashindex == -1) {
                currentPath = "/";
            } else {
                currentPath = currentPath.substring(0,slashindex+1);
            }
        }
        else
        {
            // append the selected segment to the current path
            currentPath = currentPath + currentItem;
        }
        // common operation: refresh the List
        (new Thread(new RefreshTask(this))).start();
    }


    public final void itemStateChanged(Item item)
    {
        String currentItem = fileList.getString(fileList.getSelectedIndex());
        // Select is hidden while ".." is highlighted, matching commandAction, which ignores it.
        if(currentItem.equalsIgnoreCase("..")){
            fileList.removeCommand(selectCommand);
        }else{
            fileList.addCommand(selectCommand);
        }
    }
}
