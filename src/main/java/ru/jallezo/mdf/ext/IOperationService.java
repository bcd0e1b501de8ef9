/*
 * Reports whether an operation is running on a given outermost package.
 */
package ru.jallezo.mdf.ext;

public interface IOperationService
{
	public boolean isOperationRunning(MDFOutermostPackage outermostPackage);
}
