package ru.jallezo.mdf.impl.xmi;

/**
 * just a marker exception.
 */
public class IncompleteXMIException extends RuntimeException {
}
