package ru.jallezo.mdf.ext;

/**
 * Generic interface for tagging use of states (as the implementation of use of AutoClosable does not allow for great IDE support to ensure proper state usage)
 */
public interface IStateEntry extends AutoCloseable
{
    /**
     * Declared without throws, unlike AutoCloseable, so try-with-resources needs no catch.
     */
    @Override
    public void close();

}
