/*
 * Tests AttributesTransformer against an in-memory directory and a stubbed portal, both started
 * once for the class. For user attributes, the mail comes back lower-cased and, when an entry
 * matches, a screenName is added. Attributes with no mail fail, and group attributes come back as
 * the same object.
 */
package com.dranotia.liferay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttributes;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.dranotia.stubs.Directory;
import com.dranotia.stubs.Portal;

public class AttributesTransformerTest {
    private static Directory directory;

    @BeforeClass
    public static void startPortal() throws Exception {
        directory = new Directory("../stubs/directory.ldif");
        // Company 1 has no provider URL and company 2 points at this directory, so the screenName
        // can only come from company 2.
        Portal.start(AttributesTransformerExample.companies(directory));
    }

    @AfterClass
    public static void stopDirectory() {
        directory.shutDown();
    }

    private static Attributes transform(String mail) throws Exception {
        // BasicAttributes(true) ignores the case of attribute IDs.
        Attributes attributes = new BasicAttributes(true);
        attributes.put("mail", mail);
        return new AttributesTransformer().transformUser(attributes);
    }

    @Test
    public void lowerCasesMailAndTakesScreenNameFromTheConfiguredCompany() throws Exception {
        // The mixed-case address still finds the entry, whose id E100 becomes the screenName.
        Attributes result = transform("Jane.Doe@Example.COM");
        assertEquals("jane.doe@example.com", result.get("mail").get());
        assertEquals("E100", result.get("screenName").get());
    }

    @Test
    public void addressWithNoEntryLeavesScreenNameUnset() throws Exception {
        Attributes result = transform("nobody@example.com");
        assertEquals("nobody@example.com", result.get("mail").get());
        assertNull(result.get("screenName"));
    }

    @Test(expected = RuntimeException.class)
    public void attributesWithNoMailFail() {
        new AttributesTransformer().transformUser(new BasicAttributes(true));
    }

    @Test
    public void groupAttributesPassThrough() {
        Attributes group = new BasicAttributes("cn", "admins", true);
        // The same instance, not an equal copy.
        assertSame(group, new AttributesTransformer().transformGroup(group));
    }
}
