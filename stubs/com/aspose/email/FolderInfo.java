/* Stand-in for Aspose.Email's com.aspose.email.FolderInfo (Aspose is not served here): a folder of the PST journal of PersonalStorage. */
package com.aspose.email;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class FolderInfo {

    private final PersonalStorage pst;
    private final String displayName;
    private final String path;
    private String containerClass;
    private final List<FolderInfo> subFolders = new ArrayList<>();
    int contentsCount;

    FolderInfo(PersonalStorage pst, String displayName, String path, String containerClass) {
        this.pst = pst;
        this.displayName = displayName;
        this.path = path;
        this.containerClass = containerClass;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getContainerClass() {
        return containerClass;
    }

    public List<FolderInfo> getSubFolders() {
        return subFolders;
    }

    public int getContentsCount() {
        return contentsCount;
    }

    /**
     * Unlike Aspose.Email, which adds the folder to the PST file itself, this stub only passes a
     * one-line text record of the new folder to pst.write.
     */
    public FolderInfo addSubFolder(String name) {
        FolderInfo child = new FolderInfo(pst, name, path.isEmpty() ? name : path + "/" + name, "IPF.Note");
        subFolders.add(child);
        child.record();
        return child;
    }

    public void changeContainerClass(String containerClass) {
        this.containerClass = containerClass;
        record();
    }

    public void addMessage(MapiMessage message) {
        ByteArrayOutputStream eml = new ByteArrayOutputStream();
        try {
            message.toMailMessage(new MailConversionOptions()).save(eml, SaveOptions.getDefaultEml());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        item("EML", eml.toByteArray());
    }

    /**
     * Unlike Aspose.Email, which stores each item as a MAPI object in the PST, this stub stores
     * events as iCalendar text, contacts as vCard text, tasks and notes as plain text, and
     * anything else as EML.
     */
    public void addMapiMessageItem(Object item) {
        if (item instanceof MapiCalendar) {
            item("ICS", ((MapiCalendar) item).ics().getBytes(StandardCharsets.UTF_8));
        } else if (item instanceof MapiContact) {
            item("VCF", ((MapiContact) item).vcard().getBytes(StandardCharsets.UTF_8));
        } else if (item instanceof MapiTask) {
            item("TXT", ((MapiTask) item).text().getBytes(StandardCharsets.UTF_8));
        } else if (item instanceof MapiNote) {
            item("TXT", ((MapiNote) item).text().getBytes(StandardCharsets.UTF_8));
        } else {
            addMessage((MapiMessage) item);
        }
    }

    private void record() {
        pst.write(("F " + path + "\t" + containerClass + "\n").getBytes(StandardCharsets.UTF_8));
    }

    private void item(String kind, byte[] bytes) {
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        record.writeBytes(("I " + path + "\t" + kind + "\t" + bytes.length + "\n").getBytes(StandardCharsets.UTF_8));
        record.writeBytes(bytes);
        record.write('\n');
        pst.write(record.toByteArray());
        contentsCount++;
    }

    /** The folder at this path below this one, made where missing, unrecorded (a journal being replayed). */
    FolderInfo folder(String folderPath, String cls) {
        FolderInfo current = this;
        if (!folderPath.isEmpty()) {
            for (String name : folderPath.split("/")) {
                FolderInfo next = null;
                for (FolderInfo f : current.subFolders) {
                    if (f.displayName.equals(name)) {
                        next = f;
                    }
                }
                if (next == null) {
                    next = new FolderInfo(pst, name, current.path.isEmpty() ? name : current.path + "/" + name, "IPF.Note");
                    current.subFolders.add(next);
                }
                current = next;
            }
        }
        if (cls != null) {
            current.containerClass = cls;
        }
        return current;
    }
}
