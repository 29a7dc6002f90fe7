/*
 * Turns a phrase typed into a form into six word-play variants and keeps a history of past inputs.
 * The OK command runs convert. It lowercases the text, turns Latin letter sequences into Cyrillic
 * letters, and fills the reversed, first-letter swap, first-syllable swap, letter-substitution,
 * р/л softening and random-phrase fields from that one Cyrillic string. The random phrase comes
 * from a two-character chain whose table is merged with each input and kept in its own record
 * store between runs. The history is loaded from record store "Reverse" in startApp, grows on each
 * successful convert, and is written back in destroyApp. It is shown or hidden as one form item
 * whose position historyIndex tracks.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class Reverse extends MIDlet implements CommandListener, ItemCommandListener {
    Display _display = Display.getDisplay(this);
    Form form = new Form(null);
    TextField inputField = new TextField("Оригинал", "", 512, TextField.ANY);
    TextField reversedField = new TextField("Переворот", "", 512, TextField.ANY);
    TextField swapLettersField = new TextField("Обмен первыми буквами", "", 512, TextField.ANY);
    TextField errorsField = new TextField("Искажение ошибками", "", 512, TextField.ANY);
    TextField swapSyllablesField = new TextField("Обмен первыми слогами", "", 512, TextField.ANY);
    TextField childishField = new TextField("Детский лепет", "", 512, TextField.ANY);
    TextField randomField = new TextField("Случайная фраза", "", 512, TextField.ANY);
    Command convertCommand = new Command("Преобразовать", Command.OK, 0);
    Command exitCommand = new Command("Выход", Command.EXIT, 0);
    Command historyCommand = new Command("История", Command.SCREEN, 1);
    Command clearHistoryCommand = new Command("Очистить историю", Command.SCREEN, 2);
    /**
     * Opened in startApp; stays null if opening fails, and destroyApp writes the history into its
     * record 1.
     */
    RecordStore store;
    /**
     * Inputs of successful conversions, each followed by ";\n"; this whole text is the single
     * record saved in the "Reverse" store.
     */
    StringBuffer text = new StringBuffer();
    /**
     * Position in form of the history or error string item, or -1 when none is shown; each path
     * that deletes the item resets or replaces this index.
     */
    int historyIndex = -1;
    /**
     * Step trace filled by convert and its helpers; it is shown, beside the exception, only when
     * convert fails.
     */
    String log = "";

    public void commandAction(Command c, Displayable d) {
        if (d == form) {
            if (c == convertCommand) convert();
            if (c == exitCommand) destroyApp(true);
            // Toggles the history: a first press appends the whole text as one string item, a
            // second press removes it.
            if (c == historyCommand) {
                if (historyIndex != -1) {
                    form.delete(historyIndex);
                    historyIndex = -1;
                } else historyIndex = form.append(text.toString());
            }
            if (c == clearHistoryCommand) {
                if (historyIndex != -1) {
                    form.delete(historyIndex);
                    historyIndex = -1;
                }
                // Empties only the in-memory history; the stored record gets this empty text when
                // destroyApp runs.
                text.delete(0, text.length());
            }
        }
    }

    public void commandAction(Command c, Item i) {
        if (i == inputField) ;
        if (i == reversedField) ;
        if (i == swapLettersField) ;
        if (i == errorsField) ;
    }

    public void startApp() {
        form.setCommandListener(this);
        _display.setCurrent(form);
        // On a resume after pauseApp the form already holds its items and the history.
        if (form.size() > 0) return;
        form.append(inputField);
        inputField.setItemCommandListener(this);
        form.append(reversedField);
        reversedField.setItemCommandListener(this);
        form.append(swapLettersField);
        swapLettersField.setItemCommandListener(this);
        form.append(swapSyllablesField);
        form.append(errorsField);
        form.append(childishField);
        form.append(randomField);
        errorsField.setItemCommandListener(this);
        form.addCommand(convertCommand);
        form.addCommand(exitCommand);
        form.addCommand(historyCommand);
        form.addCommand(clearHistoryCommand);
        // Only a hint: the device may start the input field in Cyrillic mode or ignore it.
        inputField.setInitialInputMode("UCB_CYRILLIC");


        try {
            store = RecordStore.openRecordStore("Reverse", true);
            // The history lives in record 1; a new or empty store leaves text empty.
            if (store.getNumRecords() > 0 && store.getRecordSize(1) > 0) text.append(new String(store.getRecord(1), "UTF-8"));
        } catch (Throwable t) {
            // Errors opening or reading the store are shown as text on the form instead of
            // stopping start-up.
            form.append(t.toString());
        }

    }

    public void destroyApp(boolean unconditional) {
        try {
            byte[] b = text.toString().getBytes("UTF-8");
            // The first save adds record 1 to a new store; later saves overwrite it.
            if (store.getNumRecords() == 0) store.addRecord(b, 0, b.length);
            else store.setRecord(1, b, 0, b.length);
            store.closeRecordStore();
        } catch (Throwable t) {
            // Any failure ends here, including a null store when startApp could not open it, and
            // only tries to close the store before shutting down.
            close(store);
        }
        // References are dropped before notifyDestroyed so the collector can reclaim the form and
        // its items.
        _display = null;
        form = null;
        inputField = null;
        reversedField = null;
        swapLettersField = null;
        errorsField = null;
        swapSyllablesField = null;
        exitCommand = null;
        convertCommand = null;
        System.gc();
        notifyDestroyed();
    }

    public void pauseApp() {
        System.gc();
    }

    void convert() {
        try {
            log = "";
            // Trims and lowercases the input; converted starts as a copy of it and is then edited
            // in place.
            String transliterated, s = inputField.getString().trim().toLowerCase();
            StringBuffer converted = new StringBuffer(s);
            for (int i = 0; i < s.length(); i++) {
                // Shifts uppercase Cyrillic А–Я onto lowercase by the fixed offset between the two
                // ranges, so the buffer keeps the length of s.
                if (s.charAt(i) >= 'А' && s.charAt(i) <= 'Я') converted.setCharAt(i, (char) (s.charAt(i) + ('а' - 'А')));
            }

            String from[] = new String[]{
                    "a", "b", "v", "g", "d", "e", "zh", "z", "i", "j", "k", "l", "m", "n", "o", "p", "r", "s", "t", "u", "f", "h", "c", "ch", "sh", "sch", "'", "y", "\"", "e'", "ju", "ja"};
            // Walks the table from the end so longer Latin sequences become one Cyrillic letter
            // before their single-letter prefixes: "sch" (index 25) runs before "sh" (24), "ch"
            // (23), "c" (22) and "h" (21). "zh" (6) lies below "h" and "z" (7), so it runs first.
            // Index i maps to 'а' + i, so "sh" at 24 gives 'ш'. The loop ends because every
            // inserted letter is Cyrillic and no longer matches a Latin pattern.
            replace(converted, from[6], 'а' + 6);
            // The descending order also lets "ja" and "ju" (31, 30) win over "j" (9), and "e'"
            // (29) over "e" (5) and "'" (26); for example "shapka" becomes "шапка".
            for (int i = from.length - 1; i >= 0; i--) replace(converted, from[i], 'а' + i);
            // Writes the Cyrillic form back into the input, which is also what the history records
            // on success.
            inputField.setString(converted.toString());

            transliterated = converted.toString();
            // Reverses the whole string, so "кот" gives "ток".
            converted.reverse();
            reversedField.setString(converted.toString());

            StringBuffer swapped = new StringBuffer(bukvy(transliterated));
            // With an empty middle the helper returns two spaces between the outer words; replace
            // repeats until no double space is left, so any run shrinks to one.
            replace(swapped, "  ", ' ');
            swapLettersField.setString(swapped.toString());

            swapped.delete(0, swapped.length());
            swapped.append(slogi(transliterated));
            replace(swapped, "  ", ' ');
            swapSyllablesField.setString(swapped.toString());

            // Letter pairs: each even entry is replaced by the entry after it, e.g. 'б' by 'п' and
            // 'а' by 'о'.
            char[] mistakes = new char[]{
                    'а', 'о', 'б', 'п', 'в', 'ф', 'г', 'к', 'д', 'т', 'е', 'и', 'ж', 'ш', 'з', 'с', 'и', 'ы', 'к', 'г', 'о', 'а', 'п', 'б', 'с', 'з', 'т', 'д', 'ф', 'в', 'х', 'г', 'ш', 'ж', 'щ', 'ж', 'ъ', 'ь', 'ы', 'и', 'ь', 'ъ'
            };
            // Undoes the reversal so the substitution runs on the transliterated order.
            converted.reverse();
            for (int i = 0; i < converted.length(); i++) {
                log += " " + i;
                char letter = converted.charAt(i);
                log += "1";
                // Stops at the first pair whose key matches, so each letter is swapped once. 'а'
                // becomes 'о' and is not turned back by the later pair ('о','а'); letters without
                // a pair stay.
                for (int k = 0; k < mistakes.length / 2; k++) {
                    if (mistakes[k * 2] == letter) {
                        letter = mistakes[k * 2 + 1];
                        break;
                    }
                }
                converted.setCharAt(i, letter);
            }

            StringBuffer nspace = new StringBuffer();
            // Collapses equal neighbours pairwise: "оо" becomes "о", while "ооо" becomes "оо",
            // because the skip jumps past only one partner.
            for (int i = 0; i < converted.length(); i++) {
                if (i < converted.length() - 1 && converted.charAt(i) == converted.charAt(i + 1)) {
                    nspace.append(converted.charAt(i));
                    i++;
                } else nspace.append(converted.charAt(i));
            }

            errorsField.setString(nspace.toString());

            nspace.delete(0, nspace.length());
            log = "Det ";
            for (int i = 0; i < transliterated.length(); i++) {
                log += " " + i + transliterated.charAt(i);
                // р and л themselves are dropped and replaced by soft sounds; every other
                // character is copied.
                if ("рл".indexOf(transliterated.charAt(i)) >= 0) {
                    // soft 'р' and 'л'
                    if (i == transliterated.length() - 1 || transliterated.charAt(i + 1) == ' ') nspace.append('й');
                    else {
                        // A consonant before р or л gets a soft sign; a vowel, space or sign
                        // before it, or the start of the text, does not. In "трава" the 'т' gives
                        // "ть", the 'р' with the next 'а' gives 'я', and the result is "тьява".
                        if (i != 0 && " аеиоуыэюяьъ".indexOf(transliterated.charAt(i - 1)) < 0) nspace.append('ь');
                        // A following vowel or sign is consumed with i++ and written in its
                        // softened form, so "рыба" gives "йиба"; any other next letter gets a 'й'
                        // and is handled on the next pass.
                        if (transliterated.charAt(i + 1) == 'а') {
                            nspace.append('я');
                            i++;
                        } else if (transliterated.charAt(i + 1) == 'о') {
                            i++;
                            nspace.append('ё');
                        } else if (transliterated.charAt(i + 1) == 'у') {
                            i++;
                            nspace.append('ю');
                        } else if (transliterated.charAt(i + 1) == 'э') {
                            i++;
                            nspace.append('е');
                        } else if (transliterated.charAt(i + 1) == 'ы') {
                            i++;
                            nspace.append("йи");
                        } else if (transliterated.charAt(i + 1) == 'ь') {
                            i++;
                            nspace.append("й");
                        } else {
                            nspace.append('й');
                        }
                    }
                } else nspace.append(transliterated.charAt(i));
            }
            childishField.setString(nspace.toString());

            randomField.setString(markov(transliterated));

        } catch (Throwable tt) {
            if (historyIndex != -1) form.delete(historyIndex);
            // On failure the history item is replaced by the exception and the step trace, which
            // tells where convert stopped; the input is not added to the history.
            historyIndex = form.append(tt.toString() + "\n" + log);
            return;
        }
        // Only a conversion that succeeded is added to the history.
        text.append(inputField.getString() + ";\n");
        // Re-appends the history item only while it is on screen, so it shows the entry just
        // added.
        if (historyIndex != -1) {
            form.delete(historyIndex);
            historyIndex = form.append(text.toString());
        }
    }

    /**
     * Replaces each occurrence of the pattern with the single character with, rescanning from the
     * start after each change. The loop ends only once the pattern no longer occurs, so the
     * replacement must not recreate it.
     */
    void replace(StringBuffer nspace, String replace, int with) {
        for (; ; ) {
            log += " r";
            int i = nspace.toString().indexOf(replace);
            log += "|" + i;
            if (i < 0) break;
            nspace.delete(i, i + replace.length());
            nspace.insert(i, "" + (char) with);
        }
    }

    /**
     * Swaps one letter between the outer words, then recurses on what lies between them, so pairs
     * are handled from the outside in. In "кот и пес" the outer words differ at index 0, giving
     * "пот и кес"; the lone middle word has no space and is returned as is.
     */
    String bukvy(String s) {
        log += " b";
        s = s.trim();
        log += s.length() + ".";
        int first = s.indexOf(' ');
        log += first + ".";
        if (first >= 0) {
            int last = s.lastIndexOf(' ');
            log += last + ".";
            StringBuffer a = new StringBuffer(s.substring(0, first).trim());
            log += a.toString() + ".";
            String middle = s.substring(first, last).trim();
            log += middle + ".";
            StringBuffer b = new StringBuffer(s.substring(last).trim());
            log += b.toString() + ".";

            // Skips a shared prefix but stops at the last letter of the shorter word, so i stays a
            // valid index in both words; "мак мир" swaps at index 1 and gives "мик мар".
            int i = 0;
            while (i < a.length() - 1 && i < b.length() - 1 && a.charAt(i) == b.charAt(i)) i++;

            char temp = a.charAt(i);
            a.setCharAt(i, b.charAt(i));
            b.setCharAt(i, temp);

            return a.toString() + ' ' + bukvy(middle) + ' ' + b.toString();
        }
        return s;
    }

    /**
     * Swaps first syllables between the outer words and recurses on the middle, as bukvy does. A
     * syllable here is a word's letters up to and including its first vowel, after any prefix both
     * words share. The rest of each word is attached to the other word's syllable, so "мама папа"
     * gives "пама мапа".
     */
    String slogi(String s) {
        log += " sl";
        s = s.trim();
        int first = s.indexOf(' ');
        log += s + "." + s.length() + ".";
        if (first >= 0) {
            int last = s.lastIndexOf(' ');
            log += last + ".";

            StringBuffer a = new StringBuffer(s.substring(0, first).trim());
            log += a + ".";

            StringBuffer left = new StringBuffer(), right = new StringBuffer();
            int i = 0, j = 0;
            String middle = s.substring(first, last).trim();
            log += middle + ".";
            StringBuffer b = new StringBuffer(s.substring(last).trim());
            log += b + ".";
            // A shared prefix goes to both halves, so "мак мир" keeps "м" in both results and
            // yields "мик мар".
            while (i < a.length() && j < b.length() && a.charAt(i) == b.charAt(j)) {
                left.append(a.charAt(i++));
                right.append(b.charAt(j++));
            }
            log += "1";
            while (i + 1 < a.length() && "аеиоуыэюя".indexOf(a.charAt(i)) < 0) left.append(a.charAt(i++));
            log += "." + i + ".";
            // The i + 1 bound on the consonant loop leaves at least one letter for this step, so a
            // word without a vowel gives all its letters as its syllable.
            if (i < a.length()) left.append(a.charAt(i++));
            log += "3";
            while (j + 1 < b.length() && "аеиоуыэюя".indexOf(b.charAt(j)) < 0) right.append(b.charAt(j++));
            log += "." + j + ".";
            if (j < b.length()) right.append(b.charAt(j++));
            log += "5";
            for (; i < a.length(); i++) right.append(a.charAt(i));
            log += "6";
            for (; j < b.length(); j++) left.append(b.charAt(j));
            log += "7";

            // The first word's place gets the second word's syllable followed by the rest of the
            // first word.
            return right.toString() + ' ' + slogi(middle) + ' ' + left.toString();
        }
        return s;
    }

    /**
     * Records which characters followed each two-character window of s, merges that into the
     * stored table and saves it. It then walks the table from the first two characters of s,
     * picking a random recorded successor at each step. Output holds at most 511 characters and
     * ends early at a window with no successor. An input shorter than two characters teaches
     * nothing and is returned as is.
     */
    String markov(String s) {
        int size = 511;
        int order = 2;
        Random rand = new Random();
        Hashtable table = loadMark();
        StringBuffer word = new StringBuffer(s.substring(0, Math.min(s.length(), order)));
        for (int i = order; i < s.length(); i++) {
            char symbol = s.charAt(i);
            Vector vec = (Vector) table.get(word.toString());
            if (vec == null) vec = new Vector();
            // Each successor is kept once, so the random pick below weighs every distinct follower
            // equally however often it was seen.
            if (!vec.contains("" + symbol)) vec.addElement("" + symbol);
            table.put(word.toString(), vec);
            word.deleteCharAt(0);
            word.append(symbol);
        }
        saveMark(table);

        word.delete(0, word.length());
        word.append(s.substring(0, Math.min(s.length(), order)));
        StringBuffer results = new StringBuffer(word.toString());
        // i counts the output length; it starts at order because the seed window is already in
        // results.
        for (int i = order; i < size; i++) {
            Vector vec = (Vector) table.get(word.toString());
            if (vec == null) break;
            String symbol = vec.elementAt(Math.abs(rand.nextInt()) % vec.size()).toString();
            results.append(symbol);
            word.deleteCharAt(0);
            word.append(symbol);
        }
        return results.toString();
    }

    /**
     * Writes the table as a key count, then for each key its UTF string, its successor count and
     * each successor; loadMark reads the same layout back from record 1 of store "markov".
     */
    void saveMark(Hashtable table) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("markov", true);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream f = new DataOutputStream(bytes);
            f.writeInt(table.size());
            for (Enumeration i = table.keys(); i.hasMoreElements(); ) {
                String key = (String) i.nextElement();
                Vector vec = (Vector) table.get(key);
                f.writeUTF(key);
                f.writeInt(vec.size());
                for (Enumeration j = vec.elements(); j.hasMoreElements(); ) {
                    f.writeUTF((String) j.nextElement());
                }
            }
            f.close();

            byte[] b = bytes.toByteArray();
            if (store.getNumRecords() == 0) store.addRecord(b, 0, b.length);
            else store.setRecord(1, b, 0, b.length);

            store.closeRecordStore();
        } catch (Throwable t) {
            // A failed save is dropped after the store is closed.
            close(store);
        }
    }

    /**
     * Closes a store left open by a failed read or write; a failure to close is ignored.
     */
    void close(RecordStore store) {
        try {
            if (store != null) store.closeRecordStore();
        } catch (Throwable e) {
        }
    }

    /**
     * Opening with false fails when the store does not exist yet, so a first run, a missing record
     * or any read error gives an empty table and learning starts from nothing.
     */
    Hashtable loadMark() {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("markov", false);
            DataInputStream f = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
            int keys = f.readInt();
            Hashtable table = new Hashtable(keys);
            for (int i = 0; i < keys; i++) {
                String key = f.readUTF();
                int vecSize = f.readInt();
                Vector vec = new Vector(vecSize);
                for (int j = 0; j < vecSize; j++) {
                    vec.addElement(f.readUTF());
                }
                table.put(key, vec);
            }
            store.closeRecordStore();
            return table;
        } catch (Throwable t) {
            close(store);
            return new Hashtable();
        }

    }

}
