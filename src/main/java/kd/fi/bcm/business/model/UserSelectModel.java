/*
 * Serializable bean of a user's last selection in one application. The model and each dimension
 * member are stored as id strings, next to the saving user, flags for model-only saves and
 * summary-amount entry, a three-state period-range flag and a free config map. It holds no logic,
 * and each accessor reads or writes one field.
 */
package kd.fi.bcm.business.model;

import java.io.Serializable;
import java.util.Map;

import kd.fi.bcm.common.enums.ApplicationTypeEnum;

/**
 * 用户在某应用下最近一次选择的体系与维度成员（成员以 id 字符串保存）
 */
public class UserSelectModel implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Stored as a string id, like the other dimension fields, so converting it to a long is left
	 * to callers.
	 */
	private String model;
	private String dmmodel;
	private String org;
	private String year;
	private String period;
	private String scene;
	private String currency;
	private String version;
	private String cslScheme;
	private String modifier;
	/**
	 * Ties the selection to one application, so the same user can hold separate choices in
	 * different applications.
	 */
	private ApplicationTypeEnum application;
	/**
	 * Primitive, so a fresh bean defaults to false and saves every dimension unless this is set.
	 */
	private boolean onlyModel;
	private boolean isSummury;
	/**
	 * Boxed so that null can mean not yet determined, apart from true and false; callers must
	 * check for null before unboxing.
	 */
	private Boolean spConfig;
	/**
	 * Starts null; callers must set it before reading any entry.
	 */
	private Map<String, Object> config;

	public String getModel() {
		return model;
	}

	public void setModel(String model) {
		this.model = model;
	}

	public String getDmmodel() {
		return dmmodel;
	}

	public void setDmmodel(String dmmodel) {
		this.dmmodel = dmmodel;
	}

	public String getOrg() {
		return org;
	}

	public void setOrg(String org) {
		this.org = org;
	}

	public String getYear() {
		return year;
	}

	public void setYear(String year) {
		this.year = year;
	}

	public String getPeriod() {
		return period;
	}

	public void setPeriod(String period) {
		this.period = period;
	}

	public String getScene() {
		return scene;
	}

	public void setScene(String scene) {
		this.scene = scene;
	}

	public String getCurrency() {
		return currency;
	}

	public void setCurrency(String currency) {
		this.currency = currency;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getCslScheme() {
		return cslScheme;
	}

	public void setCslScheme(String cslScheme) {
		this.cslScheme = cslScheme;
	}

	/**
	 * 保存人（用户id）
	 */
	public String getModifier() {
		return modifier;
	}

	public void setModifier(String modifier) {
		this.modifier = modifier;
	}

	public ApplicationTypeEnum getApplication() {
		return application;
	}

	public void setApplication(ApplicationTypeEnum application) {
		this.application = application;
	}

	/**
	 * 只保存体系（其余维度不动）
	 */
	public boolean isOnlyModel() {
		return onlyModel;
	}

	public void setOnlyModel(boolean onlyModel) {
		this.onlyModel = onlyModel;
	}

	/**
	 * 调整分录按合计金额录入
	 */
	public boolean isSummury() {
		return isSummury;
	}

	public void setIsSummury(boolean isSummury) {
		this.isSummury = isSummury;
	}

	/**
	 * 所选情景是否配置了期间范围，null 为未判断
	 */
	public Boolean getSPConfig() {
		return spConfig;
	}

	public void setSPConfig(Boolean spConfig) {
		this.spConfig = spConfig;
	}

	public Map<String, Object> getConfig() {
		return config;
	}

	public void setConfig(Map<String, Object> config) {
		this.config = config;
	}
}
