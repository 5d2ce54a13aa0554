// Stand-in for the platform's ImportStartData (kd.bos.form.plugin): the import types an import start dialog offers.
package kd.bos.form.plugin;

public class ImportStartData {

    public enum ImportStartTypeEnum {
        /** 新增 */
        NEW("new"),
        /** 覆盖并新增 */
        OVERRIDENEW("overridenew");

        private final String type;

        ImportStartTypeEnum(String type) {
            this.type = type;
        }

        public String getType() {
            return type;
        }
    }
}
