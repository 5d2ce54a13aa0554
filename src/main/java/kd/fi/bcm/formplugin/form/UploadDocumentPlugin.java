/*
 * Backs two forms that share one document entity: a folder dialog that creates or renames a
 * folder, and an upload dialog that stores files or hyperlinks under a folder. The confirm click
 * is routed by the current form's entity id, either to handleDocAdd for folders or to
 * handleDocUpload, which validates the input and passes it to saveUploadData. Both paths read the
 * model id, the catalog id and the action name from the form's custom parameters. relateToParent
 * places each new record under the catalog id with the next sequence number. Recipients picked in
 * the user dialog are kept in the page cache, and sendMsg notifies them from there after a
 * successful upload.
 */
package kd.fi.bcm.formplugin.form;

import com.google.common.collect.Sets;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.message.MessageBcmServiceHelper;
import kd.fi.bcm.business.permission.UserDistributeServiceHelper;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.Permission.DataTypeEnum;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.util.DocumentUtils;

import org.apache.commons.collections.CollectionUtils;

public class UploadDocumentPlugin extends AbstractBaseFormPlugin {

	/**
	 * Action-name parameter value meaning a new folder is being created; any other value means the
	 * folder whose id is the catalog id is being edited.
	 */
	private final static String ADD_NEW = "addnew";
	/**
	 * Custom parameter key holding the catalog id as a string; it is parsed with Long.parseLong,
	 * and 0 stands for the root.
	 */
	private final static String CATALOG_ID = "catalogid";
	private final static String ATTACHMENT_PANEL = "attchment";
	/**
	 * Entity holding folders, files and hyperlinks alike, told apart by the type field: 1 for a
	 * folder, 0 for a file, 2 for a hyperlink. It is also the entity id of the folder form, whose
	 * confirm goes to handleDocAdd.
	 */
	private final static String DOC_ADD = "bcm_docmodel";
	/**
	 * Entity id of the upload form; confirm on that form goes to handleDocUpload.
	 */
	private final static String DOC_UPLOAD = "bcm_doc_uploads";
	/**
	 * Dimension fields whose pickers only allow leaf members; entity is added separately in
	 * initialize with a common picker.
	 */
	private final static Set<String> dimKeys = Sets
			.newHashSet(new String[]{"scenario", "year", "period"});
	/**
	 * Type codes as the string values of the model's type field; the stored records use the byte
	 * values 0 and 2.
	 */
	private static final String FILE = "0";
	private static final String HYPERLINK = "2";

 	@Override public void initialize(){
		super.initialize();
		Map<String, SingleF7TypeEnum> map = new HashMap<>();
		asMapF7toType(new ArrayList<>(dimKeys), SingleF7TypeEnum.LEAF, map);
		map.put("entity",SingleF7TypeEnum.COMMON);
		initSingleMemberF7(map);

 	}

 	@Override public void registerListener(EventObject e){
		super.registerListener(e);
		this.addClickListeners("confirm", "cancel", "cover", "user");
		// Limits the permission class picker by the model id passed in as KEY_MODEL_ID.
		PermClassEntityHelper.setPermClassFilter((BasedataEdit) this.getControl("permclass"),
				getFormCustomParam("KEY_MODEL_ID"));
	}

	/**
	 * Runs in order: assemModel fills an edited folder's fields, initModel copies any dimension
	 * members passed by the caller, then the type defaults to file, so the hyperlink field starts
	 * hidden.
	 */
	@Override public void afterCreateNewData(EventObject e){
		super.afterCreateNewData(e);
		assemModel();
		initModel();
		getModel().setValue("type", FILE);
		getView().setVisible(false, "hyperlink");
	}

	/**
	 * Copies scenario, year, period and entity from the caller's parameters; a missing parameter
	 * leaves that field at its default.
	 */
	private void initModel() {
		Object scene = getFormCustomParam("scenario");
		if(scene != null){
			getModel().setValue("scenario",scene);
		}

		Object year = getFormCustomParam("year");
		if(year != null){
			getModel().setValue("year",year);
		}

		Object period = getFormCustomParam("period");
		if(period != null){
			getModel().setValue("period",period);
		}

		Object entity = getFormCustomParam("entity");
		if(entity != null){
			getModel().setValue("entity",entity);
		}
	}

