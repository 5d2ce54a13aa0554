/*
 * Process-wide singleton that caches each model's loss carry-forward schemes, loaded on first
 * request and kept until cleared.
 */
package kd.fi.bcm.business.adjust.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.scheme.LossCarryScheme;

/**
 * 调整分录的体系级配置：按体系缓存的损益结转方案
 */
public class AdjustEntryConfig {

    private static final AdjustEntryConfig INSTANCE = new AdjustEntryConfig();

    private final Map<Long, List<LossCarryScheme>> lossCarrySchemes = new ConcurrentHashMap<>(4);

    private AdjustEntryConfig() {
    }

    public static AdjustEntryConfig get() {
        return INSTANCE;
    }

    /** 体系的损益结转方案，按顺序号；首次读取后缓存 */
    public List<LossCarryScheme> getLossCarrySchemes(long model) {
        // computeIfAbsent loads at most once per model, even under concurrent calls. A model
        // without schemes caches an empty list, and every caller gets the same list object.
        return lossCarrySchemes.computeIfAbsent(model, m -> {
            List<LossCarryScheme> schemes = new ArrayList<>();
            // Reads the rows of bcm_annualaccount for the model, ordered by dseq. Each scheme gets
            // the model and its dseq as its sequence.
            for (DynamicObject dy : BusinessDataServiceHelper.load("bcm_annualaccount", null,
                    new QFilter[]{new QFilter("model", "=", m)}, "dseq")) {
                LossCarryScheme scheme = new LossCarryScheme(dy);
                scheme.setModel(m);
                scheme.setSeq(dy.getInt("dseq"));
                schemes.add(scheme);
            }
            return schemes;
        });
    }

    /** 方案改动后清除体系的缓存 */
    public void clearLossCarrySchemeCache(long model) {
        // The next getLossCarrySchemes call for this model reloads from the database.
        lossCarrySchemes.remove(model);
    }
}
