/* Stand-in for Aspose.Cells' com.aspose.cells.Worksheet (Aspose is not served here). */
package com.aspose.cells;

public class Worksheet {

    private final Cells cells = new Cells();

    public Cells getCells() {
        return cells;
    }
}
