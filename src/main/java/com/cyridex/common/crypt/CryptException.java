/*
 * Checked exception that keeps a message together with the failure that caused it.
 */
package com.cyridex.common.crypt;

public class CryptException extends Exception {
    public CryptException(String message, Throwable cause) {
        super(message, cause);
    }
}
