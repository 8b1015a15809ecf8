package com.dranotia.stubs;

import java.io.FileReader;
import java.io.InputStreamReader;
import java.io.Reader;
import java.sql.Connection;
import java.sql.Statement;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.h2.jdbcx.JdbcDataSource;
import org.h2.tools.RunScript;

/**
 * Stand-in for the Oracle database and the container's JNDI DataSource: an in-memory H2
 * database in Oracle mode, built from schema.sql and a data file, bound under JNDI_NAME through
 * simple-jndi's shared in-memory context. As Oracle's driver does, a commit refuses a connection in
 * auto-commit mode.
 */
public class Database {
    /** 001_com looks up "jdbc/idm" under java:/comp/env; 002_userservice looks this up whole. */
    public static final String JNDI_NAME = "java:/comp/env/jdbc/idm";

    /** Drops what an earlier start left, then builds the tables, loads the data file and binds. */
    public static JdbcDataSource start(String dataFile) throws Exception {
        System.setProperty(Context.INITIAL_CONTEXT_FACTORY, "org.osjava.sj.MemoryContextFactory");
        System.setProperty("org.osjava.sj.jndi.shared", "true");
        System.setProperty("org.osjava.sj.jndi.ignoreClose", "true");
        System.setProperty("org.osjava.sj.delimiter", "/");
        System.setProperty("h2.forceAutoCommitOffOnCommit", "true");
        JdbcDataSource ds = new JdbcDataSource();
        ds.setURL("jdbc:h2:mem:idm;MODE=Oracle;NON_KEYWORDS=VALUE;DB_CLOSE_DELAY=-1");
        try (Connection conn = ds.getConnection(); Statement stmt = conn.createStatement();
             Reader schema = new InputStreamReader(Database.class.getResourceAsStream("/schema.sql"), "UTF-8");
             Reader data = new FileReader(dataFile)) {
            stmt.execute("DROP ALL OBJECTS");
            stmt.execute("CREATE SCHEMA idmda");
            RunScript.execute(conn, schema);
            RunScript.execute(conn, data);
        }
        bind(ds);
        return ds;
    }

    /** Creates the subcontexts java:, java:/comp, ... one by one, then binds the DataSource. */
    private static void bind(JdbcDataSource ds) throws NamingException {
        InitialContext ctx = new InitialContext();
        String name = null;
        String[] parts = JNDI_NAME.split("/");
        for (int i = 0; i < parts.length - 1; i++) {
            name = name == null ? parts[i] : name + "/" + parts[i];
            try {
                ctx.lookup(name);
            } catch (NamingException e) {
                ctx.createSubcontext(name);
            }
        }
        ctx.rebind(JNDI_NAME, ds);
    }
}
