/*
 * Tests how the server reads a usage file together with enrolled licenses and authorizations.
 * start writes timestamped usage lines to a temporary file, starts a server on it, enrolls a
 * concurrent MODELER license and a named DRAFTER license, and returns the UsageState. Each test
 * advances that state before reading its consumers. One test checks which consumers are freed or
 * kept per model, the first reason a user cannot be recycled, and when statistics open a new
 * session. The other sets authorizations through the admin handler and checks which consumers
 * remain held.
 */
package com.lanvebex.licensing.standin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.lanvebex.licensing.admin.interfaces.IRecycle;
import com.lanvebex.licensing.admin.interfaces.ISetAuthorizations;
import com.lanvebex.licensing.authorization.AuthorizationListItem;
import com.lanvebex.licensing.authorization.AuthorizationListWithFeature;
import com.lanvebex.licensing.authorization.FeatureAuthorizationListAdminView;
import com.lanvebex.licensing.authorization.OfflineRestrictionsAdminView;
import com.lanvebex.licensing.authorization.RuleType;
import com.lanvebex.licensing.authorization.TokenAdminView;
import com.lanvebex.licensing.authorization.UserNameAdminView;
import com.lanvebex.licensing.authorization.UserNameGroupAdminView;
import com.lanvebex.licensing.admin.transport.AdminMessage;
import com.lanvebex.licensing.data.CATLicenseData;
import com.lanvebex.licensing.data.ModelType;
import com.lanvebex.licensing.data.UID;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;

/** The rules the stand-in applies to its usage file: consumers, recycling locks, statistics sessions. */
public class UsageRulesTest {
	/**
	 * Assigned by start in each test, before license reads its computerId, and stopped after each
	 * test.
	 */
	private LicenseServer server;

	@After
	public void stop() {
		server.stop();
	}

	/**
	 * Each argument is "minutes rest", and the minutes before now become an ISO-8601 instant. For
	 * "60 take DRAFTER dee pc4 d.exe" the written line is the instant one hour ago followed by "
	 * take DRAFTER dee pc4 d.exe", keeping the space from substring(blank).
	 */
	private UsageState start(String... lines) throws Exception {
		Path usage = Files.createTempFile("usage", ".txt");
		StringBuilder text = new StringBuilder();
		for (String line : lines) {
			int blank = line.indexOf(' ');
			text.append(Instant.now().minusSeconds(Long.parseLong(line.substring(0, blank)) * 60)).append(line.substring(blank)).append('\n');
		}
		Files.write(usage, text.toString().getBytes(StandardCharsets.UTF_8));
		server = LicenseServer.start("-port", "0", "-name", "rules", "-usage", usage.toString(), "-cloud");
		// The licenses are built only after the server is up because each embeds
		// server.computerId. Index 0 is MODELER and 1 is DRAFTER, the order the test reads back
		// through licenses().get(0) and get(1).
		byte[][] files = { license("MODELER", "ConcurrentUser"), license("DRAFTER", "NamedUser") };
		LicenseStore.of(server).enroll(files, server.config, false, System.currentTimeMillis());
		return UsageState.of(server);
	}

	/**
	 * MODELER gets a LicenseId beginning with 0 and any other feature one beginning with 1, so the
	 * two ids differ. Each license is Floating, quantity 4, and bound to the server's computer id
	 * as 16 uppercase hex digits. It ends with the BLOCK 2.1 marker the parser requires by
	 * default.
	 */
	private byte[] license(String feature, String model) {
		return ("LicenseId=" + (feature.equals("MODELER") ? "0" : "1") + "F3C6A52-7D1B-4E8A-9C2B-5A1D3E4F6B70\nEditorId=5E756A80-1C80-478D-B83A-1D5913677621\n"
				+ "Feature=" + feature + "\nModel=" + model + "\nLicenseType=Floating\nQuantity=4\nComputerId="
				+ String.format("%016X", server.computerId) + "\n-----BLOCK 2.1-----\n").getBytes(StandardCharsets.ISO_8859_1);
	}

