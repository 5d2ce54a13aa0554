/*
 * Shows one public member-mapping's records in a spreadsheet, checks the user's cell edits against
 * dimension data, and writes the changes back. buildSpread sends an empty workbook to the client,
 * replaces the local SpreadManager, and has the subclass's buildSheet lay out the header rows. It
 * then loads the records filtered by pubmappingid into row 2 onward, updating the local model and
 * the client together through a batched SpreadEasyInvoker. Column-0 cells carry each row's id, seq
 * and ischange markers, and header cells carry an entitysign that classifies each column as
 * target, source or other. actionSave turns the marked rows into new and updated objects, deletes
 * records whose rows were emptied, saves, and shifts stored sequence numbers, all in one
 * transaction.
 */
package kd.fi.bcm.formplugin.intergration.membermap.handel;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.control.TreeView;
import kd.bos.form.spread.F7ItemFillBackArgs;
import kd.bos.form.spread.SpreadPostDataInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.integration.mapping.MemAndComVO;
import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.RowColExcuteEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.oplog.OPDescMultiLangEnumBridge;
import kd.fi.bcm.common.oplog.OpNameMultiLangEnumBridge;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.MapInitHelper;
import kd.fi.bcm.formplugin.intergration.scheme.PubMemberMappingPlugin;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.spread.SpreadEasyInvoker;
import kd.fi.bcm.formplugin.template.model.AskExcuteInfo;
import kd.fi.bcm.formplugin.template.model.SpreadDataModel;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.event.NotifyEvent;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;

public abstract class PubAbstractMemMapSheetHandel{

	private static final WatchLogger log = BcmLogFactory.getWatchLogInstance(AbstractMemMapSheetHandel.class);

	/**
	 * Column whose cells hold the row-level user objects "id", "seq", "ischange" and "isnew" that
	 * loading, editing and saving read and write.
	 */
	protected static final int CHANGESIGN_INDEX = 0;

	protected final static String ALL = "*";

	protected PubMemberMappingPlugin plugin; // 表单插件

	protected String spreadKey;

	protected SpreadManager sm;

	protected MemAndComVO vo;

	/**
	 * Header sign to column index for signs containing "!" at or after the cached first source
	 * column; rebuilt by initSignColMap, which actionSave calls before collecting rows.
	 */
	protected Map<String, Integer> srcSignColIndex;

	protected Map<String, Integer> targetSignColIndex;

	/**
	 * Signs without "!" that initSignColMap finds in row 1; edits in these columns are not
	 * validated and are not copied into the local cell by beforeUpdateMulValue.
	 */
	protected Map<String, Integer> otherSignColIndex;

	/**
	 * Lazily filled per-column cache of header signs, including null for columns without a header,
	 * kept for the life of the handler.
	 */
	protected Map<Integer, String> colSignIndex;

	/**
	 * Fixed at 10000 by initMaxRow; used as the client row count and as the threshold above which
	 * rebuildData inserts extra rows.
	 */
	protected int maxrow ;

	/**
	 * Example: two source and one target property give 3 * 2 + 10 = 16 columns.
	 */
	protected int maxcol;

	/**
	 * Must lay out the header rows, putting an "entitysign" user object on header cells;
	 * rebuildData calls it before any data row is written.
	 */
	protected abstract void buildSheet();
	
	/**
	 * Field list passed to BusinessDataServiceHelper.load in rebuildData; the default returns
	 * null.
	 */
	protected String getSelectFiled(){
		return null;
	}
	
	/**
	 * Entity type used for loading, creating and deleting mapping records; updateSeq writes its
	 * own table by name instead of going through this type.
	 */
	protected String getDynamicObjectType(){
		return "bcm_issinglemap";
	}

	/**
	 * Called by actionSave after the sign maps are rebuilt and before any row is collected;
	 * throwing KDBizException stops the save and shows the message as a tip.
	 */
	protected abstract void checkBeforeSave();
	// 构造函数
	public PubAbstractMemMapSheetHandel(PubMemberMappingPlugin plugin) {
		this.plugin = plugin;
		spreadKey = plugin.getSpreadKey();
		sm = plugin.getSpreadManager();
		vo = plugin.getMemAndComVO();
		int num = vo.getSourcePro().size()+vo.getTargetPro().size();
		maxcol = num * 2+10; //列是源属性个数+目标属性个数，然后每个属性占两列，在构造函数中写死
		initMaxRow(); //行在initMaxRow()中确定
	}

	private void initMaxRow() {
		maxrow = 10000;
	}
	
