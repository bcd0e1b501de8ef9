package ru.jallezo.mdf.impl;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Iterator;

import ru.jallezo.mdf.ext.MDFObject;

/**
 * Diese Klasse enthaelt Hilfsmethoden fuer die Memory-Messung
 */
public class MDFSizeCalculationUtil {

    // Konstanten////////////////////////////////////////////////////////////////
    /** Groesse eine Byte Variable in Bytes */
    public final static int BYTE_SIZE=1;
    /** Groesse eine Boolean Variable in Bytes */
    public final static int BOOLEAN_SIZE=1;
    /** Groesse eine Short Variable in Bytes */
    public final static int SHORT_SIZE=2;
    /** Groesse eine Int Variable in Bytes */
    public final static int INT_SIZE=4;
    /** Groesse eine Float Variable in Bytes */
    public final static int FLOAT_SIZE=4;
    /** Groesse eine Long Variable in Bytes */
    public final static int LONG_SIZE=8;
    /** Groesse eine Double Variable in Bytes */
    public final static int DOUBLE_SIZE=8;
    /** Grundgroesse eines Objekts */
    public final static int OBJECT_BASE_SIZE=16;
    /** Grundgroesse eines Arrays */
    public final static int ARRAY_BASE_SIZE=24;
    /** Groesse eine Referenz Variable in Bytes */
    public static int OBJECT_POINTER_SIZE;
    static {
        // wenn im 32Bit Java, dann sind die Referenzen 4Bytes gross
        String property = System.getProperty("sun.arch.data.model");
        // Any value other than "32", including a missing property, gives 8-byte references.
        if ("32".equals(property)) {
            OBJECT_POINTER_SIZE = 4;
        } else {
            OBJECT_POINTER_SIZE = 8;
        }
    }
    /** Groesse einer java.sql.Time Variable in Bytes*/
    public final static int TIME_SIZE= 32;
    /** Groesse eine java.sql.Timestamp Variable in Bytes*/
    public final static int TIMESTAMP_SIZE= 40;
    /** Groesse eine jav.sql.Date Variable in Bytes*/
    public final static int DATE_SIZE= OBJECT_BASE_SIZE + FLOAT_SIZE + INT_SIZE + LONG_SIZE;

    // Durchschnittswerte fuer die Groessenabschaetzung
    public static final int AVERAGE_STRING_SIZE = Integer.valueOf(5);
    public static final int AVERAGE_RICHTEXT_SIZE = Integer.valueOf(10);
    // size of a not generic date 
    public static final int SIZE_SIMPLE_DATE = Integer.valueOf(72);
    public static final int AVERAGE_MDF_COLLECTION_SIZE = Integer.valueOf(10);

    public static final int DEFAULT_BIG_INTEGER_SIZE = 80;
    public static final int DEFAULT_STRING_SIZE = 56;

    // Konstanten////////////////////////////////////////////////////////////////
    /**
     * Rundet die Byteanzahl auf ein Vielfaches von 8 auf
     */
    public static long addPadding(long byteCount) {
        // Example: 13 rounds up to 16, and 16 stays 16.
        if (byteCount % 8>0)
        {
            return byteCount + (8-(byteCount % 8));
        }
        return byteCount;
    }

    /**
     * Gibt die Groesse eines HashSets zurueck
     */
    public static long calculateSizeOfHashSet(HashSet<?> set) {
        return OBJECT_BASE_SIZE + calculateSizeOfMap(set.size());
    }

    /**
     * Gibt die Groesse einer Map zurueck
     */
    public static long calculateSizeOfMap(int sizeOfMap) {
        // Each entry is estimated as 4 bytes plus three references; on 64-bit, 10 entries give
        // 24+10*28=304 bytes for the table array.
        return addPadding(
                OBJECT_BASE_SIZE + addPadding(
                        // Array für interne Objekte
                        ARRAY_BASE_SIZE + (long) sizeOfMap*(4 + OBJECT_POINTER_SIZE*3)
                        // interne Felder
                ) + OBJECT_BASE_SIZE + BOOLEAN_SIZE + INT_SIZE
        );
    }

    /**
     * Gibt die Groesse eines Object-Arrays zurueck
     */
    public static long calculateSizeOfObjectArray(int elements) {
        // Int arithmetic; with 8-byte references, 3 elements give 24+24=48, already a multiple of
        // 8.
        return addPadding(ARRAY_BASE_SIZE + elements * OBJECT_POINTER_SIZE);
    }

    /**
     * @param array  byte-Array wovon die Groesse gerechnet werden soll.
     * @return die Groesse des Objekts.
     */
    public static long calculateSizeOfByteArray(byte[] array) {
        return addPadding(ARRAY_BASE_SIZE  + array.length);
    }

    /**
     * @param string String wovon die Groesse gerechnet werden soll.
     * @return die Groesse des Objekts.
     */
    public static long calculateSizeOfString(String string) {
        // Two bytes per char; a 5-char string gives 24+10=34, padded to 40, then 32+40=72.
        return addPadding(32 + addPadding(ARRAY_BASE_SIZE  + string.length()*2));
    }

    /**
     * @return die Groesse eines Datums.
     */
    public static long calculateSizeOfDate() {
        return addPadding(ARRAY_BASE_SIZE + OBJECT_POINTER_SIZE) + addPadding(OBJECT_BASE_SIZE + LONG_SIZE + INT_SIZE + INT_SIZE * 2);
    }
    
    /**
     * @param bigInt
     * @return immer 0, die Groesse wird nicht berechnet
     */
    public static long calcualteSizeOfBigInteger(BigInteger bigInt) {
        return 0;
    }

    /**
     * @param bigInt
     * @return immer 0, die Groesse wird nicht berechnet
     */
    public static long calcualteSizeOfBigDecimal(BigDecimal bigInt) {
        return 0;
    }

    /**
     * Rechnet rekursiv die Groesse eines MDFObjekts samt seiner Kompositionskinder.
     * @param object Wurzelelement wovon das SubTree die Grosse berechnet wird.
     * @param statistic MDF-Statistik Objekt; wird an die Objekte weitergereicht
     * @return die Groesse des SubTree, in Byte
     */
    public static long calculateSizeOfSubTree(MDFObject object, MDFSizeCalculationStatistic statistic) {
        // Speicherverbrauch des Objekts selbst
        long result = ((MDFObjectImpl)object).calculateMemoryUsageOfObject(statistic);
        // Rekursiv aufrufen fuer die Kompositionskinder
        Iterator iterator = object.mdfCreateReferenceIterator(EnumSet.of(MDFReferenceIteratorKind.COMPOSITE_CHILDREN));
        // Only composite children are followed, so shared references are not counted twice through
        // this walk.
        while (iterator.hasNext())
        {
            MDFReference relation = (MDFReference) iterator.next();
            for (Iterator iterator2 = relation.iterator(); iterator2.hasNext(); )
            {
                Object element = iterator2.next();
                result += calculateSizeOfSubTree((MDFObject)element, statistic);
            }
        }
        return result;
    }

    /**
     * Rechnet rekursiv die Groesse eines MDFObjekts samt seiner Kompositionskinder, ohne Statistik.
     * @param currentObject Wurzelelement wovon das SubTree die Grosse berechnet wird.
     * @return die Groesse des SubTree, in Byte
     */
    public static long calculateSizeOfSubTree(MDFObject currentObject) {
        return calculateSizeOfSubTree(currentObject, null);
    }    

}
