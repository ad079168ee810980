/*
 * Shows a modal picker of named IMAP hosts and writes the chosen host into a text field supplied
 * by the caller. The constructor builds the layout, loads the fixed list from getHosts into a list
 * model, and wires listeners that share that model and the search field. Typing or pressing Search
 * narrows the model, and clicking an entry copies its label into the search field. Continue reads
 * the search field rather than the list selection, so free text works as well as a picked entry.
 * Before the dialog closes, extractBracketContent reduces a label to the host between its
 * brackets.
 */
package code;

import activation.AllData;

import components.GradientButton;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.SystemColor;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class HostSelectionDialog extends JDialog {

    private JTextField searchField;
    private JList<String> hostList;
    private DefaultListModel<String> listModel;
    private GradientButton continueBtn;
    /**
     * Owned by the caller and written only when Continue succeeds, so closing the window any other
     * way leaves its text unchanged.
     */
    private JTextField targetHostField;
    private String page;

    public HostSelectionDialog(JFrame parent, JTextField targetHostField, String page) {
        // The third argument makes the dialog modal, so showing it blocks the caller until
        // Continue disposes it.
        super(parent, "IMAP Host List", true);
        this.targetHostField = targetHostField;
        this.page = page;

        setSize(600, 480);
        setLocationRelativeTo(parent);
        setLayout(new BorderLayout());
        setResizable(false);

        JPanel mainPanel = new JPanel(new BorderLayout());
        mainPanel.setBorder(new EmptyBorder(15, 15, 15, 15));
        add(mainPanel, BorderLayout.CENTER);

        JLabel title = new JLabel("Select the host name from the below list");
        title.setFont(new Font("Segoe UI", Font.PLAIN, 16));
        mainPanel.add(title, BorderLayout.NORTH);

        JPanel searchPanel = new JPanel(new BorderLayout(10, 0));
        searchPanel.setBorder(new EmptyBorder(20, 0, 10, 0));
        searchField = new JTextField();
        searchField.setFont(new Font("Segoe UI", Font.PLAIN, 14));
        JButton searchBtn = new JButton("Search");
        searchBtn.setFont(new Font("Segoe UI", Font.BOLD, 14));
        searchPanel.add(searchField, BorderLayout.CENTER);
        searchPanel.add(searchBtn, BorderLayout.EAST);
        mainPanel.add(searchPanel, BorderLayout.SOUTH);

        JPanel listPanel = new JPanel(new BorderLayout(0, 10));
        JLabel listTitle = new JLabel("List of Host Names");
        listTitle.setFont(new Font("Segoe UI", Font.BOLD, 15));
        listPanel.add(listTitle, BorderLayout.NORTH);

        listModel = new DefaultListModel<>();
        // Kept as the unfiltered source for every search. The listeners below capture this local
        // list and rebuild listModel from it, so narrowing the view never loses entries.
        List<String> hosts = getHosts();
        hosts.forEach(listModel::addElement);

        hostList = new JList<>(listModel);
        hostList.setFont(new Font("Segoe UI", Font.PLAIN, 14));
        hostList.setFixedCellHeight(28);
        JScrollPane scrollPane = new JScrollPane(hostList);
        listPanel.add(scrollPane, BorderLayout.CENTER);

        mainPanel.add(listPanel, BorderLayout.CENTER);

        JPanel bottomPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        continueBtn = new GradientButton("Continue");
        continueBtn.setFont(new Font("Segoe UI", Font.BOLD, 14));
        continueBtn.setForeground(SystemColor.text);
        // These calls take the button out of focus handling and default-button behaviour and turn
        // off the standard painting, which leaves its look to the gradient colours set next.
        continueBtn.setDefaultCapable(false);
        continueBtn.setBorderPainted(false);
        continueBtn.setRolloverEnabled(false);
        continueBtn.setRequestFocusEnabled(false);
        continueBtn.setOpaque(false);
        continueBtn.setFocusable(false);
        continueBtn.setFocusTraversalKeysEnabled(false);
        continueBtn.setFocusPainted(false);
        continueBtn.setContentAreaFilled(false);
        continueBtn.setRolloverEnabled(false);
        continueBtn.setGradientColor1(AllData.color1);
        continueBtn.setGradientColor2(AllData.color2);
        // Hovering swaps the two gradient colours and leaving restores them, so the gradient
        // appears reversed while the pointer is over the button.
        continueBtn.addMouseListener(new MouseAdapter() {
            public void mouseEntered(MouseEvent e) {
                continueBtn.setGradientColor1(AllData.color2);
                continueBtn.setGradientColor2(AllData.color1);
            }

            public void mouseExited(MouseEvent e) {
                continueBtn.setGradientColor1(AllData.color1);
                continueBtn.setGradientColor2(AllData.color2);
            }
        });
        continueBtn.setPreferredSize(new Dimension(120, 35));
        bottomPanel.add(continueBtn);
        add(bottomPanel, BorderLayout.SOUTH);

        // Filters on every edit with a case-insensitive substring test, so an empty field matches
        // all hosts. For example, "mail" keeps both "AOL Mail [imap.aol.com]" and "Gmail
        // [imap.gmail.com]".
        searchField.getDocument().addDocumentListener(new DocumentListener() {
            public void insertUpdate(DocumentEvent e) { filter(); }
            public void removeUpdate(DocumentEvent e) { filter(); }
            public void changedUpdate(DocumentEvent e) { filter(); }

            public void filter() {
                String text = searchField.getText().toLowerCase();
                // Clearing first and re-adding in list order keeps the matches in their original
                // order.
                listModel.clear();
                hosts.stream().filter(h -> h.toLowerCase().contains(text))
                        .forEach(listModel::addElement);
            }
        });

        // Applies the same filter as typing does; because the field already filters on each
        // change, pressing it only reapplies the current text.
        searchBtn.addActionListener(e -> {
            String text = searchField.getText().toLowerCase();
            listModel.clear();
            hosts.stream().filter(h -> h.toLowerCase().contains(text))
                    .forEach(listModel::addElement);
        });

        hostList.addListSelectionListener(e -> {
            // Skips events fired while the selection is still changing and events that leave
            // nothing selected. Writing the label into the search field fires the document
            // listener, so the list narrows to entries containing that full label. Picking "AOL
            // [imap.aol.com]" leaves only that entry, since "AOL Mail [imap.aol.com]" does not
            // contain it.
            if (!e.getValueIsAdjusting() && hostList.getSelectedValue() != null) {
                searchField.setText(hostList.getSelectedValue());
            }
        });

        // Uses whatever is in the search field, so a host typed by hand is accepted too. Blank or
        // whitespace-only text shows an error and keeps the dialog open. Otherwise the bracketed
        // host, or the whole text if it has no brackets, goes into targetHostField and the dialog
        // is disposed.
        continueBtn.addActionListener(e -> {
            String selected = searchField.getText();
            if (selected.trim().isEmpty()) {
                JOptionPane.showMessageDialog(this, "Please select a host.", "Error", JOptionPane.ERROR_MESSAGE);
                return;
            }
            String host = extractBracketContent(selected);
            targetHostField.setText(host);
            dispose();
        });
    }

    /**
     * Builds a fresh list of labels in the form "Provider [host]" on each call; the part inside
     * the brackets is what extractBracketContent returns. Some hosts appear under more than one
     * provider name.
     */
    private List<String> getHosts() {
        List<String> hosts = new ArrayList<>();
        hosts.add("1&1 [imap.1and1.com]");
        hosts.add("1&1 [imap.1und1.de]");
        hosts.add("1&1 IONOS Mail [imap.ionos.com]");
        hosts.add("123 Reg [imap.123-reg.co.uk]");
        hosts.add("Amazon WorkMail [imap.mail.eu-west-1.awsapps.com]");
        hosts.add("Amazon WorkMail [imap.mail.us-east-1.awsapps.com]");
        hosts.add("Amazon WorkMail [imap.mail.us-west-2.awsapps.com]");
        hosts.add("AOL [imap.aol.com]");
        hosts.add("AOL Mail [imap.aol.com]");
        hosts.add("AT&T [imap.att.yahoo.com]");
        hosts.add("Bluehost [mail.yourdomain.com]");
        hosts.add("Comcast/Xfinity [imap.comcast.net]");
        hosts.add("Cox Email [imap.cox.net]");
        hosts.add("Daum Mail [imap.daum.net]");
        hosts.add("DreamHost [mail.yourdomain.com]");
        hosts.add("EarthLink [imap.earthlink.net]");
        hosts.add("Fastmail [imap.fastmail.com]");
        hosts.add("Gmail [imap.gmail.com]");
        hosts.add("GMX [imap.gmx.com]");
        hosts.add("GMX.de [imap.gmx.de]");
        hosts.add("GoDaddy Email [imap.secureserver.net]");
        hosts.add("Hetzner Mail [mail.hetzner.de]");
        hosts.add("HostGator [mail.yourdomain.com]");
        hosts.add("Hotmail [imap-mail.outlook.com]");
        hosts.add("Hushmail [imap.hushmail.com]");
        hosts.add("iCloud Mail [imap.mail.me.com]");
        hosts.add("Infomaniak Mail (Switzerland) [imap.infomaniak.com]");
        hosts.add("Interia.pl [imap.poczta.interia.pl]");
        hosts.add("Kerio Connect [mail.yourdomain.com]");
        hosts.add("Libero Mail (Italy) [imapmail.libero.it]");
        hosts.add("Lycos Mail [imap.lycos.com]");
        hosts.add("Mail.com [imap.mail.com]");
        hosts.add("Mail.ru [imap.mail.ru]");
        hosts.add("Namecheap [mail.privateemail.com]");
        hosts.add("Naver Mail [imap.naver.com]");
        hosts.add("NetZero [imap.netzero.net]");
        hosts.add("Office 365 [outlook.office365.com]");
        hosts.add("Outlook.com - Hotmail [imap-mail.outlook.com]");
        hosts.add("Outlook.com [imap-mail.outlook.com]");
        hosts.add("Outlook.it (Italy) [imap-mail.outlook.com]");
        hosts.add("OVH [ssl0.ovh.net]");
        hosts.add("ProtonMail [mail.protonmail.com]");
        hosts.add("QQ Mail [imap.qq.com]");
        hosts.add("Rackspace Email [secure.emailsrvr.com]");
        hosts.add("Rackspace Hosted Exchange [outlook.office365.com]");
        hosts.add("Rambler Mail [imap.rambler.ru]");
        hosts.add("Runbox [imap.runbox.com]");
        hosts.add("Seznam Email [imap.seznam.cz]");
        hosts.add("SFR Mail (France) [imap.sfr.fr]");
        hosts.add("Shaw Webmail [mail.shaw.ca]");
        hosts.add("Telenet [imap.telenet.be]");
        hosts.add("Telstra Mail [imap.telstra.com]");
        hosts.add("Tiscali Mail (Italy) [imapmail.tiscali.it]");
        hosts.add("Tutanota [imap.tutanota.com]");
        hosts.add("Web.de [imap.web.de]");
        hosts.add("Yahoo Mail [imap.mail.yahoo.com]");
        hosts.add("Yandex.Mail [imap.yandex.com]");
        hosts.add("Zimbra [imap.yourdomain.com]");
        hosts.add("Zimbra [zimbra.xmission.com]");
        hosts.add("Zimbra [zimbra.jlab.org]");
        hosts.add("Zoho Mail [imap.zoho.in]");
        return hosts;
    }

    /**
     * Returns the text between the first '[' and the first ']', or the input unchanged if either
     * is missing. For "Gmail [imap.gmail.com]", start is 6 and end is 21, so substring(7, 21)
     * yields "imap.gmail.com".
     */
    private String extractBracketContent(String text) {
        int start = text.indexOf('[');
        int end = text.indexOf(']');
        if (start != -1 && end != -1) {
            return text.substring(start + 1, end);
        }
        return text;
    }
}
