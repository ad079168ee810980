/*
 * A modal dialog that lists Microsoft 365 users, either fetched through a Graph client or matched
 * from a CSV file, and lets the operator tick which ones to carry forward. Loading runs on
 * background threads: one pass builds a fresh table model with each user's mailbox type and
 * installs it on the event thread, then a second thread probes each user's mail folders and writes
 * "Allowed" or "Denied" into the Validation column. The static STOP flag, set by the Stop button,
 * ends the auto-fetch loops early. Next copies checked, Allowed rows into the static selectedUsers
 * list, hands control to MainFrame and disposes the dialog, while closing the window instead
 * resets MainFrame's sign-in state. Search text filters rows through a TableRowSorter that is
 * rebuilt whenever the model is replaced.
 */
package code;

import activation.AllData;

import com.microsoft.graph.models.User;
import com.microsoft.graph.requests.GraphServiceClient;
import com.microsoft.graph.requests.UserCollectionPage;
import com.opencsv.CSVReader;

import components.GradientButton;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.SystemColor;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.RowFilter;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.border.LineBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.TableModelListener;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

import okhttp3.Request;

public class UserFetchPanel extends JDialog {
	
	
	/**
	 * Filled only by the Next button with rows that are checked and read "Allowed"; being static,
	 * it outlives the disposed dialog and is shared by every instance.
	 */
	public static List<UserInfo> selectedUsers = new ArrayList<>();

    private JTable table;
    /**
     * Written on the event thread by Stop and read by the background fetch and validation threads;
     * volatile so those threads see the write without locking.
     */
    public static volatile boolean STOP = false;
    private JRadioButton autoFetchRadio;
    private JRadioButton csvRadio;
    private JTextField csvPathField;
    private GradientButton btnImportCsv;
    private JProgressBar progressBar;
    private JTextField searchField;
    private JLabel lblSearch;
    private JLabel lblTotalUsers;
    private JCheckBox headerCheckBox;
    /**
     * True while a header click rewrites every checkbox, so the model listener skips recounting on
     * each of those per-row events.
     */
    private volatile boolean isSelectAllChanging = false;
    private JButton btnNext;
    private TableRowSorter<DefaultTableModel> sorter;
    /**
     * The same set object is handed to every CombinedRenderer built here, so all of them share one
     * set.
     */
    private Set<Integer> boldRows = new HashSet<>();
    private CombinedRenderer combinedRenderer;
    private String searchText = null;
    public JButton btnStop;

   
    /**
     * Opens modal over the parent, and initializeUI starts an automatic fetch before the
     * constructor returns.
     */
    public UserFetchPanel(JFrame parent, GraphServiceClient<Request> graphClient, String adminEmail) {
        super(parent, true);
        initializeUI(graphClient);
    }

    private void initializeUI(GraphServiceClient<Request> graphClient) {
        setTitle("User Management");
        setSize(800, 460);
        setLocationRelativeTo(null);
        setResizable(false);
        
        // Dispose on close, plus a windowClosing handler that rolls MainFrame back to its
        // signed-out state. The Next button calls dispose() directly, which does not fire
        // windowClosing, so that path keeps the session.
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                try {
                	MainFrame.comboBox_ForClients.setEnabled(true);
                	// Drops the client, user id and token so the next sign-in starts from nothing.
                	MainFrame.graphClient = null;
                	MainFrame.USER_ID = null;
                	MainFrame.ACCESS_TOKEN = null;
                	MainFrame.isAppAuth = false;
                	// The hook is optional; it only runs when MainFrame has set one.
                	if(MainFrame.updateEmailNotes != null) { MainFrame.updateEmailNotes.run(); }
         
                	MainFrame.chckbxShowPassword_p3.setEnabled(true);

                	MainFrame.File_clients.setEnabled(true);
                	MainFrame.Email_clients.setEnabled(true);

                	MainFrame.textField_username_p3.setEnabled(true);
                	MainFrame.textField_domain_name_p3.setEnabled(true);
                	MainFrame.tf_portNo_p3.setEnabled(true);
                	MainFrame.passwordField_p3.setEnabled(true);

                	MainFrame.btn_previous_p3.setEnabled(true);
                	MainFrame.btn_Sign_p3.setVisible(true);
                	MainFrame.btn_signout_p3.setVisible(false);
                	MainFrame.btn_converter.setEnabled(false);
                	MainFrame.panel_Options.setVisible(false);
                	MainFrame.panel_SignIn.setVisible(true);

                	// A layout that is not a CardLayout throws here, and the catch below prints it
                	// instead of blocking the close.
                	CardLayout card = (CardLayout) MainFrame.ClientPanel.getLayout();
                	card.show(MainFrame.ClientPanel, "Email_ClientPanel");

                    System.out.println("\ud83e\uddf9 Frame closing via \u274c \u2014 resources released and UI reset.");
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }); 

        // With a null layout every component is placed only by the bounds given to it.
        getContentPane().setLayout(null);
               
        ButtonGroup group = new ButtonGroup();
        
