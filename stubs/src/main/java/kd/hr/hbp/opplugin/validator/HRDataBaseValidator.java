/* Stand-in for the HR base platform's validator base. */
package kd.hr.hbp.opplugin.validator;

import kd.bos.entity.validate.AbstractValidator;

public abstract class HRDataBaseValidator extends AbstractValidator {
    @Override
    public void validate() {
    }
}
