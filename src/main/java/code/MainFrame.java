/*
 * Swing wizard that converts Outlook for Mac archives (.olm) to file formats or migrates them into
 * mail services. Page p1 opens each file with Aspose's OlmStorage and shows its folders in a
 * checkbox tree; Next flattens the checked folders into the static filesPathMaintain map. Page p2
 * picks a destination; for a mail service, sign-in runs on a SwingWorker and leaves the clients
 * and tokens in static fields (graphClient, imap, gmailModernAuth, USER_ID) that the conversion
 * code reads, then users may be chosen per file. Convert checks the inputs, groups the files into
 * Job rows, resets the run state, and a second SwingWorker calls
 * OlmToAll.OlmToFileFormatConversion for each job, file and type while page p4 shows progress.
 * Stop only sets userStop, which the worker checks before each file.
 */
package code;

import activation.ActivationFrame;
import activation.AllData;

import com.aspose.email.OlmFolder;
import com.aspose.email.OlmStorage;
import com.aspose.email.PersonalStorage;
import com.chilkatsoft.CkImap;
import com.google.api.client.auth.oauth2.Credential;
import com.google.api.client.extensions.java6.auth.oauth2.AuthorizationCodeInstalledApp;
import com.google.api.client.extensions.jetty.auth.oauth2.LocalServerReceiver;
import com.google.api.client.googleapis.auth.oauth2.GoogleAuthorizationCodeFlow;
import com.google.auth.oauth2.AccessToken;
import com.google.auth.oauth2.GoogleCredentials;
import com.google.auth.oauth2.ServiceAccountCredentials;
import com.google.auth.oauth2.UserCredentials;
import com.microsoft.graph.models.MailFolder;
import com.microsoft.graph.requests.GraphServiceClient;

import components.GradientButton;

import java.awt.CardLayout;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.SystemColor;
import java.awt.Toolkit;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.attribute.BasicFileAttributes;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SpinnerDateModel;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.table.DefaultTableModel;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

import mbox.validation.AccessTokenServiceSource;
import mbox.validation.MboxProcessingDB;

import okhttp3.Request;

public class MainFrame extends JFrame {

    private static final long serialVersionUID = 1L;

    /**
     * Exact text is compared elsewhere ("PDF", "MBOX Mail Archive (.MBOX)") and is passed to the
     * conversion as the destination, so renaming an entry changes behaviour.
     */
    static final String[] FILE_DESTINATIONS = { "Email Message (.EML)", "Outlook Message (.MSG)", "Image File (.PNG)",
            "Word Document (.DOCX)", "PDF", "CSV Spreadsheet (.CSV)", "MBOX Mail Archive (.MBOX)", "Mozilla Thunderbird",
            "Outlook Data File (.PST)", "Calendar File (.ICS)", "Contact File (.VCF)" };
    /**
     * signIn, signInFields, emailNote and jobs compare these strings exactly, except the
     * contains("Microsoft 365") test in signIn, which matches the first three entries.
     */
    static final String[] EMAIL_DESTINATIONS = { "Microsoft 365", "Outlook.com (Microsoft 365)", "GoDaddy (Microsoft 365)",
            "Gmail (OAuth 2.0)", "Gmail (App Authentication)", "Google Workspace", "IMAP Server" };

    // ---------- State read by the conversion ----------
    public static String sourceType = "OLM";
    /**
     * While true, the title shows the trial note and done() reports a stop as the trial's end once
     * OlmToAll.count_destination has reached AllData.demoCount.
     */
    public static boolean demo = true;
    /**
     * Volatile because the event thread and the conversion worker both touch these; userStop comes
     * from the Stop button, while this class only resets stop and reads it.
     */
    public static volatile boolean stop;
    public static volatile boolean userStop;
    /**
     * Each chosen OLM file, in the order it was added, mapped to one [type, folder path] pair for
     * each checked folder; buildFilesPathMaintain rebuilds it whenever Next is pressed.
     */
    public static Map<File, ArrayList<ArrayList<String>>> filesPathMaintain = new LinkedHashMap<>();
    /**
     * Both bounds are set at Convert from the spinners: the start at 00:00:00.000 of its day, the
     * end at 23:59:59.999 of its day.
     */
    public static Date mailfilterstartdate;
    public static Date mailfilterenddate;
    /**
     * Cleared at each Convert, so whatever the conversion records here spans every file of one run
     * but no earlier run.
     */
    public static Set<String> seenHashesAcrossFiles = new HashSet<>();
    /**
     * The default of 1024 MB matches tfMboxSize's initial text; startConversion overwrites both
     * limits with the typed MB values times 1024 times 1024.
     */
    public static long maxMboxSize = 1024L * 1024 * 1024;
    public static long maxPdfSize = 50L * 1024 * 1024;
    /**
     * Reset at the start of every job, so each progress row's elapsed time counts only its own
     * job.
     */
    public static long starttime;
    public static int totalMailCount;
    public static int msgCountForIds;
    public static int IcsCount;
    /**
     * Reset to "ROOT" at every Convert.
     */
    public static String customIdForDb = "ROOT";
    public static Map<String, String> adminCustomName = new HashMap<>();
    /**
     * Opened by the conversion; closePst disposes it and sets it to null after each file and type,
     * so no handle stays open into the next file.
     */
    public static PersonalStorage pst;
    public static File pstFile;
    /**
     * Filled by loadPreviousDestinations; previousDestinationMap maps a combo entry to its folder
     * path, and the entry text before its first "|" becomes the folder name.
     */
    public static List<String> previousDestinations = new ArrayList<>();
    public static Map<String, String> previousDestinationMap = new LinkedHashMap<>();

    // ---------- Mail services ----------
    public static GraphServiceClient<Request> graphClient;
    public static String ACCESS_TOKEN;
    public static String USER_ID;
    public static boolean isAppAuth;
    /**
     * Cleared at every Convert, together with foldForOffice and calendarId, so folder ids found in
     * one run are not reused in the next.
     */
    public static Map<String, String> folderIdCache = new HashMap<>();
    public static String foldForOffice;
    public static String calendarId;
    public static CkImap imap;
    /**
     * Stays "/" unless an IMAP sign-in replaces it with the server's own hierarchy separator.
     */
    public static String destinationDelim = "/";
    /**
     * After IMAP sign-in this holds the password or, for outlook.office365.com, the access token
     * used as the XOAUTH2 password.
     */
    public static String secret;
    public static String input_userName;
    public static String clientId;
    public static GoogleCredentials gmailModernAuth;
    public static String jsonPath;
    public static JTable gSuiteUsers;
    public static Map<File, FileGSuiteMapping> gSuiteMappings = new LinkedHashMap<>();
    public static List<com.google.api.services.directory.model.User> visibleGSuiteUsers = new ArrayList<>();
    /**
     * Set to true by a CSV import in the Workspace dialog and reset to false each time that dialog
     * opens.
     */
    public static boolean csvImported;
    // clientId for Office 365 over IMAP: the sign-in of GetAccessToken, whose token reconnectImap refreshes
    static final String OFFICE365_IMAP_CLIENT = "GetAccessToken";
    /**
     * Every domain user listed at Workspace sign-in; visibleGSuiteUsers starts as a copy of it and
     * shrinks to the matched subset after a CSV import.
     */
    static List<com.google.api.services.directory.model.User> allGSuiteUsers = new ArrayList<>();
    // The program's OAuth client for Gmail in the browser (an installed app's id is not a secret)
    static final String GOOGLE_CLIENT_ID = "YOUR_CLIENT_ID.apps.googleusercontent.com";
    static final String GOOGLE_CLIENT_SECRET = "YOUR_CLIENT_SECRET";
    /**
     * Assigned in destinationPage before its first destinationChanged call; it refreshes the
     * sign-in note and fields and also runs after every sign-in attempt.
     */
    public static Runnable updateEmailNotes;

    // ---------- Window ----------
    public static DefaultTableModel progressModel;
    public static JLabel lbl_progressreport;
    public static JLabel lbl_connecting_p4;
    public static JTextField tf_Destination_Location;
    public static JTextField textField_customfolder;
    public static JComboBox<String> comboBox_PreviousDestinations;
    public static JComboBox<String> comboBox_ForClients;
    public static JPanel ClientPanel;
    public static JPanel panel_Options;
    public static JPanel panel_SignIn;
    public static JRadioButton File_clients;
    public static JRadioButton Email_clients;
    public static JTextField textField_username_p3;
    public static JTextField textField_domain_name_p3;
    public static JTextField tf_portNo_p3;
    public static JPasswordField passwordField_p3;
    public static JCheckBox chckbxShowPassword_p3;
    public static GradientButton btn_previous_p3;
    public static GradientButton btn_Sign_p3;
    public static GradientButton btn_signout_p3;
    public static GradientButton btn_converter;
    public static JCheckBox chckbxSaveAttachment;
    public static JRadioButton attWith;
    public static JRadioButton attWitho;
    public static JRadioButton attIn;
    public static JCheckBox chckPre;
    public static JCheckBox chckbx_Mail_Filter;
    public static JCheckBox chckbxRemoveDuplicacy;
    public static JCheckBox chckbx_merger_mbox;
    public static JRadioButton sizeMbox_chkbox;
    public static JRadioButton nofiles_chkbox;
    public static JCheckBox chckbxSavePdf;
    public static JCheckBox MappedMailboxes;

