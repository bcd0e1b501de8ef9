/*
 * Pairs an MDFObject with a message, both set only through the constructor.
 */
package ru.jallezo.mdf.ext;

public class StructuredSyncEvaluationResult {

    private String _message;
    private MDFObject object;

    public StructuredSyncEvaluationResult(MDFObject object, String message){
        this.object = object;
        _message = message;
    }
}
