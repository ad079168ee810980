/*
 * Opens a read-only mail preview window whose top panel shows the From, Date, To and Subject
 * values passed to the constructor. From and Date appear in borderless single-line text fields. To
 * and Subject go into scrollable text panes, filled one character at a time by insertStyledText
 * with a font chosen per character, so emoji, Devanagari and other scripts each get a font that
 * can draw them. A GroupLayout places the labels and values in three rows.
 */
package code;

import activation.ActivationFrame;
import activation.AllData;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Toolkit;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.text.BadLocationException;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

public class PopupFrame extends JFrame {

    private JPanel topPanel;

    /**
     * The four strings are shown exactly as given. to and subject must be non-null, because
     * insertStyledText reads their length.
     */
    public PopupFrame(String from, String to, String subject, String date) {

        setTitle("Preview Mail");
        // The icon path is "/" plus AllData.brand plus a fixed file name, resolved through
        // ActivationFrame's class resources.
        setIconImage(Toolkit.getDefaultToolkit().getImage(ActivationFrame.class.getResource("/"+AllData.brand+"Icon32x32.png")));
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        setSize(900, 500);
        setLocationRelativeTo(null);

        getContentPane().setLayout(new BorderLayout());

     // === TOP PANEL ===
        topPanel = new JPanel();
        topPanel.setBackground(new Color(255, 255, 255));
        // BorderLayout gives the NORTH component its preferred height, so the header area is 200
        // pixels tall.
        topPanel.setPreferredSize(new Dimension(850, 200));
        getContentPane().add(topPanel, BorderLayout.NORTH);

        Font labelFont = new Font("Segoe UI", Font.BOLD, 14);
        Font fieldFont = new Font("Segoe UI", Font.PLAIN, 14);

        JLabel lblFrom = new JLabel("From:");
        lblFrom.setFont(labelFont);

        JTextField txtFrom = new JTextField(from);
        txtFrom.setFont(new Font("Serif", Font.PLAIN, 14));
        txtFrom.setEditable(false);
        txtFrom.setBorder(null);
        txtFrom.setBackground(this.getBackground());
        // Caret at 0 keeps the start of a long address in view rather than its end.
        txtFrom.setCaretPosition(0);
        txtFrom.setBackground(new Color(255, 255, 255));

        JLabel lblTo = new JLabel("To:");
        lblTo.setFont(labelFont);

        JLabel lblSubject = new JLabel("Subject:");
        lblSubject.setFont(labelFont);

        JTextPane toPane = new JTextPane();
        toPane.setEditable(false);
        toPane.setBackground(new Color(255, 255, 255));
        JScrollPane toScroll = new JScrollPane(toPane);
        toScroll.setBorder(null);
        // Horizontal scrolling is turned off, so long recipient lists wrap, and a vertical bar
        // appears only when the wrapped text is taller than the box.
        toScroll.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
        toScroll.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        toScroll.setPreferredSize(new Dimension(721, 25));
        toScroll.setMinimumSize(new Dimension(721, 25));
        toScroll.setMaximumSize(new Dimension(Integer.MAX_VALUE, 110));

        JTextPane subjectPane = new JTextPane();
        subjectPane.setEditable(false);
        subjectPane.setBackground(new Color(255, 255, 255));
        JScrollPane subjectScroll = new JScrollPane(subjectPane);
        subjectScroll.setBorder(null);
        subjectScroll.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
        subjectScroll.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        subjectScroll.setPreferredSize(new Dimension(754, 60));
        subjectScroll.setMinimumSize(new Dimension(754, 60));
        subjectScroll.setMaximumSize(new Dimension(Integer.MAX_VALUE, 200));

        JLabel lblDate = new JLabel("Date:");
        lblDate.setFont(labelFont);

        JTextField txtDate = new JTextField(date);
        txtDate.setFont(fieldFont);
        txtDate.setEditable(false);
        txtDate.setBorder(null);
        txtDate.setBackground(this.getBackground());
        txtDate.setCaretPosition(0);
        txtDate.setBackground(new Color(255, 255, 255));

        // Fills the panes before layout. Each call adds styles to its own pane's document.
        insertStyledText(toPane, to);
        insertStyledText(subjectPane, subject);

        GroupLayout gl_topPanel = new GroupLayout(topPanel);
        // Each row starts 30 pixels in, with an 80 pixel label and a 10 pixel gap, so values begin
        // at x = 120. The From row ends at 30+80+10+334+112+65+10+200 = 841 pixels.
        gl_topPanel.setHorizontalGroup(
        	gl_topPanel.createParallelGroup(Alignment.LEADING)
        		.addGroup(gl_topPanel.createSequentialGroup()
        			.addGap(30)
        			.addGroup(gl_topPanel.createParallelGroup(Alignment.LEADING)
        				.addGroup(gl_topPanel.createSequentialGroup()
        					.addComponent(lblFrom, GroupLayout.PREFERRED_SIZE, 80, GroupLayout.PREFERRED_SIZE)
        					.addGap(10)
        					.addComponent(txtFrom, GroupLayout.PREFERRED_SIZE, 334, GroupLayout.PREFERRED_SIZE)
        					.addGap(112)
        					.addComponent(lblDate, GroupLayout.PREFERRED_SIZE, 65, GroupLayout.PREFERRED_SIZE)
        					.addGap(10)
        					.addComponent(txtDate, GroupLayout.PREFERRED_SIZE, 200, GroupLayout.PREFERRED_SIZE))
        				.addGroup(gl_topPanel.createSequentialGroup()
        					.addComponent(lblTo, GroupLayout.PREFERRED_SIZE, 80, GroupLayout.PREFERRED_SIZE)
        					.addGap(10)
        					.addComponent(toScroll, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
        				.addGroup(gl_topPanel.createSequentialGroup()
        					.addComponent(lblSubject, GroupLayout.PREFERRED_SIZE, 80, GroupLayout.PREFERRED_SIZE)
        					.addGap(10)
        					.addComponent(subjectScroll, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))))
        );
        // Rows from the top: a 14 pixel gap, the 25 pixel From/Date row, a 15 pixel gap, a 30
        // pixel To row, a related gap, then the 86 pixel Subject pane with its label pushed down 4
        // pixels.
        gl_topPanel.setVerticalGroup(
        	gl_topPanel.createParallelGroup(Alignment.LEADING)
        		.addGroup(gl_topPanel.createSequentialGroup()
        			.addGap(14)
        			.addGroup(gl_topPanel.createParallelGroup(Alignment.LEADING)
        				.addComponent(lblFrom, GroupLayout.PREFERRED_SIZE, 25, GroupLayout.PREFERRED_SIZE)
        				.addComponent(txtFrom, GroupLayout.PREFERRED_SIZE, 25, GroupLayout.PREFERRED_SIZE)
        				.addComponent(lblDate, GroupLayout.PREFERRED_SIZE, 25, GroupLayout.PREFERRED_SIZE)
        				.addComponent(txtDate, GroupLayout.PREFERRED_SIZE, 25, GroupLayout.PREFERRED_SIZE))
        			.addGap(15)
        			.addGroup(gl_topPanel.createParallelGroup(Alignment.LEADING)
        				.addComponent(lblTo, GroupLayout.PREFERRED_SIZE, 25, GroupLayout.PREFERRED_SIZE)
        				.addComponent(toScroll, GroupLayout.PREFERRED_SIZE, 30, GroupLayout.PREFERRED_SIZE))
        			.addPreferredGap(ComponentPlacement.RELATED)
        			.addGroup(gl_topPanel.createParallelGroup(Alignment.LEADING)
        				.addGroup(gl_topPanel.createSequentialGroup()
        					.addGap(4)
        					.addComponent(lblSubject, GroupLayout.PREFERRED_SIZE, 25, GroupLayout.PREFERRED_SIZE))
        				.addComponent(subjectScroll, GroupLayout.PREFERRED_SIZE, 86, GroupLayout.PREFERRED_SIZE)))
        );
        topPanel.setLayout(gl_topPanel);
    }

    /**
     * Registers four named styles on the pane's document, then appends each character at the
     * current end with one style. The checks run in order, so a character matching an earlier test
     * never reaches a later one; empty text inserts nothing.
     */
    private void insertStyledText(JTextPane pane, String text) {
        StyledDocument doc = pane.getStyledDocument();

        Style textStyle = doc.addStyle("Text", null);
        StyleConstants.setFontFamily(textStyle, "Segoe UI");
        StyleConstants.setFontSize(textStyle, 14);

        Style emojiStyle = doc.addStyle("Emoji", null);
        StyleConstants.setFontFamily(emojiStyle, "Segoe UI Emoji");
        StyleConstants.setFontSize(emojiStyle, 16);

        Style hindiStyle = doc.addStyle("Hindi", null);
        StyleConstants.setFontFamily(hindiStyle, "Nirmala UI");
        StyleConstants.setFontSize(hindiStyle, 14);

        Style fallbackStyle = doc.addStyle("Fallback", null);
        StyleConstants.setFontFamily(fallbackStyle, "Arial Unicode MS");
        StyleConstants.setFontSize(fallbackStyle, 14);

        try {
            for (int i = 0; i < text.length();) {
                char c = text.charAt(i);
                if (Character.getType(c) == Character.SURROGATE || Character.getType(c) == Character.OTHER_SYMBOL) {
                    doc.insertString(doc.getLength(), String.valueOf(c), emojiStyle);
                    i++;
                } else if (c >= 0x0900 && c <= 0x097F) {
                	doc.insertString(doc.getLength(), String.valueOf(c), hindiStyle);
                    i++;
                } else if (c < 0x02AF) {
                    doc.insertString(doc.getLength(), String.valueOf(c), textStyle);
                    i++;
                } else {
                    doc.insertString(doc.getLength(), String.valueOf(c), fallbackStyle);
                    i++;
                }
            }
        } catch (BadLocationException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Walks the component tree depth first and sets every JComponent non-opaque, recursing into
     * each child container so nested panels are covered too.
     */
    private void makeComponentsTransparent(Container container) {
	    for (Component c : container.getComponents()) {
	        if (c instanceof JComponent) {
	            JComponent comp = (JComponent) c;
	            comp.setOpaque(false); // Make background transparent
	        }
	        if (c instanceof Container) {
	            makeComponentsTransparent((Container) c); // Recursive call
	        }
	    }
	}
}