    /**
     * The cards are "p1" (source), "p2" (destination and options) and "p4" (progress).
     */
    private final CardLayout pages = new CardLayout();
    private final JPanel pagePanel = new JPanel(pages);
    /**
     * Hidden root; its children are file nodes (OlmNode path "") and their descendants are folder
     * nodes.
     */
    private final DefaultMutableTreeNode treeRoot = new DefaultMutableTreeNode("OLM files");
    private final DefaultTreeModel treeModel = new DefaultTreeModel(treeRoot);
    private JTree tree;
    private JLabel lblSourceCount;
    private JLabel lblDestination;
    private JLabel lblEmailNote;
    /**
     * Set by chooseUsers after a delegated Microsoft 365 sign-in and read by jobs() to decide how
     * users receive the files.
     */
    static MappingModeDialog.Mode mappingMode;
    JCheckBox chckAppAuth;
    JTextField tfTenantId;
    JTextField tfClientId;
    private JLabel lblUser;
    private JLabel lblPassword;
    private JLabel lblHost;
    private JLabel lblPort;
    private JLabel lblTenantId;
    private JLabel lblClientId;
    private GradientButton btnHosts;
    private JButton btnBrowse;
    private final ButtonGroup attGroup = new ButtonGroup();
    JSpinner spinStart;
    JSpinner spinEnd;
    JTextField tfMboxSize;
    JTextField tfPdfSize;
    private GradientButton btnStop;
    GradientButton btnNewConversion;

    /** One node of the source tree: an OLM file (path "") or one of its folders. */
    static class OlmNode {
        final File file;
        /**
         * "Single Files" or "Folder", set by the button that added the file;
         * buildFilesPathMaintain copies it into each pair, and the run converts once per distinct
         * type.
         */
        final String type;
        final String path;
        final String label;
        /**
         * True by default, so a newly added file starts with every folder selected.
         */
        boolean checked = true;

        OlmNode(File file, String type, String path, String label) {
            this.file = file;
            this.type = type;
            this.path = path;
            this.label = label;
        }

        @Override
        public String toString() {
            return label;
        }
    }

    public static void main(String[] args) {
        // The frame is built on the event dispatch thread, as Swing requires.
        SwingUtilities.invokeLater(() -> new MainFrame().setVisible(true));
    }

    public MainFrame() {
        setTitle(AllData.messageboxtitle);
        // The icon name is built from AllData.brand, giving "/OlmToAllIcon32x32.png" and loaded
        // through ActivationFrame's class loader.
        setIconImage(Toolkit.getDefaultToolkit().getImage(ActivationFrame.class.getResource("/" + AllData.brand + "Icon32x32.png")));
        setDefaultCloseOperation(EXIT_ON_CLOSE);
        setSize(920, 640);
        setLocationRelativeTo(null);
        setResizable(false);
        // A null layout means each component is placed by setBounds, which is why the button and
        // add helpers take coordinates.
        getContentPane().setLayout(null);
        getContentPane().setBackground(SystemColor.text);

        // With demo on and demoCount 25, the title reads "OLM to all  (Trial: 25 items of each
        // file)".
        JLabel lblTitle = new JLabel(AllData.messageboxtitle + (demo ? "  (Trial: " + AllData.demoCount + " items of each file)" : ""));
        lblTitle.setFont(new Font("Segoe UI", Font.BOLD, 20));
        lblTitle.setForeground(AllData.color1);
        lblTitle.setBounds(20, 10, 860, 35);
        getContentPane().add(lblTitle);

        pagePanel.setBounds(10, 50, 895, 550);
        pagePanel.setBackground(SystemColor.text);
        getContentPane().add(pagePanel);
        pagePanel.add(sourcePage(), "p1");
        pagePanel.add(destinationPage(), "p2");
        pagePanel.add(progressPage(), "p4");
        pages.show(pagePanel, "p1");
    }

    /**
     * White panel with a null layout; every page and card starts from it.
     */
    private static JPanel page() {
        JPanel p = new JPanel(null);
        p.setBackground(SystemColor.text);
        return p;
    }

