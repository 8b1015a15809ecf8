/*
 * Builds a user profile from one directory entry. The constructor searches the subtree with the
 * given filter and picks one entry by the organizational branch in its DN. It copies that entry's
 * attributes into fields, fills accounts and the company name through the UserService, and loads
 * preferences from a JNDI DataSource when service.jndiUrl is set. It then collects the groups that
 * list the entry as a uniqueMember. Order matters: init must set companyId, userLevel, id and
 * accountMap before postinit and fetchallpref read them. After construction the profile is read
 * through getters, and commonMethod filters the loaded preferences by application name.
 */
package com.dranotia.userservice;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Set;
import java.util.logging.Logger;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.sql.DataSource;

public class User {
    private static final Logger LOGGER = Logger.getLogger(User.class.getName());
    protected UserService service = null;
    /**
     * Maps both the three-letter and the two-letter country code of every available locale to the
     * two-letter code, so init can turn either form into one; for example "USA" and "US" both give
     * "US".
     */
    static HashMap<String, String> countryCodeMap = new HashMap<String, String>();
    static {
        for (Locale l: Locale.getAvailableLocales()) {
            try {
                // If getISO3Country throws, neither entry for that locale is added, because this
                // first put fails before the second runs.
                countryCodeMap.put(l.getISO3Country(), l.getCountry());
                countryCodeMap.put(l.getCountry(), l.getCountry());
            } catch (MissingResourceException e) {
                // a locale with no three-letter country code is left out
            }
        }
    }
    
    /**
     * The constructor assigns a segment from the DN branch of the chosen entry; the level comes
     * from lexcustcompanylevel, and init compares it with equals, not by reference.
     */
    public final static String USER_SEGMENT_EMPLOYEE = "employee".intern();
    public final static String USER_SEGMENT_PARTNER = "partner".intern();
    public final static String USER_SEGMENT_CONSUMER = "consumer".intern();
    public final static String USER_SEGMENT_PROSPECT = "prospect".intern();
    public final static String USER_LEVEL_LEGAL = "LEGAL".intern();
    public final static String USER_LEVEL_GLOBAL = "GLOBAL".intern();
    public final static String USER_LEVEL_DOMESTIC = "DOMESTIC".intern();

    /**
     * Creation time in milliseconds; nothing in this class updates it.
     */
    protected long lastUsed = System.currentTimeMillis();


    
    private String remoteUser = null;
    private String userid = null;
    private String email = null;
    private String firstname = null;
    private String lastname = null;
    private String middlename = "";

    private List<String> roles = new ArrayList<String>();
    private List<String> groups = new ArrayList<String>();
    private List<Account> accounts = new ArrayList<Account>();
    private String userSegment = null;
	//by default set US user country as US
    private String country ="US";
    private String companyId;
    