	/**
	 * Order matters: the client is reset first, the local model is rebuilt to match, and only then
	 * is sm cached in the plugin so later events that read getSheet see the loaded rows.
	 */
	public void buildSpread() {
	
		log.startWatch();
		log.warn("DiAbstractMemMapSheetHandel: queryDimmapping");
		
		SpreadClientInvoker.invokeSetSpreadJsonMethod(plugin.getClientViewProxy(), plugin.getSpreadKey(),
				getEmptyJson(maxrow,maxcol));
		log.warn("DiAbstractMemMapSheetHandel: else");
		// A fresh manager replaces the one taken from the plugin in the constructor, so no earlier
		// cells survive a rebuild.
		sm = new SpreadManager(ResManager.loadKDString("集成成员及组合映射","AbstractMemMapSheetHandel_0", "fi-bcm-formplugin", new Object[0]),null);
		// 模板 VO 构建
		// model数据加工
		rebuildData();
		// 初始
		SpreadClientInvoker.invokeCloseToolBar(plugin.getClientViewProxy(), plugin.getSpreadKey());
		SpreadClientInvoker.invokeSetWorkbookOptions(plugin.getClientViewProxy(), plugin.getSpreadKey(),MapInitHelper.ofMap(SpreadProperties.SetWorkbookOptions.allowExtendPasteRange.k(), true));
		SpreadClientInvoker.invokeSetWorkbookOptions(plugin.getClientViewProxy(), plugin.getSpreadKey(),
				MapInitHelper.ofMap(SpreadProperties.SetWorkbookOptions.AllowCopyPasteExcelStyle.k(), false));
		SpreadClientInvoker.invokeSetWorkbookOptions(plugin.getClientViewProxy(), plugin.getSpreadKey(),
					MapInitHelper.ofMap(SpreadProperties.SetWorkbookOptions.defaultDragFillType.k(), 0));
		// 缓存到Model
		plugin.cacheSpreadModel(sm);
		log.infoEnd("DiAbstractMemMapSheetHandel: end");
	}

	// 清除祥云表格数据
	public void clearSpread() {
		SpreadClientInvoker.invokeSetSpreadJsonMethod(plugin.getClientViewProxy(), plugin.getSpreadKey(),
				getEmptyJson(maxrow,maxcol));
	}

	// 批量更新单元格事件
	public void beforeUpdateMulValue(NotifyEvent event) {
		// Default handling is cancelled so that only the values this method validates and writes
		// reach the model and the client.
		event.setCancel(true); // 阻止默认行为
		SpreadPostDataInfo data = (SpreadPostDataInfo) event.getParam();
		List<LinkedHashMap<String, Object>> value = data.getValues();
		SpreadEasyInvoker invoker = new SpreadEasyInvoker(plugin.getClientViewProxy(), spreadKey);
		invoker.setBatch(true);
		for (LinkedHashMap<String, Object> map : value) {
			// Each posted map carries keys "r", "c" and "v"; the column is used both to address
			// the cell and to find its header sign.
			Cell cell = getSheet().getCell((Integer) map.get("r"), (Integer) map.get("c"));
			String sign = getSignByCol((Integer) map.get("c"));
			String valueString = map.get("v") == null ? "" :map.get("v").toString().trim();
			// The row is marked changed before validation, so even a value that gets cleared still
			// sends the row through save.
			setCellChange(cell);
			// Signed columns go to source or target validation; a sign found in neither map is
			// skipped without touching the cell. Only unsigned columns store the raw trimmed text.
			if (StringUtils.isNotEmpty(sign)) {
				// 源维度区间
				if (isSrcSign(sign)) {
					srcGetValueChange(invoker, cell, sign, valueString);
					continue;
				}
				// 目标维度区间
				if (isTargetSign(sign)) {
					targetValueChange(invoker, cell, sign, valueString);
				}
				continue;
			}
			cell.setValue(valueString);
		}
		// All queued client updates from the loop go out in one batch.
		invoker.startToInvoke();
		plugin.cacheSpreadModel(sm);
	}

	/**
	 * 错误校验
	 * 
	 * @param invoker
	 * @param cell
	 * @param sign
	 * @param value
	 */
	private void srcGetValueChange(SpreadEasyInvoker invoker, Cell cell, String sign, String value) {
		// Resolves the dimension entity from the part after "!", for example "a!b" queries entity
		// "b" by number. A match writes number and name with tarId 0; no match clears both cells
		// and warns only if the user typed something non-empty.
		String dimNumber = getDimNumberByKey(sign);
		DynamicObject dyn = QueryServiceHelper.queryOne(dimNumber, "name", new QFilter[] {
				new QFilter("number", "=", value) });
		if (dyn != null) {
			// 设置单元格的值
			setCellValue(invoker, cell, value, (String) dyn.get("name"), 0L);
		} else {
			setCellValue(invoker, cell, null, null, 0L);
			if (StringUtils.isNotEmpty(value)) {
				plugin.getView()
						.showTipNotification(ResManager.loadKDString("录入的源系统成员在当前实体中不存在，已清除。",
								"SingleMemMapSheetHandel_25", "fi-bcm-formplugin", new Object[0]));
			}
		}
	}

