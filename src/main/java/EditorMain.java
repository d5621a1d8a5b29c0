import com.siemens.mp.game.Light;
import com.siemens.mp.io.File;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.midlet.MIDlet;

/**
 * Text editor MIDlet: a file list screen, one edit screen per opened file, and small dialogs, all
 * routed through commandAction. The file list order comes from StringList, with the most recently
 * edited name first.
 */
public class EditorMain extends MIDlet implements CommandListener
{
    private static final Command exCom = new Command("--- Exit ---", Command.EXIT, 5);
    private static final Command newFileCommand = new Command("New file", Command.SCREEN, 1);
    private static final Command renameCommand = new Command("Rename", Command.SCREEN, 2);
    private static final Command deleteFileCommand = new Command("Delete", Command.SCREEN, 3);
    private static final Command aboutCommand = new Command("About...", Command.SCREEN, 3);
    private static final Command backCommand = new Command("Close", Command.BACK, 5);
    private static final Command saveCommand = new Command("Save", Command.SCREEN, 0);
    private static final Command saveAsCommand = new Command("Save as...", Command.SCREEN, 1);
    private static final Command newlineCommand = new Command("Line feed", Command.SCREEN, 2);
    private static final Command deleteTextCommand = new Command("Delete text", Command.SCREEN, 3);
    private static final Command lightCommand = new Command("Illumination", Command.SCREEN, 4);
    private static final Command cancelCommand = new Command("Abort", Command.BACK, 3);
    private static final Command openCommand = new Command("Open/create", Command.OK, 0);
    private static final Command yesCommand = new Command("Yes", Command.OK, 2);
    private static final Command noCommand = new Command("No", Command.OK, 2);
    private static final Command okCommand = new Command("Rename", Command.OK, 0);
    private List fileList;
    private StringList fileStringList;
    TextBox editWindow;
    private TextBox newFileWindow, saveFileWindow,renameWindow;
    private Form wantSaveWindow, confirmWindow, deleteTextWindow;
    public static String fileName;
    boolean fileIsSaved;
    private boolean lightState = false;
    static String oldText;
    private Display display = Display.getDisplay(this);
    private long lastSaveTime;
    private TimerTask editTitleLine,autoSave;
    private Timer tim,autoSaveTimer;

    
    /**
     * Hauptfenster mit der Liste der Textdateien erzeugen
     */
    public EditorMain(){
        // The name list must be loaded from files.lst before setFileList builds the screen from
        // it.
        fileStringList = new StringList();
        setFileList();
        // startApp does nothing, so the first screen has to be set here.
        display.setCurrent(fileList);
        lastSaveTime = System.currentTimeMillis();
    } 

    protected void startApp(){
        // Nichts zu tun
    }

    protected void pauseApp(){
        // Nichts zu tun
    }

    protected void destroyApp(boolean unconditional)	{
        display.setCurrent(null);
        // The list is written before notifyDestroyed so the latest order of names survives a
        // restart.
        fileStringList.saveListInFile();
        notifyDestroyed();
        // Nichts weiter zu tun
    }

    /**
     * Builds a new List each time from fileStringList. Because activateFile moves the edited name
     * to the front, returning here shows that file first.
     */
    private void setFileList(){
        fileList = new List("Editor 4 Siemens", List.IMPLICIT);
        for (int i = 0; i < fileStringList.fileCount(); i++){
            fileList.append(fileStringList.fileName(i), null);
        }
        fileList.addCommand(exCom);
        fileList.addCommand(newFileCommand);
        fileList.addCommand(renameCommand);
        fileList.addCommand(deleteFileCommand);
        fileList.addCommand(aboutCommand);
        fileList.setCommandListener(this);
    }

