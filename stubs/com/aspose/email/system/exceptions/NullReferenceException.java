/* Stand-in for Aspose.Email's com.aspose.email.system.exceptions.NullReferenceException (Aspose is not served here). */
package com.aspose.email.system.exceptions;

public class NullReferenceException extends RuntimeException {

    public NullReferenceException(String message) {
        super(message);
    }
}