    /**
     * Set from lexcustuid or employeenumber, whichever the attribute enumeration returns last, and
     * used by fetchallpref as the USERNUMBER for stored preferences.
     */
    private String id=null; //would contain LexCustuid/employeenumber
    private String language="en_US";
    private  String workPhone;
    private String address1;
    private String address2;
    private String city;
    private String state;
    private String postalCode;
    /**
     * Stays LEGAL when the entry has no level attribute or an unrecognized one.
     */
    private String userLevel = USER_LEVEL_LEGAL;
    private String siebelContactId = "";
    private String companyName = "";
    /**
     * AllPref maps preference names (PREF_NAME) to values; fetchallpref fills it and commonMethod
     * reads it. AllGlobalPref is filled only by commonMethod with the SETGLOBAL method name.
     */
    private Map AllPref=new HashMap();
    private Map AllGlobalPref=new HashMap();
    /**
     * The chosen entry's full DN, lower-cased; the group lookup searches for it as the
     * uniqueMember value.
     */
    private String dn = null;
    /**
     * Set by init when the entry carries any lexcustcompanyaccountid value; postinit then skips
     * asking the service for accounts.
     */
    private boolean companyidfound = false;
    /**
     * Keyed by account id, so the same id is never added to accounts twice.
     */
    HashMap<String, Account> accountMap;

    
    /**
     * When no result lies under a known branch, init, postinit, preference loading and group
     * lookup are all skipped, and the fields keep their defaults.
     */
    protected User(DirContext rootCtx,
                   String filter,
                   Object[] params,
                   UserService service)
    throws NamingException, UserNotFoundException {
        LOGGER.info("Looking up " + filter);
        userid = email;
        this.service = service;
        // Subtree scope lets entries at any depth below the root context match the filter.
        SearchControls ctls = new SearchControls();
        ctls.setSearchScope(SearchControls.SUBTREE_SCOPE);
        NamingEnumeration<SearchResult> enumeration = rootCtx.search("", filter, params, ctls);
        SearchResult good = null;
        int priority = 0;
		SearchResult sr = null;
        while (enumeration.hasMore()) {
			sr = enumeration.next();
            // The full DN, lower-cased, is kept in this.dn.
            String dn = sr.getNameInNamespace().toLowerCase();
			System.out.println("DN :: "+dn);
            // Priority picks among several matches: employees and prospect rank 3, buspartners 2,
            // customer 1, and a later entry replaces the choice only if it ranks strictly higher.
            // For results customer, buspartners, employees, the choice moves to employees; between
            // an employees and a prospect entry, the first one seen wins.
            if (dn.indexOf("ou=buspartners") > 0 && priority < 2) {
                priority = 2;
                good = sr;
                userSegment = USER_SEGMENT_PARTNER;
                this.dn = dn;
            } else if (dn.indexOf("ou=customer") > 0 && priority < 1) {
                priority = 1;
                good = sr;
                userSegment = USER_SEGMENT_CONSUMER;
                this.dn = dn;
            } else if (dn.indexOf("ou=employees") > 0  && priority < 3) {
                priority = 3;
                good = sr;
                userSegment = USER_SEGMENT_EMPLOYEE;
                this.dn = dn;
            } else if (dn.indexOf("ou=prospect") > 0  && priority < 3) {
                priority = 3;
                good = sr;
                userSegment = USER_SEGMENT_PROSPECT;
                this.dn = dn;
            }
        }
        // The rest runs only if an entry lay under one of the branches above.
        if (good != null) {
            init(good);
            postinit();
            if (service.jndiUrl != null) {
                fetchallpref(good);
            }
            //Now let's do reverse lookup on the group to build flat list of all the groups
            enumeration = rootCtx.search("", "(uniqueMember={0})", new Object[]{this.dn}, ctls);
            StringBuilder sb = new StringBuilder();
            while (enumeration.hasMore()) {
                // The builder is reused, so it is emptied before each group name is built.
                sb.setLength(0);
                sr = enumeration.next();
                String value = sr.getNameInNamespace().toLowerCase();
                //so internally the values are "cn=group,ou=groups,o="something" so let's chop the unnecessary stuff and make it look nice
                String[] path = value.split(",");
                // The last two DN components are dropped, and the rest are joined from the right
                // with dots. For example "cn=admins,ou=apps,ou=groups,o=x" splits into 4 parts,
                // the loop runs i=1 then 0, and the result is "apps.admins"; a DN with fewer than
                // three parts is skipped.
                if (path.length < 3) {
                    continue;
                }
                boolean first = true;
                for (int i = path.length - 3; i >= 0; i --) {
                    if (first) {
                        first = false;
                    } else {
                        sb.append('.');
                    }
                    sb.append(path[i].substring(path[i].indexOf('=') + 1));
                }
                groups.add(sb.toString());

            }
        }
    }

