// Stand-in for the cloud library: thrown when signing in to a service fails.
package com.cloudrail.si.exceptions;

public class AuthenticationException extends RuntimeException {

    public AuthenticationException(String message) {
        super(message);
    }
}
