/*
 * Builds the name-based block chain that matches an object against its candidates by structural
 * and naming criteria. The block list is rebuilt from the environment flags on every calculate
 * call.
 */
package vellavex.mdf.modelcompare;

import vellavex.mdf.modelcompare.helper.ICompareEnvironment;
import vellavex.mdf.modelcompare.module.IIdentityFunctionBlock;
import vellavex.mdf.modelcompare.module.nameidentity.AliasNameBlock;
import vellavex.mdf.modelcompare.module.nameidentity.CompositeRoleNameBlock;
import vellavex.mdf.modelcompare.module.nameidentity.MetaClassNameBlock;
import vellavex.mdf.modelcompare.module.nameidentity.NameBlock;
import vellavex.mdf.modelcompare.module.nameidentity.OrderInCompositeRoleNameBlock;
import vellavex.mdf.modelcompare.module.nameidentity.RelationCardinalityNameBlock;

import java.util.ArrayList;
import java.util.List;

public class NameIdentityFunction extends AbstractIdentityFunction {

	public NameIdentityFunction( ICompareEnvironment compareEnvironment) {
		super(compareEnvironment);
	}
	
	@Override
	protected List<IIdentityFunctionBlock> getMembers( ICompareEnvironment compareEnvironment,
	  IIdentityFunctionModelInfo modelInfo) {
		
		List<IIdentityFunctionBlock> members = new ArrayList<IIdentityFunctionBlock>();
		
		IIdentityFunctionBlock crni = new CompositeRoleNameBlock(compareEnvironment);
		IIdentityFunctionBlock rcni = new RelationCardinalityNameBlock(compareEnvironment);
		IIdentityFunctionBlock mcni = new MetaClassNameBlock(compareEnvironment);
		IIdentityFunctionBlock nni = new NameBlock(compareEnvironment);
		IIdentityFunctionBlock ani =new AliasNameBlock(compareEnvironment); // per default
		IIdentityFunctionBlock orni = new OrderInCompositeRoleNameBlock(compareEnvironment);
		
		// With meta-class ignored, the composite role, relation cardinality and meta-class name
		// blocks are dropped, so objects of different meta-classes can still be paired by name.
		if (!isMetaClassIgnored(compareEnvironment, modelInfo)) {								
			members.add(crni);
			members.add(rcni);
			members.add(mcni);
		}
		// The remaining order is the name block, then the alias block unless context is ignored,
		// and the order-in-composite-role block last.
		members.add(nni);						
		if (!compareEnvironment.isIgnoreContext())
			members.add(ani);									
		members.add(orni);		
		
		return members;
		
	}
	
	/**
	 * Reads only the environment flag, so the model info has no influence on the result.
	 */
	private boolean isMetaClassIgnored(ICompareEnvironment compareEnvironment, IIdentityFunctionModelInfo modelInfo) {
	  return compareEnvironment.isIgnoreMetaClass();
	}
	
}
