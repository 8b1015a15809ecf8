/*
 * An exception carrying a message and a separate code string.
 */
package com.dranotia.userservice;

public class CustomException extends Exception {
    private String code;

    public CustomException(String message, String code) {
        super(message);
        this.code = code;
    }
}
