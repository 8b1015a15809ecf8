/*
 * Builds a user profile from the first LDAP entry whose mail attribute equals the given email. The
 * constructor searches the directory and hands the results to populate. populate picks a segment
 * from the entry's name, copies known attributes into fields and creates one Account per distinct
 * account id. It then calls back into the owning UserService to fill in account details and look
 * up the remote user id. UserService caches the finished object and updates lastUsed whenever the
 * cache returns it.
 */
package com.dranotia.userservice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

public class User {
    protected UserService service = null;
    /**
     * Filled once when the class loads. It maps both three-letter and two-letter country codes to
     * the two-letter form, so "USA" and "US" both give "US".
     */
    static HashMap<String,String> countryCodeMap = new HashMap<String,String>();
    static{
        for (java.util.Locale l : java.util.Locale.getAvailableLocales()){
            try {
                countryCodeMap.put(l.getISO3Country(),l.getCountry());
                // The two-letter code is stored under its own key so that a value already in that
                // form still resolves.
                countryCodeMap.put(l.getCountry(),l.getCountry());
            } catch (java.util.MissingResourceException e) {
                // a locale with no three-letter country code is left out
            }
        }
    }
    public static final String USER_SEGMENT_EMPLOYEE = "employee".intern();
    public static final String USER_SEGMENT_PARTNER = "partner".intern();
    public static final String USER_SEGMENT_CONSUMER = "consumer".intern();
    /**
     * UserService.cleanMap drops the object once this is more than an hour old. Only a cache hit
     * in getUserByEmail refreshes it.
     */
    protected long lastUsed = System.currentTimeMillis();
    private String remoteUser;
    private String userid;
    private String email;
    private String firstname;
    private String lastname;
    private String middlename = "";
    private List<String> roles = new ArrayList<String>();
    private List<Account> accounts = new ArrayList<Account>();
    private String userSegment;
    /**
     * This default holds only when the entry has neither country attribute. If a country
     * attribute's value is not in countryCodeMap, the lookup sets this field to null.
     */
    private String country = "US";
    private String companyId;
    private String companyName;
    private String id;
    private String language;
    
    /**
     * userid starts as the email and is overwritten if the entry has a uid attribute. No match
     * throws UserNotFoundException, and directory errors propagate as NamingException.
     */
    protected User(DirContext rootCtx, String email, UserService service) throws NamingException, UserNotFoundException {
        userid = email;
        this.service = service;
        SearchControls ctls = new SearchControls();
        ctls.setSearchScope(SearchControls.SUBTREE_SCOPE);
        // The email is passed as a filter argument and bound to {0}, not concatenated into the
        // filter text.
        NamingEnumeration<SearchResult> enumeration = rootCtx.search("", "(mail={0})", new Object[]{email}, ctls);
        if (enumeration.hasMore()) {
            populate(enumeration);
        } else {
            throw new UserNotFoundException(email);
        }

    }

    /**
     * Reads one result from the enumeration. An entry under ou=System is skipped in favour of the
     * next result when there is one. If no other result follows, the System entry itself is used
     * and userSegment stays null.
     */
    private void populate(NamingEnumeration<SearchResult> enumeration) throws NamingException {
        SearchResult sr = enumeration.next();
        String name = sr.getName();
        // The checks run in order, so a name containing both ou=BusPartner and ou=Customer is
        // classed as a partner.
        if (name.matches(".*ou=BusPartner.*")) {
            userSegment = USER_SEGMENT_PARTNER;
        } else if (name.matches(".*ou=Customer.*")) {
            userSegment = USER_SEGMENT_CONSUMER;
        } else if (name.matches(".*ou=Employees.*")) {
            userSegment = USER_SEGMENT_EMPLOYEE;
        } else if (name.matches(".*ou=System.*")) {
            //user is in the system only. Lets check for other accounts
            if (enumeration.hasMore()){
                populate(enumeration);
                return;
            }
        } else {
            userSegment = null;
        }
        HashMap<String,Account> accountMap = new HashMap<String,Account>();
        Attributes attrs = sr.getAttributes();
        NamingEnumeration<? extends Attribute> attrEnum = attrs.getAll();
        while (attrEnum.hasMore()) {
            Attribute attr = attrEnum.next();
            String key = attr.getID();
            String value = attr.get().toString();
            if ("uid".equalsIgnoreCase(key)) {
                userid = value;
            } else if ("mail".equalsIgnoreCase(key)) {
                email = value;
            } else if ("givenname".equalsIgnoreCase(key)) {
                firstname = value;
            } else if ("sn".equalsIgnoreCase(key)) {
                lastname = value;
            } else if ("extrole".equalsIgnoreCase(key)) {
                // extrole can hold several values, and each one becomes a separate role.
                for (int i = 0; i < attr.size(); i++) {
                    roles.add(attr.get(i).toString());
                }
            } else if ("lexcustcompanyname".equalsIgnoreCase(key)) {
                companyName = value;
            } else if ("lexcustcompanyid".equalsIgnoreCase(key)) {
                companyId = value;
            } else if ("lexcustuid".equalsIgnoreCase(key)) {
                // lexcustuid and employeenumber both write id, so whichever the attribute
                // enumeration returns last wins.
                id = value;
            } else if ("employeenumber".equalsIgnoreCase(key)) {
                id = value;
            } else if ("lexorgpersonofficecountry".equalsIgnoreCase(key)) {
                country = countryCodeMap.get(value);
            } else if ("lexcustcountrycode".equalsIgnoreCase(key)) {
                country = countryCodeMap.get(value);
            } else if ("lexcustcompanyaccountid".equalsIgnoreCase(key)) {
                // Each value of this attribute is an account id. Ids seen before are skipped, so
                // accounts keeps first-seen order with no duplicates.
                for (int i = 0; i < attr.size(); i++) {
                    String mdmId = attr.get(i).toString();
                    if (!accountMap.containsKey(mdmId)) {
                        Account a = new Account(mdmId);
                        accounts.add(a);
                        accountMap.put(mdmId,a);
                    }
                }
            }else if ("preferredlanguage".equalsIgnoreCase(key)) {
                language = value;
            }
            service.populateAccounts(accountMap);
            remoteUser = service.getRemoteUserByEmail(email);
        }
    }

    public String getUserid() {
        return userid;
    }

    public String getFirstname() {
        return firstname;
    }

    public String getLastname() {
        return lastname;
    }

    public String getMiddlename() {
        return middlename;
    }

    public List<String> getRoles() {
        return roles;
    }

    public String getUserSegment() {
        return userSegment;
    }

    public List<Account> getAccounts() {
        return accounts;
    }

    public String getEmail() {
        return email;
    }

    public String getCountry() {
        return country;
    }

    public String getCompanyName() {
        return companyName;
    }

    public String getId() {
        return id;
    }

    public String getCompanyId() {
        return companyId;
    }

    public String getRemoteUser() {
        return remoteUser;
    }

    public String getLanguage() {
        return language;
    }

    
}
