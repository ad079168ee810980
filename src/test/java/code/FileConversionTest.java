package code;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.aspose.email.FolderInfo;
import com.aspose.email.PersonalStorage;
import com.opencsv.CSVReader;

import jakarta.mail.Multipart;
import jakarta.mail.Part;
import jakarta.mail.Session;
import jakarta.mail.internet.MimeMessage;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.poi.hsmf.MAPIMessage;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** One conversion a file destination, its output read back. */
class FileConversionTest {

    @TempDir
    static Path dir;
    static File sample;

    @BeforeAll
    static void archive() throws Exception {
        sample = OlmTestSupport.sample().write(dir, "sample.olm");
    }

    static Path run(String destination) throws Exception {
        Path out = Files.createTempDirectory(dir, "out");
        return OlmTestSupport.convert(sample, destination, out, f -> { });
    }

    static List<Path> files(Path root, String ext) throws Exception {
        try (Stream<Path> walk = Files.walk(root)) {
            return walk.filter(p -> p.toString().endsWith(ext)).sorted().collect(Collectors.toList());
        }
    }

    static MimeMessage mime(Path eml) throws Exception {
        try (InputStream in = new FileInputStream(eml.toFile())) {
            MimeMessage m = new MimeMessage(Session.getInstance(new Properties()), in);
            m.getContent();
            return m;
        }
    }

    static int countParts(Part part, String disposition) throws Exception {
        if (part.isMimeType("multipart/*")) {
            Multipart mp = (Multipart) part.getContent();
            int n = 0;
            for (int i = 0; i < mp.getCount(); i++) {
                n += countParts(mp.getBodyPart(i), disposition);
            }
            return n;
        }
        return disposition.equalsIgnoreCase(part.getDisposition()) ? 1 : 0;
    }

    @Test
    void eml() throws Exception {
        Path root = run("Email Message (.EML)");
        MimeMessage plain = mime(files(root.resolve("Inbox"), "Plain hello 2024-03-05 093000.eml").get(0));
        assertEquals("Plain hello", plain.getSubject());
        assertEquals("Ann <ann@x.example>", plain.getFrom()[0].toString());
        assertEquals(1, countParts(plain, Part.ATTACHMENT));
        MimeMessage html = mime(files(root.resolve("Inbox/Projects"), ".eml").get(0));
        assertEquals(1, countParts(html, Part.INLINE));
        assertEquals(4, files(root, ".eml").size());
    }

    @Test
    void msg() throws Exception {
        Path root = run("Outlook Message (.MSG)");
        MAPIMessage msg = new MAPIMessage(files(root.resolve("Inbox"), ".msg").get(0).toFile());
        assertEquals("Plain hello", msg.getSubject());
        assertEquals("ann@x.example", msg.getMainChunks().getEmailFromChunk().getValue());
        assertEquals("bob@x.example", msg.getRecipientEmailAddress());
        assertTrue(msg.getTextBody().contains("Hello Bob"));
        assertEquals("notes.txt", msg.getAttachmentFiles()[0].getAttachLongFileName().getValue());
    }

    @Test
    void png() throws Exception {
        BufferedImage image = ImageIO.read(files(run("Image File (.PNG)"), ".png").get(0).toFile());
        assertEquals(1240, image.getWidth());
        assertEquals(1754, image.getHeight());
    }

    @Test
    void docx() throws Exception {
        Path root = run("Word Document (.DOCX)");
        try (XWPFDocument doc = new XWPFDocument(new FileInputStream(files(root.resolve("Contacts"), ".docx").get(0).toFile()))) {
            List<String> text = doc.getParagraphs().stream().map(XWPFParagraph::getText).collect(Collectors.toList());
            assertTrue(text.contains("Subject: Carol King"));
            assertTrue(text.contains("Email: carol@x.example"));
        }
    }