    /**
     * Each check is a separate if, not else-if. Yes and No are shared by several forms, so the
     * source displayable decides what they mean.
     */
    public void commandAction(Command command,Displayable displayable){
        /**
         * command: Empfangener Befehl
         * displayable: Zuletzt aktiver Dialog
         */
        if (command == List.SELECT_COMMAND){
            // Im Filefenster wurde ein Eintrag ausgewählt
            fileName = fileList.getString(fileList.getSelectedIndex());
            // The implicit file list sends SELECT_COMMAND when an entry is picked, and the picked
            // name becomes the current file.
            editFile();
        }
        if (command == exCom){
            // Programm beenden
            destroyApp(true);
        }
        if (command == aboutCommand){
            Alert alert = new Alert("About..."); 
            alert.setString("Editor 4 Siemens\nVersion 1.24\n(c) 2005 by\ntext-dev"); 
            display.setCurrent(alert);
        }
        if (command == deleteTextCommand){
            // geladenen Text löschen, z.B. für neuen Dateitext
            deleteTextDialog();
        }
        if (displayable == deleteTextWindow){
            if (command == yesCommand){
                // Wirklich löschen
                editWindow.setString("");
                // Refreshes the title and fileIsSaved at once instead of waiting up to a second
                // for the timer.
                editTitleLine.run();
            }
            display.setCurrent(editWindow);
        }
        if (command == newFileCommand){
            // Neue Datei öffnen
            getNewName();
        }
        if (command == renameCommand){
            // Datei umbenennen
            if (fileList.size()>0){
                // getSelectedIndex is -1 on an empty list, so the size check keeps getString from
                // failing.
                renameDialog(fileList.getString(fileList.getSelectedIndex()));
            }
        }
        if (command == deleteFileCommand){
            // Dateieintrag aus Liste löschen
            if (fileList.size()>0){
                confirmDelete(fileList.getString(fileList.getSelectedIndex()));
            }
        }
        if (displayable == confirmWindow){
            if (command == yesCommand){
                // Ja, wirklich löschen
                confirmWindow.setTitle("deleting...");
                // ausgewählte Datei (Nr. selNum) auf dem Handy löschen
                int selNum = fileList.getSelectedIndex();
                try{
                    // Die Datei auf dem Handy nur löschen, wenn sie vorhanden ist
                    if (File.exists(fileList.getString(selNum))>=0){
                        File.delete(fileList.getString(selNum));
                    }
                }
                catch (IOException ex){
                    System.out.println("Exception caught:" + ex.getMessage());
                    System.exit(1);
                }
                // Jetzt den Dateieintrag aus den Duplikaten löschen
                fileList.delete(selNum);
                // Also rewrites files.lst, which keeps both lists aligned.
                fileStringList.delete(selNum);
            }
            display.setCurrent(fileList);
        }
        // Each editFile starts its own Timer, so the one for the closed editor is cancelled here.
        // The title task runs once more so that fileIsSaved matches the text typed just before.
        if (command == backCommand){
            // Einen Schritt zurück -> zurück zur Dateiliste
            tim.cancel();
            editTitleLine.run();
            if (!fileIsSaved){
                // Text wurde geändert → Abfragen, ob gespeichert werden soll
                qWantSaveDialog();
            }
            else{
                // Keine Änderungen, also zurück zur Dateiliste
                setFileList();
                display.setCurrent(fileList);
            } 
        }
        // okCommand and renameCommand share the label "Rename", so the source screen is checked as
        // well.
        if (command == okCommand && displayable == renameWindow){
            // Names eingabe bestätigen
            renameWindow.setTitle("Rename...");
            String oldName = fileList.getString(fileList.getSelectedIndex());
            try{
                // An existing target name is refused and nothing is renamed. After the alert times
                // out, the display returns to renameWindow.
                if (File.exists(renameWindow.getString())>=0){
                    Alert alert = new Alert("Error");
                    alert.setString(renameWindow.getString() + " already exists!");
                    alert.setTimeout(2000);
                    display.setCurrent(alert);
                    return;
                }
                // The phone file is renamed first; the list entry changes only if that did not
                // throw.
                File.rename(oldName,renameWindow.getString());
            }
            catch (IOException ex){
                System.out.println("Exception caught:" + ex.getMessage());
                Alert alert = new Alert("Error");
                alert.setString(oldName + " not renamed!");
                alert.setTimeout(2000);
                display.setCurrent(alert);
                return;
            }
            // rename also rewrites files.lst.
            fileStringList.rename(fileList.getSelectedIndex(),renameWindow.getString());
            fileList.set(fileList.getSelectedIndex(),renameWindow.getString(),null);
            display.setCurrent(fileList);
        }
        // Both Yes and No lead back to the file list; only Yes saves first. A failed save shows
        // its error and returns to the edit screen instead.
        if (displayable == wantSaveWindow){
            if (command == yesCommand){
                wantSaveWindow.setTitle("saving...");
                // Text speichern
                saveFile();
            }
            if (command == noCommand || fileIsSaved){
                // Zur Dateiliste zurück
                setFileList();
                display.setCurrent(fileList);
            }
        }
        if (command == cancelCommand){
            if (displayable == newFileWindow){
                // Vom Öffnen/Anlegen einer neuen Datei zu Dateiliste zurück
                display.setCurrent(fileList);
            }
            if (displayable == saveFileWindow){
                // Vom Speichern unter... zu Textbearbeitung zurück
                display.setCurrent(editWindow);
            }
            if (displayable == renameWindow){
                display.setCurrent(fileList);
            }
        }
        if (command == openCommand){
            // neue Datei anlegen/öffnen
            fileName = newFileWindow.getString();
            newFileWindow.setTitle("Open " + fileName + "...");
            editFile();
        }
        if (command == saveCommand){
            if (displayable == editWindow){
                // saveFile returns early while fileIsSaved is true, so the flag is refreshed first.
                editTitleLine.run();
                editWindow.setTitle("saving...");
                saveFile();
                // saveFile updated oldText, so this run clears the '*' mark and sets fileIsSaved
                // again.
                editTitleLine.run();
                // Zur Textbearbeitung zurück
            }
            if (displayable == saveFileWindow){
                saveFileWindow.setTitle("saving...");
                // Prüfen, ob eine Datei mit dem neuen Namen schon vorhanden ist
                boolean exists = true;
                // A negative exists result means the name is free. Since the field is prefilled
                // with the current name, saving under it unchanged is refused.
                if (File.exists(saveFileWindow.getString())<0){
                    exists = false;
                }
                if (!exists){
                    // Noch nicht vorhanden -> Datei wird gesichert
                    fileName = saveFileWindow.getString();
                    // Dateinamen-Variable mit dem neuen Namen versehen
                    fileStringList.activateFile(fileName);
                    // Dateiname In Liste aktivieren
                    fileStringList.saveListInFile();
                    // Liste der gespeicherten Dateinamen sichern
                    display.setCurrent(editWindow);
                    // Zur Textbearbeitung zurück
                    fileIsSaved = false;
                    // saveFile returns early while fileIsSaved is true, so the flag is cleared to
                    // force writing under the new name. The old name stays in the list.
                    saveFile();
                }
                else{
                    // Eine Datei mit dem neuen Namen existiert schon -> nicht speichern
                    Alert alert = new Alert("Error"); 
                    alert.setString("File " + saveFileWindow.getString() + " already exists!"); 
                    alert.setTimeout(2000);
                    display.setCurrent(alert);
                    saveFileWindow.setTitle("Save as...");
                }
            }
        }
        if (command == saveAsCommand){
            // Mit anderem Dateinamen sichern
            saveAsDialog();
        }
        if (command == newlineCommand){
            // Zeilenvorschub einfügen
            editWindow.insert("\n", editWindow.getCaretPosition());
        }
        if (command == lightCommand){
            // Beleuchtung ein/aus
            if (lightState){
                Light.setLightOff();
            }
            else{
                Light.setLightOn();
            }
            // lightState starts false, so the first press switches the light on.
            lightState = !lightState;
        }
    }