	private QFilter getIdQfilter(long catalogid) {
		return new QFilter("id", "=", catalogid);
	}

	/**
	 * Only for editing: loads the folder named by the catalog id, shows its name and description,
	 * sets the data entity id to that catalog id and loads its permission class. For a new folder
	 * the catalog id is instead the parent.
	 */
	private void assemModel() {
		String actionName = (String) getView().getFormShowParameter().getCustomParam("actionname");
		if(!ADD_NEW.equals(actionName)){
			long catalogid =  Long.parseLong((String) getView().getFormShowParameter().getCustomParam(CATALOG_ID));
			DynamicObject dy = QueryServiceHelper.queryOne(DOC_ADD, "name,description", new QFilter[]{getIdQfilter(catalogid)});
			getModel().setValue("name", dy.getString("name"));
			getModel().setValue("description", dy.getString("description"));
			Long modelid =(Long) getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
			getModel().getDataEntity().set("id", getView().getFormShowParameter().getCustomParam(CATALOG_ID));
			PermClassEntityHelper.loadPermClass(getModel(),modelid, false);

		}
	}


	@Override public void propertyChanged(PropertyChangedArgs e){
		super.propertyChanged(e);
		String name = e.getProperty().getName();
		if("user".equals(name)){
			Object user = getModel().getValue("user");
			// Clearing the user field drops the cached selection, so the picker next opens with
			// nothing preselected.
			if(user == null || StringUtils.isEmpty(user.toString())){
				getView().getPageCache().remove("users");
			}

		}
		if("sendmsg".equals(name)){
			// The user field is editable only while message sending is switched on.
			Boolean send = (Boolean) e.getChangeSet()[0].getNewValue();
			getView().setEnable(send, "user");
		}
		if("type".equals(name)) {
			Object type = getModel().getValue("type");
			// Type 2 shows the hyperlink field and hides the attachment panel; any other type does
			// the reverse.
			getView().setVisible(!HYPERLINK.equals(type), "attchment");
			getView().setVisible(HYPERLINK.equals(type), "hyperlink");
		}
	}

	@Override public void click(EventObject evt){
		super.click(evt);
		String entityId = ((Control) evt.getSource()).getView().getEntityId();
		String key =  ((Control) evt.getSource()).getKey();
		if("confirm".equals(key)) {

			// The entity id of the clicked control's view picks the handler; confirm on any other
			// form does nothing.
			switch(entityId){
				case DOC_ADD:
					handleDocAdd();
					break;
			    case DOC_UPLOAD:
			    	handleDocUpload();
			    	break;
				default:
					break;
			}

		} else if("cancel".equals(key)) {
			getView().close();
		}else if("user".equals(key)){
			// Opens the recipient picker modally, passing the previous selection from the page
			// cache; the result arrives in closedCallBack under action id user.
			FormShowParameter showParameter = new FormShowParameter();
			showParameter.setFormId("bcm_docuser");
			showParameter.setCustomParam("users", getView().getPageCache().get("users"));
			showParameter.setCloseCallBack(new CloseCallBack(this, "user"));
			showParameter.getOpenStyle().setShowType(ShowType.Modal);
			this.getView().showForm(showParameter);
		}
	}