	// 单元格变动事件
	public void afterUpdataValue(EventObject e) {
		// Only cells in columns that have a header sign mark their row as changed.
		Cell cell = (Cell) e.getSource();
		Cell head = getHeader(cell.getCol());
		if(head!=null){
			setCellChange(cell);
		}
	}
	/**
	 * 重建数据
	 */
	private void rebuildData() {
		buildSheet(); //构建空sheet
		//invoker可以使用update方法,像表格写入更新数据
		SpreadEasyInvoker invoker = new SpreadEasyInvoker(plugin.getClientViewProxy(), spreadKey);
		invoker.setBatch(true);
		// 模板数据
		String selectFiled = getSelectFiled();
		// Records come back ordered by dseq, so sheet row order follows stored sequence.
		DynamicObject[] doc = BusinessDataServiceHelper.load(getDynamicObjectType(), selectFiled, new QFilter[] {
				new QFilter("pubmappingid", "=", vo.getDimMapId()) }, "dseq");
		// Example: 10050 records exceed 10000 rows, so 10050 - 10000 + 10 = 60 rows are inserted
		// at index 9999.
		if(null != doc && doc.length>maxrow){
			insertRowFromInxdex(maxrow-1,doc.length-maxrow+10);
		}
		// Rows 0 and 1 hold headers; data starts at row 2, matching the scans in
		// collectDynamicObjects and collectNotDeleteids.
		int row=2;
		log.warn("AbstractMemMapSheetHandel: rebuilddata start");

		//用于根据target的id与表格column的映射关系，后面填数据的时候方便调用，确定在哪一列
		Map<Long,Integer> tarDimIndex = new HashMap<Long, Integer>(16);
		// The per-row rebuildData in this class does not read these maps; they are passed on for
		// overrides that place values by property id.
		tarDimIndex.put(vo.getTargetPro().get(0).getId(), 0);//id对应的列索引
		//用于根据src的id与表格column的映射关系，后面填数据的时候方便调用，确定在哪一列
		Map<Long,Integer> srcDimIndex = new HashMap<Long, Integer>(16);
		srcDimIndex.put(vo.getSourcePro().get(0).getId(), 2);//id对应的列索引
		if (doc != null && doc.length > 0) {
			for (DynamicObject obj : doc) {
				//获取当前数据的column=0
				Cell cell = getSheet().getCell(row, CHANGESIGN_INDEX);
				// Storing id and dseq on column 0 is what lets save tell existing rows from new
				// ones and renumber them.
				cell.setUserObject("id", obj.get("id"));
				cell.setUserObject("seq", obj.get("dseq"));
				//重构行数据，其实就是一行一行的往表格里填数据
				rebuildData(row, obj, invoker, tarDimIndex, srcDimIndex);
				row++;
			}
		}
		log.warn("AbstractMemMapSheetHandel: rebuilddata end");
		//这里调用的JS方法，最后将所有需要在插件界面表格上做的变化全部传送到JS中，由JS执行
		invoker.startToInvoke();

	}

	/**
	 * 重构行数据
	 * 
	 * @param row
	 * @param rowData
	 * @param invoker
	 * @param tarDimIndex
	 * @param srcDimIndex
	 */
	protected void rebuildData(int row, DynamicObject rowData, SpreadEasyInvoker invoker,
			Map<Long,Integer> tarDimIndex, Map<Long,Integer> srcDimIndex) {
		// Writes target number and name to columns 0 and 1 and source number and name to columns 2
		// and 3, both unmarked locally and pushed to the client.
		String number = rowData.getString("targmembnumber");

		// 添加数据
		String name = rowData.getString("targmembname");
		setValueUnChange(row, 0, number);
		invoker.updataValue(row, 0, number);
		setValueUnChange(row, 1, name);
		invoker.updataValue(row, 1, name);

		number = rowData.getString("srcmembnumber");
		name = rowData.getString("srcmembname");
		setValueUnChange(row, 2, number);
		invoker.updataValue(row, 2, number);
		setValueUnChange(row, 3, name);
		invoker.updataValue(row, 3, name);
	}

	/**
	 * Builds num copies of the same index, each meaning one insert at that row; example row 5, num
	 * 3 gives [5, 5, 5]. The local model is adjusted first, then the plugin applies the same
	 * change.
	 */
	public void insertRowFromInxdex(int row, int num) {
		List<Integer> insertdata = new ArrayList<>(num);
		for (int i = 0; i < num; i++) {
			insertdata.add(row);
		}
		AskExcuteInfo excuteinfo = new AskExcuteInfo(0, RowColExcuteEnum.INSERTROW, insertdata);
		excuteinfo.setCon(true);
		SpreadDataModel.adjustSheet(excuteinfo, sm);
		plugin.updateRowAndCol(excuteinfo);
	}

	// 获取当前活动sheet
	protected Sheet getSheet() {
		return sm.getBook().getSheet(0);
	}

