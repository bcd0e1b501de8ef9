package vellavex.mdf.filesupport.richtext.operations;

import vellavex.mdf.filesupport.FileStoreData;
import vellavex.mdf.filesupport.IMDFFileManager;
import vellavex.mdf.filesupport.IMDFResource;
import vellavex.mdf.filesupport.PutFilesEnvironment;
import vellavex.mdf.filesupport.richtext.IRichTextResource;
import vellavex.mdf.filesupport.richtext.StorableRichText;
import vellavex.utilities.Pair;

import almeRel.RichTextUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Status;

import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;
import ru.jallezo.mdf.impl.MDFRichText;
import ru.jallezo.mdf.impl.MDFRichTextLocalDataBaseManager;
import ru.jallezo.mdf.impl.RestoredRichTextData;

/**
 * Stores the contents of rich texts from the local rich text database in the repository. A rich
 * text without content in the database but with a plain text is restored from its plain text; the
 * restored rich texts are reported with their new file id by owner UUID and attribute name.
 */
public class RichTextStoreTransferOperation extends RichTextTransferOperation {
	private final List<StorableRichText> richTexts;

	private final boolean keepFileId;

	private final boolean codeGeneration;

	private final MDFOutermostPackage modelToInitialize;

	/**
	 * Filled by execute, and only if the whole store succeeded.
	 */
	private final Map<String, Map<String, RestoredRichTextData>> fromPlainTextRestoredRichTexts = new HashMap<>();

	/**
	 * @param label
	 *            the label of the operation
	 * @param richTexts
	 *            the rich texts to store
	 * @param keepFileId
	 *            <code>true</code> if the rich texts keep their file ids
	 * @param codeGeneration
	 *            <code>true</code> if the rich texts are stored while the given model is initialized
	 * @param modelToInitialize
	 *            the model being initialized, <code>null</code> unless <code>codeGeneration</code>
	 */
	public RichTextStoreTransferOperation(String label, List<StorableRichText> richTexts, boolean keepFileId, boolean codeGeneration,
			MDFOutermostPackage modelToInitialize) {
		super(label);
		this.richTexts = richTexts;
		this.keepFileId = keepFileId;
		this.codeGeneration = codeGeneration;
		this.modelToInitialize = modelToInitialize;
	}

	/**
	 * @return the rich texts restored from their plain text by owner UUID and attribute name
	 */
	public Map<String, Map<String, RestoredRichTextData>> getFromPlainTextRestoredRichTexts() {
		return fromPlainTextRestoredRichTexts;
	}

