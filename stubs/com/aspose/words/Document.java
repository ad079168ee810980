/*
 * Stand-in for Aspose.Words' com.aspose.words.Document (Aspose is not served here):
 * a list of text lines and images, saved as PDF with Apache PDFBox on A4 pages. Text is set in
 * DejaVu Sans (Debian's fonts-dejavu-core) where installed, else Helvetica; a character the
 * font lacks is written as '?'.
 */
package com.aspose.words;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType0Font;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;

public class Document {

    static final class Block {
        final String text;
        final boolean bold;
        final byte[] image;

        Block(String text, boolean bold, byte[] image) {
            this.text = text;
            this.bold = bold;
            this.image = image;
        }
    }

    private static final String FONT_DIR = "/usr/share/fonts/truetype/dejavu/";
    private static final float MARGIN = 50;
    private static final float SIZE = 11;
    private static final float LEADING = 14;

    final List<Block> blocks = new ArrayList<>();

    /**
     * The importFormatMode argument is ignored and the source's blocks are added as they are,
     * whereas Aspose.Words uses it to decide how the source's styles are merged into this
     * document.
     */
    public void appendDocument(Document source, int importFormatMode) {
        blocks.addAll(source.blocks);
    }

    public Document deepClone() {
        Document copy = new Document();
        copy.blocks.addAll(blocks);
        return copy;
    }

    /**
     * Carries only the number of appended text and image blocks, whereas Aspose.Words returns the
     * document's immediate child nodes, which are its sections.
     */
    public NodeCollection getChildNodes() {
        return new NodeCollection(blocks.size());
    }

    /**
     * The count comes from this stub's own PDFBox layout of the blocks, so it can differ from the
     * page count Aspose.Words computes with its own layout engine.
     */
    public int getPageCount() throws IOException {
        try (PDDocument pdf = render()) {
            return pdf.getNumberOfPages();
        }
    }

    /**
     * Always writes PDF, whereas Aspose.Words chooses the format from the file name's extension.
     */
    public void save(String path) throws IOException {
        save(path, SaveFormat.PDF);
    }

    /**
     * The saveFormat argument is ignored and PDF is written for any value, unlike Aspose.Words,
     * which writes the requested format.
     */
    public void save(String path, int saveFormat) throws IOException {
        try (PDDocument pdf = render()) {
            pdf.save(new File(path));
        }
    }

    private static PDFont font(PDDocument pdf, boolean bold) throws IOException {
        File ttf = new File(FONT_DIR + (bold ? "DejaVuSans-Bold.ttf" : "DejaVuSans.ttf"));
        if (ttf.isFile()) {
            return PDType0Font.load(pdf, ttf);
        }
        return new PDType1Font(bold ? Standard14Fonts.FontName.HELVETICA_BOLD : Standard14Fonts.FontName.HELVETICA);
    }

    private PDDocument render() throws IOException {
        PDDocument pdf = new PDDocument();
        Page page = new Page(pdf, font(pdf, false), font(pdf, true));
        try {
            for (Block block : blocks) {
                if (block.image != null) {
                    page.image(block.image);
                } else {
                    page.text(block.text, block.bold);
                }
            }
        } finally {
            page.close();
        }
        return pdf;
    }

    /** Lays blocks out top to bottom, starting a new page where one is full. */
    private static final class Page {
        private final PDDocument pdf;
        private final PDFont regular;
        private final PDFont bold;
        private final Map<PDFont, Map<Integer, Boolean>> glyphs = new HashMap<>();
        private final float width = PDRectangle.A4.getWidth() - 2 * MARGIN;
        private PDPageContentStream stream;
        private float y;

        Page(PDDocument pdf, PDFont regular, PDFont bold) throws IOException {
            this.pdf = pdf;
            this.regular = regular;
            this.bold = bold;
            newPage();
        }

        private void newPage() throws IOException {
            close();
            PDPage page = new PDPage(PDRectangle.A4);
            pdf.addPage(page);
            stream = new PDPageContentStream(pdf, page);
            y = PDRectangle.A4.getHeight() - MARGIN;
        }

        void close() throws IOException {
            if (stream != null) {
                stream.close();
                stream = null;
            }
        }

        void text(String text, boolean isBold) throws IOException {
            PDFont font = isBold ? bold : regular;
            String clean = printable(font, text);
            List<String> lines = new ArrayList<>();
            StringBuilder line = new StringBuilder();
            for (String word : clean.split(" ", -1)) {
                String candidate = line.length() == 0 ? word : line + " " + word;
                if (line.length() > 0 && font.getStringWidth(candidate) / 1000 * SIZE > width) {
                    lines.add(line.toString());
                    line = new StringBuilder(word);
                } else {
                    line = new StringBuilder(candidate);
                }
                while (font.getStringWidth(line.toString()) / 1000 * SIZE > width && line.length() > 1) {
                    int cut = line.length() - 1;
                    while (cut > 1 && font.getStringWidth(line.substring(0, cut)) / 1000 * SIZE > width) {
                        cut--;
                    }
                    lines.add(line.substring(0, cut));
                    line = new StringBuilder(line.substring(cut));
                }
            }
            lines.add(line.toString());
            for (String l : lines) {
                if (y - LEADING < MARGIN) {
                    newPage();
                }
                y -= LEADING;
                if (!l.isEmpty()) {
                    stream.beginText();
                    stream.setFont(font, SIZE);
                    stream.newLineAtOffset(MARGIN, y);
                    stream.showText(l);
                    stream.endText();
                }
            }
        }

        void image(byte[] bytes) throws IOException {
            PDImageXObject image = PDImageXObject.createFromByteArray(pdf, bytes, "image");
            float scale = Math.min(1f, Math.min(width / image.getWidth(),
                    (PDRectangle.A4.getHeight() - 2 * MARGIN) / image.getHeight()));
            float w = image.getWidth() * scale;
            float h = image.getHeight() * scale;
            if (y - h < MARGIN) {
                newPage();
            }
            y -= h;
            stream.drawImage(image, MARGIN, y, w, h);
        }

        private String printable(PDFont font, String text) throws IOException {
            Map<Integer, Boolean> known = glyphs.computeIfAbsent(font, f -> new HashMap<>());
            StringBuilder sb = new StringBuilder();
            for (int cp : text.replace('\t', ' ').codePoints().toArray()) {
                if (Character.isISOControl(cp)) {
                    continue;
                }
                boolean ok = known.computeIfAbsent(cp, c -> {
                    try {
                        font.encode(new String(Character.toChars(c)));
                        return true;
                    } catch (Exception e) {
                        return false;
                    }
                });
                sb.append(ok ? new String(Character.toChars(cp)) : "?");
            }
            return sb.toString();
        }
    }
}