    /**
     * Does nothing while fileIsSaved is true. Otherwise it writes the edit text to fileName. When
     * that fails, it shows an error and the text stays unsaved.
     */
    private void saveFile(){
        // Der Text wird gespeichert
        if (fileIsSaved){
            return; // wenn Datei schon gespeichert ist
        }
        try{
            File editFile = new File();
            // Vorhandene Datei immer löschen und neu anlegen
            if (File.exists(fileName)>=0){
                File.delete(fileName);
            }
            int fileIO;
            fileIO = editFile.open(fileName);
            String textLine = editWindow.getString();
            editFile.write(fileIO, textLine.getBytes(), 0, textLine.length());
            editFile.close(fileIO);
        }
        catch (IOException ex){
            System.out.println("Exception caught:" + ex.getMessage());
            Alert alert = new Alert("Error");
            alert.setString("File " + fileName + " not saved!");
            alert.setTimeout(2000);
            // The alert returns to the edit screen, where the text can be saved again.
            display.setCurrent(editWindow);
            display.setCurrent(alert);
            return;
        }
        // oldText is the baseline the title task compares against, so after a save the text counts
        // as unchanged.
        oldText = editWindow.getString();
        lastSaveTime = System.currentTimeMillis();
        fileIsSaved = true;
    }


