/*
 * Holds an icon, a text and a bold flag for one cell; getHtmlText wraps bold text in HTML tags,
 * while toString gives the plain text.
 */
package code;

import javax.swing.Icon;

public class IconTextCell {
	    public Icon icon;
	    public String text;
	    public boolean bold;

	    public IconTextCell(Icon icon, String text, boolean bold) {
	        this.icon = icon;
	        this.text = text;
	        this.bold = bold;
	    }

	    public String getHtmlText() {
	        return bold ? "<html><b>" + text + "</b></html>" : text;
	    }

	    @Override
	    public String toString() {
	        return text;
	    }
	}
