// Stand-in for the cloud library: thrown when a path is not on the service.
package com.cloudrail.si.exceptions;

public class NotFoundException extends RuntimeException {

    public NotFoundException(String message) {
        super(message);
    }
}
