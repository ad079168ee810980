/* Stand-in for Aspose.Email's com.aspose.email.FileFormatVersion (Aspose is not served here). */
package com.aspose.email;

public final class FileFormatVersion {

    public static final int Unicode = 1;

    private FileFormatVersion() {
    }
}
