/*
 * Holds the parameters of one collection run and passes them between the dispatcher and the task.
 * The model, scene, year, period and currency are each stored as an (id, number) pair. The (org,
 * scheme) pairs are kept in order and without duplicates. The execution record ids that the
 * dispatcher stores are looked up again by org and scheme when records are failed or notices are
 * written.
 */
package kd.fi.bcm.business.integrationnew.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.fi.bcm.common.Pair;

/**
 * 一次集成采集的参数：体系、情景、财年、期间、币种(各为 id 与编码)，要采集的(组织, 方案)对，
 * 汇率组织按方案配置的币种，以及调用方的自定义参数。
 */
public class IntegrateEntity {

    /**
     * Each setter replaces the whole pair. Until its setter is called, each getter returns null.
     */
    private Pair<Long, String> model;
    private Pair<Long, String> scene;
    private Pair<Long, String> year;
    private Pair<Long, String> period;
    private Pair<Long, String> currency;
    /** (组织, 方案)对，同一对只记一次 */
    private final List<Pair<Pair<Long, String>, Pair<Long, String>>> orgSchemePairs = new ArrayList<>();
    /**
     * This field is not final: setCurrency4Rate replaces the list itself rather than its contents.
     */
    private List<Pair<Long, String>> currency4Rate = new ArrayList<>();
    /**
     * Values are stored with whatever type the caller gives, such as a Pair or a List, so the
     * reader has to cast them.
     */
    private final Map<String, Object> customParams = new HashMap<>();
    /** 组织id_方案id -> 执行记录id */
    private final Map<String, Long> execRecIds = new HashMap<>();

    public void setModel(long id, String number) {
        model = new Pair<>(id, number);
    }

    public Pair<Long, String> getModel() {
        return model;
    }

    public void setScene(long id, String number) {
        scene = new Pair<>(id, number);
    }

    public Pair<Long, String> getScene() {
        return scene;
    }

    public void setYear(long id, String number) {
        year = new Pair<>(id, number);
    }

    public Pair<Long, String> getYear() {
        return year;
    }

    public void setPeriod(long id, String number) {
        period = new Pair<>(id, number);
    }

    public Pair<Long, String> getPeriod() {
        return period;
    }

    public void setCurrency(long id, String number) {
        currency = new Pair<>(id, number);
    }

    public Pair<Long, String> getCurrency() {
        return currency;
    }

    public void putCustomParam(String key, Object value) {
        customParams.put(key, value);
    }

    public Object getCustomParam(String key) {
        return customParams.get(key);
    }

    public void addOrgSchemePair(long orgId, String orgNumber, long schemeId, String schemeNumber) {
        // Duplicates are matched on ids only. When the same ids come again with different numbers,
        // the first numbers are kept and the call does nothing. The check scans the list, so it
        // takes time linear in the number of pairs.
        for (Pair<Pair<Long, String>, Pair<Long, String>> p : orgSchemePairs) {
            if (p.p1.p1 == orgId && p.p2.p1 == schemeId) {
                return;
            }
        }
        orgSchemePairs.add(new Pair<>(new Pair<>(orgId, orgNumber), new Pair<>(schemeId, schemeNumber)));
    }

    public List<Pair<Pair<Long, String>, Pair<Long, String>>> getOrgSchemePairs() {
        return orgSchemePairs;
    }

    public List<Pair<Long, String>> getCurrency4Rate() {
        return currency4Rate;
    }

    public void setCurrency4Rate(List<Pair<Long, String>> currency4Rate) {
        this.currency4Rate = currency4Rate;
    }

    public void setExecRecId(long orgId, long schemeId, long recId) {
        // The key joins the two ids with an underscore, so org 12 and scheme 34 give "12_34".
        execRecIds.put(orgId + "_" + schemeId, recId);
    }

    public Long getExecRecId(long orgId, long schemeId) {
        // Returns null when no record id was stored for the pair, and the dispatcher's loops skip
        // such pairs.
        return execRecIds.get(orgId + "_" + schemeId);
    }
}