	/**
	 * Checks only columns with a header sign, so text in unsigned columns does not make a row
	 * count as filled.
	 */
	protected boolean isAllNone(int row){
		//当前行列数
		for(int col =0;col<getSheet().getMaxColumnCount();col++){
			//获取当前行列标识
			String sign = getSignByCol(col);
			if(sign!=null){
				Cell cell =getSheet().getCell(row, col);
				if(!cellIsNull(cell)){
						return false;
				}
			}
		}
		return true;
	}
	/**
	 * Scans data rows. Unchanged non-empty rows are only added to cells for renumbering. Changed
	 * rows without id become new objects with a global id, mapping id and audit stamps; changed
	 * rows with id are reloaded and overwritten. Emptied rows lose their markers, and an emptied
	 * existing row loses its id so saveData deletes its record. cells receives rows in sheet order
	 * for dealSeq.
	 */
	public Pair<Map<Long, DynamicObject>, List<DynamicObject>> collectDynamicObjects(List<Cell> cells) {
		List<DynamicObject> updateRow = new ArrayList<DynamicObject>();

		// 保存修改行及对应id
		Map<Integer, Object> editids = new HashMap<Integer, Object>();

		// 保存新增数据对象
		Map<Long, DynamicObject> insertRow = new HashMap<>(16);
		for(int row=2;row <getSheet().getMaxRowCount();row++){	
			//获取本行数据
			Cell cell = getSheet().getCell(row, CHANGESIGN_INDEX);
			//当前行是否为全空行
			boolean isAllNone = isAllNone(row);
			if(cell.getUserObject("ischange")==null) {
				if(!isAllNone){
					cells.add(cell);
				}
			} else {
				Object id = cell.getUserObject("id");
				if (id==null) {
					if(isAllNone){
						cell.removeUserObject("ischange");
						continue;
					}
					DynamicObject object = packDynamicObject(row);
					// A null object skips the row before its ischange flag is removed, so the row
					// stays marked.
					if(object==null) {
						continue;
					}
					id = GlobalIdUtil.genGlobalLongId();
					object.set("id",id);
					object.set("pubmappingid",vo.getDimMapId());
					setCreateTimeAndUser(object);
					setModifyTimeAndUser(object);
					insertRow.put((Long) id, object);
					// Writing the new id onto the cell here means collectNotDeleteids, which runs
					// afterwards, keeps the new record from deletion.
					cell.setUserObject("id", id);
					cell.setUserObject("isnew", true);
				} else {
					if(isAllNone){
						cell.removeUserObject("id");
						cell.removeUserObject("ischange");
						continue;
					}
					editids.put(row, id);
				}
				cell.removeUserObject("ischange");
				cells.add(cell);
			}
		}
		//就是将editids中的DynamicObject更新成更改后的DynamicObject
		if (editids.size() > 0) {
			// All edited records are loaded in one call and matched back to their rows by id
			// through resultToMap.
			DynamicObject[] docs = BusinessDataServiceHelper.load(editids.values().toArray(),
					BusinessDataServiceHelper.newDynamicObject(getDynamicObjectType()).getDynamicObjectType());
			Map<Object, DynamicObject> col = resultToMap(docs);
			for (Map.Entry<Integer, Object> v : editids.entrySet()) {
				DynamicObject object = updateDynamicObject(v.getKey(), col.get(v.getValue()));
				setModifyTimeAndUser(object);
				updateRow.add(object);
			}
		}

		return Pair.onePair(insertRow, updateRow);
	}
	/**
	 * Keys each loaded object by its "id" value so collectDynamicObjects can look it up by the id
	 * stored on the row.
	 */
	private Map<Object, DynamicObject> resultToMap(DynamicObject[] objects) {
		Map<Object, DynamicObject> map = new HashMap<>(16);
		for (DynamicObject ob : objects) {
			map.put(ob.get("id"), ob);
		}
		return map;
	}
	protected void setCreateTimeAndUser(DynamicObject object) {
		object.set("creator", RequestContext.get().getUserId());
		object.set("createtime", TimeServiceHelper.now());
	}

	/**
	 * Applied to both new and updated objects, so a new record gets equal creator and modifier
	 * stamps.
	 */
	protected void setModifyTimeAndUser(DynamicObject object) {
		object.set("modifier", RequestContext.get().getUserId());
		object.set("modifytime", TimeServiceHelper.now());
	}

	/**
	 * Row and column counts are embedded as strings in the workbook JSON that the client loads.
	 */
	protected String getEmptyJson(int maxrow,int maxcol){
		return "{\"version\":\"10.0.1\",\"sheets\":{\"sheet1\":{\"name\":\"sheet1\",\"rowCount\":\""+maxrow+"\",\"columnCount\":\""+maxcol+"\"}}}";
	}

	/**
	 * setFrame adds a border entry to the style; background and both alignments are always set.
	 */
	protected Map<String, Object> getStyleMap(boolean setFrame) {
		Map<String, Object> styleMap = new HashMap<>();
		styleMap.put(SpreadProperties.SetCellStyleMethod.BACKCOLOR.k(), "#b2b2b2"); // 背景色
		if (setFrame) { // 边框
			Map<String, Object> styleMap0 = new HashMap<>();
			styleMap0.put("bls", new String[] { "thin" });
			styleMap0.put("blc", new String[] { "#000000" });
			styleMap.put("bl", styleMap0);
		}
		styleMap.put(SpreadProperties.SetCellStyleMethod.HORIZONTALALIGN.k(), 1);// 水平居中
		styleMap.put(SpreadProperties.SetCellStyleMethod.DIRECTIONALIGN.k(), 1);// 垂直居中
		return styleMap;
	}

