/* Stand-in for Aspose.Email's com.aspose.email.AttachmentBase (Aspose is not served here): the bytes of an attachment or inline resource. */
package com.aspose.email;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class AttachmentBase {

    final byte[] data;
    final ContentType contentType;

    AttachmentBase(byte[] data, ContentType contentType) {
        this.data = data;
        this.contentType = contentType;
    }

    public ContentType getContentType() {
        return contentType;
    }

    public InputStream getContentStream() {
        return new ByteArrayInputStream(data);
    }

    public void save(OutputStream out) throws IOException {
        out.write(data);
    }
}
