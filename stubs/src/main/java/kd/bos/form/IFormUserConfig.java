// Stand-in for the platform's IFormUserConfig (kd.bos.form): the view service that loads the user's saved settings.
package kd.bos.form;

import kd.bos.entity.userconfig.UserConfig;

public interface IFormUserConfig {
    UserConfig loadUserConfig(String key);
}
