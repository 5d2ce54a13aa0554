/*
 * Holds one commonly used entry template (bcm_adjusttemplate) in memory: header values plus two
 * ordered lists of dimension and member rows, one for common dimensions and one for spread
 * dimensions. loadDynaObj2Model fills only the header from a stored object. Callers must add the
 * dimension rows through addCommDimensionEntries and addSpreadDimensionEntries before
 * genDynamicObject runs. genDynamicObject then writes the header and both row lists into a new
 * bcm_adjusttemplate object. The class is Serializable, so the header and both lists travel
 * together when it is serialized.
 */
package kd.fi.bcm.business.adjust.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.template.model.BaseEntry;

/**
 * 常用分录(bcm_adjusttemplate)的模型：头信息，以及公共维度、表格维度的成员
 */
public class AdjustTemplateModel implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Starts at 0; genDynamicObject writes 0 as the id when no id has been loaded or set.
	 */
	private Long id = 0L;
	private String number;
	private String name;
	private long modelId;
	private String bussnesstype;
	private int journaltype;
	private String balanceType;
	private String description;
	private long ownerOrg;
	private Long permClass;
	private Long creatorId;
	private Date createTime;
	private Long modifierId;
	private Date modifyTime;
	/**
	 * Both lists are final and created once. The getters hand out these live lists, so changes
	 * made through them show up in genDynamicObject. List order becomes the order of the generated
	 * rows.
	 */
	private final List<CommDimensionEntry> commDimensionEntries = new ArrayList<>(16);
	private final List<BaseEntry> spreadDimensionEntries = new ArrayList<>(16);

	/** 从常用分录的对象读取(维度成员行不读，由分录模型补齐) */
	public void loadDynaObj2Model(DynamicObject dy) {
		this.id = dy.getLong("id");
		this.number = dy.getString("number");
		// Read through get and toString rather than getString, and left null when the field is
		// null.
		this.name = dy.get("name") == null ? null : dy.get("name").toString();
		// Reference fields may hold either a loaded object or a bare id, so each one goes through
		// refId.
		this.modelId = refId(dy.get("model"));
		this.bussnesstype = dy.getString("bussnesstype");
		this.journaltype = dy.getInt("journaltype");
		this.balanceType = dy.getString("balancetype");
		this.description = dy.getString("description");
		this.ownerOrg = refId(dy.get("entity"));
		// A missing permission class comes back from refId as 0 and is stored as null. For
		// example, an empty permclass gives 0L, which becomes null.
		long perm = refId(dy.get("permclass"));
		this.permClass = perm == 0L ? null : perm;
		this.creatorId = refId(dy.get("creator"));
		this.createTime = dy.getDate("createtime");
		this.modifierId = refId(dy.get("modifier"));
		this.modifyTime = dy.getDate("modifytime");
	}

	/**
	 * Reads the id of a reference value: a DynamicObject gives its id field, a Number gives its
	 * long value, and anything else, including null, gives 0.
	 */
	private static long refId(Object value) {
		if (value instanceof DynamicObject) {
			return ((DynamicObject) value).getLong("id");
		}
		return value instanceof Number ? ((Number) value).longValue() : 0L;
	}

	/** 生成常用分录的对象：头信息，公共维度行(维度, 成员)，表格维度行(维度, 成员) */
	public DynamicObject genDynamicObject() {
		// Builds a fresh object on each call, so two calls give two separate objects carrying the
		// same id.
		DynamicObject dy = BusinessDataServiceHelper.newDynamicObject("bcm_adjusttemplate");
		dy.set("id", id);
		dy.set("number", number);
		dy.set("name", name);
		dy.set("model", modelId);
		dy.set("bussnesstype", bussnesstype);
		dy.set("journaltype", journaltype);
		dy.set("balancetype", balanceType);
		dy.set("description", description);
		dy.set("entity", ownerOrg);
		dy.set("permclass", permClass);
		dy.set("creator", creatorId);
		dy.set("createtime", createTime);
		dy.set("modifier", modifierId);
		dy.set("modifytime", modifyTime);
		// Each common entry becomes one new row. A null dimension or member is written as id 0
		// rather than skipped, so the row count always equals the list size.
		DynamicObjectCollection comm = dy.getDynamicObjectCollection("commembentry");
		for (CommDimensionEntry entry : commDimensionEntries) {
			DynamicObject row = comm.addNew();
			row.set("comdimension", entry.getDimension() == null ? 0L : entry.getDimension().getId());
			row.set("commembid", entry.getMember() == null ? 0L : entry.getMember().getId());
		}
		// Spread rows follow the same rule: one row per entry, with id 0 for a missing dimension
		// or member.
		DynamicObjectCollection spread = dy.getDynamicObjectCollection("spreadmembentry");
		for (BaseEntry entry : spreadDimensionEntries) {
			DynamicObject row = spread.addNew();
			row.set("spreaddimension", entry.getDimension() == null ? 0L : entry.getDimension().getId());
			row.set("spreadmembid", entry.getMember() == null ? 0L : entry.getMember().getId());
		}
		return dy;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public long getModelId() {
		return modelId;
	}

	public String getBussnesstype() {
		return bussnesstype;
	}

	public void setBussnesstype(String bussnesstype) {
		this.bussnesstype = bussnesstype;
	}

	public int getJournaltype() {
		return journaltype;
	}

	public void setJournaltype(int journaltype) {
		this.journaltype = journaltype;
	}

	public String getBalanceType() {
		return balanceType;
	}

	public void setBalanceType(String balanceType) {
		this.balanceType = balanceType;
	}

	public String getDescription() {
		return description;
	}

	/** 常用分录所属组织 */
	public long getOwnerOrg() {
		return ownerOrg;
	}

	public void setOwnerOrg(long ownerOrg) {
		this.ownerOrg = ownerOrg;
	}

	/** 权限类，没有时为 null */
	public Long getPermClass() {
		return permClass;
	}

	public void setPermClass(Long permClass) {
		this.permClass = permClass;
	}

	public void setCreatorId(Long creatorId) {
		this.creatorId = creatorId;
	}

	public void setCreateTime(Date createTime) {
		this.createTime = createTime;
	}

	public void setModifierId(Long modifierId) {
		this.modifierId = modifierId;
	}

	public void setModifyTime(Date modifyTime) {
		this.modifyTime = modifyTime;
	}

	public List<CommDimensionEntry> getCommDimensionEntries() {
		return commDimensionEntries;
	}

	public void addCommDimensionEntries(CommDimensionEntry entry) {
		commDimensionEntries.add(entry);
	}

	public List<BaseEntry> getSpreadDimensionEntries() {
		return spreadDimensionEntries;
	}

	public void addSpreadDimensionEntries(BaseEntry entry) {
		spreadDimensionEntries.add(entry);
	}
}
