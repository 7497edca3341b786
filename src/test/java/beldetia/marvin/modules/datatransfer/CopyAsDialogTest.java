/*
 * Drives a real CopyAsDialog through its callback commands: it opens the modal dialog on a
 * separate thread, finds the list and the buttons by walking the component tree, and checks the
 * rows against ClipboardHandler's registry, that the separator row cannot stay selected, that OK
 * records the chosen format and that Cancel keeps the initial one.
 */
package beldetia.marvin.modules.datatransfer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.util.Arrays;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

public class CopyAsDialogTest {

    private CopyAsDialog dialog;
    private Thread opener;
    private JList list;

    /** Opens the dialog on a thread of its own, as "open" returns when it is closed. */
    private void open(String initialFormat) throws Exception {
        // The dialog is created on the event dispatch thread, like the clicks below.
        SwingUtilities.invokeAndWait(() -> dialog = new CopyAsDialog((Frame) null, initialFormat));
        opener = new Thread(() -> dialog.callback("open", null));
        opener.start();
        // Polls up to 500 times at 20 ms each, about ten seconds, for the modal dialog to show.
        for (int i = 0; i < 500 && !dialog.isShowing(); i++) {
            Thread.sleep(20);
        }
        assertTrue(dialog.isShowing());
        list = find(dialog.getContentPane(), JList.class, null);
    }

    /** Presses the button of the given text and waits until the dialog is closed. */
    private void press(String text) throws Exception {
        SwingUtilities.invokeAndWait(() -> find(dialog.getContentPane(), JButton.class, text).doClick());
        // A closing button ends the modal wait, so the opener thread returns from open and can be
        // joined.
        opener.join(10000);
        assertFalse(opener.isAlive());
        assertFalse(dialog.isShowing());
        dialog.dispose();
    }

    /**
     * Depth-first search that returns the first match; a non-null text is read through a JButton
     * cast, so it fits only with type JButton.
     */
    private static <T extends Component> T find(Container parent, Class<T> type, String text) {
        for (Component child : parent.getComponents()) {
            if (type.isInstance(child) && (text == null || text.equals(((JButton) child).getText()))) {
                return type.cast(child);
            }
            if (child instanceof Container) {
                T found = find((Container) child, type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static List<Object> rows(JList list) {
        Object[] rows = new Object[list.getModel().getSize()];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = list.getModel().getElementAt(i);
        }
        return Arrays.asList(rows);
    }

    @Test
    public void okRecordsTheChosenFormatAndSeparatorIsRefused() throws Exception {
        open("CML");
        assertEquals("Copy As", dialog.getTitle());
        List<Object> rows = rows(list);
        assertEquals(ClipboardHandler.getCopyAsTransferableNames(), rows);
        assertEquals(Arrays.asList("MRV", "CML"), rows.subList(0, 2));
        assertTrue(rows.get(2).toString().contains("---"));
        assertEquals("SMILES", rows.get(3));
        assertEquals("CML", list.getSelectedValue());

        // Selecting the separator while the value is adjusting is expected to be refused and to
        // leave CML, at index 1, selected.
        SwingUtilities.invokeAndWait(() -> {
            list.setValueIsAdjusting(true);
            list.setSelectedIndex(2);
            list.setValueIsAdjusting(false);
        });
        assertEquals(1, list.getSelectedIndex());

        // a move by key onto the separator goes on past it
        SwingUtilities.invokeAndWait(() -> list.setSelectedIndex(2));
        assertEquals(3, list.getSelectedIndex());
        press("OK");
        // Both answers are strings; canceled gives "false" after OK.
        assertEquals("SMILES", dialog.callback("getFormat", null));
        assertEquals("false", dialog.callback("canceled", null));
    }

    @Test
    public void cancelLeavesTheFormatAsItWas() throws Exception {
        open("MRV");
        // CML is selected before Cancel, yet the format stays the initial MRV and canceled gives
        // "true".
        SwingUtilities.invokeAndWait(() -> list.setSelectedIndex(1));
        press("Cancel");
        assertEquals("MRV", dialog.callback("getFormat", null));
        assertEquals("true", dialog.callback("canceled", null));
    }
}
