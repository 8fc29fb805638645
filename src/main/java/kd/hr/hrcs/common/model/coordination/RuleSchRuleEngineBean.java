/* What a coordination rule schedule sends to the rule service for one policy. */
package kd.hr.hrcs.common.model.coordination;

import java.util.List;
import java.util.Map;

/**
 * A mutable holder with no checks. It is filled either through the no-arg constructor and the
 * setters, or all at once through the six-argument constructor.
 */
public class RuleSchRuleEngineBean {
    /**
     * Each condition is one map from String to Object. The bean keeps the list it is handed, not a
     * copy.
     */
    private List<Map<String, Object>> conditionList;
    private String tableHead;
    private String tableBody;
    private String policyName;
    private String defaultResults;
    private String policyType;

    /**
     * Every field stays null until a setter assigns it.
     */
    public RuleSchRuleEngineBean() {
    }

    /**
     * Five of the six parameters are Strings taken by position: tableHead, tableBody, policyName,
     * defaultResults, policyType. Two of them passed in the wrong order still compile.
     */
    public RuleSchRuleEngineBean(List<Map<String, Object>> conditionList, String tableHead, String tableBody,
            String policyName, String defaultResults, String policyType) {
        this.conditionList = conditionList;
        this.tableHead = tableHead;
        this.tableBody = tableBody;
        this.policyName = policyName;
        this.defaultResults = defaultResults;
        this.policyType = policyType;
    }

    public List<Map<String, Object>> getConditionList() {
        return conditionList;
    }

    public void setConditionList(List<Map<String, Object>> conditionList) {
        this.conditionList = conditionList;
    }

    public String getTableHead() {
        return tableHead;
    }

    public void setTableHead(String tableHead) {
        this.tableHead = tableHead;
    }

    public String getTableBody() {
        return tableBody;
    }

    public void setTableBody(String tableBody) {
        this.tableBody = tableBody;
    }

    public String getPolicyName() {
        return policyName;
    }

    public void setPolicyName(String policyName) {
        this.policyName = policyName;
    }

    public String getDefaultResults() {
        return defaultResults;
    }

    public void setDefaultResults(String defaultResults) {
        this.defaultResults = defaultResults;
    }

    public String getPolicyType() {
        return policyType;
    }

    public void setPolicyType(String policyType) {
        this.policyType = policyType;
    }
}
