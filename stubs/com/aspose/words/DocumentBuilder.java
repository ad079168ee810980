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
        // Only the text is kept; Aspose.Words keeps the HTML's formatting.
        String text = com.aspose.email.MailMessage.htmlToText(html);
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