	@Override public void closedCallBack(ClosedCallBackEvent closedCallBackEvent){
		super.closedCallBack(closedCallBackEvent);
		String key = closedCallBackEvent.getActionId();
		if("user".equals(key)){
			// p1: 类型到id列表; p2: 类型到名称列表
			Pair<Map<String, List<Long>>, Map<String,List<String>>> returnData = (Pair<Map<String, List<Long>>, Map<String, List<String>>>) closedCallBackEvent
					.getReturnData();
			// A null result means the picker was closed without a choice, so the current selection
			// stays.
			if (returnData == null) {
				return;
			}
			Map<String, List<Long>> type2ids = returnData.p1;
			Map<String, List<String>> type2Names = returnData.p2;
			String boseUser = "";
			String boseGroup="";
			// Collects recipient ids: picked users directly, and picked groups expanded to their
			// member users.
			List<Long> userIds = new ArrayList<>();
			if(type2Names.containsKey("bos_user")){
				boseUser = String.join(";", type2Names.get("bos_user"));
				userIds.addAll(type2ids.get("bos_user"));
			}
			if(type2Names.containsKey("bos_usergroup")){
				boseGroup = String.join(";", type2Names.get("bos_usergroup"));
				DynamicObjectCollection users = UserDistributeServiceHelper.queryAllUsersByGroupIds(type2ids.get("bos_usergroup"));
				List<Long> ids = (List<Long>) users.stream().map(user-> user.getLong("user")).collect(Collectors.toList());
				userIds.addAll(ids);
			}
			// The field shows group names before user names. The cache keeps the typed id map for
			// reopening the picker, the flat id list for sendMsg and both name strings for the
			// message text.
			getModel().setValue("user", boseGroup + boseUser);
			getPageCache().put("users", ObjectSerialUtil.toByteSerialized(type2ids));
			getPageCache().put("userId", ObjectSerialUtil.toByteSerialized(userIds));
			getPageCache().put("userName",boseUser);
			getPageCache().put("groupname",boseGroup);

		}
	}

	/**
	 * Creates or renames a folder. Stops with a tip when the name is empty or taken; otherwise it
	 * saves the record, saves its permission class with ADDNEW or EDIT, logs the operation and
	 * returns the folder id to the parent before closing.
	 */
	private void handleDocAdd() {
		String nmae = String.valueOf(getModel().getValue("name"));
		if(StringUtils.isEmpty(nmae)){
			getView().showTipNotification(ResManager.loadKDString("文件夹名称不能为空。", "UploadDocumentPlugin_1", "fi-bcm-formplugin"));
			return;
		}
		String actionName = (String) getView().getFormShowParameter().getCustomParam("actionname");
		if(checkExist(nmae,actionName)) {
			getView().showTipNotification(ResManager.loadKDString("文件夹名称已存在，不能重复。", "UploadDocumentPlugin_2", "fi-bcm-formplugin"));
			return;
		}
		long catalogid = Long.parseLong((String) getView().getFormShowParameter().getCustomParam(CATALOG_ID));
		DynamicObject document;
		OperationStatus status;
		String editName = "";
		// New folders get a fresh id and are placed under the catalog id. Edits load the catalog
		// id itself and record the name change as old->new for the log, for example docs->reports.
		if (ADD_NEW.equals(actionName)) {
			document = BusinessDataServiceHelper.newDynamicObject(DOC_ADD);
			assemForAdd(document);
			DimensionServiceHelper.initObject4BaseInfo(document);
			status = OperationStatus.ADDNEW;
		}else{
			status = OperationStatus.EDIT;
			document = BusinessDataServiceHelper.loadSingle(catalogid, DOC_ADD);
			editName = document.getString("name");
			document.set("name", getModel().getValue("name"));
			document.set("description", getModel().getValue("description"));
			editName = editName +"->"+getModel().getValue("name");

			// Stamps the current time and the current user as modifier; the user is a bos_user
			// object carrying only the id.
			RequestContext tx = RequestContext.get();
			LocalDateTime localDateTime = LocalDateTime.now();
			ZoneId zone = ZoneId.systemDefault();
			Instant instant = localDateTime.atZone(zone).toInstant();
			Date createTime = Date.from(instant);
			document.set("modifytime", createTime);
			DynamicObject user = BusinessDataServiceHelper.newDynamicObject("bos_user");
			user.set("id", tx.getUserId());
			document.set("modifier",user);
		}
		BusinessDataWriter.save(document.getDataEntityType(), new Object[]{document});
		// Must follow the save, because an edited folder is first loaded and a new one gets its id
		// in assemForAdd, and the permission class is stored against that id.
		PermClassEntityHelper.savePermClass(getModel(),
				this.getModel().getDataEntity().getDataEntityType().getName(), document.getLong("id"),
				getFormCustomParam("KEY_MODEL_ID"), status);

		//增加日志
		if(document!=null){
			String opName = "";
			String opDescribe = "";

			if(ADD_NEW.equals(actionName)) {
				opName = ResManager.loadKDString("创建文件夹", "UploadDocumentPlugin_18", "fi-bcm-formplugin");
				opDescribe = String.format(ResManager.loadKDString("%s 文件夹创建成功", "UploadDocumentPlugin_20", "fi-bcm-formplugin"), document.getString("name"));
			}else{
				opName = ResManager.loadKDString("编辑文件夹", "UploadDocumentPlugin_19", "fi-bcm-formplugin");
				opDescribe =String.format(ResManager.loadKDString("%s 文件夹编辑成功", "UploadDocumentPlugin_21", "fi-bcm-formplugin"), editName);
			}

			Long modelId = (Long)getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
			OperationLogUtil.writeOperationLog(opName,opDescribe,modelId,DOC_ADD);
		}
		getView().returnDataToParent(document.getLong("id"));
		getView().close();
	}

