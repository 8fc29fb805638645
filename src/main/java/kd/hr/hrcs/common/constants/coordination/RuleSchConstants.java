/* Constants of the coordination plug-ins that implement it; the plug-ins here name their keys directly. */
package kd.hr.hrcs.common.constants.coordination;

public interface RuleSchConstants {
}
