/*
 * Shows a modal dialog that lists each source file from the supplied map and lets the user pick
 * one or more target mailboxes for each file from users fetched through Microsoft Graph. The
 * constructor builds the UI with the table and buttons disabled, fills the table rows and the
 * static mappings map in the same order, and then loads users on a background SwingWorker whose
 * done() enables the controls. A CSV import narrows the pickable users to those whose UPN or
 * display name appears in the CSV's first column. Each row's button opens a popup selection panel
 * whose apply callback writes the chosen users into that file's FileMailboxMapping and into the
 * row text. Save checks that each ticked file has a mailbox and switches MainFrame panels, while
 * closing the window resets MainFrame's sign-in state.
 */
package code;

import activation.AllData;

import com.microsoft.graph.models.User;
import com.microsoft.graph.requests.GraphServiceClient;
import com.microsoft.graph.requests.UserCollectionPage;
import com.opencsv.CSVReader;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;

import okhttp3.Request;

@SuppressWarnings({ "serial", "unused" })
public class FolderMappingDialog extends JDialog {
	public static List<UserInfo2> selectedUsers = new ArrayList<>();
	private JLabel loadingLabel;
    private JProgressBar loadingBar;
	private JTable table;
	// Files in table-row order, filled alongside the model rows by loadFiles; the column 0 tooltip
	// reads the absolute path from here by model row index.
	private final List<File> tableFiles = new ArrayList<>();
	private JCheckBox selectAll;
	private RoundedButton csvButton;
	private RoundedButton save;
	// Users matched by the last CSV import; while csvImported is true the selection popup offers
	// these instead of allUsers.
	private List<UserInfo2> csvUsers = new ArrayList<>();
	private boolean csvImported = false;
	// Static, so it is shared by every dialog instance and cleared by loadFiles. LinkedHashMap
	// keeps insertion order, so the i-th key is the file shown in table row i; the save handler,
	// the CSV clear, the cell editor and the apply callback all find a row's file by that
	// position.
	public static Map<File, FileMailboxMapping> mappings = new LinkedHashMap<>();
	private GraphServiceClient<Request> graphClient;
	private String adminEmail;
	// Stays empty until the background fetch finishes; CSV matching and the selection popup read
	// it.
	private List<UserInfo2> allUsers = new ArrayList<>();
	
	// Only the keys are used here, one table row per key.
	private Map<File, ArrayList<ArrayList<String>>> filesPathMaintain;

	// The call order matters: initializeUI creates the table, selectAll checkbox and buttons, and
	// loadFiles and the worker's done() use them.
	public FolderMappingDialog(JFrame parent, GraphServiceClient<Request> graphClient, String adminEmail, Map<File, ArrayList<ArrayList<String>>> filesPathMaintain) {
		super(parent, "Folder Mapping", true);
		this.graphClient = graphClient;
	    this.adminEmail = adminEmail;
	    this.filesPathMaintain = filesPathMaintain;
		initializeUI();
	    loadFiles();
	    loadUsersAsync();
	}
	
	public class GraphUserHelper {

	    /**
	     * Pages through all users with blocking Graph requests on the calling thread. For each
	     * user it makes two more calls, for send permission and mailbox type, so the run time
	     * grows with the number of users.
	     */
	    public static List<UserInfo2> fetchUsers(
	            GraphServiceClient<Request> client) throws Exception {

	        List<UserInfo2> users = new ArrayList<>();

	        UserCollectionPage page =
	                client.users()
	                        .buildRequest()
	                        .get();

	        while (page != null) {

	            for (User u : page.getCurrentPage()) {

	                // Users without a UPN are dropped because the UPN is the key for both
	                // follow-up lookups and for CSV matching.
	                if (u.userPrincipalName == null) continue;

	                boolean allowed =
	                        UserFetchPanel.checkUserSendPermission(
	                                client,
	                                u.userPrincipalName);

	                String mailboxType =
	                        UserFetchPanel.getMailboxType(
	                                client,
	                                u.userPrincipalName);
	                
	                users.add(new UserInfo2(u.displayName, u.userPrincipalName, mailboxType, allowed));
	            }

	            // A null next-page reference ends the loop; otherwise the next page is requested
	            // and processed in the same way.
	            page = (page.getNextPage() == null)
	                    ? null
	                    : page.getNextPage().buildRequest().get();
	        }

	        return users;
	    }
	}
	
