/*
 * Resolves directory users, reads company and account data, and keeps per-user preferences, using
 * an LDAP directory and a database found through JNDI. Every database method opens its own
 * InitialContext, looks up java:/comp/env and then jndiUrl to get a DataSource, and closes what it
 * opened in a finally block. Most of them keep those handles in the shared instance fields ctx,
 * conn, stmt and rs, so each call overwrites what the previous call left there. A preference write
 * or delete runs in a fixed order: it resolves the user, asks getPref which destinations hold the
 * preference, writes each destination, and then calls audit when something changed. A "DB"
 * destination is a row in the user preference table. Any other destination is an attribute on the
 * user's LDAP entry, changed through updatPrefLDAP.
 */
package com.dranotia.userservice;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Logger;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.LdapName;
import javax.sql.DataSource;

public class UserService {

    private static final Logger LOGGER = Logger.getLogger(UserService.class.getName());

    /**
     * Built once by the constructor and never changed afterwards. Every InitialDirContext in the
     * class is created from this same table, so all LDAP work uses one provider URL, one bind
     * identity and one pooling setting.
     */
    private Hashtable<Object, Object> ldapEnv;

    /**
     * JNDI name of the DataSource, resolved under java:/comp/env. A null value turns off the
     * database: populateAccounts does nothing, getEmailByRemoteUser, getCompany and getPref return
     * null, and getGlobalorDomesticorLegalLevelAccounts returns an empty set. The write, delete,
     * audit and direct read methods do not check it first.
     */
    protected String jndiUrl;

    /**
     * Fills the Account objects of accountMap, which is keyed by account id, in place. It runs two
     * IN queries that share one placeholder list: the first adds sold-to numbers and the second
     * copies the company detail columns. Every id the database returns must be a key of the map,
     * because the code dereferences get(id). The early return also keeps an empty map from
     * producing an "in ()" clause. SQL and naming failures are rethrown unchecked.
     */
    @SuppressWarnings("unchecked")
    void populateAccounts(HashMap<String, Account> accountMap) {

        if (jndiUrl == null || accountMap.isEmpty()) {
            return;
        }

        // The keys are copied into a list so the order is fixed. Placeholder i+1 is then bound to
        // ids.get(i) in both queries.
        ArrayList<String> ids = new ArrayList<String>(accountMap.keySet());
        // One "?" per id, separated by commas. For three ids this builds "?,?,?", which is spliced
        // into both IN clauses, so no id value is ever part of the SQL text.
        StringBuffer placeholders = new StringBuffer();
        for (int i = 0; i < ids.size(); i++) {
            if (i > 0) {
                placeholders.append(",");
            }
            placeholders.append("?");
        }

        try {
            // The shared ctx and conn fields are assigned here so that the finally block can close
            // them on every exit path.
            ctx = new InitialContext();
            Context envContext = (Context) ctx.lookup("java:/comp/env");
            DataSource ds = (DataSource) envContext.lookup(jndiUrl);
            conn = ds.getConnection();

            StringBuffer sql = new StringBuffer();

            //fill in the sold-to numbers
            System.out.println("mdmIds :: "+ids);
            // One account can have several sold-to rows, and each row adds one more entry to that
            // account's soldToNumbers.
            sql.append("select mdm_acc_number, company_sold_to from IDMDA.COMPANY_MDMACC_SOLDTO where mdm_acc_number in (").append(placeholders).append(")");
            System.out.println("SQL 1:: "+sql.toString());
            PreparedStatement pstmt = conn.prepareStatement(sql.toString());
            // The statement is kept in the shared field so the finally block can close it if the
            // query below throws.
            stmt = pstmt;
            for (int i = 0; i < ids.size(); i++) {
                pstmt.setString(i + 1, ids.get(i));
            }
            rs = pstmt.executeQuery();
            while(rs.next())
            {
                String id = rs.getString("mdm_acc_number");
                String soldTo = rs.getString("company_sold_to");
                System.out.println("id :: "+id);
                LOGGER.info("Found sold-to: " + soldTo);
                // The id read from the row is used as the map key as it is. A returned id that is
                // not a key of accountMap makes get return null, and the add then throws.
                accountMap.get(id).soldToNumbers.add(soldTo);
            }
            rs.close();

            // The buffer is emptied and reused, so the second statement starts from a clean
            // string.
            sql.setLength(0);
            sql.append("select * from idmda.company_detail where company_da_id in (").append(placeholders).append(")");
            System.out.println("SQL 2:: "+sql.toString());
            // The first statement is closed here because stmt is about to be reassigned. From now
            // on the finally block only knows about the second statement.
            pstmt.close();
            pstmt = conn.prepareStatement(sql.toString());
            stmt = pstmt;
            for (int i = 0; i < ids.size(); i++) {
                pstmt.setString(i + 1, ids.get(i));
            }
            rs = pstmt.executeQuery();
            while(rs.next())
            {
                String id=rs.getString("company_da_id");
                Account a = accountMap.get(id);
                // The street is stored as a one-element array. Any other elements companyAddress
                // had are replaced.
                a.companyAddress=new String[]{rs.getString("company_street")};
                a.companyCity=rs.getString("company_city");
                a.companyCountry=rs.getString("company_country");
                a.companyName=rs.getString("company_legal_name");
                a.companyTelephone=rs.getString("company_primary_telephone");
                a.currency=rs.getString("company_currency");
                a.role=rs.getString("company_role");
                a.type=rs.getString("company_type");
            }
        }
        catch (SQLException ex) {
            // Checked JDBC and JNDI failures are wrapped, so callers of this package-private
            // method see only unchecked exceptions.
            throw new RuntimeException(ex);
        }
        catch (NamingException ex) {
            throw new RuntimeException(ex);
        }
        finally {
            // Each close sits in its own try block, so a failure closing one resource does not
            // skip the others. Errors during cleanup are dropped.
            try { if (rs != null) {
                    rs.close();
                }
            } catch (Throwable t) {}
            try { if (stmt != null) {
                    stmt.close();
                }
            } catch (Throwable t) {}
            try { if (conn != null) {
                    conn.close();
                }
            } catch (Throwable t) {}
            try { if (ctx != null) {
                    ctx.close();
                }
            } catch (Throwable t) {}
        }
    }

    /**
     * Handles shared by most of the database methods. Each method assigns them, uses them, and
     * closes them in its own finally block. getAllDBPreferecesByCustId and getDBPreferecesByCustId
     * declare locals with the same names and do not touch these fields.
     */
    InitialContext ctx = null;
    Connection conn = null;
    Statement stmt = null;
    ResultSet rs = null;


    /**
     * Stores the DataSource name and builds the LDAP environment. A null ldapUsername leaves out
     * the authentication properties, so no simple-bind identity is set. A null jdbcJndiUrl turns
     * off the database paths that check jndiUrl.
     */
    public UserService(String ldapUsername, String ldapPassword, String ldapUrl, String jdbcJndiUrl) {

        this.jndiUrl = jdbcJndiUrl;

        ldapEnv = new Hashtable<>();
        // Selects the JDK's built-in LDAP provider through its standard context factory class
        // name.
        ldapEnv.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        ldapEnv.put(Context.PROVIDER_URL, ldapUrl);
        if (ldapUsername != null) {
            // Simple authentication sends the principal and password as given. Both are set only
            // when a username is supplied.
            ldapEnv.put(Context.SECURITY_AUTHENTICATION, "simple");
            ldapEnv.put(Context.SECURITY_PRINCIPAL, ldapUsername);
            ldapEnv.put(Context.SECURITY_CREDENTIALS, ldapPassword);
        }
        // Enables the JDK LDAP provider's connection pooling. This matters because the class
        // creates a new InitialDirContext for almost every operation.
        ldapEnv.put("com.sun.jndi.ldap.connect.pool", "true");

    }

