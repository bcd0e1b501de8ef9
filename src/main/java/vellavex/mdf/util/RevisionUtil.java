package vellavex.mdf.util;

import vellavex.mdf.dblayer.IBranch;
import vellavex.mdf.dblayer.IModelRevisionHistory;
import vellavex.mdf.dblayer.IRevision;
import vellavex.mdf.dblayer.IVersionObjectRevisionHistory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * A util to handle revisions.
 */
public class RevisionUtil{

    /**
     * Gathers all revisions from every main line and branch and sort this
     * list in dec order using the revisionID.
     * 
     * @param rootModelRevisionHistory
     *            The model revision history were all revisions should be collected. 
     * @return Returns a List of all the revisions of the given history. The List
     *         could be empty, but will not be null.
     */
    public static List<IRevision> getAllOrderedModelRevisions(IModelRevisionHistory rootModelRevisionHistory){

        List<IRevision> allRevisions = new ArrayList<IRevision>();
        // The branches are collected only because collectRevisions needs a sink; the list is
        // discarded afterwards.
        List<IBranch> branches = new ArrayList<IBranch>();
        for (Map.Entry<String, IVersionObjectRevisionHistory> entry : rootModelRevisionHistory.getTypeuuidToObjectRevisionHistory()
            .entrySet()){
            IVersionObjectRevisionHistory history = entry.getValue();
            allRevisions.addAll(history.getMainRevisions());
            Collection<IBranch> mainBranches = history.getMainBranches();
            for (IBranch branch : mainBranches){
                collectRevisions(allRevisions, branch, branches);
            }
        }
        // The comparator is reversed, so the highest revision id comes first. Equal ids keep their
        // insertion order, because Collections.sort is stable.
        Collections.sort(allRevisions, new Comparator<IRevision>(){

            public int compare(IRevision rev1, IRevision rev2){

                if (rev1.getRevisionId() < rev2.getRevisionId()){
                    return 1;
                } else if (rev1.getRevisionId() == rev2.getRevisionId()){
                    return 0;
                } else{
                    return -1;
                }
            }
        });
        return allRevisions;
    }

    /**
     * Gathers the branches from the model revision history and sort them by ID.
     * 
     * @param rootModelRevisionHistory
     *            The model revision history were all revisions should be collected. 
     * @return Returns a ascending sorted list of all Branches in the given rootModelRevisionHistory.
     *         The List could be empty, but will not be null.
     */
    public static List<IBranch> getAllOrderedModelBranches(IModelRevisionHistory rootModelRevisionHistory){

        List<IBranch> allBranches = new ArrayList<IBranch>();
        for (Map.Entry<String, IVersionObjectRevisionHistory> entry : rootModelRevisionHistory.getTypeuuidToObjectRevisionHistory()
            .entrySet()){
            IVersionObjectRevisionHistory history = entry.getValue();
            Collection<IBranch> mainBranches = history.getMainBranches();
            for (IBranch branch : mainBranches){
                collectBranches(branch, allBranches);
            }
            // Sorting happens inside the loop, once per history. The result is the same as a
            // single sort after the loop, only repeated.
            Collections.sort(allBranches, new Comparator<IBranch>(){

                public int compare(IBranch branch1, IBranch branch2){

                    // The order is ascending by branch id, which is the opposite of the revision
                    // ordering above.
                    if (branch1.getBranchId() > branch2.getBranchId()){
                        return 1;
                    } else if (branch1.getBranchId() == branch2.getBranchId()){
                        return 0;
                    } else{
                        return -1;
                    }
                }
            });
        }
        return allBranches;
    }

    /**
     * Method to collect allRevisions and allBranches. The collection is done
     * recursive to collect revisions from all branches and subbranches
     * transitive.
     * 
     * @param allRevisions
     *            All Revisions will be added to this Collection.
     * @param parentBranch
     *            The Branch to read from (all subbranches will be read too).
     * @param allBranches
     *            All Branches will be added to this Collection.
     */
    private static void collectRevisions(Collection<IRevision> allRevisions, IBranch parentBranch,
        Collection<IBranch> allBranches){

        // The recursion has no cycle guard, so the branch tree must be acyclic or this never
        // terminates.
        allRevisions.addAll(parentBranch.getBelongingRevisions());
        allBranches.add(parentBranch);
        Collection<IBranch> belongingBranches = parentBranch.getChildrenBranches();
        for (IBranch branch : belongingBranches){
            collectRevisions(allRevisions, branch, allBranches);
        }
    }

    /**
     * Method to collect allBranches. The collection is done recursive to
     * collect all branches and subbranches transitive.
     * 
     * @param parentBranch
     *            The Branch to read from (all subbranches will be read too).
     * @param allBranches
     *            All Branches will be added to this Collection.
     */
    private static void collectBranches(IBranch parentBranch, Collection<IBranch> allBranches){

        // Duplicates are not removed. A branch reachable from two histories is added twice.
        allBranches.add(parentBranch);
        Collection<IBranch> belongingBranches = parentBranch.getChildrenBranches();
        for (IBranch branch : belongingBranches){
            collectBranches(branch, allBranches);
        }
    }
}
