/*
 * Builds the state for one reconciliation run from a CheckParam. The constructor reads the model's
 * dimensions, noting whether a MyCompany dimension exists and the id, number, name and mapped
 * field of each non-system dimension, then fills checkTmplMap. For the chosen entity, and its
 * descendants when asked, each entity number maps to its enabled templates that are assigned to
 * it, apply to the scenario and take effect in the year and period. checkResult records success or
 * a failure message, and isAvailable reports it.
 */
package kd.fi.bcm.business.check;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.check.model.key.CheckTmpl;
import kd.fi.bcm.common.Pair;

/**
 * 对账上下文：按对账参数确定参与对账的组织(可含下级)及各组织已分配、适用于情景且在期间内生效的启用模板
 */
public class CheckContext implements ICheckContext {

    private final CheckParam checkParam;
    /**
     * Non-system dimensions in dseq order, each as a map with the keys id, number, name and
     * fieldmapped.
     */
    private final List<Map<String, Object>> userDefineDims = new ArrayList<>(6);
    private boolean spptMyCompany;
    /**
     * Insertion-ordered, so entities appear in the order queryOrgs returned them; entities with no
     * usable template are absent.
     */
    private Map<String, List<CheckTmpl>> checkTmplMap = new LinkedHashMap<>(16);
    private final Map<String, Object> properties = new HashMap<>(8);
    private CheckResult checkResult;

    public CheckContext(CheckParam checkParam) {
        this.checkParam = checkParam;
        Long modelId = checkParam.getModel().p1;
        for (DynamicObject dim : QueryServiceHelper.query("bcm_dimension", "id,number,name,fieldmapped,issysdimension",
                new QFilter[]{new QFilter("model", "=", modelId)}, "dseq")) {
            if ("MyCompany".equals(dim.getString("number"))) {
                spptMyCompany = true;
            }
            if (!dim.getBoolean("issysdimension")) {
                Map<String, Object> info = new HashMap<>(4);
                info.put("id", dim.getLong("id"));
                info.put("number", dim.getString("number"));
                info.put("name", dim.getString("name"));
                info.put("fieldmapped", dim.getString("fieldmapped"));
                userDefineDims.add(info);
            }
        }
        initCheckTmplMap();
    }

    private void initCheckTmplMap() {
        Pair<Long, String> entity = checkParam.getEntity();
        // With no entity, no query runs and the map stays empty, so isAvailable turns false.
        if (entity == null || entity.p1 == null) {
            checkResult = CheckResult.fail(ResManager.loadKDString("请选择对账组织。", "CheckContext_0", "fi-bcm-business"));
            return;
        }
        Long modelId = checkParam.getModel().p1;
        Set<Long> tmplIds = null;
        // A null template pair or null id array leaves tmplIds null, which queryDispensedTmpls
        // treats as no template restriction.
        if (checkParam.getCheckTmpl() != null && checkParam.getCheckTmpl().p1 != null) {
            tmplIds = new HashSet<>(Arrays.asList(checkParam.getCheckTmpl().p1));
        }
        for (DynamicObject org : queryOrgs(modelId, entity)) {
            String orgNumber = org.getString("number");
            // Each entity is checked alone by number, so a template assigned through a range
            // covering several entities is found once for each covered entity.
            Set<Long> dispensed = CheckUtil.queryDispensedTmpls(modelId, checkParam.getScene().p1, tmplIds, null,
                    Collections.singleton(orgNumber));
            Set<Long> effective = CheckUtil.queryEffectiveTmpls(modelId, checkParam.getYear().p1, checkParam.getPeriod().p1, dispensed);
            if (effective.isEmpty()) {
                continue;
            }
            List<CheckTmpl> tmpls = new ArrayList<>(effective.size());
            // Disabled templates are dropped here even when assigned and effective; sorting by
            // number fixes the list order.
            for (DynamicObject t : QueryServiceHelper.query("bcm_checktmpl", "id,number,name,diffmode,diffmethod,checkconfig,isautoelim",
                    new QFilter[]{new QFilter("id", "in", effective), new QFilter("isenable", "=", Boolean.TRUE)}, "number")) {
                tmpls.add(new CheckTmpl(t.getLong("id"), t.getString("number"), t.getString("name"), t.getInt("diffmode"),
                        t.getInt("diffmethod"), t.getString("checkconfig"), t.getBoolean("isautoelim")));
            }
            if (!tmpls.isEmpty()) {
                checkTmplMap.put(orgNumber, tmpls);
            }
        }
        // Failure only when no entity got a template; one entity with templates is enough for
        // success.
        if (checkTmplMap.isEmpty()) {
            checkResult = CheckResult.fail(String.format(ResManager.loadKDString("组织%s没有分配可用的对账模板。", "CheckContext_1",
                    "fi-bcm-business"), entity.p2));
        } else {
            checkResult = CheckResult.success(null);
        }
    }

    private DynamicObjectCollection queryOrgs(Long modelId, Pair<Long, String> entity) {
        QFilter self = new QFilter("id", "=", entity.p1);
        if (checkParam.isIncludeChild()) {
            // Descendants are found by long number: rows whose longnumber starts with this node's
            // longnumber plus "!", e.g. 01!02 matches 01!02!03 but not 01!020. If the node row is
            // missing, only the entity itself is used.
            DynamicObject node = QueryServiceHelper.queryOne("bcm_entitymembertree", "longnumber", new QFilter[]{self});
            if (node != null) {
                self.or(new QFilter("longnumber", "like", node.getString("longnumber") + "!%"));
            }
        }
        // The self-or-descendant filter is combined with the model filter, so only entities of
        // this model are returned.
        return QueryServiceHelper.query("bcm_entitymembertree", "id,number", new QFilter[]{new QFilter("model", "=", modelId), self});
    }

    @Override
    public CheckParam getCheckParam() {
        return checkParam;
    }

    @Override
    public Pair<Long, String> getModel() {
        return checkParam.getModel();
    }

    @Override
    public boolean isAvailable() {
        // A null result also counts as available.
        return checkResult == null || checkResult.isSuccess();
    }

    @Override
    public CheckResult getCheckResult() {
        return checkResult;
    }

    @Override
    public List<Map<String, Object>> getUserDefineDims() {
        return userDefineDims;
    }

    @Override
    public boolean isSpptMyCompany() {
        return spptMyCompany;
    }

    @Override
    public Map<String, List<CheckTmpl>> getCheckTmplMap() {
        return checkTmplMap;
    }

    @Override
    public void setCheckTmplMap(Map<String, List<CheckTmpl>> checkTmplMap) {
        // Replaces the map without touching checkResult, so isAvailable keeps reporting the
        // earlier setup.
        this.checkTmplMap = checkTmplMap;
    }

    @Override
    public void putProperty(String key, Object value) {
        properties.put(key, value);
    }

    @Override
    public Object getProperty(String key) {
        return properties.get(key);
    }

    public Map<String, Object> getProperties() {
        return properties;
    }
}
