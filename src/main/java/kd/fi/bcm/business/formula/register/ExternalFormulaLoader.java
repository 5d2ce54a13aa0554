/*
 * Reads the extension-package registry from a classpath JSON resource into one config per package,
 * each holding the package number and its list of formula maps. The loader is an eagerly created
 * singleton with no state: every call reads and parses the resource again. FormulaConfig and
 * FormulaRegister call it when they rebuild their data, so both see the resource as it is at that
 * moment.
 */
package kd.fi.bcm.business.formula.register;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.apache.commons.io.IOUtils;

/**
 * 外部扩展公式的加载：资源 bcmformula/external_formulas.json 中登记的扩展包，每个包带若干公式
 */
public class ExternalFormulaLoader {

    private static final String CONFIG = "bcmformula/external_formulas.json";
    private static final ExternalFormulaLoader INSTANCE = new ExternalFormulaLoader();

    private ExternalFormulaLoader() {
    }

    public static ExternalFormulaLoader getInstance() {
        return INSTANCE;
    }

    /**
     * 没有扩展配置时为空列表
     */
    public List<ExternalFormulaConfig> loadExternalFormulaConfig() {
        // The resource is found through this class's class loader and is closed by
        // try-with-resources. A missing resource gives an empty list, not an error.
        try (InputStream in = ExternalFormulaLoader.class.getClassLoader().getResourceAsStream(CONFIG)) {
            if (in == null) {
                return Collections.emptyList();
            }
            // The whole resource is read as UTF-8 and must be a JSON array at top level. The
            // number and formulas entries are read from each element.
            JSONArray array = JSON.parseArray(IOUtils.toString(in, StandardCharsets.UTF_8));
            List<ExternalFormulaConfig> result = new ArrayList<>(array.size());
            for (int i = 0; i < array.size(); i++) {
                JSONObject cfg = array.getJSONObject(i);
                List<Map> formulas = new ArrayList<>(8);
                JSONArray fs = cfg.getJSONArray("formulas");
                // A package without a formulas array still gets a config, with an empty list.
                if (fs != null) {
                    for (int j = 0; j < fs.size(); j++) {
                        formulas.add(fs.getJSONObject(j));
                    }
                }
                result.add(new ExternalFormulaConfig(cfg.getString("number"), formulas));
            }
            return result;
        } catch (IOException e) {
            // Read failures are rethrown unchecked, with the resource path as the message.
            throw new IllegalStateException(CONFIG, e);
        }
    }

    /**
     * 一个扩展包的公式配置
     */
    public static class ExternalFormulaConfig {
        private final String number;
        private final List<Map> formulas;

        public ExternalFormulaConfig(String number, List<Map> formulas) {
            this.number = number;
            this.formulas = formulas;
        }

        public String getNumber() {
            return number;
        }

        public List<Map> getFormulas() {
            return formulas;
        }
    }
}