	/**
	 * Clearing the change flag keeps loaded values from looking like user edits.
	 */
	protected void setValueUnChange(int row, int col, Object value) {
		Cell cell = getSheet().getCell(row, col);
		cell.setValue(value);
		cell.setChangeVal(false);
	}

	public final IFormView getView() {
		return plugin.getView();
	}

	/**
	 * 后处理目标维度值变更事件
	 * 
	 * @param invoker
	 * @param cell
	 * @param sign
	 * @param value
	 */
	protected void targetValueChange(SpreadEasyInvoker invoker, Cell cell, String sign, String value) {
		// Looks the member up in the plugin model's member cache by dimension number; a hit stores
		// the base node id as tarId, which handleTarMem later saves as targmembid. A miss clears
		// the cells and warns only for non-empty input.
		String dimNumber = getDimNumberByKey(sign);
		// 获取维度信息
		IDNumberTreeNode node = MemberReader.findMemberByNumber(plugin.getModelNumber(),dimNumber, value);
		if (!IDNumberTreeNode.NotFoundTreeNode.equals(node)) {
			setCellValue(invoker, cell, value, node.getName(), node.getBaseTreeNode().getId());
		} else {
			setCellValue(invoker, cell, null, null, 0L);
			if (StringUtils.isNotEmpty(value)) {
				plugin.getView()
						.showTipNotification(
								ResManager.loadKDString("录入的目标系统成员在当前体系维度中不存在，已清除。"
										, "SingleMemMapSheetHandel_21", "fi-bcm-formplugin", new Object[0]));
			}
		}

	}

	/**
	 * 设置单元格的值
	 *
	 * @param invoker
	 * @param cell
	 */
	private void setCellValue(SpreadEasyInvoker invoker, Cell cell, String number, String name, Long id) {
		// Relies on the layout of number in one column and name in the next; tarId sits on the
		// number cell.
		cell.setUserObject("tarId", id);
		cell.setValue(number);
		invoker.updataValue(cell.getRow(), cell.getCol(), number);
		getSheet().getCell(cell.getRow(), cell.getCol() + 1).setValue(name);
		invoker.updataValue(cell.getRow(), cell.getCol() + 1, name);
	}

	/**
	 * 根据单元格的key获取维度编码
	 * 
	 * @param key
	 * @return String 编码
	 */
	protected String getDimNumberByKey(String key) {
		// Returns the segment after the first "!": "a!b" gives "b", "a!b!c" gives "b"; a key
		// without "!" comes back unchanged.
		if (key.contains("!")) {
			return key.split("!")[1];
		}
		return key;
	}
	/**
	 * 获取同列中带实体标识的表头单元格
	 * 
	 * @param col
	 * @return
	 */
	protected Cell getHeader(int col) {
		// Scans from row 1 down and never checks row 0; the first cell with an entitysign wins.
		// The scan covers the whole sheet height, which is why getSignByCol caches its result.
		int maxrow = getSheet().getMaxRowCount();
		for (int i = 1; i < maxrow; i++) {
			Cell cell = getSheet().getCell(i, col);
			if (cell.getUserObject("entitysign") != null) {
				return cell;
			}
		}
		return null;
	}

	/**
	 * Sets three levels of change: the cell, the row flag on column 0 read by
	 * collectDynamicObjects, and a sheet flag that actionSave removes.
	 */
	protected void setCellChange(Cell cell) {
		cell.setChangeVal(true);
		Cell seqCell = getSheet().getCell(cell.getRow(), 0);
		// model层修改状态判断
		seqCell.setUserObject("ischange", true);
		getSheet().putUserObject("change", true);
	}

	/**
	 * 保存
	 */
	public void actionSave() {
		// Order is required: collectDynamicObjects must run before collectNotDeleteids because it
		// gives new rows ids and strips ids from emptied rows, and dealSeq needs the new objects
		// it returns. A KDBizException, including one rethrown from saveData, is shown as a tip
		// and sm is not re-cached.
		try {
			log.startWatch();
			initSignColMap();
			checkBeforeSave();
			log.info("PubAbstractMemMapSheetHandel checkData " + plugin.getMemAndComVO().getDimMapId());
			List<Cell> cells = new ArrayList<Cell>();
			Pair<Map<Long, DynamicObject>, List<DynamicObject>> datas = collectDynamicObjects(cells);

			List<Object> notDeleteId = collectNotDeleteids();
			simpleModel();
			if (getSheet().getUserObject() != null) {
				getSheet().getUserObject().remove("change");
			}
			Map<Integer, List<Object>> updateRowSeq = dealSeq(cells, datas.p1);
			log.info("DiAbstractMemMapSheetHandel collectData " + plugin.getMemAndComVO().getDimMapId());
			List<DynamicObject> need2Save = datas.p2;
			// New objects join the updated ones so one save call writes both.
			need2Save.addAll(datas.p1.values());
			saveData(need2Save, notDeleteId, updateRowSeq);
			writeSaveSuccessLog();
			plugin.getView().showSuccessNotification(
					ResManager.loadKDString("保存成功。", "AbstractMemMapSheetHandel_2", "fi-bcm-formplugin", new Object[0]));
			plugin.cacheSpreadModel(sm);
			log.infoEnd("DiAbstractMemMapSheetHandel saveData " + plugin.getMemAndComVO().getDimMapId());
		} catch (KDBizException e) {
			getView().showTipNotification(e.getMessage());
		}

	}

