/*
 * Checked exception whose message adds a fixed not-found prefix to the given text.
 */
package com.dranotia.userservice;

public class UserNotFoundException extends Exception {
    public UserNotFoundException(String message) {
        super("User not found: " + message);
    }
}
