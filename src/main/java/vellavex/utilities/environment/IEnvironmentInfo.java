/*
 * Exposes the platform's line separator, read once when the interface loads.
 */
package vellavex.utilities.environment;

public interface IEnvironmentInfo {

	String SYSTEM_LINE_SEPARATOR = System.lineSeparator();
}
