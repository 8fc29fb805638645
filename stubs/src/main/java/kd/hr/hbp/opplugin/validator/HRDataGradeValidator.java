/* Stand-in for the HR base platform's graded-data validator base. */
package kd.hr.hbp.opplugin.validator;

public abstract class HRDataGradeValidator extends HRDataBaseValidator {
}
