/*
 * Stand-in for Aspose.Email's com.aspose.email.PersonalStorage (Aspose is not served here;
 * no served package writes Outlook's PST format). It keeps the folder tree and its items in
 * the file it was given, as an append-only UTF-8 journal:
 *   line 1       "!OLM-TO-ALL PST 1"
 *   folder       "F <folder path>\t<container class>"   (path: names joined by "/")
 *   item         "I <folder path>\t<kind>\t<byte count>" then that many bytes and "\n",
 *                kind EML (a mail, MIME), ICS (an event), VCF (a contact) or TXT (a task or note).
 * fromFile replays the journal, so a later run can add to the same file.
 */
package com.aspose.email;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class PersonalStorage {

    static final String HEADER = "!OLM-TO-ALL PST 1";

    private final OutputStream out;
    private final FolderInfo root = new FolderInfo(this, "", "", "IPF.Note");

    private PersonalStorage(File file, boolean append) throws IOException {
        out = new FileOutputStream(file, append);
        if (!append) {
            write((HEADER + "\n").getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * This stub ignores version and always writes its text journal, unlike Aspose.Email, where
     * version chooses the PST file format.
     */
    public static PersonalStorage create(String path, int version) throws IOException {
        return new PersonalStorage(new File(path), false);
    }

    public static PersonalStorage fromFile(String path) throws IOException {
        byte[] journal = Files.readAllBytes(new File(path).toPath());
        PersonalStorage pst = new PersonalStorage(new File(path), true);
        pst.replay(journal);
        return pst;
    }

    public FolderInfo getRootFolder() {
        return root;
    }

    public void dispose() throws IOException {
        out.close();
    }

    /** Aspose's errors are unchecked: a failed write is an UncheckedIOException. */
    synchronized void write(byte[] bytes) {
        try {
            out.write(bytes);
            out.flush();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private void replay(byte[] journal) throws IOException {
        int pos = 0;
        while (pos < journal.length) {
            int end = pos;
            while (end < journal.length && journal[end] != '\n') {
                end++;
            }
            String line = new String(journal, pos, end - pos, StandardCharsets.UTF_8);
            pos = end + 1;
            if (line.startsWith("F ")) {
                String[] f = line.substring(2).split("\t");
                root.folder(f[0], f[1]);
            } else if (line.startsWith("I ")) {
                String[] f = line.substring(2).split("\t");
                root.folder(f[0], null).contentsCount++;
                pos += Integer.parseInt(f[2]) + 1;
            } else if (!line.equals(HEADER) && !line.isEmpty()) {
                throw new IOException("Not a PST journal: " + line);
            }
        }
    }
}
