/*
 * Starts the editor MIDlet in MicroEmulator's headless host, with the phone's file folder pointed
 * at a fresh JUnit temporary folder. It then drives the editor screen by screen and checks both
 * the screens and the files on disk. The helper start writes files.lst, launches the host and
 * records the new MIDlet in the shared midlet field. The helpers await, press and open work on
 * that MIDlet's current screen by polling titles and firing commands. Every test must call start
 * (directly or through edit) before any other helper, and stop ends the editor after each test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.midlet.MIDlet;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Drives EditorMain in MicroEmulator's Headless host, with the phone's files in a temporary folder. */
public class EditorTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * Editor instance from the latest start; null until a test starts one, and screen needs it
     * set.
     */
    private MIDlet midlet;

    private Path file(String name) {
        // Resolves inside the same folder that siemens.files names, so test paths and editor paths
        // point at the same files.
        return folder.getRoot().toPath().resolve(name);
    }

    private String read(String name) throws Exception {
        // Uses the platform default charset, matching write's getBytes, so text round-trips
        // unchanged.
        return new String(Files.readAllBytes(file(name)));
    }

    private void write(String name, String text) throws Exception {
        Files.write(file(name), text.getBytes());
    }

    /** Ends the running editor while its folder is there; its destroyApp writes files.lst. */
    @After
    public void stop() throws Exception {
        // Skips when nothing was started or the emulator has no context left for this MIDlet, so
        // stop may run both from start and from @After.
        if (midlet != null && MIDletBridge.getMIDletContext(midlet) != null) {
            MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
        }
    }

    /** Starts the editor as the host does, on the given files.lst (none when null). */
    private void start(String fileList) throws Exception {
        // The old instance must end first, because its destroyApp writes files.lst and would
        // overwrite the list written below.
        stop();
        // Set before launching, since the file layer reads the property on every file access.
        System.setProperty("siemens.files", folder.getRoot().getPath());
        if (fileList != null) {
            write("files.lst", fileList);
        }
        // Kept so the loop can tell when the host has made the new editor current, which may
        // happen after main returns.
        MIDlet before = MIDletBridge.getCurrentMIDlet();
        Headless.main(new String[] {"--appclassloader", "system", "EditorMain"});
        // Polls at most 100 times 50 ms, about 5 s; if no new MIDlet appears, midlet keeps the old
        // one and await fails.
        for (int i = 0; i < 100 && MIDletBridge.getCurrentMIDlet() == before; i++) {
            Thread.sleep(50);
        }
        midlet = MIDletBridge.getCurrentMIDlet();
        await("Editor 4 Siemens");
    }

    private Displayable screen() {
        return Display.getDisplay(midlet).getCurrent();
    }

    /** Waits until the current screen's title starts with the given text, and gives that screen. */
    private Displayable await(String title) throws Exception {
        // Same 5 s limit, and a prefix match lets a short title match the full one, e.g. "a.txt*"
        // matches "a.txt*   5".
        for (int i = 0; i < 100; i++) {
            Displayable d = screen();
            if (d != null && d.getTitle() != null && d.getTitle().startsWith(title)) {
                return d;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no screen titled " + title + ", but " + screen().getTitle());
    }

    /** Presses the current screen's command with that label, as the host's menu does. */
    private void press(String label) throws Exception {
        Displayable d = screen();
        // MIDP gives no public getter for a screen's commands, so the declared method is reached
        // by reflection.
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        for (Object c : (Vector<?>) commands.invoke(d)) {
            // The first command whose label is exactly equal wins, and the comparison is
            // case-sensitive.
            if (((Command) c).getLabel().equals(label)) {
                // Dispatches through the display access as the host's menu does, so the editor's
                // command listener runs.
                MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction((Command) c, d);
                return;
            }
        }
        throw new AssertionError("no command " + label + " on " + d.getTitle());
    }

    /** Picks a listed file, as the host does, and gives its edit screen once the title task ran. */
    private TextBox open(int index) throws Exception {
        List list = (List) await("Editor 4 Siemens");
        // Marks the entry so the select command acts on this index.
        list.setSelectedIndex(index, true);
        MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction(List.SELECT_COMMAND, list);
        // The edit title is the name, a space or change mark, then the count, so "a.txt " matches
        // only once the count was added and the text is unchanged.
        return (TextBox) await(list.getString(index) + " ");
    }

    private TextBox edit(String name, String text) throws Exception {
        // Lists the written file as the only entry: "name|1" ends with the entry count.
        write(name, text);
        start(name + "|1");
        return open(0);
    }

    private String names() {
        List list = (List) screen();
        String s = "";
        for (int i = 0; i < list.size(); i++) {
            // Each entry gets a trailing "|", so an empty list gives "" and two entries give
            // "b.txt|a.txt|".
            s += list.getString(i) + "|";
        }
        return s;
    }

    @Test
    public void startListsFilesLstAndCreatesItOnAFirstStart() throws Exception {
        start(null);
        // With no files.lst the list is empty, and the editor creates the file.
        assertEquals("", names());
        assertTrue(Files.exists(file("files.lst")));
        // The trailing number is the entry count, and the listed order is kept.
        start("b.txt|a.txt|2");
        assertEquals("b.txt|a.txt|", names());
    }

    @Test
    public void newFileOpensAnEditScreenForTheNameAndAbortReturns() throws Exception {
        start(null);
        press("New file");
        await("Open / new file");
        press("Abort");
        await("Editor 4 Siemens");
        press("New file");
        await("Open / new file");
        press("Open/create");
        // An empty name brings an Error alert, which then returns to the name box.
        await("Error");
        ((TextBox) await("Open ")).setString("new.txt");
        press("Open/create");
        assertEquals("", ((TextBox) await("new.txt")).getString());
    }

    @Test
    public void pickingAFileLoadsAtMostItsFirst1024Bytes() throws Exception {
        // 150 copies of ten digits make 1500 characters, of which only the first 1024 are loaded.
        String text = new String(new char[150]).replace("\0", "0123456789");
        assertEquals(text.substring(0, 1024), edit("a.txt", text).getString());
    }

    @Test
    public void titleShowsTheChangeMarkAndThePaddedCount() throws Exception {
        edit("a.txt", "hi").setString("hello");
        // "*" marks a change and the count is padded to four places: "*" plus "   5".
        await("a.txt*   5");
    }

    @Test
    public void saveWritesTheTextAndClearsTheMark() throws Exception {
        edit("a.txt", "hi").setString("hello");
        await("a.txt*");
        press("Save");
        assertEquals("hello", read("a.txt"));
        // After saving the mark becomes a space: "a.txt" + " " + "   5".
        assertEquals("a.txt    5", screen().getTitle());
    }

    @Test
    public void saveAsWritesANewNameFirstAndRefusesAnExistingOne() throws Exception {
        write("b.txt", "old");
        TextBox box = edit("a.txt", "hi");
        box.setString("new text");
        press("Save as...");
        ((TextBox) await("Save as...")).setString("b.txt");
        press("Save");
        // An existing name is refused and b.txt keeps its old content.
        await("Error");
        assertEquals("old", read("b.txt"));
        ((TextBox) await("Save as...")).setString("c.txt");
        press("Save");
        await("c.txt");
        assertEquals("new text", read("c.txt"));
        assertEquals("hi", read("a.txt"));
        // Saving as a new name puts it first in files.lst and keeps the old entry, so the count is
        // 2.
        assertEquals("c.txt|a.txt|2", read("files.lst"));
        box.setString("more");
        press("Save as...");
        ((TextBox) await("Save as...")).setString("");
        press("Save");
        await("Error");
        await("*");
        press("Close");
        await("Text changed");
        press("Yes");
        await("Error");
        // Yes on close leads to an Error here too, and the edit screen keeps the unsaved text.
        assertEquals("more", ((TextBox) await("*")).getString());
    }

    @Test
    public void lineFeedInsertsANewlineAtTheCaret() throws Exception {
        TextBox box = edit("a.txt", "");
        box.setString("ab");
        press("Line feed");
        // After setString the caret sits at the end, so the newline is appended.
        assertEquals("ab\n", box.getString());
    }

    @Test
    public void deleteTextEmptiesOnlyOnYes() throws Exception {
        TextBox box = edit("a.txt", "hello");
        press("Delete text");
        await("Delete text");
        press("No");
        await("a.txt");
        assertEquals("hello", box.getString());
        press("Delete text");
        await("Delete text");
        press("Yes");
        // Emptying counts as a change, so the title shows the mark and a count of 0.
        await("a.txt*   0");
        assertEquals("", box.getString());
    }

    @Test
    public void illuminationSwitchesTheLightOnThenOff() throws Exception {
        edit("a.txt", "");
        PrintStream out = System.out;
        ByteArrayOutputStream seen = new ByteArrayOutputStream();
        // The light only reports by printing, so stdout is captured; finally restores it even when
        // a press fails.
        System.setOut(new PrintStream(seen, true));
        try {
            press("Illumination");
            press("Illumination");
        } finally {
            System.setOut(out);
        }
        // Line separators are normalised so the check holds on both "\n" and "\r\n" systems.
        assertEquals("Light: on|Light: off|", seen.toString().replaceAll("\r?\n", "|"));
    }

    @Test
    public void closeAsksToSaveChangesAndReturnsWithTheFileFirst() throws Exception {
        write("a.txt", "hi");
        write("b.txt", "");
        start("b.txt|a.txt|2");
        open(1).setString("no");
        press("Close");
        await("Text changed");
        // No closes without saving, and the closed file moves to the top of the list.
        press("No");
        await("Editor 4 Siemens");
        assertEquals("a.txt|b.txt|", names());
        assertEquals("hi", read("a.txt"));
        open(1).setString("yes");
        await("b.txt*");
        press("Close");
        await("Text changed");
        press("Yes");
        await("Editor 4 Siemens");
        assertEquals("b.txt|a.txt|", names());
        assertEquals("yes", read("b.txt"));
        // Closing an unchanged file moves it to the top as well.
        open(1);
        press("Close");
        await("Editor 4 Siemens");
        assertEquals("a.txt|b.txt|", names());
    }

    @Test
    public void renameRenamesFileAndEntryButNoExistingName() throws Exception {
        start(null);
        press("Rename");
        // Rename on an empty list must not open a rename screen; the pause gives the editor time
        // to show one if it would.
        Thread.sleep(200);
        await("Editor 4 Siemens");
        write("a.txt", "a");
        write("b.txt", "b");
        start("a.txt|b.txt|2");
        press("Rename");
        await("Rename file");
        press("Abort");
        await("Editor 4 Siemens");
        press("Rename");
        ((TextBox) await("Rename file")).setString("b.txt");
        press("Rename");
        await("Error");
        ((TextBox) await("Rename...")).setString("");
        press("Rename");
        await("Error");
        ((TextBox) await("Rename...")).setString("c.txt");
        press("Rename");
        await("Editor 4 Siemens");
        assertEquals("c.txt|b.txt|", names());
        assertEquals("c.txt|b.txt|2", read("files.lst"));
        assertEquals("a", read("c.txt"));
        assertEquals("b", read("b.txt"));
        assertFalse(Files.exists(file("a.txt")));
    }

    @Test
    public void deleteRemovesFileAndEntryOnlyOnYes() throws Exception {
        write("a.txt", "a");
        write("b.txt", "b");
        start("a.txt|b.txt|2");
        ((List) screen()).setSelectedIndex(1, true);
        press("Delete");
        await("Delete file");
        press("No");
        await("Editor 4 Siemens");
        assertTrue(Files.exists(file("b.txt")));
        press("Delete");
        await("Delete file");
        press("Yes");
        await("Editor 4 Siemens");
        assertEquals("a.txt|", names());
        // Deleting lowers the stored count to 1.
        assertEquals("a.txt|1", read("files.lst"));
        assertFalse(Files.exists(file("b.txt")));
    }

    @Test
    public void aboutShowsTheVersion() throws Exception {
        start(null);
        press("About...");
        assertTrue(((javax.microedition.lcdui.Alert) await("About...")).getString().contains("Version 1.24"));
    }

    @Test
    public void exitWritesFilesLstInTheListOrder() throws Exception {
        write("a.txt", "a");
        write("b.txt", "b");
        start("a.txt|b.txt|2");
        open(1);
        press("Close");
        await("Editor 4 Siemens");
        press("--- Exit ---");
        // Exit stores the order left by the close, with b.txt first.
        assertEquals("b.txt|a.txt|2", read("files.lst"));
    }

    @Test
    public void stringListKeepsFilesLstAndMatchesNamesIgnoringCase() throws Exception {
        System.setProperty("siemens.files", folder.getRoot().getPath());
        write("files.lst", "b.txt|A.TXT|2");
        StringList list = new StringList();
        list.activateFile("a.txt");
        // Names match ignoring case, so "A.txt" replaces the "a.txt" entry: still two entries,
        // with the latest spelling first.
        list.activateFile("A.txt");
        assertEquals(2, list.fileCount());
        assertEquals("A.txt", list.fileName(0));
        // Indices past either end give an empty name instead of failing.
        assertEquals("", list.fileName(2));
        assertEquals("", list.fileName(-1));
        list.saveListInFile();
        assertEquals("A.txt|b.txt|2", read("files.lst"));
    }
}