	@Test
	public void consumersLocksAndSessions() throws Exception {
		// 50000 minutes is about 34.7 days ago. The MODELER take and release leave no consumer.
		// Under NamedUser, ann's released DRAFTER license stays assigned, so ann, bo, cy and dee
		// make the 4 DRAFTER consumers, of which 2 count as in use.
		UsageState state = start("50000 take MODELER ann pc1 a.exe", "49990 release MODELER ann pc1 a.exe", // concurrent: freed
				"50000 take DRAFTER ann pc1 d.exe", "49990 release DRAFTER ann pc1 d.exe", // named: stays assigned
				"50000 offline DRAFTER bo pc2 90", "50000 take DRAFTER cy pc3 d.exe", "60 take DRAFTER dee pc4 d.exe", "50 release DRAFTER dee pc4 d.exe");
		// Statistics are on for the first advance, which gives the one session asserted further
		// down.
		server.config.setEnableLicenseStats(true);
		state.advance(server);
		CATLicenseData modeler = LicenseStore.of(server).licenses().get(0), drafter = LicenseStore.of(server).licenses().get(1);
		assertEquals(0, state.consumersOf(modeler).size());
		assertEquals(4, state.consumersOf(drafter).size());
		assertEquals(2, state.inUse(drafter));

		// ann is recyclable; bo is offline (5), cy runs a process (6), dee was assigned an hour ago (7)
		int[] reasons = new int[4];
		String[] users = { "ann", "bo", "cy", "dee" };
		for (int i = 0; i < users.length; i++) {
			// One IRecycle request is sent per user, carrying the licenses' editor id and the user
			// in Consolidation. NotRecycledReasons is empty when the user can be recycled;
			// otherwise its first code is kept. This gives 0, 5, 6, 7 for ann, bo, cy and dee.
			Request r = new Request(server, null, new AdminMessage(IRecycle.class.getName()));
			r.put("EditorId", UID.fromString("5E756A80-1C80-478D-B83A-1D5913677621"));
			r.put("Consolidation", users[i]);
			r.put("TenantId", "");
			UsageHandlers.recycle(r);
			int[] not = (int[]) r.get("NotRecycledReasons");
			reasons[i] = not.length == 0 ? 0 : not[0];
		}
		assertArrayEquals(new int[] { 0, 5, 6, 7 }, reasons);

		// statistics off for a while: the next samples open a new recording session
		StatsHandlers.Stats stats = StatsHandlers.of(server);
		assertEquals(1, stats.sessions.size());
		// Advancing with statistics off leaves a gap. After re-enabling, sampling up to an hour
		// ahead therefore opens a second session instead of extending the first.
		server.config.setEnableLicenseStats(false);
		state.advance(server);
		server.config.setEnableLicenseStats(true);
		StatsHandlers.sampleUpTo(server, state, System.currentTimeMillis() + StatsHandlers.HOUR);
		assertEquals(2, stats.sessions.size());
	}

	/**
	 * Gives the view a fresh UID and the name, and returns the same object so views can be built
	 * inline. The set handler refuses views without an id.
	 */
	private static <T extends TokenAdminView> T named(T token, String name) {
		token.setId(UID.generateUID());
		token.setName(name);
		return token;
	}

	/**
	 * Each list targets the licenses' editor id and is named feature plus rule, for example
	 * MODELERLIMIT. Lists built here therefore have distinct names whenever feature or rule
	 * differ.
	 */
	private static <T extends AuthorizationListWithFeature> T list(T list, String feature, ModelType model, RuleType rule,
			AuthorizationListItem... items) {
		list.setEditorId(UID.fromString("5E756A80-1C80-478D-B83A-1D5913677621"));
		list.setFeature(feature);
		list.setModelType(model);
		list.setRuleType(rule);
		list.setItems(items);
		return named(list, feature + rule);
	}

	@Test
	public void authorizationsLimitAllowAndOffline() throws Exception {
		UsageState state = start("60 take MODELER ann pc1 a.exe", "59 take MODELER bo pc2 a.exe", "58 take MODELER ann pc3 a.exe",
				"57 take MODELER cy pc4 a.exe", "56 offline MODELER cy pc9 10", "55 offline MODELER cy pc9 3", "54 assign DRAFTER bo T1",
				"53 assign DRAFTER ann T1");
		// the team (ann, bo) holds at most 2 MODELER licenses, offline at most 5 days; DRAFTER for ann only
		UserNameAdminView ann = named(new UserNameAdminView(), "ann"), bo = named(new UserNameAdminView(), "bo");
		UserNameGroupAdminView team = named(new UserNameGroupAdminView(), "team");
		team.setChildren(new UserNameAdminView[] { ann, bo });
		OfflineRestrictionsAdminView offline = list(new OfflineRestrictionsAdminView(), "MODELER", ModelType.ConcurrentUser, RuleType.NONE);
		offline.setMaxDuration(5);
		// set logs r.session.host, so the request needs a session. With TokenAdminViews sent,
		// "set" replaces the server's whole authorization list, and ReturnCode 0 means every check
		// passed.
		Request r = new Request(server, null, new AdminMessage(ISetAuthorizations.class.getName()));
		r.session = new Session("localhost", false);
		r.put("Operation", "set");
		r.put("TokenAdminViews", new ArrayList<>(Arrays.asList(ann, bo, team, offline,
				list(new FeatureAuthorizationListAdminView(), "MODELER", ModelType.ConcurrentUser, RuleType.LIMIT, new AuthorizationListItem(team, 2)),
				list(new FeatureAuthorizationListAdminView(), "DRAFTER", ModelType.NamedUser, RuleType.ALLOW, new AuthorizationListItem(ann)))));
		AuthorizationHandlers.set(r);
		assertEquals(0, r.get("ReturnCode"));
		state.advance(server);
		// ann and bo take three MODELER licenses as team, but LIMIT 2 keeps only ann@pc1 and
		// bo@pc2, so ann@pc3 is missing. cy is outside the team and keeps pc4, and the two offline
		// lines for pc9 leave a single cy@pc9. Of the DRAFTER assignments to T1, only ann's passes
		// ALLOW.
		List<String> held = new ArrayList<>();
		for (UsageState.Consumer c : state.consumers)
			held.add(c.internalId());
		assertEquals(Arrays.asList("ann@pc1", "bo@pc2", "cy@pc4", "cy@pc9", "T1/ann"), held);
	}
}
