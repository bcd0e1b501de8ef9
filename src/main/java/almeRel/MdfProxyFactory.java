/*
 * Builds dynamic proxies that act as MDFObject instances, each backed by a ProxyConnector handler
 * that answers calls by method name. A shared MOF class with one boolean attribute, isSelected, is
 * built once when the class loads, and metaclass proxies report it. createConnector makes the
 * handler, wraps it in a proxy and then hands the proxy back to the handler, so the handler's
 * events name the proxy as their source. Writing isSelected fires a feature event and then adds
 * the target to, or removes it from, the source's reference. Calls no branch matches are logged
 * and answered with the return type's default.
 */
package almeRel;

import vellavex.log.Log;
import vellavex.mdf.util.ComposedUUIDParserMDF;
import vellavex.mdf.util.UUIDFactory;
import vellavex.uuid.ComposedUUID;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Collections;

import javax.jmi.model.Attribute;
import javax.jmi.model.AttributeKindEnum;
import javax.jmi.model.ModelElement;
import javax.jmi.model.MofClass;
import javax.jmi.model.MofPackage;
import javax.jmi.model.MultiplicityType;
import javax.jmi.model.PrimitiveType;
import javax.jmi.model.ScopeKindEnum;
import javax.jmi.model.VisibilityKindEnum;
import javax.jmi.reflect.RefObject;
import javax.jmi.reflect.RefPackage;

import ru.jallezo.mdf.ext.MDFClass;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.ext.event.MDFFeatureEvent;
import ru.jallezo.mdf.ext.event.MDFFeatureListener;
import ru.jallezo.mdf.impl.MDFFeaturedImpl;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;
import ru.jallezo.mdf.mof.impl.model.MOFModelPackageImpl;

/**
 * Factory to create proxy implementations of {@link MDFObject} that connect a
 * source element with a target element via a reference. The proxy exposes a
 * single boolean attribute <code>isSelected</code>; setting it adds or removes
 * the target from the source's reference.
 */
public class MdfProxyFactory {
    
    
    /**
     * Used both as the name of the built metaclass and as the qualified type the metaclass proxy
     * reports.
     */
    private static final String proxyClassName = "ProxyClass";
	/**
	 * The only feature name the connector accepts; value and attribute queries for any other name
	 * throw IllegalArgumentException.
	 */
	private static final String IS_SELECTED = "isSelected";
	
	/**
	 * Implemented by every proxy so that equals can reach the handler behind another proxy.
	 */
	interface ThisProvider {
		Object getThis();
	}
	
	/**
	 * Handler behind one connector proxy; the inherited MDFFeaturedImpl supplies the listener list
	 * and fireEvent. Proxy calls reach invoke, not the null-returning overrides below.
	 */
	static final class ProxyConnector extends MDFFeaturedImpl implements InvocationHandler {
		private final MDFObject _source;
		private final String referenceName;
		private final MDFObject owner;
		private final MDFObject target;
		private MDFObject proxy;
		/**
		 * Starts true, matching the attribute's initial value "true" set in buildMetaClass.
		 */
		private boolean selected = true;
		private String _xmiid;
		private String _uuid;

		
		/**
		 * Internal constructor, use {@link #createConnector(MDFObject, MDFObject, String, MDFObject)} instead.
		 * @param source
		 * @param referenceName
		 * @param owner
		 * @param target
		 */
		private ProxyConnector(final MDFObject source, final String referenceName, final MDFObject owner, final MDFObject target) {
			// The owner's outermost package must be an MDFOutermostPackageImpl, or this cast
			// throws ClassCastException.
			super((MDFOutermostPackageImpl) owner.mdfGetOutermostPackage());
			_source = source;
			this.referenceName = referenceName;
			this.owner = owner;
			this.target = target;
			// Both identifiers are made once and stay fixed for the connector's life. The UUID
			// starts from the owner's parsed composed UUID, marked non-root, with a fresh object
			// UUID.
			_xmiid = this.owner.mdfGetOutermostPackage().generateXmiId();
			final ComposedUUID uuid = ComposedUUIDParserMDF.parseComposedUUID(this.owner);
			uuid.setRoot(false);
			uuid.setObjectUUID(UUIDFactory.createUUID());
			_uuid = uuid.toString();
		}
		