    /**
    * Used for processing single user attributes.
    *
    * @param sr
    * @throws NamingException
    */
    private void init(SearchResult sr) throws NamingException {
		LOGGER.info("Segment is " + userSegment);
        Attributes attrs = sr.getAttributes();
        // For most keys only the attribute's first value is read, through attr.get(); extrole and
        // lexcustcompanyaccountid loop over all their values.
        NamingEnumeration<? extends Attribute> attrEnum = attrs.getAll();
        // Resetting the flag and the map means postinit sees only the accounts of this entry.
        companyidfound = false;
        accountMap = new HashMap<String, Account>();
        while (attrEnum.hasMore()) {
            Attribute attr = attrEnum.next();
            String key = attr.getID();
			System.out.println("Key :: "+key);
            String value = attr.get().toString();
			System.out.println("Value :: "+value);
            // Keys are compared ignoring case, and attributes that match no branch are ignored.
            if ("uid".equalsIgnoreCase(key)) {
                userid = value;
            } else if ("mail".equalsIgnoreCase(key)) {
                email = value;
            } else if ("givenname".equalsIgnoreCase(key)) {
                firstname = value;
            } else if ("sn".equalsIgnoreCase(key)) {
                lastname = value;
            }
            else if ("extrole".equalsIgnoreCase(key)) {
                //this requires separate processing
				for (int i = 0; i < attr.size(); i++) {
                    // Every value of a multi-valued extrole attribute becomes a separate role.
                    roles.add(attr.get(i).toString());

                }
            }else if ("lexcustcompanyid".equalsIgnoreCase(key)) {
                companyId=value;
            }else if ("lexcustcompanylevel".equalsIgnoreCase(key)) {
                // Any value other than the three known levels falls back to LEGAL.
                if (USER_LEVEL_LEGAL.equals(value)) {
                    userLevel = USER_LEVEL_LEGAL;
                } else if (USER_LEVEL_DOMESTIC.equals(value)) {
                    userLevel = USER_LEVEL_DOMESTIC;
                } else if (USER_LEVEL_GLOBAL.equals(value)) {
                    userLevel = USER_LEVEL_GLOBAL;
                } else {
                    userLevel= USER_LEVEL_LEGAL;
                }
            }else if ("lexcustuid".equalsIgnoreCase(key)) {
                id=value;
            }else if ("employeenumber".equalsIgnoreCase(key)) {
                //initialized for emp numbers
                id = value;
            }else if ("lexorgpersonofficecountry".equalsIgnoreCase(key)) {
				// Known two- or three-letter codes are normalized to two letters; an unknown value
				// is kept as given.
				country=countryCodeMap.get(value);
                if(country==null){
                    country=value;
                }
            }else if ("lexcustcountrycode".equalsIgnoreCase(key)) {
				country=countryCodeMap.get(value);
                if(country==null){
                    country=value;
                }
            }else if ("lexcustcompanyaccountid".equalsIgnoreCase(key)) {
                //there can be multiple accounts
                companyidfound = true;
                for (int i = 0; i < attr.size(); i++) {
                    String mdmId = attr.get(i).toString();
					System.out.println("mdmId :: "+mdmId);
					// Ids repeated within the attribute are skipped, so accounts and accountMap
					// stay in step.
					if (!accountMap.containsKey(mdmId)){
						Account a = new Account(mdmId);
						System.out.println("a is :: "+a.id);
						accounts.add(a);
						accountMap.put(mdmId, a);
					}
				}
            }else if ("preferredlanguage".equalsIgnoreCase(key)) {
                language = value;
            }else if ("lexorgpersonofficefloor".equalsIgnoreCase(key)) {
                address1 = value;
            }else if ("lexorgpersonofficestreet".equalsIgnoreCase(key)) {
                address2 = value;
            }else if ("lexorgpersonofficecity".equalsIgnoreCase(key)) {
                city = value;
            }else if ("lexorgpersonofficestate".equalsIgnoreCase(key)) {
                state = value;
            }else if ("telephoneNumber".equalsIgnoreCase(key)) {
                workPhone = value;
            }else if ("postalCode".equalsIgnoreCase(key)) {
                postalCode = value;
            }else if ("lexorgpersoncontactid".equalsIgnoreCase(key)) {
                siebelContactId = value;
            }else if ("lexorgpersonofficezip".equalsIgnoreCase(key)) {
                // Both postalCode and lexorgpersonofficezip write postalCode, so the one the
                // enumeration returns last wins.
                postalCode = value;
            }
          
            
        }
    }

