/* Stand-in for Aspose.Cells' com.aspose.cells.TxtSaveOptions (Aspose is not served here): CSV in the chosen encoding. */
package com.aspose.cells;

public class TxtSaveOptions {

    Encoding encoding = Encoding.getUTF8();

    public void setEncoding(Encoding encoding) {
        this.encoding = encoding;
    }
}
