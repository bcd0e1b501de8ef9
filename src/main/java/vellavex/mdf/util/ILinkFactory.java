package vellavex.mdf.util;

import vellavex.authentication.ILogin;
import vellavex.linking.exception.CreateLinkException;

import java.net.URL;
import java.util.Map;

import ru.jallezo.mdf.ext.MDFObject;

/**
 * A factory for creating links.
 */
public interface ILinkFactory {
	/**
	 * Generates a shorts link to a model artifact
	 * 
	 * @return an URL
	 * @throws CreateLinkException
	 *             Thrown if URL generation failed
	 */
	public URL getShortArtifactLink(MDFObject target) throws CreateLinkException;

	/**
	 * Generates a shorts link
	 * 
	 * @return an URL
	 * @throws CreateLinkException
	 *             Thrown if URL generation failed
	 */
	public URL getShortLink() throws CreateLinkException;

	/**
	 * Generates a long link
	 * 
	 * @param showErrorDialog
	 *            Error dialog appears if there is a problem with creating URL
	 * @param target
	 *            the target to create the link for
	 * 
	 * @return an URL
	 * @throws CreateLinkException
	 *             Thrown if URL generation failed
	 */
	public URL getLongLink(boolean showErrorDialog, String targetType, boolean includeVersionsInURLs, boolean appendCustomArguments, Map<String, Boolean> additionalLinkParameters, MDFObject target) throws CreateLinkException;

	/**
	 * Generates a long link
	 * 
	 * @param targetType
	 *            UUID,URL or EGLPART
	 * @param login
	 *            provides user information
	 * 
	 * @return an URL
	 * @throws CreateLinkException
	 *             Thrown if URL generation failed
	 */
	public URL getLongLink(String targetType, ILogin login) throws CreateLinkException;

	/**
	 * Returns for each given URL the URL as ASCII-String.
	 * 
	 * @param urls
	 *            to be rendered
	 * @return the rendering
	 */
	public String getTextURLs(Map<URL, String> urls);

	/**
	 * Returns for each given URL the URL as HTML-String.
	 * 
	 * @param urls
	 *            to be rendered
	 * @return the rendering
	 */
	public String getHTMLURLs(Map<URL, String> urls);

	/**
	 * Returns for each given URL the name of the destination.
	 * 
	 * @param urls
	 *            to be rendered
	 * @return the rendering
	 */
	public String getArtifactNames(Map<URL, String> urls);

	/**
	 * Returns for each given URL the URL name as HTML String.
	 * 
	 * @param urls
	 *            to be rendered
	 * @return the rendering
	 */
	public String getArtifactNamesWithLinks(Map<URL, String> urls);

}
