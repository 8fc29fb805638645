/* The change log of one entity's property control: its rows before and after a save, and the log type. */
package kd.hr.hrcs.common.constants.perm.log;

import java.util.List;

/**
 * Only entity is fixed. Both row lists stay null and logType stays 0 until their setters run.
 */
public class EntityCtrlModel {
    private final String entity;
    private List<EntityCtrlEntryRowModel> beforeEntryRows;
    private List<EntityCtrlEntryRowModel> afterEntryRows;
    private long logType;

    public EntityCtrlModel(String entity) {
        this.entity = entity;
    }

    public String getEntity() {
        return entity;
    }

    public List<EntityCtrlEntryRowModel> getBeforeEntryRows() {
        return beforeEntryRows;
    }

    /**
     * The setter keeps the caller's list itself, not a copy, so later changes to that list show
     * through getBeforeEntryRows.
     */
    public void setBeforeEntryRows(List<EntityCtrlEntryRowModel> beforeEntryRows) {
        this.beforeEntryRows = beforeEntryRows;
    }

    public List<EntityCtrlEntryRowModel> getAfterEntryRows() {
        return afterEntryRows;
    }

    /**
     * The after rows are kept the same way as the before rows: the caller's list itself, and null
     * until this setter is called.
     */
    public void setAfterEntryRows(List<EntityCtrlEntryRowModel> afterEntryRows) {
        this.afterEntryRows = afterEntryRows;
    }

    public long getLogType() {
        return logType;
    }

    public void setLogType(long logType) {
        this.logType = logType;
    }
}