	/**
	 * Returns true when the name may not be used: it equals the localized root folder name, or
	 * another folder (type 1) in the same model already has it. When editing, the folder itself is
	 * excluded by id, so saving an unchanged name passes.
	 */
	private boolean checkExist(String name, String actionName) {
		if(name.equals(ResManager.getLocaleString("根", "DocumentManagePlugin_31","fi-bcm-formplugin").toString())){
			return true;
		}
		long catalogid = Long.parseLong((String) getView().getFormShowParameter().getCustomParam(CATALOG_ID));
		Long modelid =(Long) getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
		QFilter qf = new QFilter("model", "=", modelid).and("name", "=", name).and("type", "=", "1");
		if (!ADD_NEW.equals(actionName)) {
			qf.and("id", "not in", catalogid);
		}
		DynamicObjectCollection load = QueryServiceHelper.query(DOC_ADD, "id,name", new QFilter[]{qf});
		if (CollectionUtils.isEmpty(load)) {
			return false;
		}
		return true;
	}
    /**
     * Gathers the input as a list of maps: one map holding name and address for a hyperlink, or
     * the attachment panel's entries for files. Stops with a tip on an empty list, a rejected file
     * extension or a name over 128 characters; otherwise hands the list to saveUploadData.
     */
    private void handleDocUpload(){
    	Object type = getModel().getValue("type");
    	List<Map<String, Object>> attachmentData = new ArrayList<>(10);
    	if(HYPERLINK.equals(type)){
			Object name = getModel().getValue("name");
			Object address = getModel().getValue("address");
			Map<String, Object> attachment = new HashMap<>(10);
			attachment.put("name",name);
			attachment.put("address",address);
			attachmentData.add(attachment);

		}else{
		    Control attachmentControl = this.getView().getControl(ATTACHMENT_PANEL);
		    AttachmentPanel panel = (AttachmentPanel) attachmentControl;
		    attachmentData = panel.getAttachmentData();
		}
	    if (kd.bos.orm.util.CollectionUtils.isEmpty(attachmentData)) {
			getView().showTipNotification(ResManager.loadKDString("请上传文件。", "UploadDocumentPlugin_3", "fi-bcm-formplugin"));
			return;
		}
	    for (Map<String, Object> attachmentMap: attachmentData) {
			String name = String.valueOf(attachmentMap.get("name"));

			if(!HYPERLINK.equals(type)){
			    // The extension is the text after the last dot; a name with no dot yields the
			    // whole name, for example report.final.txt gives txt.
			    String[] split = name.split("\\.");
				String extend = split[split.length - 1];

				// 不支持上传 log 文件
				if ("log".contains(extend)) {
					getView().showTipNotification(
							String.format(ResManager.loadKDString("不支持上传扩展名为“%s”的文件。",
									"UploadDocumentPlugin_4", "fi-bcm-formplugin"), extend));
					return;
				}
			}
		    if (name.toCharArray().length > 128) {
				getView().showTipNotification(String.format(
						ResManager.loadKDString("文件名“%s”太长。", "UploadDocumentPlugin_5", "fi-bcm-formplugin"), name));
				return;
			}
		}
		saveUploadData(attachmentData,type);
	}

