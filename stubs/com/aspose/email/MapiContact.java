/* Stand-in for Aspose.Email's com.aspose.email.MapiContact (Aspose is not served here): a contact; save writes a vCard. */
package com.aspose.email;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

public class MapiContact {

    public static class NameInfo {
        private final String givenName;
        private final String surname;
        private final String displayName;

        NameInfo(String givenName, String surname, String displayName) {
            this.givenName = givenName;
            this.surname = surname;
            this.displayName = displayName;
        }

        public String getGivenName() {
            return givenName;
        }

        public String getSurname() {
            return surname;
        }

        public String getDisplayName() {
            return displayName;
        }
    }

    public static class ElectronicAddress {
        private final String emailAddress;

        ElectronicAddress(String emailAddress) {
            this.emailAddress = emailAddress;
        }

        public String getEmailAddress() {
            return emailAddress;
        }

        @Override
        public String toString() {
            return emailAddress;
        }
    }

    /**
     * This stub holds only the first e-mail address, while Aspose.Email's address set also offers
     * Email2, Email3 and other entries.
     */
    public static class ElectronicAddresses {
        private final ElectronicAddress email1;

        ElectronicAddresses(ElectronicAddress email1) {
            this.email1 = email1;
        }

        public ElectronicAddress getEmail1() {
            return email1;
        }
    }

    public static class ProfessionalInfo {
        private final String companyName;
        private final String title;

        ProfessionalInfo(String companyName, String title) {
            this.companyName = companyName;
            this.title = title;
        }

        public String getCompanyName() {
            return companyName;
        }

        public String getTitle() {
            return title;
        }
    }

    public static class Telephones {
        private final String business;
        private final String mobile;

        Telephones(String business, String mobile) {
            this.business = business;
            this.mobile = mobile;
        }

        public String getBusinessTelephoneNumber() {
            return business;
        }

        public String getMobileTelephoneNumber() {
            return mobile;
        }
    }

    private final NameInfo nameInfo;
    private final ElectronicAddresses electronicAddresses;
    private final ProfessionalInfo professionalInfo;
    private final Telephones telephones;

    MapiContact(NameInfo nameInfo, String email, ProfessionalInfo professionalInfo, Telephones telephones) {
        this.nameInfo = nameInfo;
        this.electronicAddresses = new ElectronicAddresses(email == null ? null : new ElectronicAddress(email));
        this.professionalInfo = professionalInfo;
        this.telephones = telephones;
    }

    public NameInfo getNameInfo() {
        return nameInfo;
    }

    public ElectronicAddresses getElectronicAddresses() {
        return electronicAddresses;
    }

    public ProfessionalInfo getProfessionalInfo() {
        return professionalInfo;
    }

    public Telephones getTelephones() {
        return telephones;
    }

    /** Writes the contact as a vCard 3.0 file; the format argument is ignored. */
    public void save(String path, int format) throws IOException {
        // Unlike Aspose.Email, which can also save a contact as MSG, this stub writes vCard text
        // whatever format is asked for.
        Files.write(Paths.get(path), vcard().getBytes(StandardCharsets.UTF_8));
    }

    String vcard() {
        StringBuilder sb = new StringBuilder("BEGIN:VCARD\r\nVERSION:3.0\r\n");
        sb.append("N:").append(MapiCalendar.escape(MapiCalendar.nz(nameInfo.surname))).append(';')
                .append(MapiCalendar.escape(MapiCalendar.nz(nameInfo.givenName))).append(";;;\r\n");
        sb.append("FN:").append(MapiCalendar.escape(MapiCalendar.nz(nameInfo.displayName))).append("\r\n");
        MapiCalendar.line(sb, "EMAIL;TYPE=INTERNET", MapiCalendar.nz(electronicAddresses.email1));
        MapiCalendar.line(sb, "ORG", professionalInfo.companyName);
        MapiCalendar.line(sb, "TITLE", professionalInfo.title);
        MapiCalendar.line(sb, "TEL;TYPE=WORK", telephones.business);
        MapiCalendar.line(sb, "TEL;TYPE=CELL", telephones.mobile);
        return sb.append("END:VCARD\r\n").toString();
    }

    String text() {
        return "Name: " + MapiCalendar.nz(nameInfo.displayName) + "\nEmail: " + MapiCalendar.nz(electronicAddresses.email1)
                + "\nCompany: " + MapiCalendar.nz(professionalInfo.companyName) + "\nJob Title: "
                + MapiCalendar.nz(professionalInfo.title) + "\nBusiness Phone: " + MapiCalendar.nz(telephones.business)
                + "\nMobile Phone: " + MapiCalendar.nz(telephones.mobile);
    }
}
