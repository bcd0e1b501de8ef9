package vellavex.mdf.xmisynchronize;

import vellavex.log.Log;

import java.io.File;

import org.eclipse.core.runtime.IStatus;

import ru.jallezo.mdf.ext.MDFObject;

public class MDFXMIWriterUtil {

	/**
	 * Catches writer exceptions and logs them instead of throwing. A status that is not OK is
	 * logged as well.
	 */
	public static void writeFileSafe(File file, MDFObject model) {
		try {
			IStatus status = writeFile(file, model);
			if (!status.isOK()) {
				Log.log(status);
			}
		} catch (MDFXMIWriterException e) {
			Log.logException("", e);
		}
	}

	public static IStatus writeFile(File file, MDFObject model) throws MDFXMIWriterException {
		MDFXMIWriter writer = new MDFXMIWriter();
		// Both boolean options are passed as false.
		return writer.writeModel(file, model, false, false);
	}
}
