/*
 * Bit-flag constants and a format version for the serialization code. Each group of flags is meant
 * to be combined with bitwise OR in a single flag byte.
 */
package ru.jallezo.mdf.impl;

public class AbstractDefaultSerialization
{

    /**
     * The UUID flags use bits 0 to 6, so the whole group fits in one byte, for example 1 | 4 = 5
     * for context cached plus branch set.
     */
    protected static byte UUID_CONTEXT_CACHED  = (byte) (1 << 0);

    protected static byte UUID_OBJECT_CACHED   = (byte) (1 << 1);

    protected static byte UUID_BRANCH_SET      = (byte) (1 << 2);

    protected static byte UUID_BRANCH_CACHED   = (byte) (1 << 3);

    protected static byte UUID_REVISION_SET    = (byte) (1 << 4);

    protected static byte UUID_LRS_SET         = (byte) (1 << 5);

    protected static byte UUID_IS_ROOT         = (byte) (1 << 6);

    /**
     * The string flags and the richtext flags restart at bit 0. Each group therefore needs its own
     * flag byte, and values from different groups must not be mixed.
     */
    protected static byte STRING_SET           = (byte) (1 << 0);

    protected static byte STRING_AS_OBJECT     = (byte) (1 << 1);

    protected static byte STRING_CACHED        = (byte) (1 << 2);

    protected static byte RICHTEXT_SET         = (byte) (1 << 0);

    protected static byte RICHTEXT_HAS_CHECKSUM = (byte) (1 << 1);

    protected static byte RICHTEXT_HAS_FILE_ID  = (byte) (1 << 2);

    protected static byte RICHTEXT_PLAINTEXT_COMPRESSED = (byte) (1 << 3);

    protected static byte RICHTEXT_PLAINTEXT_AS_BYTES = (byte) (1 << 4);

    /**
     * Format version number, held as a mutable static int.
     */
    protected static int  VERSION = 1;
}
