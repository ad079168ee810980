package code;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import activation.AllData;

import jakarta.mail.Part;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Calendar;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The conversion options: attachments, date filter, duplicates, resume, MBOX split size and the trial limit. */
class ConversionOptionsTest {

    @TempDir
    Path dir;

    private Path out() throws Exception {
        return Files.createTempDirectory(dir, "out");
    }

    @Test
    void attachmentsSavedApartOrDropped() throws Exception {
        File olm = OlmTestSupport.sample().write(dir, "sample.olm");
        Path apart = OlmTestSupport.convert(olm, "Email Message (.EML)", out(), f -> {
            MainFrame.chckbxSaveAttachment.doClick();
            MainFrame.attWith.setSelected(true);
        });
        assertEquals("attached notes", OlmTestSupport.read(apart.resolve("Inbox/Attachments/notes.txt")));
        Path eml = FileConversionTest.files(apart.resolve("Inbox"), "093000.eml").get(0);
        assertEquals(0, FileConversionTest.countParts(FileConversionTest.mime(eml), Part.ATTACHMENT));

        Path without = OlmTestSupport.convert(olm, "Email Message (.EML)", out(), f -> {
            MainFrame.chckbxSaveAttachment.doClick();
            MainFrame.attWitho.setSelected(true);
        });
        assertFalse(Files.exists(without.resolve("Inbox/Attachments")));
        eml = FileConversionTest.files(without.resolve("Inbox"), "093000.eml").get(0);
        assertEquals(0, FileConversionTest.countParts(FileConversionTest.mime(eml), Part.ATTACHMENT));
    }

    @Test
    void dateFilterKeepsOnlyMailsInTheRange() throws Exception {
        File olm = OlmTestSupport.sample().write(dir, "sample.olm");
        Path root = OlmTestSupport.convert(olm, "Email Message (.EML)", out(), f -> {
            Calendar c = Calendar.getInstance();
            c.set(2024, Calendar.MARCH, 31);
            f.spinStart.setValue(c.getTime());
            c.set(2024, Calendar.APRIL, 30);
            f.spinEnd.setValue(c.getTime());
            MainFrame.chckbx_Mail_Filter.setSelected(true);
        });
        List<Path> mails = FileConversionTest.files(root.resolve("Inbox"), ".eml");
        assertEquals(1, mails.size());
        assertTrue(mails.get(0).toString().contains("Html news"));
    }

    @Test
    void duplicateMailsAreConvertedOnceWhenAsked() throws Exception {
        File olm = OlmTestSupport.olm()
                .mail("Inbox", "Same", "2024-03-05T09:30:00", "body", null, null, null)
                .mail("Inbox", "Same", "2024-03-05T09:30:00", "body", null, null, null)
                .write(dir, "dups.olm");
        Path kept = OlmTestSupport.convert(olm, "Email Message (.EML)", out(), f -> { });
        assertEquals(2, FileConversionTest.files(kept, ".eml").size());
        Path removed = OlmTestSupport.convert(olm, "Email Message (.EML)", out(), f -> MainFrame.chckbxRemoveDuplicacy.setSelected(true));
        assertEquals(1, FileConversionTest.files(removed, ".eml").size());
    }

    @Test
    void resumeOffersThePreviousDestinationAndSkipsWhatWasConverted() throws Exception {
        File olm = OlmTestSupport.sample().write(dir, "sample.olm");
        Path out = out();
        Path root = OlmTestSupport.convert(olm, "Email Message (.EML)", out, f -> { });
        assertEquals(4, FileConversionTest.files(root, ".eml").size());

        String[] chosen = new String[3];
        OlmTestSupport.convert(olm, "Email Message (.EML)", out, f -> {
            MainFrame.tf_Destination_Location.setText("/elsewhere");
            MainFrame.textField_customfolder.setText("Other");
            MainFrame.chckPre.doClick();
            chosen[0] = MainFrame.comboBox_PreviousDestinations.getItemAt(0);
            chosen[1] = MainFrame.tf_Destination_Location.getText();
            chosen[2] = MainFrame.textField_customfolder.getText();
        });
        assertEquals("Converted | " + out + File.separator, chosen[0]);
        assertEquals(out + File.separator, chosen[1]);
        assertEquals("Converted", chosen[2]);
        assertEquals(4, FileConversionTest.files(root, ".eml").size());
    }

