/*
 * Gathers the MOF primitive type names as public string constants in one final class; each value
 * is the exact, case-sensitive text of a name, and the class holds no state or behaviour beyond
 * these constants.
 */
package ru.jallezo.mdf.mof;

/**
 * The MOF PrimitiveType predefined names.
 * <p>Primitive types are the predefined types used by the other elements of a
 * model. The primitive type is a data type.
 */
public final class MOFPrimitiveTypeConstants {
    public static final String SHORT = "Short";
    public static final String INTEGER = "Integer";
    public static final String LONG = "Long";
    public static final String FLOAT = "Float";
    public static final String DOUBLE = "Double";
    public static final String BOOLEAN = "Boolean";
    public static final String BYTE = "Byte";
    public static final String STRING = "String";
    public static final String TEXT = "Text";
    public static final String HEXADECIMAL = "Hexadecimal";
    public static final String NUMBER = "Number";
    public static final String FILE = "File";
    /**
     * The value keeps its upper-case spelling, so a case-sensitive comparison against "Rgb" does
     * not match it.
     */
    public static final String RGB = "RGB";
    public static final String OCTAL = "Octal";
    public static final String BINARY = "Binary";
    public static final String DATE = "Date";
    public static final String SIMPLEDATE = "SimpleDate";
    public static final String RICH_TEXT = "RichText";
    /**
     * The boxed names are strings distinct from their plain counterparts, so a String.equals check
     * of "Integer" against "BoxedInteger" is false.
     */
    public static final String BOXED_BOOLEAN = "BoxedBoolean";
    public static final String BOXED_BYTE = "BoxedByte";
    public static final String BOXED_SHORT = "BoxedShort";
    public static final String BOXED_INTEGER = "BoxedInteger";
    public static final String BOXED_LONG = "BoxedLong";
    public static final String BOXED_FLOAT = "BoxedFloat";
    public static final String BOXED_DOUBLE = "BoxedDouble";
    public static final String BIG_INTEGER = "BigInteger";
    public static final String BIG_DECIMAL = "BigDecimal";
}
