/*
 * Stand-in for Aspose.Words' com.aspose.words.DocumentBuilder (Aspose is not served here):
 * appends lines (bold or not), HTML as its text, and images at the end of a Document.
 */
package com.aspose.words;

public class DocumentBuilder {

    private final Document document;
    private final Font font = new Font();

    public DocumentBuilder(Document document) {
        this.document = document;
    }

    public Font getFont() {
        return font;
    }

    public void writeln(String text) {
        for (String line : String.valueOf(text).replace("\r", "").split("\n", -1)) {
            document.blocks.add(new Document.Block(line, font.getBold(), null));
        }
    }

    /** Inserts the HTML's text: tags dropped, entities decoded, block ends as line breaks. */
    public void insertHtml(String html) {
        String text = html.replaceAll("(?is)<(script|style|head)[^>]*>.*?</\\1>", "")
                .replaceAll("(?i)<br\\s*/?>|</p>|</div>|</tr>|</h[1-6]>|</li>", "\n")
                .replaceAll("<[^>]+>", "")
                .replace("&nbsp;", " ").replace("&lt;", "<").replace("&gt;", ">")
                .replace("&quot;", "\"").replace("&#39;", "'").replace("&amp;", "&")
                .replaceAll("[ \\t]+", " ").replaceAll(" *\n *", "\n").replaceAll("\n{3,}", "\n\n").trim();
        boolean bold = font.getBold();
        font.setBold(false);
        writeln(text);
        font.setBold(bold);
    }

    public void insertImage(byte[] image) {
        document.blocks.add(new Document.Block(null, false, image));
    }

    /** The builder always writes at the document's end. */
    public void moveToDocumentEnd() {
    }
}
