package vellavex.commonresources.extensionpoint;

/**
 * Is told when an object created from an extension is no longer valid because its extension was
 * removed.
 */
public interface IReferenceListener {

	/**
	 * Receives the object created from the removed extension. It is called after the evaluator's
	 * releaseExtension for that extension.
	 */
	void referenceDeactivated(Object instance);
}