	// Runs fetchUsers off the event thread; done() runs on the event thread, so updating Swing
	// components there is allowed.
	private void loadUsersAsync() {

	    SwingWorker<List<UserInfo2>, Void> worker =
	        new SwingWorker<>() {

	            @Override
	            protected List<UserInfo2> doInBackground() throws Exception {

	                return GraphUserHelper.fetchUsers(graphClient);
	            }

	            @Override
	            protected void done() {

	                try {

	                    // get() rethrows any exception from doInBackground wrapped in an
	                    // ExecutionException, so a failed fetch goes to the catch block.
	                    allUsers = get();

	                    loadingBar.setVisible(false);

	                    loadingLabel.setText(
	                            allUsers.size() + " mailboxes loaded successfully"
	                    );

	                    loadingLabel.setFont(new Font("Segoe UI", Font.BOLD, 12));
						loadingLabel.setForeground(new Color(0, 128, 0)); // green = success
						
						// The table and buttons stay disabled from initializeUI until this point,
						// so no mapping can be made before users exist.
						table.setEnabled(true);
						csvButton.setEnabled(true);
						save.setEnabled(true);

	                } catch (Exception ex) {

	                    loadingLabel.setText("Failed to load mailboxes");

	                    JOptionPane.showMessageDialog(
	                            FolderMappingDialog.this,
	                            "Unable to fetch users.\n" + ex.getMessage(),
	                            "Error",
	                            JOptionPane.ERROR_MESSAGE
	                    );

	                    // dispose() does not fire windowClosing, so the MainFrame reset in
	                    // initializeUI's window listener does not run on this path.
	                    dispose();
	                }
	            }
	        };

	    worker.execute();
	}
	
	// Lets the user pick one .csv file, then reads and matches it on a separate thread so the
	// dialog stays responsive.
	private void importCSV() {
	    final JFileChooser chooser = new JFileChooser(System.getProperty("user.home") + File.separator + "Desktop");
	    chooser.setAcceptAllFileFilterUsed(false);
		chooser.setMultiSelectionEnabled(false);
		chooser.setFileFilter(new FileNameExtensionFilter("CSV Files (*.csv)", "csv"));

	    if (chooser.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) {
	        return;
	    }

	    File csvFile = chooser.getSelectedFile();

	    if (!csvFile.exists()) {
	        JOptionPane.showMessageDialog(
	                this,
	                "CSV file not found.",
	                "Error",
	                JOptionPane.ERROR_MESSAGE
	        );
	        return;
	    }

	    // Reading and matching run on this plain thread; all changes to fields and Swing
	    // components are handed to invokeLater below.
	    new Thread(() -> {
	        try (CSVReader reader = new CSVReader(new FileReader(csvFile))) {

	            HashSet<String> csvEntries = new HashSet<>();

	            String[] row;
	            boolean firstRow = true;

	            // The first row is treated as a header and skipped. Only column 0 is read; it is
	            // trimmed and lowercased, blanks are dropped, and the set removes duplicates.
	            while ((row = reader.readNext()) != null) {

	                if (firstRow) {
	                    firstRow = false;
	                    continue; // skip header
	                }

	                if (row.length == 0) continue;

	                String value = row[0].trim();

	                if (!value.isEmpty()) {
	                    csvEntries.add(value.toLowerCase());
	                }
	            }

	            List<UserInfo2> matched = new ArrayList<>();

	            for (UserInfo2 user : allUsers) {

	                String upn = user.getUserId().toLowerCase();
	                String displayName = user.getName().toLowerCase();

	                if (csvEntries.contains(upn) ||
	                    csvEntries.contains(displayName)) {

	                    matched.add(user);
	                }
	            }

	            // Every existing per-file selection is cleared because earlier picks may not be in
	            // the new user list.
	            SwingUtilities.invokeLater(() -> {
	            	csvImported = true;	            	
	                csvUsers.clear();
	                csvUsers.addAll(matched);
	                
	                for(FileMailboxMapping mapping : mappings.values()) {
	                	mapping.getSelectedMailboxes().clear();
	                }
	                
	                DefaultTableModel model = (DefaultTableModel) table.getModel();
	                
	             // EMPTY CSV
	                if (matched.isEmpty()) {

	                    // With no matches the dialog goes back to offering allUsers and every row
	                    // shows the default prompt.
	                    csvImported = false;

	                    csvButton.setText(" CSV Import");

	                    for (int i = 0; i < model.getRowCount(); i++) {
	                    	model.setValueAt("-- Select Target Mailboxes --", i, 1);
	                        
	                    }

	                    JOptionPane.showMessageDialog(
	                            FolderMappingDialog.this,
	                            "No matching mailboxes were found in the CSV.\n" +
	                            "You can select mailboxes from all available users.",
	                            "No Mailboxes Found",
	                            JOptionPane.WARNING_MESSAGE
	                    );

	                } else {

	                    csvButton.setText("Clear Users");

	                    for (int i = 0; i < model.getRowCount(); i++) {
	                    	// For example, with 3 matches each row reads "Select from 3 uploaded
	                    	// mailbox(es)".
	                    	model.setValueAt("Select from " + csvUsers.size() + " uploaded mailbox(es)", i, 1);     
	                    }

	                    JOptionPane.showMessageDialog(
	                            FolderMappingDialog.this,
	                            matched.size() + " mailbox(es) imported successfully.",
	                            "CSV Import",
	                            JOptionPane.INFORMATION_MESSAGE
	                    );
	                }
	                table.repaint();
	            });

	        } catch (Exception ex) {

	            ex.printStackTrace();

	            SwingUtilities.invokeLater(() -> {
	                JOptionPane.showMessageDialog(
	                        FolderMappingDialog.this,
	                        "Failed to import CSV.\n" + ex.getMessage(),
	                        "Error",
	                        JOptionPane.ERROR_MESSAGE
	                );
	            });
	        }
	    }).start();
	}
	