    /**
     * GradientButton in the program's two brand colors; the hover listener swaps the two gradient
     * colors on enter and swaps them back on exit.
     */
    private static GradientButton button(String text, int x, int y, int w, int h) {
        GradientButton b = new GradientButton(text);
        b.setBounds(x, y, w, h);
        b.setFont(new Font("Segoe UI", Font.BOLD, 13));
        b.setForeground(AllData.colorWhite);
        b.setGradientColor1(AllData.color1);
        b.setGradientColor2(AllData.color2);
        b.setBorderPainted(false);
        b.setFocusable(false);
        b.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseEntered(MouseEvent e) {
                b.setGradientColor1(AllData.color2);
                b.setGradientColor2(AllData.color1);
            }

            @Override
            public void mouseExited(MouseEvent e) {
                b.setGradientColor1(AllData.color1);
                b.setGradientColor2(AllData.color2);
            }
        });
        return b;
    }

    /**
     * Gives the component its bounds and the shared plain font, and returns it with its own type
     * so callers can add and assign it in one step.
     */
    private static <T extends javax.swing.JComponent> T add(JPanel panel, T c, int x, int y, int w, int h) {
        c.setBounds(x, y, w, h);
        c.setFont(new Font("Segoe UI", Font.PLAIN, 13));
        // Only text fields and combo boxes stay opaque, so labels, check boxes and radio buttons
        // show the white page behind them.
        c.setOpaque(c instanceof JTextField || c instanceof JComboBox);
        panel.add(c);
        return c;
    }

    // ---------- Page 1: source ----------

    private JPanel sourcePage() {
        JPanel p = page();
        GradientButton btnAddFiles = button("Add File(s)", 10, 5, 130, 32);
        GradientButton btnAddFolder = button("Add Folder", 150, 5, 130, 32);
        GradientButton btnRemove = button("Remove All", 290, 5, 130, 32);
        p.add(btnAddFiles);
        p.add(btnAddFolder);
        p.add(btnRemove);

        tree = new JTree(treeModel);
        tree.setRootVisible(false);
        tree.setShowsRootHandles(true);
        // Each row is drawn as a fresh JCheckBox that mirrors OlmNode.checked; file nodes (empty
        // path) are bold and folders plain.
        tree.setCellRenderer((t, value, selected, expanded, leaf, row, focus) -> {
            Object o = ((DefaultMutableTreeNode) value).getUserObject();
            JCheckBox box = new JCheckBox(o.toString(), o instanceof OlmNode && ((OlmNode) o).checked);
            box.setFont(new Font("Segoe UI", o instanceof OlmNode && !((OlmNode) o).path.isEmpty() ? Font.PLAIN : Font.BOLD, 13));
            box.setOpaque(false);
            return box;
        });
        tree.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                TreePath path = tree.getPathForLocation(e.getX(), e.getY());
                if (path != null) {
                    Rectangle r = tree.getPathBounds(path);
                    // A click toggles the node only within 22 pixels of the row's left edge, where
                    // the check box is drawn; clicks on the label only select the row.
                    if (e.getX() < r.x + 22) {
                        DefaultMutableTreeNode node = (DefaultMutableTreeNode) path.getLastPathComponent();
                        // Toggles the node together with all its descendants, so unchecking a file
                        // unchecks every folder of it.
                        setChecked(node, !((OlmNode) node.getUserObject()).checked);
                        tree.repaint();
                    }
                }
            }
        });
        JScrollPane scroll = new JScrollPane(tree);
        scroll.setBounds(10, 45, 875, 420);
        p.add(scroll);

        lblSourceCount = add(p, new JLabel("Add Outlook for Mac archives (.olm) to convert."), 10, 475, 600, 25);

        GradientButton btnNext = button("Next >", 765, 495, 120, 35);
        p.add(btnNext);

        // Several files can be picked at once; they are all tagged as "Single Files".
        btnAddFiles.addActionListener(e -> {
            JFileChooser chooser = new JFileChooser();
            chooser.setMultiSelectionEnabled(true);
            chooser.setFileFilter(new FileNameExtensionFilter("Outlook for Mac archive (*.olm)", "olm"));
            if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
                addOlmFiles(List.of(chooser.getSelectedFiles()), "Single Files");
            }
        });
        btnAddFolder.addActionListener(e -> {
            JFileChooser chooser = new JFileChooser();
            chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
            if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
                // Files.walk searches every subfolder; the filter keeps regular files ending in
                // ".olm" in any case, sorted by path, and tags them as "Folder".
                try (Stream<java.nio.file.Path> walk = Files.walk(chooser.getSelectedFile().toPath())) {
                    addOlmFiles(walk.map(java.nio.file.Path::toFile)
                            .filter(f -> f.isFile() && f.getName().toLowerCase().endsWith(".olm"))
                            .sorted().collect(Collectors.toList()), "Folder");
                } catch (IOException ex) {
                    // If the folder walk fails, nothing from that folder is added and the error
                    // only goes to the log.
                    Logger.log(ex);
                }
            }
        });
        // Empties only the tree; filesPathMaintain keeps its old contents until Next rebuilds it.
        btnRemove.addActionListener(e -> {
            treeRoot.removeAllChildren();
            treeModel.reload();
            lblSourceCount.setText("Add Outlook for Mac archives (.olm) to convert.");
        });
        btnNext.addActionListener(e -> {
            // The map is rebuilt from the tree first, so an empty result means either no file or
            // no checked folder.
            buildFilesPathMaintain();
            if (filesPathMaintain.isEmpty()) {
                JOptionPane.showMessageDialog(this, "Please add an OLM file and check at least one folder.",
                        AllData.messageboxtitle, JOptionPane.WARNING_MESSAGE);
                return;
            }
            // Previous destinations depend on the chosen files, so they are reloaded before page
            // p2 is shown.
            loadPreviousDestinations();
            pages.show(pagePanel, "p2");
        });
        return p;
    }

    /** Lists each file with its OLM folder tree, every folder checked. */
    void addOlmFiles(List<File> files, String type) {
        int items = 0;
        for (File file : files) {
            boolean known = false;
            for (Enumeration<?> e = treeRoot.children(); e.hasMoreElements();) {
                known |= ((OlmNode) ((DefaultMutableTreeNode) e.nextElement()).getUserObject()).file.equals(file);
            }
            if (known) {
                continue;
            }
            OlmStorage storage = null;
            try {
                // The storage is needed only to copy the folder tree and count items; the finally
                // disposes it whether reading succeeds or fails.
                storage = new OlmStorage(file.getAbsolutePath());
                DefaultMutableTreeNode fileNode = new DefaultMutableTreeNode(new OlmNode(file, type, "", file.getName()));
                addFolders(fileNode, file, type, storage.getFolderHierarchy());
                treeRoot.add(fileNode);
                items += getTotalOlmMessageCount(storage.getFolderHierarchy());
            } catch (Exception ex) {
                Logger.log(ex);
                System.err.println("❌ Cannot read OLM file: " + file + " (" + ex.getMessage() + ")");
            } finally {
                if (storage != null) {
                    storage.dispose();
                }
            }
        }
        treeModel.reload();
        // getRowCount is read again on each pass, so rows revealed by one expansion are expanded
        // in turn and every level ends up open.
        for (int i = 0; i < tree.getRowCount(); i++) {
            tree.expandRow(i);
        }
        lblSourceCount.setText(treeRoot.getChildCount() + " file(s) added, " + items + " item(s) in the last added.");
    }

    /**
     * Builds one node per OLM folder, labelled with its name and item count (e.g. "Inbox (42)"),
     * and recurses into subfolders; each node keeps the file, its type and Aspose's folder path.
     */
    private static void addFolders(DefaultMutableTreeNode parent, File file, String type, List<OlmFolder> folders) {
        for (OlmFolder f : folders) {
            DefaultMutableTreeNode node = new DefaultMutableTreeNode(
                    new OlmNode(file, type, f.getPath(), f.getName() + " (" + f.getMessageCount() + ")"));
            parent.add(node);
            addFolders(node, file, type, f.getSubFolders());
        }
    }

    /**
     * Sets the flag on this node and recursively on all its descendants; parent nodes are left
     * unchanged.
     */
    private static void setChecked(DefaultMutableTreeNode node, boolean checked) {
        ((OlmNode) node.getUserObject()).checked = checked;
        for (Enumeration<?> e = node.children(); e.hasMoreElements();) {
            setChecked((DefaultMutableTreeNode) e.nextElement(), checked);
        }
    }

    /** filesPathMaintain: each file with [type, folder path] of its checked folders. */
    void buildFilesPathMaintain() {
        filesPathMaintain.clear();
        for (Enumeration<?> files = treeRoot.children(); files.hasMoreElements();) {
            DefaultMutableTreeNode fileNode = (DefaultMutableTreeNode) files.nextElement();
            OlmNode file = (OlmNode) fileNode.getUserObject();
            ArrayList<ArrayList<String>> folders = new ArrayList<>();
            for (Enumeration<?> e = fileNode.preorderEnumeration(); e.hasMoreElements();) {
                OlmNode n = (OlmNode) ((DefaultMutableTreeNode) e.nextElement()).getUserObject();
                if (n.checked && !n.path.isEmpty()) {
                    folders.add(new ArrayList<>(List.of(n.type, n.path)));
                }
            }
            if (!folders.isEmpty()) {
                filesPathMaintain.put(file.file, folders);
            }
        }
    }

    // ---------- Page 2: destination, sign-in and options ----------

    private JPanel destinationPage() {
        JPanel p = page();
        // File formats is selected by default, matching the initial FILE_DESTINATIONS model of the
        // combo box.
        File_clients = add(p, new JRadioButton("File formats", true), 10, 5, 140, 25);
        Email_clients = add(p, new JRadioButton("Mail services"), 160, 5, 140, 25);
        ButtonGroup group = new ButtonGroup();
        group.add(File_clients);
        group.add(Email_clients);
        add(p, new JLabel("Save / migrate to:"), 10, 40, 130, 28);
        comboBox_ForClients = add(p, new JComboBox<>(FILE_DESTINATIONS), 140, 40, 300, 28);
        btn_signout_p3 = button("Sign out", 765, 40, 120, 30);
        // Hidden until signedIn or openFileClientPanel shows it.
        btn_signout_p3.setVisible(false);
        p.add(btn_signout_p3);

        // Two cards share this area: the destination folder and resume controls for file formats,
        // and the sign-in form for mail services.
        ClientPanel = new JPanel(new CardLayout());
        ClientPanel.setBounds(0, 75, 895, 130);
        ClientPanel.add(fileClientPanel(), "File_ClientPanel");
        ClientPanel.add(emailClientPanel(), "Email_ClientPanel");
        p.add(ClientPanel);

        // The options panel has to exist before destinationChanged runs below, because that method
        // sets its controls' visibility.
        panel_Options = optionsPanel();
        panel_Options.setBounds(0, 210, 895, 340);
        p.add(panel_Options);

        // Switching between file formats and mail services replaces the combo's entries, then
        // destinationChanged updates the pages.
        File_clients.addActionListener(e -> setDestinations(FILE_DESTINATIONS));
        Email_clients.addActionListener(e -> setDestinations(EMAIL_DESTINATIONS));
        comboBox_ForClients.addActionListener(e -> destinationChanged());
        btn_signout_p3.addActionListener(e -> signOut());
        updateEmailNotes = () -> {
            lblEmailNote.setText(emailNote(String.valueOf(comboBox_ForClients.getSelectedItem())));
            signInFields(String.valueOf(comboBox_ForClients.getSelectedItem()));
        };
        // Runs once at build time so the initial destination's card, fields and options are set up
        // before the page is first shown.
        destinationChanged();
        return p;
    }

    private JPanel fileClientPanel() {
        JPanel p = page();
        lblDestination = add(p, new JLabel("Destination folder:"), 10, 5, 130, 28);
        // Defaults to the user's Documents folder; startConversion only accepts a folder that
        // already exists.
        tf_Destination_Location = add(p, new JTextField(System.getProperty("user.home") + File.separator + "Documents"), 140, 5, 600, 28);
        btnBrowse = button("Browse", 765, 5, 120, 28);
        p.add(btnBrowse);
        add(p, new JLabel("Folder name:"), 10, 40, 130, 28);
        // The default name has minute precision and uses hyphens in the time, so no colon appears
        // in the folder name.
        textField_customfolder = add(p, new JTextField("OLM to all " + new SimpleDateFormat("yyyy-MM-dd HH-mm").format(new Date())), 140, 40, 300, 28);
        // Turning this on shows the previous-destinations combo and reloads it; turning it off
        // hides the combo.
        chckPre = add(p, new JCheckBox("Resume: skip what an earlier run to this destination converted"), 10, 75, 430, 25);
        comboBox_PreviousDestinations = add(p, new JComboBox<>(), 450, 75, 435, 28);
        comboBox_PreviousDestinations.setToolTipText("Previous destinations of the chosen files");

        btnBrowse.addActionListener(e -> {
            JFileChooser chooser = new JFileChooser(tf_Destination_Location.getText());
            chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
            if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
                tf_Destination_Location.setText(chooser.getSelectedFile().getAbsolutePath());
            }
        });
        chckPre.addActionListener(e -> loadPreviousDestinations());
        comboBox_PreviousDestinations.addActionListener(e -> {
            Object key = comboBox_PreviousDestinations.getSelectedItem();
            if (key != null && previousDestinationMap.containsKey(key.toString())) {
                tf_Destination_Location.setText(previousDestinationMap.get(key.toString()));
                // Choosing an entry fills the destination from previousDestinationMap and uses the
                // part of the entry before its first "|", trimmed, as the folder name.
                textField_customfolder.setText(key.toString().split("\\|")[0].trim());
            }
        });
        return p;
    }

    private JPanel emailClientPanel() {
        panel_SignIn = page();
        lblUser = add(panel_SignIn, new JLabel("User name:"), 10, 5, 100, 28);
        textField_username_p3 = add(panel_SignIn, new JTextField(), 110, 5, 300, 28);
        lblPassword = add(panel_SignIn, new JLabel("Password:"), 430, 5, 90, 28);
        passwordField_p3 = add(panel_SignIn, new JPasswordField(), 520, 5, 240, 28);
        chckbxShowPassword_p3 = add(panel_SignIn, new JCheckBox("Show"), 765, 5, 120, 28);
        lblHost = add(panel_SignIn, new JLabel("IMAP host:"), 10, 40, 100, 28);
        // The host/port fields and the tenant/client fields use the same row and bounds;
        // signInFields shows only one set for a given destination.
        textField_domain_name_p3 = add(panel_SignIn, new JTextField(), 110, 40, 260, 28);
        btnHosts = button("...", 372, 40, 38, 28);
        panel_SignIn.add(btnHosts);
        lblPort = add(panel_SignIn, new JLabel("Port:"), 430, 40, 90, 28);
        tf_portNo_p3 = add(panel_SignIn, new JTextField("993"), 520, 40, 80, 28);
        lblTenantId = add(panel_SignIn, new JLabel("Tenant ID:"), 10, 40, 100, 28);
        tfTenantId = add(panel_SignIn, new JTextField(), 110, 40, 300, 28);
        lblClientId = add(panel_SignIn, new JLabel("Client ID:"), 430, 40, 90, 28);
        tfClientId = add(panel_SignIn, new JTextField(), 520, 40, 240, 28);
        chckAppAuth = add(panel_SignIn, new JCheckBox("App registration"), 765, 40, 130, 28);
        chckAppAuth.addActionListener(e -> signInFields(String.valueOf(comboBox_ForClients.getSelectedItem())));
        lblEmailNote = add(panel_SignIn, new JLabel(), 10, 75, 600, 45);
        btn_previous_p3 = button("< Back", 630, 85, 120, 35);
        btn_Sign_p3 = button("Sign in", 765, 85, 120, 35);
        panel_SignIn.add(btn_previous_p3);
        panel_SignIn.add(btn_Sign_p3);

        // The original echo character is saved so "Show" can restore it; char 0 makes the field
        // show plain text.
        char echo = passwordField_p3.getEchoChar();
        chckbxShowPassword_p3.addActionListener(e -> passwordField_p3.setEchoChar(chckbxShowPassword_p3.isSelected() ? (char) 0 : echo));
        // The host dialog writes the chosen server into the host field.
        btnHosts.addActionListener(e -> new HostSelectionDialog(this, textField_domain_name_p3, "p3").setVisible(true));
        btn_previous_p3.addActionListener(e -> pages.show(pagePanel, "p1"));
        // Passes the destination shown in the combo box at the moment of the click.
        btn_Sign_p3.addActionListener(e -> signIn(String.valueOf(comboBox_ForClients.getSelectedItem())));
        return panel_SignIn;
    }

    /**
     * Attachment, date filter, duplicate, MBOX, PDF and mailbox-mapping options, plus Back and
     * Convert; destinationChanged hides the controls that do not fit the chosen destination.
     */
    private JPanel optionsPanel() {
        JPanel p = page();
        chckbxSaveAttachment = add(p, new JCheckBox("Attachments:"), 10, 5, 130, 25);
        attWith = add(p, new JRadioButton("Save apart"), 140, 5, 130, 25);
        attWitho = add(p, new JRadioButton("Without attachments"), 270, 5, 170, 25);
        attIn = add(p, new JRadioButton("Convert into the PDF"), 440, 5, 200, 25);
        // The three attachment modes are mutually exclusive; attachmentOptions keeps exactly one
        // selected while the check box is on and none while it is off.
        attGroup.add(attWith);
        attGroup.add(attWitho);
        attGroup.add(attIn);

        chckbx_Mail_Filter = add(p, new JCheckBox("Date filter from"), 10, 40, 130, 25);
        spinStart = dateSpinner(p, 140, 40);
        add(p, new JLabel("to"), 270, 40, 30, 25);
        spinEnd = dateSpinner(p, 300, 40);
        chckbxRemoveDuplicacy = add(p, new JCheckBox("Remove duplicate mails"), 450, 40, 250, 25);

        chckbx_merger_mbox = add(p, new JCheckBox("Merge MBOX:"), 10, 75, 130, 25);
        // "One file a folder" is the default MBOX choice; "Split by size" uses tfMboxSize in MB.
        nofiles_chkbox = add(p, new JRadioButton("One file a folder", true), 140, 75, 160, 25);
        sizeMbox_chkbox = add(p, new JRadioButton("Split by size (MB):"), 300, 75, 160, 25);
        tfMboxSize = add(p, new JTextField("1024"), 460, 75, 70, 25);
        ButtonGroup mboxGroup = new ButtonGroup();
        mboxGroup.add(nofiles_chkbox);
        mboxGroup.add(sizeMbox_chkbox);

        chckbxSavePdf = add(p, new JCheckBox("Merge mails into PDF parts of at most (MB):"), 10, 110, 330, 25);
        tfPdfSize = add(p, new JTextField("50"), 340, 110, 70, 25);
        MappedMailboxes = add(p, new JCheckBox("Put Inbox, Sent, Drafts ... into the mailbox's own folders"), 10, 145, 450, 25);

        GradientButton btnBack = button("< Back", 630, 290, 120, 35);
        btn_converter = button("Convert", 765, 290, 120, 35);
        p.add(btnBack);
        p.add(btn_converter);

        chckbxSaveAttachment.addActionListener(e -> attachmentOptions());
        attachmentOptions();
        // Back from the options signs out of a mail service first, so a later visit starts again
        // at the sign-in form.
        btnBack.addActionListener(e -> {
            if (Email_clients.isSelected()) {
                signOut();
            }
            pages.show(pagePanel, "p1");
        });
        btn_converter.addActionListener(e -> startConversion());
        return p;
    }

    /**
     * SpinnerDateModel starts at the current date and time; the editor shows only day, month and
     * year, and startConversion moves both values to day boundaries.
     */
    private static JSpinner dateSpinner(JPanel p, int x, int y) {
        JSpinner spinner = add(p, new JSpinner(new SpinnerDateModel()), x, y, 120, 25);
        spinner.setEditor(new JSpinner.DateEditor(spinner, "dd-MM-yyyy"));
        return spinner;
    }

    /**
     * Unchecking clears the attachment mode completely; checking with no mode chosen selects "Save
     * apart".
     */
    private void attachmentOptions() {
        boolean on = chckbxSaveAttachment.isSelected();
        attWith.setEnabled(on);
        attWitho.setEnabled(on);
        attIn.setEnabled(on);
        if (!on) {
            attGroup.clearSelection();
        } else if (attGroup.getSelection() == null) {
            attWith.setSelected(true);
        }
    }

    private void setDestinations(String[] names) {
        comboBox_ForClients.setModel(new javax.swing.DefaultComboBoxModel<>(names));
        destinationChanged();
    }

    /** Shows the card, sign-in and options of the chosen destination. */
    private void destinationChanged() {
        // String.valueOf turns an empty selection into "null", which matches no destination.
        String destination = String.valueOf(comboBox_ForClients.getSelectedItem());
        boolean mail = MboxToAll.isMailService(destination);
        boolean mbox = destination.equals("MBOX Mail Archive (.MBOX)");
        boolean pdf = destination.equals("PDF");
        // The MBOX merge box is forced on for the MBOX destination and off otherwise, and is
        // disabled so the user cannot change it.
        chckbx_merger_mbox.setSelected(mbox);
        chckbx_merger_mbox.setEnabled(false);
        for (javax.swing.JComponent c : new javax.swing.JComponent[] { chckbx_merger_mbox, nofiles_chkbox, sizeMbox_chkbox, tfMboxSize }) {
            c.setVisible(mbox);
        }
        chckbxSavePdf.setVisible(pdf);
        tfPdfSize.setVisible(pdf);
        attIn.setVisible(pdf);
        // "Convert into the PDF" only applies to PDF; if it was selected for another destination,
        // "Save apart" replaces it so the hidden option is never in effect.
        if (!pdf && attIn.isSelected()) {
            attWith.setSelected(true);
        }
        // Only the exact "Microsoft 365" entry offers mailbox folder mapping; the Outlook.com and
        // GoDaddy entries do not.
        MappedMailboxes.setVisible(destination.equals("Microsoft 365"));
        // Mail services have no local destination folder, so that row is hidden and only the
        // folder name remains on the file card.
        lblDestination.setVisible(!mail);
        tf_Destination_Location.setVisible(!mail);
        btnBrowse.setVisible(!mail);
        if (updateEmailNotes != null) {
            updateEmailNotes.run();
        }
        CardLayout card = (CardLayout) ClientPanel.getLayout();
        // For a mail service Convert stays disabled until a successful sign-in reaches
        // openFileClientPanel, which shows the options again.
        if (mail) {
            card.show(ClientPanel, "Email_ClientPanel");
            panel_SignIn.setVisible(true);
            panel_Options.setVisible(false);
            btn_converter.setEnabled(false);
        } else {
            card.show(ClientPanel, "File_ClientPanel");
            panel_Options.setVisible(true);
            btn_converter.setEnabled(true);
            // Previous destinations are stored per destination type, so changing the type reloads
            // them.
            loadPreviousDestinations();
        }
    }

    /**
     * The default case covers the browser sign-ins, such as "Gmail (OAuth 2.0)" and the
     * Outlook.com and GoDaddy entries; HTML lets the label wrap.
     */
    private static String emailNote(String destination) {
        switch (destination) {
            case "IMAP Server":
                return "<html>Enter the IMAP host (or pick it with ...), its port (993 for SSL), the user and the password.</html>";
            case "Microsoft 365":
                return "<html>Sign in with a Microsoft 365 admin account; then choose the users or map the files to mailboxes.</html>";
            case "Google Workspace":
                return "<html>Enter the admin's address; Sign in asks for the service account's key file (domain-wide delegation).</html>";
            case "Gmail (App Authentication)":
                return "<html>Enter the Gmail address; Sign in asks for the service account's key file.</html>";
            default:
                return "<html>Sign in to " + destination + " in your browser.</html>";
        }
    }

    /** comboBox_PreviousDestinations: earlier destinations of the chosen files, when resuming. */
    private void loadPreviousDestinations() {
        // The combo box is shown only while resuming; without chosen files there is nothing to
        // look up.
        comboBox_PreviousDestinations.setVisible(chckPre.isSelected());
        if (!chckPre.isSelected() || filesPathMaintain.isEmpty()) {
            return;
        }
        // A LinkedHashSet merges the destinations of all files, dropping repeats and keeping the
        // order they were first found.
        Set<String> found = new LinkedHashSet<>();
        for (File file : filesPathMaintain.keySet()) {
            found.addAll(MboxProcessingDB.findAllPreviousDestinations(file.getAbsolutePath(),
                    String.valueOf(comboBox_ForClients.getSelectedItem())));
        }
        previousDestinations = new ArrayList<>(found);
        new MboxProcessingDB().loadPreviousDestinationsIntoCombo();
    }

    /** Signs in to the chosen mail service off the event thread; then the options, or the users to migrate into. */
    private void signIn(String destination) {
        // The key file is chosen here on the event thread, before the worker starts; cancelling
        // the chooser ends the sign-in without changing any state.
        String user = textField_username_p3.getText().trim();
        String keyFile = null;
        if (destination.equals("Google Workspace") || destination.equals("Gmail (App Authentication)")) {
            JFileChooser chooser = new JFileChooser();
            chooser.setDialogTitle("Service account key file");
            chooser.setFileFilter(new FileNameExtensionFilter("Service account key (*.json)", "json"));
            if (chooser.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) {
                return;
            }
            keyFile = chooser.getSelectedFile().getAbsolutePath();
        }
        // Copied into an effectively final variable so the anonymous worker can read it.
        String key = keyFile;
        btn_Sign_p3.setEnabled(false);
        lblEmailNote.setText("Signing in...");
        new SwingWorker<Void, Void>() {
            @Override
            protected Void doInBackground() throws Exception {
                if (destination.equals("Microsoft 365") && chckAppAuth.isSelected()) {
                    // App registration (client credentials): the one-folder request below proves
                    // that the secret works and the mailbox is reachable before isAppAuth is set.
                    graphClient = GetAccessToken.getGraphClientUsingTenant(tfClientId.getText().trim(), tfTenantId.getText().trim(),
                            new String(passwordField_p3.getPassword()), user);
                    graphClient.users(user).mailFolders().buildRequest().top(1).get();
                    isAppAuth = true;
                    USER_ID = user;
                } else if (destination.contains("Microsoft 365")) {
                    AccessTokenServiceSource source = new AccessTokenServiceSource(user);
                    ACCESS_TOKEN = source.getAccessToken();
                    graphClient = AccessTokenServiceSource.getGraphClient(ACCESS_TOKEN);
                    isAppAuth = false;
                    USER_ID = source.getUserName();
                } else if (key != null) {
                    try (java.io.InputStream in = new java.io.FileInputStream(key)) {
                        gmailModernAuth = ServiceAccountCredentials.fromStream(in);
                    }
                    jsonPath = key;
                    USER_ID = user;
                    if (destination.equals("Google Workspace")) {
                        allGSuiteUsers = MboxToGSuite.listDomainUsers(gmailModernAuth, user);
                    } else {
                        MboxToGSuite.gmail(gmailModernAuth, user).users().labels().list(user).execute();
                    }
                } else if (destination.equals("IMAP Server")) {
                    signInImap(user, new String(passwordField_p3.getPassword()));
                } else if (destination.equals("Gmail (OAuth 2.0)")) {
                    gmailModernAuth = googleOAuth(user);
                    jsonPath = null;
                    // With no user typed, Gmail's "me" alias refers to the account that approved
                    // the sign-in in the browser.
                    USER_ID = user.isEmpty() ? "me" : user;
                } else {
                    throw new UnsupportedOperationException(destination + " sign-in is not available in this version.");
                }
                return null;
            }

            @Override
            protected void done() {
                // done() runs on the event thread; the button is enabled again and the note
                // replaces "Signing in..." whatever the outcome.
                btn_Sign_p3.setEnabled(true);
                updateEmailNotes.run();
                try {
                    get();
                } catch (Exception ex) {
                    Logger.log(ex);
                    // get() wraps a worker exception in an ExecutionException, so the cause is
                    // unwrapped to show the real message.
                    Throwable cause = ex.getCause() != null ? ex.getCause() : ex;
                    System.err.println("❌ Sign-in failed: " + cause.getMessage());
                    JOptionPane.showMessageDialog(MainFrame.this, "Sign-in failed: " + cause.getMessage(), AllData.messageboxtitle,
                            JOptionPane.ERROR_MESSAGE);
                    return;
                }
                System.out.println("✅ Signed in: " + USER_ID);
                signedIn();
                // Only a delegated sign-in to the exact "Microsoft 365" entry asks for users, and
                // Workspace asks for users per file; every other service goes straight to the
                // options.
                if (destination.equals("Microsoft 365") && !isAppAuth) {
                    chooseUsers(user);
                } else if (destination.equals("Google Workspace")) {
                    chooseWorkspaceUsers();
                } else {
                    openFileClientPanel();
                }
            }
        }.execute();
    }

    /**
     * IMAP: connects and logs in (SSL on port 993); Office 365 refuses passwords, so there the user signs in with
     * Microsoft and the login is XOAUTH2 with that token.
     */
    static void signInImap(String user, String password) throws Exception {
        // Host and port come from the sign-in form; a port that is not a number throws here and is
        // reported as a failed sign-in.
        String host = textField_domain_name_p3.getText().trim();
        int port = Integer.parseInt(tf_portNo_p3.getText().trim());
        CkImap client = new CkImap();
        // SSL is on only for port 993; for example, port 143 connects without SSL.
        client.put_Ssl(port == 993);
        client.put_Port(port);
        clientId = null;
        // For this host the typed password is replaced by a Microsoft access token and the user by
        // that token's account name; clientId marks the connection as token-based.
        if (host.equalsIgnoreCase("outlook.office365.com")) {
            password = GetAccessToken.getAccessToken();
            user = GetAccessToken.getUserName();
            clientId = OFFICE365_IMAP_CLIENT;
            client.put_AuthMethod("XOAUTH2");
        }
        // On a failed connect or login the error text is read before disconnecting and raised as
        // an IOException, so nothing is left in the static fields.
        if (!client.Connect(host) || !client.Login(user, password)) {
            String error = client.lastErrorText();
            client.Disconnect();
            throw new IOException(error);
        }
        // The live client and the login data stay in static fields for the conversion, including
        // the server's folder separator.
        imap = client;
        destinationDelim = client.get_SeparatorChar();
        secret = password;
        input_userName = user;
        USER_ID = user;
    }

    /** Gmail in the browser: Google's installed-app flow with its loopback receiver. */
    static GoogleCredentials googleOAuth(String user) throws Exception {
        // Full Gmail access plus Calendar and Contacts; offline access asks Google for a refresh
        // token along with the access token.
        List<String> scopes = List.of("https://mail.google.com/", "https://www.googleapis.com/auth/calendar",
                "https://www.googleapis.com/auth/contacts");
        GoogleAuthorizationCodeFlow flow = new GoogleAuthorizationCodeFlow.Builder(MboxToGSuite.TRANSPORT, MboxToGSuite.JSON,
                GOOGLE_CLIENT_ID, GOOGLE_CLIENT_SECRET, scopes).setAccessType("offline").build();
        // LocalServerReceiver listens on a loopback port for Google's redirect, and the consent
        // page opens with xdg-open; authorize(user) keys the stored credential by the typed user.
        Credential credential = new AuthorizationCodeInstalledApp(flow, new LocalServerReceiver(),
                url -> new ProcessBuilder("xdg-open", url).start()).authorize(user);
        // Wraps the tokens in UserCredentials with the client id and secret, so the Google
        // libraries can refresh the access token after the stored expiry time.
        return UserCredentials.newBuilder().setClientId(GOOGLE_CLIENT_ID).setClientSecret(GOOGLE_CLIENT_SECRET)
                .setRefreshToken(credential.getRefreshToken())
                .setAccessToken(new AccessToken(credential.getAccessToken(), new Date(credential.getExpirationTimeMilliseconds())))
                .build();
    }

    /** Google Workspace: the OLM files with the domain's users chosen for each, or users imported from a CSV. */
    private void chooseWorkspaceUsers() {
        JDialog dialog = new JDialog(this, "Google Workspace Users", true);
        dialog.setSize(700, 430);
        dialog.setLocationRelativeTo(this);
        dialog.getContentPane().setLayout(null);
        dialog.getContentPane().setBackground(SystemColor.text);
        // Only the Users column can be edited, through GSuiteUserEditor; the file column shows the
        // File's path.
        DefaultTableModel model = new DefaultTableModel(new Object[] { "S.No", "OLM File", "Users" }, 0) {
            @Override
            public boolean isCellEditable(int row, int column) {
                return column == 2;
            }
        };
        // Each opening starts from no selections and the full user list.
        gSuiteMappings.clear();
        csvImported = false;
        visibleGSuiteUsers = new ArrayList<>(allGSuiteUsers);
        for (File file : filesPathMaintain.keySet()) {
            // The mapping records the row index it gets before the row is added, so mapping and
            // row stay aligned; S.No shows that index plus one.
            gSuiteMappings.put(file, new FileGSuiteMapping(file, model.getRowCount()));
            model.addRow(new Object[] { model.getRowCount() + 1, file, "" });
        }
        gSuiteUsers = new JTable(model);
        gSuiteUsers.setRowHeight(36);
        gSuiteUsers.setFont(new Font("Segoe UI", Font.PLAIN, 13));
        gSuiteUsers.getColumnModel().getColumn(2).setCellRenderer(new MailboxButtonRendererGsuite());
        gSuiteUsers.getColumnModel().getColumn(2).setCellEditor(new GSuiteUserEditor(new JCheckBox()));
        JScrollPane scroll = new JScrollPane(gSuiteUsers);
        scroll.setBounds(10, 10, 665, 310);
        dialog.getContentPane().add(scroll);
        GradientButton btnCsv = button("Import CSV", 10, 335, 130, 35);
        GradientButton btnNext = button("Next >", 555, 335, 120, 35);
        dialog.getContentPane().add(btnCsv);
        dialog.getContentPane().add(btnNext);
        btnCsv.addActionListener(e -> {
            JFileChooser chooser = new JFileChooser();
            chooser.setFileFilter(new FileNameExtensionFilter("CSV File", "csv"));
            if (chooser.showOpenDialog(dialog) != JFileChooser.APPROVE_OPTION) {
                return;
            }
            Set<String> wanted = new HashSet<>();
            try (com.opencsv.CSVReader reader = new com.opencsv.CSVReader(new java.io.FileReader(chooser.getSelectedFile()))) {
                // The first CSV line is treated as a header; only the first column of each later
                // row is read, trimmed and lowercased, and blank values are ignored.
                reader.skip(1);
                for (String[] row : reader) {
                    if (row.length > 0 && !row[0].isBlank()) {
                        wanted.add(row[0].trim().toLowerCase());
                    }
                }
            } catch (Exception ex) {
                Logger.log(ex);
                JOptionPane.showMessageDialog(dialog, "Failed to import CSV: " + ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
                return;
            }
            // A user is kept when either the primary address or the full name matches a CSV value,
            // ignoring case.
            visibleGSuiteUsers = allGSuiteUsers.stream().filter(u -> wanted.contains(u.getPrimaryEmail().toLowerCase())
                    || (u.getName() != null && u.getName().getFullName() != null && wanted.contains(u.getName().getFullName().toLowerCase())))
                    .collect(Collectors.toList());
            csvImported = true;
            // The filtered list may no longer contain earlier choices, so every file's selection
            // and Users cell are cleared.
            for (FileGSuiteMapping m : gSuiteMappings.values()) {
                m.setSelectedUsers(null);
                model.setValueAt("", m.getTableRow(), 2);
            }
            JOptionPane.showMessageDialog(dialog, visibleGSuiteUsers.size() + " user(s) imported.", "CSV Import", JOptionPane.INFORMATION_MESSAGE);
        });
        btnNext.addActionListener(e -> {
            // Next needs at least one file with users; files with none get no job and are not
            // migrated.
            if (gSuiteMappings.values().stream().allMatch(m -> m.getSelectedUsers().isEmpty())) {
                JOptionPane.showMessageDialog(dialog, "Please choose the users of at least one file.", AllData.messageboxtitle,
                        JOptionPane.WARNING_MESSAGE);
                return;
            }
            dialog.dispose();
            openFileClientPanel();
        });
        dialog.addWindowListener(new java.awt.event.WindowAdapter() {
            @Override
            public void windowClosing(java.awt.event.WindowEvent e) {
                // Closing the dialog cancels the migration and signs out, so the sign-in form is
                // shown again.
                signOut();
            }
        });
        dialog.setVisible(true);
    }

    /**
     * Locks the destination pickers while signed in and swaps the Sign in button for Sign out.
     */
    private void signedIn() {
        comboBox_ForClients.setEnabled(false);
        File_clients.setEnabled(false);
        Email_clients.setEnabled(false);
        btn_Sign_p3.setVisible(false);
        btn_signout_p3.setVisible(true);
    }

    /** Microsoft 365 admin: the same users for all files (UserFetchPanel) or users per file (FolderMappingDialog). */
    private void chooseUsers(String admin) {
        // MappingModeDialog is modal, so mappingMode is read only after it closes; any result
        // other than the two modes, such as cancelling, signs out.
        MappingModeDialog dialog = new MappingModeDialog(this);
        dialog.setVisible(true);
        mappingMode = dialog.getSelectedMode();
        if (mappingMode == MappingModeDialog.Mode.COMMON_USERS) {
            new UserFetchPanel(this, graphClient, admin).setVisible(true);
        } else if (mappingMode == MappingModeDialog.Mode.FILE_MAPPING) {
            new FolderMappingDialog(this, graphClient, admin, filesPathMaintain).setVisible(true);
        } else {
            signOut();
        }
    }

    /** Shows the sign-in fields of the chosen service. */
    private void signInFields(String destination) {
        // IMAP shows host, port and password. Microsoft 365 with App registration shows tenant,
        // client id and a password field labelled "Client secret:", with the user labelled
        // "Mailbox:". Delegated Microsoft 365 and Workspace label the user "Admin:", and every
        // other service shows only the user name.
        boolean imap = destination.equals("IMAP Server");
        boolean app = destination.equals("Microsoft 365") && chckAppAuth.isSelected();
        lblHost.setVisible(imap);
        textField_domain_name_p3.setVisible(imap);
        btnHosts.setVisible(imap);
        lblPort.setVisible(imap);
        tf_portNo_p3.setVisible(imap);
        chckAppAuth.setVisible(destination.equals("Microsoft 365"));
        for (javax.swing.JComponent c : new javax.swing.JComponent[] { lblTenantId, tfTenantId, lblClientId, tfClientId }) {
            c.setVisible(app);
        }
        boolean password = imap || app;
        lblPassword.setVisible(password);
        passwordField_p3.setVisible(password);
        chckbxShowPassword_p3.setVisible(password);
        lblPassword.setText(app ? "Client secret:" : "Password:");
        lblUser.setText(app ? "Mailbox:" : destination.equals("Microsoft 365") || destination.equals("Google Workspace") ? "Admin:" : "User name:");
    }

    /**
     * Disconnects IMAP and clears the Graph client, tokens and AccessTokenServiceSource's cached
     * refresh data, so the next sign-in starts over.
     */
    private void signOut() {
        if (imap != null) {
            imap.Disconnect();
            imap = null;
        }
        graphClient = null;
        USER_ID = null;
        ACCESS_TOKEN = null;
        AccessTokenServiceSource.refreshToken = null;
        AccessTokenServiceSource.tokenCacheString = null;
        isAppAuth = false;
        comboBox_ForClients.setEnabled(true);
        File_clients.setEnabled(true);
        Email_clients.setEnabled(true);
        textField_username_p3.setEnabled(true);
        textField_domain_name_p3.setEnabled(true);
        tf_portNo_p3.setEnabled(true);
        passwordField_p3.setEnabled(true);
        chckbxShowPassword_p3.setEnabled(true);
        btn_previous_p3.setEnabled(true);
        btn_Sign_p3.setVisible(true);
        btn_signout_p3.setVisible(false);
        // Restores the sign-in card and disables Convert again for a mail service.
        destinationChanged();
    }

    /** After a sign-in: the root folder name, the options and Convert. */
    public static void openFileClientPanel() {
        CardLayout card = (CardLayout) ClientPanel.getLayout();
        card.show(ClientPanel, "File_ClientPanel");
        comboBox_ForClients.setEnabled(false);
        File_clients.setEnabled(false);
        Email_clients.setEnabled(false);
        btn_signout_p3.setVisible(true);
        panel_SignIn.setVisible(false);
        panel_Options.setVisible(true);
        btn_converter.setEnabled(true);
    }

    /**
     * Colors a plain JButton in the brand colors, adds a hand cursor and tooltip, and switches to
     * the second color while the mouse is over it.
     */
    public static void styleButtonWithHover(JButton button, String tooltip) {
        button.setToolTipText(tooltip);
        button.setFont(new Font("Segoe UI", Font.BOLD, 12));
        button.setForeground(AllData.colorWhite);
        button.setBackground(AllData.color1);
        button.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        button.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseEntered(MouseEvent e) {
                button.setBackground(AllData.color2);
            }

            @Override
            public void mouseExited(MouseEvent e) {
                button.setBackground(AllData.color1);
            }
        });
    }

    // ---------- Page 3: progress ----------

    private JPanel progressPage() {
        JPanel p = page();
        // Read-only table; rows are created by startConversion and their cells are updated by the
        // conversion worker through invokeLater.
        progressModel = new DefaultTableModel(new Object[] { "S.No", "File / User", "Destination", "Status", "Elapsed Time", "Items" }, 0) {
            @Override
            public boolean isCellEditable(int row, int column) {
                return false;
            }
        };
        JTable table = new JTable(progressModel);
        table.setRowHeight(24);
        table.setFont(new Font("Segoe UI", Font.PLAIN, 13));
        table.getTableHeader().setFont(new Font("Segoe UI", Font.BOLD, 13));
        JScrollPane scroll = new JScrollPane(table);
        scroll.setBounds(10, 5, 875, 390);
        p.add(scroll);
        lbl_connecting_p4 = add(p, new JLabel(new ImageIcon(MainFrame.class.getResource("/download.png"))), 10, 405, 30, 30);
        lbl_progressreport = add(p, new JLabel("Converting..."), 45, 405, 840, 30);
        btnStop = button("Stop", 765, 495, 120, 35);
        btnNewConversion = button("Convert more", 610, 495, 150, 35);
        p.add(btnStop);
        p.add(btnNewConversion);
        // Only sets the flag; the worker finishes the current file before the loop sees it, and
        // done() then writes the final status.
        btnStop.addActionListener(e -> {
            userStop = true;
            lbl_progressreport.setText("Stopping...");
        });
        // Returns to page p1 with the files, destination and sign-in unchanged, so another run can
        // reuse them.
        btnNewConversion.addActionListener(e -> pages.show(pagePanel, "p1"));
        return p;
    }

    /** One progress row: a label (the files or the user), the user who receives them and the files. */
    static final class Job {
        /**
         * label is the File / User column text; userId is null for file formats and is then passed
         * on as a null user.
         */
        final String label;
        final String userId;
        final Set<File> files = new LinkedHashSet<>();

        Job(String label, String userId) {
            this.label = label;
            this.userId = userId;
        }
    }

    /** The rows of a run: the files, the signed-in mailbox, or (Microsoft 365 admin) one row a chosen user. */
    static List<Job> jobs(String destination) {
        List<Job> jobs = new ArrayList<>();
        // Delegated Microsoft 365: files are grouped by receiving user so each mailbox gets one
        // row. For example, a.olm → {u1, u2} and b.olm → {u1} give u1 with a and b, and u2 with a.
        if (destination.equals("Microsoft 365") && !isAppAuth) {
            Map<String, Job> byUser = new LinkedHashMap<>();
            if (mappingMode == MappingModeDialog.Mode.FILE_MAPPING) {
                for (FileMailboxMapping m : FolderMappingDialog.mappings.values()) {
                    // Files whose mapping is not marked for migration add no user.
                    for (UserInfo2 u : m.isMigrate() ? m.getSelectedMailboxes() : List.<UserInfo2>of()) {
                        byUser.computeIfAbsent(u.getUserId(), id -> new Job(id, id)).files.add(m.getSourceFile());
                    }
                }
            } else {
                // Common-users mode (or no mode set) gives every selected user all chosen files.
                for (UserInfo u : UserFetchPanel.selectedUsers) {
                    byUser.computeIfAbsent(u.userId, id -> new Job(id, id)).files.addAll(filesPathMaintain.keySet());
                }
            }
            jobs.addAll(byUser.values());
        } else if (destination.equals("Google Workspace")) {
            // Workspace groups the files by the addresses chosen in the users dialog, just like
            // the per-file Microsoft 365 mapping.
            Map<String, Job> byUser = new LinkedHashMap<>();
            for (FileGSuiteMapping m : gSuiteMappings.values()) {
                for (String u : m.getSelectedUsers()) {
                    byUser.computeIfAbsent(u, id -> new Job(id, id)).files.add(m.getSourceFile());
                }
            }
            jobs.addAll(byUser.values());
        } else {
            // Otherwise there is a single row: the signed-in mailbox for a mail service, or a
            // label such as "3 file(s)" with no user for file formats.
            Job job = MboxToAll.isMailService(destination) ? new Job(USER_ID, USER_ID) : new Job(filesPathMaintain.size() + " file(s)", null);
            job.files.addAll(filesPathMaintain.keySet());
            jobs.add(job);
        }
        return jobs;
    }

    /** Convert: checks the destination, then runs OlmToAll for every file (and user) off the event thread. */
    private void startConversion() {
        String destination = String.valueOf(comboBox_ForClients.getSelectedItem());
        String destinationPath = tf_Destination_Location.getText().trim();
        // Only file formats need an existing local folder; the folder name is required for every
        // destination.
        if (!MboxToAll.isMailService(destination) && (destinationPath.isEmpty() || !new File(destinationPath).isDirectory())) {
            JOptionPane.showMessageDialog(this, "Please choose an existing destination folder.", AllData.messageboxtitle,
                    JOptionPane.WARNING_MESSAGE);
            return;
        }
        if (textField_customfolder.getText().trim().isEmpty()) {
            JOptionPane.showMessageDialog(this, "Please enter a folder name.", AllData.messageboxtitle, JOptionPane.WARNING_MESSAGE);
            return;
        }
        try {
            // Both sizes are parsed even when their fields are hidden; "1024" becomes
            // 1,073,741,824 bytes, and text that is not a whole number stops the run before
            // anything changes.
            maxMboxSize = Long.parseLong(tfMboxSize.getText().trim()) * 1024 * 1024;
            maxPdfSize = Long.parseLong(tfPdfSize.getText().trim()) * 1024 * 1024;
        } catch (NumberFormatException ex) {
            JOptionPane.showMessageDialog(this, "Please enter the sizes in MB as whole numbers.", AllData.messageboxtitle,
                    JOptionPane.WARNING_MESSAGE);
            return;
        }
        List<Job> jobs = jobs(destination);
        // Only the first job is checked for files; a run with no job at all is also refused.
        if (jobs.isEmpty() || jobs.get(0).files.isEmpty()) {
            JOptionPane.showMessageDialog(this, "Nothing to convert: choose the files and users first.", AllData.messageboxtitle,
                    JOptionPane.WARNING_MESSAGE);
            return;
        }
        // The dates are always taken from the spinners, whether or not the date filter box is
        // ticked.
        mailfilterstartdate = dayStart((Date) spinStart.getValue(), false);
        mailfilterenddate = dayStart((Date) spinEnd.getValue(), true);
        // Shared run state is reset before the worker starts, so counters, duplicate hashes and
        // the Microsoft folder cache never carry over from a previous run.
        stop = false;
        userStop = false;
        totalMailCount = 0;
        customIdForDb = "ROOT";
        seenHashesAcrossFiles.clear();
        folderIdCache.clear();
        foldForOffice = null;
        calendarId = null;
        progressModel.setRowCount(0);
        for (int i = 0; i < jobs.size(); i++) {
            // The first row starts as Running and the rest as Waiting; the worker marks each row
            // Running when it reaches it.
            progressModel.addRow(new Object[] { i + 1, jobs.get(i).label, destination, i == 0 ? "Running" : "Waiting", "00:00:00", 0 });
        }
        btnStop.setEnabled(true);
        btnNewConversion.setVisible(false);
        lbl_progressreport.setText("Converting...");
        pages.show(pagePanel, "p4");

        new SwingWorker<Void, Void>() {
            @Override
            protected Void doInBackground() {
                for (int row = 0; row < jobs.size(); row++) {
                    Job job = jobs.get(row);
                    int r = row;
                    starttime = System.currentTimeMillis();
                    msgCountForIds = 0;
                    // Cleared per job so the contacts service is created again for the next user
                    // instead of reusing the previous user's.
                    MboxToGSuite.peopleService = null;
                    if (job.userId != null) {
                        adminCustomName.put(job.userId, job.userId);
                    }
                    SwingUtilities.invokeLater(() -> progressModel.setValueAt("Running", r, 3));
                    for (File file : job.files) {
                        if (stop || userStop) {
                            break;
                        }
                        // File-format runs have one row, whose File / User cell is updated to the
                        // file being converted.
                        if (job.userId == null) {
                            SwingUtilities.invokeLater(() -> progressModel.setValueAt(file.getName(), 0, 1));
                        }
                        // The distinct types of the file's checked folders, in first-seen order;
                        // since every folder of one file gets the type of the button that added
                        // it, this is normally a single type.
                        Set<String> types = filesPathMaintain.get(file).stream().map(l -> l.get(0))
                                .collect(Collectors.toCollection(LinkedHashSet::new));
                        for (String type : types) {
                            // A failing file or type is logged and the loop moves on; closePst
                            // runs after every attempt so a PST never stays open into the next
                            // one.
                            try {
                                OlmToAll.OlmToFileFormatConversion(file, destination, destinationPath, type, null, job.userId);
                            } catch (Exception ex) {
                                Logger.log(ex);
                                System.err.println("❌ Conversion failed for " + file + ": " + ex.getMessage());
                            } finally {
                                closePst();
                            }
                        }
                    }
                    // With several jobs each row gets its status and time as soon as its job ends;
                    // a single row is finished in done(), which also fills in the item count.
                    if (jobs.size() > 1) {
                        String status = userStop ? "Stop" : "Completed";
                        String elapsed = MboxToAll.formatDuration(System.currentTimeMillis() - starttime);
                        SwingUtilities.invokeLater(() -> {
                            progressModel.setValueAt(status, r, 3);
                            progressModel.setValueAt(elapsed, r, 4);
                        });
                    }
                }
                return null;
            }

            @Override
            protected void done() {
                // Errors inside a file's conversion are caught in the loop, so a failure here
                // comes only from the code around those calls.
                Throwable failure = null;
                try {
                    get();
                } catch (Exception ex) {
                    failure = ex.getCause() != null ? ex.getCause() : ex;
                    Logger.log(failure);
                    System.err.println("❌ Conversion failed: " + failure);
                }
                // A trial end is a stop with the trial count reached; for example, with demoCount
                // 25 and count_destination 25 the row shows Completed and the label shows the
                // trial message.
                boolean trialEnd = demo && stop && OlmToAll.count_destination >= AllData.demoCount;
                if (jobs.size() == 1) {
                    // A single row reads Failed when the worker threw, Stop after a user stop or a
                    // stop that is not a trial end, and Completed otherwise.
                    progressModel.setValueAt(failure != null ? "Failed" : userStop || (stop && !trialEnd) ? "Stop" : "Completed", 0, 3);
                    progressModel.setValueAt(MboxToAll.formatDuration(System.currentTimeMillis() - starttime), 0, 4);
                    progressModel.setValueAt(totalMailCount, 0, 5);
                }
                lbl_progressreport.setText(failure != null ? "Conversion failed: " + failure.getMessage()
                        : trialEnd
                        ? "Trial version: the first " + AllData.demoCount + " items of each file were converted."
                        : "Conversion " + (userStop ? "stopped" : "completed") + ": " + totalMailCount + " item(s).");
                btnStop.setEnabled(false);
                btnNewConversion.setVisible(true);
            }
        }.execute();
    }

    /**
     * Disposes the PST built by the conversion; a dispose error is only logged, and pst is set to
     * null either way.
     */
    private static void closePst() {
        if (pst != null) {
            try {
                pst.dispose();
            } catch (IOException ex) {
                Logger.log(ex);
            }
            pst = null;
        }
    }

    /**
     * Moves a date to the first or last millisecond of its day in the default time zone; for
     * example, 14:30 becomes 00:00:00.000 as a start and 23:59:59.999 as an end.
     */
    private static Date dayStart(Date date, boolean endOfDay) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.set(Calendar.HOUR_OF_DAY, endOfDay ? 23 : 0);
        c.set(Calendar.MINUTE, endOfDay ? 59 : 0);
        c.set(Calendar.SECOND, endOfDay ? 59 : 0);
        c.set(Calendar.MILLISECOND, endOfDay ? 999 : 0);
        return c.getTime();
    }

    // ---------- Helpers that OlmToAll calls ----------

    /** The folder at this path ("/" between names), or null. */
    public static OlmFolder findOlmFolder(List<OlmFolder> hierarchy, String path) {
        // Walks the "/"-separated names level by level, matching names exactly; when siblings
        // share a name the last one wins. "Inbox/Projects" finds Projects under Inbox, while an
        // empty path or one starting with "/" yields an empty name and returns null.
        List<OlmFolder> level = hierarchy;
        OlmFolder found = null;
        for (String name : path.split("/")) {
            found = null;
            for (OlmFolder f : level) {
                if (f.getName().equals(name)) {
                    found = f;
                }
            }
            if (found == null) {
                return null;
            }
            level = found.getSubFolders();
        }
        return found;
    }

    /** The items of all folders. */
    public static int getTotalOlmMessageCount(List<OlmFolder> hierarchy) {
        // Recursive sum over the whole tree; for example, Inbox 10 with a 5-item subfolder plus
        // Sent 3 gives 18.
        int count = 0;
        for (OlmFolder f : hierarchy) {
            count += f.getMessageCount() + getTotalOlmMessageCount(f.getSubFolders());
        }
        return count;
    }

    /**
     * Returns the file's creation time as FileTime text (ISO-8601), or an empty string when its
     * attributes cannot be read.
     */
    public static String getFileCreationDate(String path) {
        try {
            return Files.readAttributes(new File(path).toPath(), BasicFileAttributes.class).creationTime().toString();
        } catch (IOException e) {
            return "";
        }
    }

    /** Creates each missing folder of the "/"-path under the mailbox's root; returns the last one's id. */
    public static String createMailFolderForUser(GraphServiceClient<Request> graphClient, String userId, String path,
            boolean isAppAuth) {
        // Empty segments are skipped, so "/Inbox//Projects" is treated as Inbox then Projects; a
        // path with no names returns null.
        String parentId = null;
        for (String name : path.split("/")) {
            if (name.isBlank()) {
                continue;
            }
            // Each level is listed with a single request of up to 999 folders; names match
            // ignoring case, and when several match the last one's id is used.
            List<MailFolder> folders = parentId == null
                    ? graphClient.users(userId).mailFolders().buildRequest().top(999).get().getCurrentPage()
                    : graphClient.users(userId).mailFolders(parentId).childFolders().buildRequest().top(999).get().getCurrentPage();
            String found = null;
            for (MailFolder f : folders) {
                if (name.equalsIgnoreCase(f.displayName)) {
                    found = f.id;
                }
            }
            // A missing folder is created under the current parent (or at the mailbox root), and
            // its id becomes the parent for the next name.
            if (found == null) {
                MailFolder folder = new MailFolder();
                folder.displayName = name;
                found = (parentId == null
                        ? graphClient.users(userId).mailFolders().buildRequest().post(folder)
                        : graphClient.users(userId).mailFolders(parentId).childFolders().buildRequest().post(folder)).id;
            }
            parentId = found;
        }
        return parentId;
    }

}
