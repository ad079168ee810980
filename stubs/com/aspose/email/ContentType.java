/* Stand-in for Aspose.Email's com.aspose.email.ContentType (Aspose is not served here): a media type and its name parameter. */
package com.aspose.email;

public class ContentType {

    private final String mediaType;
    private final String name;

    public ContentType(String mediaType, String name) {
        this.mediaType = mediaType == null || mediaType.isEmpty() ? "application/octet-stream" : mediaType;
        this.name = name;
    }

    public String getMediaType() {
        return mediaType;
    }

    public String getName() {
        return name;
    }
}
