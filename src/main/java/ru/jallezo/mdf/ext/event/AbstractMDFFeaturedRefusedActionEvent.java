package ru.jallezo.mdf.ext.event;

import ru.jallezo.mdf.ext.MDFFeatured;

/**
 * Base class for refused actions involving MDFFeatured objects.
 * 
 */
public abstract class AbstractMDFFeaturedRefusedActionEvent extends MDFRefusedActionEvent {
    /**
     * Narrows the event source to MDFFeatured, which getSource relies on.
     */
    private static final long serialVersionUID = 2106914914836531231L;

    /**
     * Instantiates a new refused action event based on the given source object.
     * 
     * @param source
     *            {@link MDFFeatured} object this refused action is related to.
     */
    public AbstractMDFFeaturedRefusedActionEvent(MDFFeatured source) {
        super(source);
    }

    /**
     * Covariant override; the cast holds because the only constructor accepts an MDFFeatured.
     */
    public MDFFeatured getSource() {
        return (MDFFeatured)super.getSource();
    }
}
