/* Stand-in for the host platform's code rule of an entity: a prefix before a running number. */
package kd.bos.coderule.api;

public class CodeRuleInfo {
    private final String entity;
    private final String prefix;

    public CodeRuleInfo(String entity, String prefix) {
        this.entity = entity;
        this.prefix = prefix;
    }

    public String getEntity() {
        return entity;
    }

    public String getPrefix() {
        return prefix;
    }
}
