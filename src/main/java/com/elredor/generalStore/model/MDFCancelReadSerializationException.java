package com.elredor.generalStore.model;

/**
 * An exception that signals an explicit intent to cancel a read serialization.
 * 
 **/
public class MDFCancelReadSerializationException extends RuntimeException
{
    /**
     * Carries no message or cause, so it is told apart from other failures by its type alone.
     */
    private static final long serialVersionUID = 7241808331516924432L;
}
