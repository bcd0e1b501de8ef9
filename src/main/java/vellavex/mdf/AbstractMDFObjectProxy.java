package vellavex.mdf;

import java.text.MessageFormat;

/**
 * Stands in a model for an object that is not there: known only by its UUID and XMI id, with the
 * scope flags of the object it stands for.
 */
public abstract class AbstractMDFObjectProxy
{
	private String uuid;

	private String xmiid;

	private boolean inScope;

	private boolean inScopeBoundary;

	/**
	 * Only toString reads this flag; all three scope flags stay false until set.
	 */
	private boolean unknownScopeState;

	/**
	 * The ids are stored as given; null is not rejected.
	 */
	protected AbstractMDFObjectProxy(String uuid, String xmiid)
	{
		this.uuid = uuid;
		this.xmiid = xmiid;
	}

	/**
	 * Builds the proxy for a serialization identifier as written by
	 * {@link #getSerializationIdentifier()}: 1 for {@link MDFNoReadAccessProxy}, 2 for
	 * {@link MDFObjectProxy}.
	 */
	public static AbstractMDFObjectProxy buildProxy(short identifier, String uuid, String xmiid)
	{
		if (identifier == MDFNoReadAccessProxy.SERIALIZATION_IDENTIFIER)
		{
			return new MDFNoReadAccessProxy(uuid, xmiid);
		}
		else if (identifier == MDFObjectProxy.SERIALIZATION_IDENTIFIER)
		{
			return new MDFObjectProxy(uuid, xmiid);
		}
		// Any other identifier is rejected, with both ids in the message.
		throw new IllegalArgumentException(MessageFormat.format("Proxy not available. UUID:{0} XMIID:{1} Identifier:{2}",
				uuid, xmiid, identifier));
	}

	/**
	 * @return the identifier written before the ids when the proxy is serialized
	 */
	public abstract short getSerializationIdentifier();

	public abstract MDFObjectProxyKind getProxyKind();

	public String getUuid()
	{
		return uuid;
	}

	public String getXmiid()
	{
		return xmiid;
	}

	/**
	 * Only for the outermost package, which keeps its maps of ids in step.
	 */
	public void changeUuid(String newUuid)
	{
		// Replaces the id in place, so a map keyed by the old value no longer finds this proxy
		// until it is updated.
		uuid = newUuid;
	}

	/**
	 * Only for the outermost package, which keeps its maps of ids in step.
	 */
	public void changeXmiId(String newXmiId)
	{
		xmiid = newXmiId;
	}

	public boolean isInScope()
	{
		return inScope;
	}

	public void setInScope(boolean inScope)
	{
		this.inScope = inScope;
	}

	public boolean isInScopeBoundary()
	{
		return inScopeBoundary;
	}

	public void setInScopeBoundary(boolean inScopeBoundary)
	{
		this.inScopeBoundary = inScopeBoundary;
	}

	/**
	 * Marks whether the scope flags of this proxy are still to be determined.
	 */
	public void setUnknownScopeState(boolean unknownScopeState)
	{
		this.unknownScopeState = unknownScopeState;
	}

	@Override
	public String toString()
	{
		// Lists the class name, both ids and the scope flags; the unknown marker appears only
		// while it is set.
		return getClass().getSimpleName() + "[uuid=" + uuid + ", xmiid=" + xmiid + ", inScope=" + inScope
				+ ", inScopeBoundary=" + inScopeBoundary + (unknownScopeState ? ", scope unknown" : "") + "]";
	}
}