        JPanel mainPanel = new JPanel();
        mainPanel.setBackground(SystemColor.text);
	    mainPanel.setBounds(0,0, 780,430);
        getContentPane().add(mainPanel);
        mainPanel.setLayout(null);
        
        autoFetchRadio = new JRadioButton("Automatic Fetch Users from Admin ID");
        autoFetchRadio.setBackground(SystemColor.text);
        autoFetchRadio.setFont(new Font("Segoe UI", Font.PLAIN, 13));
        autoFetchRadio.setBounds(25, 20, 260, 23);
        // Starts selected to match the autoFetchUsers call at the end of this method.
        autoFetchRadio.setSelected(true);
        mainPanel.add(autoFetchRadio);

        group.add(autoFetchRadio);
        
        csvRadio = new JRadioButton("CSV Import");
        csvRadio.setBackground(SystemColor.text);
        csvRadio.setFont(new Font("Segoe UI", Font.PLAIN, 13));
        csvRadio.setBounds(458, 20, 120, 23);
        mainPanel.add(csvRadio);
        
        group.add(csvRadio);
        
        lblSearch = new JLabel("Search User:");
        lblSearch.setFont(new Font("Segoe UI", Font.PLAIN, 13));
        lblSearch.setBounds(25, 60, 100, 25);
        mainPanel.add(lblSearch);
        
        searchField = new JTextField();
        searchField.setBounds(120, 60, 150, 25);
        mainPanel.add(searchField);

        csvPathField = new JTextField();
        csvPathField.setBounds(360, 60, 210, 25);
        mainPanel.add(csvPathField);
        // Stays hidden until importCSV shows it together with the chosen path.
        csvPathField.setVisible(false);
        
        btnImportCsv = new GradientButton("Import CSV");
        btnImportCsv.setBounds(637, 63, 100, 25);
        btnImportCsv.setFocusable(false);
		btnImportCsv.setRequestFocusEnabled(false);
        btnImportCsv.setForeground(AllData.colorWhite);
        btnImportCsv.setGradientColor1(AllData.color1);
        btnImportCsv.setGradientColor2(AllData.color2);
        btnImportCsv.setFont(new Font("Segoe UI", Font.BOLD, 10));
        btnImportCsv.setMargin(new Insets(0, 5, 0, 5));
        btnImportCsv.setPreferredSize(new Dimension(100, 28));
        mainPanel.add(btnImportCsv);
        btnImportCsv.setVisible(false);
        
       
        GradientButton btnSampleCsv = new GradientButton("Sample CSV");
        btnSampleCsv.setBounds(637, 35, 100, 25);
        btnSampleCsv.setFocusable(false);
        btnSampleCsv.setRequestFocusEnabled(false);
        btnSampleCsv.setForeground(AllData.colorWhite);
        btnSampleCsv.setGradientColor1(AllData.color1);
        btnSampleCsv.setGradientColor2(AllData.color2);
        btnSampleCsv.setFont(new Font("Segoe UI", Font.BOLD, 10));
        btnSampleCsv.setMargin(new Insets(0, 5, 0, 5));
        btnSampleCsv.setPreferredSize(new Dimension(100, 28));
        btnSampleCsv.setVisible(false);
        mainPanel.add(btnSampleCsv);

