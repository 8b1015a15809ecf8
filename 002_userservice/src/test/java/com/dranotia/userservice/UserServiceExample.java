package com.dranotia.userservice;

import com.dranotia.stubs.Database;
import com.dranotia.stubs.Directory;

/**
 * Uses the user service as a caller would, on the stand-ins started from the LDIF and data files
 * given (defaults stubs/directory.ldif and stubs/data.sql): prints the user for the email address
 * given, shows that a second lookup comes from the cache, and prints the user for the login name
 * given.
 */
public class UserServiceExample {

    public static void main(String[] args) throws Exception {
        Directory directory = new Directory(args.length > 0 ? args[0] : "stubs/directory.ldif");
        try {
            Database.start(args.length > 1 ? args[1] : "stubs/data.sql");
            String email = args.length > 2 ? args[2] : "bob.smith@example.com";
            String loginName = args.length > 3 ? args[3] : "10101";
            UserService service = new UserService(Directory.BIND_DN, Directory.PASSWORD, directory.url(), Database.JNDI_NAME);

            User user = service.getUserByEmail(email);
            print(user);
            System.out.println("Second lookup from the cache: " + (service.getUserByEmail(email) == user));
            print(service.getUserByRemoteUser(loginName));
        } finally {
            directory.shutDown();
        }
    }

    private static void print(User user) {
        if (user == null) {
            System.out.println("No user found");
            return;
        }
        System.out.println("User: " + user.getUserid() + " " + user.getFirstname() + " " + user.getLastname()
                + ", " + user.getUserSegment() + ", id " + user.getId() + ", roles " + user.getRoles()
                + ", country " + user.getCountry() + ", login name " + user.getRemoteUser());
        System.out.println("Company: " + user.getCompanyId() + " " + user.getCompanyName());
        for (Account a : user.getAccounts()) {
            System.out.println("Account: " + a.getId() + " " + a.getCompanyName() + ", sold-to " + a.getSoldToNumbers());
        }
    }
}
