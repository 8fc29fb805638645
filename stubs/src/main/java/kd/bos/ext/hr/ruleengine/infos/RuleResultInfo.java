/* Stand-in for the rule-engine extension's rule result: the list of results a rule gives. */
package kd.bos.ext.hr.ruleengine.infos;

import java.util.List;

public class RuleResultInfo {
    private List<ResultInfo> resultList;

    public List<ResultInfo> getResultList() {
        return resultList;
    }

    public void setResultList(List<ResultInfo> resultList) {
        this.resultList = resultList;
    }
}
