/* Stand-in for Aspose.Words' com.aspose.words.Font (Aspose is not served here): the builder's current font. */
package com.aspose.words;

public class Font {

    private boolean bold;

    public boolean getBold() {
        return bold;
    }

    public void setBold(boolean bold) {
        this.bold = bold;
    }
}
