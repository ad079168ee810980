/*
 * Stand-in for Aspose.Cells' com.aspose.cells.Workbook (Aspose is not served here):
 * one worksheet whose filled rows are saved as CSV (written by opencsv's CSVWriter).
 */
package com.aspose.cells;

import com.opencsv.CSVWriter;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;

/**
 * Saves the first worksheet's cells as CSV through opencsv, padding every row with empty strings
 * to the widest row's width.
 */
public class Workbook {

    private final List<Worksheet> worksheets = new ArrayList<>(List.of(new Worksheet()));

    public List<Worksheet> getWorksheets() {
        return worksheets;
    }

    public void save(OutputStream out, TxtSaveOptions options) throws IOException {
        CSVWriter writer = new CSVWriter(new OutputStreamWriter(out, options.encoding.charset));
        int width = 0;
        List<List<Cell>> rows = worksheets.get(0).getCells().rows;
        for (List<Cell> row : rows) {
            width = Math.max(width, row.size());
        }
        for (List<Cell> row : rows) {
            String[] line = new String[width];
            for (int i = 0; i < width; i++) {
                Object value = i < row.size() ? row.get(i).value : null;
                line[i] = value == null ? "" : value.toString();
            }
            writer.writeNext(line);
        }
        writer.flush();
    }
}
