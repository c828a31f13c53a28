// Stands in for the Signal service library's NoContentException: the service's 204 answer.
package org.whispersystems.signalservice.api.push.exceptions;

import java.io.IOException;

/**
 * Extends IOException directly, not the library's NonSuccessfulResponseCodeException, so it
 * carries no 204 status code.
 */
public class NoContentException extends IOException {

    public NoContentException(String message) {
        super(message);
    }
}