		@Override
		public Object invoke(final Object proxy, final Method method, final Object[] args) throws Throwable {
			// Dispatch uses the method name alone, so overloads of one name share a branch, and
			// each branch assumes the argument count it indexes.
			switch (method.getName()) {
			case "getThis":
				return this;
			case "equals":
				// Two proxies are equal only when they share this same handler; a null or
				// non-proxy argument fails the instanceof test and gives false.
				if(args[0] instanceof ThisProvider) {
					final Object other = ((ThisProvider) args[0]).getThis();
					return this == other;
				}
				else
					return false;
			case "hashCode":
				// Identity hash of the handler, consistent with the identity-based equals above.
				return System.identityHashCode(this);
			case "toString":
				return "Connector between " + _source +" and " + target + " via " + referenceName;
			
			case "getXMIID":
				return _xmiid;
			case "getUUID":
				return _uuid;
			
			case "mdfGetInterfaceClass":
				return MdfProxyFactory.metaClass.getClass();
			case "refMetaObject":
				return MdfProxyFactory.metaClass;
			case "mdfGetName":
			case "refGetElementName":
				return "Connector between " + _source +" and " + target + " via " + referenceName;
			case "refGetClass":
				// A new metaclass proxy is built on every call, wrapping the shared metaClass.
				return MdfProxyFactory.createMetaClassProxy(owner.mdfGetOutermostPackage(), MdfProxyFactory.metaClass);

			// Fixed status answers: never removed, locked or auto-valued, always writable, checked
			// out and new.
			case "refIsRemoved":
			case "refIsSharedLockedByOtherUser":
			case "mdfIsAutoValueFeature":
				return false;

			case "hasWriteAccess":
			case "mdfIsInScopeBoundary":
			case "mdfIsCheckedOut":
			case "mdfIsInScope":
			case "refIsCheckedoutLocally":
			case "refIsAllowedToChange":
			case "refIsNewObject":
				return true;
			case "refIsLockedByAnyUser":
				return false;
			case "isCheckedout":
				return true;

			case "mdfGetValue":
			case "refGetValue":
				// Returns the boxed current flag; any other feature name throws.
				final String attrName0 = (String) args[0];
				if(IS_SELECTED.equals(attrName0))
					return selected;
				else
					throw new IllegalArgumentException(attrName0);
			case "mdfSetValue":
			case "refSetValue":
				final String attrName1 = (String) args[0];
				if(IS_SELECTED.equals(attrName1)) {
					final boolean old = selected;
					// A null value fails on unboxing with a NullPointerException before the event
					// or the reference change.
					selected = (Boolean) args[1];
					// The event names the proxy, not this handler, as its source, so listeners see
					// the object they hold; setProxy must have run first. The event
					// fires even when the value is unchanged.
					fireEvent(new MDFFeatureEvent(this.proxy, IS_SELECTED, MDFFeatureEvent.PROPERTY_SET, old, selected));
                    // Runs after the event, so listeners are notified before the source's
                    // reference changes.
                    if(selected)
                        _source.refAddToReference(referenceName, target);
                    else
                        _source.refDereferenceRefObject(referenceName, target);
				}
				else
					throw new IllegalArgumentException(attrName1);
				// Proxy ignores the value returned for void methods; void.class only fills the
				// slot.
				return void.class;
			
			// The per-attribute queries below accept only isSelected and throw for any other name.
			case "mdfArtifactIsChangeableBecauseOfOwnership":
				final String attrName2 = (String) args[0];
				if(IS_SELECTED.equals(attrName2))
					return true;
				else
					throw new IllegalArgumentException(attrName2);
			case "mdfIsContextFreezingPointAttribute":
				final String attrName3 = (String) args[0];
				if(IS_SELECTED.equals(attrName3))
					return false;
				else
					throw new IllegalArgumentException(attrName3);
			case "mdfGetFeatureType":
				final String attrName4 = (String) args[0];
				if(IS_SELECTED.equals(attrName4))
					return Boolean.class;
				else
					throw new IllegalArgumentException(attrName4);
			case "mdfGetMarkerAttributeValue":
				return false;
				
			// Package, container and composite all come from the owner, so the proxy appears to
			// sit where the owner sits.
			case "mdfGetOutermostPackage":
				return owner.mdfGetOutermostPackage();
			case "mdfGetMDFContainer":
				return owner.mdfGetMDFContainer();
			case "mdfGetAttributeKind":
				return AttributeKindEnum.CONFIGURATION_ATTRIBUTE;
			case "mdfGetElementContents":
				return Collections.emptySet();
				
			case "refImmediateComposite":
				return owner;
			
			// These delegate to the inherited listener support, so fireEvent in the setter reaches
			// listeners added through the proxy.
			case "needEvent":
				return needEvent();
			case "addMDFFeatureListener":
				addMDFFeatureListener((MDFFeatureListener) args[0]);
				return void.class;
			case "removeMDFFeatureListener":
				removeMDFFeatureListener((MDFFeatureListener) args[0]);
				return void.class;
			case "mdfGetElementListeners":
			case "mdfGetFeatureListeners":
				// Element and feature listener queries both get the same inherited collection.
				return mdfGetElementListeners();
			
			default:
				Log.errorMessage("MDFObject: unhandled method {0} with arguments {1}", new Object[] {method.getName(), Arrays.toString(args)});
				// A null returned for a primitive return type would make the proxy throw, so
				// primitives get zero or false instead.
				return defaultValue(method.getReturnType());
			}
		}

		/**
		 * These overrides satisfy the superclass; calls on the proxy go through invoke instead.
		 */
		@Override
		public Class mdfGetInterfaceClass() {
			return null;
		}

		@Override
		public RefObject refMetaObject() {
			return null;
		}

		@Override
		public RefPackage refImmediatePackage() {
			return null;
		}

		@Override
		public RefPackage refOutermostPackage() {
			return null;
		}

		@Override
		public void refSetValue(final String featureName, final Object value) {
		}

