/*
 * Builds generated Java source text in an in-memory character buffer, with helpers that emit
 * indented lines, braces, control statements, switch cases and modifier try/finally wrappers.
 * Nesting is tracked by _indentLevel: each opening helper indents and each closing helper
 * unindents, so openings and closings must be called in matching pairs. close() asks the generator
 * for the target file, registers it, and rewrites it only when the buffer differs from what is on
 * disk. Static assert helpers throw RuntimeException to abort generation when a check fails.
 */
package ru.jallezo.mdf.generator;

import vellavex.log.Log;

import java.io.CharArrayWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.StringTokenizer;

import javax.jmi.model.Attribute;
import javax.jmi.model.AttributeKindEnum;
import javax.jmi.model.ModelElement;

import ru.jallezo.mdf.generator.impl.CommonState;
import ru.jallezo.mdf.generator.jmi.Constants;

public class GenMMWriter implements Constants {

    public GenMM _generator;
    /**
     * Everything printed collects here until close(); a writer built from a CommonState reuses
     * that state's buffer object, so both write into one stream.
     */
    public CharArrayWriter _charArray = null;
    public int _indentLevel = 0;
    /**
     * Counter behind freeLocalVariableName; it only grows, so each generated name is new within
     * the same output.
     */
    public int _iterNum = 0;
    /**
     * Two spaces per indent level.
     */
    private String indentUnit = "  ";
    private String _fileName;
    private String filePackage;

    public GenMMWriter(GenMM generator, String filePackage, String fileName) {
        _generator = generator;
        _fileName = fileName;
        this.filePackage = filePackage;
        _charArray = new CharArrayWriter();
        _indentLevel = 0;
        _iterNum = 0;
    }

    /**
     * Continues from a shared state's buffer, indent level and variable counter; file package and
     * name are left null.
     */
    public GenMMWriter(CommonState state) {
        _generator = state._generator;
        _charArray = state._charArray;
        _indentLevel = state._indentLevel;
        _iterNum = state._iterNum;
    }

    public GenMM getGenerator() {
        return _generator;
    }

    public void prolog() {
    }

    /**
     * Writes the element's annotation as a Javadoc block. A null annotation skips the block unless
     * the element is an Attribute, which still gets one for its kind line; an empty annotation is
     * replaced by a placeholder sentence.
     */
    public void writeComment(ModelElement modelElement) {
        if (modelElement == null) {
            return;
        }
        String annotation = modelElement.getAnnotation();
        if (annotation == null) {
            if (!(modelElement instanceof Attribute)) {
                return;
            }
            annotation = "";
        } else if (annotation.equals("")) {
            annotation = "No comment defined in meta model";
        }

        line("/**");
        // With delimiters returned as tokens, "a\nb" yields "a", "\n" and "b", and each token is
        // written after its own " * " prefix.
        StringTokenizer st = new StringTokenizer(annotation, "\n", true);
        while (st.hasMoreTokens()) {
            sline(" * ");
            println(st.nextToken());
        }
        if (modelElement instanceof Attribute) {
            Attribute attribute = (Attribute) modelElement;
            sline(" * Attribute-Kind = " + getAttributeKind(attribute));
        }
        line(" */");

    }

    public void line() {
        sline();
        println();
    }

    public void line(String str) {
        sline();
        println(str);
    }


    /**
     * Writes the // line only when the generator has comments turned on; otherwise nothing is
     * emitted.
     */
    public void cline(String str) {
        if (_generator.isGenComments()) {
            sline();
            println("//" + str);
        }
    }

    /**
     * Writes indentUnit once per level; a zero or negative level writes no indent.
     */
    public void sline() {
        int iLevel = Integer.parseInt("" + _indentLevel);
        for (int i = 0; i < iLevel; i++) {
            print(indentUnit);
        }
    }

    public void sline(String str) {
        sline();
        print(str);
    }

    public void indent() {
        _indentLevel++;
    }

    public void unindent() {
        _indentLevel--;
    }

    /**
     * iline and uline change the level before writing, so the line itself takes the new indent.
     */
    public void iline(String str) {
        indent();
        line(str);
    }

    public void uline(String str) {
        unindent();
        line(str);
    }

    public void iline() {
        indent();
        line();
    }

    public void uline() {
        unindent();
        line();
    }

