package ru.jallezo.mdf.generator.jmi;

/**
 * Exception thrown in case of bad model
 */
public class JMIIllegalModelException extends RuntimeException
{
    /**
     * Fixed serialization id.
     */
    private static final long serialVersionUID = 761660346189563733L;

    /**
     * Constructor
     *
     * @param s - error description
     */
    public JMIIllegalModelException(String s)
    {
        super(s);
    }

    /**
     * Constructor
     *
     * @param throwable original throwable that is wrapped by this exception
     */
    public JMIIllegalModelException(Throwable throwable)
    {
        super(throwable);
    }

    /**
     * Constructor
     *
     * @param s         error description
     * @param throwable original throwable that is wrapped by this exception
     */
    public JMIIllegalModelException(String s, Throwable throwable)
    {
        super(s, throwable);
    }
}
