/*
 * Result of an ownership check carrying one flag; create hands out one shared instance for true
 * and one for false, while the public constructor still allows separate instances.
 */
package ru.jallezo.mdf.ownership;

public class BooleanOwnershipEvaluationResult implements IOwnershipEvaluationResult {
    private static BooleanOwnershipEvaluationResult TRUE_RESULT = new BooleanOwnershipEvaluationResult(true);
    private static BooleanOwnershipEvaluationResult FALSE_RESULT = new BooleanOwnershipEvaluationResult(false);

    private boolean attributeChangeable = false;

    public BooleanOwnershipEvaluationResult(boolean attributeChangeable) {
        super();
        this.attributeChangeable = attributeChangeable;
    }

    public static BooleanOwnershipEvaluationResult create(boolean b) {
        if ( b )
            return TRUE_RESULT;
        return FALSE_RESULT;
    }

    public boolean isAttributeChangeable() {
        return attributeChangeable;
    }
}