	/**
	 * Returns true, after showing a tip, when the upload must stop. Duplicate names within the
	 * batch stop it first: a.txt, a.txt, b.txt has 2 distinct names out of 3. Then records of the
	 * same model, type and names are looked up in the folder with the current dimension string.
	 */
	private boolean checkFileExist(List<Map<String, Object>> attachmentData, boolean isCover,Object type) {
		List<String> names = attachmentData.stream().map(v -> String.valueOf(v.get("name"))).collect(Collectors.toList());
		long count = names.stream().distinct().count();
		boolean isRepeat = count < names.size();
		if (isRepeat) {
			getView().showTipNotification(ResManager.loadKDString("上传的文件中存在重复文件，请删除重复文件再上传。",
					"UploadDocumentPlugin_7", "fi-bcm-formplugin"));
			return true;
		}

		Long modelid =(Long) getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
		boolean admin = MemberPermHelper
				.ifUserHasRootPermByModel(Long.parseLong(RequestContext.get().getUserId()), String.valueOf(modelid));
		String qfType = HYPERLINK.equals(type)?HYPERLINK:FILE;
		QFilter qf = new QFilter("model", "=",modelid).and("name", "in", names).and("type", "=", qfType);
		// For a non-admin overwriting, only records the user has no or read-only rights to are
		// looked up, so any hit means a file that may not be replaced.
		if (!admin && isCover) {    // 管理员或不是覆盖的，不用限制只读权限的文件
			qf.and("id", "in", DocumentUtils.getPermIds(modelid, DataTypeEnum.NO, DataTypeEnum.READ));
		}
		long catalogid = Long.parseLong((String) getView().getFormShowParameter().getCustomParam(CATALOG_ID));
		//根目录时不按父id过滤
		if (!String.valueOf(0).equals(String.valueOf(catalogid)) || QueryServiceHelper.exists(DOC_ADD, catalogid)) {
			qf.and("parentid", "=", catalogid);
		}
		StringBuffer dimFilterBuffer = DocumentUtils.getDimFilterBuffer(getModel());
		boolean hasDimFilter = dimFilterBuffer.length() > 0;
		if (hasDimFilter) {
			qf.and("dims", "=", dimFilterBuffer.toString());
		}
		DynamicObjectCollection load = QueryServiceHelper.query(DOC_ADD, "id,name", new QFilter[]{qf});
		// No match means no conflict. With matches, a non-admin overwrite is refused, a plain
		// upload is refused as already existing, and an admin overwrite passes.
		if (load != null && load.size() == 0) {
			return false;
		}
		if (load != null) {
			String nameList = load.stream().map(v -> v.getString("name")).distinct().collect(Collectors.joining(","));
			if (!admin && isCover) {
				getView().showTipNotification(String.format(
						ResManager.loadKDString("“%s”存在无权限或只读权限的文件，不允许覆盖。", "UploadDocumentPlugin_8",
								"fi-bcm-formplugin"), nameList));
				return true;
			}
			if (!isCover) {
				getView().showTipNotification(
						String.format(ResManager.loadKDString("文件“%s”已存在。", "UploadDocumentPlugin_9", "fi-bcm-formplugin"), nameList));
				return true;
			}

		}
		return false;
	}

