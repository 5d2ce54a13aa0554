/*
 * Builds a dialog for editing a V formula and returns the edited formula text to the parent view.
 * When a new form is created, it lays out one single-member picker per scheme dimension, combos
 * for the organisation, counterparty, own-organisation, currency and fetch-position slots, and a
 * multi-select of related views. Then it parses the "formula" custom parameter and fills those
 * controls. Combo changes open a member picker whose close callback either restores the cached old
 * value or adds the picked member to the combo. On the confirm operation it reads every control
 * back, packs each dimension/member pair and returns a V function expression.
 */
package kd.fi.bcm.formplugin.invest;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Style;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.formula.model.VFormula;
import kd.fi.bcm.business.invest.sheet.formula.InvestFormulaParseHelper;
import kd.fi.bcm.business.invest.sheet.formula.handler.VFormulaHandler;
import kd.fi.bcm.business.page.model.Area;
import kd.fi.bcm.business.page.model.BaseEditElement;
import kd.fi.bcm.business.page.model.ComboEditElement;
import kd.fi.bcm.business.page.model.MultiBaseEditElement;
import kd.fi.bcm.business.page.model.Page;
import kd.fi.bcm.business.scheme.Dimension;
import kd.fi.bcm.business.scheme.SchemeContext;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.enums.invest.InvCurrencyType;
import kd.fi.bcm.common.enums.invest.InvFsfetchType;
import kd.fi.bcm.common.enums.invest.InvOrgType;
import kd.fi.bcm.common.util.CollectionUtil;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.database.BasedataEditSingleMemberF7;
import kd.fi.bcm.formplugin.pageinteraction.DynamicPage;
import kd.fi.bcm.formplugin.util.SingleMemberF7Util;
import kd.fi.bcm.spread.formula.ExcelFormulaPaserHelper;
import kd.fi.bcm.spread.formula.expr.FunctionExpr;
import kd.fi.bcm.spread.formula.expr.StringExpr;

/**
 * 投资V公式插件
 */
public class InvVFormulaPlugin extends AbstractBaseFormPlugin implements DynamicPage {


	private SchemeContext sctx;

	private static final String FI_BCM_FORMPLUGIN = "fi-bcm-formplugin";

	/**
	 * The combo keys serve as the dynamic control keys, the data model property names and the F7
	 * action ids. propertyChanged and closedCallBack recognise them by looking them up in
	 * comboKeyToName.
	 */
	private static final String COMBO_ORG = "comboorg";

	private static final String COMBO_IC = "comboic";

	private static final String COMBO_MYORG = "combomyorg";

	private static final String COMBO_CURRENCY = "combcurrency";

	private static final String COMBO_FSCONFIG = "combofsconfig";

	private static final String RELA_CSL = "relacsl";

	private static final String NUMBER = "number";

	private static final String MODEL = "model";

	private static final String IS_DRAFT = "is_draft";

	// 草稿成员前缀
	private static final String PRE_FIX = "$";

	// 直接上级
	private static final String DIRECT_SUPER = "DIRECTSUPER";

	// 共同父
	private static final String COMMON_PARENT = "COMMONPARENT";


	/**
	 * Fills the shared map on every construction. Because the keys stay the same, the map keeps
	 * its first insertion order, so the combos are laid out as organisation, counterparty, own
	 * organisation, currency and fetch position.
	 */
	public InvVFormulaPlugin(){
		comboKeyToName.put(COMBO_ORG, ResManager.loadKDString("组织", "InvVFormulaPlugin_0", FI_BCM_FORMPLUGIN, new Object[0]));
		comboKeyToName.put(COMBO_IC, ResManager.loadKDString("往来组织", "InvVFormulaPlugin_1", FI_BCM_FORMPLUGIN, new Object[0]));
		comboKeyToName.put(COMBO_MYORG, ResManager.loadKDString("我方组织", "InvVFormulaPlugin_2", FI_BCM_FORMPLUGIN, new Object[0]));
		comboKeyToName.put(COMBO_CURRENCY, ResManager.loadKDString("币种", "InvVFormulaPlugin_3", FI_BCM_FORMPLUGIN, new Object[0]));
		comboKeyToName.put(COMBO_FSCONFIG, ResManager.loadKDString("取数位置", "InvVFormulaPlugin_13", FI_BCM_FORMPLUGIN, new Object[0]));
	}

