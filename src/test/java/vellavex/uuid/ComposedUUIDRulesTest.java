/*
 * Composes UUID texts from their parts and parses them back, then checks what the comparison
 * helpers in UUIDCompareUtil read from those texts. With a null context, revision and branch and a
 * sequence of -1, the result is the object UUID alone.
 */
package vellavex.uuid;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import vellavex.mdf.util.UUIDCompareUtil;

/**
 * The text form of composed UUIDs: compose and parse are inverse, and the comparisons read the
 * parts out of it.
 */
class ComposedUUIDRulesTest {

	@Test
	void composeAndParseAreInverseAndTheComparisonsReadTheParts() {
		// The parts are context, root flag, object, revision "r3", branch and local reuse sequence
		// 5. A revision with an "r" prefix parses to the relative revision 3.
		String text = ComposedUUIDParser.composeUUID("ctx-1", true, "obj-2", "r3", "br-4", 5);
		ComposedUUID parsed = ComposedUUIDParser.parseComposedUUID(text);
		assertEquals("ctx-1", parsed.getContextUUID());
		assertTrue(parsed.isRoot());
		assertEquals("obj-2", parsed.getObjectUUID());
		assertEquals(Long.valueOf(3), parsed.getRelativeRevision());
		assertEquals("br-4", parsed.getBranchUUID());
		assertEquals(5, parsed.getLocalReuseSequence());
		assertEquals(text, parsed.toString());
		assertEquals("!obj-2@r3#br-4", ComposedUUIDParser.extractVersionID(text));
		// The two extracts show the layout: "$" ends the context, "!" marks root, "@" starts the
		// revision and "#" the branch.
		assertEquals("ctx-1$!obj-2", ComposedUUIDParser.extractVersionLessUUIDWithoutLRS(text));

		String plain = ComposedUUIDParser.composeUUID(null, false, "obj-2", null, null, -1);
		assertEquals("obj-2", plain);
		// -1 means no local reuse sequence is set.
		assertEquals(-1, ComposedUUIDParser.extractLocalReuseSequence(plain));
		assertFalse(ComposedUUIDUtil.isLRSSet(plain));

		String rev4 = ComposedUUIDParser.composeUUID("ctx-1", false, "obj-2", "4", "br-4", -1);
		String rev5 = ComposedUUIDParser.composeUUID("ctx-1", false, "obj-2", "5", "br-4", -1);
		String base = ComposedUUIDParser.composeUUID("ctx-1", false, "obj-2", "0", "br-9", -1);
		String relative = ComposedUUIDParser.composeUUID("ctx-1", false, "obj-2", "r1", "br-4", -1);
		String otherContext = ComposedUUIDParser.composeUUID("ctx-9", false, "obj-2", "5", "br-4", -1);
		// isCheckout holds when the second revision is higher, when it is base "0" on another
		// branch, or when it is relative, all within one context.
		assertTrue(UUIDCompareUtil.isCheckout(rev4, rev5));
		assertTrue(UUIDCompareUtil.isCheckout(rev4, base));
		assertTrue(UUIDCompareUtil.isCheckout(rev4, relative));
		assertFalse(UUIDCompareUtil.isCheckout(rev5, rev4));
		// It fails when the revision goes down or the context differs.
		assertFalse(UUIDCompareUtil.isCheckout(rev4, otherContext));
		// The base text has branch br-9 instead of br-4, so the branch counts as changed.
		assertTrue(UUIDCompareUtil.isBranchChanged(rev4, base));
		assertFalse(UUIDCompareUtil.isBranchChanged(rev4, rev5));
		assertTrue(UUIDCompareUtil.isRevisionChanged(rev4, rev5));
		assertTrue(UUIDCompareUtil.isReusageContainerChanged(rev5, otherContext));
	}
}