	/**
	 * Builds one new record per list entry and saves them in one batch; handleDocUpload only calls
	 * this with a non-empty list, so documents[0] exists. With cover on, same-name records of the
	 * same type in the folder are deleted first, skipping ones the user holds no or read-only
	 * rights to unless the user is admin.
	 */
	private void saveUploadData(List<Map<String, Object>> attachmentData,Object type) {
		boolean cover = getModel().getDataEntity().getBoolean("cover");
		if(checkFileExist(attachmentData,cover,type)){
			return;
		}
    	Long modelid =(Long) getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
    	DynamicObject[] documents = new DynamicObject[attachmentData.size()] ;
		StringBuffer dimFilterBuffer = DocumentUtils.getDimFilterBuffer(getModel());
		boolean hasDimFilter = dimFilterBuffer.length() > 0;
		int i = 0;
		for (Map<String, Object> attachment : attachmentData) {
			        //覆盖逻辑
			        if(cover) {
						boolean admin = MemberPermHelper
								.ifUserHasRootPermByModel(Long.parseLong(RequestContext.get().getUserId()), String.valueOf(modelid));
						String typeQf = HYPERLINK.equals(type)?HYPERLINK:FILE;
						QFilter qf = new QFilter("model", "=",modelid).and("name","=",attachment.get("name")).and("type", "=", typeQf);
						if (!admin) {
							qf.and("id", "not in", DocumentUtils.getPermIds(modelid, DataTypeEnum.NO, DataTypeEnum.READ));
						}

						long catalogid = Long.parseLong((String) getView().getFormShowParameter().getCustomParam(CATALOG_ID));
						// Catalog id 0 means the root, so no parent filter is added; a catalog id
						// that matches no record also leaves the filter off.
						DynamicObject parent = String.valueOf(0).equals(String.valueOf(catalogid))?null:QueryServiceHelper.queryOne(DOC_ADD, "id", this.getIdQfilter(catalogid).toArray());
						if (parent != null) {
							qf.and("parentid", "=", parent.getLong("id"));
						}

						if (hasDimFilter) {
							qf.and("dims", "=", dimFilterBuffer.toString());
						}

						DynamicObjectCollection load = QueryServiceHelper.query(DOC_ADD, "id,model,name,dims", new QFilter[]{qf});
						if (CollectionUtils.isNotEmpty(load)) {
							for (DynamicObject dynamicObject : load) {
								String dims = dynamicObject.getString("dims");
								// Without a dimension filter the query matches any dims, so only
								// records with an empty dimension string are deleted; with one,
								// the matching records already carry that string.
								if (hasDimFilter && StringUtils.isNotEmpty(dims) || (!hasDimFilter && StringUtils.isEmpty(dims))) {
									BusinessDataWriter.delete(DOC_ADD, new QFilter[]{new QFilter("id", "=", dynamicObject.getLong("id"))});
								}
							}
						} else {
							// With nothing to delete, the conflict check runs again and may stop
							// the whole upload.
							if (checkFileExist(attachmentData, cover,type)) {
								return;
							}
						}

					}

					DynamicObject document = BusinessDataServiceHelper.newDynamicObject(DOC_ADD);
					// The id is set before assemForUpload, which stores the file under it and
					// links the attachment row to it.
					long id = DBServiceHelper.genGlobalLongId();
					document.set("id", id);
					document.set("dims", dimFilterBuffer.toString());
					document.set("number", "doc" + id);
					if(HYPERLINK.equals(type)){
						assemForHyperLink(document,attachment);
					}else{
						assemForUpload(document,attachment);

					}

					DimensionServiceHelper.initObject4BaseInfo(document);
					documents[i] =document;
					i++;
		}

		// Permission classes are saved per record after the batch save; the message, log and
		// parent refresh follow only when there are records.
		BusinessDataWriter.save(documents[0].getDataEntityType(), documents);
		for(DynamicObject document : documents){
			PermClassEntityHelper.savePermClass(getModel(), DOC_ADD, document.getLong("id"),
					getFormCustomParam("KEY_MODEL_ID"), OperationStatus.ADDNEW);
		}
		List<String> names = Arrays.stream(documents).map(e->e.getString("name")).collect(Collectors.toList());
		if(names.size() > 0){
			// Names are joined with semicolons, for example a.txt;b.txt, for both the message and
			// the log text.
			String name = String.join(";", names);
			sendMsg(name);
			//增加文档上传成功日志
			String opName = ResManager.loadKDString("文档上传","UploadDocumentPlugin_12", "fi-bcm-formplugin");
			String opDescribe = String.format(ResManager.loadKDString("%s 文档上传成功","UploadDocumentPlugin_13", "fi-bcm-formplugin"),name);
			OperationLogUtil.writeOperationLog(opName,opDescribe,modelid,DOC_ADD);
			getView().returnDataToParent(true);
		}
		getView().close();
	}