	/**
	 * A static map holding the combo key and its localised label. Its size and order decide which
	 * combos createSingleF7Area builds and which keys the event handlers treat as combos.
	 */
	private static final Map<String, String> comboKeyToName = new LinkedHashMap(16);


	@Override
	public void onGetControl(OnGetControlArgs e) {
		super.onGetControl(e);
		// Dynamic member fields are keyed "bcm_" plus the dimension's mapped field. Removing that
		// text gives back the mapping used to find the dimension.
		String ctrlKey = e.getKey();
		if(ctrlKey.startsWith("bcm_")){
			String dimKey = ctrlKey.replace("bcm_","");
			Dimension dim =  this.getSctx().getDimensionByField(dimKey);
			// Keys that map to no dimension are left to the default control. Only dimension fields
			// get the single-member picker.
			if(dim !=null){
				BasedataEditSingleMemberF7 sf7 = SingleMemberF7Util.createBasedataEditSingleMemberF7(
						this.getView(), this.getModel(), this.getModelId(), dim.getId(), ctrlKey, this,false,SingleF7TypeEnum.COMMON);
				sf7.setF7title(ResManager.loadKDString("成员选择","GetJLEntryFormulaPlugin_1",FI_BCM_FORMPLUGIN,new Object[0]));
				sf7.setDisplayAllFyOrPeriodMemb(true);
				// Registering this plugin lets beforeF7Select narrow the picker's query.
				sf7.addBeforeF7SelectListener(this);
				e.setControl(sf7);
			}
		}
	}




	/**
	 * Limits every single-member picker to the current model. Pickers over the user-defined member
	 * tree share one entity across dimensions, so they are also filtered by their own dimension
	 * id.
	 */
	public void beforeF7Select(BeforeF7SelectEvent e) {
		super.beforeF7Select(e);
		if(e.getSource() instanceof BasedataEditSingleMemberF7){
			BasedataEditSingleMemberF7 sf7 = (BasedataEditSingleMemberF7) e.getSource();
			e.getCustomQFilters().add(new QFilter("model.id","=",this.getModelId()));
			if("bcm_userdefinedmembertree".equals(sf7.getEntity())){
				e.getCustomQFilters().add(new QFilter("dimension.id","=",sf7.getDimId()));
			}
		}
	}