    /**
     * Each s-helper writes its opening brace and then indents; eblock unindents before writing
     * "}", so the closing brace lines up with the line that opened it.
     */
    public void sblock() {
        line("{");
        indent();
    }

    public void eblock() {
        uline("}");
    }

    public void sfor(String localVarDecl) {
        line("for (" + localVarDecl + ")");
        sblock();
    }

    public void efor() {
        eblock();
    }

    public void sif(String condition) {
        line("if (" + condition + ")");
        sblock();
    }

    /**
     * Closes the current branch before opening the next, so sif, selseIf, pelse and eif form one
     * chain of balanced braces.
     */
    public void selseIf(String condition) {
        eblock();
        line("else if (" + condition + ")");
        sblock();
    }

    public void pelse() {
        eblock();
        line("else");
        sblock();
    }

    /**
     * Uses println without sline, so no indentation is written and the text continues the current
     * output line.
     */
    public void pelseIf(String condition) {
        println("if(" + condition + ")");
        sblock();
    }

    public void eif() {
        eblock();
    }

    public void swhile(String condition) {
        line("while (" + condition + ")");
        sblock();
    }

    public void ewhile() {
        eblock();
    }

    public void sdo() {
        line("do");
        sblock();
    }

    public void edo(String condition) {
        eblock();
        line("while (" + condition + ")");
    }

    /**
     * Emits a loop over Object that skips elements not instanceof varClass and casts the rest into
     * iterVar; the loop variable comes from freeLocalVariableName, e.g. "o3" on the third call, so
     * nested loops get distinct names. The loop block stays open for eforeach.
     */
    public void sforeach(String variables, String varClass, String iterVar) {
        String itobjVar = freeLocalVariableName();
        line("for(Object " + itobjVar + " : " + variables + ")");
        sblock();

        sif("!(" + itobjVar + " instanceof " + varClass + ")");
        line("continue;");
        eif();

        line(varClass + " " + iterVar + " = (" + varClass + ")" + itobjVar + ";");
    }

    public String freeLocalVariableName() {
        _iterNum++;
        return "o" + _iterNum;
    }

    /**
     * Closes the one block left open by sforeach; ewhile only writes the closing brace.
     */
    public void eforeach() {
        ewhile();
    }

    public String vname(String s) {
        return "_" + s;
    }


    public void generateCustomCode() {
    }

    /**
     * Upper-cases only the first character, so "name" becomes "Name"; an empty string is returned
     * unchanged.
     */
    protected static String uname(String name) {
        if (name.length() > 0) {
            return name.substring(0, 1).toUpperCase() + name.substring(1);
        } else {
            return name;
        }
    }

    public void print(String str) {
        _charArray.write(str, 0, str.length());
    }

    public void println(String str) {
        print(str + "\n");
    }

    public void println() {
        println("");
    }

    /**
     * The file is registered with the generator even when its content is unchanged and no write
     * happens.
     */
    public void close() {
        File moutputFile = _generator.getFileName(filePackage, _fileName, isMMSource());
        _generator.addGeneratedFile(moutputFile);
        if (needsWrite(moutputFile)) {
            writeFile(moutputFile);
        }
        _charArray.close();
    }

    public boolean isMMSource() {
        return true;
    }

    /**
     * A size mismatch or a missing file forces a write; only when the buffer's char count equals
     * the file's length are the contents compared character by character.
     */
    private boolean needsWrite(File file) {
        if (_charArray.size() != file.length() || !file.exists()) {
            return true;
        }
        return !prefixMatches(_charArray.toCharArray(), readFileChars(file));
    }

    /**
     * Walks elements2's length from the start of both arrays; needsWrite calls it only after the
     * lengths matched, so it then checks full equality.
     */
    private boolean prefixMatches(char elements1[], char elements2[]) {
        int count;
        for (count = 0; count < elements2.length; ) {
            if (elements1[count] != elements2[count]) {
                return false;
            }
            count++;
        }
        return true;
    }