	/**
	 * Notifies the recipients cached by closedCallBack; nothing is sent if the picker was never
	 * confirmed or returned no ids.
	 */
	private void sendMsg(String msg) {
		if(getPageCache().get("userId") == null){
			return;
		}
		List<Long> userIds =(List<Long>) ObjectSerialUtil.deSerializedBytes(getPageCache().get("userId"));
		String userName = getPageCache().get("userName");
		String groupName = this.getPageCache().get("groupname");
		String content = String.format(ResManager.loadKDString("用户组：%1s，用户：%2s，上传了“%3s”名称的文件。",
				"UploadDocumentPlugin_10", "fi-bcm-formplugin"), groupName, userName, msg);
		if(userIds.size()>0){
			MessageBcmServiceHelper.sendSystemMessage(ResManager.loadKDString("文档上传成功。",
					"UploadDocumentPlugin_11", "fi-bcm-formplugin"), content, userIds, null);
		}
	}

	/**
	 * Fills a new folder: a fresh id, name and description from the form, the model id, type 1 and
	 * a number of doc followed by the id, then its place under the catalog id.
	 */
	private void assemForAdd(DynamicObject document) {
		long id = DBServiceHelper.genGlobalLongId();
		document.set("id", id);
		document.set("name", getModel().getValue("name"));
		document.set("description", getModel().getValue("description"));
		Long modelid =(Long) getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
		document.set("model", modelid);
		document.set("type", Byte.valueOf((byte) 1));
		document.set("number", "doc" + id);
		relateToParent(document);
	}

	private void assemForUpload(DynamicObject document, Map<String, Object>  attachment){
    	String tempUrl = String.valueOf(attachment.get("url"));
    	String name = String.valueOf(attachment.get("name"));
		// Moves the uploaded temporary file to the file service under this record's id and keeps
		// the returned URL as the record's url.
		String url = AttachmentServiceHelper
				.saveTempToFileService(tempUrl, "bcm", DOC_ADD, document.getLong("id"), name);
		DynamicObject dy = BusinessDataServiceHelper.newDynamicObject(DOC_ADD);
		dy.set("createtime", TimeServiceHelper.now());

		document.set("name", name);
		Long modelid = (Long) getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
		document.set("model", modelid);
		document.set("url", url);
		document.set("description", attachment.get("description"));
		document.set("type", Byte.valueOf((byte) 0));
		// Writes a bos_attachment row whose internal id is this record's id and whose file id is
		// the stored URL.
		this.saveAttachmentData(attachment, document.get("id"), url);
		relateToParent(document);
	}
	/**
	 * 插入单据与附件数据
	 * @param attachment
	 * @param id
	 * @param url
	 */
	private void saveAttachmentData(Map<String, Object> attachment, Object id, String url ){
				DynamicObject dynObj = BusinessDataServiceHelper.newDynamicObject("bos_attachment");
				dynObj.set("fBillType", "bcm_document");		//单据标识
				dynObj.set("fnumber", attachment.get("uid"));	//单据编号，关联到对应的数据
				dynObj.set("fInterID", id);//单据内码，关联到对应的数据
				dynObj.set("fFileId", url);
				Object name = attachment.get("name");
				dynObj.set("fAttachmentName",name); //附件名称
			    String extname="";
				if(name!=null){
					String nameStr = name.toString();
					if(StringUtils.isNotEmpty(nameStr)){
					// The extension is the text after the last dot, for example a.b.pdf gives pdf;
					// a name without a dot, empty or null stores an empty extension.
					int lastIndexOf =nameStr.lastIndexOf(".");
					if(lastIndexOf!=-1){
						extname= nameStr.substring(lastIndexOf +1,nameStr.length());
					}
					}
				}
				dynObj.set("fExtName", extname);			//附件扩展名
				dynObj.set("fAttachmentSize", attachment.get("size"));		//附件大小
				dynObj.set("FBillStatus","A");	//单据状态，可用'A'填充
				dynObj.set("fCreateMen_Id", attachment.get("creator"));		//创建人
				dynObj.set("fCreateTime", attachment.get("createdate"));				//创建日期
				dynObj.set("fModifyMen_Id", attachment.get("creator"));		//修改人
				dynObj.set("fModifyTime", attachment.get("lastModified"));			//修改时间
				dynObj.set("fattachmentpanel", "attachmentpanelap");		//附件面板标识
				SaveServiceHelper.save(new DynamicObject[]{ dynObj });
	}

