/*
 * Constants of the function configuration (hrcs_function).
 */
package kd.hr.hrcs.common.constants.function;

public interface FunctionConstants {
    /** The function's text fields checked for XSS. */
    String[] XSS_CHECK_FIELDS = {"number", "name", "define", "description"};
    /** The text fields of the function's parameters (entry params) checked for XSS. */
    String[] XSS_CHECK_ENTITY_FIELDS = {"paramname", "paramdesc"};
}
