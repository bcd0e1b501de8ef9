package ru.jallezo.mdf.ext;

/**
 * Same as trimming of {@link java.util.ArrayList} allows for the implementer to trim itself down to size
 */
public interface ITrimmable
{
    /**
     * Trims the implementer down to size
     */
    public void trimToSize();

}
