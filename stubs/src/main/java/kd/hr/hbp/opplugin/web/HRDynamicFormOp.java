/* Stand-in for the HR base platform's operation plug-in base of dynamic forms. */
package kd.hr.hbp.opplugin.web;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;

public abstract class HRDynamicFormOp extends AbstractOperationServicePlugIn {
}