    /**
     * Sizes the array from the file length and reads in chunks while the reader reports ready; on
     * any exception it prints the trace and returns null.
     */
    private char[] readFileChars(File file) {
        try {
            char elements1[] = new char[(int) file.length()];
            FileReader mreader = new FileReader(file);
            int int_index_copy = 0;
            int int_to_read = (int) file.length();
            while (mreader.ready()) {
                int currentRead = mreader.read(elements1, int_index_copy, int_to_read);
                int_to_read -= currentRead;
                int_index_copy += currentRead;
            }
            return elements1;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * FileWriter replaces any existing content; failures are printed, not thrown.
     */
    protected void writeFile(File file) {
        try {
            FileWriter moutputStreamWriter = new FileWriter(file);
            _charArray.writeTo(moutputStreamWriter);
            moutputStreamWriter.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Leaves two blocks open, the outer block and the try, the same shape emodifierRelation
     * closes.
     */
    protected void smodifier() {
        sblock();
        line("operationStarted();");
        line("try");
        sblock();
    }

    /**
     * Opens an outer block, an if on operationStarted4Attribute, and a try: three levels that
     * emodifierAttribute closes, so the guarded body in the generated code runs only when that
     * call returns true.
     */
    public void smodifierAttribute(String repository, String obj, String feature) {
        sblock();
        sif("operationStarted4Attribute(" + repository + ", " + obj + ", " + feature + ")");
        line("try");
        sblock();
    }


    /**
     * Unlike the attribute form, operationStarted4Relation is a plain statement, so only two
     * blocks open; pair it with emodifierRelation.
     */
    public void smodifierRelation(String repository, int indexRel, String element, String reflectReference) {
        sblock();
        line("operationStarted4Relation(" + repository + ", " + indexRel + ", " + element + ", " + reflectReference + ");");
        line("try");
        sblock();
    }

    /**
     * Closes the try, writes a finally calling operationFinished(), then closes the if and the
     * outer block; the order mirrors smodifierAttribute.
     */
    public void emodifierAttribute() {
        eblock();
        line("finally");
        sblock();
        {
            line("operationFinished();");
        }
        eblock();
        eif();
        eblock();
    }

    public void emodifierRelation() {
        eblock();
        line("finally");
        sblock();
        {
            line("operationFinished();");
        }
        eblock();
        eblock();
    }

    protected void tr(String s) {
        System.out.println(s);
    }

    /**
     * Logs the message as an error before throwing, whereas assertTrue only throws.
     */
    public static void assertGen(String message, boolean b) {
        if (!b) {
            Log.errorMessage(message, new Object[0]);
            fail(message);
        }
    }

    public static void assertGen(boolean b) {
        assertGen(null, b);
    }

    public static void assertTrue(String message, boolean b) {
        if (!b)
            fail(message);
    }

    public static void assertTrue(boolean b) {
        assertTrue(null, b);
    }

    /**
     * Every failure helper ends here; the RuntimeException aborts generation, with a null message
     * when none was given.
     */
    public static void fail(String message) {
        throw new RuntimeException(message);
    }

    public static void fail() {
        fail(null);
    }

    /**
     * Two nulls count as equal; otherwise expected.equals decides, so a null expected with a
     * non-null actual fails.
     */
    public static void assertEquals(String message, Object expected, Object actual) {
        if (expected == null && actual == null) {
            return;
        }
        if (expected != null && expected.equals(actual)) {
            return;
        }
        failNotEquals(message, expected, actual);
    }

    public static void assertEquals(Object expected, Object actual) {
        assertEquals(null, expected, actual);
    }

    /**
     * Infinity minus infinity is NaN, so an infinite expected value is compared with == instead of
     * the delta test; a NaN on either side fails because the <= comparison is false.
     */
    public static void assertEquals(String message, double expected, double actual, double delta) {
        if (Double.isInfinite(expected)) {
            if (!(expected == actual))
                failNotEquals(message, new Double(expected), new Double(actual));
        } else if (!(Math.abs(expected - actual) <= delta)) {
            failNotEquals(message, new Double(expected), new Double(actual));
        }
    }

    public static void assertEquals(double expected, double actual, double delta) {
        assertEquals(null, expected, actual, delta);
    }

    public static void assertEquals(String message, float expected, float actual, float delta) {
        if (Float.isInfinite(expected)) {
            if (!(expected == actual))
                failNotEquals(message, new Float(expected), new Float(actual));
        } else if (!(Math.abs(expected - actual) <= delta))
            failNotEquals(message, new Float(expected), new Float(actual));
    }

    public static void assertEquals(float expected, float actual, float delta) {
        assertEquals(null, expected, actual, delta);
    }

    /**
     * Primitive overloads box both values and reuse the object comparison.
     */
    public static void assertEquals(String message, long expected, long actual) {
        assertEquals(message, new Long(expected), new Long(actual));
    }

    public static void assertEquals(long expected, long actual) {
        assertEquals(null, expected, actual);
    }

    public static void assertEquals(String message, boolean expected, boolean actual) {
        assertEquals(message, new Boolean(expected), new Boolean(actual));
    }

    public static void assertEquals(boolean expected, boolean actual) {
        assertEquals(null, expected, actual);
    }

    public static void assertEquals(String message, byte expected, byte actual) {
        assertEquals(message, new Byte(expected), new Byte(actual));
    }

    public static void assertEquals(byte expected, byte actual) {
        assertEquals(null, expected, actual);
    }

    public static void assertEquals(String message, char expected, char actual) {
        assertEquals(message, new Character(expected), new Character(actual));
    }

    public static void assertEquals(char expected, char actual) {
        assertEquals(null, expected, actual);
    }

    public static void assertEquals(String message, short expected, short actual) {
        assertEquals(message, new Short(expected), new Short(actual));
    }

    public static void assertEquals(short expected, short actual) {
        assertEquals(null, expected, actual);
    }

    public static void assertEquals(String message, int expected, int actual) {
        assertEquals(message, new Integer(expected), new Integer(actual));
    }

    public static void assertEquals(int expected, int actual) {
        assertEquals(null, expected, actual);
    }

    public static void assertNotNull(Object object) {
        assertNotNull(null, object);
    }

    public static void assertNotNull(String message, Object object) {
        assertTrue(message, object != null);
    }

    public static void assertNull(Object object) {
        assertNull(null, object);
    }

    public static void assertNull(String message, Object object) {
        assertTrue(message, object == null);
    }

    /**
     * Compares references, not equals: two equal but distinct strings fail.
     */
    public static void assertSame(String message, Object expected, Object actual) {
        if (expected == actual) {
            return;
        }
        failNotSame(message, expected, actual);
    }

    public static void assertSame(Object expected, Object actual) {
        assertSame(null, expected, actual);
    }

    /**
     * A given message comes first with a trailing space, e.g. "size expected:<2> but was:<3>".
     */
    private static void failNotEquals(String message, Object expected, Object actual) {
        String formatted = "";
        if (message != null)
            formatted = message + " ";
        fail(formatted + "expected:<" + expected + "> but was:<" + actual + ">");
    }

    private static void failNotSame(String message, Object expected, Object actual) {
        String formatted = "";
        if (message != null)
            formatted = message + " ";
        fail(formatted + "expected same:" +
                " expected = \"" + expected + "\", actual = \"" + actual + "\"");
    }

    public void override() {
        line("@Override");
    }

    /**
     * A null kind is logged as a warning and replaced by VERSION_ATTRIBUTE, so callers never
     * receive null.
     */
    public Enum<?> getAttributeKind(Attribute attribute) {
        Enum<?> attributeKind = (Enum<?>) attribute.getAttributeKind();
        if (attributeKind == null) {
            Log.warning("Attribute-Kind of \"{0}\" may not be null. Using default value",
                    new Object[]{attribute.getName()});
            attributeKind = AttributeKindEnum.VERSION_ATTRIBUTE;
        }
        return attributeKind;
    }

    /**
     * The case label sits one level inside the switch brace and its body one level more; ecase or
     * ecaseReturn removes both levels, so each scase needs exactly one of them.
     */
    public void scase(String string) {
        indent();
        line("case " + string + ":");
        indent();
    }

    public void ecase() {
        line("break;");
        unindent();
        unindent();
    }

    public void ecaseReturn(String string) {
        line("return " + string + ";");
        unindent();
        unindent();
    }

    public void sswitch(String string) {
        line("switch(" + string + ")");
        sblock();
    }

    public void eswitch() {
        eblock();
    }

    /**
     * Same two-level indent as scase; eDefaultCase removes it without writing a break.
     */
    public void sDefaultCase() {
        indent();
        line("default :");
        indent();
    }

    public void eDefaultCase() {
        unindent();
        unindent();
    }

    public String getFilePackage() {
        return filePackage;
    }

    public String getFileName() {
        return _fileName;
    }

    /**
     * Opens the try block only; the caller closes it and writes the catch or finally.
     */
    public void stry() {
        line("try");
        sblock();
    }

}