	/**
	 * 获取已保存的ids
	 * 
	 * @return
	 */
	private List<Object> collectNotDeleteids() {
		// Every row with an id on column 0 survives; saveData deletes this mapping's records whose
		// ids are absent.
		List<Object> nodeleteid = new ArrayList<Object>();
		for (int row = 2; row < getSheet().getMaxRowCount(); row++) {
			Cell cell = getSheet().getCell(row, 0);
			Object id = cell.getUserObject("id");
			if (id != null) {
				nodeleteid.add(id);
			}
		}
		return nodeleteid;

	}

	private void saveData(List<DynamicObject> need2Save, List<Object> notDeleteId,
			Map<Integer, List<Object>> updateRowSeq) {
		// Delete, save and sequence shift share one transaction; any throwable marks rollback and
		// is rethrown as KDBizException carrying its message.
		try (TXHandle tx = TX.required(this.getClass().getName())) {
			try {
				QFilter notid = new QFilter("id", "not in", notDeleteId);
				QFilter dimmap = new QFilter("pubmappingid", "=", vo.getDimMapId());
				DeleteServiceHelper.delete(getDynamicObjectType(), new QFilter[] { notid, dimmap });
				SaveServiceHelper.save(need2Save.toArray(new DynamicObject[0]));
				updateSeq(updateRowSeq);
			} catch (Throwable e1) {
				tx.markRollback();
				throw new KDBizException(e1.getMessage());
			}
		}
	}
	/**
	 * 简单化Model.
	 */
	protected void simpleModel() {
		// Skips rows still flagged as changed and header rows marked on column 0; every other cell
		// loses its dimension flag and change mark.
		for (int row = 0; row < getSheet().getMaxRowCount(); row++) {
			Cell seqCell = getSheet().getCell(row, 0);
			if (seqCell.getUserObject("ischange") != null || seqCell.getUserObject("entitysign") != null) {
				continue;
			}
			for (int col = 0; col < getSheet().getMaxColumnCount(); col++) {
				Cell cell = getSheet().getCell(row, col);
				cell.removeUserObject("KEY_DIM_FLAG");
				cell.setChangeVal(false);
			}
		}
	}
	/**
	 * 处理序号问题
	 * 
	 * @param cells
	 * @param insertRow
	 * @return
	 */
	protected Map<Integer, List<Object>> dealSeq(List<Cell> cells, Map<Long, DynamicObject> insertRow) {
		// Walks cells in sheet order. A new row gets previous seq + 1; an existing row's stored
		// seq is shifted by the number of new rows before it, and its id is grouped under that
		// shift. Example: A(seq 1), N(new), B(seq 2) gives A=1, N=2, B=3, and {1: [B]}.
		int insertRowNum = 0;
		int preSeq = 0;
		Map<Integer, List<Object>> updateRowSeq = new HashMap<Integer, List<Object>>(16);
		for (Cell cell : cells) {
			// 不在存在非新增修改行获取序号
			int seq;

			Long id = (Long) cell.getUserObject("id");
			if ((boolean) cell.getUserObject("isnew", false)) {
				seq = preSeq + 1;
				DynamicObject row = insertRow.get(id);
				if (row != null) {
					row.set("dseq", seq);
				}
				insertRowNum++;
				preSeq = seq;
			} else {
				if (insertRowNum != 0) {
					updateRowSeq.computeIfAbsent(insertRowNum, l -> new ArrayList<Object>());
					List<Object> ids = updateRowSeq.get(insertRowNum);
					ids.add(id);
				}
				// Rows reaching here are expected to carry a "seq" user object, as rows loaded by
				// rebuildData do.
				seq = (int) cell.getUserObject("seq") + insertRowNum;
				preSeq = seq;
			}
			cell.removeUserObject("isnew");
			cell.setUserObject("seq", seq);
		}

		return updateRowSeq;
	}
	/**
	 * 更新序号
	 * 
	 * @param updateRowSeq
	 */
	private void updateSeq(Map<Integer, List<Object>> updateRowSeq) {
		// Issues one UPDATE per shift amount, adding k to fseq for the listed ids, inside the
		// saveData transaction.
		updateRowSeq.forEach((k, v) -> {
			SqlBuilder sql = new SqlBuilder();
			sql.append("update t_bcm_issinglemap set fseq = fseq + ? where", k);
			sql.appendIn("fid", v);
			DB.execute(BCMConstant.DBROUTE, sql);
		});
	}

