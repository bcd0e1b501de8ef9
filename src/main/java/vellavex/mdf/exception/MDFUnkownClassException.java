package vellavex.mdf.exception;

import com.elredor.generalStore.model.MDFRuntimeException;

/**
 * A class is not part of the metamodel of the outermost package asked for it.
 */
public class MDFUnkownClassException extends MDFRuntimeException
{
	private static final long serialVersionUID = 1L;

	/**
	 * Only a message; the unknown class is not kept as a field.
	 */
	public MDFUnkownClassException(String message)
	{
		super(message);
	}
}
