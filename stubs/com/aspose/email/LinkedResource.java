/* Stand-in for Aspose.Email's com.aspose.email.LinkedResource (Aspose is not served here): an inline resource of the HTML body. */
package com.aspose.email;

public class LinkedResource extends AttachmentBase {

    private final String contentId;

    public LinkedResource(byte[] data, String mediaType, String name, String contentId) {
        super(data, new ContentType(mediaType, name));
        this.contentId = contentId;
    }

    public String getContentId() {
        return contentId;
    }
}
