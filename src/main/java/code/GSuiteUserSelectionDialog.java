/*
 * Shows a checkbox list of users keyed by primary email, with a search box and a header checkbox
 * that checks or clears every visible row. Chosen emails live in selectedUsers, which outlives
 * filtering. Before any reload, saveCurrentSelections copies the visible checkbox states into it,
 * and loadTable then rebuilds rows from it. Row i of the model always corresponds to
 * displayedUsers.get(i), and both saving and reloading rely on that. Apply stores a copy of the
 * selection in the mapping and runs the callback, while Cancel closes the enclosing window without
 * touching the mapping.
 */
package code;

import com.google.api.services.directory.model.User;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.JTableHeader;

public class GSuiteUserSelectionDialog extends JPanel {

    private JTable table;
    private DefaultTableModel model;
    private JTextField search;
    private boolean headerSelected = false;
    /**
     * Optional popup hidden by Cancel when the panel is shown inside one.
     */
    private JPopupMenu popup;
    private JCheckBox selectAll = new JCheckBox();
    /**
     * The single component returned by the column 0 header renderer; it holds the header checkbox
     * and its label.
     */
    private JPanel headerPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 5, 2));
    private JLabel headerLabel = new JLabel("Select");
    /**
     * True while a header click writes every row, so the model listener skips recomputing the
     * header state after each individual write.
     */
    private boolean updatingHeader = false;
    /**
     * Run after Apply has saved the selection; closing the window is left to it.
     */
    private Runnable applyCallback;

    /**
     * Full user list, fixed at construction; filtering always starts from it.
     */
    private List<User> masterUsers = new ArrayList<>();
    /**
     * Users currently shown, in the same order as the model rows.
     */
    private List<User> displayedUsers = new ArrayList<>();
    /**
     * Emails chosen so far, including ones hidden by the current filter.
     */
    private List<String> selectedUsers = new ArrayList<>();

    private FileGSuiteMapping mapping;

    /**
     * The mapping must be non-null because it is dereferenced here. masterUsers must be filled
     * before initializeUI, which reads its size for the count label, and initializeUI must run
     * before loadTable, because it creates the model.
     */
    public GSuiteUserSelectionDialog(FileGSuiteMapping mapping, List<User> users) {

        this.mapping = mapping;

        masterUsers.addAll(users);

        if (mapping.getSelectedUsers() != null) {
            selectedUsers.addAll(mapping.getSelectedUsers());
        }

        initializeUI();
        loadTable(masterUsers);
    }

    public void setPopup(JPopupMenu popup) {
        this.popup = popup;
    }

    /**
     * Replaces all rows with the given users; a row starts checked only if its email is already in
     * selectedUsers.
     */
    private void loadTable(List<User> users) {

        displayedUsers.clear();
        displayedUsers.addAll(users);

        // Row deletions and inserts fire events whose column is not 0, so the model listener
        // ignores them and updateSelectAllState recomputes the header instead.
        model.setRowCount(0);

        for (User u : users) {

            String email = u.getPrimaryEmail();

            model.addRow(new Object[]{
                    selectedUsers.contains(email),
                    email
            });
        }

        updateSelectAllState();
    }

    /**
     * The header checkbox ends up checked only when at least one row exists and every column 0
     * value is Boolean.TRUE; an empty table leaves it unchecked.
     */
    private void updateSelectAllState() {

        boolean all = true;

        if (model.getRowCount() == 0) {
            all = false;
        }

        for (int i = 0; i < model.getRowCount(); i++) {
            if (!Boolean.TRUE.equals(model.getValueAt(i, 0))) {
                all = false;
                break;
            }
        }

        selectAll.setSelected(all);

        if (table != null) {

            JTableHeader header = table.getTableHeader();

            if (header != null) {
                // The header is repainted because its checkbox is drawn only through the renderer
                // and does not repaint itself.
                header.repaint();
            }
        }
    }

    public void setApplyCallback(Runnable applyCallback) {
        this.applyCallback = applyCallback;
    }

    /**
     * Builds the title and count bar and the search field at the top, the table in the center, and
     * Cancel and Apply at the bottom, then wires the listeners.
     */
    private void initializeUI() {

        setPreferredSize(new Dimension(500,400));
        setLayout(new BorderLayout());
        setBackground(Color.WHITE);

        JPanel northPanel = new JPanel(new BorderLayout());
        northPanel.setBackground(Color.WHITE);

        JPanel header = new JPanel(new BorderLayout());
        header.setBackground(Color.WHITE);
        header.setBorder(BorderFactory.createEmptyBorder(15,15,10,15));

        JLabel lblTitle = new JLabel("Select Google Workspace Users");
        lblTitle.setFont(new Font("Segoe UI", Font.BOLD, 18));

        JLabel lblCount = new JLabel(masterUsers.size()+" Users");
        lblCount.setFont(new Font("Segoe UI", Font.PLAIN, 13));
        lblCount.setForeground(Color.GRAY);

        header.add(lblTitle, BorderLayout.WEST);
        header.add(lblCount, BorderLayout.EAST);

        northPanel.add(header, BorderLayout.NORTH);


        JPanel searchPanel = new JPanel(new BorderLayout());
        searchPanel.setBackground(Color.WHITE);
        searchPanel.setBorder(BorderFactory.createEmptyBorder(0,15,10,15));

        search = new JTextField();
        // This placeholder appears only under look-and-feels that read this client property.
        search.putClientProperty("JTextField.placeholderText", "Search user...");
        search.setPreferredSize(new Dimension(350,36));
        search.setFont(new Font("Segoe UI", Font.PLAIN, 14));
        search.setBorder(new RoundedBorder(20, new Color(210,210,210),1));

        searchPanel.add(search, BorderLayout.CENTER);

        northPanel.add(searchPanel,BorderLayout.SOUTH);

        add(northPanel,BorderLayout.NORTH);


        model = new DefaultTableModel(
                new Object[]{"Select","User ID"},0
        ){
            // Declaring column 0 as Boolean makes JTable render and edit it as a checkbox; only
            // that column is editable.
            public Class<?> getColumnClass(int c){
                return c==0?Boolean.class:String.class;
            }

            public boolean isCellEditable(int r,int c){
                return c==0;
            }
        };

        table = new JTable(model);

        table.setRowHeight(34);

        table.setShowGrid(false);

        table.setIntercellSpacing(new Dimension(0,0));

        table.setFillsViewportHeight(true);

        table.setSelectionBackground(new Color(232,240,254));

        table.setSelectionForeground(Color.BLACK);

        table.setFont(new Font("Segoe UI", Font.PLAIN, 13));


        JTableHeader tableHeader = table.getTableHeader();

        tableHeader.setPreferredSize(new Dimension(0,38));

        tableHeader.setBackground(new Color(245,245,245));

        tableHeader.setFont(new Font("Segoe UI", Font.BOLD, 13));

        tableHeader.setReorderingAllowed(false);


        table.getColumnModel().getColumn(0).setPreferredWidth(90);

        table.getColumnModel().getColumn(1).setPreferredWidth(430);


        // Column 1 is declared String, which falls back to this Object renderer, while the Boolean
        // column keeps its checkbox renderer. Unselected rows alternate white on even indexes and
        // light gray on odd ones.
        table.setDefaultRenderer(Object.class,
                new DefaultTableCellRenderer(){

                    public Component getTableCellRendererComponent(
                            JTable t,
                            Object v,
                            boolean s,
                            boolean f,
                            int r,
                            int c){

                        JLabel lbl=(JLabel)super.getTableCellRendererComponent(t,v,s,f,r,c);

                        lbl.setFont(new Font("Segoe UI", Font.PLAIN, 13));

                        lbl.setBorder(BorderFactory.createEmptyBorder(0,10,0,10));

                        if(s){

                            lbl.setBackground(new Color(232,240,254));

                            lbl.setForeground(Color.BLACK);

                        }else{

                            lbl.setBackground(r%2==0?Color.WHITE:new Color(248,248,248));

                            lbl.setForeground(Color.BLACK);
                        }

                        return lbl;
                    }
                }
        );


        selectAll.setOpaque(false);
        headerLabel.setFont(new Font("Segoe UI", Font.BOLD, 13));

        headerPanel.removeAll();
        headerPanel.setOpaque(true);
        headerPanel.setBackground(new Color(245,245,245));

        headerPanel.add(selectAll);
        headerPanel.add(headerLabel);

        // A renderer only paints, so the header checkbox cannot receive clicks itself; the header
        // mouse listener below does the toggling.
        table.getColumnModel()
                .getColumn(0)
                .setHeaderRenderer((tbl,val,sel,foc,row,col)->headerPanel
                );

        tableHeader.addMouseListener(
                new MouseAdapter(){
                    public void mouseClicked(MouseEvent e){
                        // columnAtPoint returns a view index, and because reordering is disabled,
                        // view column 0 is the checkbox column.
                        if(table.columnAtPoint(e.getPoint())!=0){
                            return;
                        }
                        updatingHeader=true;
                        // The click inverts the header state. For example, with two of three rows
                        // checked the header is unchecked, so a click sets all three to true.
                        boolean checked=!selectAll.isSelected();
                        selectAll.setSelected(checked);

                        for(int i=0;i<model.getRowCount();i++){
                            model.setValueAt(checked,i,0);
                        }
                        updatingHeader=false;
                        tableHeader.repaint();
                    }
                }
        );


        // Recomputes the header after a single checkbox edit; an empty table leaves it unchecked.
        model.addTableModelListener(e->{
            if(updatingHeader) return;
            if(e.getColumn()!=0) return;

            boolean all=model.getRowCount()>0;

            for(int i=0;i<model.getRowCount();i++){
                if(!Boolean.TRUE.equals(model.getValueAt(i,0))){
                    all=false;
                    break;
                }
            }
            selectAll.setSelected(all);
            tableHeader.repaint();
        });

        JScrollPane scrollPane=new JScrollPane(table);

        scrollPane.setBorder(BorderFactory.createEmptyBorder());

        add(scrollPane,BorderLayout.CENTER);


        JPanel bottomPanel=new JPanel(new FlowLayout(FlowLayout.RIGHT,10,10));

        bottomPanel.setBackground(Color.WHITE);

        bottomPanel.setBorder(
                BorderFactory.createCompoundBorder(
                        BorderFactory.createMatteBorder(
                                1,0,0,0,
                                new Color(225,225,225)
                        ),
                        BorderFactory.createEmptyBorder(
                                5,10,5,10
                        )
                )
        );


        // Content area filling is turned off, so this fills a rounded rectangle in the background
        // color before the default painting draws the text. It draws on a copy of the Graphics so
        // the antialiasing hint does not leak.
        JButton btnCancel=new JButton("Cancel"){
            protected void paintComponent(Graphics g){
                Graphics2D g2=(Graphics2D)g.create();
                g2.setRenderingHint(
                        RenderingHints.KEY_ANTIALIASING,
                        RenderingHints.VALUE_ANTIALIAS_ON
                );
                g2.setColor(getBackground());
                g2.fillRoundRect(
                        0,
                        0,
                        getWidth(),
                        getHeight(),
                        12,
                        12
                );
                g2.dispose();
                super.paintComponent(g);
            }
        };
        btnCancel.setContentAreaFilled(false);
        btnCancel.setBorderPainted(false);
        btnCancel.setFocusPainted(false);
        btnCancel.setFont(new Font("Segoe UI", Font.BOLD, 13));
        btnCancel.setPreferredSize(new Dimension(110,36));
        btnCancel.setFocusPainted(false);
        btnCancel.setBackground(Color.WHITE);
        btnCancel.setForeground(new Color(70,70,70));

        // Same rounded painting as Cancel; setOpaque(false) keeps the square corners outside the
        // rounded fill from being painted.
        JButton btnApply=new JButton("Apply"){

            protected void paintComponent(Graphics g){

                Graphics2D g2=(Graphics2D)g.create();

                g2.setRenderingHint(
                        RenderingHints.KEY_ANTIALIASING,
                        RenderingHints.VALUE_ANTIALIAS_ON
                );

                g2.setColor(getBackground());

                g2.fillRoundRect(
                        0,
                        0,
                        getWidth(),
                        getHeight(),
                        12,
                        12
                );

                g2.dispose();

                super.paintComponent(g);
            }
        };
        btnApply.setContentAreaFilled(false);
        btnApply.setBorderPainted(false);
        btnApply.setFocusPainted(false);
        btnApply.setOpaque(false);
        btnApply.setBackground(new Color(25,118,210));
        btnApply.setForeground(Color.WHITE);
        bottomPanel.add(btnCancel);
        bottomPanel.add(btnApply);

        add(bottomPanel,BorderLayout.SOUTH);

        btnApply.addActionListener(e->{
            // Saving first captures checkbox changes made since the last filter, and the mapping
            // receives a copy, so later edits here do not change it.
            saveCurrentSelections();

            mapping.setSelectedUsers(new ArrayList<>(selectedUsers));

            if(applyCallback!=null){
                applyCallback.run();
            }
        });


        // Cancel discards the changes, because only Apply writes to the mapping.
        btnCancel.addActionListener(e->{

            if(popup!=null){
                popup.setVisible(false);
            }

            Window w=SwingUtilities.getWindowAncestor(this);
            if(w!=null){
                w.dispose();
            }
        });


        // Every insert or removal in the search text refilters immediately.
        search.getDocument().addDocumentListener(new DocumentListener(){

            public void insertUpdate(DocumentEvent e){
                filter();
            }

            public void removeUpdate(DocumentEvent e){
                filter();
            }

            public void changedUpdate(DocumentEvent e){
                filter();
            }
        });
    }


    /**
     * Checked visible rows add their email at most once, and unchecked ones remove it. Users
     * hidden by the filter keep their earlier state.
     */
    private void saveCurrentSelections(){

        for(int i=0;i<displayedUsers.size();i++){
            String email=displayedUsers.get(i).getPrimaryEmail();
            if(Boolean.TRUE.equals(model.getValueAt(i,0))){
                if(!selectedUsers.contains(email)){
                    selectedUsers.add(email);
                }
            }else{
                selectedUsers.remove(email);
            }
        }
    }

    private void filter(){

        // Saving before the reload is required, otherwise checks made in the current view would be
        // lost when the rows are rebuilt.
        saveCurrentSelections();

        // Matching is a case-insensitive substring test; typing "AN" keeps every email containing
        // "an" anywhere, and blank text restores the full list.
        String text=search.getText().trim().toLowerCase();

        if(text.isEmpty()){
            loadTable(masterUsers);
            return;
        }

        List<User> filtered=new ArrayList<>();

        for(User u:masterUsers){

            if(u.getPrimaryEmail()
                    .toLowerCase()
                    .contains(text)){

                filtered.add(u);
            }
        }

        loadTable(filtered);
    }

}
