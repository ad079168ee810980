/* Stand-in for Aspose.Email's com.aspose.email.OlmFolder (Aspose is not served here): one folder of an .olm archive. */
package com.aspose.email;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

public class OlmFolder {

    private final OlmStorage storage;
    private final String name;
    private final String path;
    private final List<OlmFolder> subFolders = new ArrayList<>();
    /** Archive entries holding this folder's items. */
    final List<String> entries = new ArrayList<>();
    private int messageCount = -1;

    OlmFolder(OlmStorage storage, String name, String path) {
        this.storage = storage;
        this.name = name;
        this.path = path;
    }

    public String getName() {
        return name;
    }

    /** The folder path, "/" between names. */
    public String getPath() {
        return path;
    }

    public List<OlmFolder> getSubFolders() {
        return subFolders;
    }

    /** Counted once: a folder of events, contacts, tasks or notes is parsed to count its items. */
    public int getMessageCount() {
        if (messageCount < 0) {
            messageCount = 0;
            for (String entry : entries) {
                messageCount += entry.contains("/com.microsoft.__Messages/") ? 1 : storage.read(entry).size();
            }
        }
        return messageCount;
    }

    /** The folder's items, read from the archive as they are iterated. */
    public Iterable<MapiMessage> enumerateMapiMessages() {
        return () -> new Iterator<MapiMessage>() {
            private int next;
            private Iterator<MapiMessage> current = Collections.emptyIterator();

            @Override
            public boolean hasNext() {
                while (!current.hasNext() && next < entries.size()) {
                    current = storage.read(entries.get(next++)).iterator();
                }
                return current.hasNext();
            }

            @Override
            public MapiMessage next() {
                if (!hasNext()) {
                    throw new NoSuchElementException();
                }
                return current.next();
            }
        };
    }
}
