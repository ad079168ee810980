/* Stand-in for Aspose.Email's com.aspose.email.MailConversionOptions (Aspose is not served here): the stand-in never makes TNEF, so the option is only kept. */
package com.aspose.email;

public class MailConversionOptions {

    private boolean convertAsTnef;

    public void setConvertAsTnef(boolean convertAsTnef) {
        this.convertAsTnef = convertAsTnef;
    }
}
