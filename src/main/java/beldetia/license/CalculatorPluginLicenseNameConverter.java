/*
 * Maps fully qualified calculator plugin class names to license group names using a static lookup
 * table filled once when the class loads, where several class names can share one group.
 * getLicenseName reads that table, and main prints the result for the first command-line argument.
 */
package beldetia.license;

import java.util.HashMap;

/**
 * The {@code CalculatorPluginLicenseNameConverter} class 
 * converts the calculator plugin classnames to plugin groups.
 */
public class CalculatorPluginLicenseNameConverter {

    /**
     * Raw map from exact class-name strings to group-name strings; only the static block writes
     * it, so later access is read-only.
     */
    private static HashMap licenseNames = new HashMap();
    
    static {
        // A repeated key in a later put would replace this entry, so each class name resolves to
        // exactly one group.
        licenseNames.put("beldetia.marvin.calculations.IUPACNamingPlugin", "IUPAC Naming Plugin");
        
        // Plugins in one group store an identical value string; adding a plugin to an existing
        // group needs only another put with that same string.
        licenseNames.put("beldetia.marvin.calculations.pKaPlugin", "Protonation Plugin Group");
        licenseNames.put("beldetia.marvin.calculations.MajorMicrospeciesPlugin", "Protonation Plugin Group");
        licenseNames.put("beldetia.marvin.calculations.IsoelectricPointPlugin", "Protonation Plugin Group");
        
        licenseNames.put("beldetia.marvin.calculations.logPPlugin", "Partitioning Plugin Group");
        licenseNames.put("beldetia.marvin.calculations.logDPlugin", "Partitioning Plugin Group");
        
        licenseNames.put("beldetia.marvin.calculations.ChargePlugin", "Charge Plugin Group");
        licenseNames.put("beldetia.marvin.calculations.IonChargePlugin", "Charge Plugin Group");
        licenseNames.put("beldetia.marvin.calculations.PolarizabilityPlugin", "Charge Plugin Group");
        licenseNames.put("beldetia.marvin.calculations.OrbitalElectronegativityPlugin", "Charge Plugin Group");
        
        licenseNames.put("beldetia.marvin.calculations.TautomerizationPlugin", "Isomers Plugin Group");
        licenseNames.put("beldetia.marvin.calculations.StereoisomerPlugin", "Isomers Plugin Group");
        
        licenseNames.put("beldetia.marvin.calculations.ConformerPlugin", "Conformation Plugin Group");
        licenseNames.put("beldetia.marvin.calculations.MolecularDynamicsPlugin", "Conformation Plugin Group");
        
        // Not every value ends in "Plugin Group"; callers receive exactly the stored string.
        licenseNames.put("beldetia.marvin.calculations.AlignmentPlugin", "3D Alignment");
        
        licenseNames.put("beldetia.marvin.calculations.TopologyAnalyserPlugin", "Geometry Plugin Group");
        licenseNames.put("beldetia.marvin.calculations.GeometryPlugin", "Geometry Plugin Group");
        licenseNames.put("beldetia.marvin.calculations.MSAPlugin", "Geometry Plugin Group");
        
        licenseNames.put("beldetia.marvin.calculations.MarkushEnumerationPlugin", "Markush Enumeration Plugin");
        licenseNames.put("beldetia.marvin.calculations.HBDAPlugin", "HBDA Plugin");
        
        licenseNames.put("beldetia.marvin.calculations.HuckelAnalysisPlugin", "Huckel Analysis Plugin");
        
        licenseNames.put("beldetia.marvin.calculations.RefractivityPlugin", "Refractivity Plugin");
        
        licenseNames.put("beldetia.marvin.calculations.StructuralFrameworksPlugin", "Structural Frameworks Plugin");
        
        licenseNames.put("beldetia.marvin.calculations.SolubilityPlugin", "Solubility Plugin");
        
        licenseNames.put("beldetia.marvin.calculations.PredictorPlugin", "Predictor Plugin");
    }

    /**
     * Returns the license name with corresponds to the given classname.
     * If the given classname is unknown, then the "-" is returned.
     * @param classname calculator plugin full classname
     * @return license name
     */
    public static String getLicenseName(String classname) {
        // Matching is exact and case-sensitive, and the cast is needed because the raw map returns
        // Object. For example, "beldetia.marvin.calculations.logDPlugin" gives "Partitioning
        // Plugin Group", while "logDPlugin" alone or null misses and gives "-".
        return licenseNames.get(classname) != null ? (String) licenseNames.get(classname) : "-";
    }

    /**
     * The main method.
     * The standard output is the license name.
     * @param args calculator plugin full classname
     */
    public static void main(String args[]) {
        // Only args[0] is used; with no arguments an ArrayIndexOutOfBoundsException is thrown
        // before anything is printed.
        System.out.println(getLicenseName(args[0]));
    }
}
