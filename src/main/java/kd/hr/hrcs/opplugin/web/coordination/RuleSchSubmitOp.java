/*
 * Registers RuleSchSubmitValidator on the submit operation, so the validator checks every schedule
 * being submitted before the operation proceeds.
 */
package kd.hr.hrcs.opplugin.web.coordination;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.hr.hrcs.common.constants.coordination.RuleSchConstants;
import kd.hr.hrcs.opplugin.validator.coordination.RuleSchSubmitValidator;

/**
 * 功能：协同更改规则-提交
 *
 */
public final class RuleSchSubmitOp extends HRDataBaseOp implements RuleSchConstants {

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		super.onAddValidators(e);
		// 协同更改规则-提交-校验器
		e.addValidator(new RuleSchSubmitValidator());
	}

}
