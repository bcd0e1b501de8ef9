package vellavex.mdf.filesupport.richtext.operations;

import vellavex.mdf.filesupport.IMDFFileManager;
import vellavex.mdf.filesupport.richtext.IRichTextResource;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.AbstractOperation;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

import ru.jallezo.mdf.ext.MDFOutermostPackage;

/**
 * Transfers the contents of rich texts between the local rich text database and the repository,
 * through the file manager of the rich texts' model. A transfer cannot be undone.
 */
public abstract class RichTextTransferOperation extends AbstractOperation {
	/**
	 * The plug-in id used in the statuses of the transfer operations.
	 */
	protected static final String PLUGIN_ID = "vellavex.mdf"; //$NON-NLS-1$

	public RichTextTransferOperation(String label) {
		super(label);
	}

	@Override
	public boolean canUndo() {
		return false;
	}

	@Override
	public IStatus redo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
		// Redo repeats the whole transfer.
		return execute(monitor, info);
	}

	@Override
	public IStatus undo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
		// canUndo is false, so this is reached only if undo is called anyway. It returns an error
		// and never throws.
		return new Status(IStatus.ERROR, PLUGIN_ID, "A rich text transfer cannot be undone"); //$NON-NLS-1$
	}

	/**
	 * @return the file manager of the model of the resource's rich text, <code>null</code> if there is none
	 */
	protected static IMDFFileManager getFileManager(IRichTextResource resource) {
		// A rich text without a model has no file manager. The load operation skips such
		// resources, and the store operation warns about them.
		MDFOutermostPackage pkg = resource.getRichText().getOutermostPackage();
		return pkg == null ? null : pkg.getFileManager();
	}
}
