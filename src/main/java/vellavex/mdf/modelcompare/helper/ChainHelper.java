package vellavex.mdf.modelcompare.helper;

import vellavex.mdf.modelcompare.IIdentityFunction;
import vellavex.mdf.modelcompare.module.IIdentityFunctionBlock;

import java.util.List;

/**
 * Links the members of a chain of responsibility in list order: each member gets the following
 * one as its next; the next of the last member is left unset.
 */
public class ChainHelper {

	public static void connectChainIF(List<IIdentityFunction> members) {
		// With fewer than two members nothing is linked. The last member's next is not touched, so
		// an old link stays.
		for (int i = 0; i < members.size() - 1; i++) {
			members.get(i).setNext(members.get(i + 1));
		}
	}

	public static void connectChainIFB(List<IIdentityFunctionBlock> members) {
		// With fewer than two members nothing is linked. The last member's next is not touched, so
		// an old link stays.
		for (int i = 0; i < members.size() - 1; i++) {
			members.get(i).setNext(members.get(i + 1));
		}
	}
}
