/*
 * Stores and reads each user's last choices of model and dimension members in bcm_userselect. Rows
 * are found by user, application and formid, and an empty formid marks the application-wide row.
 * toModel turns a row into a UserSelectModel, with reference ids as text and 0 read as null.
 * saveUserSelect writes the model back into the application-wide row, creating that row if it is
 * missing. Only fields that have a value are overwritten, and the config JSON is merged into the
 * stored config.
 */
package kd.fi.bcm.business.serviceHelper;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.model.UserSelectModel;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;

/**
 * 用户选择（bcm_userselect）：每个用户在每个应用下一行（按界面保存的另有 formid 行），记最近选的体系与维度成员
 */
public class UserSelectServiceHelper {

	private static final String ENTITY = "bcm_userselect";

	/**
	 * Fields read by the form-facing loaders; they are handed out through getDefaultFileds.
	 */
	private static final String FIELDS = "issummury,id,model,model.id,isadjustlisttype,application,entity,year,period,scenario,currency,modifier,modifydate,onlymodel,formid,version,cslscheme,dmmodel";

	/**
	 * Every field that toModel maps, including hasspconfig and config.
	 */
	private static final String MODEL_FIELDS = "id,model,dmmodel,entity,year,period,scenario,currency,version,cslscheme,issummury,onlymodel,hasspconfig,config";

	/**
	 * 界面读取用户选择时的字段
	 */
	public static String getDefaultFileds(String formId) {
		// Returns the same field list whatever formId is given.
		return FIELDS;
	}

	private static QFilter[] filters(String userId, ApplicationTypeEnum application, String formId) {
		// userId must be numeric text, or Long.valueOf throws; a null formId becomes the empty
		// formid of the application-wide row.
		return new QFilter[] { new QFilter("user", "=", Long.valueOf(userId)),
				new QFilter("application", "=", appNum(application)), new QFilter("formid", "=", formId == null ? "" : formId) };
	}

	private static String appNum(ApplicationTypeEnum application) {
		// A null application defaults to CM.
		return (application == null ? ApplicationTypeEnum.CM : application).getAppnum();
	}

	public static UserSelectModel getUserSelect(String userId, String selectFields, ApplicationTypeEnum application) {
		// The query always reads MODEL_FIELDS, so toModel finds every field it maps.
		return toModel(QueryServiceHelper.queryOne(ENTITY, MODEL_FIELDS, filters(userId, application, null)), application);
	}

	public static UserSelectModel getUserSelectByForm(String userId, String selectFields, ApplicationTypeEnum application, String formId) {
		return toModel(QueryServiceHelper.queryOne(ENTITY, MODEL_FIELDS, filters(userId, application, formId)), application);
	}

	/**
	 * 智能会计体系的选择（dmmodel 有值的那行）
	 */
	public static UserSelectModel getDmUserSelectByForm(String userId, String selectFields, ApplicationTypeEnum application) {
		// No formid condition is applied here, so the first row of this user and application with
		// a model set in dmmodel is used.
		QFilter[] qfs = { new QFilter("user", "=", Long.valueOf(userId)), new QFilter("application", "=", appNum(application)),
				new QFilter("dmmodel", "!=", 0L) };
		return toModel(QueryServiceHelper.queryOne(ENTITY, MODEL_FIELDS, qfs), application);
	}

	public static DynamicObject getUserSelectDynamicObject(String userId, String selectFields, ApplicationTypeEnum application) {
		return QueryServiceHelper.queryOne(ENTITY, selectFields, filters(userId, application, null));
	}

	public static DynamicObject getUserSelectDynamicObject(String modelId, String userId, String selectFields, ApplicationTypeEnum application) {
		QFilter[] qfs = filters(userId, application, null);
		// The model condition is joined with and to the user filter, so all conditions still apply
		// together.
		qfs[0].and("model", "=", Long.valueOf(modelId));
		return QueryServiceHelper.queryOne(ENTITY, selectFields, qfs);
	}

	/**
	 * 记录用户在体系下选中的组织
	 */
	public static void setEntity(long userId, long modelId, String entityId) {
		// Updates every row of this user in this model, whatever its application or formid.
		for (DynamicObject row : BusinessDataServiceHelper.load(ENTITY, "id,entity,modifydate",
				new QFilter[] { new QFilter("user", "=", userId), new QFilter("model", "=", modelId) })) {
			// A null entityId clears the stored organization.
			row.set("entity", entityId == null ? null : Long.valueOf(entityId));
			row.set("modifydate", new Date());
			// Each row is saved by its own call.
			SaveServiceHelper.save(new DynamicObject[] { row });
		}
	}

