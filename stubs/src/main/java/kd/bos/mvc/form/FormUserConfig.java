// Stand-in for the platform's FormUserConfig (kd.bos.mvc.form): the current user's saved settings, read from UserConfigServiceHelper.
package kd.bos.mvc.form;

import kd.bos.context.RequestContext;
import kd.bos.entity.userconfig.UserConfig;
import kd.bos.form.IFormUserConfig;
import kd.bos.servicehelper.user.UserConfigServiceHelper;

public class FormUserConfig implements IFormUserConfig {

    @Override
    public UserConfig loadUserConfig(String key) {
        UserConfig config = new UserConfig();
        config.setSetting(UserConfigServiceHelper.getSetting(RequestContext.get().getCurrUserId(), key));
        return config;
    }
}
