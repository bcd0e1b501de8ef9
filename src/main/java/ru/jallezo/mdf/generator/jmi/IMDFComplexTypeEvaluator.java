package ru.jallezo.mdf.generator.jmi;

/**
 * Interface used to check whether the type is complex or not on accessor code generation
 */
public interface IMDFComplexTypeEvaluator
{
    /**
     * returns true if type is complex/structure
     *
     * @param type fully qualified type name
     *
     * @return true if the type is complex
     */
    boolean isComplexType(String type);
}
