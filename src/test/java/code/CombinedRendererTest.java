/*
 * Checks that CombinedRenderer escapes HTML markup in cell text and highlights a search match only
 * in the column given to setSearchText. Both cells contain "bob", but only the cell in column 1
 * may be highlighted.
 */
package code;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Set;

import javax.swing.JLabel;
import javax.swing.JTable;

import org.junit.jupiter.api.Test;

class CombinedRendererTest {

    @Test
    void markupIsShownLiterallyAndSearchHighlightsOnlyItsColumn() {
        JTable table = new JTable(new Object[][] { { "<b>Bob</b> & co", "bob@x.example" } }, new Object[] { "Name", "Mail" });
        CombinedRenderer renderer = new CombinedRenderer(Set.of());
        // The search text is upper case while the cell text is lower case, so the highlight
        // asserted below requires the match to ignore case.
        renderer.setSearchText("BOB", 1);

        String name = ((JLabel) renderer.getTableCellRendererComponent(table, "<b>Bob</b> & co", false, false, 0, 0)).getText();
        // The markup characters must appear as entities, so the cell shows the tags literally
        // instead of rendering them.
        assertTrue(name.contains("&lt;") && name.contains("&gt;") && name.contains("&amp;"));
        assertFalse(name.contains("<b>"));
        // Column 0 contains "Bob", but the search is limited to column 1, so no highlight may
        // appear here.
        assertFalse(name.contains("yellow"));

        String mail = ((JLabel) renderer.getTableCellRendererComponent(table, "bob@x.example", false, false, 0, 1)).getText();
        assertTrue(mail.contains("background:yellow"));
    }
}
