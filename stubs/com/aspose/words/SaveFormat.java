/* Stand-in for Aspose.Words' com.aspose.words.SaveFormat (Aspose is not served here): PDF is the one format written. */
package com.aspose.words;

public final class SaveFormat {

    public static final int PDF = 40;

    private SaveFormat() {
    }
}
