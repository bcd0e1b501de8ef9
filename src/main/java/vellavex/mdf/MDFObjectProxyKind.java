package vellavex.mdf;

/**
 * Kind of an object proxy: none for a real object, a plain proxy of an object not loaded yet,
 * or a proxy of an object the user may not read.
 */
public enum MDFObjectProxyKind
{
	NONE,
	PROXY,
	NO_READ_ACCESS
}
