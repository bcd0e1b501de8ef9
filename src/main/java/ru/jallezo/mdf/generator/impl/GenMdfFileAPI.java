package ru.jallezo.mdf.generator.impl;

import java.util.List;

import javax.jmi.model.FileExtension;
import javax.jmi.model.MofClass;
import javax.jmi.model.MofFile;

import ru.jallezo.mdf.ext.MDFFile;
import ru.jallezo.mdf.generator.jmi.GenMMInterfaceWriter;

/**
 * Writes the file API of an implementation class whose metaclass is a MofFile: the file extensions
 * and MIME types the metamodel allows for it. Classes without own extensions keep the inherited
 * method.
 */
public class GenMdfFileAPI extends GenMMInterfaceWriter {

    /**
     * Only a MofFile metaclass gets a file API; for any other class generate() writes nothing.
     */
    private final MofClass thisCls;

    public GenMdfFileAPI(CommonState state, MofClass thisCls) {
        super(state);
        this.thisCls = thisCls;
    }

    public void generate() {
        if (!(thisCls instanceof MofFile)) {
            return;
        }
        List<FileExtension> extensions = ((MofFile) thisCls).getFileExtensions();
        // Without own extensions nothing is written, so the inherited mdfGetFileExtensions stays
        // in effect.
        if (extensions.isEmpty()) {
            return;
        }
        // The canonical name is written out because the extension type is nested in MDFFile.
        String extensionType = MDFFile.MDFFileExtension.class.getCanonicalName();

        // The generated code names List, ArrayList and Collections unqualified, so the generated
        // file must import java.util.
        line("private static final List<" + extensionType + "> FILE_EXTENSIONS;");
        line("static");
        sblock();
        line("List<" + extensionType + "> extensions = new ArrayList<" + extensionType + ">();");
        for (FileExtension extension : extensions) {
            line("extensions.add(new " + extensionType + "(" + literal(extension.getExtension()) + ", "
                    + literal(extension.getMimeType()) + "));");
        }
        // Built once per generated class and unmodifiable, so every caller shares the same list
        // and none can change it.
        line("FILE_EXTENSIONS = Collections.unmodifiableList(extensions);");
        eblock();

        override();
        line("public List<" + extensionType + "> mdfGetFileExtensions()");
        sblock();
        line("return FILE_EXTENSIONS;");
        eblock();
    }

    /**
     * Backslashes are escaped before quotes; the other order would double the backslash added for
     * a quote. Example: a"b\c gives "a\"b\\c". Null gives the literal null.
     */
    private static String literal(String value) {
        if (value == null) {
            return "null";
        }
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