    /**
     * Fills AllPref in two passes over one connection from the DataSource named by service.jndiUrl
     * under java:/comp/env. The first pass maps directory attributes to preference names through
     * the configuration table. The second adds the values stored for this user's id, translated
     * the same way. Later puts overwrite earlier ones, so a stored value beats the directory value
     * for the same preference. SQL and naming errors are printed and swallowed, which can leave
     * AllPref partly filled.
     */
    private void fetchallpref(SearchResult sr) {

        Attributes attrs = sr.getAttributes();
        NamingEnumeration<? extends Attribute> attrEnum = attrs.getAll();
        InitialContext ctx = null;
        Connection conn = null;
        Statement stmt = null;
        PreparedStatement userPrefStmt = null;
        PreparedStatement prefNameStmt = null;
        ResultSet rs = null;
        
        try
        {
			ctx = new InitialContext();
            Context envContext = (Context)ctx.lookup("java:/comp/env");
            DataSource ds = (DataSource)envContext.lookup(service.jndiUrl);
            conn = ds.getConnection();
            stmt = conn.createStatement();
            HashMap preferences=new HashMap();
            // Builds a map from PREF_NAME to NAME, where NAME is matched against directory
            // attribute ids.
            String sql = "select PREF_NAME,NAME from idmda.CONFIG_USER_PREFENECES_DETAILS";
            rs = stmt.executeQuery(sql);
            while(rs.next()){
                preferences.put(rs.getString(1), rs.getString(2));
            }
            while (attrEnum.hasMore()) {
                Attribute attr = attrEnum.next();
                String key = attr.getID();
                String value = attr.get().toString();
                // For each attribute, every config row whose NAME equals the attribute id
                // (ignoring case) stores the attribute's first value under that row's PREF_NAME;
                // for example row (P, mail) with mail=a@b gives AllPref[P]="a@b".
                Set setpref=preferences.entrySet();
                Iterator itrpref=setpref.iterator();
                while(itrpref.hasNext())
                {
                    Map.Entry entrypref=(Map.Entry)itrpref.next();
                    String prefvalue=(String)entrypref.getKey();
                    String prefkey=(String)entrypref.getValue();
                    if(prefkey.equalsIgnoreCase(key))
                    AllPref.put(prefvalue, value);
            
                }

            }
            
            HashMap temp=null;
		sql = "select NAME,value from idmda.STORE_USER_PREFERENCES where USERNUMBER=?";
        userPrefStmt = conn.prepareStatement(sql);
        userPrefStmt.setString(1, id);
        rs = userPrefStmt.executeQuery();
        while(rs.next()){
            // The map is created lazily, so it stays null when the user has no stored rows and the
            // name lookup below is skipped.
            if(temp == null)
            {
                temp = new HashMap();
            }
            temp.put(rs.getString(1), rs.getString(2));
        }
        if(temp!=null)
        {
            // Each stored NAME is translated to its PREF_NAME through the first matching config
            // row; names with no config row are not added.
            sql = "select PREF_NAME  from idmda.CONFIG_USER_PREFENECES_DETAILS where NAME=?";
            prefNameStmt = conn.prepareStatement(sql);
            Set settemp=temp.entrySet();
            Iterator itrtemp=settemp.iterator();
            while(itrtemp.hasNext())
            {
                Map.Entry entrypref=(Map.Entry)itrtemp.next();
                String name=(String)entrypref.getKey();
                String val=(String)entrypref.getValue();
                prefNameStmt.setString(1, name);
                rs = prefNameStmt.executeQuery();
                if(rs.next()){
                    AllPref.put(rs.getString(1), val);
                }
                    
            }
        }        
            
        }
        catch (SQLException ex){
            ex.printStackTrace();
        }
        catch (NamingException ex){
            ex.printStackTrace(); 
        }
        finally {
            // Closes the result set, statements and connection in reverse order of creation, and
            // ignores any error from closing.
            try{
                if (rs != null) rs.close();
                if (prefNameStmt != null) prefNameStmt.close();
                if (userPrefStmt != null) userPrefStmt.close();
                if (stmt != null) stmt.close();
                if (conn != null) conn.close();
            }catch(Throwable ignore){
            }
        }   
    }
   