	/**
	 * Hyperlinks keep their address in the url field and get type 2; no file is stored.
	 */
	private void assemForHyperLink(DynamicObject document, Map<String, Object>  attachment){
		String address = String.valueOf(attachment.get("address"));
		String name = String.valueOf(attachment.get("name"));

		document.set("name", name);
		Long modelid = (Long) getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
		document.set("model", modelid);
		document.set("url", address);
		document.set("description", attachment.get("description"));
		document.set("type", Byte.valueOf((byte) 2));
		relateToParent(document);
	}


	/**
	 * Places a record in the tree. Under an existing parent it takes the parent's level plus one
	 * and the parent's id; for catalog id 0 or an id matching no record it goes to level 1 with
	 * parent id 0.
	 */
	private void relateToParent(DynamicObject document){
		long catalogid = Long.parseLong((String) getView().getFormShowParameter().getCustomParam(CATALOG_ID));
		DynamicObject parent = String.valueOf(0).equals(String.valueOf(catalogid))?null:QueryServiceHelper.queryOne(DOC_ADD, "id,level", this.getIdQfilter(catalogid).toArray());
		Long modelid = (Long) getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
		DynamicObjectCollection load;
		if (null != parent) {
			document.set("level", parent.getLong("level") + 1);
			document.set("parentid", parent.getLong("id"));

			//seq 排序处理
			load = QueryServiceHelper.query(DOC_ADD, "id,name,fseq",
					new QFilter[]{new QFilter("parentid", "=", parent.getLong("id")),
							new QFilter("model", "=", modelid)},
					"fseq DESC", 1);

		} else {
			document.set("level", 1);
			document.set("parentid", 0);
			//seq 排序处理
			load = QueryServiceHelper.query(DOC_ADD, "id,name,fseq",
					new QFilter[]{new QFilter("parentid", "=", 0),
							new QFilter("model", "=", modelid)},
					"fseq DESC", 1);
		}
		// The sequence is one past the highest sibling fseq in the model, found by a descending
		// query limited to one row: siblings at 1 and 3 give 4, and no siblings give 1.
		if (CollectionUtils.isEmpty(load)) {
			document.set("fseq", 1);
		} else {
			document.set("fseq", load.get(0).getInt("fseq") + 1);
		}

	}

	/**
	 * Acts only when the message box with callback id btn_confirm is closed with Yes, then reads
	 * the attachment panel's list.
	 */
	@Override
	public void confirmCallBack(MessageBoxClosedEvent evt) {
		super.confirmCallBack(evt);
		if(evt.getResult() == MessageBoxResult.Yes && "btn_confirm".equals(evt.getCallBackId())){
			Control attachmentControl = this.getView().getControl(ATTACHMENT_PANEL);
			AttachmentPanel panel = (AttachmentPanel) attachmentControl;
			panel.getAttachmentData();
		}
	}

}