	/**
	 * 记录用户在体系下选中的组织（组织id可为数值）
	 */
	public static void setEntity(long userId, long modelId, Object entityId) {
		setEntity(userId, modelId, entityId == null ? null : entityId.toString());
	}

	/**
	 * 保存用户选择：只保存体系时其余维度不动，否则写入有值的维度
	 */
	public static void saveUserSelect(UserSelectModel select) {
		// a selection read back (getUserSelect) carries no modifier: it is the current user's
		String userId = select.getModifier() == null ? kd.bos.context.RequestContext.get().getUserId() : select.getModifier();
		// Only the application-wide row (empty formid) is written here; per-form rows are not
		// touched.
		DynamicObject row = BusinessDataServiceHelper.loadSingle(ENTITY, "id," + MODEL_FIELDS + ",user,application,formid,modifier,modifydate",
				filters(userId, select.getApplication(), null));
		if (row == null) {
			row = BusinessDataServiceHelper.newDynamicObject(ENTITY);
			row.set("user", Long.valueOf(userId));
			row.set("application", appNum(select.getApplication()));
			// New rows get an empty formid, so filters with a null formId find them next time.
			row.set("formid", "");
		}
		// Model and dmmodel are overwritten only when given, so null values keep what is stored.
		if (select.getModel() != null) {
			row.set("model", Long.valueOf(select.getModel()));
		}
		row.set("onlymodel", select.isOnlyModel());
		if (select.getDmmodel() != null) {
			row.set("dmmodel", Long.valueOf(select.getDmmodel()));
		}
		// When only the model is saved, the dimension fields, the summary flag and config all keep
		// their stored values.
		if (!select.isOnlyModel()) {
			setId(row, "entity", select.getOrg());
			setId(row, "year", select.getYear());
			setId(row, "period", select.getPeriod());
			setId(row, "scenario", select.getScene());
			setId(row, "currency", select.getCurrency());
			setId(row, "version", select.getVersion());
			setId(row, "cslscheme", select.getCslScheme());
			row.set("issummury", select.isSummury());
			if (select.getSPConfig() != null) {
				row.set("hasspconfig", select.getSPConfig());
			}
			if (select.getConfig() != null) {
				String old = row.getString("config");
				// The new config is merged into the stored one; for example, stored {"a":1,"b":2}
				// plus {"b":3} gives {"a":1,"b":3}.
				Map<String, Object> config = old == null || old.isEmpty() ? new HashMap<>(8) : JSON.parseObject(old);
				config.putAll(select.getConfig());
				row.set("config", JSON.toJSONString(config));
			}
		}
		// The modifier and modify date are set on every save, including for new rows.
		row.set("modifier", Long.valueOf(userId));
		row.set("modifydate", new Date());
		SaveServiceHelper.save(new DynamicObject[] { row });
	}

	/**
	 * A null id leaves the field as it is, so it cannot clear a stored value; an id that is not
	 * numeric text throws NumberFormatException.
	 */
	private static void setId(DynamicObject row, String field, String id) {
		if (id != null) {
			row.set(field, Long.valueOf(id));
		}
	}

	/**
	 * With no row, the model carries only the application, and all its ids are null.
	 */
	private static UserSelectModel toModel(DynamicObject row, ApplicationTypeEnum application) {
		UserSelectModel model = new UserSelectModel();
		model.setApplication(application);
		if (row == null) {
			return model;
		}
		model.setModel(idOf(row, "model"));
		model.setDmmodel(idOf(row, "dmmodel"));
		model.setOrg(idOf(row, "entity"));
		model.setYear(idOf(row, "year"));
		model.setPeriod(idOf(row, "period"));
		model.setScene(idOf(row, "scenario"));
		model.setCurrency(idOf(row, "currency"));
		model.setVersion(idOf(row, "version"));
		model.setCslScheme(idOf(row, "cslscheme"));
		model.setIsSummury(row.getBoolean("issummury"));
		model.setOnlyModel(row.getBoolean("onlymodel"));
		model.setSPConfig(row.getBoolean("hasspconfig"));
		String config = row.getString("config");
		if (config != null && !config.isEmpty()) {
			model.setConfig(JSON.parseObject(config));
		}
		return model;
	}

	/**
	 * An unset reference reads as 0, which becomes null, so callers can test for null rather than
	 * for "0".
	 */
	private static String idOf(DynamicObject row, String field) {
		long id = row.getLong(field);
		return id == 0L ? null : String.valueOf(id);
	}
}
