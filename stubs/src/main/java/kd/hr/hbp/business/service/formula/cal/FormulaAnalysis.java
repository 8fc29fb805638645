/* Stand-in for the formula engine's analysis: the imports every formula's code gets. */
package kd.hr.hbp.business.service.formula.cal;

import java.util.Arrays;
import java.util.List;

public class FormulaAnalysis {
    private FormulaAnalysis() {
    }

    public static List<String> getFormulaImportPackage() {
        return Arrays.asList("java.util.*", "java.math.BigDecimal", "java.math.RoundingMode");
    }
}
