/* Stand-in for the host platform's validator message: its level, the row's index and the text. */
package kd.bos.entity.validate;

public class ValidationErrorInfo {
    private final String level;
    private final int dataEntityIndex;
    private final String message;

    public ValidationErrorInfo(String level, int dataEntityIndex, String message) {
        this.level = level;
        this.dataEntityIndex = dataEntityIndex;
        this.message = message;
    }

    /** Error, FatalError or Warning. */
    public String getLevel() {
        return level;
    }

    public int getDataEntityIndex() {
        return dataEntityIndex;
    }

    public String getMessage() {
        return message;
    }
}
