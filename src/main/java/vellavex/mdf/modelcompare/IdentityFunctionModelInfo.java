/*
 * Read-only holder for one matching query, storing the given collections by reference without
 * copying.
 */
package vellavex.mdf.modelcompare;

import java.util.Collection;

import ru.jallezo.mdf.ext.MDFObject;

public class IdentityFunctionModelInfo implements IIdentityFunctionModelInfo {

	private Collection<MDFObject> model1;
	private Collection<MDFObject> model2;
	private MDFObject model1Object;

	/**
	 * IdentityMatchProvider passes the whole left object list as model1 and the right parent's
	 * contents as model2.
	 */
	public IdentityFunctionModelInfo(MDFObject model1Object, Collection<MDFObject> model1, Collection<MDFObject> model2) {
		this.model1Object = model1Object;
		this.model1 = model1;
		this.model2 = model2;
	}
	
	@Override
	public MDFObject getModel1MdfObject() {
		return model1Object;
	}

	@Override
	public Collection<MDFObject> getModel1() {
		return model1;
	}
	
	@Override
	public Collection<MDFObject> getModel2() {
		return model2;
	}	
	
}
