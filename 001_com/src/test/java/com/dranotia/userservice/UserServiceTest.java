/*
 * Tests the first UserService against an in-memory LDAP directory and an H2 database in Oracle
 * mode, both rebuilt before each test, with the directory shut down after it. Tests look users up
 * by email, customer id or login name, then set, read or delete preferences. Results are checked
 * through the returned User, the directory's count of accepted connections, and rows read straight
 * from the audit and session tables. The helpers audits, sessions and map turn those rows and
 * key/value lists into values that assertEquals can compare.
 */
package com.dranotia.userservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import javax.naming.directory.BasicAttributes;
import javax.sql.DataSource;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.dranotia.stubs.Database;
import com.dranotia.stubs.Directory;

public class UserServiceTest {
    private static final String LDIF = "../stubs/directory.ldif";
    private static final String JANE = "jane.doe@example.com";
    private static final String BOB = "bob.smith@example.com";
    private Directory directory;
    private DataSource ds;
    private UserService service;

    /** A directory of its own for each test, so that no test finds connections another left idle. */
    @Before
    public void loadData() throws Exception {
        directory = new Directory(LDIF);
        // Database.start drops and reloads every object, so each test begins with the same rows
        // and an empty audit table.
        ds = Database.start("../stubs/data.sql");
        // jdbc/idm is the name Database binds under java:/comp/env; url() adds the base DN o=corp
        // to the server address.
        service = new UserService(Directory.BIND_DN, Directory.PASSWORD, directory.url(), "jdbc/idm");
    }

    @After
    public void stopDirectory() {
        // Only the directory stops; the H2 database stays in memory until the next start drops its
        // objects.
        directory.shutDown();
    }

    /**
     * Reads audit rows as "email preference action key" in query order. For example, setting
     * scanColor for P200 gives "bsmith scanColor CREATE/UPDATE SCANAPP", so the email column holds
     * the user id.
     */
    private List<String> audits() throws SQLException {
        List<String> rows = new ArrayList<String>();
        try (Connection conn = ds.getConnection(); ResultSet rs = conn.createStatement().executeQuery(
                "select EMAIL, PREFRENCE, ACTION, APP_SHARED_KEY from idmda.AUDIT_USER_SERVICE")) {
            while (rs.next()) {
                rows.add(rs.getString(1) + " " + rs.getString(2) + " " + rs.getString(3) + " " + rs.getString(4));
            }
        }
        return rows;
    }

    /**
     * Counts H2's open sessions, including the one this query uses, so callers compare two counts
     * rather than an absolute number; a rise means a connection stayed open.
     */
    private int sessions() throws SQLException {
        try (Connection conn = ds.getConnection(); ResultSet rs = conn.createStatement().executeQuery(
                "select count(*) from information_schema.sessions")) {
            rs.next();
            return rs.getInt(1);
        }
    }

