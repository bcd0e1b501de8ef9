/*
 * Three constant writer modes, with no fields or behaviour of their own.
 */
package vellavex.mdf.xmisynchronize;

public enum MDFXMIWriterMode {
	all,
	onlyXml,
	onlyModelCache
}
