/*
 * Wraps the single right-hand object chosen as a match, stored as given.
 */
package vellavex.mdf.modelcompare;

import vellavex.mdf.modelcompare.helper.IIdentityFunctionMatch;

import ru.jallezo.mdf.ext.MDFObject;

public class IdentityFunctionMatch implements IIdentityFunctionMatch {

	private MDFObject match;
	
	public IdentityFunctionMatch(MDFObject match) {
		this.match = match;
	}

	@Override
	public MDFObject getMatch() {
		return match;
	}
	
}
