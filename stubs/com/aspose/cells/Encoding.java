/* Stand-in for Aspose.Cells' com.aspose.cells.Encoding (Aspose is not served here): a text encoding. */
package com.aspose.cells;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public class Encoding {

    final Charset charset;

    private Encoding(Charset charset) {
        this.charset = charset;
    }

    public static Encoding getUTF8() {
        return new Encoding(StandardCharsets.UTF_8);
    }
}
