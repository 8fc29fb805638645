/* Stand-in for the host platform's language service: the enabled languages are the rows of inte_enabledlang. */
package kd.bos.servicehelper.inte;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.inte.api.EnabledLang;
import kd.bos.orm.DataStore;

public class InteServiceHelper {
    private InteServiceHelper() {
    }

    public static List<EnabledLang> getEnabledLang() {
        return DataStore.rows("inte_enabledlang").stream()
                .map(row -> new EnabledLang(row.getString("number"), row.getString("name"))).collect(Collectors.toList());
    }
}
