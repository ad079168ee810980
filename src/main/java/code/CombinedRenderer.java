/*
 * Renders table cells as HTML labels in which every character sits in its own span, with a font
 * family chosen by code point range. Rows whose index is in the shared boldRows set get a pale
 * yellow background unless the row is selected. A caller sets the search text and column through
 * setSearchText before repainting. When that column's cell contains the text, ignoring case, the
 * whole cell is shown on a yellow background.
 */
package code;

import java.awt.Color;
import java.awt.Component;
import java.util.Set;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

//Custom renderer
class CombinedRenderer extends DefaultTableCellRenderer {
    private static final long serialVersionUID = 1L;
	/**
	 * Stored lowercased so it can be compared with a lowercased cell; while it is empty, nothing
	 * is highlighted.
	 */
	private String searchText = "";
    /**
     * The value -1 matches no column, so highlighting stays off until setSearchText supplies a
     * real column index.
     */
    private int highlightColumn = -1;
    /**
     * The set is kept by reference, so the caller's later changes show on the next repaint. A null
     * set tints no rows.
     */
    private Set<Integer> boldRows;
    public CombinedRenderer(Set<Integer> boldRows) {
    	this.boldRows = boldRows;
    }     
    
    public void setSearchText(String text, int columnIndex) {
        this.searchText = text == null ? "" : text.toLowerCase();
        this.highlightColumn = columnIndex;
    }
    
    @Override
    public Component getTableCellRendererComponent(JTable table, Object value,
            boolean isSelected, boolean hasFocus, int row, int column) {
    	
        JLabel lbl = (JLabel) super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        lbl.setHorizontalAlignment(SwingConstants.LEFT);
        lbl.setOpaque(true);
        
        // Background
        if (isSelected) {
        	lbl.setBackground(table.getSelectionBackground());
        } else {
        	lbl.setBackground(boldRows != null && boldRows.contains(row) ? new Color(255, 255, 204) : Color.WHITE); // bold row
        }
    	
        if (value != null) {        	
        	String cellText = value.toString();
        	
        	// --- Multi-font logic ---
            StringBuilder sb = new StringBuilder("<html>");
            // The index advances by charCount, so a supplementary character such as U+1F600 (two
            // chars) is read as one code point and moves i from 0 to 2.
            for (int i = 0; i < cellText.length(); ) {
                int codePoint = cellText.codePointAt(i);
                String ch = new String(Character.toChars(codePoint));
                // Escape HTML markup characters so cell text is shown literally
                if (codePoint == '<') ch = "&lt;";
                else if (codePoint == '>') ch = "&gt;";
                else if (codePoint == '&') ch = "&amp;";
                String fontFamily;

                // Devanagari (0x0900 to 0x097F) gets Nirmala UI and code points below 0x2AF get
                // Segoe UI. Any other code point, for example CJK text, falls through to Arial
                // Unicode MS.
                if (isEmoji(codePoint)) fontFamily = "Segoe UI Emoji";
                else if (codePoint >= 0x0900 && codePoint <= 0x097F) fontFamily = "Nirmala UI";
                else if (codePoint < 0x2AF) fontFamily = "Segoe UI";
                else fontFamily = "Arial Unicode MS";

                sb.append("<span style='font-family:").append(fontFamily).append(";'>").append(ch).append("</span>");
                i += Character.charCount(codePoint);
            }
            sb.append("</html>");

            String rendered = sb.toString();
            
            // --- Highlight search text ---
            if (!searchText.isEmpty() && column == highlightColumn) {
            	String lowerCell = cellText.toLowerCase();
                // Matching uses the raw cell text, not the escaped HTML, so a search for "a<"
                // matches the cell "a<b".
                int idx = lowerCell.indexOf(searchText);              
                
                if (idx >= 0) {
                	// Wrap in highlight span. For simplicity, we just highlight the entire cell if search text is found
                	rendered = "<html><span style='background:yellow;'>" + sb.substring(6);
                }
            }
            lbl.setText(rendered);
        } else {
        	// A null value gives empty text but keeps the background chosen above.
        	lbl.setText("");
        }           
        return lbl;
    }

    /**
     * The ranges are the Unicode emoticon, pictograph, transport, miscellaneous symbol, dingbat
     * and supplemental symbol blocks.
     */
    private boolean isEmoji(int codePoint) {
        return (codePoint >= 0x1F600 && codePoint <= 0x1F64F) ||
               (codePoint >= 0x1F300 && codePoint <= 0x1F5FF) ||
               (codePoint >= 0x1F680 && codePoint <= 0x1F6FF) ||
               (codePoint >= 0x2600 && codePoint <= 0x26FF) ||
               (codePoint >= 0x2700 && codePoint <= 0x27BF) ||
               (codePoint >= 0x1F900 && codePoint <= 0x1F9FF);
    }
}
