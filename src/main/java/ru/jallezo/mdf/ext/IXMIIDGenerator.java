/*
 * Produces XMI ids as strings through a single generation method with no arguments.
 */
package ru.jallezo.mdf.ext;

public interface IXMIIDGenerator
{

	String generateXmiId();

}
