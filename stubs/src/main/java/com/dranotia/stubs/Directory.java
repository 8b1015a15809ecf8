package com.dranotia.stubs;

import java.net.InetAddress;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.sdk.LDAPException;

/**
 * Stand-in for the LDAP directory: UnboundID's in-memory directory server on a localhost port,
 * loaded from an LDIF file. Schema checking is off, since the entries carry attributes that no
 * standard schema holds. It counts the connections it accepts, as a directory's monitor would.
 */
public class Directory {
    public static final String BASE_DN = "o=corp";
    public static final String BIND_DN = "cn=admin";
    public static final String PASSWORD = "secret";

    private final InMemoryDirectoryServer server;
    private final AtomicInteger connections = new AtomicInteger();

    public Directory(String ldifFile) throws LDAPException {
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(BASE_DN);
        config.addAdditionalBindCredentials(BIND_DN, PASSWORD);
        config.setSchema(null);
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap",
                InetAddress.getLoopbackAddress(), 0, null));
        config.setAccessLogHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                if (record.getMessage().contains("] CONNECT ")) {
                    connections.incrementAndGet();
                }
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        server = new InMemoryDirectoryServer(config);
        server.importFromLDIF(true, ldifFile);
        server.startListening();
    }

    /** The server's address, as ldap.base.provider.url gives it. */
    public String providerUrl() {
        return "ldap://localhost:" + server.getListenPort();
    }

    /** The address with the base DN, as UserService takes it. */
    public String url() {
        return providerUrl() + "/" + BASE_DN;
    }

    /** How many connections the directory has accepted since it started. */
    public int connectionsAccepted() {
        return connections.get();
    }

    public void shutDown() {
        server.shutDown(true);
    }
}