	/**
	 * 初始化事件
	 * @param e
	 */
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// The area must exist before refreshFomulaValue writes values into its controls, so these
		// two calls must stay in this order.
		createSingleF7Area();
		refreshFomulaValue();
		// 设置是否有权限进行操作
		setEnableLock();
	}

	private void createSingleF7Area(){
		Area area = new Area("membfieldpanel");
		for (Dimension dimension : this.getSctx().getDimensions()) {
			// These four dimensions are edited through combos rather than member pickers, so they
			// get no picker field here.
			if("Entity".equals(dimension.getNumber()) || "InternalCompany".equals(dimension.getNumber()) || "MyCompany".equals(dimension.getNumber()) || "Currency".equals(dimension.getNumber())){
				continue;
			}
			BaseEditElement dimElement = new BaseEditElement(dimension.getName(), "bcm_"+dimension.getFieldmapped(), dimension.getEntity());
			dimElement.setStyle(this.createMarginStyle());
			dimElement.setDisplayProp("number,name");
			dimElement.setNumber(dimension.getNumber());
			// Scenario, Year, Period and Process may be left empty, and afterDoOperation skips
			// them when they are blank. Every other picker dimension is mandatory.
			if(!"Scenario".equals(dimension.getNumber()) && !"Year".equals(dimension.getNumber()) && !"Period".equals(dimension.getNumber()) && !"Process".equals(dimension.getNumber())){
				dimElement.setMustInput(Boolean.TRUE);
			}else {
				dimElement.setMustInput(Boolean.FALSE);
			}
			area.addElement(dimElement);
		}
		for (Map.Entry<String, String> entry : comboKeyToName.entrySet()) {
			// The own-organisation and counterparty combos are only built when the scheme has a
			// MyCompany or InternalCompany dimension. This keeps them in step with the dimensions
			// afterDoOperation iterates.
			if((COMBO_MYORG.equalsIgnoreCase(entry.getKey()) && !this.getSctx().getNumberMap().containsKey("MyCompany") ) || (COMBO_IC.equalsIgnoreCase(entry.getKey()) && !this.getSctx().getNumberMap().containsKey("InternalCompany"))){
					continue;
			}
			ComboEditElement computeTypeElement = new ComboEditElement(entry.getKey(), entry.getValue(), getComboItems(null, entry.getKey()));
			computeTypeElement.setStyle(this.createMarginStyle());
			// Only the fetch-position combo is optional. When it is blank, afterDoOperation adds
			// no FS parameter.
			computeTypeElement.setMustinput(!COMBO_FSCONFIG.equalsIgnoreCase(entry.getKey()));
			area.addElement(computeTypeElement);
		}
		MultiBaseEditElement mutiBaseDataEdit = new MultiBaseEditElement(ResManager.loadKDString("关联视图","InvVFormulaPlugin_18", FI_BCM_FORMPLUGIN, new Object[0]),RELA_CSL, "bcm_cslscheme");
		mutiBaseDataEdit.setStyle(this.createMarginStyle());
		area.addElement(mutiBaseDataEdit);

		area.getElementListList().forEach(element -> {
			element.setLabelDirection("v");
			element.setLabelWidth(new LocaleString("100%"));
		});
		Page page = new Page();
		page.addArea(area);
		// The page is stored before it is rendered, so rebuildComboEdit can later fetch it with
		// getPage and modify it.
		setPage(this.getView(), page);
		page.updatePage(this.getView());
	}

	/**
	 * Rebuilds the form state from the incoming formula. Each parameter is split into a dimension
	 * short number and a member. Parameters that do not split into exactly two parts are ignored.
	 */
	private void refreshFomulaValue(){
		String formula = (String) this.getFormCustomParam("formula");
		if(StringUtils.isNotEmpty(formula)){
			try {
				FunctionExpr expr = (FunctionExpr) ExcelFormulaPaserHelper.parse(formula);
				for (Object param : expr.getParameters()) {
					String paramStr = InvestFormulaParseHelper.handelParam(param);
					String[] dim2Mem = VFormula.splitDimAndMemb(paramStr);
					Dimension dimension;
					// RC and FS are pseudo-dimensions for related views and fetch position. Any
					// other prefix is resolved as a dimension short number.
					if(dim2Mem.length != 2){
						continue;
					}
					if("RC".equalsIgnoreCase(dim2Mem[0])){
						if(!StringUtils.isBlank(dim2Mem[1])){
							// RC members are view numbers joined with "|", as written by
							// getRelaCslMembNumber. For example, "A|B" loads the schemes numbered
							// A and B in this model and adds each one as a row.
							DynamicObjectCollection relaCsls = (DynamicObjectCollection)getModel().getValue(RELA_CSL);
							Arrays.stream(BusinessDataServiceHelper.load("bcm_cslscheme", "id,number,name",
									new QFilter[]{new QFilter(MODEL, "=", this.getModelId()),new QFilter(NUMBER, "in", dim2Mem[1].split("\\|"))},null,-1))
									.forEach(scheme->{
										relaCsls.addNew().set("fbasedataid",scheme);
									});
							this.setValue(RELA_CSL, relaCsls);
						}
					}else if("FS".equalsIgnoreCase(dim2Mem[0])){
						this.setValue(COMBO_FSCONFIG,getFsComboKey(dim2Mem[1]));
					}else if((dimension = this.getSctx().getDimensionByShortNum(dim2Mem[0])) != null){
						if("Entity".equals(dimension.getNumber())){
							// getComboKey maps HolderOrg to "1" and InvestOrg to "2". Anything
							// else returns "4", meaning an explicit member: that member is looked
							// up, added to the combo as an extra item, and selected by its number.
							String valStr = this.getComboKey(dim2Mem[1]);
							if("4".equals(valStr)){
								IDNumberTreeNode node = BcmThreadCache.findMemberByNum(this.getCurModelNumber(),dimension.getNumber(), dim2Mem[1]);
								DynamicObject memeDy = BusinessDataServiceHelper.newDynamicObject(dimension.getEntity());
								memeDy.set("id",node.getId());
								memeDy.set(NUMBER,node.getNumber());
								memeDy.set("name",node.getName());
								this.rebuildComboEdit(COMBO_ORG, memeDy);
								valStr = node.getNumber();
							}
							this.setValue(COMBO_ORG,valStr);
						}else if("InternalCompany".equals(dimension.getNumber())){
							String valStr = this.getComboKey(dim2Mem[1]);
							if("4".equals(valStr)){
								IDNumberTreeNode node = BcmThreadCache.findMemberByNum(this.getCurModelNumber(),dimension.getNumber(), dim2Mem[1]);
								DynamicObject memeDy = BusinessDataServiceHelper.newDynamicObject(dimension.getEntity());
								memeDy.set("id",node.getId());
								memeDy.set(NUMBER,node.getNumber());
								memeDy.set("name",node.getName());
								this.rebuildComboEdit(COMBO_IC, memeDy);
								valStr = node.getNumber();
							}
							this.setValue(COMBO_IC,valStr);
						}else if("MyCompany".equals(dimension.getNumber())){
							String valStr = this.getComboKey(dim2Mem[1]);
							if("4".equals(valStr)){
								IDNumberTreeNode node = BcmThreadCache.findMemberByNum(this.getCurModelNumber(),dimension.getNumber(), dim2Mem[1]);
								DynamicObject memeDy = BusinessDataServiceHelper.newDynamicObject(dimension.getEntity());
								memeDy.set("id",node.getId());
								memeDy.set(NUMBER,node.getNumber());
								memeDy.set("name",node.getName());
								this.rebuildComboEdit(COMBO_MYORG, memeDy);
								valStr = node.getNumber();
							}
							this.setValue(COMBO_MYORG,valStr);
						}else if("Currency".equals(dimension.getNumber())){
							// Currency uses its own code table. The five special codes map to "1"
							// to "5", and any other value returns "7", which is treated as an
							// explicit currency member.
							String valStr = this.getCYComboKey(dim2Mem[1]);
							if("7".equals(valStr)){
								IDNumberTreeNode node = BcmThreadCache.findMemberByNum(this.getCurModelNumber(),dimension.getNumber(), dim2Mem[1]);
								DynamicObject memeDy = BusinessDataServiceHelper.newDynamicObject(dimension.getEntity());
								memeDy.set("id",node.getId());
								memeDy.set(NUMBER,node.getNumber());
								memeDy.set("name",node.getName());
								this.rebuildComboEdit(COMBO_CURRENCY, memeDy);
								valStr = node.getNumber();
							}
							this.setValue(COMBO_CURRENCY,valStr);
						}else {
							// A member that is not found in the dimension is skipped silently, so
							// its picker stays empty.
							IDNumberTreeNode memeNode = MemberReader.findMemberByNumber(this.getSctx().getModelNumber(), dimension.getNumber(), dim2Mem[1]);
							if (memeNode != IDNumberTreeNode.NotFoundTreeNode) {
								DynamicObject dimMember = BusinessDataServiceHelper.newDynamicObject(dimension.getEntity());
								dimMember.set("id", memeNode.getId());
								dimMember.set("name", memeNode.getName());
								dimMember.set(NUMBER, memeNode.getNumber());
								this.setValue("bcm_" + dimension.getFieldmapped(), dimMember);
							}
						}
					}
				}
			} catch (Exception ex) {
				// 公式解析异常时提示无效公式
				throw new KDBizException(String.format(ResManager.loadKDString("“%s”为无效公式。", "GetJLEntryFormulaPlugin_6", FI_BCM_FORMPLUGIN, new Object[0]), formula));
			}
		}else {
			// A new formula defaults the fetch position to direct superior, code "1".
			this.setValue(COMBO_FSCONFIG,getFsComboKey(DIRECT_SUPER));
		}
	}

	/**
	 * 样式
	 * @return
	 */
	private Style createMarginStyle(){
		Style style = new Style();
		Margin margin = new Margin();
		margin.setTop("1px");
		margin.setLeft("60px");
		margin.setBottom("15px");
		style.setMargin(margin);
		return style;
	}

	/**
	 * Created lazily from the model id and cached on this plugin instance, so every handler shares
	 * one scheme context.
	 */
	private SchemeContext getSctx(){
		if(null == this.sctx){
			this.sctx = new SchemeContext(this.getModelId());
		}
		return this.sctx;
	}


	/**
	 * 设置是否有权限进行操作
	 */
	private void setEnableLock(){
		// An "enable" custom parameter equal to "C" makes the formula control read-only. Any other
		// value, or no value, leaves it enabled.
		if (null != this.getFormCustomParam("enable")) {
			String enableStatus = (String)this.getFormCustomParam("enable");
			if ("C".equals(enableStatus)) {
				this.getView().setEnable(Boolean.valueOf(false), new String[]{"bcm_invvformula"});
			}
		}
	}

	/**
	 * 点击确定后生成V公式并返回
	 * @param args
	 */
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		String operateKey = args.getOperateKey();
		if ("confirm".equals(operateKey)) {
			// Parameters are collected in the scheme's dimension order, followed by FS and then
			// RC. refreshFomulaValue reads them by prefix, not by position.
			List<StringExpr> valueList = Lists.newArrayList();
			String val = null;
			for (Dimension dimension : this.getSctx().getDimensions()) {
				 val = null;
				 if("Entity".equals(dimension.getNumber())){
					 if(this.getValue(COMBO_ORG) != null){
					 	// A stored combo code is turned back into a member number. A selected
					 	// explicit member is already stored as its number, which
					 	// getComboMembNumber returns unchanged.
					 	val =  getComboMembNumber((String)this.getValue(COMBO_ORG));
					 }
				 }else if("InternalCompany".equals(dimension.getNumber())){
					 if(this.getValue(COMBO_IC) != null){
					 	val =  getComboMembNumber((String)this.getValue(COMBO_IC));
					 }
				}else if("MyCompany".equals(dimension.getNumber())){
					 if(this.getValue(COMBO_MYORG) != null){
					 	val = getComboMembNumber((String)this.getValue(COMBO_MYORG));
					 }
				}else if("Currency".equals(dimension.getNumber())){
					 if(this.getValue(COMBO_CURRENCY) != null){
					 	val = this.getCYComboMembNumber((String)this.getValue(COMBO_CURRENCY));
					 }
				}else {
					 DynamicObject dyna = this.getModel().getDataEntity().getDynamicObject("bcm_"+dimension.getFieldmapped());
					 if(dyna != null){
						 val = dyna.getString(NUMBER);
					 }
				}
				if(val != null){
					valueList.add(new StringExpr(VFormulaHandler.packDimAndMemb(dimension.getShortnum(),val)));
				}else {
					// A blank optional dimension is simply left out of the formula. Any other
					// blank dimension stops the confirm operation with an error that names the
					// dimension.
					if(!"Scenario".equalsIgnoreCase(dimension.getNumber()) && !"Year".equalsIgnoreCase(dimension.getNumber()) && !"Period".equalsIgnoreCase(dimension.getNumber()) && !"Process".equalsIgnoreCase(dimension.getNumber())){
						throw new KDBizException(String.format(ResManager.loadKDString("%s不能为空。", "InvVFormulaPlugin_21", FI_BCM_FORMPLUGIN, new Object[0]),dimension.getName()));
					}
				}
			}
			String keyFS = (String)this.getModel().getValue(COMBO_FSCONFIG);
			if(StringUtils.isNotEmpty(keyFS)){
				valueList.add(new StringExpr(VFormulaHandler.packDimAndMemb("FS",getFSComboMembNumber(keyFS))));
			}
			DynamicObjectCollection rela_Csls = (DynamicObjectCollection)this.getModel().getValue(RELA_CSL);
			if(!CollectionUtil.isEmpty(rela_Csls)){
				valueList.add(new StringExpr(VFormulaHandler.packDimAndMemb("RC",getRelaCslMembNumber(rela_Csls))));
			}
			// Only the formula text is sent back to the parent, and the dialog closes once the
			// data is returned.
			this.getView().returnDataToParent(InvestFormulaParseHelper.createFunctionExpr("V", valueList.toArray()).toString());
			this.getView().close();
		}
	}

	/**
	 * 关联视图value
	 * @param relaCsls
	 * @return
	 */
	private  String getRelaCslMembNumber(DynamicObjectCollection relaCsls){
		// Joins the number of each selected view with "|". For example, views A and B give "A|B".
		// The result is empty for an empty collection, but callers only call this when rows exist.
		StringJoiner joiner = new StringJoiner("|");
		relaCsls.forEach(relaCsl -> {
			joiner.add(relaCsl.getString("fbasedataid.number"));
		});
		return joiner.toString();
	}

	/**
	 * Turns a fetch-position combo code into its formula member. "1" gives the DIRECT_SUPER code
	 * and "2" gives the COMMON_PARENT code, both prefixed with "$" in draft mode. Any other key is
	 * returned as it is.
	 */
	private String getFSComboMembNumber(String key){
		String prefix = "";
		if (Boolean.TRUE.equals(this.getView().getFormShowParameter().getCustomParam(IS_DRAFT))) {
			prefix = PRE_FIX;
		}
		switch (key) {
			case "1":
				return prefix+InvFsfetchType.DIRECT_SUPER.getCode();
			case "2":
				return prefix+InvFsfetchType.COMMON_PARENT.getCode();
			default:
				return key;
		}
	}

	/**
	 * Turns an organisation combo code into its formula member. "1" gives HolderOrg and "2" gives
	 * InvestOrg, with the draft prefix when drafting. A member number chosen through the picker
	 * falls through and is returned unchanged.
	 */
	private String getComboMembNumber(String key){
		String prefix = "";
		if (Boolean.TRUE.equals(this.getView().getFormShowParameter().getCustomParam(IS_DRAFT))) {
			prefix = PRE_FIX;
		}
		switch (key) {
			case "1":
				return prefix+"HolderOrg";
			case "2":
				return prefix+"InvestOrg";
			default:
				return key;
		}
	}

	/**
	 * Currency counterpart of getComboMembNumber. Codes "1" to "5" give the five special currency
	 * members, and any other key, such as a picked currency number, is returned unchanged.
	 */
	private String getCYComboMembNumber(String key){
		String prefix = "";
		if (Boolean.TRUE.equals(this.getView().getFormShowParameter().getCustomParam(IS_DRAFT))) {
			prefix = PRE_FIX;
		}
		switch (key) {
			case "1":
				return prefix+"HOLDERORGEC";
			case "2":
				return prefix+"HOLDERORGPC";
			case "3":
				return prefix+"INVESTORGEC";
			case "4":
				return prefix+"INVESTORGPC";
			case "5":
				return prefix+"COMMONORGEC";
			default:
				return key;
		}
	}


	/**
	 * Reverse of getComboMembNumber. The draft prefix is stripped only in draft mode, so outside
	 * draft "$HolderOrg" returns "4" and is then looked up as an ordinary member number.
	 */
	private String getComboKey(String key){
		if(key == null){
			return "4";
		}
		if(key.startsWith(PRE_FIX) && Boolean.TRUE.equals(this.getView().getFormShowParameter().getCustomParam(IS_DRAFT)) ){
			key = key.substring(1);
		}
		switch (key) {
			case "InvestOrg":
				return "2";
			case "HolderOrg":
				return "1";
			default:
				return "4";
		}
	}

	/**
	 * Reverse of getCYComboMembNumber. A null key gives "5", and any unknown key gives "7", which
	 * the caller treats as an explicit currency member.
	 */
	private String getCYComboKey(String key){
		if(key == null){
			return "5";
		}
		if(key.startsWith(PRE_FIX) && Boolean.TRUE.equals(this.getView().getFormShowParameter().getCustomParam(IS_DRAFT)) ){
			key = key.substring(1);
		}
		switch (key) {
			case "HOLDERORGEC":
				return "1";
			case "HOLDERORGPC":
				return "2";
			case "INVESTORGEC":
				return "3";
			case "INVESTORGPC":
				return "4";
			case "COMMONORGEC":
				return "5";
			default:
				return "7";
		}
	}

	/**
	 * Reverse of getFSComboMembNumber. Unknown or null keys give an empty string, which
	 * afterDoOperation treats as no fetch position. getComboItems also calls this method to obtain
	 * the codes "1" and "2".
	 */
	private String getFsComboKey(String key){
		if(key == null){
			return "";
		}
		if(key.startsWith(PRE_FIX) && Boolean.TRUE.equals(this.getView().getFormShowParameter().getCustomParam(IS_DRAFT)) ){
			key = key.substring(1);
		}
		switch (key) {
			case DIRECT_SUPER:
				return "1";
			case COMMON_PARENT:
				return "2";
			default:
				return "";
		}
	}

	/**
	 * 监控下拉框属性变更事件
	 * @param e
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e){
		super.propertyChanged(e);
		String propertyName = e.getProperty().getName();
		if(comboKeyToName.containsKey(propertyName)){
			// The previous value is cached for every combo change. If the member picker opened
			// below is cancelled, closedCallBack can restore the earlier selection.
			String value = (String)e.getChangeSet()[0].getNewValue();
			String oldValue =(String) e.getChangeSet()[0].getOldValue();
			this.getPageCache().put("oldkey",oldValue);
			switch (propertyName) {
				case COMBO_CURRENCY:
					// For currency, the picker opens only for code "6". For the organisation
					// combos, it opens only for code "3". The picker's key is the combo key, so
					// the close callback can tell which combo to update.
					if("6".equals(value)){
						long dimId = this.getSctx().getDimensionByNumber("Currency").getId();
						BasedataEditSingleMemberF7 sf7 = SingleMemberF7Util.createBasedataEditSingleMemberF7(
								this.getView(), this.getModel(), this.getModelId(), dimId, propertyName, this,false,SingleF7TypeEnum.COMMON);
						sf7.setCallBackClassName(this.getClass().getName());
						sf7.click();
					}
					break;
				case COMBO_IC:
					if("3".equals(value)){
						long dimId = this.getSctx().getDimensionByNumber("InternalCompany").getId();
						BasedataEditSingleMemberF7 sf7 = SingleMemberF7Util.createBasedataEditSingleMemberF7(
								this.getView(), this.getModel(), this.getModelId(), dimId, propertyName, this,false,SingleF7TypeEnum.COMMON);
						sf7.setCallBackClassName(this.getClass().getName());
						sf7.click();
					}
					break;
				case COMBO_ORG:
					if("3".equals(value)){
						long dimId = this.getSctx().getDimensionByNumber("Entity").getId();
						BasedataEditSingleMemberF7 sf7 = SingleMemberF7Util.createBasedataEditSingleMemberF7(
								this.getView(), this.getModel(), this.getModelId(), dimId, propertyName, this,false,SingleF7TypeEnum.COMMON);
						sf7.setCallBackClassName(this.getClass().getName());
						sf7.click();
					}
					break;
				case COMBO_MYORG:
					if("3".equals(value)){
						long dimId = this.getSctx().getDimensionByNumber("MyCompany").getId();
						BasedataEditSingleMemberF7 sf7 = SingleMemberF7Util.createBasedataEditSingleMemberF7(
								this.getView(), this.getModel(), this.getModelId(), dimId, propertyName, this,false,SingleF7TypeEnum.COMMON);
						sf7.setCallBackClassName(this.getClass().getName());
						sf7.click();
					}
					break;

				default:
					break;
			}
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent e){
		super.closedCallBack(e);
		String actionId = e.getActionId();
		if(comboKeyToName.containsKey(actionId)){
			// A null return means the picker was cancelled, so the cached previous code is put
			// back and the cache entry is cleared.
			if(e.getReturnData() == null){
				this.setValue(actionId,this.getPageCache().get("oldkey"));
				this.getPageCache().remove("oldkey");
			}else {
				DynamicObject dy = (DynamicObject)e.getReturnData();
				// The picked member must first be added as a combo item, so that setting the combo
				// to its number has a matching item to select.
				this.rebuildComboEdit(actionId,dy);
				this.setValue(actionId,dy.getString(NUMBER));
			}
		}
	}

	/**
	 * 重建下拉框
	 * @param key
	 * @param dy
	 */
	private void rebuildComboEdit(String key,DynamicObject dy ){
		// Replaces the item list of the named combo with the standard items plus the given member.
		// It then reapplies the margin style to every element, stores the page and re-renders it.
		Page page = getPage(this.getView());
		ComboEditElement comboElement = (ComboEditElement)page.findElementBySign(key);
		comboElement.setItems(getComboItems(dy,key));
		page.getAreaList().forEach(area -> {
			area.getElementListList().forEach(element -> {
				element.setStyle(this.createMarginStyle());
			});
		});
		setPage(this.getView(), page);
		page.updatePage(this.getView());
	}

	/**
	 * Builds the item list for a combo. Currency gets six fixed items, the fetch position gets two
	 * ("1" and "2"), and the organisation combos get three. For currency and the organisation
	 * combos, a non-null member is added at the end, using its number as the value.
	 */
	private List<ComboItem> getComboItems(DynamicObject dy,String key){
		List<ComboItem> comboItems = Lists.newArrayList();
		if(COMBO_CURRENCY.equals(key)){
			comboItems.add(new ComboItem(new LocaleString(InvCurrencyType.HOLDEREC.getDesc()),  InvCurrencyType.HOLDEREC.getType()));
			comboItems.add(new ComboItem(new LocaleString(InvCurrencyType.HOLDERPC.getDesc()),  InvCurrencyType.HOLDERPC.getType()));
			comboItems.add(new ComboItem(new LocaleString(InvCurrencyType.SHAREHOLDEREC.getDesc()),  InvCurrencyType.SHAREHOLDEREC.getType()));
			comboItems.add(new ComboItem(new LocaleString(InvCurrencyType.SHAREHOLDERPC.getDesc()),  InvCurrencyType.SHAREHOLDERPC.getType()));
			comboItems.add(new ComboItem(new LocaleString(InvCurrencyType.COMMONFATHEREC.getDesc()),  InvCurrencyType.COMMONFATHEREC.getType()));
			comboItems.add(new ComboItem(new LocaleString(InvCurrencyType.MEMBER.getDesc()),  InvCurrencyType.MEMBER.getType()));
			if(dy != null){
				comboItems.add(new ComboItem(null,new LocaleString(dy.getString("name")), dy.getString(NUMBER),false));
			}
		}else if(COMBO_FSCONFIG.equals(key)){
			comboItems.add(new ComboItem(new LocaleString(ResManager.loadKDString("直接上级", "InvVFormulaPlugin_19", FI_BCM_FORMPLUGIN, new Object[0])),  getFsComboKey(DIRECT_SUPER)));
			comboItems.add(new ComboItem(new LocaleString(ResManager.loadKDString("共同父级", "InvVFormulaPlugin_20", FI_BCM_FORMPLUGIN, new Object[0])),  getFsComboKey(COMMON_PARENT)));

		} else{
			comboItems.add(new ComboItem(new LocaleString(InvOrgType.HOLDER.getDesc()),  InvOrgType.HOLDER.getType()));
			comboItems.add(new ComboItem(new LocaleString(InvOrgType.INVESTORG.getDesc()),  InvOrgType.INVESTORG.getType()));
			comboItems.add(new ComboItem(new LocaleString(InvOrgType.MEMBER.getDesc()),  InvOrgType.MEMBER.getType()));
			if(dy != null){
				comboItems.add(new ComboItem(null,new LocaleString(dy.getString("name")), dy.getString(NUMBER),false));
			}
		}
		return comboItems;
	}

}
