/* Stand-in for Aspose.Email's com.aspose.email.MailAddressCollection (Aspose is not served here). */
package com.aspose.email;

import java.util.ArrayList;
import java.util.stream.Collectors;

public class MailAddressCollection extends ArrayList<MailAddress> {

    public MailAddress get_Item(int index) {
        return get(index);
    }

    public void set_Item(int index, MailAddress address) {
        set(index, address);
    }

    @Override
    public String toString() {
        return stream().map(MailAddress::toString).collect(Collectors.joining(", "));
    }
}
