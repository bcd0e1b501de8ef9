/*
 * Exception for generator errors whose constructors pass message text, format arguments and a
 * nested cause straight to GException. The constructor taking a list of message-and-arguments
 * pairs first joins them into one message through formatErrors, then passes that text up.
 */
package ru.jallezo.mdf.generator;

import vellavex.log.Log;
import vellavex.log.exception.GException;
import vellavex.utilities.Pair;

import java.util.List;

public class GGenException extends GException {
    private static final long serialVersionUID = -8362950458959494406L;
    private List<Pair<String, Object[]>> _errors;

    public GGenException() {

    }

    public GGenException(String message) {
        super(message);
    }

    public GGenException(String _expl, Object[] _info) {
        super(_expl, _info);
    }

    public GGenException(String _expl, Exception _exnest) {
        super(_expl, _exnest);
    }

    /**
     * super(...) must be the first statement, so the combined message is built by a static helper;
     * the list itself is not stored in _errors.
     */
    public GGenException(String explanation, List<Pair<String, Object[]>> errors) {
        super(formatErrors(explanation, errors));
    }

    /**
     * Starts with explanation and adds each error on its own line: a pair with null or empty
     * arguments is appended as is, others go through Log.formatString. Example: "Failed" with
     * ("a", null) and ("b {0}", [x]) gives "Failed\na\n" followed by the formatted second entry;
     * an empty list leaves just the explanation, and a null list throws NullPointerException in
     * the loop.
     */
    private static String formatErrors(String explanation, List<Pair<String, Object[]>> errors) {
        StringBuilder b = new StringBuilder(explanation);
        for (Pair<String, Object[]> pair : errors) {
            if (pair.getValue2() == null || pair.getValue2().length == 0) {
                b.append('\n');
                b.append(pair.getValue1());
            } else {
                b.append('\n');
                b.append(Log.formatString(pair.getValue1(), pair.getValue2()));
            }
        }
        return b.toString();
    }

    public GGenException(String _expl, Object _obj1) {
        super(_expl, _obj1);
    }

    public GGenException(String _expl, Object _obj1, Object _obj2) {
        super(_expl, _obj1, _obj2);
    }

    public GGenException(String _expl, Object _obj1, Object _obj2, Object _obj3) {
        super(_expl, _obj1, _obj2, _obj3);
    }

    public GGenException(String _expl, Object _obj1, Object _obj2, Object _obj3, Object _obj4) {
        super(_expl, _obj1, _obj2, _obj3, _obj4);
    }

    /**
     * Variants ending in an Exception parameter carry a nested cause alongside the arguments.
     */
    public GGenException(String _expl, Object[] _info, Exception _exnest) {
        super(_expl, _info, _exnest);
    }

    public GGenException(String _expl, Object _obj1, Exception _exnest) {
        super(_expl, _obj1, _exnest);
    }

    public GGenException(String _expl, Object _obj1, Object _obj2, Exception _exnest) {
        super(_expl, _obj1, _obj2, _exnest);
    }

    public GGenException(String _expl, Object _obj1, Object _obj2, Object _obj3, Exception _exnest) {
        super(_expl, _obj1, _obj2, _obj3, _exnest);
    }

    public GGenException(String _expl, Object _obj1, Object _obj2, Object _obj3, Object _obj4, Exception _exnest) {
        super(_expl, _obj1, _obj2, _obj3, _obj4, _exnest);
    }

}
