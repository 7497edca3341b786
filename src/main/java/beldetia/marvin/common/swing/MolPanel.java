package beldetia.marvin.common.swing;

import java.util.ResourceBundle;

/**
 * Molecule panel; here only its access to the resource bundles of the
 * GUI classes.
 *
 */
public class MolPanel {

    /**
     * Returns the resource bundle of a class: the properties file named after
     * the class, beside it.
     * @param className the full name of the class
     * @return the resource bundle
     * @throws java.util.MissingResourceException if there is no such bundle
     */
    public static ResourceBundle getResourceBundle(String className) {
        return ResourceBundle.getBundle(className);
    }
}