    @Test
    void pdfHoldsTheMailAndEmbedsItsAttachments() throws Exception {
        Path root = run("PDF");
        try (PDDocument pdf = Loader.loadPDF(files(root.resolve("Inbox"), ".pdf").get(0).toFile())) {
            String text = new PDFTextStripper().getText(pdf);
            assertTrue(text.contains("Subject: Plain hello"), text);
            assertTrue(text.contains("Hello Bob"));
            assertTrue(pdf.getDocumentCatalog().getNames().getEmbeddedFiles().getNames().containsKey("notes.txt"));
        }
    }

    @Test
    void csv() throws Exception {
        Path root = run("CSV Spreadsheet (.CSV)");
        try (CSVReader reader = new CSVReader(new FileReader(root.resolve("Inbox/sample.csv").toFile()))) {
            List<String[]> rows = reader.readAll();
            assertEquals(2, rows.size());
            assertEquals("Subject", rows.get(0)[0]);
            assertEquals("Plain hello", rows.get(1)[0]);
            assertEquals("ann@x.example", rows.get(1)[2]);
            assertEquals("bob@x.example", rows.get(1)[3]);
        }
    }

    static long fromLines(Path mbox) throws Exception {
        return Files.readAllLines(mbox).stream().filter(l -> l.startsWith("From ")).count();
    }

    @Test
    void mboxOneFileAFolder() throws Exception {
        Path root = run("MBOX Mail Archive (.MBOX)");
        assertEquals(1, fromLines(root.resolve("Inbox/sample.mbox")));
        assertEquals(1, fromLines(root.resolve("Inbox/Projects/sample.mbox")));
        assertTrue(OlmTestSupport.read(root.resolve("Inbox/sample.mbox")).contains("\n>From here on"));
    }

    @Test
    void thunderbird() throws Exception {
        Path out = Files.createTempDirectory(dir, "out");
        OlmTestSupport.convert(sample, "Mozilla Thunderbird", out, f -> { });
        Path sbd = out.resolve("Converted/OLM(Single Files).sbd/sample.sbd");
        assertEquals(1, fromLines(sbd.resolve("Inbox")));
        assertEquals(1, fromLines(sbd.resolve("Inbox.sbd/Projects")));
        assertTrue(Files.isRegularFile(out.resolve("Converted/OLM(Single Files)")));
    }

    @Test
    void pstKeepsMailsInTheTreeAndItemsInTheirFolders() throws Exception {
        Path root = run("Outlook Data File (.PST)");
        PersonalStorage pst = PersonalStorage.fromFile(root.resolve("sample.pst").toString());
        List<FolderInfo> top = pst.getRootFolder().getSubFolders();
        pst.dispose();
        FolderInfo inbox = top.stream().filter(f -> f.getDisplayName().equals("Inbox")).findFirst().get();
        assertEquals(1, inbox.getContentsCount());
        assertEquals(1, inbox.getSubFolders().get(0).getContentsCount());
        FolderInfo calendar = top.stream().filter(f -> f.getDisplayName().equals("sample_Calendar")).findFirst().get();
        assertEquals("IPF.Appointment", calendar.getContainerClass());
        assertEquals(1, calendar.getContentsCount());
        assertTrue(top.stream().anyMatch(f -> f.getDisplayName().equals("sample_Contacts") && f.getContentsCount() == 1));
    }

    @Test
    void ics() throws Exception {
        String ics = OlmTestSupport.read(files(run("Calendar File (.ICS)"), ".ics").get(0));
        assertTrue(ics.contains("SUMMARY:Team meeting"));
        assertTrue(ics.contains("ATTENDEE;CN=Bob:mailto:bob@x.example"));
    }

    @Test
    void vcf() throws Exception {
        List<Path> cards = files(run("Contact File (.VCF)"), ".vcf");
        assertEquals(1, cards.size());
        String vcf = OlmTestSupport.read(cards.get(0));
        assertTrue(vcf.contains("FN:Carol King"));
        assertTrue(vcf.contains("EMAIL;TYPE=INTERNET:carol@x.example"));
        assertTrue(vcf.contains("TEL;TYPE=CELL:+1 555 0199"));
    }
}
