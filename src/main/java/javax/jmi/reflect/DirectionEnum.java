/*
 * Two-valued direction enum with a case-insensitive parser that turns text into a constant.
 */
package javax.jmi.reflect;

import java.text.MessageFormat;

/**
 * Enumeration for natural language information's direction.
 */
public enum DirectionEnum {
        FORWARD, BACKWARD;

        public static String DIRECTION_SEPARATOR = "$__";

        /**
         * Compares the literal with each constant's name ignoring case, so "forward" and "Forward"
         * both give FORWARD; null matches neither and throws IllegalArgumentException.
         */
        public static DirectionEnum create(String literal) {
            DirectionEnum ret;
            if (FORWARD.toString().equalsIgnoreCase(literal)) {
                ret = FORWARD;
            } else if (BACKWARD.toString().equalsIgnoreCase(literal)) {
                ret = BACKWARD;
            } else {
                throw new IllegalArgumentException(MessageFormat.format(
                        "Not supported literal {0}. Supported literals {1}, {2}", literal, FORWARD.toString(),
                        BACKWARD.toString()));
            }
            return ret;
        }
}
