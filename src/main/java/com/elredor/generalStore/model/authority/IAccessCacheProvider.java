package com.elredor.generalStore.model.authority;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.impl.MDFBaseObjectImpl;

/**
 * Interface to provide an AccessCache. This interface defines the basic means to cache any access information such as
 * read or write access, attribute initialization finished, or rights management initialization finished.
 */
public interface IAccessCacheProvider {

	/**
	 * Set read access for an object.
	 *
	 * @param object
	 *            the object for which read access shall be set
	 * @param hasReadAccess
	 *            the read access
	 */
	void setReadAccess(MDFBaseObjectImpl object, boolean hasReadAccess);

	/**
	 * Check the read access for an object.
	 *
	 * @param object
	 *            the object for which it shall be checked whether it is read accessible
	 */
	boolean hasReadAccess(MDFBaseObjectImpl object);

	/**
	 * Set write access for an object.
	 *
	 * @param object
	 *            the object for which write access shall be set
	 * @param hasWriteAccess
	 *            the write access
	 */
	void setWriteAccess(MDFBaseObjectImpl object, boolean hasWriteAccess);

	/**
	 * Check the write access for an object.
	 *
	 * @param object
	 *            the object for which it shall be checked if it is write accessible
	 */
	boolean hasWriteAccess(MDFBaseObjectImpl object);

	/**
	 * Sets the "rights management initialization finished" property of an object.
	 *
	 * @param object
	 *            the object for which the rights initialization state shall be set
	 * @param state
	 *            rights initialization state to set for this object
	 */
	void setRightsManagementInitialized(MDFBaseObjectImpl object, boolean state);

	/**
	 * Check whether the rights management initialization has finished on an object.
	 *
	 * @param object
	 *            the object for which it shall be checked whether the rights management initialization has finished
	 */
	boolean isRightsManagementInitialized(MDFBaseObjectImpl object);

	/**
	 * Set read access for object and attribute. <B>Note:</B> This method shall be used for cache clearing only.
	 *
	 * @param object
	 *            the MDFBaseObject for which read access shall be set
	 * @param hasReadAccess
	 *            the read access
	 * @param attributeName
	 *            the name of the attribute on which the read access has to be set
	 */
	void setReadAccess(MDFBaseObjectImpl object, boolean hasReadAccess, String attributeName);

	/**
	 * Check for read access of an attribute within an object.
	 *
	 * @param object
	 *            the object for which it shall be checked if it is read accessible on the attribute specified as second
	 *            parameter
	 */
	boolean hasReadAccess(MDFBaseObjectImpl object, String attributeName);

	/**
	 * Set write access for an attribute within an object.
	 *
	 * @param object
	 *            the object for which write access shall be set
	 * @param hasWriteAccess
	 *            the write access
	 * @param attributeName
	 *            the name of the attribute on which the write access has to be set
	 */
	void setWriteAccess(MDFBaseObjectImpl object, boolean hasWriteAccess, String attributeName);

	/**
	 * Check the write access for an object.
	 *
	 * @param object
	 *            the object for which it shall be checked whether it is write accessible
	 * @param attributeName
	 *            the name of the attribute to check for write access
	 */
	boolean hasWriteAccess(MDFBaseObjectImpl object, String attributeName);

	/**
	 * Set explicit write access for an object. This is either for write access with with explicit allowed latest
	 * revision or write access on all revisions. Because of that there is no explicit denied latest revision
	 * <B>Note:</B> This method shall be used for cache clearing only.
	 *
	 * @param object
	 *            the MDFBaseObject for which explicit write access shall be set
	 * @param hasExplicitWriteAccess
	 *            the explicit write access
	 * @param attributeName
	 *            name of the attribute
	 */
	void setExplicitWriteAccess(final MDFBaseObjectImpl object, final boolean hasExplicitWriteAccess, String attributeName);

	/**
	 * Check whether write access has been explicitly set on this object.
	 *
	 * @param object
	 *            the object for which it shall be checked whether it is write accessible
	 * @param attributeName
	 *            name of the attribute
	 */
	boolean hasExplicitWriteAccess(MDFBaseObjectImpl object, String attributeName);

