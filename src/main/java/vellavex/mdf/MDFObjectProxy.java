package vellavex.mdf;

/**
 * Proxy of an object the user may read but that is not loaded.
 */
public class MDFObjectProxy extends AbstractMDFObjectProxy
{
	static final short SERIALIZATION_IDENTIFIER = 2;

	public MDFObjectProxy(String uuid, String xmiid)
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
		return MDFObjectProxyKind.PROXY;
	}
}