    /**
     * Opens fileName in a new edit screen with its own title timer, and makes it the front entry
     * of the list.
     */
    private void editFile(){
        // Text der geladenen Datei wird in Editfenster geladen und zur Bearbeitung angezeigt
        oldText = "";
        try{
            File editFile = new File();
            int fileIO;
            fileIO = editFile.open(fileName);
            int fileLength = editFile.length(fileIO);
            byte[] byteBuffer;
            // die ersten 1024 Bytes einlesen
            if (fileLength>1024){
                // At most 1024 bytes are read, which keeps the text within the TextBox limit of
                // 1024. Example: a 3000-byte file loads as its first 1024 bytes.
                fileLength = 1024;
            }            
            byteBuffer = new byte[fileLength];  
            editFile.read(fileIO,byteBuffer,0,fileLength); 
            editFile.close(fileIO);
            oldText = new String(byteBuffer);
        }
        catch (IOException ex){
            System.out.println("Exception caught:" + ex.getMessage());
            Alert alert = new Alert("Error");
            alert.setString("File " + fileName + " not opened!");
            alert.setTimeout(2000);
            display.setCurrent(alert);
            return;
        }
        // activateFile does not write files.lst. It is saved here only when the loaded text is
        // empty; other names are saved later on delete, rename, save-as or exit.
        fileStringList.activateFile(fileName);
        if (oldText.equals("")){
            fileStringList.saveListInFile();
        }
        // A maximum of 1024 characters, and constraint 0 allows any input.
        editWindow = new TextBox(fileName,oldText,1024,0);
        lastSaveTime = System.currentTimeMillis();
        // Titelzeile jede Sekunde mit Änderungsmarkierung und Zeichenanzahl aktualisieren
        editTitleLine = new TimerTask(){
            private char c;
            String out;
            int num;
            // Runs on the Timer thread every second and also directly from commandAction. It sets
            // fileIsSaved as a side effect, and the Close command relies on that.
            public void run(){
                fileIsSaved = oldText.equals(editWindow.getString());
                if (fileIsSaved){
                    c = ' ';
                }
                else{
                    c = '*';
                }
                // Format: name, '*' if changed, then the size padded to width 3. Example: "a.txt"
                // with 42 chars gives "a.txt*  42", 7 gives "a.txt*   7", and 1024 gives "a.txt*
                // 1024".
                out = fileName + String.valueOf(c) + " ";
                num = editWindow.size();
                if (num<100){
                    out += " ";
                }
                if (num<10){
                    out += " ";
                }
                out += String.valueOf(num);
                editWindow.setTitle(out);
            }

        };
        tim = new Timer();
        // The first run comes at once (delay 0), then every 1000 ms.
        tim.schedule(editTitleLine,0,1000);
        
        editWindow.addCommand(backCommand);
        editWindow.addCommand(saveCommand);
        editWindow.addCommand(saveAsCommand);
        editWindow.addCommand(newlineCommand);
        editWindow.addCommand(deleteTextCommand);
        editWindow.addCommand(lightCommand);
        editWindow.setCommandListener(this);
        display.setCurrent(editWindow);
        
    }

    private void getNewName(){
        // Eingabedialog mit der Bitte, den Dateinamen der zu öffnenden Datei anzugeben
        newFileWindow = new TextBox("Open / new file","",50,0);
        newFileWindow.addCommand(cancelCommand);
        newFileWindow.addCommand(openCommand);
        newFileWindow.setCommandListener(this);
        display.setCurrent(newFileWindow);        
    }    

    private void saveAsDialog(){
        // Fenster, das nach einem neuen Dateinamen fragt
        saveFileWindow = new TextBox("Save as...",fileName,50,0);
        saveFileWindow.addCommand(cancelCommand);
        saveFileWindow.addCommand(saveCommand);
        saveFileWindow.setCommandListener(this);
        display.setCurrent(saveFileWindow);
    }

    private void qWantSaveDialog(){
        StringItem question = new StringItem("","Save all changes?");
        wantSaveWindow = new Form("Text changed");
        wantSaveWindow.append(question);
        wantSaveWindow.addCommand(yesCommand);
        wantSaveWindow.addCommand(noCommand);
        wantSaveWindow.setCommandListener(this);
        display.setCurrent(wantSaveWindow); 
    }


    private void renameDialog(String oldName){
        renameWindow = new TextBox("Rename file",oldName,50,0);
        renameWindow.addCommand(cancelCommand);
        renameWindow.addCommand(okCommand);
        renameWindow.setCommandListener(this);
        display.setCurrent(renameWindow);
    }

    private void confirmDelete(String delFile){
        StringItem question = new StringItem("","Really delete file "+delFile+"?");
        confirmWindow = new Form("Delete file");
        confirmWindow.append(question);
        confirmWindow.addCommand(noCommand);
        confirmWindow.addCommand(yesCommand);
        confirmWindow.setCommandListener(this);
        display.setCurrent(confirmWindow);
    }

    private void deleteTextDialog(){
        StringItem question = new StringItem("","Delete all text?");
        deleteTextWindow = new Form("Delete text");
        deleteTextWindow.append(question);
        deleteTextWindow.addCommand(noCommand);
        deleteTextWindow.addCommand(yesCommand);
        deleteTextWindow.setCommandListener(this);
        display.setCurrent(deleteTextWindow);
    }
    
}
