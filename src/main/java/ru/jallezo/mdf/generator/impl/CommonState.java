package ru.jallezo.mdf.generator.impl;

import java.io.CharArrayWriter;

import ru.jallezo.mdf.generator.GenMM;
import ru.jallezo.mdf.generator.jmi.JMIUtil;

/**
 * The state a writer hands to the helper writers that write into its file: the generator, the
 * JMI helper, the shared output buffer, the local variable counter and the indent level.
 */
public class CommonState {
    /**
     * The fields are public so the helper writers read and advance them while writing into the
     * same buffer.
     */
    public GenMM _generator;
    public JMIUtil jmi;
    public CharArrayWriter _charArray;
    public int _iterNum;
    public int _indentLevel;

    /**
     * The ints are copied, so a helper's changes to the counter or indent stay in this object.
     */
    public CommonState(GenMM generator, JMIUtil jmi, CharArrayWriter charArray, int iterNum, int indentLevel) {
        _generator = generator;
        this.jmi = jmi;
        _charArray = charArray;
        _iterNum = iterNum;
        _indentLevel = indentLevel;
    }
}
