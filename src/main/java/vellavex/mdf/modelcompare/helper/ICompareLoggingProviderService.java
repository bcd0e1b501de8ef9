/*
 * Supplies a compare logging provider as a service registered under this interface's fully
 * qualified name.
 */
package vellavex.mdf.modelcompare.helper;

public interface ICompareLoggingProviderService {

	static final String SERVICE_NAME = ICompareLoggingProviderService.class.getName();

	public ICompareLoggingProvider getCompareLoggingProvider();

}
