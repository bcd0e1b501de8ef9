package vellavex.deltamodel.data;

import vellavex.deltamodel.io.IBinaryReader;
import vellavex.deltamodel.io.IBinaryWriter;

/**
 * Holds a model or delta in binary form. A writer fills it, a reader reads it back.
 */
public interface IBinaryModelWrapper
{
	/** A writer that replaces the content of this wrapper when it is finished. */
	IBinaryWriter createWriter();

	/** A reader over the current content of this wrapper. */
	IBinaryReader createReader();

	/** @return <code>true</code> if nothing has been written into this wrapper */
	boolean isEmpty();

	/** The next free numeric id of the model the content was written from. */
	long getNextFreeArtifactId();

	/**
	 * Set by IBinaryReader.readModelInfo from the stored model info, so it matches the model the
	 * content was written from.
	 */
	void setNextFreeArtifactId(long nextFreeArtifactId);

	/** Major version of the data format that this wrapper writes. */
	int getMajorVersion();

	/** Minor version of the data format that this wrapper writes. */
	int getMinorVersion();
}
