import com.siemens.mp.io.File;

import java.io.IOException;
import java.util.Vector;

/**
 * Vector of file names, most recently edited first, stored in files.lst. Each name is followed by
 * '|' and the decimal count comes last. Example: ["a.txt","b.txt"] is stored as "a.txt|b.txt|2".
 */
public class StringList{
    /**
     * Praktischerweise ein String-Vector, der die Dateinamen der geöffneten Dateien enthält
     * ist immer so sortiert, dass die zuletzt bearbeitete Datei an erster Stelle steht
     * wird in einer Datei gespeichert und von dort bei Programmstart eingelesen
     */
    private Vector files;
    private static final String configFile = "files.lst";
    private int fileIO,fileLength;
    private final int firstPos = 0;

    /**
     * erzeugt einen neuen String-Vector und lädt den Inhalt aus der Datei
     */
    public StringList(){
        files = new Vector();
        loadFilenames();
    }

    private void loadFilenames(){
        // Füllt den Vector mit gespeicherten Namen

        try{
            File editFile = new File();
            fileIO = editFile.open(configFile);
            fileLength = editFile.length(fileIO);
            byte[] byteBuffer;
            int lastStringPos = 0;
            byteBuffer = new byte[fileLength];
            editFile.read(fileIO,byteBuffer,0,fileLength);      
            editFile.close(fileIO);
            // Only text ending in '|' becomes a name, so the trailing count is skipped and an
            // empty file gives an empty list. A name containing '|' would split into two, and "||"
            // would give an empty name.
            for (int i=0; i < fileLength; i++){
                if (byteBuffer[i] == '|'){
                    byte[] fileName = new byte[i-lastStringPos];
                    System.arraycopy(byteBuffer, lastStringPos, fileName,0,i-lastStringPos);
                    files.addElement(new String(fileName));
                    lastStringPos = i + 1;
                }
            }
        }
        catch (IOException ex){
            System.out.println("Exception caught:" + ex.getMessage());
            System.exit(1);
        }
    }

    /**
     * Moves or inserts the name at index 0 without saving; callers write files.lst when needed.
     * Example: ["b","A.TXT"] with "a.txt" becomes ["a.txt","b"].
     */
    public void activateFile(String fileName){
        // setzt den übergebenen Dateinamen an den Anfang des Vectors
        int curPos = -1;
        // Position suchen
        for (int i=firstPos; i<files.size(); i++){
            // Matching ignores case, and the stored spelling is replaced by the one passed in.
            if (((String) files.elementAt(i)).toUpperCase().equals(fileName.toUpperCase())){
                curPos = i;
                break;
            }
        }
        // ist die Datei zuletzt geladen gewesen, bleibt sie vorne
        if (curPos==firstPos){
            // Element mit der übergebenen Schreibweise erneuern
            files.setElementAt(fileName, firstPos);
        }
        // wurde das Element nicht gefunden, so einfach vorne einfuegen
        if (curPos == -1){
            files.insertElementAt(fileName, firstPos);
        }
        // ist das Element nicht am Anfang, aber bekannt, wird es an den Anfang verschoben
        if (curPos > firstPos){
            files.removeElementAt(curPos);
            files.insertElementAt(fileName, firstPos);
        }          
    }
    /**
     * Unlike activateFile, this match is case-sensitive.
     */
    public void delete(String fileName){
        files.removeElement(fileName);
        saveListInFile();
    }
    public void delete(int position){
        files.removeElementAt(position);
        saveListInFile();
    }
    public void rename(int position, String newName){
        files.setElementAt(newName, position);
        saveListInFile();
    }
    public void saveListInFile(){
        // Replaces files.lst completely, writing the entries in Vector order so the front-first
        // order is kept.
        String fileName = "";
        try{
            // erst den Vector speichern
            if (File.exists(configFile)>=0){
                File.delete(configFile);
            }
            File editFile = new File();
            fileIO = editFile.open(configFile);
            for (int i = firstPos;i < files.size(); i++){
                fileName = files.elementAt(i)+"|";
                editFile.write(fileIO, fileName.getBytes(), 0,fileName.length());
            }
            // Dateien gezaehlt
            fileName = String.valueOf(files.size());
            // The count is written after the last '|', which is why loadFilenames ignores it.
            editFile.write(fileIO, fileName.getBytes(), 0,fileName.length());
            editFile.close(fileIO);
        }
        catch (IOException ex){
            System.out.println("Exception caught:" + ex.getMessage());
            System.exit(1);
        }        
    }
    public int fileCount(){
        // Anzahl der Eintraege im Vector bestimmen
        return (files.size()-firstPos);
    }
    /**
     * An index out of range gives "" rather than an exception.
     */
    public String fileName(int i){
        // Name der gespeicherten Datei bestimmen
        if (i<files.size() && i>=0){
            return (String)files.elementAt(i);
        }
        else{
            return "";
        }
    }
}
