package beldetia.marvin.modules.datatransfer;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.uif.util.swing.AbstractDialog;
import beldetia.marvin.util.CallbackIface;

import com.jgoodies.forms.factories.ButtonBarFactory;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class CopyAsDialog extends AbstractDialog implements CallbackIface {
    private static final long serialVersionUID = -4564761584830399025L;
    public static final String COPYASDIALOGSEPARATORCLASS = "nonexistent.SEPARATOR";

    private static final String TITLE_KEY = "copyasdialog.title";
    private static final String LISTLABEL_KEY = "copyasdialog.listlabel";

    private ResourceBundle resourceBundle;

    /** Names of the registered TransferableWrappers which support
     * copying to clipboard.
     */
    private List<String> copyAsNames;

    /** Selected format. As a String, as received in the constructor. */
    private String selectedFormat;

    /** Displays the possible copy-as formats. */
    private JList list;

    /** Index of the last selected list element. */
    private int lastSelectedIndex = 0;

    ////////////////// CONSTRUCTORS ///////////////////////

    /**
     * Creates a new dialog
     * @param parent the parent dialog window
     * @param initialSelection a String indicating the initially actual format
     */
    public CopyAsDialog(Dialog parent, String initialSelection) {
        super(parent);
        initialize(initialSelection);
    }

    /**
     * Creates a new dialog
     * @param parent the parent frame window
     * @param initialSelection a String indicating the initial format
     */
    public CopyAsDialog(Frame parent, String initialSelection) {
        super(parent);
        initialize(initialSelection);
    }

    //////////////// PRIVATE METHODS ///////////////////////

    private void initialize(String initialSelection) {
        resourceBundle = MolPanel.getResourceBundle(CopyAsDialog.class.getName());
        setTitle(resourceBundle.getString(TITLE_KEY));

        copyAsNames = ClipboardHandler.getCopyAsTransferableNames();
        selectedFormat = initialSelection;
    }

    /**
     * Creates the list.
     */
    private void buildList() {
        list = new JList(new Vector(copyAsNames));
        list.setAlignmentX(LEFT_ALIGNMENT);
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        //Selects on the basis of the default format.
        if (selectedFormat != null && !"".equals(selectedFormat))
            list.setSelectedValue(selectedFormat, true);

        // If default format not found or empty, select 1st row
        if (list.getSelectedIndex() == -1 && list.getModel().getSize() > 0) {
            list.setSelectedIndex(0);
        }

        lastSelectedIndex = list.getSelectedIndex();
    }

    private void addSelectionListener() {
        SelectionHandler selectionHandler = new SelectionHandler();
        list.addListSelectionListener(selectionHandler);
    }

    /**
     * Ensures that the selected element is visible within the List.
     */
    private void ensureSelectionVisible() {
        if (list.getSelectedIndex() != -1) {
            list.ensureIndexIsVisible(list.getSelectedIndex());
        }
    }

    ////////////////////// OVERRIDDEN AbstractDialog METHODS ///////////////////////

    /**
     * {@inheritDoc}
     */
    @Override
    protected JComponent buildButtonBar() {
        JButton ok = new JButton(getOKAction());
        JButton cancel = new JButton(getCancelAction());
        getRootPane().setDefaultButton(ok);

        return ButtonBarFactory.buildRightAlignedBar(ok, cancel);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected JComponent buildContentPanel() {
        buildList();
        addSelectionListener();

        JPanel pan = new JPanel();
        pan.setLayout(new GridBagLayout());

        GridBagConstraints con = new GridBagConstraints();
        con.fill = GridBagConstraints.NONE;
        con.gridx = 0;
        con.gridy = 0;
        con.anchor = GridBagConstraints.LINE_START;
        con.insets = new Insets(0, 0, 0, 0);
        JLabel label = new JLabel(resourceBundle.getString(LISTLABEL_KEY));
        pan.add(label, con);

        con.gridy = 1;
        con.insets = new Insets(10, 0, 0, 0);
        con.fill = GridBagConstraints.BOTH;
        JScrollPane scroll = new JScrollPane(list);
        pan.add(scroll, con);
        ensureSelectionVisible();

        return pan;
    }

    /**
     * When "OK" button has been pressed the selection is registered.
     */
    @Override
    public void apply() {
        selectedFormat = getSelectedFormat();
    }

    /**
     * Returns the currently selected format, or null if nothing is selected.
     */
    public String getSelectedFormat() {
        if(list.getSelectedIndex() != -1) {
            return (String)list.getSelectedValue();
        }
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object callback(String command, Object arg) {
        if (command.equals("open")) {
            open();
            return null;
        } else if (command.equals("getFormat")) {
            return selectedFormat;
        } else if (command.equals("canceled")) {
            return Boolean.toString(canceled());
        }

        return null;
    }

    /**
     * Handles the selection action from the list and the combo box.
     */
    private class SelectionHandler implements ItemListener, ListSelectionListener {
        @Override
        public void valueChanged(ListSelectionEvent evt) {
            if (evt.getValueIsAdjusting()) {
                // the user is changing the value.
                if (list.getSelectedIndex() != -1 && list.getModel().getElementAt(list.getSelectedIndex()).toString().contains("---")) {
                    // If separator rows are selected, the selection doesn't change.
                    list.setSelectedIndex(lastSelectedIndex);
                }
            } else if (list.getSelectedIndex() != -1 && list.getModel().getElementAt(list.getSelectedIndex()).toString().contains("---")) {
                // A key press that moved onto a separator row goes on past it.
                int next = list.getSelectedIndex() + (list.getSelectedIndex() > lastSelectedIndex ? 1 : -1);
                list.setSelectedIndex(next >= 0 && next < list.getModel().getSize() ? next : lastSelectedIndex);
            } else {
                lastSelectedIndex = list.getSelectedIndex();
                ensureSelectionVisible();
            }
        }

        @Override
        public void itemStateChanged(ItemEvent e) {
            // the selected combo item changed
            ensureSelectionVisible();
        }
    }
}