	// Synchronous variant of the fetch; on failure allUsers keeps its previous contents and only a
	// message is shown.
	private void loadUsers() {

	    try {
	        allUsers = GraphUserHelper.fetchUsers(graphClient);
	    } catch (Exception e) {
	        e.printStackTrace();

	        JOptionPane.showMessageDialog(
	                this,
	                "Unable to fetch users"
	        );
	    }
	}
	
	// Builds a header with a loading indicator, a three-column table and a bottom bar with the CSV
	// and Save buttons, and wires their listeners.
	private void initializeUI() {
		setSize(760, 480);
		setLocationRelativeTo(null);
		setLayout(new BorderLayout());
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		
		// When the user closes the window, this restores MainFrame's sign-in screen. It clears the
		// Graph client, user id, token and app-auth flag, re-enables the credential fields and
		// client selectors, and shows the Email_ClientPanel card.
		addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {

            	try {
                    MainFrame.comboBox_ForClients.setEnabled(true);

                    MainFrame.graphClient = null;
                    MainFrame.USER_ID = null;
                    MainFrame.ACCESS_TOKEN = null;
                    MainFrame.isAppAuth = false;

                    if (MainFrame.updateEmailNotes != null) {
                        MainFrame.updateEmailNotes.run();
                    }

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

                    CardLayout cl_LayoutPanel = (CardLayout) MainFrame.ClientPanel.getLayout();
					cl_LayoutPanel.show(MainFrame.ClientPanel, "Email_ClientPanel");

                    System.out.println("Folder Mapping dialog closed.");

                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
		
		JPanel header = new JPanel(new BorderLayout());
		header.setBackground(Color.WHITE);
		header.setBorder(BorderFactory.createEmptyBorder(15, 20, 15, 20));
		
		JPanel textPanel = new JPanel();
		textPanel.setOpaque(false);
		textPanel.setLayout(new BoxLayout(textPanel, BoxLayout.Y_AXIS));
		
		JLabel title = new JLabel("Folder Mapping");
		title.setFont(new Font("Segoe UI", Font.BOLD, 22));
		title.setForeground(new Color(30, 80, 160));
		
		JLabel desc = new JLabel("Select Target Mailbox(es) for each file. Uncheck files you wish to skip.");
		desc.setFont(new Font("Segoe UI", Font.PLAIN, 13));
		desc.setForeground(new Color(110, 110, 110));
		
		textPanel.add(title);
		textPanel.add(Box.createVerticalStrut(5));
		textPanel.add(desc);
		
		loadingLabel = new JLabel("Loading mailboxes...");
		loadingLabel.setFont(new Font("Segoe UI", Font.PLAIN, 12));
		loadingLabel.setForeground(new Color(100, 100, 100));
		
		loadingBar = new JProgressBar();
		loadingBar.setIndeterminate(true);
		loadingBar.setPreferredSize(new Dimension(250, 8));
		loadingBar.setBorderPainted(false);
		loadingBar.setStringPainted(false);
		
		textPanel.add(Box.createVerticalStrut(8));
		textPanel.add(loadingLabel);
		textPanel.add(Box.createVerticalStrut(4));
		textPanel.add(loadingBar);
		
		header.add(textPanel, BorderLayout.WEST);
		add(header, BorderLayout.NORTH);
		
		// Column 2 reports Boolean so JTable draws and edits it as a checkbox; column 0, the file
		// name, is the only read-only column.
		DefaultTableModel model = new DefaultTableModel(new Object[] { "Source File", "Target Mailbox(es)", "Migrate" }, 0) {

		    @Override
		    public Class<?> getColumnClass(int columnIndex) {
		        return (columnIndex == 2) ? Boolean.class : String.class;
		    }

		    @Override
		    public boolean isCellEditable(int row, int column) {
		    	return column == 1 || column == 2;
		    }
		};

		table = new JTable(model) {

		    @Override
		    public String getToolTipText(MouseEvent e) {

		        int row = rowAtPoint(e.getPoint());
		        int col = columnAtPoint(e.getPoint());

		        // Hovering a file name shows its full path; convertRowIndexToModel maps the view
		        // row to the model row, which indexes tableFiles.
		        if (row != -1 && col == 0) {

		            return tableFiles.get(
		                    convertRowIndexToModel(row)
		            ).getAbsolutePath();
		        }

		        return null;
		    }
		};
		
		table.setBackground(Color.WHITE);
		table.setFillsViewportHeight(true);
		table.setFont(new Font("Segoe UI", Font.PLAIN, 13));
		table.getTableHeader().setFont(new Font("Segoe UI", Font.BOLD, 13));
		table.setShowVerticalLines(false);
		table.getColumnModel().getColumn(0).setPreferredWidth(210);
		table.getColumnModel().getColumn(1).setPreferredWidth(340);
		table.getColumnModel().getColumn(2).setPreferredWidth(140);
		table.setGridColor(new Color(230, 230, 230));
		// Column 1 is drawn and edited as a button; clicking it opens the mailbox popup instead of
		// editing text in place.
		table.getColumnModel().getColumn(1).setCellRenderer(new MailboxButtonRenderer());
		table.getColumnModel().getColumn(1).setCellEditor(new MailboxButtonEditor(new JCheckBox()));
		
		table.setFont(new Font("Segoe UI", Font.PLAIN, 13));
	    table.setRowHeight(32);
	    table.setShowGrid(false);
	    table.setIntercellSpacing(new Dimension(0, 0));

	    table.setSelectionBackground(new Color(240, 247, 255));
	    table.setSelectionForeground(Color.BLACK);
	    table.setBackground(Color.WHITE);
	    
	    table.getTableHeader().setFont(new Font("Segoe UI", Font.BOLD, 14));
	    table.getTableHeader().setPreferredSize(new Dimension(0, 34));
	    table.getTableHeader().setBackground(new Color(248, 248, 248));

	    DefaultTableCellRenderer headerRenderer =
	            (DefaultTableCellRenderer) table.getTableHeader().getDefaultRenderer();

	    headerRenderer.setHorizontalAlignment(SwingConstants.CENTER);
	    
	    table.getColumnModel().getColumn(0).setCellRenderer(new DefaultTableCellRenderer() {

	        @Override
	        public Component getTableCellRendererComponent(
	                JTable table, Object value,
	                boolean selected, boolean focus,
	                int row, int col) {

	            JLabel l = (JLabel) super.getTableCellRendererComponent(
	                    table, value, selected, focus, row, col);

	            l.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 0));
	            l.setForeground(new Color(20, 70, 160));
	            l.setFont(new Font("Segoe UI", Font.BOLD, 15));
	            return l;
	        }
	    });
	    
	    selectAll = new JCheckBox("Select All");
	    selectAll.setHorizontalTextPosition(SwingConstants.RIGHT);
	    selectAll.setHorizontalAlignment(SwingConstants.CENTER);
	    selectAll.setFont(new Font("Segoe UI", Font.BOLD, 12));
	    selectAll.setOpaque(false);
	    selectAll.setFocusable(false);

	    // Add ONLY once
	    table.getColumnModel()
	    .getColumn(2)
	    .setHeaderRenderer((table, value, isSelected, hasFocus, row, column) -> {

	        // The one selectAll checkbox is painted inside the header. Header renderers are not
	        // live components, so clicks on it are handled by the header mouse listener below.
	        JPanel panel = new JPanel(
	                new FlowLayout(FlowLayout.CENTER, 4, 0));

	        panel.setBackground(new Color(248, 248, 248));
	        panel.add(selectAll);

	        return panel;
	    });
	    
	    table.getTableHeader().addMouseListener(new java.awt.event.MouseAdapter() {

	        @Override
	        public void mouseClicked(MouseEvent e) {

	            int col = table.columnAtPoint(e.getPoint());

	            if (col != 2) return;

	            // Flips the header state and writes it to every row; each setValueAt fires a model
	            // event that the listener below also handles.
	            boolean selected = !selectAll.isSelected();
	            selectAll.setSelected(selected);

	            for (int i = 0; i < model.getRowCount(); i++) {
	                model.setValueAt(selected, i, 2);
	            }

	            table.getTableHeader().repaint();
	        }
	    });
	    
	    // Keeps the header checkbox in step with the rows: it is ticked only when every row is
	    // TRUE, and also when there are no rows. Events for other columns are ignored, including
	    // row-insert events, which carry no single column, so loadFiles sets the checkbox itself.
	    model.addTableModelListener(e -> {

	        if (e.getColumn() != 2) return;

	        boolean allSelected = true;

	        for (int i = 0; i < model.getRowCount(); i++) {

	            Boolean val = (Boolean) model.getValueAt(i, 2);

	            if (!Boolean.TRUE.equals(val)) {
	                allSelected = false;
	                break;
	            }
	        }

	        selectAll.setSelected(allSelected);
	        table.getTableHeader().repaint();
	    });
	    
	    // One JCheckBox instance is reused to paint every column 2 cell, and its state and
	    // background are reset on each call.
	    JCheckBox checkBoxRenderer = new JCheckBox();
	    checkBoxRenderer.setHorizontalAlignment(SwingConstants.CENTER);
	    checkBoxRenderer.setOpaque(true);

	    table.getColumnModel()
	         .getColumn(2)
	         .setCellRenderer((table, value, isSelected, hasFocus, row, column) -> {

	             checkBoxRenderer.setSelected(Boolean.TRUE.equals(value));

	             checkBoxRenderer.setBackground(
	                     isSelected ? table.getSelectionBackground()
	                                : table.getBackground());

	             return checkBoxRenderer;
	         });
		
		header.setBorder(BorderFactory.createCompoundBorder(
			    BorderFactory.createMatteBorder(
			        0, 0, 1, 0,
			        new Color(225, 225, 225)
			    ),
			    BorderFactory.createEmptyBorder(12, 18, 12, 18)
			));
		
		JPanel centerPanel = new JPanel(new BorderLayout());
		centerPanel.setBackground(new Color(245, 247, 250));
	    centerPanel.setBorder(
	            BorderFactory.createEmptyBorder(12, 18, 12, 18));
	    
	    JPanel card = new JPanel(new BorderLayout());
	    card.setBackground(Color.WHITE);

	    card.setBorder(BorderFactory.createCompoundBorder(
	            BorderFactory.createLineBorder(
	                    new Color(220, 220, 220), 1, true),
	            BorderFactory.createEmptyBorder(3, 3, 3, 3)));

	    JScrollPane scroll = new JScrollPane(table);

	    scroll.setBorder(BorderFactory.createEmptyBorder());

	    card.add(scroll);

	    centerPanel.add(card);

	    add(centerPanel, BorderLayout.CENTER);
	    
	    JPanel bottom = new JPanel(new BorderLayout());
	    bottom.setBackground(Color.WHITE);

	    bottom.setBorder(BorderFactory.createCompoundBorder(
	            BorderFactory.createMatteBorder(
	                    1, 0, 0, 0,
	                    new Color(225, 225, 225)),
	            BorderFactory.createEmptyBorder(12, 18, 12, 18)));

		// Acts as a toggle: it imports a CSV, or clears the imported users when csvImported is
		// true.
		csvButton = new RoundedButton("CSV Import", AllData.color1);
		csvButton.setForeground(new Color(225, 225, 225));
		csvButton.setPreferredSize(new Dimension(140, 38));
		
		save = new RoundedButton("Save Mapping & Start >>", AllData.color1);
		save.setPreferredSize(new Dimension(220, 40));
		save.setFont(new Font("Segoe UI", Font.BOLD, 13));
		save.addActionListener(e -> {
		    // Keys come out in insertion order, so files.get(i) is the file in table row i.
		    List<File> files = new ArrayList<>(mappings.keySet());

		    boolean validationFailed = false;

		    for (int i = 0; i < model.getRowCount(); i++) {

		        boolean selected = Boolean.TRUE.equals(
		                model.getValueAt(i, 2));
		        // The migrate flag is written row by row, so when validation stops at row k, rows
		        // before k have already been updated.
		        mappings.get(files.get(i)).setMigrate(selected);

		        if (selected) {
		            FileMailboxMapping mapping = mappings.get(files.get(i));

		            // A ticked row with no chosen mailbox stops the loop and blocks saving;
		            // unticked rows may stay empty.
		            if (mapping.getSelectedMailboxes() == null ||
		                mapping.getSelectedMailboxes().isEmpty()) {
		                validationFailed = true;
		                break;
		            }
		        }
		    }

		    if (validationFailed) {
		        JOptionPane.showMessageDialog(
		                this,
		                "Please map at least one mailbox for every selected file.",
		                "Mailbox Mapping Required",
		                JOptionPane.WARNING_MESSAGE);
		        return;
		    }

		    // Logs every mapping, ticked or not, with its chosen UPNs.
		    for (FileMailboxMapping map : mappings.values()) {
		        System.out.println(map.getSourceFile().getName());

		        for (UserInfo2 user : map.getSelectedMailboxes()) {
		            System.out.println("  -> " + user.getUserId());
		        }
		    }

		    // Hands control back to MainFrame's file-client flow; dispose() here skips the
		    // windowClosing reset.
		    MainFrame.panel_Options.setVisible(true);
		    MainFrame.panel_SignIn.setVisible(false);
		    MainFrame.openFileClientPanel();

		    dispose();
		});
		
		// In the cleared state, each mapping loses its selections and each row returns to the
		// default prompt, and the popup goes back to offering allUsers.
		csvButton.addActionListener(e -> {
		    if (csvImported) {
		        csvImported = false;
		        csvUsers.clear();
		        csvButton.setText("📄 CSV Import");

		        List<File> files =
		                new ArrayList<>(mappings.keySet());

		        for (int i = 0; i < model.getRowCount(); i++) {

		            FileMailboxMapping mapping =
		                    mappings.get(files.get(i));

		            mapping.getSelectedMailboxes().clear();

		            model.setValueAt(
		                    "-- Select Target Mailboxes --",
		                    i,
		                    1);
		        }

		        table.repaint();

		    } else {
		        importCSV();
		    }
		});

		bottom.add(csvButton, BorderLayout.WEST);
		bottom.add(save, BorderLayout.EAST);
		
		// Disabled until loadUsersAsync succeeds and enables them in done().
		table.setEnabled(false);
		csvButton.setEnabled(false);
		save.setEnabled(false);
		
		add(bottom, BorderLayout.SOUTH);
	}

