/*
 * Builds a set of authorizations through the console and exports it to XML. It then deletes parts
 * of the set, tries an import of a schema-invalid file, and imports the export again. The output
 * must show the failed import changing nothing and the good import restoring every deleted item.
 */
package com.lanvebex.licensing.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanvebex.licensing.standin.LicenseServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Exports the server's authorizations to an XML file and imports them back, through the console
 * against the license-server stand-in; the file is checked against DSLSAuthorizations.xsd.
 */
public class AuthorizationXmlTest {
	private static final String EDITOR = "5E756A80-1C80-478D-B83A-1D5913677621";
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private LicenseServer server;

	@Before
	public void startServer() throws Exception {
		server = LicenseServer.start("-port", "0");
	}

	@After
	public void stopServer() {
		server.stop();
	}

	@Test
	public void exportThenImport() throws Exception {
		// Only a path here; exportAuthorizations creates the file.
		File exported = new File(folder.getRoot(), "authorizations.xml");
		// a list whose rule is not one of the schema's
		File invalid = folder.newFile("invalid.xml");
		Files.write(invalid.toPath(), ("<authorizations xmlns=\"http://www.3DS.com/DSLS\"><users><user id=\"1\">zed</user></users>"
				+ "<editor editorId=\"" + EDITOR + "\"><basicauthorizationlist ruletype=\"Maybe\"><name>z</name><user id=\"1\"/>"
				+ "</basicauthorizationlist></editor></authorizations>").getBytes(StandardCharsets.UTF_8));
		String product = " -editorId " + EDITOR + " -product CAD -modelType ConcurrentUser";

		// The order matters: export first, then deletions, the invalid import, and the confirmed
		// import of the export, so the lists at the end show what the import restored.
		ConsoleRunner run = ConsoleRunner.type(ConsoleRunner.connect(server),
				"createUserGroup devs -users alice bob", "createIPRange office -range 10.0.0.0/24",
				"createAuthorizationList cad -type LIMIT" + product + " -licenseId 00000-00000-00000-00000-0000Z -users carol,2 -userGroups devs,5",
				"createOfflineRestrictions travel" + product + " -keyword secret -rule DENY -iPRanges office",
				"exportAuthorizations -output " + exported,
				"deleteUser alice", "yes", "deleteIPRange office", "yes",
				"importAuthorizations -file " + invalid,
				"listUsers", "importAuthorizations -file " + exported, "yes",
				"listUsers", "listUserGroups", "listIPRanges", "listAuthorizationLists", "listOfflineRestrictions", "disconnect");
		String out = run.output;
		assertEquals(out, 100, run.exitCode);
		assertTrue(out, !out.matches("(?s).*![\\w.]+!.*"));

		String xml = new String(Files.readAllBytes(exported.toPath()), StandardCharsets.UTF_8);
		// The export carries the schema location and namespace at its root element.
		assertTrue(xml, xml.contains("<authorizations xsi:schemaLocation=\"http://www.3DS.com/DSLS DSLSAuthorizations.xsd\" xmlns=\"http://www.3DS.com/DSLS\""));
		// The license id given with -licenseId is written as an attribute of the feature element.
		assertTrue(xml, xml.contains("<feature name=\"CAD\" licenseId=\"00000-00000-00000-00000-0000Z\">"));
		// deleting the range took the restrictions that named only it
		assertTrue(out, out.contains("IP range office deleted.\nOffline restrictions travel deleted."));
		// The invalid import is refused with the parser's exception text, which quotes the bad
		// value 'Maybe'.
		assertTrue(out, out.contains("Cannot import the authorizations: org.xml.sax.SAXParseException")
				&& out.contains("'Maybe'"));
		// After the refused import, alice is still gone, so that import left the server unchanged.
		assertTrue(out, out.contains("> Users: bob, carol\n"));
		// the import replaced the server's authorizations by those of the file
		assertTrue(out, out.contains("Do you confirm (yes or no)? \n> Users: alice, bob, carol\n"));
		// The good import brought alice back into devs, and office back with its CIDR text.
		assertTrue(out, out.contains("User group devs: [alice, bob]"));
		assertTrue(out, out.contains("IP range office: 10.0.0.0/24"));
		assertTrue(out, out.contains("cad: LIMIT list of product CAD, model ConcurrentUser, editor " + EDITOR
				+ ", license 00000-00000-00000-00000-0000Z\n    users [carol(2)], hosts [], IP ranges [], user groups [devs(5)]"));
		// The restrictions that deleting office removed are restored with their DENY rule on
		// office.
		assertTrue(out, out.contains("travel: offline restrictions of product CAD, model ConcurrentUser, editor " + EDITOR
				+ "\n    keyword \"secret\", maximum duration -1 days (-1: none)\n    DENY users [], hosts [], IP ranges [office],"));
		// Nothing from the refused file, such as its user zed, ever reached the server.
		assertTrue(out, !out.contains("zed"));
	}
}
