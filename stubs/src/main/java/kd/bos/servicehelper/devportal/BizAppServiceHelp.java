/* Stand-in for the developer portal's app service: a form's app is its bos_formmeta row's bizappid. */
package kd.bos.servicehelper.devportal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;

public class BizAppServiceHelp {
    private BizAppServiceHelp() {
    }

    public static DynamicObject getBizAppByFormID(String formId) {
        DynamicObject form = DataStore.load("bos_formmeta", formId);
        return form == null ? null : form.getDynamicObject("bizappid");
    }
}
