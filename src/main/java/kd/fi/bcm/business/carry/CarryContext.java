/*
 * Immutable parameter holder for template-based carry-forward: each Pair holds an id in p1 and a
 * number in p2, and the three sets list the entity, account and change-type member numbers used as
 * query filters. CarryServiceHelper.carry reads the model id for lookups, the model number for the
 * OLAP command, the year and period numbers both to find the source and as the target, and treats
 * the currency as optional.
 */
package kd.fi.bcm.business.carry;

import java.io.Serializable;
import java.util.Set;

import kd.fi.bcm.common.Pair;

/**
 * 年初结转参数：体系、组织、情景、财年、期间、币种（id 与编码），以及结转的组织、科目、变动类型编码
 */
public class CarryContext implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Pair<Long, String> model;
    private final Pair<Long, String> entity;
    private final Pair<Long, String> scenario;
    private final Pair<Long, String> year;
    private final Pair<Long, String> period;
    private final Pair<Long, String> currency;
    /**
     * The set references are kept as passed, so the caller should leave them unchanged while a
     * carry runs.
     */
    private final Set<String> entities;
    private final Set<String> accounts;
    private final Set<String> changeTypes;

    public CarryContext(Pair<Long, String> model, Pair<Long, String> entity, Pair<Long, String> scenario,
            Pair<Long, String> year, Pair<Long, String> period, Pair<Long, String> currency, Set<String> entities,
            Set<String> accounts, Set<String> changeTypes) {
        this.model = model;
        this.entity = entity;
        this.scenario = scenario;
        this.year = year;
        this.period = period;
        this.currency = currency;
        this.entities = entities;
        this.accounts = accounts;
        this.changeTypes = changeTypes;
    }

    public Pair<Long, String> getModel() {
        return model;
    }

    public Pair<Long, String> getEntity() {
        return entity;
    }

    public Pair<Long, String> getScenario() {
        return scenario;
    }

    public Pair<Long, String> getYear() {
        return year;
    }

    public Pair<Long, String> getPeriod() {
        return period;
    }

    public Pair<Long, String> getCurrency() {
        return currency;
    }

    public Set<String> getEntities() {
        return entities;
    }

    public Set<String> getAccounts() {
        return accounts;
    }

    public Set<String> getChangeTypes() {
        return changeTypes;
    }
}
