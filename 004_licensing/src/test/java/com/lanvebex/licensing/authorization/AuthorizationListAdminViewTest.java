/*
 * Exercises the authorization admin views in three ways. It checks the numeric code
 * checkConsistency returns for well-formed and malformed lists. It checks how deleteSubItem
 * reports that a group or list has become empty. It checks how RuleType splits into basic,
 * advanced and composite kinds. Every view gets a fresh UID and a name through named, and every
 * list also gets an editor id, because a missing editor has its own code.
 */
package com.lanvebex.licensing.authorization;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanvebex.licensing.data.UID;

import java.util.EnumSet;

import org.junit.Test;

public class AuthorizationListAdminViewTest {

	/**
	 * Returns the same object with its static type kept, so the call can wrap a constructor
	 * directly.
	 */
	private static <T extends TokenAdminView> T named(T view, String name) {
		view.setId(UID.generateUID());
		view.setName(name);
		return view;
	}

	/**
	 * Builds a list that passes the editor check, so each test case can change one property and
	 * see its code.
	 */
	private static FeatureAuthorizationListAdminView list(RuleType rule, AuthorizationListItem... items) {
		FeatureAuthorizationListAdminView list = named(new FeatureAuthorizationListAdminView(), "list");
		list.setEditorId(UID.generateUID());
		list.setRuleType(rule);
		list.setItems(items);
		return list;
	}

	private final UserNameAdminView alice = named(new UserNameAdminView(), "alice");
	private final UserNameGroupAdminView team = named(new UserNameGroupAdminView(), "team");
	private final HostNameAdminView pc = named(new HostNameAdminView(), "pc");
	private final IPRangeAdminView office = named(new IPRangeAdminView(), "office");

	@Test
	public void consistentLists() {
		// Code 0 cases: ALLOW with a user and a host; LIMIT with counts on a user and a group;
		// COMPOSITE whose items carry their own RESERVE or LIMIT rule; and NONE with no items.
		assertEquals(0, list(RuleType.ALLOW, new AuthorizationListItem(alice), new AuthorizationListItem(pc)).checkConsistency());
		assertEquals(0, list(RuleType.LIMIT, new AuthorizationListItem(alice, 2), new AuthorizationListItem(team, 5)).checkConsistency());
		assertEquals(0, list(RuleType.COMPOSITE, new AuthorizationListItem(pc, 1, RuleType.RESERVE), new AuthorizationListItem(office, 3, RuleType.LIMIT)).checkConsistency());
		assertEquals(0, list(RuleType.NONE).checkConsistency());
	}

	@Test
	public void inconsistentLists() {
		assertEquals(1, list(RuleType.DENY).checkConsistency());
		assertEquals(1, list(RuleType.NONE, new AuthorizationListItem(alice)).checkConsistency());
		FeatureAuthorizationListAdminView noEditor = list(RuleType.ALLOW, new AuthorizationListItem(alice));
		noEditor.setEditorId(null);
		assertEquals(2, noEditor.checkConsistency());
		assertEquals(3, list(RuleType.ALLOW, new AuthorizationListItem(null)).checkConsistency());
		assertEquals(4, list(RuleType.RESERVE, new AuthorizationListItem(alice, -2)).checkConsistency());
		assertEquals(5, list(RuleType.COMPOSITE, new AuthorizationListItem(alice, 1, RuleType.ALLOW)).checkConsistency());
		assertEquals(6, list(RuleType.LIMIT, new AuthorizationListItem(team, 1), new AuthorizationListItem(office, 1)).checkConsistency());
		assertEquals(7, list(RuleType.DENY, new AuthorizationListItem(pc), new AuthorizationListItem(alice), new AuthorizationListItem(pc)).checkConsistency());
	}

	@Test
	public void deleteSubItemEmptiesGroupsAndLists() {
		team.setUserNames(new UserNameAdminView[] { alice, named(new UserNameAdminView(), "bob") });
		FeatureAuthorizationListAdminView list = list(RuleType.ALLOW, new AuthorizationListItem(alice), new AuthorizationListItem(pc));
		// deleteSubItem returns true only when the removal leaves nothing. A view that is not a
		// member, such as a host in a user group, gives false.
		assertFalse(team.deleteSubItem(pc));
		assertFalse(team.deleteSubItem(alice));
		assertEquals("bob", team.getUserNames()[0].getName());
		// The remaining member is taken from the array because it was created inline.
		assertTrue(team.deleteSubItem(team.getUserNames()[0]));
		assertEquals(0, team.getUserNames().length);

		// Removing the user leaves the host, so the result is false. Removing the host then
		// empties the list and gives true.
		assertFalse(list.deleteSubItem(alice));
		assertArrayEquals(new HostNameAdminView[] { pc }, list.getHostNames());
		assertTrue(list.deleteSubItem(pc));
	}

	@Test
	public void ruleKindsAndChoiceOrder() {
		assertEquals(EnumSet.of(RuleType.ALLOW, RuleType.DENY), kinds(true, false, false));
		assertEquals(EnumSet.of(RuleType.LIMIT, RuleType.RESERVE), kinds(false, true, false));
		assertEquals(EnumSet.of(RuleType.COMPOSITE), kinds(false, false, true));
		// the console maps a choice's position to RuleType.values(): ALLOW, DENY first, NONE last
		assertEquals(RuleType.DENY, RuleType.values()[1]);
		assertEquals(RuleType.NONE, RuleType.values()[RuleType.values().length - 1]);
	}

	/**
	 * Collects each rule whose flag matches any requested kind. With all three flags false the set
	 * stays empty.
	 */
	private static EnumSet<RuleType> kinds(boolean basic, boolean advanced, boolean composite) {
		EnumSet<RuleType> set = EnumSet.noneOf(RuleType.class);
		for (RuleType rule : RuleType.values()) {
			if ((basic && rule.isBasic()) || (advanced && rule.isAdvanced()) || (composite && rule.isComposite())) {
				set.add(rule);
			}
		}
		return set;
	}
}
