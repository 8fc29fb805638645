/* Stand-in for the formula engine's template class, which compiled formulas and functions extend. */
package kd.hr.hbp.business.service.formula.cal.template;

public class FormulaParse {
}