    /**
     * Two lookups: the database turns the remote user id into an email address, and LDAP then
     * finds the user by mail. When no user_ row matches, or jndiUrl is null, the LDAP search is
     * given a null email.
     */
    public User getUserByRemoteUser(String remoteUser) {

        return getUserByEmail(getEmailByRemoteUser(remoteUser));
    }

    /**
     * Opens a directory context for this call only and passes it, with a mail filter and its
     * argument, to the User constructor. The constructor's not-found exception becomes a null
     * result, and other naming failures are rethrown unchecked. The context is closed as soon as
     * the constructor returns, so the User can use it only during construction.
     */
    public User getUserByEmail(String email) {

        InitialDirContext rootCtx = null;

        try {
            rootCtx = new InitialDirContext(ldapEnv); // throws NamingException
            return new User(rootCtx, "(mail={0})", new Object[]{email}, this); // throws NamingException, UserNotFoundException
        }
        catch (NamingException e) {
            throw new RuntimeException(e);
        }
        catch (UserNotFoundException e) {
            return null;
        }
        finally {
            if (rootCtx != null) {
                try {
                    rootCtx.close();
                }
                catch (NamingException ignore) {
                }
            }
        }
    }

    /**
     * The same as getUserByEmail, except that the filter matches the given value against either of
     * two attributes. The {0} placeholder appears twice and both places take the single argument.
     */
    public User getUserByCustId(String userNumber) {

        //lexCustUid
        InitialDirContext rootCtx = null;

        try {
            rootCtx = new InitialDirContext(ldapEnv); // throws NamingException
            return new User(rootCtx, "(|(lexcustuid={0})(employeeNumber={0}))", new Object[]{userNumber}, this);  // throws NamingException, UserNotFoundException
        }
        catch (NamingException e) {
            throw new RuntimeException(e);
        }
        catch (UserNotFoundException e) {
            return null;
        }
        finally {
            if (rootCtx != null) {
                try {
                    rootCtx.close();
                }
                catch (NamingException ignore) {
                }
            }
        }
    }

    /**
     * Returns the emailaddress column of the first matching user_ row, or null when there is no
     * row or no DataSource name. Extra rows are ignored.
     */
    protected String getEmailByRemoteUser(String remoteUser) {


        if (jndiUrl == null) {
            return null;
        }

        // The statement is a local variable here, while the context, connection and result set use
        // the shared fields.
        PreparedStatement pstmt = null;

        try {
            ctx = new InitialContext();
            Context envContext = (Context) ctx.lookup("java:/comp/env");
            DataSource ds = (DataSource) envContext.lookup(jndiUrl);
            conn = ds.getConnection();
            pstmt = conn.prepareStatement("select emailaddress from user_ where userid=?");
            pstmt.setString(1, remoteUser);

            rs = pstmt.executeQuery();
            if (rs.next()) {
                return rs.getString("emailaddress");
            }
            else {
                return null;
            }
        }
        catch (SQLException ex) {
            throw new RuntimeException(ex);
        }
        catch (NamingException ex) {
            throw new RuntimeException(ex);
        }
        finally {
            try { if (rs != null) {
                    rs.close();
                }
            } catch (Throwable t) {}
            try { if (pstmt != null) {
                    pstmt.close();
                }
            } catch (Throwable t) {}
            try { if (conn != null) {
                    conn.close();
                }
            } catch (Throwable t) {}
            try { if (ctx != null) {
                    ctx.close();
                }
            } catch (Throwable t) {}
        }
    }

