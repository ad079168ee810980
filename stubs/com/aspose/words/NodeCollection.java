/* Stand-in for Aspose.Words' com.aspose.words.NodeCollection (Aspose is not served here): the count of a document's blocks. */
package com.aspose.words;

public class NodeCollection {

    private final int count;

    NodeCollection(int count) {
        this.count = count;
    }

    public int getCount() {
        return count;
    }
}
