/*
 * Stand-in for Aspose.PDF's com.aspose.pdf.facades.PdfContentEditor (Aspose is not served here):
 * embeds files in a PDF (its EmbeddedFiles name tree) with Apache PDFBox.
 */
package com.aspose.pdf.facades;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentNameDictionary;
import org.apache.pdfbox.pdmodel.PDEmbeddedFilesNameTreeNode;
import org.apache.pdfbox.pdmodel.common.filespecification.PDComplexFileSpecification;
import org.apache.pdfbox.pdmodel.common.filespecification.PDEmbeddedFile;

/**
 * bindPdf loads the PDF and its embedded files into an ordered map, and addDocumentAttachment adds
 * to it, suffixing a repeated name " (1)", " (2)". save writes the map as a new EmbeddedFiles tree
 * and closes the document.
 */
public class PdfContentEditor {

    private PDDocument document;
    private final Map<String, PDComplexFileSpecification> files = new LinkedHashMap<>();

    public void bindPdf(String path) throws IOException {
        document = Loader.loadPDF(Files.readAllBytes(Paths.get(path)));
        PDDocumentNameDictionary names = document.getDocumentCatalog().getNames();
        if (names != null && names.getEmbeddedFiles() != null && names.getEmbeddedFiles().getNames() != null) {
            files.putAll(names.getEmbeddedFiles().getNames());
        }
    }

    public void addDocumentAttachment(InputStream content, String name, String description) throws IOException {
        byte[] bytes = content.readAllBytes();
        PDEmbeddedFile embedded = new PDEmbeddedFile(document, new java.io.ByteArrayInputStream(bytes));
        embedded.setSize(bytes.length);
        PDComplexFileSpecification spec = new PDComplexFileSpecification();
        spec.setFile(name);
        spec.setFileUnicode(name);
        spec.setFileDescription(description);
        spec.setEmbeddedFile(embedded);
        spec.setEmbeddedFileUnicode(embedded);
        String key = name;
        for (int i = 1; files.containsKey(key); i++) {
            key = name + " (" + i + ")";
        }
        files.put(key, spec);
    }

    public void save(String path) throws IOException {
        PDEmbeddedFilesNameTreeNode tree = new PDEmbeddedFilesNameTreeNode();
        tree.setNames(files);
        PDDocumentNameDictionary names = new PDDocumentNameDictionary(document.getDocumentCatalog());
        names.setEmbeddedFiles(tree);
        document.getDocumentCatalog().setNames(names);
        document.save(path);
        document.close();
    }
}
