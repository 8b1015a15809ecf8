/*
 * Looks up users by email or remote user id and caches them in memory. A cache miss opens an LDAP
 * context and builds a User, which calls back into populateAccounts and getRemoteUserByEmail.
 * Those methods query a DataSource found through JNDI at jndiUrl. Each User is cached under its
 * email, id and remote user keys. A background pass, started at most once an hour by checkClean,
 * removes entries that have not been used for an hour.
 */
package com.dranotia.userservice;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

public class UserService {
    /**
     * Fills every Account in the map in place using two IN queries over the map's keys: first the
     * sold-to numbers, then the company details. An empty map returns at once, because "in ()"
     * with no placeholders would not be valid SQL. Database or JNDI failures are rethrown as
     * RuntimeException.
     */
    void populateAccounts(HashMap<String, Account> accountMap) {
        if (accountMap.isEmpty()){
            return;
        }
        // one bind placeholder per account id
        StringBuffer placeholders = null;
        // Builds one "?" per key. For example, three ids give "?,?,?", which both queries reuse.
        for (int i = 0; i < accountMap.size(); i++){
            if (placeholders==null){
                placeholders = new StringBuffer("?");
            }else{
                placeholders.append(",?");
            }
        }
        InitialContext ctx = null;
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            ctx = new InitialContext();
            javax.sql.DataSource ds = (javax.sql.DataSource) ctx.lookup(jndiUrl);
            conn = ds.getConnection();
            StringBuffer sql = new StringBuffer();
            sql.append("select mdm_acc_number, company_sold_to from IDMDA.COMPANY_MDMACC_SOLDTO where mdm_acc_number in (").append(placeholders).append(")");
            stmt = conn.prepareStatement(sql.toString());
            // Binds the ids in keySet order. That matches the placeholder count because the map
            // does not change between building the placeholders and binding.
            bindIds(stmt, accountMap);
            rs = stmt.executeQuery();
            while (rs.next()){
                String id = rs.getString("mdm_acc_number");
                String soldTo = rs.getString("company_sold_to");
                // The returned id was one of the bound keys, so the lookup finds an existing
                // Account.
                accountMap.get(id).soldToNumbers.add(soldTo);
            }
            rs.close();
            stmt.close();
            // Clears the SQL buffer so the second query starts empty. The placeholders buffer is
            // reused unchanged.
            sql.setLength(0);
            sql.append("select * from idmda.company_detail where company_da_id in (").append(placeholders).append(")");
            stmt = conn.prepareStatement(sql.toString());
            bindIds(stmt, accountMap);
            rs = stmt.executeQuery();
            while (rs.next()){
                String id = rs.getString("company_da_id");
                Account a = accountMap.get(id);
                // Only one street column exists, so the address array always has exactly one
                // element.
                a.companyAddress=new String[]{rs.getString("company_street")};
                a.companyCity = rs.getString("company_city");
                a.companyCountry = rs.getString("company_country");
                a.companyName = rs.getString("company_legal_name");
                a.companyTelephone = rs.getString("company_primary_telephone");
                a.currency = rs.getString("company_currency");
                a.role = rs.getString("company_role");
                a.type = rs.getString("company_type");
                
            }

        } catch (SQLException ex) {
            throw new RuntimeException(ex);
        } catch (NamingException ex){
            throw new RuntimeException(ex);
        }finally {
            // Each close is tried on its own and any error, including a null resource that was
            // never opened, is swallowed, so a failure in one close does not stop the rest.
            try{
                rs.close();
            }catch(Throwable t){}
            try{
                stmt.close();
            }catch(Throwable t){}
            try{
                conn.close();
            }catch(Throwable t){}
            try{
                ctx.close();
            }catch(Throwable t){}
        }
    }

    /**
     * JDBC parameter indexes start at 1, so with two ids the first gets index 1 and the second
     * gets index 2.
     */
    private static void bindIds(PreparedStatement stmt, HashMap<String, Account> accountMap) throws SQLException {
        int index = 1;
        for (String id : accountMap.keySet()) {
            stmt.setString(index++, id);
        }
    }

    /**
     * Keys carry a prefix, "email:", "id:" or "remoteuser:", and one User may appear under all
     * three. Lookups read only the "email:" key.
     */
    private ConcurrentMap<String, User> userMap = new ConcurrentHashMap<String, User>();

    /**
     * Removes each entry idle for over an hour. The two-argument remove only deletes the entry if
     * it still maps to the same User. Because lastUsed is shared, all keys for one user expire
     * together.
     */
    private void cleanMap() {
        for (Map.Entry<String, User> e : userMap.entrySet()) {
            User u = e.getValue();
            // 1000 * 3600 is 3,600,000 milliseconds, which is one hour.
            if (u.lastUsed + 1000 * 3600 < System.currentTimeMillis()) {
                userMap.remove(e.getKey(), u);
            }
        }
    }

    private Hashtable<Object, Object> ldapEnv;
    private String jndiUrl;

    /**
     * Stores the connection settings only; no connection is opened here. A null ldapUsername
     * leaves out the authentication keys, so the directory is bound anonymously.
     */
    public UserService(String ldapUsername, String ldapPassword, String ldapUrl, String jdbcJndiUrl) {
        jndiUrl = jdbcJndiUrl;
        ldapEnv = new Hashtable<Object, Object>();
        ldapEnv.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        ldapEnv.put(Context.PROVIDER_URL, ldapUrl);
        if (ldapUsername!=null){
            ldapEnv.put(Context.SECURITY_AUTHENTICATION,"simple");
            ldapEnv.put(Context.SECURITY_PRINCIPAL,ldapUsername);
            ldapEnv.put(Context.SECURITY_CREDENTIALS,ldapPassword);
        }
        ldapEnv.put("com.sun.jndi.ldap.connect.pool", "true");

    }

    private long lastCleaned = System.currentTimeMillis();

    /**
     * Once an hour has passed since the last run, this resets the timer and starts cleanMap on a
     * new thread, so the calling lookup is not delayed by the sweep.
     */
    private void checkClean() {
        if (lastCleaned + 1000 * 3600 < System.currentTimeMillis()) {
            lastCleaned = System.currentTimeMillis();
            new Thread() {
                @Override
                public void run() {
                    cleanMap();
                }
            }.start();
        }
    }

    /**
     * The email lookup goes to the database. If no row is found, the null email is passed on to
     * getUserByEmail.
     */
    public User getUserByRemoteUser(String remoteUser) {
        return getUserByEmail(getEmailByRemoteUser(remoteUser));
    }

    /**
     * Returns the cached User if there is one and refreshes its lastUsed. Otherwise it builds a
     * User from LDAP and caches it. Returns null when no directory entry matches, and wraps
     * directory failures in a RuntimeException.
     */
    public User getUserByEmail(String email) {
        checkClean();
        User user = userMap.get("email:" + email);
        if (user == null) {
            try {
                DirContext rootCtx = new InitialDirContext(ldapEnv);
                try {
                    user = new User(rootCtx, email, this);
                } finally {
                    // The context is closed whether the User was built or its construction threw.
                    rootCtx.close();
                }
                if (user==null){
                    return null;
                }
            } catch (NamingException e) {
                throw new RuntimeException(e);
            }catch (UserNotFoundException e){
                return null;
            }
            userMap.put("email:" + email, user);
            // The extra id and remote user keys are added only when those values exist.
            if (user.getId()!=null){
                userMap.put("id:"+user.getId(), user);
            }
            if (user.getRemoteUser()!=null){
                userMap.put("remoteuser:"+user.getRemoteUser(), user);
            }
        } else {
            user.lastUsed = System.currentTimeMillis();
        }
        return user;
    }

    /**
     * Returns the emailaddress of the first user_ row whose userid matches, or null if there is
     * none.
     */
    protected String getEmailByRemoteUser(String remoteUser) {
        InitialContext ctx = null;
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            ctx = new InitialContext();
            javax.sql.DataSource ds = (javax.sql.DataSource) ctx.lookup(jndiUrl);
            conn = ds.getConnection();
            stmt = conn.prepareStatement("select emailaddress from user_ where userid=?");
            stmt.setString(1, remoteUser);
            rs = stmt.executeQuery();
            if (rs.next()) {
                return rs.getString("emailaddress");
            } else {
                return null;
            }
        } catch (SQLException ex) {
            throw new RuntimeException(ex);
        } catch (NamingException ex){
            throw new RuntimeException(ex);
        }finally {
            try{
                rs.close();
            }catch(Throwable t){}
            try{
                stmt.close();
            }catch(Throwable t){}
            try{
                conn.close();
            }catch(Throwable t){}
            try{
                ctx.close();
            }catch(Throwable t){}
        }
    }
    
        /**
         * The reverse of getEmailByRemoteUser: it returns the userid of the first user_ row with
         * that email, or null. User.populate calls it to set remoteUser.
         */
        protected String getRemoteUserByEmail(String email) {
        InitialContext ctx = null;
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            ctx = new InitialContext();
            javax.sql.DataSource ds = (javax.sql.DataSource) ctx.lookup(jndiUrl);
            conn = ds.getConnection();
            stmt = conn.prepareStatement("select userid from user_ where emailaddress=?");
            stmt.setString(1, email);
            rs = stmt.executeQuery();
            if (rs.next()) {
                return rs.getString("userid");
            } else {
                return null;
            }
        } catch (SQLException ex) {
            throw new RuntimeException(ex);
        } catch (NamingException ex){
            throw new RuntimeException(ex);
        }finally {
            try{
                rs.close();
            }catch(Throwable t){}
            try{
                stmt.close();
            }catch(Throwable t){}
            try{
                conn.close();
            }catch(Throwable t){}
            try{
                ctx.close();
            }catch(Throwable t){}
        }
    }
}
