package ru.jallezo.mdf.generator;

import java.util.ArrayList;
import java.util.List;

/**
 * Turns MOF names into Java identifiers after the JMI rules: a name is split into words at
 * characters that are neither letters nor digits and where a lower case letter or digit meets an
 * upper case one (an upper case run before a capitalised word is a word of its own, so "XMIWriter"
 * gives "XMI" and "Writer").
 */
public final class NameUtil {

    /**
     * No instances; the class only holds static helpers.
     */
    private NameUtil() {
    }

    /**
     * Format 1, e.g. "public_vis" gives "PublicVis" and "fileID" gives "FileID": each word starts
     * upper case, the other letters stay as they are.
     */
    public static String getId1(String name) {
        StringBuffer buf = new StringBuffer();
        for (String word : words(name)) {
            buf.append(uname(word));
        }
        return buf.toString();
    }

    /**
     * Format 2, e.g. "XMIWriter" gives "xmiWriter" and "Model" gives "model": the first word is
     * lower case, the others start upper case.
     */
    public static String getId2(String name) {
        StringBuffer buf = new StringBuffer();
        for (String word : words(name)) {
            // Words are never empty, so the buffer is empty only before the first word, which is
            // lower-cased whole. An empty name yields "".
            if (buf.length() == 0) {
                buf.append(word.toLowerCase());
            } else {
                buf.append(uname(word));
            }
        }
        return buf.toString();
    }

    /**
     * Format 3, e.g. "public_vis" gives "PUBLIC_VIS": upper case words joined by underscores.
     */
    public static String getId3(String name) {
        StringBuffer buf = new StringBuffer();
        for (String word : words(name)) {
            // The separator goes between words only, so no underscore leads or trails.
            if (buf.length() > 0) {
                buf.append('_');
            }
            buf.append(word.toUpperCase());
        }
        return buf.toString();
    }

    /**
     * Name of the constant that holds a feature or tag name, e.g. "fileID" gives "FILE_ID",
     * "origFileName" gives "ORIG_FILE_NAME" (the constants of MDFFile2) and "AutoValue.ID" gives
     * "AUTO_VALUE_ID".
     */
    public static String getConstantName(String name) {
        return getId3(name);
    }

    /**
     * Upper-cases the first character, e.g. "name" gives "Name".
     */
    public static String uname(String name) {
        // Guards charAt(0), which would throw on an empty string.
        if (name.length() == 0) {
            return name;
        }
        return Character.toUpperCase(name.charAt(0)) + name.substring(1);
    }

    public static boolean isDigit(char c) {
        return Character.isDigit(c);
    }

    private static List<String> words(String name) {
        List<String> words = new ArrayList<String>();
        StringBuffer word = new StringBuffer();
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if (!Character.isLetterOrDigit(c)) {
                addWord(words, word);
                continue;
            }
            // A word starts at an upper case letter after a lower case letter or digit, or at the
            // last capital of a run that is followed by a lower case letter. "XMIWriter": 'M' and
            // 'I' stay with 'X', and 'W' starts "Writer". "fileID": 'I' starts "ID", and 'D' stays
            // with it.
            if (Character.isUpperCase(c) && word.length() > 0) {
                // Safe: the word is non-empty, so i is at least 1.
                char previous = name.charAt(i - 1);
                boolean nextIsLower = i + 1 < name.length() && Character.isLowerCase(name.charAt(i + 1));
                if (!Character.isUpperCase(previous) || nextIsLower) {
                    addWord(words, word);
                }
            }
            word.append(c);
        }
        // Flushes the last word, which no separator ends.
        addWord(words, word);
        return words;
    }

    private static void addWord(List<String> words, StringBuffer word) {
        // Skipping empty words makes runs of separators ("a__b", "AutoValue.ID") add no empty
        // word, so getId3 never doubles an underscore.
        if (word.length() > 0) {
            words.add(word.toString());
            word.setLength(0);
        }
    }
}