    @Test
    void mboxSplitsBySize() throws Exception {
        byte[] big = new byte[600 * 1024];
        new java.util.Random(1).nextBytes(big);
        OlmTestSupport olm = OlmTestSupport.olm();
        for (int i = 1; i <= 3; i++) {
            olm.mail("Inbox", "Big " + i, "2024-03-0" + i + "T09:00:00", "body", null, "big.bin", big);
        }
        Path root = OlmTestSupport.convert(olm.write(dir, "big.olm"), "MBOX Mail Archive (.MBOX)", out(), f -> {
            MainFrame.sizeMbox_chkbox.setSelected(true);
            f.tfMboxSize.setText("1");
        });
        assertEquals(2, FileConversionTest.fromLines(root.resolve("Inbox/big_Split_1.mbox")));
        assertEquals(1, FileConversionTest.fromLines(root.resolve("Inbox/big_Split_2.mbox")));
    }

    @Test
    void pdfMergesTheMailsOfAFolderIntoParts() throws Exception {
        OlmTestSupport olm = OlmTestSupport.olm();
        for (int i = 1; i <= 3; i++) {
            olm.mail("Inbox", "Merged " + i, "2024-03-0" + i + "T09:00:00", "body " + i, null, "note" + i + ".txt", ("n" + i).getBytes());
        }
        Path root = OlmTestSupport.convert(olm.write(dir, "merge.olm"), "PDF", out(), f -> {
            MainFrame.chckbxSavePdf.setSelected(true);
            f.tfPdfSize.setText("5");
        });
        assertEquals(List.of(root.resolve("Inbox/merge.olm_Part1.pdf")), FileConversionTest.files(root, ".pdf"));
        try (org.apache.pdfbox.pdmodel.PDDocument pdf = org.apache.pdfbox.Loader.loadPDF(root.resolve("Inbox/merge.olm_Part1.pdf").toFile())) {
            String text = new org.apache.pdfbox.text.PDFTextStripper().getText(pdf);
            assertTrue(text.contains("Subject: Merged 1") && text.contains("Subject: Merged 3"), text);
            assertEquals(3, pdf.getDocumentCatalog().getNames().getEmbeddedFiles().getNames().size());
        }

        // a mail that fills the part starts the next one, its attachment with it
        byte[] big = new byte[600 * 1024];
        new java.util.Random(1).nextBytes(big);
        OlmTestSupport parts = OlmTestSupport.olm();
        for (int i = 1; i <= 3; i++) {
            parts.mail("Inbox", "Part " + i, "2024-03-0" + i + "T09:00:00", "body", null, "big" + i + ".bin", big);
        }
        Path split = OlmTestSupport.convert(parts.write(dir, "parts.olm"), "PDF", out(), f -> {
            MainFrame.chckbxSavePdf.setSelected(true);
            f.tfPdfSize.setText("1");
        });
        for (int i = 1; i <= 3; i++) {
            try (org.apache.pdfbox.pdmodel.PDDocument pdf = org.apache.pdfbox.Loader.loadPDF(split.resolve("Inbox/parts.olm_Part" + i + ".pdf").toFile())) {
                assertEquals(java.util.Set.of("big" + i + ".bin"), pdf.getDocumentCatalog().getNames().getEmbeddedFiles().getNames().keySet());
            }
        }
    }

    @Test
    void trialStopsAfterItsItems() throws Exception {
        OlmTestSupport olm = OlmTestSupport.olm();
        for (int i = 1; i <= AllData.demoCount + 5; i++) {
            olm.mail("Inbox", "Mail " + i, "2024-03-05T09:30:00", "body " + i, null, null, null);
        }
        Path root = OlmTestSupport.convert(olm.write(dir, "many.olm"), "Email Message (.EML)", out(), f -> { });
        assertEquals(AllData.demoCount, FileConversionTest.files(root, ".eml").size());
        assertTrue(MainFrame.lbl_progressreport.getText().startsWith("Trial version"));
    }
}
