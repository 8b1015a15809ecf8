package com.dranotia.liferay;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttributes;

import com.dranotia.stubs.Directory;
import com.dranotia.stubs.Portal;

/**
 * Does the portal's part for AttributesTransformer: starts the directory from the LDIF file
 * given first (default stubs/directory.ldif), sets up the companies, then transforms the LDAP
 * attributes of each further argument, an email address, and prints what comes back.
 */
public class AttributesTransformerExample {

    public static void main(String[] args) throws Exception {
        Directory directory = new Directory(args.length > 0 ? args[0] : "stubs/directory.ldif");
        try {
            Portal.start(companies(directory));
            for (int i = 1; i < args.length; i++) {
                Attributes attributes = new BasicAttributes(true);
                attributes.put("mail", args[i]);
                System.out.println(new AttributesTransformer().transformUser(attributes));
            }
        } finally {
            directory.shutDown();
        }
    }

    /** Company 1 has no ldap.base.provider.url; company 2 points at the directory. */
    static Map<Long, Map<String, String>> companies(Directory directory) {
        Map<String, String> ldap = new HashMap<String, String>();
        ldap.put(AttributesTransformer.LDAP_BASE_PROVIDER_URL, directory.providerUrl());
        ldap.put(AttributesTransformer.LDAP_BASE_DN, Directory.BASE_DN);
        ldap.put(AttributesTransformer.LDAP_SECURITY_PRINCIPAL, Directory.BIND_DN);
        ldap.put(AttributesTransformer.LDAP_SECURITY_CREDENTIALS, Directory.PASSWORD);
        Map<Long, Map<String, String>> companies = new LinkedHashMap<Long, Map<String, String>>();
        companies.put(1L, new HashMap<String, String>());
        companies.put(2L, ldap);
        return companies;
    }
}
