/* Stand-in for Aspose.Email's com.aspose.email.SaveOptions (Aspose is not served here): EML (MIME) or MSG (OLE2). */
package com.aspose.email;

public class SaveOptions {

    final boolean msg;

    private SaveOptions(boolean msg) {
        this.msg = msg;
    }

    public static SaveOptions getDefaultEml() {
        return new SaveOptions(false);
    }

    public static SaveOptions getDefaultMsgUnicode() {
        return new SaveOptions(true);
    }
}