	/**
	 * Sets the "rights management initialization finished" property of an object for a certain attribute.
	 *
	 * @param object
	 *            the object for which the rights initialization state shall be set
	 * @param state
	 *            rights initialization state to set for this object for a certain attribute
	 * @param attributeName
	 *            name of the attribute
	 */
	void setAttributeInitialized(MDFBaseObjectImpl object, String attributeName, boolean state);

	/**
	 * Check whether the rights management initialization has finished on an object.
	 *
	 * @param object
	 *            the object for which it shall be checked whether the rights management initialization has finished
	 * @param attributeName
	 *            name of the attribute
	 */
	boolean isAttributeInitialized(MDFBaseObjectImpl object, String attributeName);

	/**
	 * This method can be used to reset any attributes from an object.
	 *
	 * @param object
	 *            MDFBaseObject to clear the rights cache for
	 */
	void clearInitializedAttributes(MDFBaseObjectImpl object);

	/**
	 * Set write access for an attribute, if one or more objects are locked.
	 *
	 * @param object
	 *            object to set write access information on
	 * @param write
	 *            to use if not locked
	 * @param attributeName
	 *            name of attribute
	 */
	void setWriteAccessIfNotLocked(MDFBaseObjectImpl object, boolean write, String attributeName);

	/**
	 * Has write access, if it is not locked.
	 *
	 * @param baseObject
	 *            object to set write access information on
	 * @param attributeName
	 *            name of attribute
	 * @return true if write access is set and not locked, false in the other case
	 */
	boolean hasWriteAccessIfNotLocked(MDFBaseObjectImpl baseObject, String attributeName);

	/**
	 * Set write access is temporarily not availiable.
	 *
	 * @param baseObject
	 *            object to set write access information on
	 * @param b
	 *            temporarily not writable access?
	 * @param name
	 *            of attribute
	 */
	void setTemporarilyNotWriteable(MDFBaseObjectImpl baseObject, boolean b, String name);

	/**
	 * Reset temporarily not writable attribute list. Clear old values.
	 */
	void resetTemporarilyNotWriteableAttributes();

	/**
	 * Is the attribute temporarily not writeable?
	 *
	 * @param baseObject
	 *            object to ask for datainformation
	 * @param name
	 *            of the atribute
	 * @return is not writable, if this attribute of this object is marked for temporarily not writable datastorage
	 */
	boolean isTemporarilyNotWriteable(MDFBaseObjectImpl baseObject, String name);

	/**
	 * Clear the cache.
	 */
	void clearAuthorityCaches();


	/**
	 * This method shall be called when the model is about to be decomposed. The cache shall drop all references to model elements that shall be deleted when the model unloads.
	 */
	void detachModelReferences();

	/**
	 * Writes cache to an OutputStream.
	 *
	 * @param out
	 *            the OutputStream to write to
	 * @throws IOException
	 *             if an IOException occurs
	 */
	void write(OutputStream out) throws IOException;

	/**
	 * Reads cache from an InputStream and loads it into the cache. This method does not clear the cache
	 *
	 * @param in
	 *            InputStream to read cache from
	 * @param outermostPackage
	 *            The MDFOutermostPackage shall be passed to deserialize elements contained in the cache.
	 * @throws IOException
	 *             if an IOException occurs
	 */
	void read(InputStream in, MDFOutermostPackage outermostPackage) throws IOException;

	/**
	 * Implementation of IAccessCacheProvider that allows every method invocation and stores no information about access
	 * rights in a cache.
	 */
	class AllowAllAccessCacheProvider implements IAccessCacheProvider {
		/**
		 * Every setter here is a no-op, so nothing written through this provider is ever read
		 * back.
		 */
		@Override
		public void setReadAccess(MDFBaseObjectImpl object, boolean hasReadAccess) {
			// Just do nothing!
		}

		/**
		 * Read access is granted for every object, including null, since the argument is never
		 * examined.
		 */
		@Override
		public boolean hasReadAccess(MDFBaseObjectImpl object) {
			return true;
		}

