package vellavex.mdf.util;

import vellavex.mdf.IMDFModelAccess;
import vellavex.mdf.MDFActivator;

import com.elredor.generalStore.model.IModelContext;
import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;

import javax.jmi.reflect.RefObject;

import almeRel.NamedModelContext;

import ru.jallezo.mdf.ext.MDFBaseObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;

/**
 * Util for resolving IModelContext, repository or contextId.
 */
public class MDFContextUtil {

	/**
	 * @param baseObject
	 *            to get the context id
	 * @return the id of the context where the baseObjects belongs to
	 */
	public static String getContextID(MDFBaseObject baseObject) {
		// Every failure, including one inside the lookup, is rethrown unchecked with the base
		// object in the message.
		try {
			IModelContext context = getContextFromBaseObject(baseObject);
			// No outermost package or no database yields null here, not an exception.
			if (context == null) {
				return null;
			}
			return context.getId();
		}
		catch (Exception ex) {
			throw new RuntimeException(Messages.getString("RefObjectUtil.Exception.getContextID", baseObject), ex); //$NON-NLS-1$
		}
	}

	/**
	 * Returns the context of refObject.
	 * 
	 * @param refObject
	 *            to get the context from.
	 * @return context of refObject
	 */
	public static IModelContext getContextFromBaseObject(MDFBaseObject refObject) {
		try {
			return getContextForOutermost(refObject.mdfGetOutermostPackage());
		}
		catch (Exception ex) {
			throw new RuntimeException(Messages.getString("RefObjectUtil.Exception.getContext", refObject), ex); //$NON-NLS-1$
		}
	}

	/**
	 * @param mdfop
	 *            to get the context id
	 * @return the id of the context of the given outermost package
	 */
	public static String getContextID(MDFOutermostPackage mdfop) {
		try {
			IModelContext context = getContextForOutermost(mdfop);
			if (context == null) {
				return null;
			}
			return context.getId();
		}
		catch (Exception ex) {
			throw new RuntimeException(Messages.getString("RefObjectUtil.Exception.getContextIDForOutermost"), ex); //$NON-NLS-1$
		}
	}

	/**
	 * @param mdfop
	 *            to get the context for
	 * @return the context of the given outermost package, or null if the
	 *         package or its database is not set
	 */
	public static IModelContext getContextForOutermost(MDFOutermostPackage mdfop) {
		// Returns null rather than throwing when the package or its database is missing, so
		// callers must check for null.
		try {
			if (mdfop == null) {
				return null;
			}
			IMDFModelAccess jdbc = mdfop.getDB();
			if (jdbc == null) {
				return null;
			}
			return jdbc.getContext();
		}
		catch (Exception ex) {
			throw new RuntimeException(Messages.getString("RefObjectUtil.Exception.getContextIDForOutermost"), ex); //$NON-NLS-1$
		}
	}

	/**
	 * @return the IModelContext for the context with id <code>contextID</code>
	 * @throws RuntimeException
	 *             if no outermost package is found for the id
	 */
	public static IModelContext getContext(String contextID) {
		// Unlike the other lookups, an unknown context id throws instead of returning null.
		MDFOutermostPackage repository = MDFActivator.getDefault().getOutermostPackageByService(contextID);
		if (repository == null) {
			throw new RuntimeException(String.format("No outermostPackage found for contextID: %s", contextID));
		}
		// This can still return null when the repository found has no database.
		return getContextForOutermost(repository);
	}

	/**
	 * Throws NullPointerException when getContext returns null, for example while the owner
	 * package is still loading.
	 */
	public static String getContextIdForRefObject(RefObject refObject) {
		return getContext(refObject).getId();
	}

	public static IModelContext getContext(RefObject refObject) {
		try {

			MDFOutermostPackage repository = MDFObjectUtil.getRepository(refObject);
			if (repository == null) {
				// can happen if the owner package of refObject is still being loaded
				return null;
			}

			IMDFModelAccess jdbc = repository.getDB();
			if (jdbc == null) {
				return null;
			}
			return jdbc.getContext();
		}
		catch (Exception ex) {
			throw new RuntimeException(Messages.getString("RefObjectUtil.Exception.getContextID", refObject), ex);
		}
	}

	/**
	 * For a NamedModelContext this returns its name rather than its id; any other context returns
	 * its id, and no context returns null.
	 */
	public static String getOriginalContextId(RefObject refObject) {
		IModelContext context = getContext(refObject);
		if (context != null) {
			if (context instanceof NamedModelContext) {
				return ((NamedModelContext) context).getName();
			} else {
				return context.getId();
			}
		}
		return null;
	}

}
