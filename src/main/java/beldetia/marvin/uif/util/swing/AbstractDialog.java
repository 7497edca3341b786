package beldetia.marvin.uif.util.swing;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.WindowConstants;

/**
 * A modal dialog with a content panel above a button bar, closed by its
 * OK or Cancel action.
 *
 */
public abstract class AbstractDialog extends JDialog {
    private static final long serialVersionUID = 2893361457316042214L;

    /** True if the last opening of the dialog ended by cancel. */
    private boolean canceled = false;

    /** True once the content panel and the button bar are built. */
    private boolean built = false;

    private Action okAction;
    private Action cancelAction;

    /**
     * Creates a new modal dialog
     * @param owner the parent dialog window
     */
    public AbstractDialog(Dialog owner) {
        super(owner, true);
        initialize();
    }

    /**
     * Creates a new modal dialog
     * @param owner the parent frame window
     */
    public AbstractDialog(Frame owner) {
        super(owner, true);
        initialize();
    }

    private void initialize() {
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                close(true);
            }
        });
    }

    /**
     * Builds the panel shown above the button bar.
     */
    protected abstract JComponent buildContentPanel();

    /**
     * Builds the bar of the buttons.
     */
    protected abstract JComponent buildButtonBar();

    /**
     * Takes over the values set in the dialog; called by the OK action.
     */
    public abstract void apply();

    /**
     * Returns the action that applies the values and closes the dialog.
     */
    public Action getOKAction() {
        if (okAction == null) {
            okAction = new AbstractAction("OK") {
                private static final long serialVersionUID = 1L;

                @Override
                public void actionPerformed(ActionEvent e) {
                    apply();
                    close(false);
                }
            };
        }
        return okAction;
    }

    /**
     * Returns the action that closes the dialog as canceled.
     */
    public Action getCancelAction() {
        if (cancelAction == null) {
            cancelAction = new AbstractAction("Cancel") {
                private static final long serialVersionUID = 1L;

                @Override
                public void actionPerformed(ActionEvent e) {
                    close(true);
                }
            };
        }
        return cancelAction;
    }

    /**
     * Shows the dialog over its owner and waits until it is closed.
     * The content is built at the first opening.
     */
    public void open() {
        if (!built) {
            JPanel pan = new JPanel(new BorderLayout(0, 10));
            pan.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
            pan.add(buildContentPanel(), BorderLayout.CENTER);
            pan.add(buildButtonBar(), BorderLayout.SOUTH);
            setContentPane(pan);
            built = true;
        }
        canceled = false;
        pack();
        setLocationRelativeTo(getOwner());
        setVisible(true);
    }

    /**
     * Returns true if the last opening of the dialog ended by cancel.
     */
    public boolean canceled() {
        return canceled;
    }

    private void close(boolean cancel) {
        canceled = cancel;
        setVisible(false);
    }
}