    /**
     * Pairs alternating keys and values, so map("a", "1", "b", "2") gives {a=1, b=2}. A repeated
     * key keeps its last value, and an odd count throws ArrayIndexOutOfBoundsException.
     */
    private static Map<String, String> map(String... keysAndValues) {
        Map<String, String> map = new HashMap<String, String>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    @Test
    public void getUserByEmailReadsTheEntryTheCompanyLevelAccountsAndTheGroups() {
        User jane = service.getUserByEmail(JANE);
        assertEquals(User.USER_SEGMENT_EMPLOYEE, jane.getUserSegment());
        assertEquals("jdoe Jane Doe " + JANE, jane.getUserid() + " " + jane.getFirstname() + " " + jane.getLastname() + " " + jane.getEmail());
        assertEquals(Arrays.asList("admin", "editor"), jane.getRoles());
        assertEquals("E100 M1 GLOBAL DE", jane.getId() + " " + jane.getCompanyId() + " " + jane.getUserLevel() + " " + jane.getCountry());
        assertEquals("3rd floor|1 Main Street|Berlin|BE|10115|+49 30 1234", jane.getAddress1() + "|" + jane.getAddress2()
                + "|" + jane.getCity() + "|" + jane.getState() + "|" + jane.getPostalCode() + "|" + jane.getWorkPhone());
        assertEquals(Collections.singletonList("apps.admins"), jane.getGroups());
        // G2 has the same global number but is not active
        assertEquals(1, jane.getAccounts().size());
        Account account = jane.getAccounts().get(0);
        assertEquals("G1 Doe GmbH EUR", account.getId() + " " + account.getCompanyName() + " " + account.getCurrency());
        assertEquals(Collections.singleton("S-3001"), account.getSoldToNumbers());
        assertEquals("Doe Global Holdings", jane.getCompanyName());
    }

    @Test
    public void accountsComeFromTheEntryAndALaterCustomerEntryDoesNotReplaceABusPartner() {
        User bob = service.getUserByEmail(BOB);
        assertEquals(User.USER_SEGMENT_PARTNER, bob.getUserSegment());
        assertEquals("P200 M2 LEGAL US", bob.getId() + " " + bob.getCompanyId() + " " + bob.getUserLevel() + " " + bob.getCountry());
        assertEquals(2, bob.getAccounts().size());
        Account a1 = bob.getAccounts().get(0);
        Account a2 = bob.getAccounts().get(1);
        assertEquals("A1 Smith Trading LLC Portland", a1.getId() + " " + a1.getCompanyName() + " " + a1.getCompanyCity());
        assertEquals(new HashSet<String>(Arrays.asList("S-1001", "S-1002")), a1.getSoldToNumbers());
        assertEquals("A2", a2.getId());
        assertNull(a2.getCompanyName());
        assertEquals("Smith Trading LLC", bob.getCompanyName());
        assertTrue(bob.getGroups().isEmpty());
    }

    @Test
    public void aLaterProspectEntryReplacesACustomerAndAnUnknownCountryIsKept() {
        User carl = service.getUserByEmail("carl.brown@example.com");
        assertEquals(User.USER_SEGMENT_PROSPECT, carl.getUserSegment());
        assertEquals("R400 DOMESTIC XYZ", carl.getId() + " " + carl.getUserLevel() + " " + carl.getCountry());
        assertTrue(carl.getAccounts().isEmpty());
        assertNull(carl.getCompanyName());
        assertEquals(Collections.singletonList("apps.admins"), carl.getGroups());
    }

    @Test
    public void lookupsByCustIdAndRemoteUserAndAnUnknownOrSystemOnlyAddress() {
        assertEquals(BOB, service.getUserByCustId("P200").getEmail());
        assertEquals(JANE, service.getUserByCustId("E100").getEmail());
        assertEquals("E100", service.getUserByRemoteUser("10101").getId());
        // An unknown address still yields a User whose fields are null, whereas the other module's
        // service returns null.
        assertNull(service.getUserByEmail("nobody@example.com").getEmail());
        assertNull(service.getUserByEmail("batch@example.com").getId());
    }

    @Test
    public void getPrefGivesDestinationAndNameOrEveryNameAndDestinationOfTheKey() throws Exception {
        // With a key, getPref maps the destination to the stored name, here the lower-case LDAP
        // attribute scanlanguage.
        assertEquals(map("LDAP", "scanlanguage"), service.getPref("scanLanguage", "SCANAPP"));
        // With an empty key, getPref maps every name under SCANAPP to its destination, with the
        // names spelled as stored.
        assertEquals(map("SCAN_COLOR", "DB", "scanlanguage", "LDAP", "GLOBAL_THEME", "DB"), service.getPref("", "SCANAPP"));
    }

    @Test
    public void setUserPrefToTheDatabaseInsertsThenUpdates() throws Exception {
        // No row exists yet for P200, so this inserts. The email call below reaches the same user
        // and must update that row, not add a second one.
        service.setUserPrefByCustId("P200", "scanColor", "red", "SCANAPP");
        assertEquals(map("SCAN_COLOR", "red"), service.getAllDBPreferecesByCustId("P200"));
        service.setUserPrefByEmail(BOB, "scanColor", "green", "SCANAPP");
        assertEquals(map("SCAN_COLOR", "green"), service.getAllDBPreferecesByCustId("P200"));
        // Both writes log the action CREATE/UPDATE under the user id bsmith.
        assertEquals(Collections.nCopies(2, "bsmith scanColor CREATE/UPDATE SCANAPP"), audits());
    }

    @Test
    public void setUserPrefToTheDirectoryAddsOrReplacesTheAttributeAndReleasesItsConnections() throws Exception {
        service.setUserPrefByCustId("P200", "scanLanguage", "Spanish", "SCANAPP");
        // Counted after the first write, so the two later writes, which add or replace the
        // attribute, must open no new connection.
        int opened = directory.connectionsAccepted();
        service.setUserPrefByEmail(JANE, "scanLanguage", "French", "SCANAPP");
        service.setUserPrefByCustId("P200", "scanLanguage", "English", "SCANAPP");
        assertEquals(opened, directory.connectionsAccepted());
        assertEquals("French", service.getUserByEmail(JANE).getAllPref().get("scanLanguage"));
        assertEquals("English", service.getUserByCustId("P200").getAllPref().get("scanLanguage"));
        assertEquals(Arrays.asList("bsmith scanLanguage CREATE/UPDATE SCANAPP", "jdoe scanLanguage CREATE/UPDATE SCANAPP",
                "bsmith scanLanguage CREATE/UPDATE SCANAPP"), audits());
    }

    @Test
    public void withNoBaseInTheAddressTheGroupsAndADirectoryPreferenceAreFound() throws Exception {
        // providerUrl() lacks /o=corp, so the service must find the groups and the entry to update
        // without a base in the address.
        service = new UserService(Directory.BIND_DN, Directory.PASSWORD, directory.providerUrl(), "jdbc/idm");
        assertEquals(Collections.singletonList("apps.admins"), service.getUserByEmail(JANE).getGroups());
        service.setUserPrefByEmail(JANE, "scanLanguage", "French", "SCANAPP");
        assertEquals("French", service.getUserByEmail(JANE).getAllPref().get("scanLanguage"));
    }

    @Test
    public void deletesByEmailRemoveTheAttributeAndEveryPreferenceOfTheKeyAndReleaseTheirConnections() throws Exception {
        service.deleteUserPrefByEmail(JANE, "scanLanguage", "SCANAPP");
        // Counted after the first delete; the repeat delete and both deleteAll calls must reuse
        // connections.
        int opened = directory.connectionsAccepted();
        service.deleteUserPrefByEmail(JANE, "scanLanguage", "SCANAPP");
        service.deleteAllUserPrefByEmailId(JANE, "SCANAPP");
        service.deleteAllUserPrefByEmailId(JANE, "SCANAPP");
        // Empty afterwards because SCANAPP covers scanLanguage, scanColor and GLOBALTheme, as
        // getPref("", "SCANAPP") lists.
        assertTrue(service.getUserByEmail(JANE).getAllPref().isEmpty());
        assertEquals(opened, directory.connectionsAccepted());
        // Only the first delete and the first deleteAll leave rows; the deleteAll row is logged as
        // scanColor with action "DELETE All".
        assertEquals(Arrays.asList("jdoe scanLanguage DELETE SCANAPP", "jdoe scanColor DELETE All SCANAPP"), audits());
    }

    @Test
    public void deletesByCustIdRemoveTheAttributeAndEveryPreferenceOfTheKeyAndReleaseTheirConnections() throws Exception {
        // The same sequence as the email test, with Jane addressed by her id E100.
        service.deleteUserPrefByCustId("E100", "scanLanguage", "SCANAPP");
        int opened = directory.connectionsAccepted();
        service.deleteUserPrefByCustId("E100", "scanLanguage", "SCANAPP");
        service.deleteAllUserPrefByCustID("E100", "SCANAPP");
        service.deleteAllUserPrefByCustID("E100", "SCANAPP");
        assertTrue(service.getUserByEmail(JANE).getAllPref().isEmpty());
        assertEquals(opened, directory.connectionsAccepted());
        assertEquals(Arrays.asList("jdoe scanLanguage DELETE SCANAPP", "jdoe scanColor DELETE All SCANAPP"), audits());
    }

    @Test
    public void storedPreferencesDirectoryUpdatesAndAudit() throws Exception {
        // Taken before the two database reads, so equal counts afterwards show that both reads
        // closed their connections.
        int sessions = sessions();
        assertEquals(map("SCAN_COLOR", "grey", "GLOBAL_THEME", "dark"), service.getAllDBPreferecesByCustId("E100"));
        assertEquals(map("GLOBAL_THEME", "dark"), service.getDBPreferecesByCustId("E100", "GLOBAL_THEME"));
        assertEquals(sessions, sessions());

        String dn = "uid=jdoe,ou=employees,ou=users,o=corp";
        // A modify carrying a value returns true; an empty attribute set returns false.
        assertTrue(service.updatPrefLDAP(new BasicAttributes("scanlanguage", "German", true), dn, "scanlanguage", ""));
        assertFalse(service.updatPrefLDAP(new BasicAttributes(true), dn, "scanlanguage", ""));
        assertNull(service.getUserByEmail(JANE).getAllPref().get("scanLanguage"));

        // An empty preference argument is still recorded as scanColor.
        service.audit("someone", "", "CHECK", "SCANAPP");
        assertEquals(Collections.singletonList("someone scanColor CHECK SCANAPP"), audits());
        try (Connection conn = ds.getConnection(); ResultSet rs = conn.createStatement().executeQuery(
                "select ACTIONDATE from idmda.AUDIT_USER_SERVICE")) {
            assertTrue(rs.next());
            // The date is stored as text: two digits, slash, two digits, slash, four digits, then
            // a time to the second.
            assertTrue(rs.getString(1).matches("\\d\\d/\\d\\d/\\d{4} \\d\\d:\\d\\d:\\d\\d"));
        }
    }

    @Test
    public void preferencesAreJoinedFromTheEntryAndTheDatabase() {
        User jane = service.getUserByEmail(JANE);
        // getAllPref joins the entry's scanLanguage with the database rows SCAN_COLOR and
        // GLOBAL_THEME, which appear as scanColor and GLOBALTheme.
        assertEquals(map("scanLanguage", "German", "scanColor", "grey", "GLOBALTheme", "dark"), jane.getAllPref());
        // The key "scan" keeps both scan names and drops GLOBALTheme.
        assertEquals(map("scanLanguage", "German", "scanColor", "grey"), jane.getPrefByKey("scan"));
        // SCANCOLOR in capitals still matches scanColor.
        assertEquals(map("scanColor", "grey"), jane.getAllApplnPref("SCANCOLOR"));
        assertTrue(jane.commonMethod("GLOBAL", "SETGLOBAL").isEmpty());
        assertEquals(map("GLOBALTheme", "dark"), jane.getAllGlobalPref());
    }

    @Test
    public void withNoPreferenceConfigurationTheLookupStillWorks() throws Exception {
        try (Connection conn = ds.getConnection()) {
            // With the configuration table emptied, the lookup must still fill in the user and
            // simply find no preferences.
            conn.createStatement().executeUpdate("delete from idmda.CONFIG_USER_PREFENECES_DETAILS");
        }
        User jane = service.getUserByEmail(JANE);
        assertEquals("E100", jane.getId());
        assertTrue(jane.getAllPref().isEmpty());
    }

    @Test
    public void unknownSharedKeyGlobalNameAndUnknownUserAreRefusedAndChangeNothing() throws Exception {
        // Refused in turn: an unknown shared key, a global name asked through an application key,
        // an unknown address and an unknown customer id.
        assertThrows(CustomException.class, () -> service.getPref("scanColor", "NOAPP"));
        assertThrows(CustomException.class, () -> service.getPref("GLOBALTheme", "SCANAPP"));
        assertThrows(CustomException.class, () -> service.setUserPrefByEmail(JANE, "scanColor", "red", "NOAPP"));
        assertThrows(CustomException.class, () -> service.setUserPrefByEmail(JANE, "GLOBALTheme", "light", "SCANAPP"));
        assertThrows(CustomException.class, () -> service.setUserPrefByEmail("nobody@example.com", "scanColor", "red", "SCANAPP"));
        assertThrows(CustomException.class, () -> service.deleteUserPrefByCustId("X999", "scanColor", "SCANAPP"));
        // The unchanged rows and the empty audit table show that none of the refused calls wrote
        // anything.
        assertEquals(map("SCAN_COLOR", "grey", "GLOBAL_THEME", "dark"), service.getAllDBPreferecesByCustId("E100"));
        assertTrue(audits().isEmpty());
    }
}
