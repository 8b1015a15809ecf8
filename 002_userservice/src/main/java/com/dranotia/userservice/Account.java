/*
 * Holds one company account: an id given at construction, company details and a set of sold-to
 * numbers. UserService fills the fields directly from two database queries.
 */
package com.dranotia.userservice;

import java.util.Set;

public class Account {
    protected String id;
    protected String companyName;
    protected String[] companyAddress;
    protected String companyCity;
    protected String companyCountry;
    protected String companyTelephone;
    protected String currency;
    protected String role;
    protected String type;
    /**
     * Starts empty and only grows. Each sold-to row found for this account id is added, and
     * repeats collapse because it is a set.
     */
    protected Set<String> soldToNumbers = new java.util.HashSet<String>();
    
    /**
     * Only the id is set here; every other field stays null until UserService.populateAccounts
     * finds a matching company row.
     */
    public Account(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public Set<String> getSoldToNumbers() {
        return soldToNumbers;
    }

    public String[] getCompanyAddress() {
        return companyAddress;
    }

    public String getCompanyCity() {
        return companyCity;
    }

    public String getCompanyCountry() {
        return companyCountry;
    }

    public String getCompanyName() {
        return companyName;
    }

    public String getCompanyTelephone() {
        return companyTelephone;
    }

    public String getCurrency() {
        return currency;
    }

    public String getRole() {
        return role;
    }

    public String getType() {
        return type;
    }
    
    
}