		@Override
		public Object refGetValue(final String featureName) {
			return null;
		}

		/**
		 * Sets the proxy which is the anchor for the generated events
		 * @param proxy
		 */
		public synchronized void setProxy(final MDFObject proxy) {
			this.proxy = proxy;
		}
	}
	/**
	 * Built once during class initialization and shared by every connector and metaclass proxy.
	 */
	private static final MofClass metaClass = buildMetaClass();
	
	/**
	 * Answers only the metaclass queries listed below; every other call is logged and gets its
	 * type's default.
	 */
	private static MDFClass createMetaClassProxy(final MDFOutermostPackage outermostPackage, final MofClass metaClass) {
		return (MDFClass) Proxy.newProxyInstance(
			MdfProxyFactory.class.getClassLoader(),
			new Class[] {MDFClass.class, ThisProvider.class},
			new InvocationHandler() {
				@Override
				public Object invoke(final Object proxy, final Method method, final Object[] args) throws Throwable {
					switch (method.getName()) {
					case "refMetaObject":
						return metaClass;
					case "hasWriteAccess":
						return true;
						
					case "mdfGetOutermostPackage":
						return outermostPackage;
					case "mdfGetQualifiedType":
						return proxyClassName;
					case "mdfGetElementListeners":
						return Collections.emptyList();
					default:
						Log.errorMessage("MDFClass: unhandled method {0} with arguments {1}", new Object[] {method.getName(), Arrays.toString(args)});
						return defaultValue(method.getReturnType());
					}
				}
			}
		);
	}
	public static MDFObject createConnector(final MDFObject owner, final MDFObject source, final String referenceName, final MDFObject target) {
		// The argument order differs from the constructor's. setProxy must run before any value is
		// written, or events would carry a null source.
		final ProxyConnector connector = new ProxyConnector(source, referenceName, owner, target);
		final MDFObject result = (MDFObject) Proxy.newProxyInstance(
			MdfProxyFactory.class.getClassLoader(),
			new Class[] {MDFObject.class, ThisProvider.class},
			connector
		);
		connector.setProxy(result);
		return result;
	}
	

	@SuppressWarnings("deprecation")
	private static MofClass buildMetaClass() {
		// A standalone MOF model package used only as a factory for the metaclass elements.
		final MOFModelPackageImpl model = new MOFModelPackageImpl();

		final MofClass proxyClass = createModelElement(model, MofClass.class);
		proxyClass.setName(proxyClassName);


		// The Boolean type is placed in a PrimitiveTypes package and used as the attribute's type.
		final MofPackage primitiveTypesPackage = createModelElement(model, MofPackage.class);
		primitiveTypesPackage.setName("PrimitiveTypes");
		primitiveTypesPackage.setNsURI("PrimitiveTypes");

		final PrimitiveType booleanType = createModelElement(model, PrimitiveType.class);
		booleanType.setName("Boolean");
		booleanType.setContainer(primitiveTypesPackage);

		// The multiplicity is 0 to 1, non-ordered and non-unique, as passed.
		final MultiplicityType multiplicityType = model.createMultiplicityType(0,1, false, false);

		final Attribute attribute = createModelElement(model, Attribute.class);
		attribute.setName(IS_SELECTED);
		attribute.setScope(ScopeKindEnum.INSTANCE_LEVEL);
		attribute.setVisibility(VisibilityKindEnum.PUBLIC_VIS);
		attribute.setMultiplicity(multiplicityType);
		attribute.setChangeable(true);
		attribute.setDerived(false);
		attribute.setType(booleanType);
		// The initial value is the string "true", matching the handler's default selected state.
		attribute.setInitialValue(Boolean.TRUE.toString());
		
		// Only the class is returned; the package and Boolean type remain reachable through the
		// attribute's type.
		proxyClass.getContents().add(attribute);
		
		return proxyClass;
	}
	/**
	 * Creates an element of the requested MOF type from the model, casts it to that type and gives
	 * it a fresh UUID.
	 */
	private static <T_Result extends ModelElement> T_Result createModelElement(final MOFModelPackageImpl model, final Class<T_Result> clazz) {
		final T_Result result = clazz.cast(model.create(clazz));
		result.setUUID(UUIDFactory.createUUID());
		result.getXMIID();
		return result;
	}
	
	/**
	 * Determine the appropriate default return value of a primitive value type.
	 * @param returnType
	 * @return the default value, or <code>null</code> for non-primitive types
	 */
	private static Object defaultValue(final Class<?> returnType) {
		// Void maps to void.class, as in invoke, and every reference type maps to null.
		if(returnType == void.class)
			return void.class;
		else if(returnType == boolean.class)
			return Boolean.FALSE;
		else if(returnType == byte.class)
			return (byte) 0;
		else if(returnType == char.class)
			return (char) 0;
		else if(returnType == short.class)
			return (short) 0;
		else if(returnType == int.class)
			return (int) 0;
		else if(returnType == long.class)
			return (long) 0;
		else if(returnType == float.class)
			return (float) 0;
		else if(returnType == double.class)
			return (double) 0;
		else
			return null;
	}
}
