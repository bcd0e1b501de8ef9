/*
 * Alternative name-based chain that starts with a combined name and meta-class block and puts the
 * composite role block last instead of first.
 */
package vellavex.mdf.modelcompare;

import vellavex.mdf.modelcompare.helper.ICompareEnvironment;
import vellavex.mdf.modelcompare.module.IIdentityFunctionBlock;
import vellavex.mdf.modelcompare.module.nameidentity.AliasNameBlock;
import vellavex.mdf.modelcompare.module.nameidentity.CompositeRoleNameBlock;
import vellavex.mdf.modelcompare.module.nameidentity.NameMetaClassNameBlock;
import vellavex.mdf.modelcompare.module.nameidentity.OrderInCompositeRoleNameBlock;
import vellavex.mdf.modelcompare.module.nameidentity.RelationCardinalityNameBlock;

import java.util.ArrayList;
import java.util.List;

public class NamePatternIdentityFunction extends AbstractIdentityFunction {

	public NamePatternIdentityFunction(ICompareEnvironment compareEnvironment) {
		super(compareEnvironment);
	}

	@Override
	protected List<IIdentityFunctionBlock> getMembers(ICompareEnvironment compareEnvironment, IIdentityFunctionModelInfo modelInfo) {
		
		List<IIdentityFunctionBlock> members = new ArrayList<IIdentityFunctionBlock>();

		IIdentityFunctionBlock nmcnb = new NameMetaClassNameBlock(compareEnvironment);
		IIdentityFunctionBlock rcnb = new RelationCardinalityNameBlock(compareEnvironment);
		IIdentityFunctionBlock anb = new AliasNameBlock(compareEnvironment);
		IIdentityFunctionBlock orb = new OrderInCompositeRoleNameBlock(compareEnvironment);
		IIdentityFunctionBlock crb = new CompositeRoleNameBlock(compareEnvironment);
		
		// nmcnb is first, so AbstractIdentityFunction hands the model info to it before any other
		// block.
		members.add(nmcnb);
		members.add(rcnb);
		// Without context comparison the alias block is dropped, leaving four blocks.
		if (!compareEnvironment.isIgnoreContext())
			members.add(anb);									
		members.add(orb);		
		// Composite role comes last here, unlike NameIdentityFunction, where it leads when
		// meta-class is not ignored.
		members.add(crb);
		
		return members;
		
	}
	
}
