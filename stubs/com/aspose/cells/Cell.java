/* Stand-in for Aspose.Cells' com.aspose.cells.Cell (Aspose is not served here). */
package com.aspose.cells;

public class Cell {

    Object value;

    public void putValue(Object value) {
        this.value = value;
    }
}