	/**
	 * 写保存日志
	 */
	protected void writeSaveSuccessLog() {
		// Uses the focused tree node's text in the log message and falls back to a default name
		// when the chain hits null.
		TreeView tree = (TreeView) getView().getControl("simpletree");
		String nodeName;
		try {
			nodeName = tree.getTreeState().getFocusNode().get("text").toString();
		} catch (NullPointerException e) {
			nodeName = ResManager.loadKDString("成员映射", "AbstractMemMapSheetHandel_3",
					"fi-bcm-formplugin", new Object[0]);
		}
		String name = ResManager.loadKDString("公共成员映射", "AbstractMemMapSheetHandel_16",
				"fi-bcm-formplugin", new Object[0]);
		plugin.writeMultiLangLog(
				new OpNameMultiLangEnumBridge("保存公共成员映射", "AbstractMemMapSheetHandel_15", "fi-bcm-formplugin",
						"Save public mapping"),
				new OPDescMultiLangEnumBridge("%1$s，%2$s保存成功。", "AbstractMemMapSheetHandel_12",
						"fi-bcm-formplugin", new String[] { name, nodeName }));
	}
	private String getOperationSave() {
		return ResManager.loadKDString("保存公共成员映射",
				"AbstractMemMapSheetHandel_15", "fi-bcm-formplugin", new Object[0]);
	}

	/**
	 * 根据维度，系统对象构建单元格Key
	 * @param entity 系统
	 * @param dimNum 维度
	 * @return
	 */
	protected String buildColEntityKey(String entity,String dimNum) {
		// Column keys take the form "entity!dim"; "!" is what initSignColMap and getDimNumberByKey
		// rely on.
		return entity+"!"+dimNum;
	}
	
	/**
	 * 根据系统/维度构建单元格Key
	 * @param node 系统/维度节点
	 * @return
	 */
	protected String buildEntityNameByNode(MemAndComVO.Node node) {
		return buildColEntityKey(node.getEntityName(),node.getNumber());
	}

	/**
	 * 获取模板列上的标识
	 * @param col
	 * @return
	 */
	protected String getSignByCol(int col) {
		// A null result is cached too, so each column's header is searched at most once.
		if (colSignIndex == null) {
			colSignIndex = new HashMap<>();
		}
		if(!colSignIndex.containsKey(col)) {
			Cell head = getHeader(col);
			if (head != null) {
				colSignIndex.put(col, head.getUserObject("entitysign").toString());
			}else{
				colSignIndex.put(col, null);//缓存空标识，避免重复查找表头
			}
		}
		return colSignIndex.get(col);
	}

	protected int getFirstSrcCol() {
		// Returns -1 when the page cache has no "firstsrc" entry; cacheFirstSrcCol stores the
		// value as text.
		String firstSrc = plugin.getPageCache().get("firstsrc");
		if(firstSrc==null) {
			return -1;
		}
		return Integer.parseInt(firstSrc);
	}

	protected void cacheFirstSrcCol(int col) {
		plugin.getPageCache().put("firstsrc", col+"");
	}

	/**
	 * 初始化目标，源维度列标识
	 *
	 */
	public void initSignColMap() {
		// Reads only row 1. Without a cached first source column, every sign containing "!" is
		// treated as a target.
		srcSignColIndex = new HashMap<>();
		targetSignColIndex = new HashMap<>();
		otherSignColIndex = new HashMap<>();
		int maxcol = getSheet().getMaxColumnCount();
		for(int col = 0;col<maxcol;col++){
			Cell cell = getSheet().getCell(1, col);
			if(cell.getUserObject("entitysign")!=null){
				String sign  = cell.getUserObject("entitysign").toString();
				if(sign.contains("!")){
					int firstSrcCol = getFirstSrcCol();
					if(firstSrcCol != -1 && col>=firstSrcCol){
						srcSignColIndex.put(sign, col);
					}else {
						targetSignColIndex.put(sign, col);
					}	
				}else{
					otherSignColIndex.put(sign, col);
				}
			}
		}
	}
	
	/**
	 * Returns -1 when the sign has no source column, building the maps first if they are missing.
	 */
	protected int getSrcColByEntity(String entity,String dimNum) {
		String entitySign = getEntitySign(entity, dimNum);
		if (srcSignColIndex == null) {
			initSignColMap();
		}
	Integer col = srcSignColIndex.get(entitySign);
		return col==null?-1:col;
	}

	protected int getTargetColByEntity(String entity,String dimNum) {
		String entitySign = getEntitySign(entity, dimNum);
		if (targetSignColIndex == null) {
			initSignColMap();
		}
	Integer col = targetSignColIndex.get(entitySign);
		return col==null?-1:col;
	}

