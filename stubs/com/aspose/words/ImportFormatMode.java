/* Stand-in for Aspose.Words' com.aspose.words.ImportFormatMode (Aspose is not served here). */
package com.aspose.words;

public final class ImportFormatMode {

    public static final int KEEP_SOURCE_FORMATTING = 1;

    private ImportFormatMode() {
    }
}
