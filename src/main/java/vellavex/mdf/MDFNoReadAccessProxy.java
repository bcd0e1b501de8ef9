package vellavex.mdf;

/**
 * Proxy of an object the user has no read access to.
 */
public class MDFNoReadAccessProxy extends AbstractMDFObjectProxy
{
	static final short SERIALIZATION_IDENTIFIER = 1;

	public MDFNoReadAccessProxy(String uuid, String xmiid)
	{
		super(uuid, xmiid);
	}

	@Override
	public short getSerializationIdentifier()
	{
		return SERIALIZATION_IDENTIFIER;
	}

	@Override
	public MDFObjectProxyKind getProxyKind()
	{
		return MDFObjectProxyKind.NO_READ_ACCESS;
	}
}