	/**
	 * 判断是否为目标列
	 * 
	 * @param sign
	 * @return
	 */
	private boolean isTargetSign(String sign) {
		if(targetSignColIndex == null) {
			initSignColMap();
		}
		return targetSignColIndex.containsKey(sign);
	}
	/**
	 * 判断是否为源列
	 * 
	 * @param sign
	 * @return
	 */
	private boolean isSrcSign(String sign) {
		if(srcSignColIndex == null) {
			initSignColMap();
		}
		return srcSignColIndex.containsKey(sign);
	}
	
	/**
	 * 获取系统/维度 对应的 sign
	 * @param entity
	 * @param dimNum
	 * @return
	 */
	private String getEntitySign(String entity,String dimNum) {
		// handleTarMem and handleSrcMem pass a full "entity!dim" key with a null dimNum, so the
		// key is used as is unless the enum lookup returns a number for it.
		if(dimNum != null) {
			entity = buildColEntityKey(entity, dimNum);
		}else {
			String number =DimEntityNumEnum.getNumberByEntieyNum(entity);
			if(StringUtils.isNotEmpty(number)) {
				entity = buildColEntityKey(entity, number);
			}
		}
		return entity;
	}

	protected boolean cellIsNull(Cell cell) {
		// A null value and a value whose text is empty both count as empty.
		return cell.getValue()==null ? true : StringUtils.isEmpty(cell.getValue().toString());
	}

	/**
	 * 设置下拉框内容
	 * 
	 * @param arg
	 */
	public void setSpreadF7Item(F7ItemFillBackArgs arg) {
		// The client shows the chosen name while the model cell stores the id, and the row is
		// marked changed.
		SpreadEasyInvoker invoker = new SpreadEasyInvoker(plugin.getClientViewProxy(), spreadKey);
		Cell cell = getSheet().getCell(arg.getR(), arg.getC());
		invoker.updataValue(arg.getR(), arg.getC(), arg.getName());
		cell.setValue(arg.getId());
		setCellChange(cell);
		invoker.startToInvoke();
		plugin.cacheSpreadModel(sm);
	}
	//打包一个新的DynamicObject
	protected DynamicObject packDynamicObject(int row) {
		return getDynamicObject(row,null);
	}
	//更新一个DynamicObject
	protected DynamicObject updateDynamicObject(int row, DynamicObject oldValue) {
		return getDynamicObject(row,oldValue);
	}
	
	/**
	 * A null object means a new record; target fields are filled before source fields.
	 */
	protected DynamicObject getDynamicObject(int row,DynamicObject object) {
		boolean isNew = false;
		if(object == null){
			isNew = true;
			object = BusinessDataServiceHelper.newDynamicObject(getDynamicObjectType());
		}
		handleTarMem(row, object, isNew);
		handleSrcMem(row, object, isNew);

		return object;

	}

	/**
	 * Each target property writes the same fields, so with several properties the last one wins.
	 * The number cell must hold a value, and targmembid comes from the tarId left by validation.
	 */
	private void handleTarMem(int row, DynamicObject object,boolean isNew) {
		for(MemAndComVO.Node node : vo.getTargetPro()) {
			String entityKey = buildEntityNameByNode(node);
			int col =getTargetColByEntity(entityKey,null);
			//获取当前行中本个node下entity的值
			Cell cell=getSheet().getCell(row, col); // 目标系统成员 ， 必须存在
			object.set("targmembnumber", cell.getValue().toString());
			object.set("targmembid", cell.getUserObject("tarId"));

			cell=getSheet().getCell(row, col+1);
			object.set("targmembname", cell.getValue()==null?"":cell.getValue().toString());
		}
	}

	/**
	 * Source fields work the same way, with the last property winning. scope is fixed to "1", and
	 * a single entry row is reused or added.
	 */
	private void handleSrcMem(int row, DynamicObject object,boolean isNew) {
		String srcmembnumber="";
		for(MemAndComVO.Node node : vo.getSourcePro()) {
			String entityKey = buildEntityNameByNode(node);
			int col =getSrcColByEntity(entityKey,null);
			//获取当前行中本个node下entity的值
			Cell cell=getSheet().getCell(row, col); // 源系统成员
			srcmembnumber = cell.getValue().toString();
			object.set("srcmembnumber", srcmembnumber);
			cell=getSheet().getCell(row, col+1);
			object.set("srcmembname", cell.getValue()==null?"":cell.getValue().toString());
		}
		object.set("scope", "1");
		DynamicObjectCollection issinglemapentry = object.getDynamicObjectCollection("issinglemapentry");
		// This placeholder is replaced in every branch below.
		DynamicObject singleEntry = new DynamicObject();
		if(isNew){
			singleEntry = issinglemapentry.addNew();
		}else{
			if(issinglemapentry.size()>0){
				singleEntry = issinglemapentry.get(0);
			}else {
				 singleEntry = issinglemapentry.addNew();
			}
		}
		// The entry's source dimension is always the first source property, whichever property
		// supplied the number.
		singleEntry.set("srcdim", vo.getSourcePro().get(0).getId());
		singleEntry.set("srcmemnumber", srcmembnumber);
		singleEntry.set("seq", 0);
	}

}
