/* Stand-in for the developer portal's cloud service: an app's cloud is its bos_devportal_bizapp row's bizcloud. */
package kd.bos.servicehelper.devportal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;

public class BizCloudServiceHelp {
    private BizCloudServiceHelp() {
    }

    public static DynamicObject getBizCloudByAppID(String appId) {
        DynamicObject app = DataStore.load("bos_devportal_bizapp", appId);
        return app == null ? null : app.getDynamicObject("bizcloud");
    }
}
