/* Stand-in for Aspose.Email's com.aspose.email.Attachment (Aspose is not served here). */
package com.aspose.email;

import java.nio.charset.StandardCharsets;

public class Attachment extends AttachmentBase {

    private final String name;

    public Attachment(byte[] data, String name, String mediaType) {
        super(data, new ContentType(mediaType, name));
        this.name = name;
    }

    public String getName() {
        return name;
    }

    // The callers pass bytes read as ISO-8859-1 text; they are kept byte for byte.
    public static Attachment createAttachmentFromString(String content, String name) {
        return new Attachment(content.getBytes(StandardCharsets.ISO_8859_1), name, "application/octet-stream");
    }
}