        // Action for Sample CSV Button
        btnSampleCsv.addActionListener(e -> {
            // getResourceAsStream returns null when the file is not on the classpath, which is
            // reported instead of copied; try-with-resources closes the stream on every path.
            try (InputStream inputStream = getClass().getResourceAsStream("/DEMO_USER.csv")) {
                if (inputStream == null) {
                    JOptionPane.showMessageDialog(mainPanel,
                            "Demo CSV not found in project resources!",
                            "Error", JOptionPane.ERROR_MESSAGE);
                    return;
                }

                JFileChooser fileChooser = new JFileChooser();
                fileChooser.setDialogTitle("Save Sample CSV");
                // Suggested file name; the user can change it in the save dialog.
                fileChooser.setSelectedFile(new File("demo.csv"));

                int userSelection = fileChooser.showSaveDialog(mainPanel);
                if (userSelection == JFileChooser.APPROVE_OPTION) {
                    File destFile = fileChooser.getSelectedFile();
                    try (OutputStream out = new FileOutputStream(destFile)) {
                        byte[] buffer = new byte[1024];
                        int bytesRead;
                        // Copies in 1 KB chunks until read returns -1 at end of stream.
                        while ((bytesRead = inputStream.read(buffer)) != -1) {
                            out.write(buffer, 0, bytesRead);
                        }
                    }
                    JOptionPane.showMessageDialog(mainPanel,
                            "Sample CSV downloaded successfully:\n" + destFile.getAbsolutePath(),
                            "Success", JOptionPane.INFORMATION_MESSAGE);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                JOptionPane.showMessageDialog(mainPanel,
                        "Failed to download sample CSV:\n" + ex.getMessage(),
                        "Error", JOptionPane.ERROR_MESSAGE);
            }
        });
        
        // Column 0 is the Boolean checkbox and columns 1 to 4 are text. The Next handler reads
        // these columns by position, so their order must not change.
        DefaultTableModel model = createModel(new String[]{"Select", "Name", "User ID", "Mailbox Type", "Validation"});

        table = new JTable(model);
        table.setFont(new Font("Segoe UI", Font.PLAIN, 12));
        table.setRowHeight(22);
        table.setShowGrid(true);
        table.setFillsViewportHeight(true);
        table.getTableHeader().setReorderingAllowed(false);
        table.setBorder(new RoundedBorder(20, new Color(192,192,192), 2));
   
        // Header settings
        JTableHeader header = table.getTableHeader();
        header.setFont(header.getFont().deriveFont(Font.BOLD));
        
        headerCheckBox = new JCheckBox("Select All");
        headerCheckBox.setFont(headerCheckBox.getFont().deriveFont(Font.BOLD));
        // Starts checked because fetched rows are added already ticked.
        headerCheckBox.setSelected(true);
            
        progressBar = new JProgressBar();
        progressBar.setLocation(197, 391);
        progressBar.setSize(189,20);
        progressBar.setIndeterminate(true);
        progressBar.setVisible(false);
        progressBar.setString("Loading... Please wait");
        progressBar.setStringPainted(true);
        // Its position comes from setLocation and setSize above; with the panel's null layout the
        // constraint argument has no effect.
        mainPanel.add(progressBar, BorderLayout.NORTH);

     // Table Scroll Pane
        JScrollPane scrollPane = new JScrollPane(table);
        scrollPane.setBounds(20, 110, 750, 270);
        scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
        scrollPane.setBorder(new RoundedBorder(20, new Color(192,192,192), 2));
        mainPanel.add(scrollPane);
            
        btnStop = new JButton("Stop");
        btnStop.setBounds(473, 391, 89, 20);
        btnStop.setBorder(new LineBorder(AllData.color1, 1, true));
        // Hover swaps the foreground, background and border colours; mouseExited restores the
        // resting look set below.
        btnStop.addMouseListener(new MouseAdapter() {
        	@Override
			public void mouseEntered(MouseEvent e) {
				btnStop.setOpaque(true);
				btnStop.setForeground(AllData.colorWhite);
			    btnStop.setBackground(AllData.color2);
			    btnStop.setBorder(new LineBorder(AllData.color2, 1, true));

			}
			@Override
			public void mouseExited(MouseEvent e) {
				btnStop.setBorder(new LineBorder(AllData.color1, 1, true));
				btnStop.setForeground(AllData.color1);
				btnStop.setBackground(AllData.colorWhite);

			}
		});
		btnStop.setForeground(AllData.color1);
		btnStop.setBackground(AllData.colorWhite);
		btnStop.setFont(new Font("Tahoma", Font.BOLD, 12));
		btnStop.setBorderPainted(true);
		btnStop.setRolloverEnabled(false);
		btnStop.setRequestFocusEnabled(false);
		btnStop.setFocusable(false);
		btnStop.setFocusTraversalKeysEnabled(false);
		btnStop.setDefaultCapable(false);
		btnStop.setContentAreaFilled(false);
		btnStop.setBorderPainted(true);
		btnStop.setVisible(false);
        // Only raises the flag. A loop sees it at its next iteration, so a Graph call already in
        // progress finishes first.
        btnStop.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				STOP = true;
				
			}
		});
        mainPanel.add(btnStop);
        
        lblTotalUsers = new JLabel("Total Users: 0");
        lblTotalUsers.setFont(new Font("Segoe UI", Font.PLAIN, 12));
        lblTotalUsers.setBounds(30, 385, 129, 25);
        mainPanel.add(lblTotalUsers);
        
     // Action Button
        btnNext = new design.RoundedButton("Next>>",30);
        btnNext.setBounds(664, 390, 89, 23);
        MainFrame.styleButtonWithHover(btnNext, "click here to next process");
        btnNext.setVisible(true);
        // Enabled only after a validation pass finishes, whether it ran to the end or was stopped.
        btnNext.setEnabled(false); // Disabled initially
        mainPanel.add(btnNext);
        
        btnNext.addActionListener(e -> {
            // Cleared first so repeated clicks do not pile up entries from earlier clicks.
            selectedUsers.clear(); // clear any old data
            DefaultTableModel tableModel = (DefaultTableModel) table.getModel();
            int validationColIndex = 4; // column 4 holds validation text
            
            // Walks the model rather than the view, so checked rows hidden by the search filter
            // are still collected.
            for (int row = 0; row < tableModel.getRowCount(); row++) {
                Boolean isSelected = (Boolean) tableModel.getValueAt(row, 0);
                // Rows still reading "Checking..." or "Denied" fail the test below and are
                // skipped.
                String validationStatus = tableModel.getValueAt(row, validationColIndex).toString();
                
                if (Boolean.TRUE.equals(isSelected) && validationStatus.equalsIgnoreCase("Allowed")) {
                    String name = tableModel.getValueAt(row, 1).toString();
                    String userId = tableModel.getValueAt(row, 2).toString();
                    String mailboxType = tableModel.getValueAt(row, 3).toString();
                    
                    selectedUsers.add(new UserInfo(name, userId, mailboxType));
                }
            }

            // Nothing checked, or nothing validated yet, keeps the dialog open with a warning.
            if (selectedUsers.isEmpty()) {
                JOptionPane.showMessageDialog(
                    mainPanel,
                    "Please select at least one validated user with permission (Allowed).",
                    "Permission Required",
                    JOptionPane.WARNING_MESSAGE
                );
                return;
            }

            // Continue to next step
            JOptionPane.showMessageDialog(mainPanel, "Only users with validated permissions will be processed.", "Info", JOptionPane.INFORMATION_MESSAGE);
            MainFrame.panel_Options.setVisible(true);
            MainFrame.panel_SignIn.setVisible(false);

            // Print to console to verify
            selectedUsers.forEach(u -> System.out.println(u.name + " | " + u.userId + " | " + u.mailboxType));
            // Disposes the enclosing window, which is this dialog, before MainFrame opens the next
            // panel.
            Window window = SwingUtilities.getWindowAncestor(btnNext);
            if (window != null) {
                window.dispose();
            }
            MainFrame.openFileClientPanel();
        });

        
        // A click on the header of column 0 flips every visible row. table.setValueAt maps view
        // rows to model rows, so rows hidden by the filter keep their value. Columns are not
        // sortable, so this click does nothing else.
        table.getTableHeader().addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                int col = table.columnAtPoint(e.getPoint());
                if (col == 0 && table.getRowCount() > 0) {
                    boolean newValue = !headerCheckBox.isSelected();
                    headerCheckBox.setSelected(newValue);
                    // Suppresses the listener during the loop; the label does not need updating
                    // because the row count is unchanged.
                    isSelectAllChanging = true;
                    for (int i = 0; i < table.getRowCount(); i++) {
                        table.setValueAt(newValue, i, 0);
                    }
                    isSelectAllChanging = false;
                    // The header checkbox is only a painted renderer component, so the header must
                    // be repainted to show its new state.
                    table.getTableHeader().repaint();
                }
            }
        });

        // Table model listener, on every model the table is given
        TableModelListener selectionListener = e -> {
            // The header box shows selected when any visible row is checked, not only when all
            // are; for example 2 checked of 5 still reads as selected. The label is set to the
            // visible row count, which replaces any "(Filtered)" text.
            if (isSelectAllChanging) return;

            int total = table.getRowCount();
            int selectedCount = 0;

            for (int i = 0; i < total; i++) {
                Object val = table.getValueAt(i, 0);
                if (val instanceof Boolean && (Boolean) val) selectedCount++;
            }

            headerCheckBox.setSelected(selectedCount > 0);
            lblTotalUsers.setText("Total Users: " + total);
        };
        // Attached to the first model here, and to each later model through the "model" property
        // change, because both loaders replace the model with setModel.
        table.getModel().addTableModelListener(selectionListener);
        table.addPropertyChangeListener("model", e -> ((TableModel) e.getNewValue()).addTableModelListener(selectionListener));
        
     // Trigger resizing on table component resized
        scrollPane.addComponentListener(new ComponentAdapter() {
            public void componentResized(ComponentEvent e) {
                resizeColumnsToFitContent(table); 
            }
        });
        
        // column index for the user column, keyed by column name
        Map<String, Integer> columnMap = new HashMap<>();
        // All three header spellings map to column 1, so searching targets the user's name under
        // both the auto-fetch ("Name") and CSV ("Username") headers.
        columnMap.put("Name", 1);
        columnMap.put("Name/UPN", 1);
        columnMap.put("Username", 1);

        // selected search column name, held in an array so the lambda below can read it
        String[] selectedColumn = { "Name" };

        // create a sorter for the current table model
        sorter = new TableRowSorter<DefaultTableModel>((DefaultTableModel) table.getModel());
        table.setRowSorter(sorter);
        // disable sorting by mouse clicks
        for (int i = 0; i < table.getColumnCount(); i++) {
            // Disabling sorting keeps header clicks from reordering rows.
            sorter.setSortable(i, false);
        }

        // set combined renderer (bold + searchText fallback)
        combinedRenderer = new CombinedRenderer(boldRows);
        for (int i = 0; i < table.getColumnCount(); i++) {
            table.getColumnModel().getColumn(i).setCellRenderer(combinedRenderer);
        }
     

        // create runnable to update filters and renderer when search text changes
        Runnable updateFilter = () -> {
            // Reads the sorter field on each run, so after a reload it filters the new sorter. The
            // text is passed through Pattern.quote and "(?i)" is added, making the search literal
            // and case-insensitive. RowFilter.regexFilter matches with find(), so "smi" keeps
            // "John Smith". With 40 users and 3 matches the label reads "Total Users (Filtered):
            // 3". Clearing the box removes the filter, but the label keeps the "(Filtered)"
            // wording with the full count.
            if (sorter == null) return;
            if (searchField == null) return;
            String txt = searchField.getText().trim();
            String currentCol = selectedColumn[0];
            Integer columnIndex = columnMap.get(currentCol);

            if (txt.isEmpty()) {
                // reset filter
                sorter.setRowFilter(null);
            } else {
                if (columnIndex != null) {
                    sorter.setRowFilter(RowFilter.regexFilter("(?i)" + Pattern.quote(txt), columnIndex));
                } else {
                    // fallback to all columns
                    sorter.setRowFilter(RowFilter.regexFilter("(?i)" + Pattern.quote(txt)));
                }
            }

            // update visible count and set search text into renderer (fallback highlight)
            int visibleCount = table.getRowCount();
            if (combinedRenderer != null) {
                // -1 tells the renderer that no single column is targeted.
                combinedRenderer.setSearchText(txt, columnIndex != null ? columnIndex : -1);
            }
           
            lblTotalUsers.setText("Total Users (Filtered): " + visibleCount);
            table.repaint();
        };

     // DocumentListener for searchField
        searchField.getDocument().addDocumentListener(new DocumentListener() {
            public void insertUpdate(DocumentEvent e) { updateFilter.run(); }
            public void removeUpdate(DocumentEvent e) { updateFilter.run(); }
            // Plain text fields fire only insert and remove events, so this one is left empty.
            public void changedUpdate(DocumentEvent e) { /* not expected for JTextField */ }
        });

        // Switching to CSV empties the table but loads nothing until Import CSV is pressed; the
        // header box is unchecked for the empty table.
        csvRadio.addActionListener(e -> {
        	btnSampleCsv.setVisible(true);
            lblSearch.setVisible(false);
            searchField.setVisible(false);
            progressBar.setVisible(false);
            btnImportCsv.setVisible(true);
            headerCheckBox.setSelected(false);
            clearTable();
        });
        // Each switch back to automatic mode runs a complete new fetch.
        autoFetchRadio.addActionListener(e -> {
        	btnSampleCsv.setVisible(false);
            lblSearch.setVisible(true);
            searchField.setVisible(true);
            csvPathField.setVisible(false);
            btnImportCsv.setVisible(false);
            progressBar.setVisible(false);
            headerCheckBox.setSelected(true);
            clearTable();
            autoFetchUsers(graphClient);
        });
        btnImportCsv.addActionListener(e -> {
        	importCSV(graphClient);
        });
        
        // The first fetch starts on a worker thread, so it can fill the table after the modal
        // dialog is shown.
        autoFetchUsers(graphClient);
    }

    /**
     * setRowCount(0) fires a model event, so the listener also resets the label; Next is disabled
     * because no rows are left to pass on.
     */
    private void clearTable() {
    	DefaultTableModel model = (DefaultTableModel) table.getModel();
    	btnNext.setEnabled(false);
    	model.setRowCount(0);
        lblTotalUsers.setText("Total Users: 0");
    }
    private DefaultTableModel createModel(String[] columnNames) {
        // A null data vector gives zero rows under the given headers. Reporting Boolean for column
        // 0 makes JTable draw and edit that column as a checkbox. Every other column is read-only
        // text.
        return new DefaultTableModel(null, columnNames) {
            @Override
            public Class<?> getColumnClass(int columnIndex) {
                return columnIndex == 0 ? Boolean.class : String.class;
            }
            @Override
            public boolean isCellEditable(int row, int column) {
                return column == 0; // Only checkbox editable
            }
        };
    }
    
    /**
     * Must run after each setModel, because JTable rebuilds its columns from the new model and
     * drops custom header renderers. The shared headerCheckBox is only painted here; clicks on it
     * are handled by the header mouse listener.
     */
    private void applyHeaderRenderer() {
        try {
            if (table.getColumnCount() > 0) {
                table.getColumnModel().getColumn(0).setHeaderRenderer((tbl, value, isSelected, hasFocus, row, col) -> {
                    headerCheckBox.setHorizontalAlignment(SwingConstants.CENTER);
                    headerCheckBox.setOpaque(true);
                    headerCheckBox.setBackground(Color.WHITE);
                    return headerCheckBox;
                });
            }
        } catch (Exception ex) {
            System.err.println("[WARN] applyHeaderRenderer failed: " + ex.getMessage());
        }
    }
    
    /**
     * One Graph GET per user, selecting only assignedLicenses. No licenses gives "Shared Mailbox",
     * any license gives "User Mailbox", and any exception, such as an unknown id or missing
     * permission, gives "Unknown".
     */
    public static String getMailboxType(GraphServiceClient<Request> client, String userId) {
        try {
            User user = client.users(userId)
                    .buildRequest()
                    .select("assignedLicenses")
                    .get();

            if (user.assignedLicenses == null || user.assignedLicenses.isEmpty()) {
                return "Shared Mailbox";
            } else {
                return "User Mailbox";
            }
        } catch (Exception e) {
            e.printStackTrace();
            return "Unknown";
        }
    }
    
    /**
     * With no client, an empty model is installed and nothing is fetched. Otherwise an outer
     * thread pages through all users, adds one row per user with its mailbox type, installs the
     * model on the event thread, then starts a validation thread over the same model. The model is
     * filled while no table holds it.
     */
    private void autoFetchUsers(GraphServiceClient<Request> client) {
        if (client == null) {
            System.err.println("[WARN] Graph client is null; skipping auto-fetch.");
            SwingUtilities.invokeLater(() -> {
                table.setModel(createModel(new String[]{"Select", "Name", "USER Id", "Mailbox Type", "Validation"}));
                applyHeaderRenderer();
                resizeColumnsToFitContent(table);
            });
            return;
        }

        new Thread(() -> {
            try {
                SwingUtilities.invokeLater(() -> {
                	// Cleared at the start of each fetch so a Stop from an earlier run does not
                	// end this one.
                	STOP = false;
					progressBar.setString("Fetching users... Please wait");
                    progressBar.setVisible(true);
                    btnStop.setVisible(true);
    				btnNext.setEnabled(false);
                });

                // Blocks this worker thread until every page has been read; failures go to the
                // catch below.
                Map<String, String> userMap = fetchAllUsers(client);

                DefaultTableModel model = createModel(new String[]{"Select", "Name", "USER Id", "Mailbox Type", "Validation"});
                
                int addedCount = 0;
                for (Map.Entry<String, String> entry : userMap.entrySet()) {
                	// Checked before each per-user Graph call. Breaking keeps the rows added so
                	// far, and those rows are still installed and validated.
                	if(STOP) {
                    	SwingUtilities.invokeLater(() -> btnStop.setVisible(false));
                    	break;
                    }
                    String upn = entry.getKey();
                    // One extra request per user, so 200 users mean 200 mailbox-type calls after
                    // the paged fetch.
                    String mailboxType = getMailboxType(client, upn);
                    model.addRow(new Object[]{Boolean.TRUE, entry.getValue(), upn, mailboxType, "Checking..."});
                    addedCount++;
                }

                // Finalize initial table & update UI
                int totalUsers = addedCount;
                SwingUtilities.invokeLater(() -> {
                    table.setModel(model);
                    applyHeaderRenderer();
                    
                    // A fresh sorter for the fresh model; the previous sorter is bound to the old
                    // model.
                    sorter = new TableRowSorter<DefaultTableModel>(model);
                    table.setRowSorter(sorter);
                    // disable sorting by mouse clicks
                    for (int i = 0; i < table.getColumnCount(); i++) {
                        sorter.setSortable(i, false);
                    }

                    // set combined renderer (bold + searchText fallback)
                    combinedRenderer = new CombinedRenderer(boldRows);
                    // Starts at 1 so column 0 keeps JTable's Boolean checkbox renderer that
                    // setModel recreated.
                    for (int i = 1; i < table.getColumnCount(); i++) {
                        table.getColumnModel().getColumn(i).setCellRenderer(combinedRenderer);
                    }
                    
                    // Column 4 then gets its own renderer in place of the combined one.
                    table.getColumnModel().getColumn(4).setCellRenderer(new ValidationCellRenderer());

                    resizeColumnsToFitContent(table);
                    lblTotalUsers.setText("Total Users: " + totalUsers);
                    progressBar.setString("Validating Users...");
                });

                // Validation thread - check each row then update UI on EDT
                new Thread(() -> {
                    for (int row = 0; row < model.getRowCount(); row++) {
                    	// Stopping leaves the remaining rows at "Checking...", which the Next
                    	// button will not collect.
                    	if(STOP) {
	                    	SwingUtilities.invokeLater(() -> btnStop.setVisible(false));
	                    	break;
	                    }
                    	
                        String userId = (String) model.getValueAt(row, 2);
                        boolean canSend = checkUserSendPermission(client, userId);
                        String status = canSend ? "Allowed" : "Denied";

                        final int r = row;
                        SwingUtilities.invokeLater(() -> {
                            // apply only if the table still shows this model
                            if (table.getModel() == model && r < model.getRowCount() && model.getColumnCount() > 4) {
                                model.setValueAt(status, r, 4);
                            }
                        });
                    }

                    // Runs after the loop however it ended, so Next becomes usable after a stop as
                    // well.
                    SwingUtilities.invokeLater(() -> {
                        progressBar.setVisible(false);
                        btnStop.setVisible(false);
                        progressBar.setString("Done");
                        btnNext.setEnabled(true);
                    });
                }).start();

            } catch (Exception ex) {
                ex.printStackTrace();
                SwingUtilities.invokeLater(() -> {
                    progressBar.setVisible(false);
                    btnStop.setVisible(false);
                    JOptionPane.showMessageDialog(this, "Failed to fetch users: " + ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
                });
            }
        }).start();
    }

    /**
     * digitGroups is the whole part of log base 1024 of the size; for 1536 bytes it is 1, giving
     * "1.50 KB". Sizes of zero or less print "0 B".
     */
    private String formatSize(long bytes) {
        if (bytes <= 0) return "0 B";
        String[] units = {"B", "KB", "MB", "GB", "TB"};
        int digitGroups = (int) (Math.log10(bytes) / Math.log10(1024));
        return String.format("%.2f %s", bytes / Math.pow(1024, digitGroups), units[digitGroups]);
    }
    
    /**
     * The check is a read: it asks for at most one of the user's mail folders. If the call
     * returns, the user counts as allowed; any exception counts as denied, and its message is
     * printed.
     */
    public static boolean checkUserSendPermission(GraphServiceClient<Request> client, String userId) {
        try {
            client.users(userId).mailFolders().buildRequest().top(1).get();
            System.out.println(userId + " -> Allowed");
            return true;
        } catch (Exception e) {
            System.out.println(userId + " -> Denied : " + e.getMessage());
            return false;
        }
    }

    /**
     * The chooser opens on the user's Desktop and accepts only .csv files. The search and path
     * fields are shown before the choice is made, and they stay visible if the dialog is
     * cancelled.
     */
    private void importCSV(GraphServiceClient<Request> client) {
        JFileChooser chooser = new JFileChooser(System.getProperty("user.home") + File.separator + "Desktop");
        chooser.setMultiSelectionEnabled(false);
        chooser.setAcceptAllFileFilterUsed(false);
        chooser.setFileFilter(new FileNameExtensionFilter("CSV File", "csv"));
        searchField.setVisible(true);
        csvPathField.setVisible(true);
        lblSearch.setVisible(true);
        headerCheckBox.setSelected(true);
        if (chooser.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) return;
        File file = chooser.getSelectedFile();
        if (!file.exists()) {
            JOptionPane.showMessageDialog(this, "File doesn't exist!", "Error", JOptionPane.ERROR_MESSAGE);
            return;
        }
        csvPathField.setText(file.getAbsolutePath());
        
        new Thread(() -> {
            // try-with-resources closes the CSVReader whether the thread finishes, returns early
            // or fails.
            try (CSVReader reader = new CSVReader(new FileReader(file))) {
            	SwingUtilities.invokeLater(() -> {
                    progressBar.setString("Loading CSV... Please wait");
                    progressBar.setIndeterminate(true);
                    progressBar.setVisible(true);
                    btnNext.setEnabled(false);
                });
                String[] nextLine;
                HashSet<String> csvUsersSet = new HashSet<>();
                int rowNum = 0;

                // Read CSV -> Collect user entries (UPN or Display Name)
                while ((nextLine = reader.readNext()) != null) {
                    rowNum++;
                    if (rowNum == 1) continue; // skip header
                    // The length test comes before indexing so a line with no fields cannot fail
                    // on nextLine[0].
                    if (nextLine.length <= 0 || nextLine[0].trim().isEmpty()) continue;
                    csvUsersSet.add(nextLine[0].trim());
                }
                if (csvUsersSet.isEmpty()) {
                    SwingUtilities.invokeLater(() -> {
                        progressBar.setVisible(false);
                        JOptionPane.showMessageDialog(this, "No valid users found in the CSV file.", "User Not Found", JOptionPane.WARNING_MESSAGE);
                    });
                    // The return ends the thread; the reader is still closed by the try block.
                    return;}

                SwingUtilities.invokeLater(() -> progressBar.setString("Fetching Microsoft 365 users..."));

                // Fetch valid users from Microsoft 365 (UPN -> displayName)
                Map<String, String> userMap = fetchAllUsers(client); 

                // Match CSV users with Microsoft 365 (a displayName stands for each UPN of that name)
                HashSet<String> matchedUsers = new HashSet<>();
                for (Map.Entry<String, String> user : userMap.entrySet()) {
                    if (csvUsersSet.contains(user.getKey()) || csvUsersSet.contains(user.getValue())) {
                        matchedUsers.add(user.getKey());
                    }
                }
                if (matchedUsers.isEmpty()) {
                    SwingUtilities.invokeLater(() -> {
                        progressBar.setVisible(false);
                        JOptionPane.showMessageDialog(this, "No matching users found in Microsoft 365 for the provided CSV entries.", "User Not Found", JOptionPane.WARNING_MESSAGE);
                    });
                    return;
                }

                SwingUtilities.invokeLater(() -> progressBar.setString("Building user table..."));

                // Create final model
                DefaultTableModel finalModel = createModel(new String[]{"Select", "Username", "UPN", "Mailbox", "Validation"});

                // matchedUsers is a HashSet, so rows follow neither the CSV order nor the tenant
                // order.
                for (String upn : matchedUsers) {
                    // Try to find display name too
                    String displayName = userMap.getOrDefault(upn, upn);

                    String mailboxType = getMailboxType(client, upn);
                    finalModel.addRow(new Object[]{Boolean.TRUE, displayName, upn, mailboxType, "Checking..."});
                }

                // Set table on EDT
                SwingUtilities.invokeLater(() -> {
                	table.setModel(finalModel);
                	applyHeaderRenderer();
                	// After setModel the columns are rebuilt, so column 0 gets the table's Boolean
                	// renderer and editor again explicitly.
                	table.getColumnModel().getColumn(0).setCellRenderer(table.getDefaultRenderer(Boolean.class));
                    table.getColumnModel().getColumn(0).setCellEditor(table.getDefaultEditor(Boolean.class));

                    sorter = new TableRowSorter<DefaultTableModel>(finalModel);
                    table.setRowSorter(sorter);
                    for (int i = 0; i < table.getColumnCount(); i++) {
                        sorter.setSortable(i, false);
                    }
                    
                    combinedRenderer = new CombinedRenderer(boldRows);
                    for (int i = 1; i < table.getColumnCount(); i++) {
                        table.getColumnModel().getColumn(i).setCellRenderer(combinedRenderer);
                    }
                    table.getColumnModel().getColumn(4).setCellRenderer(new ValidationCellRenderer());
                    resizeColumnsToFitContent(table);
                    // Counts matched users, which equals the number of rows added.
                    lblTotalUsers.setText(" Total Users : "+ matchedUsers.size());
                    progressBar.setString("Validating Users...");
                });

                // Run validation check in background
                new Thread(() -> {
                    // Same per-row permission probe as the auto-fetch path, with its results
                    // posted to the event thread.
                    for (int row = 0; row < finalModel.getRowCount(); row++) {
                        String userId = (String) finalModel.getValueAt(row, 2);
                        boolean canSend = checkUserSendPermission(client, userId);
                        String status = canSend ? "Allowed" : "Denied";
                        final int r = row;

                        SwingUtilities.invokeLater(() -> {
                            // Applies the status only while this model is still the one on screen.
                            if (table.getModel() == finalModel && r < finalModel.getRowCount()) {
                                finalModel.setValueAt(status, r, 4);
                            }
                        });
                    }

                    // Next is enabled only after every row has been probed.
                    SwingUtilities.invokeLater(() -> {
                        progressBar.setVisible(false);
                        progressBar.setString("Done");
                        btnNext.setEnabled(true);
                    });
                }).start();

            } catch (Exception ex) {
                ex.printStackTrace();
                SwingUtilities.invokeLater(() -> {progressBar.setVisible(false);
                    String msg = ex.getMessage();
                    if (msg == null || msg.isEmpty()) msg = "Failed to load CSV (see console).";
                    JOptionPane.showMessageDialog(this, msg, "Error", JOptionPane.ERROR_MESSAGE);
                });
            }
        }).start();
    }
    /**
     * For each column, the width is the largest of 50, the header's preferred width and every
     * visible cell's preferred width, plus a 20 margin, capped at 500. A header of 60 and a widest
     * cell of 180 give 200. prepareRenderer is used so each cell is measured with its real value,
     * and one renderer call is made per visible cell.
     */
    public void resizeColumnsToFitContent(JTable table) {
        final int margin = 20; 
        TableColumnModel columnModel = table.getColumnModel();
        int totalColumnWidth = 0;

        for (int column = 0; column < table.getColumnCount(); column++) {
            int width = 50; 

            // Step 1: Measure header width
            TableColumn tableColumn = columnModel.getColumn(column);
            TableCellRenderer headerRenderer = tableColumn.getHeaderRenderer();
            if (headerRenderer == null) {
                headerRenderer = table.getTableHeader().getDefaultRenderer();
            }
            Component headerComp = headerRenderer.getTableCellRendererComponent(
                    table, tableColumn.getHeaderValue(), false, false, 0, column);
            width = Math.max(width, headerComp.getPreferredSize().width);

            // Step 2: Check cell content width for each row
            for (int row = 0; row < table.getRowCount(); row++) {
                TableCellRenderer cellRenderer = table.getCellRenderer(row, column);
                Component c = table.prepareRenderer(cellRenderer, row, column);
                width = Math.max(width, c.getPreferredSize().width);
            }

            // Step 3: Add margin and apply max width cap
            width += margin;
            width = Math.min(width, 500); // max limit to avoid giant column

            // Step 4: Set the final preferred width
            tableColumn.setPreferredWidth(width);

            totalColumnWidth += width;
        }

        // Step 5: Adjust resize mode depending on size
        int viewportWidth = table.getParent().getWidth();
        if (totalColumnWidth <= viewportWidth) {
            // Columns fit, allow last column to expand
            table.setAutoResizeMode(JTable.AUTO_RESIZE_LAST_COLUMN);
        } else {
            // Scroll horizontally if needed
            table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        }

        table.revalidate();
        table.repaint();
    }
   
    /**
     * Returns a UPN-to-display-name map in the order Graph returned the users, with both values
     * trimmed. Users missing either field are skipped, and a repeated UPN keeps its last name. A
     * null client gives an empty map, and request failures propagate to the caller.
     */
    private Map<String, String> fetchAllUsers(GraphServiceClient<Request> client) throws Exception {
        Map<String, String> userMap = new LinkedHashMap<>();
        if (client == null) return userMap;

        UserCollectionPage usersPage = client.users().buildRequest().get();
        while (usersPage != null && usersPage.getCurrentPage() != null) {
        
            for (User user : usersPage.getCurrentPage()) {
                if (user.displayName != null && user.userPrincipalName != null) {
                    userMap.put(user.userPrincipalName.trim(), user.displayName.trim());
                }
            }
            // Follows next-page links until none remain, issuing one GET per page.
            usersPage = (usersPage.getNextPage() != null) ? usersPage.getNextPage().buildRequest().get() : null;
        }
        return userMap;
    }    
}