	// Rebuilds the model rows, tableFiles and mappings together from the map's keys in iteration
	// order, so all three share one index. Every row starts ticked.
	private void loadFiles() {
		DefaultTableModel model = (DefaultTableModel) table.getModel();
		model.setRowCount(0);
		mappings.clear();
		tableFiles.clear();
		
		for (File file : filesPathMaintain.keySet()) {
			tableFiles.add(file);
			mappings.put(file, new FileMailboxMapping(file));
			model.addRow(new Object[] { file.getName(), "-- Select Target Mailboxes --", true });
		}
		
		// Set directly because the model listener ignores the row-insert events fired by addRow.
		selectAll.setSelected(true);
		table.getTableHeader().repaint();
	}
	
	// Paints a column 1 cell as a button showing the cell's text, or the default prompt when the
	// value is null.
	private class MailboxButtonRenderer extends JButton implements TableCellRenderer {

		public MailboxButtonRenderer() {
			setText("-- Select Target Mailboxes --");
		}

		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row,
				int column) {

			setText(value == null ? "-- Select Target Mailboxes --" : value.toString());

			return this;
		}
	}
	
	// DefaultCellEditor needs a component in its constructor, so a JCheckBox is passed; the
	// component actually returned for editing is the button.
	private class MailboxButtonEditor extends DefaultCellEditor {

		private JButton button = new JButton("-- Select Target Mailboxes --");
		private int currentRow;

		public MailboxButtonEditor(JCheckBox checkBox) {
			super(checkBox);

			button.addActionListener(e -> {

				// currentRow, set in getTableCellEditorComponent, is used as a position in the
				// mappings key order to find the file for the clicked row.
				File file = new ArrayList<>(mappings.keySet()).get(currentRow);

				openMailboxDialog(file, button);

				// The popup is not modal, so this commits the button's current text at once; the
				// apply callback later overwrites the cell with the new summary.
				fireEditingStopped();
			});
		}

		@Override
		public Component getTableCellEditorComponent(JTable table, Object value,
				boolean isSelected, int row, int column) {

			currentRow = row;
			button.setText(value == null ? "-- Select Target Mailboxes --" : value.toString());
			return button;
		}

		@Override
		public Object getCellEditorValue() {
			return button.getText();
		}
	}

	// Shows a MailboxSelectionDialog inside a popup menu below the clicked button, editing the
	// given file's FileMailboxMapping.
	private void openMailboxDialog(File file, JButton button) {

		// The imported CSV users take priority while an import is active; otherwise all fetched
		// users are offered.
		List<UserInfo2> users =
				csvImported ? csvUsers : allUsers;

		MailboxSelectionDialog panel =
				new MailboxSelectionDialog(
						mappings.get(file),
						users);

		JPopupMenu popup = new JPopupMenu();
		popup.setLayout(new BorderLayout());

		panel.setPopup(popup);

		// On apply, the chosen users replace the file's mailboxes and the row text is rebuilt from
		// them.
		panel.setApplyCallback(() -> {

			List<UserInfo2> selected =
					panel.getSelectedUsers();

			mappings.get(file)
			.setSelectedMailboxes(selected);

			// The file's position in mappings order is its table row, matching the order set up in
			// loadFiles.
			int row =
					new ArrayList<>(mappings.keySet())
					.indexOf(file);

			String text;

			// Text rule: none selected shows the prompt (CSV-aware), one shows its UPN, and e.g. 4
			// shows "4 Target Mailboxes Selected".
			if (selected.isEmpty()) {

				if (csvImported) {

					text = "Select from "
							+ csvUsers.size()
							+ " uploaded mailbox(es)";

				} else {

					text = "-- Select Target Mailboxes --";

				}

			} else if (selected.size() == 1) {

				text = selected.get(0).getUserId();

			} else {

				text =
						selected.size()
						+ " Target Mailboxes Selected";

			}

			table.setValueAt(text, row, 1);
		});

		popup.add(panel);

		// Places the popup's top-left corner at the button's bottom-left corner.
		popup.show(button, 0, button.getHeight());
	}
	
}
