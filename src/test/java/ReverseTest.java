/*
 * Tests drive the Reverse MIDlet inside MicroEmulator's headless phone by calling its
 * commandAction with its own Command fields and reading the form's items. Each test starts from an
 * emptied user.home folder and ends by pressing exit. convert sets the input text and presses the
 * convert command. lastItem reads the trailing StringItem, where the history or an error trace
 * appears after the seven fixed fields. Calling start() again within a test checks what survives a
 * restart, such as the history and the random phrase chain.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.StringItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs Reverse in MicroEmulator's headless phone, with file record stores under user.home (a
 * folder under target/), and drives it through its own commands.
 */
public class ReverseTest {
    Reverse r;

    @Before
    public void startOnAnEmptyPhone() {
        // Removing the folder wipes record stores left by earlier tests, so history and chain
        // checks begin from nothing.
        delete(new File(System.getProperty("user.home")));
        r = start();
    }

    @After
    public void exit() {
        // Exit goes through the MIDlet's own command; exitKeepsTheHistoryForTheNextStart shows it
        // keeps the history for the next start.
        press(r.exitCommand);
    }

    @Test
    public void startAndResumeShowTheFieldsAndCommandsAndNoError() throws Exception {
        String[] labels = {"Оригинал", "Переворот", "Обмен первыми буквами", "Обмен первыми слогами",
                "Искажение ошибками", "Детский лепет", "Случайная фраза"};
        // Pausing and starting again mimics a resume; the count check then shows the second
        // startApp added no extra items.
        r.pauseApp();
        r.startApp();
        assertEquals(labels.length, r.form.size());
        for (int i = 0; i < labels.length; i++) assertEquals(labels[i], r.form.get(i).getLabel());
        // Displayable's getCommands is declared there but not callable from the test, so
        // reflection with setAccessible reads it.
        Method getCommands = Displayable.class.getDeclaredMethod("getCommands");
        getCommands.setAccessible(true);
        String shown = "";
        for (Object c : (Vector) getCommands.invoke(r.form)) shown += ((Command) c).getLabel() + ",";
        assertEquals("Преобразовать,Выход,История,Очистить историю,", shown);
    }

    @Test
    public void convertFillsTheSixFieldsAndKeepsTheChain() {
        convert("zhuk mama papa");
        assertEquals("жук мама папа", r.inputField.getString());
        assertEquals("апап амам куж", r.reversedField.getString());
        assertEquals("пук мама жапа", r.swapLettersField.getString());
        assertEquals("пак мама жупа", r.swapSyllablesField.getString());
        assertEquals("шуг момо бобо", r.errorsField.getString());
        assertEquals("жук мама папа", r.childishField.getString());
        assertTrue(r.randomField.getString().startsWith("жук ма"));
        // Starting again without deleting files checks the chain is kept: input "ук" still yields
        // a phrase beginning "ук ма".
        r = start();
        convert("ук");
        assertTrue(r.randomField.getString().startsWith("ук ма"));
    }

    @Test
    public void emptyInputGivesEmptyFieldsAndNoError() {
        convert("");
        assertEquals("", r.reversedField.getString() + r.swapLettersField.getString() + r.swapSyllablesField.getString()
                + r.errorsField.getString() + r.childishField.getString() + r.randomField.getString());
        assertEquals(7, r.form.size());
    }

    @Test
    public void failedConversionShowsTheErrorWithItsTrace() {
        // With 128 copies of "bry" the conversion throws, and an eighth item shows the exception
        // text followed by its trace.
        StringBuffer words = new StringBuffer("bry");
        for (int i = 1; i < 128; i++) words.append(" bry");
        convert(words.toString());
        assertEquals(8, r.form.size());
        String shown = lastItem();
        assertTrue(shown, shown.startsWith("java.lang.IllegalArgumentException") && shown.contains("\nDet  0б"));
    }

    @Test
    public void historyShowsAndHides() {
        convert("kot");
        press(r.historyCommand);
        assertEquals("кот;\n", lastItem());
        convert("kit");
        assertEquals("кот;\nкит;\n", lastItem());
        // A second press of the history command toggles the history off, leaving the seven fields.
        press(r.historyCommand);
        assertEquals(7, r.form.size());
    }

    @Test
    public void clearHistoryHidesAndEmptiesIt() {
        convert("kot");
        press(r.historyCommand);
        press(r.clearHistoryCommand);
        assertEquals(7, r.form.size());
        press(r.historyCommand);
        // After clearing, the history shows as an empty item rather than being absent.
        assertEquals("", lastItem());
    }

    @Test
    public void exitKeepsTheHistoryForTheNextStart() {
        convert("kot");
        exitAndStartShowsHistory("кот;\n");
        press(r.clearHistoryCommand);
        exitAndStartShowsHistory("");
    }

    void exitAndStartShowsHistory(String history) {
        press(r.exitCommand);
        r = start();
        assertEquals(7, r.form.size());
        press(r.historyCommand);
        assertEquals(history, lastItem());
    }

    @Test
    public void transliterationTakesLongerPatternsFirst() {
        // Longer patterns win: "sch" gives щ rather than с followed by ч; "ZH" and Cyrillic
        // capitals come out lowercase.
        convert("sch sh ch c h zh z e' e ' y \" ju ja j u ZH МИР");
        assertEquals("щ ш ч ц х ж з э е ъ ы ь ю я й у ж мир", r.inputField.getString());
    }

    @Test
    public void swapsWorkInwardOverMoreWords() {
        convert("мама кот кит папа");
        assertEquals("пама кит кот мапа", r.swapLettersField.getString());
        convert("привет мир это я");
        assertEquals("явет эр мито при", r.swapSyllablesField.getString());
    }

    @Test
    public void errorsTakeTheFirstMatchOnceThenMergeEqualPairs() {
        convert("да ссс мама мыла раму");
        assertEquals("то зз момо мило рому", r.errorsField.getString());
    }

    @Test
    public void childishSoftensRAndL() {
        convert("брат рука мир лыжи роль");
        assertEquals("бьят юка мий йижи ёй", r.childishField.getString());
    }

    void convert(String text) {
        r.inputField.setString(text);
        press(r.convertCommand);
    }

    void press(Command c) {
        // The form is passed as the source, just as a real command press would report it.
        r.commandAction(c, r.form);
    }

    String lastItem() {
        return ((StringItem) r.form.get(r.form.size() - 1)).getText();
    }

    static Reverse start() {
        // The "file" store keeps records as files under user.home; the system class loader lets
        // the cast to the test's Reverse class succeed.
        Headless.main(new String[]{"--rms", "file", "--appclassloader", "system", "Reverse"});
        return (Reverse) MIDletBridge.getCurrentMIDlet();
    }

    static void delete(File f) {
        // listFiles returns null for a plain file or a missing path, which ends the recursion;
        // children go first because File.delete fails on a non-empty folder.
        File[] children = f.listFiles();
        if (children != null) for (File c : children) delete(c);
        f.delete();
    }
}