	@Override
	public IStatus execute(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
		MultiStatus status = new MultiStatus(PLUGIN_ID, 0, getLabel(), null);
		Map<IMDFFileManager, Map<IMDFResource, FileStoreData>> resourcesByFileManager = new HashMap<>();
		Map<IMDFFileManager, Long> sizeByFileManager = new HashMap<>();
		List<Pair<StorableRichText, RestoredRichTextData>> restored = new ArrayList<>();
		// Each archive written is recorded here so that the finally block deletes it, also after a
		// failure.
		List<File> archives = new ArrayList<>();
		try {
			for (StorableRichText storable : richTexts) {
				IRichTextResource resource = storable.getResource();
				IMDFFileManager fileManager = getFileManager(resource);
				if (fileManager == null) {
					// The other rich texts are still stored. Because of this warning the status is
					// not OK, so no restored rich texts are reported.
					status.add(new Status(IStatus.WARNING, PLUGIN_ID, "No file manager for rich text " + storable.getRichTextUUID())); //$NON-NLS-1$
					continue;
				}
				MDFRichText richText = resource.getRichText();
				String checkSum = richText.getCheckSum();
				Map<String, Pair<byte[], Boolean>> files = MDFRichTextLocalDataBaseManager.getAllRichTextFiles(richText.getOutermostPackage(),
						richText.getUUID());
				// Nothing in the database means the rich text is rebuilt from its plain text.
				// Without a plain text it is skipped with no status at all.
				if (files.isEmpty()) {
					MDFRichText fromPlainText = richText.getPlainText() == null || richText.getPlainText().isEmpty() ? null
							: RichTextUtil.createRichText(richText.getPlainText(), false);
					if (fromPlainText == null) {
						continue;
					}
					files = new HashMap<>();
					for (Entry<String, byte[]> file : fromPlainText.getRichTextContent().entrySet()) {
						// Files rebuilt from plain text are never marked as HTML preview.
						files.put(file.getKey(), new Pair<>(file.getValue(), Boolean.FALSE));
					}
					// The checksum of the rebuilt content replaces the stored one, so it matches
					// the archive sent to the repository.
					checkSum = fromPlainText.getCheckSum();
					RestoredRichTextData data = new RestoredRichTextData();
					data.setUuid(richText.getUUID());
					// This is the file id before the store. The new one is set after putFiles
					// succeeds.
					data.setFileId(richText.getFileId());
					data.setChecksum(checkSum);
					data.setPlainText(richText.getPlainText());
					restored.add(new Pair<>(storable, data));
				}
				File archive = resource.getFile();
				writeArchive(archive, files);
				archives.add(archive);
				Map<IMDFResource, FileStoreData> managerResources = resourcesByFileManager.get(fileManager);
				if (managerResources == null) {
					managerResources = new HashMap<>();
					resourcesByFileManager.put(fileManager, managerResources);
					// The size starts at zero the first time a file manager is seen, so the sum
					// below never unboxes null.
					sizeByFileManager.put(fileManager, 0L);
				}
				managerResources.put(resource, new FileStoreData(checkSum));
				// The length is read after the archive is closed, so it is its full size. Archives
				// of 1200 and 800 bytes give 2000 for their manager.
				sizeByFileManager.put(fileManager, sizeByFileManager.get(fileManager) + archive.length());
			}
			for (Entry<IMDFFileManager, Map<IMDFResource, FileStoreData>> entry : resourcesByFileManager.entrySet()) {
				PutFilesEnvironment environment = new PutFilesEnvironment(entry.getValue(), sizeByFileManager.get(entry.getKey()));
				environment.setCommitComment(getLabel());
				environment.setKeepFileId(keepFileId);
				// Model init is enabled only for code generation with a model. The
				// try-with-resources closes it even if putFiles throws.
				if (codeGeneration && modelToInitialize != null) {
					try (MDFOutermostPackageImpl.MDFAutoCloseable c = entry.getKey().execWithEnabledModelInit()) {
						status.merge(entry.getKey().putFiles(environment, monitor));
					}
				} else {
					status.merge(entry.getKey().putFiles(environment, monitor));
				}
			}
		} catch (SQLException | IOException e) {
			// Database and archive errors both become one ExecutionException. The archives are
			// still deleted.
			throw new ExecutionException(getLabel(), e);
		} finally {
			for (File archive : archives) {
				// The archives only carry the content to the repository. The result of delete is
				// ignored.
				archive.delete();
			}
		}
		// Restored rich texts are reported only if no store failed and no warning was added.
		if (status.isOK()) {
			for (Pair<StorableRichText, RestoredRichTextData> entry : restored) {
				StorableRichText storable = entry.getValue1();
				RestoredRichTextData data = entry.getValue2();
				// The file id is read again after putFiles, which may have given the rich text a
				// new one.
				data.setNewFileId(storable.getResource().getRichText().getFileId());
				Map<String, RestoredRichTextData> byAttribute = fromPlainTextRestoredRichTexts.get(storable.getOwnerUUID());
				if (byAttribute == null) {
					byAttribute = new HashMap<>();
					fromPlainTextRestoredRichTexts.put(storable.getOwnerUUID(), byAttribute);
				}
				// A later rich text for the same owner and attribute replaces an earlier one.
				byAttribute.put(storable.getAttributeName(), data);
			}
		}
		return status;
	}

	/**
	 * Writes the files of a rich text into an archive as read by {@link RichTextUtil#importRichTextFile};
	 * HTML preview files are marked in their entry's extra field.
	 */
	private static void writeArchive(File archive, Map<String, Pair<byte[], Boolean>> files) throws IOException {
		// The archive must have a parent folder, because getParentFile is null otherwise.
		archive.getParentFile().mkdirs();
		// Closing the stream finishes the archive, so it is complete only after this block.
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(archive))) {
			for (Entry<String, Pair<byte[], Boolean>> file : files.entrySet()) {
				ZipEntry entry = new ZipEntry(file.getKey());
				// Only an explicit TRUE marks a preview; null or FALSE do not.
				if (Boolean.TRUE.equals(file.getValue().getValue2())) {
					entry.setExtra(RichTextUtil.HTML_PREVIEW_FILE.getBytes(StandardCharsets.UTF_8));
				}
				out.putNextEntry(entry);
				out.write(file.getValue().getValue1());
				out.closeEntry();
			}
		}
	}
}