    /**
     * Returns the ids of active companies linked to companymdmId at the level given by userLevel.
     * The level decides which column is compared with the id. The TreeSet returns the ids sorted
     * and drops duplicates. The set is empty when jndiUrl is null or no row matches.
     */
    public Set<String> getGlobalorDomesticorLegalLevelAccounts(String companymdmId, String userLevel) {
        if (jndiUrl == null) {
            return new TreeSet<String>();
        }
        Set<String> accountIdsSet = new TreeSet<String>();

        try {
             ctx = new InitialContext();
             Context envContext = (Context) ctx.lookup("java:/comp/env");
             DataSource ds = (DataSource) envContext.lookup(jndiUrl);
             conn = ds.getConnection();

             StringBuffer sql = new StringBuffer();

            sql.append("select company_da_id from idmda.company_detail where  ");
            // For example, "DOMESTIC" gives "select company_da_id from idmda.company_detail where
            // company_mdm_domestic_ult_no =? and company_status='A'". The extra spaces do not
            // matter to the SQL.
            if ("GLOBAL".equals(userLevel)) {
                sql.append("company_mdm_global_ult_no =? ");
            }
            else if ("DOMESTIC".equals(userLevel)) {
                sql.append("company_mdm_domestic_ult_no =? ");
            }
            else if ("LEGAL".equals(userLevel)) {
                sql.append("company_mdm_id =? ");
            }
            sql.append("and company_status='A'");
            System.out.println("sql query ::" + sql);

            PreparedStatement pstmt = conn.prepareStatement(sql.toString());
            stmt = pstmt;
            // Every branch adds exactly one placeholder, so index 1 is the only parameter to bind.
            pstmt.setString(1, companymdmId);
            rs = pstmt.executeQuery();

            while (rs.next()) {
                String id = rs.getString("company_da_id");
                accountIdsSet.add(id);
            }
            // This early close is repeated in the finally block, and closing a JDBC result set
            // that is already closed has no effect.
            rs.close();
        }catch (SQLException ex) {
            throw new RuntimeException(ex);
        } catch (NamingException ex) {
            throw new RuntimeException(ex);
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
            } catch (Throwable t) {
            }
            try {
                if (stmt != null) {
                    stmt.close();
                }
            } catch (Throwable t) {
            }
            try {
                if (conn != null) {
                    conn.close();
                }
            } catch (Throwable t) {
            }
            try {
                if (ctx != null) {
                    ctx.close();
                }
            } catch (Throwable t) {
            }
        }
        return accountIdsSet;

    }

    /**
     * Returns the name of the company at the requested level for the given id. The name is taken
     * from the global, domestic or legal name column, and only from active rows with a non-null
     * name. Unlike the other readers, this method catches every failure, logs it as a warning, and
     * returns null or whatever it had read.
     */
    public String getCompany(String companymdmId, String userLevel) {

        if (jndiUrl == null) {
            return null;
        }

        String company = null;

        try {
            ctx = new InitialContext();
            Context envContext = (Context) ctx.lookup("java:/comp/env");
            DataSource ds = (DataSource) envContext.lookup(jndiUrl);
            conn = ds.getConnection();
            StringBuffer sql = new StringBuffer();
            System.out.println("userLevel :: "+userLevel);
            if ("GLOBAL".equals(userLevel)) {
                sql.append(
                        "select company_mdm_global_ult_name from idmda.company_detail where company_mdm_global_ult_name is not null and ");
                // rownum=1 limits the query to at most one row, so the loop below assigns company
                // at most once.
                sql.append(" rownum=1 and company_mdm_global_ult_no =? ");
            }
            else if ("DOMESTIC".equals(userLevel)) {
                sql.append(
                        "select company_mdm_domestic_ult_name from idmda.company_detail where  company_mdm_domestic_ult_name is not null and ");
                sql.append(" rownum=1 and company_mdm_domestic_ult_no =? ");
            }
            else if ("LEGAL".equals(userLevel)) {
                sql.append(
                        "select company_legal_name from idmda.company_detail where  company_legal_name is not null and ");
                sql.append(" rownum=1 and company_mdm_id =? ");
            }
            sql.append("and company_status='A'");
            System.out.println("sql query ::" + sql);

            PreparedStatement pstmt = conn.prepareStatement(sql.toString());
            stmt = pstmt;
            pstmt.setString(1, companymdmId);
            rs = pstmt.executeQuery();

            while (rs.next()) {
                // The selected column changes with the level, so the value is read by position
                // instead of by name.
                company = rs.getString(1);
            }
            System.out.println("Company Name :: "+company);
            rs.close();


        }
        catch (SQLException ex) {
            // SQL, naming and any other failures all end up as log warnings. The caller only sees
            // a null company.
            LOGGER.warning("SQL Exception getting company... no DB configured with User Service");
        }
        catch (NamingException ex) {
            LOGGER.warning("Naming Exception getting company... no DB configured with User Service");
        }
        catch ( Throwable t) {
            LOGGER.warning("Naming Exception getting company... no DB configured with User Service");
        }

        finally {
            System.out.println("39");
            try { if (rs != null) {
                    rs.close();
                }
            } catch (Throwable t) {}
            try { if (stmt != null) {
                    stmt.close();
                }
            } catch (Throwable t) {}
            try { if (conn != null) {
                    conn.close();
                }
            } catch (Throwable t) {}
            try { if (ctx != null) {
                    ctx.close();
                }
            } catch (Throwable t) {}
        }
        return company;
    }

    /**
     * Resolves the user by email. It then writes the value to every destination that getPref
     * configures for prefName and the shared key: an upsert for "DB", an LDAP attribute for any
     * other destination. The CustomExceptions thrown here, for an unknown user, a shared key or
     * preference that getPref refuses, or a DB or LDAP failure, reach the caller; any other
     * exception is only logged.
     */
    public void setUserPrefByEmail(String emailID, String prefName, String value, String ShareKey)
            throws CustomException {

        // Set by the DB branch after it finishes without an exception, or by updatPrefLDAP. It
        // decides whether audit runs after the loop.
        boolean status = false;
        try{

        // getUserByEmail returns null when no user is found. The getId call below then throws a
        // NullPointerException, and the outer catch only logs it.
        User usr = getUserByEmail(emailID);

        if (usr.getId() == null) {
            throw new CustomException("Invalid user", "GEN_ERROR");
        }



        // For a non-empty prefName, getPref returns a map from destination to stored name, so each
        // destination is handled once per call. A null result (jndiUrl is null) skips the whole
        // loop, and no audit is written.
        HashMap preference = getPref(prefName, ShareKey);
        if (preference != null) {
            Set setpref = preference.entrySet();
            Iterator itrpref = setpref.iterator();
            while (itrpref.hasNext()) {
                Map.Entry entrypref = (Map.Entry) itrpref.next();
                String destination = (String) entrypref.getKey();
                String name = (String) entrypref.getValue();
                // Only the key "DB", in any case, goes to the database. Every other destination
                // key is treated as an LDAP attribute.
                if ("DB".equalsIgnoreCase(destination)) {
                    try {
                        ctx = new InitialContext();
                        Context envContext = (Context) ctx.lookup("java:/comp/env");
                        DataSource ds = (DataSource) envContext.lookup(jndiUrl);
                        conn = ds.getConnection();

                        String sql;
                        // With auto-commit off, the existence check and the update or insert share
                        // one transaction, which the finally block commits.
                        conn.setAutoCommit(false);
                        sql = "select NAME from idmda.STORE_USER_PREFERENCES where USERNUMBER=?  AND NAME =?";
                        PreparedStatement pstmt = conn.prepareStatement(sql);
                        stmt = pstmt;
                        pstmt.setString(1, usr.getId());
                        pstmt.setString(2, name);
                        rs = pstmt.executeQuery();
                        // The existence check picks the statement. For example, user 42 with name
                        // "theme" and no row gets an INSERT of (42, theme, value). If the row
                        // exists, an UPDATE changes only its VALUE.
                        if (rs.next()) {
                            sql = "UPDATE idmda.STORE_USER_PREFERENCES SET VALUE =?  where USERNUMBER=?  AND NAME =?";
                            try (PreparedStatement update = conn.prepareStatement(sql)) {
                                update.setString(1, value);
                                update.setString(2, usr.getId());
                                update.setString(3, name);
                                update.executeUpdate();
                            }
                        }
                        else {
                            sql = "INSERT INTO idmda.STORE_USER_PREFERENCES(USERNUMBER,NAME,VALUE) VALUES(?,?,?)";
                            try (PreparedStatement insert = conn.prepareStatement(sql)) {
                                insert.setString(1, usr.getId());
                                insert.setString(2, name);
                                insert.setString(3, value);
                                insert.executeUpdate();
                            }
                        }
                    }catch (SQLException ex) {
                        // Any SQL failure becomes the SQL_ERROR code. Every other failure in this
                        // block, including a naming failure, is reported as "Invalid user".
                        throw new CustomException("SQL Exception", "SQL_ERROR");
                    } catch (Exception ex) {
                        throw new CustomException("Invalid user", "GEN_ERROR");
                    }
                    finally {
                        // the commit is attempted even after a failure
                        try {
                            conn.commit();
                            if (rs != null) {
                                rs.close();
                            }
                            if (stmt != null) {
                                stmt.close();
                            }
                            if (conn != null) {
                                conn.close();
                            }
                            if (ctx != null) {
                                ctx.close();
                            }
                        } catch (Throwable t) {
                        }
                    }
                    // This line is reached only when the try block did not throw, because both
                    // catch blocks rethrow.
                    status = true;
                }
                else {
                    DirContext rootCtx = null;
                    try{
                    // A new directory context is opened for each LDAP destination and closed in
                    // this branch's finally block.
                    rootCtx = new InitialDirContext(ldapEnv);
                    SearchControls ctls = new SearchControls();
                    ctls.setSearchScope(SearchControls.SUBTREE_SCOPE);
                    // The empty name searches from the context's base, and SUBTREE_SCOPE covers
                    // every entry below it. The email is passed as a filter argument, not spliced
                    // into the filter text.
                    NamingEnumeration<SearchResult> enumeration = rootCtx.search("", "(mail={0})", new Object[]
                            {emailID}, ctls);
                    SearchResult sr = null;
                    String dn = null;
                    while (enumeration.hasMore()) {
                        sr = enumeration.next();
                        // Every match overwrites sr and dn, so the last entry returned is the one
                        // modified. The full name is lower-cased. For example, "CN=Ab" under
                        // "dc=example,dc=com" gives "cn=ab,dc=example,dc=com". With no match, sr
                        // stays null and the next line throws.
                        dn = sr.getNameInNamespace().toLowerCase();
                    }
                    // The attributes of the matched entry are passed on so that updatPrefLDAP can
                    // choose between adding and replacing the attribute.
                    Attributes attrs = sr.getAttributes();
                    status = updatPrefLDAP(attrs, dn, name, value);

                    } catch (Exception ex) {
                        throw new CustomException("LDAP Exception", "GEN_ERROR");
                    } finally {
                        try { if (rootCtx != null) {
                                rootCtx.close();
                            }
                        } catch (Throwable t) {}
                    }
                }
            }
            // The user's userid is stored in the audit row's EMAIL column, together with the
            // preference name and the shared key.
            if(status){
                LOGGER.info("User preference added successfully");
                audit(usr.getUserid(),prefName,"CREATE/UPDATE",ShareKey);
            }

        }

        }catch (CustomException ex) {
            // CustomException is rethrown as it is. Any other exception, such as one from audit or
            // from a null user, is only logged.
            throw ex;
        } catch (Exception ex) {
            LOGGER.info(ex.getMessage());
        }


    }


    /**
     * The same flow as setUserPrefByEmail, except that the user is resolved by customer id and the
     * LDAP entry is found with a filter that tests the id against either of two attributes.
     * Unknown users, getPref refusals, and DB or LDAP failures reach the caller as
     * CustomException.
     */
    public void setUserPrefByCustId(String custId, String prefName, String value, String ShareKey )
            throws CustomException {

        boolean status = false;
        try{
        User usr = getUserByCustId(custId);
        // A null from getUserByCustId throws here, before the message check, and the outer catch
        // only logs it.
        if (usr.getId() == null) {
            throw new CustomException("Invalid user ", "GEN_ERROR");
        }

        HashMap preference = getPref(prefName, ShareKey);
        if (preference != null) {
            Set setpref = preference.entrySet();
            Iterator itrpref = setpref.iterator();
            while (itrpref.hasNext()) {
                Map.Entry entrypref = (Map.Entry) itrpref.next();
                String destination = (String) entrypref.getKey();
                String name = (String) entrypref.getValue();
                if ("DB".equalsIgnoreCase(destination)) {
                    try {
                        ctx = new InitialContext();

                        Context envContext = (Context) ctx.lookup("java:/comp/env");
                        DataSource ds = (DataSource) envContext.lookup(jndiUrl);
                        conn = ds.getConnection();

                        String sql;
                        // Auto-commit is turned off so that the select and the write are committed
                        // together in the finally block.
                        conn.setAutoCommit(false);
                        sql = "select NAME from idmda.STORE_USER_PREFERENCES where USERNUMBER=?  AND NAME =?";
                        PreparedStatement pstmt = conn.prepareStatement(sql);
                        stmt = pstmt;
                        pstmt.setString(1, usr.getId());
                        pstmt.setString(2, name);
                        rs = pstmt.executeQuery();
                        // If the row exists its VALUE is updated. Otherwise a new row is inserted
                        // for this user and name.
                        if (rs.next()) {
                            sql = "UPDATE idmda.STORE_USER_PREFERENCES SET VALUE =?  where USERNUMBER=?  AND NAME =?";
                            try (PreparedStatement update = conn.prepareStatement(sql)) {
                                update.setString(1, value);
                                update.setString(2, usr.getId());
                                update.setString(3, name);
                                update.executeUpdate();
                            }
                        }
                        else {
                            sql = "INSERT INTO idmda.STORE_USER_PREFERENCES(USERNUMBER,NAME,VALUE) VALUES(?,?,?)";
                            try (PreparedStatement insert = conn.prepareStatement(sql)) {
                                insert.setString(1, usr.getId());
                                insert.setString(2, name);
                                insert.setString(3, value);
                                insert.executeUpdate();
                            }
                        }
                    }

                    catch (SQLException ex) {

                        // SQL failures map to SQL_ERROR. Any other failure in this DB block is
                        // reported as an invalid user.
                        throw new CustomException("SQL Exception", "SQL_ERROR");
                    }
                    catch (Exception ex) {

                        throw new CustomException("Invalid user", "GEN_ERROR");
                    }
                    finally {
                        try {
                            conn.commit();
                            if (rs != null) {
                                rs.close();
                            }
                            if (stmt != null) {
                                stmt.close();
                            }
                            if (conn != null) {
                                conn.close();
                            }
                            if (ctx != null) {
                                ctx.close();
                            }
                        } catch (Throwable t) {
                        }
                    }
                    status = true;
                }
                else {

                    DirContext rootCtx = null;
                    try{
                    rootCtx = new InitialDirContext(ldapEnv);
                    SearchControls ctls = new SearchControls();
                    ctls.setSearchScope(SearchControls.SUBTREE_SCOPE);
                    // The one argument fills both {0} positions, so an entry matches when either
                    // attribute equals the customer id.
                    NamingEnumeration<SearchResult> enumeration = rootCtx.search("",
                            "(|(lexcustuid={0})(employeeNumber={0}))", new Object[]{custId}, ctls);
                    SearchResult sr = null;
                    String dn = null;
                    while (enumeration.hasMore()) {
                        sr = enumeration.next();
                        // Each match overwrites sr and dn, so the last entry returned is the one
                        // modified.
                        dn = sr.getNameInNamespace().toLowerCase();
                    }
                    Attributes attrs = sr.getAttributes();
                    status = updatPrefLDAP(attrs, dn, name, value);
                    } catch (Exception ex) {
                        throw new CustomException("LDAP Exception", "GEN_ERROR");
                    } finally {
                        try { if (rootCtx != null) {
                                rootCtx.close();
                            }
                        } catch (Throwable t) {}
                    }
                }
            }
            // audit runs only when the last destination handled set status, because each
            // destination overwrites it.
            if(status){
                LOGGER.info("User preference added successfully");
                audit(usr.getUserid(),prefName,"CREATE/UPDATE",ShareKey);
            }
        }
    } catch (CustomException ex) {
        throw ex;
    } catch (Exception ex) {

        LOGGER.info(ex.getMessage());
    }
}

    /**
     * Removes the preference from each configured destination. The DB row is deleted only if it
     * exists. The LDAP attribute is removed only if the entry has an attribute whose id matches
     * the name case-insensitively. DB failures are logged and the loop goes on. LDAP failures
     * become CustomException, which reaches the caller, as do an unknown user and getPref's
     * refusals.
     */
    public void deleteUserPrefByEmail(String emailID, String prefName, String ShareKey) throws CustomException {

        // Set only when a DB row is actually deleted or an LDAP attribute is actually removed. It
        // decides between the audit and the "does not exist" log line.
        boolean status = false;
        try{
        User usr = getUserByEmail(emailID);
        if (usr.getId() == null) {
            throw new CustomException("Invalid user ", "GEN_ERROR");
        }

        HashMap pref = getPref(prefName, ShareKey);
        if (pref != null) {
            Set setpref = pref.entrySet();
            Iterator itrpref = setpref.iterator();
            while (itrpref.hasNext()) {
                Map.Entry entrypref = (Map.Entry) itrpref.next();
                String destination = (String) entrypref.getKey();
                String name = (String) entrypref.getValue();
                if ("DB".equalsIgnoreCase(destination)) {
                    try {

                        ctx = new InitialContext();
                        Context envContext = (Context) ctx.lookup("java:/comp/env");
                        DataSource ds = (DataSource) envContext.lookup(jndiUrl);
                        conn = ds.getConnection();
                        StringBuffer sql = new StringBuffer();
                        conn.setAutoCommit(false);
                        sql.append(
                                "select NAME from idmda.STORE_USER_PREFERENCES where USERNUMBER=?  AND NAME =?");
                        PreparedStatement pstmt = conn.prepareStatement(sql.toString());
                        stmt = pstmt;
                        pstmt.setString(1, usr.getId());
                        pstmt.setString(2, name);
                        rs = pstmt.executeQuery();
                        // The row is deleted only if the select found it. A missing row leaves
                        // status unchanged, so this destination does not count as a change.
                        if (rs.next()) {
                            sql = new StringBuffer();
                            sql.append("DELETE idmda.STORE_USER_PREFERENCES  where USERNUMBER=?  AND NAME =?");
                            try (PreparedStatement delete = conn.prepareStatement(sql.toString())) {
                                delete.setString(1, usr.getId());
                                delete.setString(2, name);
                                delete.executeUpdate();
                            }
                            status = true;
                        }
                    }

                    catch (SQLException ex) {
                      // DB failures here are logged, and the loop goes on to the next destination.
                      // Only the LDAP branch below turns failures into CustomException.
                      LOGGER.info(ex.getMessage());
                    }
                    catch (Exception ex) {
                      LOGGER.info(ex.getMessage());
                    }

                    finally {
                        try {
                            // The commit runs whether or not the delete succeeded. Any error
                            // during cleanup, including a failed commit, is dropped.
                            conn.commit();
                            if (rs != null) {
                                rs.close();
                            }
                            if (stmt != null) {
                                stmt.close();
                            }
                            if (conn != null) {
                                conn.close();
                            }
                            if (ctx != null) {
                                ctx.close();
                            }
                        } catch (Throwable t) {
                        }
                    }
                }


                else {

                    InitialDirContext rootCtx = null;
                    try
                    {
                    rootCtx = new InitialDirContext(ldapEnv);
                    SearchControls ctls = new SearchControls();
                    ctls.setSearchScope(SearchControls.SUBTREE_SCOPE);
                    NamingEnumeration<SearchResult> enumeration = rootCtx.search("", "(mail={0})", new Object[]
                            {emailID}, ctls);
                    SearchResult sr = null;
                    String dn = null;
                    while (enumeration.hasMore()) {
                        sr = enumeration.next();
                        dn = sr.getNameInNamespace().toLowerCase();
                    }
                    Attributes attrs = sr.getAttributes();
                    // Removes the attribute only when the entry has an attribute whose id equals
                    // name, ignoring case. For example, name "Theme" matches an attribute with id
                    // "theme". The empty value passed on tells updatPrefLDAP to remove the
                    // attribute.
                    NamingEnumeration<? extends Attribute> attrEnum = attrs.getAll();
                    while (attrEnum.hasMore()) {
                        Attribute attr = attrEnum.next();
                        String key = attr.getID();
                        if (name.equalsIgnoreCase(key)) {
                            status = updatPrefLDAP(attrs, dn, name, "");
                        }
                    }
                }catch (Exception ex) {

                        throw new CustomException("LDAP Exception", "GEN_ERROR");
                    } finally {
                        try { if (rootCtx != null) {
                                rootCtx.close();
                            }
                        } catch (Throwable t) {}
                    }
                }
            }
            // With several destinations, status holds the result of the last one that set it, so
            // one successful removal is enough to write the audit row.
            if(status){

                LOGGER.info("User preference deleted successfully");
                audit(usr.getUserid(),prefName,"DELETE",ShareKey);

            }
            else {
            LOGGER.info("User preference does not exist");
        }
        }
        }
                     catch (CustomException ex) {
                         throw ex;
                     }
                     catch (Exception ex) {
            LOGGER.info(ex.getMessage());
        }

    }

 /**
  * The same as deleteUserPrefByEmail, but the user is resolved by customer id. LDAP failures are
  * only logged in this variant, so apart from an unknown user, getPref refusals are the only
  * CustomExceptions the caller sees.
  */
 public void deleteUserPrefByCustId(String custId, String prefName, String ShareKey) throws CustomException {

        boolean status = false;
        try{
        User usr = getUserByCustId(custId);
        if (usr.getId() == null) {
            throw new CustomException("User Does Not Exist ", "GEN_ERROR");
        }
        HashMap pref = getPref(prefName, ShareKey);
        if (pref != null) {
            Set setpref = pref.entrySet();
            Iterator itrpref = setpref.iterator();
            while (itrpref.hasNext()) {
                Map.Entry entrypref = (Map.Entry) itrpref.next();
                String destination = (String) entrypref.getKey();
                String name = (String) entrypref.getValue();
                if ("DB".equalsIgnoreCase(destination)) {
                    try {
                        ctx = new InitialContext();
                        Context envContext = (Context) ctx.lookup("java:/comp/env");
                        DataSource ds = (DataSource) envContext.lookup(jndiUrl);
                        conn = ds.getConnection();
                        StringBuffer sql = new StringBuffer();
                        conn.setAutoCommit(false);
                        sql.append(
                                "select NAME from idmda.STORE_USER_PREFERENCES where USERNUMBER=?  AND NAME =?");
                        PreparedStatement pstmt = conn.prepareStatement(sql.toString());
                        stmt = pstmt;
                        pstmt.setString(1, usr.getId());
                        pstmt.setString(2, name);
                        rs = pstmt.executeQuery();
                        // The delete runs only for an existing row, and only then is status set to
                        // true.
                        if (rs.next()) {
                            sql = new StringBuffer();
                            sql.append("DELETE idmda.STORE_USER_PREFERENCES  where USERNUMBER=?  AND NAME =?");
                            try (PreparedStatement delete = conn.prepareStatement(sql.toString())) {
                                delete.setString(1, usr.getId());
                                delete.setString(2, name);
                                delete.executeUpdate();
                            }
                            status = true;
                        }
                    }
                   catch (SQLException ex) {
                       LOGGER.info(ex.getMessage());
                    }
                    catch (Exception ex) {
                       LOGGER.info(ex.getMessage());
                    }
                    finally {
                        try {
                            conn.commit();
                            if (rs != null) {
                                rs.close();
                            }
                            if (stmt != null) {
                                stmt.close();
                            }
                            if (conn != null) {
                                conn.close();
                            }
                            if (ctx != null) {
                                ctx.close();
                            }
                        } catch (Throwable t) {
                        }
                    }
                }
                else {

                    // Same lookup as in setUserPrefByCustId: the last entry matching either
                    // attribute is the one changed.
                    InitialDirContext rootCtx = null;
                    try
                    {
                    rootCtx = new InitialDirContext(ldapEnv);
                    SearchControls ctls = new SearchControls();
                    ctls.setSearchScope(SearchControls.SUBTREE_SCOPE);
                    NamingEnumeration<SearchResult> enumeration = rootCtx.search("",
                            "(|(lexcustuid={0})(employeeNumber={0}))", new Object[]{custId}, ctls);
                    SearchResult sr = null;
                    String dn = null;
                    while (enumeration.hasMore()) {
                        sr = enumeration.next();
                        dn = sr.getNameInNamespace().toLowerCase();
                    }
                    Attributes attrs = sr.getAttributes();
                    NamingEnumeration<? extends Attribute> attrEnum = attrs.getAll();
                    while (attrEnum.hasMore()) {
                        Attribute attr = attrEnum.next();
                        String key = attr.getID();
                        if (name.equalsIgnoreCase(key)) {
                            status = updatPrefLDAP(attrs, dn, name, "");
                        }
                    }
                    }
                    catch (Exception ex) {
                       // Unlike the email variant, LDAP failures here are logged, not rethrown.
                       LOGGER.info(ex.getMessage());
                    } finally {
                        try { if (rootCtx != null) {
                                rootCtx.close();
                            }
                        } catch (Throwable t) {}
                    }
                }
            }

        if (status) {
         LOGGER.info("User preference deleted successfully");
        // The preference name is passed to the audit row, so it records exactly which preference
        // was removed.
        audit(usr.getUserid(),prefName,"DELETE",ShareKey);

            }
            else {
            LOGGER.info("User preference does not exist");
        }}}

        catch (CustomException ex) {
            throw ex;
        }
        catch (Exception ex) {
            LOGGER.info(ex.getMessage());
        }
}

  /**
   * An empty prefName makes getPref return every configuration row for the shared key, as a map
   * from name to destination, so every stored preference of the key is cleared.
   */
  public void deleteAllUserPrefByEmailId(String emailID,String SharedKey) throws CustomException {

        try{
        // Set by any DB delete or LDAP removal during the loop. It decides whether the "DELETE
        // All" audit row is written.
        boolean status = false;
        User usr = getUserByEmail(emailID);
        if (usr.getId() == null) {
            throw new CustomException("User Does Not Exist ", "GEN_ERROR");
        }
        // The empty name makes getPref return every configuration row of the shared key. It throws
        // if the key has no rows.
        HashMap pref = getPref("",SharedKey);
        if (pref != null) {
            Set setpref = pref.entrySet();
            Iterator itrpref = setpref.iterator();
            while (itrpref.hasNext()) {
                Map.Entry entrypref = (Map.Entry) itrpref.next();
                // The keys and values are the other way round from the single-preference methods:
                // each key is a stored name and each value is its destination.
                String name = (String) entrypref.getKey();
                String destination = (String) entrypref.getValue();
                if ("DB".equalsIgnoreCase(destination)) {
                    try {
                        ctx = new InitialContext();
                        Context envContext = (Context) ctx.lookup("java:/comp/env");
                        DataSource ds = (DataSource) envContext.lookup(jndiUrl);
                        conn = ds.getConnection();
                        StringBuffer sql = new StringBuffer();
                        conn.setAutoCommit(false);
                        // Each configured name is checked and deleted separately, inside its own
                        // connection and transaction.
                        sql.append("select NAME from idmda.STORE_USER_PREFERENCES where USERNUMBER=?  AND NAME =?");
                        PreparedStatement pstmt = conn.prepareStatement(sql.toString());
                        stmt = pstmt;
                        pstmt.setString(1, usr.getId());
                        pstmt.setString(2, name);
                        rs = pstmt.executeQuery();
                        if (rs.next()) {
                            sql = new StringBuffer();
                            sql.append("DELETE idmda.STORE_USER_PREFERENCES  where USERNUMBER=?  AND NAME =?");
                            try (PreparedStatement delete = conn.prepareStatement(sql.toString())) {
                                delete.setString(1, usr.getId());
                                delete.setString(2, name);
                                delete.executeUpdate();
                            }
                            status = true;
                        }
                    }
                   catch (SQLException ex) {
                      LOGGER.info(ex.getMessage());
                    }
                    catch (Exception ex) {
                       LOGGER.info(ex.getMessage());
                    }
                    finally {
                        try {
                            conn.commit();
                            if (rs != null) {
                                rs.close();
                            }
                            if (stmt != null) {
                                stmt.close();
                            }
                            if (conn != null) {
                                conn.close();
                            }
                            if (ctx != null) {
                                ctx.close();
                            }
                        } catch (Throwable t) {
                        }
                    }
                }
                else {

                    InitialDirContext rootCtx = null;
                    try

                        {
                            rootCtx = new InitialDirContext(ldapEnv);
                            SearchControls ctls = new SearchControls();
                            ctls.setSearchScope(SearchControls.SUBTREE_SCOPE);
                            NamingEnumeration<SearchResult> enumeration = rootCtx.search("", "(mail={0})", new Object[]{emailID}, ctls);
                            SearchResult sr = null;
                            String dn = null;
                            while (enumeration.hasMore()) {
                                sr = enumeration.next();
                                dn = sr.getNameInNamespace().toLowerCase();
                            }

                            Attributes attrs = sr.getAttributes();
                            NamingEnumeration<? extends Attribute> attrEnum = attrs.getAll();
                            while (attrEnum.hasMore()) {
                                Attribute attr = attrEnum.next();
                                String key = attr.getID();
                                // The name is compared with every attribute id of the last matched
                                // entry, ignoring case. Only a match leads to the remove call.
                                if (name.equalsIgnoreCase(key)) {
                                    status = updatPrefLDAP(attrs, dn, name, "");
                                }
                            }
                        }
                        catch (Exception ex)
                        {
                            // An LDAP failure for one name is logged, and the loop moves on to the
                            // next name.
                            LOGGER.info(ex.getMessage());
                        } finally {
                            try { if (rootCtx != null) {
                                    rootCtx.close();
                                }
                            } catch (Throwable t) {}
                        }
                }
            }
            if (status) {
            LOGGER.info("User preference deleted successfully");
            // An empty preference name tells audit to look up a PREF_NAME for the shared key and
            // record that name.
            audit(usr.getUserid(),"","DELETE All",SharedKey);
            }
        else {
            LOGGER.info("User preference does not exist");
        }
        }

        }
                  catch (CustomException ex) {
                      throw ex;
                  }
                  catch (Exception ex) {
            LOGGER.info(ex.getMessage());
        }

    }

     /**
      * The same as deleteAllUserPrefByEmailId, but the user is resolved by customer id. The LDAP
      * entry is found with the filter that tests the id against either of two attributes.
      */
     public void deleteAllUserPrefByCustID(String CustID,String SharedKey) throws CustomException {

        try{
        boolean status = false;

        User usr = getUserByCustId(CustID);
        if (usr.getId() == null) {
            throw new CustomException("User Does Not Exist ", "GEN_ERROR");
        }
        HashMap pref = getPref("",SharedKey);
        if (pref != null) {
            Set setpref = pref.entrySet();
            Iterator itrpref = setpref.iterator();
            while (itrpref.hasNext()) {
                Map.Entry entrypref = (Map.Entry) itrpref.next();
                // A map from name to destination, as returned by getPref for an empty preference
                // name.
                String name = (String) entrypref.getKey();
                String destination = (String) entrypref.getValue();
                if ("DB".equalsIgnoreCase(destination)) {
                    try {
                        ctx = new InitialContext();
                        Context envContext = (Context) ctx.lookup("java:/comp/env");
                        DataSource ds = (DataSource) envContext.lookup(jndiUrl);
                        conn = ds.getConnection();
                        StringBuffer sql = new StringBuffer();
                        conn.setAutoCommit(false);
                        sql.append("select NAME from idmda.STORE_USER_PREFERENCES where USERNUMBER=?  AND NAME =?");
                        PreparedStatement pstmt = conn.prepareStatement(sql.toString());
                        stmt = pstmt;
                        pstmt.setString(1, usr.getId());
                        pstmt.setString(2, name);
                        rs = pstmt.executeQuery();
                        if (rs.next()) {
                            sql = new StringBuffer();
                            sql.append("DELETE idmda.STORE_USER_PREFERENCES  where USERNUMBER=?  AND NAME =?");
                            try (PreparedStatement delete = conn.prepareStatement(sql.toString())) {
                                delete.setString(1, usr.getId());
                                delete.setString(2, name);
                                delete.executeUpdate();
                            }
                            status = true;
                        }
                    }
                   catch (SQLException ex) {
                      LOGGER.info(ex.getMessage());
                    }
                    catch (Exception ex) {
                       LOGGER.info(ex.getMessage());
                    }
                    finally {
                        try {
                            conn.commit();
                            if (rs != null) {
                                rs.close();
                            }
                            if (stmt != null) {
                                stmt.close();
                            }
                            if (conn != null) {
                                conn.close();
                            }
                            if (ctx != null) {
                                ctx.close();
                            }
                        } catch (Throwable t) {
                        }
                    }
                }
                else {

                    InitialDirContext rootCtx = null;
                    try

                        {
                            rootCtx = new InitialDirContext(ldapEnv);
                            SearchControls ctls = new SearchControls();
                            ctls.setSearchScope(SearchControls.SUBTREE_SCOPE);
                            // The same customer id argument fills both {0} positions of the
                            // filter.
                            NamingEnumeration<SearchResult> enumeration = rootCtx.search("", "(|(lexcustuid={0})(employeeNumber={0}))", new Object[]{CustID}, ctls);
                            SearchResult sr = null;
                            String dn = null;
                            while (enumeration.hasMore()) {
                                sr = enumeration.next();
                                dn = sr.getNameInNamespace().toLowerCase();
                            }

                            Attributes attrs = sr.getAttributes();
                            NamingEnumeration<? extends Attribute> attrEnum = attrs.getAll();
                            while (attrEnum.hasMore()) {
                                Attribute attr = attrEnum.next();
                                String key = attr.getID();
                                if (name.equalsIgnoreCase(key)) {
                                    // An empty value passed to updatPrefLDAP means the attribute
                                    // is removed.
                                    status = updatPrefLDAP(attrs, dn, name, "");
                                }
                            }
                        }
                        catch (Exception ex)
                        {
                            LOGGER.info(ex.getMessage());
                        } finally {
                            try { if (rootCtx != null) {
                                    rootCtx.close();
                                }
                            } catch (Throwable t) {}
                        }
                }
            }
            if (status) {
            LOGGER.info("User preference deleted successfully");
            // A single audit row covers the whole bulk delete. audit fills in the preference name
            // from the shared key.
            audit(usr.getUserid(),"","DELETE All",SharedKey);
            }
        else {
            LOGGER.info("User preference does not exist");
        }
        }

        }
                  catch (CustomException ex) {
                      throw ex;
                  }
                  catch (Exception ex) {
            LOGGER.info(ex.getMessage());
        }

    }

    /**
     * Returns a map from destination to attribute or column name. An empty prefName asks for every
     * entry configured for the key, as a map from name to destination. Returns null when jndiUrl is
     * null. The first query checks that the shared key has at least one configuration row.
     */
    public HashMap getPref(String prefName, String Sharekey) throws CustomException {
        // Stays null unless at least one configuration row is read. Callers treat null as nothing
        // to do.
        HashMap pref = null;
        if (jndiUrl == null) {
            return null;
        }

        try{
        ctx = new InitialContext();
        Context envContext = (Context) ctx.lookup("java:/comp/env");
        DataSource ds = (DataSource) envContext.lookup(jndiUrl);
        conn = ds.getConnection();

        String sql = "select PREF_NAME ,DESTINATION,NAME from idmda.CONFIG_USER_PREFENECES_DETAILS where Shared_KEY=?";
        PreparedStatement pstmt = conn.prepareStatement(sql);
        stmt = pstmt;
        pstmt.setString(1, Sharekey);
        rs = pstmt.executeQuery();

        // This first query only checks that the shared key exists. It leaves rs on the first row,
        // which the empty-name branch still reads.
        if (!rs.next()) {

            throw new CustomException("Please enter valid shared key", "GEN_ERROR");
        }
        if (!"".equals(prefName)) {
            // Any name containing "GLOBAL" is refused. For example, "APP_GLOBAL_THEME" fails here
            // before the second query runs.
            if (prefName.contains("GLOBAL")) {
                throw new CustomException("Please enter valid User Preference", "GEN_ERROR");
            }
            sql = "select DESTINATION,NAME from idmda.CONFIG_USER_PREFENECES_DETAILS where PREF_NAME =?"
                  + "  AND Shared_KEY=?";

            // Closing the first statement also closes its result set, before both fields are
            // pointed at the second query.
            stmt.close();
            pstmt = conn.prepareStatement(sql);
            stmt = pstmt;
            pstmt.setString(1, prefName);
            pstmt.setString(2, Sharekey);
            rs = pstmt.executeQuery();
            while (rs.next()) {
                if (pref == null) {
                    pref = new HashMap();
                }
                // The map goes from destination (column 1) to name (column 2). If two rows share a
                // destination, the later row replaces the earlier one.
                pref.put(rs.getString(1), rs.getString(2));
            }
        }
        else {
            if (pref == null) {
                pref = new HashMap();
            }
            // An empty prefName reads every configuration row for the shared key, starting with
            // the one the key check already moved to. A destination can hold several names, so
            // this map goes from NAME (column 3) to DESTINATION (column 2).
            do {
                pref.put(rs.getString(3), rs.getString(2));
            } while (rs.next());
        }
        // Reached with null only when a non-empty name matched no row for the key. That case gets
        // the same "valid shared key" message as a missing key.
        if (pref == null) {
            throw new CustomException("Please enter valid shared key", "GEN_ERROR");
        }
        rs.close();
        }
        catch (SQLException ex) {
            // SQL failures become CustomException with GEN_ERROR, a different code from the
            // SQL_ERROR used by the write methods.
            throw new CustomException("SQL Exception", "GEN_ERROR");
        }
        catch (CustomException ex) {
            throw ex;
        }
        catch (Exception ex) {
            // Other failures, such as a naming failure or the NullPointerException from a null
            // prefName, are only logged. The method then returns whatever pref holds, possibly
            // null.
            LOGGER.info(ex.getMessage());
        }
        finally {
            try {
                if (rs != null) {
                    rs.close();
                }
                if (stmt != null) {
                    stmt.close();
                }
                if (conn != null) {
                    conn.close();
                }
                if (ctx != null) {
                    ctx.close();
                }
            } catch (Throwable t) {
            }
        }

        return pref;
    }

    /**
     * Applies a single modification to the entry at dn. An empty value removes the attribute if
     * attrs has it, and returns false without contacting the entry if it does not. A non-empty
     * value replaces the attribute when it is present and adds it when it is not. Naming failures
     * are rethrown unchecked, and the callers turn them into CustomException or a log line.
     */
    public boolean updatPrefLDAP(Attributes attrs, String dn, String Attribute, String value) {

        InitialDirContext rootCtx = null;
        boolean updateStatus = false;

        try {
            rootCtx = new InitialDirContext(ldapEnv);
            ModificationItem[] mods = new ModificationItem[1];
            if (value.equals("")) {
                // The presence test uses the attributes the caller read during its search, not a
                // fresh read of the entry.
                if (null != attrs.get(Attribute)) {
                    mods[0] = new ModificationItem(DirContext.REMOVE_ATTRIBUTE, new BasicAttribute(Attribute));
                }
                else {
                    return false;
                }

            }
            else if (null != attrs.get(Attribute)) {

                // REPLACE_ATTRIBUTE swaps every existing value of the attribute for the one new
                // value.
                mods[0] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, new BasicAttribute(Attribute, value));

            }
            else
                mods[0] = new ModificationItem(DirContext.ADD_ATTRIBUTE, new BasicAttribute(Attribute, value));
            // The dn is the full name built by the caller; names given to the context are relative
            // to its base, so that base is taken off first.
            rootCtx.modifyAttributes(new LdapName(dn).getSuffix(new LdapName(rootCtx.getNameInNamespace()).size()), mods);
            // Set only after modifyAttributes returns, so true means the directory accepted the
            // change.
            updateStatus = true;
        }
        catch (NamingException e) {
            throw new RuntimeException(e);
        } finally {
            if (rootCtx != null) {
                try {
                    rootCtx.close();
                }
                catch (NamingException ignore) {
                }
            }
        }
        return updateStatus;
    }


    /**
     * Returns every stored preference of a customer as a map from NAME to value. It uses local
     * handles, not the shared fields. Every exception inside is caught and dropped, so a failure
     * gives an empty or partly filled map rather than the declared exceptions. If names repeat,
     * the last row wins.
     */
    public Map getAllDBPreferecesByCustId(String customernumber) throws NamingException, SQLException {
        Map<String, String> preferencesMap = new HashMap<String, String>();
        InitialContext ctx = null;
        Connection conn = null;
        Statement stmt = null;
        ResultSet rs = null;

        try{
        ctx = new InitialContext();
        Context envContext = (Context) ctx.lookup("java:/comp/env");
        DataSource ds = (DataSource) envContext.lookup(jndiUrl);
        conn = ds.getConnection();
        String sql = "select NAME,value from idmda.STORE_USER_PREFERENCES where USERNUMBER=?";
        PreparedStatement pstmt = conn.prepareStatement(sql);
        stmt = pstmt;
        pstmt.setString(1, customernumber);
        rs = pstmt.executeQuery();
        while (rs.next()) {
            preferencesMap.put(rs.getString(1), rs.getString(2));
        }
        }
        catch (SQLException ex) {

        }
        catch (Exception ex) {

        }
        finally {
            try {
                // The commit is attempted in its own try block, so a failed commit cannot stop the
                // closes below. It is also attempted when conn was never opened.
                conn.commit();
            } catch (Throwable t) {
            }
            try {
                if (rs != null) {
                    rs.close();
                }
                if (stmt != null) {
                    stmt.close();
                }
                if (conn != null) {
                    conn.close();
                }
                if (ctx != null) {
                    ctx.close();
                }
            } catch (Throwable t) {
            }
        }
        return preferencesMap;
    }

     /**
      * Like getAllDBPreferecesByCustId, but filtered to a single name. The map therefore has at
      * most one key, and repeated rows for that name leave the last value.
      */
     public Map getDBPreferecesByCustId(String customernumber,String prefname) throws NamingException, SQLException {
        Map<String, String> preferencesMap = new HashMap<String, String>();
        InitialContext ctx = null;
        Connection conn = null;
        Statement stmt = null;
        ResultSet rs = null;
        try{
        ctx = new InitialContext();
        Context envContext = (Context) ctx.lookup("java:/comp/env");
        DataSource ds = (DataSource) envContext.lookup(jndiUrl);
        conn = ds.getConnection();
        String sql = "select NAME,VALUE from idmda.STORE_USER_PREFERENCES where USERNUMBER=? and name=?";
        PreparedStatement pstmt = conn.prepareStatement(sql);
        stmt = pstmt;
        pstmt.setString(1, customernumber);
        pstmt.setString(2, prefname);
        rs = pstmt.executeQuery();
        while (rs.next()) {
            preferencesMap.put(rs.getString(1), rs.getString(2));
        }
        }
        catch (SQLException ex) {

        }
        catch (Exception ex) {

        }
        finally {
            try {
                conn.commit();
            } catch (Throwable t) {
            }
            try {
                if (rs != null) {
                    rs.close();
                }
                if (stmt != null) {
                    stmt.close();
                }
                if (conn != null) {
                    conn.close();
                }
                if (ctx != null) {
                    ctx.close();
                }
            } catch (Throwable t) {
            }
        }
        return preferencesMap;
    }


    /**
     * Writes one AUDIT_USER_SERVICE row: email, preference, action, the database's current time
     * formatted as text, and the shared key passed as val. An empty pref is first replaced with
     * the first PREF_NAME configured for val, if there is one. Every failure is silently dropped,
     * so auditing never affects the caller.
     */
    public void audit(String email,String pref,String Action,String val){

        try {
                        ctx = new InitialContext();
                        Context envContext = (Context) ctx.lookup("java:/comp/env");
                        DataSource ds = (DataSource) envContext.lookup(jndiUrl);
                        conn = ds.getConnection();

                        String sql;

                        // Only the empty-pref path runs a query into the shared stmt and rs.
                        // Otherwise the finally block closes whatever handles an earlier call left
                        // there, and closing JDBC objects that are already closed has no effect.
                        if("".equals(pref))
                        {
                            sql="select PREF_NAME  from idmda.CONFIG_USER_PREFENECES_DETAILS where Shared_KEY=?";
                            PreparedStatement pstmt = conn.prepareStatement(sql);
                            stmt = pstmt;
                            pstmt.setString(1, val);
                            rs = pstmt.executeQuery();

                            // When the key has several configuration rows, only the name on the
                            // first row returned is recorded.
                            if (rs.next()) {
                                pref = rs.getString(1);
                            }

                        }

                        // Auto-commit is turned off so the insert takes effect only through the
                        // commit in the finally block.
                        conn.setAutoCommit(false);

                        // ACTIONDATE is built by the database from sysdate as month/day/year and
                        // 24-hour time, so the timestamp comes from the database clock, not the
                        // JVM's.
                        sql = "INSERT INTO idmda.AUDIT_USER_SERVICE(EMAIL,PREFRENCE,ACTION,ACTIONDATE,APP_SHARED_KEY) VALUES(?,?,"
                            + "?,to_char(sysdate,'MM/dd/yyyy HH24:MI:SS'),? )";
                            try (PreparedStatement insert = conn.prepareStatement(sql)) {
                                insert.setString(1, email);
                                insert.setString(2, pref);
                                insert.setString(3, Action);
                                insert.setString(4, val);
                                insert.executeUpdate();
                            }

        }catch (SQLException ex) {

                    } catch (Exception ex) {
                    } finally {
                        try {
                            conn.commit();
                            if (rs != null) {
                                rs.close();
                            }
                            if (stmt != null) {
                                stmt.close();
                            }
                            if (conn != null) {
                                conn.close();
                            }
                            if (ctx != null) {
                                ctx.close();
                            }
                        } catch (Throwable t) {
                        }
                    }

    }


}
