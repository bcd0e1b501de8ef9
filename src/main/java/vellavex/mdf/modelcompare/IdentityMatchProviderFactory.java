/*
 * Builds IdentityMatchProvider instances around a chain of identity functions: a version-based
 * function first, then a name-based one, and either can be left out. When the environment offers a
 * meta-class attribute provider that returns info for the given object, a parametrized function
 * built from that info fills the name-based slot instead. Every public entry point ends in
 * createChainForObject.
 */
package vellavex.mdf.modelcompare;

import vellavex.mdf.modelcompare.helper.ChainHelper;
import vellavex.mdf.modelcompare.helper.CompareEnvironment;
import vellavex.mdf.modelcompare.helper.ICompareEnvironment;
import vellavex.mdf.modelcompare.helper.IMetaClassAttributeInfo;
import vellavex.mdf.modelcompare.helper.ModelCompareUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import ru.jallezo.mdf.ext.MDFObject;

public class IdentityMatchProviderFactory {

	public static IdentityMatchProvider buildIdentityMatchProvider(MDFObject mdfObjectRoot1, MDFObject mdfObjectRoot2) {
		ICompareEnvironment ce = new CompareEnvironment();
		// Roots of different meta-classes, as judged by ModelCompareUtil.isEqualMetaClass, switch
		// off meta-class comparison, so the name blocks can still pair them.
		if (!ModelCompareUtil.isEqualMetaClass(mdfObjectRoot1, mdfObjectRoot2)) {
			ce.setIgnoreMetaClass(true);
		}
		return buildIdentityMatchProvider(ce);
	}
	
	public static IdentityMatchProvider buildIdentityMatchProvider(ICompareEnvironment compareEnvironment) {
		return buildIdentityMatchProvider(compareEnvironment, null);		
	}
	
	public static IdentityMatchProvider buildIdentityMatchProvider(ICompareEnvironment compareEnvironment, MDFObject mdfObject) {
		IIdentityFunction identityFunction = createFullChain(compareEnvironment, mdfObject);
		return new IdentityMatchProvider(identityFunction);
	}
	
	public static IdentityMatchProvider buildDefaultIdentityMatchProvider() {
		// Meta-class comparison stays on, and no attribute provider, object or properties are
		// given.
		return buildDefaultIdentityMatchProvider( true, null, null, null);
	}
	
	public static IdentityMatchProvider buildDefaultIdentityMatchProvider(boolean compareMetaClass, IMetaClassAttributeInfoProvider mcaiProvider, MDFObject mdfObject, Map<String, String> properties) {
		ICompareEnvironment compareEnvironment = new CompareEnvironment(mcaiProvider, properties);
		if (!compareMetaClass) {
			compareEnvironment.setIgnoreMetaClass(true);
		}
		IIdentityFunction identityFunction = createFullChain(compareEnvironment, mdfObject);
		return new IdentityMatchProvider(identityFunction);
	}
	
	public static IdentityMatchProvider getIdentityMatchProvider(ICompareEnvironment compareEnvironment) {
		// Builds the same chain as buildIdentityMatchProvider(compareEnvironment), since both
		// reach createChainForObject with a null object and both flags set.
		IIdentityFunction identityFunction = createFullChain(compareEnvironment);
		return new IdentityMatchProvider(identityFunction);
	}
	
	public static IdentityMatchProvider getIdentityMatchProviderJustVersion() {
		IIdentityFunction identityFunction = createChainFlags(new CompareEnvironment(), true, false);
		return new IdentityMatchProvider(identityFunction);
	}
		
	public static IdentityMatchProvider getIdentityMatchProviderJustName() {
		IIdentityFunction identityFunction = createChainFlags(new CompareEnvironment(), false, true);
		return new IdentityMatchProvider(identityFunction);		
	}
	
	public static IIdentityFunction createFullChain(ICompareEnvironment compareEnvironment) {
		return createChainFlags(compareEnvironment, true, true);
	}
	
	public static IIdentityFunction createFullChain(ICompareEnvironment compareEnvironment, MDFObject mdfObject) {
		return createChainForObject( compareEnvironment,  mdfObject, true, true);
	}
	
	private static IIdentityFunction createChainFlags(ICompareEnvironment compareEnvironment, boolean addVersion, boolean addName) {
		return createChainForObject(compareEnvironment, null, addVersion, addName);
	}
	
	private static IIdentityFunction createChainForObject( ICompareEnvironment compareEnvironment,  MDFObject mdfObject, boolean addVersion, boolean addName) {
		
		AbstractIdentityFunction nameIdentityFunction = null;

		IMetaClassAttributeInfoProvider mcaiProvider = compareEnvironment.getMetaClassAttributeProvider();
		List<IIdentityFunction> members = new ArrayList<IIdentityFunction>();
		
		IIdentityFunction versionIdentityFunction = new VersionIdentityFunction(compareEnvironment);
		// Both functions are built up front, and only the ones enabled by the flags enter the
		// chain.
		nameIdentityFunction = new NameIdentityFunction(compareEnvironment);

		if (mcaiProvider!=null) {
			// mdfObject is null on most paths, so the provider receives null unless a caller
			// passes an object.
			IMetaClassAttributeInfo mcai = mcaiProvider.getMetaClassAttributeInfo(mdfObject);
			if (mcai!=null) {
				nameIdentityFunction = new ParametrizedIdentityFunction(compareEnvironment, mcai, mcaiProvider);
			}
		}
		
		if (addVersion)
			members.add(versionIdentityFunction);		
		
		if (addName)
			members.add(nameIdentityFunction);
		
		// Every caller sets at least one flag, so the list holds at least one function for get(0)
		// below. The version function, when present, comes first and so is tried first.
		ChainHelper.connectChainIF(members);
		
		return members.get(0);
	}	
	
}
