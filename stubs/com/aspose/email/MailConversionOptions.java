/* Stand-in for Aspose.Email's com.aspose.email.MailConversionOptions (Aspose is not served here). */
package com.aspose.email;

public class MailConversionOptions {

    private boolean convertAsTnef;

    public void setConvertAsTnef(boolean convertAsTnef) {
        this.convertAsTnef = convertAsTnef;
    }
}
