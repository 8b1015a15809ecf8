/*
 * Tests the second UserService against the in-memory directory and H2 database, both started once
 * for the class. A new service is built before each test, so no cached user carries over between
 * tests. The tests cover an email lookup with accounts and login name, a login-name lookup that
 * fills the same cache, an unknown address, and a user with no roles and no recognised country.
 */
package com.dranotia.userservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.dranotia.stubs.Database;
import com.dranotia.stubs.Directory;

public class UserServiceTest {
    private static Directory directory;
    private UserService service;

    @BeforeClass
    public static void startStandIns() throws Exception {
        directory = new Directory("../stubs/directory.ldif");
        Database.start("../stubs/data.sql");
    }

    @AfterClass
    public static void stopDirectory() {
        directory.shutDown();
    }

    @Before
    public void newService() {
        // Built per test because later assertSame checks rely on the cache of this service alone.
        service = new UserService(Directory.BIND_DN, Directory.PASSWORD, directory.url(), Database.JNDI_NAME);
    }

    @Test
    public void getUserByEmailReadsTheFirstEntryAccountsAndLoginNameAndCachesTheUser() {
        User bob = service.getUserByEmail("bob.smith@example.com");
        assertEquals(User.USER_SEGMENT_PARTNER, bob.getUserSegment());
        assertEquals("bsmith Bob Smith", bob.getUserid() + " " + bob.getFirstname() + " " + bob.getLastname());
        assertEquals(Collections.singletonList("buyer"), bob.getRoles());
        assertEquals("P200 M2 Smith Trading US en_US", bob.getId() + " " + bob.getCompanyId() + " " + bob.getCompanyName()
                + " " + bob.getCountry() + " " + bob.getLanguage());
        assertEquals(2, bob.getAccounts().size());
        Account a1 = bob.getAccounts().get(0);
        assertEquals("A1 Smith Trading LLC 5 Harbor Road Portland", a1.getId() + " " + a1.getCompanyName() + " "
                + a1.getCompanyAddress()[0] + " " + a1.getCompanyCity());
        assertEquals(new HashSet<String>(Arrays.asList("S-1001", "S-1002")), a1.getSoldToNumbers());
        assertNull(bob.getAccounts().get(1).getCompanyName());
        assertEquals("10102", bob.getRemoteUser());
        // The identical object comes back, so the second call was answered from the cache.
        assertSame(bob, service.getUserByEmail("bob.smith@example.com"));
    }

    @Test
    public void getUserByRemoteUserLooksUpTheAddressOfTheLoginName() {
        User jane = service.getUserByRemoteUser("10101");
        assertEquals(User.USER_SEGMENT_EMPLOYEE, jane.getUserSegment());
        assertEquals("E100 DE", jane.getId() + " " + jane.getCountry());
        // The login-name lookup caches the user so that the email lookup returns the same object.
        assertSame(jane, service.getUserByEmail("jane.doe@example.com"));
    }

    @Test
    public void anUnknownAddressGivesNullAndReleasesItsDirectoryConnection() {
        assertNull(service.getUserByEmail("nobody@example.com"));
        // Counted after the first call, so the repeat must open no further connection.
        int opened = directory.connectionsAccepted();
        assertNull(service.getUserByEmail("nobody@example.com"));
        assertEquals(opened, directory.connectionsAccepted());
    }

    @Test
    public void aSystemEntryMovesOnToTheNextMatchAndAnUnknownCountryGivesNull() {
        // The same LDIF gives the other module's service a prospect R400 for this address; this
        // service reports the consumer C500.
        User carl = service.getUserByEmail("carl.brown@example.com");
        assertEquals(User.USER_SEGMENT_CONSUMER, carl.getUserSegment());
        assertTrue(carl.getRoles().isEmpty());
        assertEquals("C500", carl.getId());
        assertNull(carl.getCountry());
    }
}
