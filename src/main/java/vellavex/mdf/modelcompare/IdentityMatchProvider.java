/*
 * Pairs each object of a left model tree with a counterpart in a right tree by running an identity
 * function chain. A child is only searched for among the contents of its left parent's right
 * counterpart. Once an object gets no counterpart, its whole subtree is recorded as unmatched. The
 * resulting map sends left objects to right objects or to null.
 */
package vellavex.mdf.modelcompare;

import vellavex.mdf.modelcompare.helper.ICompareEnvironment;
import vellavex.mdf.modelcompare.helper.IIdentityFunctionMatch;

import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import ru.jallezo.mdf.ext.MDFObject;

public class IdentityMatchProvider {

	private IIdentityFunction identityFunction;
	
	public IdentityMatchProvider(IIdentityFunction identityFunction) {
		this.identityFunction = identityFunction;
	}	
	
	public Map<MDFObject, MDFObject> getIdentityPairs(MDFObject leftRoot, MDFObject rightRoot) {
		Map<MDFObject, MDFObject> resultMap = new HashMap<MDFObject, MDFObject>();
		ICompareEnvironment compareEnvironment = identityFunction.getCompareEnvironment();

		Collection<MDFObject> left = new ArrayList<MDFObject>(1000);
		// In root-only mode just the root is examined. Seeding the map with the two roots'
		// containers makes the root's candidates the contents of the right root's container.
		if (compareEnvironment.isJustRootCompare()) {
			left.add(leftRoot);
			resultMap.put(leftRoot.refImmediateComposite(), rightRoot.refImmediateComposite());
		}
		else {
			MDFObjectUtil.getAllChildrenRecursive(leftRoot, left);
			resultMap.put(leftRoot, rightRoot);
		}
		
		for (MDFObject mdfObject : left) {
			// look if map contains the mapping already
			if (resultMap.containsKey(mdfObject))
				continue;
				
			// A missing parent entry and a parent mapped to null both yield null here, and both
			// lead to the subtree being marked unmatched.
			MDFObject parentRight = resultMap.get(mdfObject.refImmediateComposite());
			if (parentRight!=null) {
				// Only the contents of the right parent are candidates, so a match never comes
				// from under a different parent.
				Set<MDFObject> rightChildren = parentRight.mdfGetElementContents(); 
				IIdentityFunctionModelInfo modelInfo = new IdentityFunctionModelInfo(mdfObject, left, rightChildren);				
				MDFObject match = findMatch(identityFunction, modelInfo);				
				resultMap.put(mdfObject, match);				
				// if object can not be matched with element,
				// the children can not be matched either
				if (match==null)
					markChildrenUnmatched(resultMap, mdfObject);
			}
			else {
				markChildrenUnmatched(resultMap, mdfObject);
			}			
		}
		
		return resultMap;
	}
	
	public MDFObject getMatch(IIdentityFunctionModelInfo modelInfo) {
		return findMatch(identityFunction, modelInfo);
	}
	
	private static MDFObject findMatch(IIdentityFunction identityFunction, IIdentityFunctionModelInfo modelInfo) {

		Set<Object> usedUuids = new HashSet<Object>();		
		IIdentityFunctionMatch resultMatch = identityFunction.calculate(modelInfo);

		MDFObject match = null;
		if (resultMatch!=null) {
			match = resultMatch.getMatch();
		}
		
		if (match!=null) {			
			if (usedUuids.contains(match.getUUID()))
				match = null;
			else 
				usedUuids.add(match.getUUID());			
		}
		
		return match;
		
	}
	
	/**
	 * Writing null for every descendant makes the main loop skip them through its containsKey
	 * check.
	 */
	private static void markChildrenUnmatched(Map<MDFObject, MDFObject> resultMap, MDFObject mdfObject) {
		Set<MDFObject> children = new HashSet<MDFObject>();
		MDFObjectUtil.getAllChildrenRecursive(mdfObject, children);
		for (MDFObject child : children) {
			resultMap.put(child, null);
		}
	}
	
}
