package com.dranotia.userservice;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import javax.sql.DataSource;

import com.dranotia.stubs.Database;
import com.dranotia.stubs.Directory;

/**
 * Uses the user service as a caller would, on the stand-ins started from the LDIF and data files
 * given (defaults stubs/directory.ldif and stubs/data.sql): prints the user for the email address
 * given, sets the sample preference scanColor (kept in the database) and scanLanguage (kept on the
 * directory entry), then prints the user's preferences and the audit rows.
 */
public class UserServiceExample {

    public static void main(String[] args) throws Exception {
        Directory directory = new Directory(args.length > 0 ? args[0] : "stubs/directory.ldif");
        try {
            DataSource ds = Database.start(args.length > 1 ? args[1] : "stubs/data.sql");
            String email = args.length > 2 ? args[2] : "jane.doe@example.com";
            UserService service = new UserService(Directory.BIND_DN, Directory.PASSWORD, directory.url(), "jdbc/idm");

            User user = service.getUserByEmail(email);
            System.out.println("User: " + user.getUserid() + " " + user.getFirstname() + " " + user.getLastname()
                    + ", " + user.getUserSegment() + ", id " + user.getId() + ", roles " + user.getRoles());
            System.out.println("Company: " + user.getCompanyId() + " " + user.getUserLevel() + " " + user.getCompanyName());
            for (Account a : user.getAccounts()) {
                System.out.println("Account: " + a.getId() + " " + a.getCompanyName() + ", sold-to " + a.getSoldToNumbers());
            }
            System.out.println("Groups: " + user.getGroups());

            service.setUserPrefByEmail(email, "scanColor", "blue", "SCANAPP");
            service.setUserPrefByEmail(email, "scanLanguage", "French", "SCANAPP");
            System.out.println("Preferences: " + service.getUserByEmail(email).getAllPref());
            try (Connection conn = ds.getConnection(); Statement stmt = conn.createStatement();
                 ResultSet rs = stmt.executeQuery("select * from idmda.AUDIT_USER_SERVICE")) {
                while (rs.next()) {
                    System.out.println("Audit: " + rs.getString(1) + " " + rs.getString(2) + " " + rs.getString(3)
                            + " " + rs.getString(4) + " " + rs.getString(5));
                }
            }
        } finally {
            directory.shutDown();
        }
    }
}
