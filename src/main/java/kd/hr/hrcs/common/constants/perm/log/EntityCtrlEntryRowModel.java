/* One property-control row of an entity, for the change log; rows are equal by value. */
package kd.hr.hrcs.common.constants.perm.log;

import java.util.Objects;

/**
 * All four fields are final and set only by the constructor, so a row cannot change after it is
 * built. equals and hashCode both use all four fields, including must, so two rows can serve as
 * one set or map key only when every field matches.
 */
public class EntityCtrlEntryRowModel {
    private final String propKey;
    private final String dimensionName;
    private final String authRange;
    private final boolean must;

    public EntityCtrlEntryRowModel(String propKey, String dimensionName, String authRange, boolean isMust) {
        this.propKey = propKey;
        this.dimensionName = dimensionName;
        this.authRange = authRange;
        this.must = isMust;
    }

    public String getPropKey() {
        return propKey;
    }

    public String getDimensionName() {
        return dimensionName;
    }

    public String getAuthRange() {
        return authRange;
    }

    public boolean isMust() {
        return must;
    }

    @Override
    public boolean equals(Object o) {
        // instanceof is false for null, so equals(null) returns false. It also accepts an instance
        // of a subclass of this class.
        if (!(o instanceof EntityCtrlEntryRowModel)) {
            return false;
        }
        EntityCtrlEntryRowModel other = (EntityCtrlEntryRowModel) o;
        // Objects.equals counts two null fields as equal, so rows whose dimension name or range is
        // null still compare by value.
        return must == other.must && Objects.equals(propKey, other.propKey) && Objects.equals(dimensionName, other.dimensionName)
                && Objects.equals(authRange, other.authRange);
    }

    @Override
    public int hashCode() {
        // This hashes the same four fields that equals compares, so equal rows get equal hashes. A
        // null field hashes as 0.
        return Objects.hash(propKey, dimensionName, authRange, must);
    }
}
