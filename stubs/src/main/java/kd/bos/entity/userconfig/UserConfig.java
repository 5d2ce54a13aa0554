// Stand-in for the platform's UserConfig (kd.bos.entity.userconfig): one saved user setting of a form.
package kd.bos.entity.userconfig;

public class UserConfig {
    private String setting;

    public String getSetting() {
        return setting;
    }

    public void setSetting(String setting) {
        this.setting = setting;
    }
}
