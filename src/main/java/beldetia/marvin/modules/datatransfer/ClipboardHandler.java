package beldetia.marvin.modules.datatransfer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Handles the clipboard transfers; here only the registry of the formats
 * that a structure can be copied as.
 *
 */
public class ClipboardHandler {

    /** Row listed for a separator entry of the registry. */
    private static final String SEPARATOR_NAME = "----------";

    /**
     * The registered copy-as formats in registration order;
     * {@link CopyAsDialog#COPYASDIALOGSEPARATORCLASS} stands for a separator.
     */
    private static final List<String> COPY_AS_FORMATS = Arrays.asList(
            "MRV", "CML", CopyAsDialog.COPYASDIALOGSEPARATORCLASS, "SMILES");

    /**
     * Returns the names of the registered copy-as formats in registration
     * order; a separator is listed as a row of dashes.
     */
    public static List<String> getCopyAsTransferableNames() {
        List<String> names = new ArrayList<String>();
        for (String format : COPY_AS_FORMATS) {
            names.add(CopyAsDialog.COPYASDIALOGSEPARATORCLASS.equals(format) ? SEPARATOR_NAME : format);
        }
        return names;
    }
}
