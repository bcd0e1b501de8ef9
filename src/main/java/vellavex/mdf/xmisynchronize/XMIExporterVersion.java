/*
 * Known exporter versions, each printing as its dotted version string. getValueOf maps such a
 * string back, e.g. "1.1.0" to V_1_1_0, and returns null for any other text.
 */
package vellavex.mdf.xmisynchronize;

public enum XMIExporterVersion {

	V_1_0_0("1.0.0"),

	V_1_1_0("1.1.0");

	private String _version;

	private XMIExporterVersion(String version) {
		this._version = version;
	}

	public static XMIExporterVersion getValueOf(String version) {
		for (XMIExporterVersion v : XMIExporterVersion.values()) {
			if (v.toString().equals(version)) {
				return v;
			}
		}
		return null;
	}

	@Override
	public String toString() {
		return this._version;
	}
}
