/* Stand-in for Aspose.Cells' com.aspose.cells.Cells (Aspose is not served here): a grid of cells. */
package com.aspose.cells;

import java.util.ArrayList;
import java.util.List;

public class Cells {

    final List<List<Cell>> rows = new ArrayList<>();

    public Cell get(int row, int column) {
        while (rows.size() <= row) {
            rows.add(new ArrayList<>());
        }
        List<Cell> cells = rows.get(row);
        while (cells.size() <= column) {
            cells.add(new Cell());
        }
        return cells.get(column);
    }
}
