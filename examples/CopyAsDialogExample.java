import beldetia.marvin.modules.datatransfer.CopyAsDialog;

import java.awt.Frame;

/**
 * Opens the Copy As dialog with CML preselected, then prints the chosen
 * format and whether the dialog was canceled.
 *
 */
public class CopyAsDialogExample {

    public static void main(String[] args) {
        CopyAsDialog dialog = new CopyAsDialog((Frame) null, "CML");
        dialog.callback("open", null);
        System.out.println("format: " + dialog.callback("getFormat", null));
        System.out.println("canceled: " + dialog.callback("canceled", null));
        dialog.dispose();
    }
}
