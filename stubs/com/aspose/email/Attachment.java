/* Stand-in for Aspose.Email's com.aspose.email.Attachment (Aspose is not served here). */
package com.aspose.email;

public class Attachment extends AttachmentBase {

    private final String name;

    public Attachment(byte[] data, String name, String mediaType) {
        super(data, new ContentType(mediaType, name));
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
