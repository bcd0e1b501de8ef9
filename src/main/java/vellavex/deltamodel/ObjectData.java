package vellavex.deltamodel;

import java.io.Serializable;

/**
 * UUID and XMI id of an object, kept for an object that no longer exists in the model.
 */
public class ObjectData implements Serializable
{
	/**
	 * Fixed, so serialized instances stay readable as long as the fields keep their types.
	 */
	private static final long serialVersionUID = 1L;

	private final String _uuid;
	private final String _xmiid;
	/** Set if the object was deleted while access checks were disabled. */
	private final boolean _disabledCheckAccess;

	/**
	 * Access checks count as enabled, since disabledCheckAccess is false.
	 */
	public ObjectData(String uuid, String xmiid)
	{
		this(uuid, xmiid, false);
	}

	public ObjectData(String uuid, String xmiid, boolean disabledCheckAccess)
	{
		_uuid = uuid;
		_xmiid = xmiid;
		_disabledCheckAccess = disabledCheckAccess;
	}

	public String getUuid()
	{
		return _uuid;
	}

	public String getXmiid()
	{
		return _xmiid;
	}
}
