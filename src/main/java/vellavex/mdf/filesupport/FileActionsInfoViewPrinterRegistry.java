package vellavex.mdf.filesupport;

import vellavex.log.Log;
import vellavex.mdf.filesupport.importexport.FileExportResult;
import vellavex.mdf.filesupport.importexport.FileImportResult;
import vellavex.mdf.filesupport.richtext.RichTextExportResult;
import vellavex.mdf.filesupport.richtext.RichTextImportResult;
import vellavex.utilities.Pair;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import ru.jallezo.mdf.ext.MDFFile;
import ru.jallezo.mdf.ext.MDFObject;

/**
 * Holds the printer that reports the results of file and rich text transfers to the user. Unless an
 * info view sets its own printer, the results are written to the log.
 */
public final class FileActionsInfoViewPrinterRegistry {
	/**
	 * Reports the results of file and rich text transfers.
	 */
	public interface IResultPrinter {
		void printFileImportResult(FileImportResult result);

		void printRichTextImportResult(RichTextImportResult result);

		/**
		 * @param richTextResult
		 *            the result of the rich text export, <code>null</code> if no rich texts were exported
		 * @param fileResult
		 *            the result of the file export, <code>null</code> if no files were exported
		 */
		void mergeAndPrintExportResults(RichTextExportResult richTextResult, FileExportResult fileResult);

		/**
		 * Asks again the questions the user turned off with their toggle.
		 */
		void resetShowFileActionQuestionWithToggle();
	}

	/**
	 * Volatile so that a printer set on one thread is seen by the threads reporting results. It
	 * starts as the log printer, so the getter never returns null.
	 */
	private static volatile IResultPrinter printer = new LogResultPrinter();

	private FileActionsInfoViewPrinterRegistry() {
	}

	public static IResultPrinter getResultPriniter() {
		return printer;
	}

	public static void setResultPrinter(IResultPrinter resultPrinter) {
		// Passing null restores the log printer instead of storing null.
		printer = resultPrinter == null ? new LogResultPrinter() : resultPrinter;
	}

	private static final class LogResultPrinter implements IResultPrinter {
		@Override
		public void printFileImportResult(FileImportResult result) {
			// Counts the entries of the map keyed by the imported File.
			Log.printInfoText("Imported {0} files", result.getFiles().size()); //$NON-NLS-1$
			for (MDFFile file : result.getInvalidElements()) {
				Log.warning("Invalid file object not imported: {0}", file); //$NON-NLS-1$
			}
			for (MDFFile file : result.getInvalidDestionationFolders()) {
				Log.warning("No destination folder found for file object: {0}", file); //$NON-NLS-1$
			}
			// In each pattern, {0} is the file object and {1} the path or reason recorded for it.
			printFiles("Locked file not imported: {0} ({1})", result.getLockedFiles()); //$NON-NLS-1$
			printFiles("File overwritten: {0} ({1})", result.getOverwrittenFiles()); //$NON-NLS-1$
			printFiles("File not downloaded: {0} ({1})", result.getNotDownloadedFiles()); //$NON-NLS-1$
			printFiles("File not contained in the archive: {0} ({1})", result.getFilesNotInZip()); //$NON-NLS-1$
			// FileImportResult replaces a null list with an empty one, so this loop needs no null
			// check.
			printZipErrors(result.getZipErrors());
			if (result.getException() != null) {
				Log.logException("File import failed", result.getException()); //$NON-NLS-1$
			}
		}

		@Override
		public void printRichTextImportResult(RichTextImportResult result) {
			printZipErrors(result.getZipErrors());
		}

		@Override
		public void mergeAndPrintExportResults(RichTextExportResult richTextResult, FileExportResult fileResult) {
			// Either argument may be null, and each result is reported on its own; two nulls log
			// nothing.
			if (richTextResult != null) {
				for (Pair<String, MDFObject> owner : richTextResult.getInvalidElements()) {
					// The first value of the pair is the attribute name and the second is its
					// owning object.
					Log.warning("Rich text of attribute {0} of {1} not exported", owner.getValue1(), owner.getValue2()); //$NON-NLS-1$
				}
				if (richTextResult.getException() != null) {
					Log.logException("Rich text export failed", richTextResult.getException()); //$NON-NLS-1$
				}
			}
			if (fileResult != null) {
				Log.printInfoText("Exported {0} files", fileResult.getFiles().size()); //$NON-NLS-1$
				for (MDFFile file : fileResult.getInvalidElements()) {
					Log.warning("File of file object not exported: {0}", file); //$NON-NLS-1$
				}
				if (fileResult.getException() != null) {
					Log.logException("File export failed", fileResult.getException()); //$NON-NLS-1$
				}
			}
		}

		@Override
		public void resetShowFileActionQuestionWithToggle() {
			// the log asks no questions
		}

		private static void printFiles(String pattern, Map<MDFFile, String> files) {
			for (Entry<MDFFile, String> entry : files.entrySet()) {
				Log.warning(pattern, entry.getKey(), entry.getValue());
			}
		}

		private static void printZipErrors(List<Pair<File, Throwable>> zipErrors) {
			for (Pair<File, Throwable> zipError : zipErrors) {
				// The throwable is logged with the archive file as the {0} argument.
				Log.logException("Archive entry failed: {0}", zipError.getValue2(), zipError.getValue1()); //$NON-NLS-1$
			}
		}
	}
}
