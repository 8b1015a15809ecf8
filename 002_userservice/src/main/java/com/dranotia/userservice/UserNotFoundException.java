package com.dranotia.userservice;

/**
 * Thrown when the directory search finds no entry for an email.
 */
public class UserNotFoundException extends Exception{

    public UserNotFoundException(String message) {
        super(message);
    }
    
    
}
