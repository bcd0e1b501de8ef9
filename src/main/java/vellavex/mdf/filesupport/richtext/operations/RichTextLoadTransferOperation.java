/*
 * Loads rich text contents in two passes: first the resources are grouped by the file manager of
 * their model, skipping resources without one. Then each manager fetches its whole group in one
 * request. The statuses of all managers are merged into one result.
 */
package vellavex.mdf.filesupport.richtext.operations;

import vellavex.mdf.filesupport.GetFilesAndRichTextsEnvironment;
import vellavex.mdf.filesupport.IMDFFileManager;
import vellavex.mdf.filesupport.richtext.IRichTextResource;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Status;

/**
 * Loads the contents of rich texts from the repository into the local rich text database of their model.
 */
public class RichTextLoadTransferOperation extends RichTextTransferOperation {
	private final Set<IRichTextResource> resources;

	public RichTextLoadTransferOperation(String label, Set<IRichTextResource> resources) {
		super(label);
		this.resources = resources;
	}

	@Override
	public IStatus execute(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
		// Grouping gives each file manager all of its resources in a single request; duplicates
		// collapse because each group is a set.
		Map<IMDFFileManager, Set<IRichTextResource>> resourcesByFileManager = new HashMap<>();
		for (IRichTextResource resource : resources) {
			IMDFFileManager fileManager = getFileManager(resource);
			if (fileManager == null) {
				continue;
			}
			Set<IRichTextResource> managerResources = resourcesByFileManager.get(fileManager);
			if (managerResources == null) {
				managerResources = new HashSet<>();
				resourcesByFileManager.put(fileManager, managerResources);
			}
			managerResources.add(resource);
		}
		// When there is nothing to fetch, for instance when no resource has a model, this returns
		// OK without building a multi-status.
		if (resourcesByFileManager.isEmpty()) {
			return Status.OK_STATUS;
		}
		MultiStatus status = new MultiStatus(PLUGIN_ID, 0, getLabel(), null);
		for (Entry<IMDFFileManager, Set<IRichTextResource>> entry : resourcesByFileManager.entrySet()) {
			GetFilesAndRichTextsEnvironment environment = new GetFilesAndRichTextsEnvironment(entry.getValue());
			// Each group gets its own environment set to run synchronously, and that manager's
			// status is merged into the combined one.
			environment.setExecAsJob(GetFilesAndRichTextsEnvironment.EXEC_AS.SYNC);
			status.merge(entry.getKey().getFiles(environment, monitor));
		}
		return status;
	}
}
