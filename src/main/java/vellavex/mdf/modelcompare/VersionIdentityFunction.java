/*
 * Version-based identity function whose chain compares UUIDs: object, then branch, then revision,
 * then local reuse sequence. The factory places it ahead of the name-based function, so a null
 * result from these blocks lets the name chain decide.
 */
package vellavex.mdf.modelcompare;

import vellavex.mdf.modelcompare.helper.ICompareEnvironment;
import vellavex.mdf.modelcompare.module.IIdentityFunctionBlock;
import vellavex.mdf.modelcompare.module.versionidentity.BranchUUIDBlock;
import vellavex.mdf.modelcompare.module.versionidentity.LocalReuseSequenceUUIDBlock;
import vellavex.mdf.modelcompare.module.versionidentity.ObjectUUIDBlock;
import vellavex.mdf.modelcompare.module.versionidentity.RevisionUUIDBlock;

import java.util.ArrayList;
import java.util.List;

public class VersionIdentityFunction extends AbstractIdentityFunction {

	public VersionIdentityFunction(ICompareEnvironment compareEnvironment) {
		super(compareEnvironment);
	}
	
	@Override
	protected List<IIdentityFunctionBlock> getMembers(ICompareEnvironment compareEnvironment, IIdentityFunctionModelInfo modelInfo) {
		
		IIdentityFunctionBlock oui = new ObjectUUIDBlock(compareEnvironment);
		IIdentityFunctionBlock bui = new BranchUUIDBlock(compareEnvironment);
		IIdentityFunctionBlock rui = new RevisionUUIDBlock(compareEnvironment);
		IIdentityFunctionBlock rsui = new LocalReuseSequenceUUIDBlock(compareEnvironment);		
				
		// A new list and new blocks are built on each calculate call, so no block state carries
		// over between queries.
		List<IIdentityFunctionBlock> members = new ArrayList<IIdentityFunctionBlock>();
		members.add(oui);
		members.add(bui);
		members.add(rui);
		members.add(rsui);
		
		return members;
	}	
	
}