		@Override
		public void setWriteAccess(MDFBaseObjectImpl object, boolean hasWriteAccess) {
			// Just do nothing!
		}

		@Override
		public boolean hasWriteAccess(MDFBaseObjectImpl object) {
			return true;
		}

		@Override
		public void setRightsManagementInitialized(MDFBaseObjectImpl object, boolean state) {
			// Just do nothing!
		}

		/**
		 * This is the only check that depends on outside state: the JVM system property
		 * "isFakeRightsManagementInitializationDisabled" is read on every call.
		 */
		@Override
		public boolean isRightsManagementInitialized(MDFBaseObjectImpl object) {
			// Boolean.getBoolean yields true only when the property is set and equals "true"
			// ignoring case; unset or any other value counts as false, so initialisation is
			// reported as finished.
			boolean isFakeRightsManagementInitializationDisabled = Boolean.getBoolean(
					"isFakeRightsManagementInitializationDisabled");
			return !isFakeRightsManagementInitializationDisabled;
		}

		@Override
		public void setReadAccess(MDFBaseObjectImpl object, boolean hasReadAccess, String attributeName) {
			// Just do nothing!
		}

		@Override
		public boolean hasReadAccess(MDFBaseObjectImpl object, String attributeName) {
			return true;
		}

		@Override
		public void setWriteAccess(MDFBaseObjectImpl object, boolean hasWriteAccess, String attributeName) {
			// Just do nothing!
		}

		@Override
		public boolean hasWriteAccess(MDFBaseObjectImpl object, String attributeName) {
			return true;
		}

		/**
		 * The parameter name differs from the interface, but only the types matter for the
		 * override.
		 */
		@Override
		public void setExplicitWriteAccess(MDFBaseObjectImpl object, boolean hasExplicitWriteLatest, String attributeName) {
			// Just do nothing!
		}

		/**
		 * Explicit write access is reported as granted for every attribute, in line with the
		 * allow-all intent.
		 */
		@Override
		public boolean hasExplicitWriteAccess(MDFBaseObjectImpl object, String attributeName) {
			return true;
		}

		@Override
		public void setAttributeInitialized(MDFBaseObjectImpl object, String attributeName, boolean state) {
			// Just do nothing!
		}

		@Override
		public boolean isAttributeInitialized(MDFBaseObjectImpl object, String attributeName) {
			return true;
		}

		@Override
		public void setWriteAccessIfNotLocked(MDFBaseObjectImpl object, boolean write, String attributeName) {
			// Just do nothing!
		}

		/**
		 * Unlike the other access checks this returns false, so callers that rely on
		 * write-if-not-locked never get it from this provider even though plain write access is
		 * true.
		 */
		@Override
		public boolean hasWriteAccessIfNotLocked(MDFBaseObjectImpl object, String attributeName) {
			return false;
		}

		@Override
		public void clearInitializedAttributes(MDFBaseObjectImpl object) {
			// Just do nothing!
		}

		@Override
		public void clearAuthorityCaches() {
			// Just do nothing!
		}

		@Override
		public void detachModelReferences() {
			// Just do nothing!
		}

		@Override
		public void setTemporarilyNotWriteable(MDFBaseObjectImpl baseObject, boolean b, String name) {
			// Just do nothing!
		}

		@Override
		public void resetTemporarilyNotWriteableAttributes() {
			// Just do nothing!
		}

		/**
		 * Nothing is ever marked temporarily not writeable, matching the no-op setter.
		 */
		@Override
		public boolean isTemporarilyNotWriteable(MDFBaseObjectImpl baseObject, String name) {
			return false;
		}

		/**
		 * Writes nothing, so a stream produced here is empty; read likewise consumes nothing and
		 * leaves the stream position unchanged.
		 */
		@Override
		public void write(OutputStream out) throws IOException {
			// Just do nothing!
		}

		@Override
		public void read(InputStream in, MDFOutermostPackage outermostPackage) throws IOException {
			// Just do nothing!
		}
	}

}
