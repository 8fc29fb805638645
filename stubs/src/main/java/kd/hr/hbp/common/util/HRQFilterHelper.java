/* Stand-in for the HR base platform's query filter builders. */
package kd.hr.hbp.common.util;

import kd.bos.orm.query.QFilter;

public class HRQFilterHelper {
    private HRQFilterHelper() {
    }

    public static QFilter buildEql(String property, Object value) {
        return new QFilter(property, "=", value);
    }

    public static QFilter buildIn(String property, Object[] values) {
        return new QFilter(property, "in", values);
    }
}