    /**
     * Returns the preferences whose name equals app, ignoring case.
     */
    public HashMap getAllApplnPref(String app){
        return commonMethod( app, "getAllApplnPref");
    }
/**
 * Returns the preferences whose name contains app as a case-sensitive substring.
 */
public HashMap getPrefByKey(String app){
    return commonMethod( app, "getPrefByKey");
}
/**
 * Dispatches on methodName, ignoring case. With SETGLOBAL it copies matching entries into
 * AllGlobalPref and returns an empty map; an unknown name also returns an empty map. Example: with
 * AllPref {"crm.theme":"dark","crm":"x"} and app "crm", getPrefByKey returns both entries and
 * getAllApplnPref returns only "crm".
 */
public HashMap commonMethod(String app,String methodName){
     HashMap apppref=new HashMap();
            Set settemp=AllPref.entrySet();
            Iterator itrtemp=settemp.iterator();
            while(itrtemp.hasNext())
            {
              
                Map.Entry entrypref=(Map.Entry)itrtemp.next();
                String name=(String)entrypref.getKey();
                String val=(String)entrypref.getValue();
            
                if(methodName.equalsIgnoreCase("getPrefByKey"))
                {
                    if(name.contains(app))
                    {
                        apppref.put(name, val);
                    }
                }
            else if(methodName.equalsIgnoreCase("SETGLOBAL"))
            {
                 // Uses the same substring match as getPrefByKey, but writes into the global map
                 // instead of the returned one.
                 if(name.contains(app))
                 {
                     AllGlobalPref.put(name, val);
                 }
            }
           
            else
            {
                if(methodName.equalsIgnoreCase("getAllApplnPref"))
                {
                 if(name.equalsIgnoreCase(app))
                 {
                     apppref.put(name, val);
                 }
             }
            }
            }
    return apppref;
    }

    /**
    * Looks up the company's accounts when the directory entry lists none,
    * then populates the accounts and resolves the company name.
    */
    private void postinit() {
        // Runs only when init found no account ids on the entry; the ids then come from the
        // service for this companyId and userLevel.
        if (!companyidfound) {
            accountMap.clear();
            Set accountIds = service.getGlobalorDomesticorLegalLevelAccounts(companyId, userLevel);
            accountMap = new HashMap<String, Account>();
            Iterator it = accountIds.iterator();
			while (it.hasNext()) {
                String compId = (String) it.next();
                // Null ids in the returned set are skipped.
                if (null != compId) {
                    Account a = new Account(compId);
                    accounts.add(a);
                    accountMap.put(compId, a);
                }
            }
        }
        // Runs in both cases, on whichever accountMap init or the block above built.
        service.populateAccounts(accountMap);
        companyName = service.getCompany(companyId, userLevel);
    }

    /**
    * @return the userid
    */
    public String getUserid() {
        return userid;
    }

    /**
    * @return the firstname
    */
    public String getFirstname() {
        return firstname;
    }

    /**
    * @return the lastname
    */
    public String getLastname() {
        return lastname;
    }
   
    /**
	 * @return the global preferences
	 */
	public Map getAllGlobalPref() {
		return AllGlobalPref;
	}
    /**
	 * @return the preferences
	 */
	public Map getAllPref() {
		return AllPref;
	}
    
    /**
    * @return the middlename
    */
    public String getMiddlename() {
        return middlename;
    }

    /**
    * @return the roles
    */
    public List<String> getRoles() {
        // Returns the live list, so changes made by a caller show up in this object.
        return roles;
    }

    /**
    * @return the userSegment
    */
    public String getUserSegment() {
        return userSegment;
    }

    /**
    * @return the accounts
    */
    public List<Account> getAccounts() {
        // Returns the live list; the same Account objects are also held in accountMap.
        return accounts;
    }

    /**
     * @return the email
     */
    public String getEmail() {
        return email;
    }

    /**
     * @return the country
     */
    public String getCountry() {
        return country;
    }
    
    /**
     * @return the companyName
     */
    public String getCompanyName() {
        return companyName;
    }

	
	/**
     * @return the Id - LexCustuid/employeenumber
     */
    public String getId() {
        return id;
    }
    
	 /**
     * @return the companyId
     */
    public String getCompanyId() {
        return companyId;
    }
    /**
     * @return the remoteUser
     */
    public String getRemoteUser() {
        return remoteUser;
    }

    public String getLanguage() {
        return language;
    }

    public String getUserLevel() {
        return userLevel;
    }

    public String getWorkPhone() {
        return workPhone;
    }

    public String getAddress1() {
        return address1;
    }

    public String getAddress2() {
        return address2;
    }

    public String getCity() {
        return city;
    }

    public String getState() {
        return state;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public String getSiebelContactId() {
        return siebelContactId;
    }

    public List<String> getGroups() {
        // Each group name is the dotted path built by the constructor; the list is returned live.
        return groups;
    }

}
