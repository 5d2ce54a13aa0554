package kd.fi.bcm.formplugin.adjust.report;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.adjust.controller.AdjustShowStyleController;
import kd.fi.bcm.business.adjust.model.AdjustModel;
import kd.fi.bcm.business.adjust.model.CommDimensionEntry;
import kd.fi.bcm.business.adjust.util.AdjustDimRedirectHelper;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.dimension.util.AccountMemberUtil;
import kd.fi.bcm.business.scheme.Dimension;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.template.model.Member;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.enums.BusinessTypeEnum;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.RptAdjustStatusEnum;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.enums.dimension.SystemVarsEnum;
import kd.fi.bcm.common.util.BlackListUtils;
import kd.fi.bcm.common.util.CollectionUtil;
import kd.fi.bcm.common.util.DataEntityUtils;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.adjust.model.Colmun;
import kd.fi.bcm.formplugin.adjust.provider.AdjustDimensionScopeProvider;
import kd.fi.bcm.formplugin.database.BasedataEditSingleMemberF7;
import kd.fi.bcm.formplugin.pageinteraction.CommandParam;
import kd.fi.bcm.formplugin.util.SingleMemberF7Util;
import kd.fi.bcm.formplugin.util.TemplateDimSettingUtil;
import kd.fi.bcm.spread.domain.Cell;

public class RptAdjustOffsetPlugin extends AbstractRptAdjustDraftBasePlugin {

    private void setColumnVisble() {
        List<Integer> effectRowList = getRealEffectRows();
        //是否初始化币种过滤，如果新显示了一个维度控件，则需要初始化币种过滤
        boolean isNeedInitF7 = false;
        // 是否借方录入
        boolean isDebit = "debit".equalsIgnoreCase(getModel().getValue("inputmode").toString());
        // 是否多币别
        boolean isConvert = isMultipleCurrency();
        // 是否显示其他币种
        boolean isShowOtherCurrency = "1".equals(getPageCache().get("showMoreCurrencyValue"));
        // Every dimension column stays visible when there are fewer than two effective rows, when
        // model parameter CM051 is off, or when the show-same-columns button is shown; otherwise a
        // column whose rows all share one member can be hidden.
        boolean isShowSameColmun = effectRowList.size() < 2 || !ConfigServiceHelper.getBoolParam(getModelId(),"CM051") //是否展示调整的相同列（即列上存在的相同维度值的成员这一列，是否展示出来）
                    || isBtnKeyShow("btn_showsamecolmun");
        for(String colKey:getAreaPositionManger().createOrGetIndexMap().keySet()) {
            Colmun colmun = getAreaPositionManger().getColmunBySign(colKey);
            if (colmun == null)
                continue;
            boolean isHidden = false;
            int colIndex = getAreaPositionManger().getColIndexBySign(colKey);

            if("entrysource".equals(colKey) || "entryrowtype".equals(colKey) || "linksource".equals(colKey) || "ischanged".equals(colKey))
                isHidden = true;
            else if(colKey.equals("calculatecontent"))
                isHidden = !isBtnKeyShow("btn_showcalcount");
            else if(colKey.equals("summoney"))
                isHidden = isDebit;
            //如果是多币别
            else if(colKey.equals("rate"))
                isHidden = !isConvert;
            else if(colKey.equals("debit") || colKey.equals("credit"))
                isHidden = !isDebit;
            else if(colKey.equals("cvtbeforesummoney")) {
                // The pre-conversion total shows only in total mode on a multi-currency page; in
                // debit mode it is always hidden.
                isHidden = isDebit ? true : !isConvert;
            }else if(colKey.equals("cvtbeforedebit") || colKey.equals("cvtbeforecredit")) {
                isHidden = !isDebit || !isConvert;
            }
            //不显示其他币种，则隐藏一些列
            else if(colKey.contains("_")) {
                // Keys containing an underscore are the extra currency columns. They are all
                // hidden unless the page cache flag is "1"; then the key prefix picks the same
                // rule as the base column.
                if (!isShowOtherCurrency)
                    isHidden = true;
                else {
                    if (colKey.startsWith("summoney"))
                        isHidden = isDebit ? true : false;
                    else if (colKey.startsWith("debit") || colKey.startsWith("credit"))
                        isHidden = !isDebit ? true : false;
                    else if (colKey.startsWith("rate")) {
                        isHidden = !isConvert;
                    }
                }
            }
            //维度列：各行成员都相同时隐藏该列，并记下该成员为默认值
            else if(colmun.getDim() != null){
                // Entity, Account and Currency are never hidden, even when every row holds the
                // same member.
                if(isShowSameColmun || "Entity".equals(colmun.getDim().getNumber()) || "Account".equals(colmun.getDim().getNumber())
                        ||"Currency".equals(colmun.getDim().getNumber())){
                    isHidden = false;
                } else {
                    // Collects the distinct member ids of this column over the effective rows; a
                    // cell without one counts as 0.
                    Set<Long> membIdList = effectRowList.parallelStream()
                            .map(r-> (Long)getEffectiveSheet().getCell(r.intValue(), colIndex).getUserObject("membid", 0L))
                            .collect(Collectors.toSet());

                    Long memId;
                    // Hidden only when exactly one distinct valid id exists. That id becomes the
                    // column default; with mixed members the default is reset to 0.
                    if(membIdList.size() == 1 && LongUtil.isvalidLong(memId = membIdList.iterator().next())){
                        isHidden = true;
                        colmun.setDefaultValue(memId);
                    }else{
                        colmun.setDefaultValue(0L);
                    }
                }
            }

            // The spread is touched only on a column's first pass or when its visibility flips
            // (XOR), so unchanged columns send nothing to the client.
            if(colmun.isInit() || (colmun.isHidden() ^ isHidden)) {
                colmun.setHidden(isHidden);
                colmun.setInit(false);
                getAdjustSheetHandler().setColumnVisible(new int[] {colIndex}, !isHidden);
                if (colmun.getDim() != null)
                    isNeedInitF7 = true;
            }
        }
        // A dimension column changed visibility, so the common F7s are rebuilt. This runs inside
        // beginInit/endInit, and the modify status is restored afterwards so the rebuild does not
        // count as a user edit.
        if (isNeedInitF7) {
            boolean isModifyStatus = isModifyStatus();
            getModel().beginInit();
            initCommonF7();
            getModel().endInit();
            setModifyStatus(isModifyStatus);
        }
    }

    @Override
    public void setVisible() {
        AdjustShowStyleController.refreshSpreadShowStyle(this.getView(), this.getOperationPerm(), this.isLinkPage(), this.getAdjustModel());

        // Ratified, committed or audited adjustments, or a user without operation permission, get
        // the locked report panel.
        boolean isHiden = Arrays.asList(RptAdjustStatusEnum.RATIFY.status(),RptAdjustStatusEnum.COMMIT.status(),RptAdjustStatusEnum.AUDIT.status()).contains(this.getAdjustModel().getStatus());
        setReportPanel(isHiden || !getOperationPerm());
        if (BlackListUtils.hasFeatureInCm("CMLink")) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"btn_viewlinkage", "btn_checkTarLinkRepeat", "btn_entrysearch", "linkcreatetype"});
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        getModel().setDataChanged(true);
        String changesign = e.getProperty().getName();
        // Changing the input mode returns here, so it also skips the modify status at the end.
        if ("inputmode".equalsIgnoreCase(changesign))
            return;
        if (changesign.startsWith("bcm_")) {
            // DIM_SETTING is set only while dealDimSetting bulk-loads a sheet. Values filled then
            // are not checked one at a time.
            String dimSetting = getPageCache().get("DIM_SETTING");
            if (dimSetting != null) {
				return;
			}
            IDNumberTreeNode node = null;
            // The dimension number is the text after the last underscore, e.g.
            // "bcm_processmembertree_Process" gives "Process".
            String number = changesign.substring(changesign.lastIndexOf('_') + 1);
            DynamicObject temp = (DynamicObject) getModel().getValue(changesign);
            if (temp != null) {
                node = AdjustDimRedirectHelper.getParentRedirectChildMember(getModelId(),DimEntityNumEnum.getEntieyNumByNumber(number),temp);
                // The corrective setValue calls below run in init mode. endInit below must stay
                // paired with this call on every path.
                getModel().beginInit();
                // A chosen member is redirected to a child. Only a found leaf member is kept;
                // anything else is cleared.
                if (node == IDNumberTreeNode.NotFoundTreeNode || !node.isLeaf()) {
                    // 选择明细成员 框内
                    getView().showTipNotification(ResManager.loadKDString("请选择明细成员。", "RptAdjustOffsetPlugin_54", "fi-bcm-formplugin"));
                    getModel().setValue(changesign, null);
                    node = IDNumberTreeNode.NotFoundTreeNode;
                } else if (DimTypesEnum.MYCOMPANY.getNumber().equalsIgnoreCase(number)
                        && SystemVarsEnum.isDimVarsByNumber(node.getNumber())
                        && !SystemVarsEnum.RELATE_ENTITY.getNumber().equals(node.getNumber())) {
                    // 本公司维度的系统变量成员（关联公司除外）不能用于分录解析
                    getView().showTipNotification(ResManager.loadKDString("该成员无法用于分录解析。", "RptAdjustTemplateEditPlugin_48", "fi-bcm-formplugin"));
                    getModel().setValue(changesign, null);
                    node = IDNumberTreeNode.NotFoundTreeNode;
                } else if (node.getId() != temp.getLong("id")) {
                    getModel().setValue(changesign, node.getId());
                }

                if (node != IDNumberTreeNode.NotFoundTreeNode) {
                    IDNumberTreeNode finalNode = node;
                    // Collects rows whose account limits this dimension to a scope that lacks the
                    // chosen member. Rows with no account, or with no scope for this dimension,
                    // pass.
                    Set<Integer> effectRows = getRealEffectRows().stream().filter(row -> {
                        // Falls back to column 0 when there is no Account column.
                        Cell accCell = getEffectiveSheet().getCell(row, createOrGetIndexMap().getOrDefault("Account", 0));

                        Long memId = LongUtil.toLong(accCell.getUserObject("membid"));
                        if (memId == null || memId == 0L) {
                            return false;
                        }

                        Map<String, Set<String>> accountDimValMap = AccountMemberUtil.getNoParentAccountDimValNumberMapWithGlobalCache(memId, getModelId());
                        Set<String> scope = accountDimValMap.get(finalNode.getDimNumber());
                        if (CollectionUtil.isEmpty(scope)) {
                            return false;
                        }

                        return !scope.contains(finalNode.getNumber());
                    }).collect(Collectors.toSet());

                    // One violating row is enough to clear the value. The message lists all of
                    // them.
                    if (!CollectionUtil.isEmpty(effectRows)) {
                        node = IDNumberTreeNode.NotFoundTreeNode;
                        getModel().setValue(changesign, null);

                        getView().showTipNotification(String.format(
                                ResManager.loadKDString("通用维%1$s[%2$s]不满足%3$s行的科目有效性，已经自动清除当前通用维数据。", "RptAdjustOffsetPlugin_69",
                                        "fi-bcm-formplugin"),
                                number, finalNode.getNumber(), effectRows));
                    }
                }
                getModel().endInit();
            }
            // The value was cleared (temp is null), so the common entry below gets a null member.
            if (node == null) {
				node = IDNumberTreeNode.NotFoundTreeNode;
			}
            // Only the first common dimension entry whose number matches, ignoring case, is
            // updated.
            for (CommDimensionEntry com : getAdjustModel().getCommDimensionEntries()) {
                if (!com.getDimension().getNumber().equalsIgnoreCase(number)) {
					continue;
				}

                Member member = null;
                if (node != IDNumberTreeNode.NotFoundTreeNode) {
                    member = TemplateDimSettingUtil.convertMemberTree2Member(node,
                            DimensionServiceHelper.getDimMembEntityNumByDimNum(node.getDimNumber()));
                    member.setDimension(com.getDimension());
                }
                com.setMember(member);
                break;
            }
            // ChangeType affects row data, so all effective rows are recomputed. A Currency change
            // reaches the bottom panel and the column visibility.
            if ("ChangeType".equalsIgnoreCase(number)) {
                convertRowData(getRealEffectRows());
            } else if ("Currency".equalsIgnoreCase(number)){
                // "0" stands for no currency selected.
                getPageCache().put("currencyId", node == IDNumberTreeNode.NotFoundTreeNode ? "0" : node.getId().toString());
                sendMsg(this.getView(), new CommandParam("bcm_adjustoffset_entry", "bcm_adjustoffset_bottom","changeCurrency"));
                setColumnVisble();
                cacheSpreadModel();
            }
            cacheAdjustModel(adjust);
        } else if (changesign.equals("entity")) {
            updateEntityCellCurrency();
            cacheAdjustModel(getAdjustModel());
            cacheSpreadModel();
		} else if (changesign.equals("bussnesstype")) {
            // The business type cannot be cleared; the old value is put back.
            if (e.getChangeSet()[0].getNewValue() == null) {
                getModel().setValue("bussnesstype", e.getChangeSet()[0].getOldValue());// 不允许清空值
            }
            String processNumber = null;
            BusinessTypeEnum newValue = e.getChangeSet()[0].getNewValue() == null ? null
                    : BusinessTypeEnum.searchByName(e.getChangeSet()[0].getNewValue().toString());
            // Layer-level adjustment maps to process CADJ and sub-level adjustment to ADJ. Any
            // other type reverts the field.
            if (BusinessTypeEnum.ADJUSTLAYERLEVEL == newValue) {
                processNumber = "CADJ";
                getAdjustModel().setProcess(processNumber);
            } else if (BusinessTypeEnum.ADJUSTSUBLEVEL == newValue) {
                processNumber = "ADJ";
                getAdjustModel().setProcess(processNumber);
            } else {
                getModel().setValue("bussnesstype", e.getChangeSet()[0].getOldValue());
            }
            if (newValue != null) {
                getModel().setValue("businesstypetext", newValue.getText());
                getAdjustModel().setBussnesstype(newValue.getName());
            }
            // 查询对应的过程维度成员
            DynamicObject process = BusinessDataServiceHelper.loadSingle("bcm_processmembertree","id,name,number",
                    new QFilter[]{new QFilter("model", "=", getAdjustModel().getModelId()),
                            new QFilter("number", "=", processNumber)});
            if (process != null) {
                // Assumes the Process entry already has a member object; only its id, number and
                // name are overwritten.
                getAdjustModel().getCommDimensionEntries().stream().filter(com -> com.getDimension().getNumber().equals("Process")).forEach(com -> {
                    com.getMember().setId(process.getLong("id"));
                    com.getMember().setNumber(process.getString("number"));
                    com.getMember().setName(process.getString("name"));
                });
                cacheAdjustModel(getAdjustModel());
                // 清空缓存，后续从缓存中重新获取
                adjust = null;
                // The data-changed flag is cleared both before and after setting the process F7,
                // so this sync alone does not leave the page dirty.
                getModel().setDataChanged(false);
                getModel().setValue(sugarF7Key("bcm_processmembertree", "Process"), process);
                getModel().setDataChanged(false);
            }
            this.setTitle();
        } else if("number".equals(changesign)){
            getAdjustModel().setNumber(e.getChangeSet()[0].getNewValue().toString());
            cacheAdjustModel(getAdjustModel());
        }else if("name".equals(changesign)){
            getAdjustModel().setName(e.getChangeSet()[0].getNewValue().toString());
            cacheAdjustModel(getAdjustModel());
        }else if("balancetype".equals(changesign)){
            // The new value must be a numeric string.
            getAdjustModel().setBalancetype(Integer.parseInt(e.getChangeSet()[0].getNewValue().toString()));
            cacheAdjustModel(getAdjustModel());
        }else if("templatecatalog".equals(changesign)) {
            Object catalogId = getValue("templatecatalog_id");
            getAdjustModel().setTemplatecatalog(catalogId == null ? null : catalogId.toString());
            cacheAdjustModel(getAdjustModel());
        }
        // These display-only fields do not mark the adjustment as modified.
        if (!"linkagename".equals(changesign) && !"linkagenumber".equals(changesign)
					&& !"multiplecurrencytext".equals(changesign)) {
            setModifyStatus(true);
        }
    }

    private void convertRowData(List<Integer> effectRows){
        Table<Integer,Integer,Object> groupDataTable = HashBasedTable.create();
        // The table only carries the row indexes to recompute; column 0 and the empty value are
        // placeholders.
        effectRows.forEach(row -> groupDataTable.put(row,0,""));
		handleMutiUpdateSummuryValue(groupDataTable);
        doAfterSpreadEventHandle();
    }

    /**
     * 根据缓存的f7MapFields，为主实体动态补充尚未存在的基础资料F7字段。
     */
    private void bindCtrlMapping() {
        String f7MapFields = getPageCache().get("f7MapFields");
        // f7MapFields is a semicolon-separated list of F7 keys; with none, no fields are added.
        if (StringUtils.isEmpty(f7MapFields))
            return;
        String[] fields = f7MapFields.split(";");

        MainEntityType mainEntityType = (MainEntityType) getModel().getDataEntityType();
        DataEntityPropertyCollection props = mainEntityType.getProperties();
        for (String field : fields) {
            // Fields already on the entity are skipped, so repeated calls add nothing twice.
            if (props.containsKey(field))
                continue;
            //获取内部实体编码
            DataEntityUtils.addBasedataF7ToMainEntity((Container) getControl("fieldsetpanelap"), mainEntityType, field, unpackEntityNumber(field), getModel(), this.getView());
        }
    }

    private String unpackEntityNumber(String f7Key){
        // Everything before the last underscore, e.g. "bcm_processmembertree_Process" gives
        // "bcm_processmembertree". A key must contain '_'.
        return f7Key.substring(0, f7Key.lastIndexOf('_'));
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);
        String ctrlKey = e.getKey();
        if (ctrlKey.startsWith("bcm_")) {
            //获得维度编码
            String dimNum = splitDimNumByF7key(ctrlKey);
			// f7KeyValueMap maps dimension numbers to dimension ids; 0 or -1 means no dimension,
			// so no control is made.
			Map<String, Object> f7map = (Map<String, Object>) SerializationUtils
					.fromJsonString(getPageCache().get("f7KeyValueMap"), Map.class);
			long dimId = Long.parseLong(String.valueOf(f7map.get(dimNum)));
            if (dimId == 0 || dimId == -1) {
				return;// 无有效维度，无需创建控件
			}

            Dimension dim = this.getCtx().getSctx().getDimensionById(dimId);
            if (dim == null)
                return;
            SingleF7TypeEnum f7Type = AdjustDimRedirectHelper.getSingeF7Type(dim.getNumber());
            if (PresetConstant.ENTITY_DIM.equals(dim.getNumber()))
                f7Type = SingleF7TypeEnum.COMMON;
            else if (PresetConstant.AUDITTRIAL_DIM.equals(dim.getNumber()))
                f7Type = SingleF7TypeEnum.LEAF;
            BasedataEditSingleMemberF7 sf7 = SingleMemberF7Util.createBasedataEditSingleMemberF7(this.getView(),
                    getModel(), this.getModelId(), dim.getId(), ctrlKey, this,false, AdjustDimRedirectHelper.getSingeF7Type(dim.getNumber()));
            sf7.setCustomFilter(AdjustDimensionScopeProvider.getManualDimensionScopeQFilter(this.getCtx(),
                    getAdjustModel(), dim.getId(), false, true, qf -> {
                        dealSpecialDimensionFilter(dim.getNumber(), qf);
                    }));
            // Only MyCompany offers the adjustment system variables.
            if ("MyCompany".equals(dim.getNumber())) {
                sf7.setSystemVariables(SystemVarsEnum.getAdjustVars());
            }
            e.setControl(sf7);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        // Member pickers write into the cell at the start of the current selection. An empty
        // return leaves the sheet and modify status untouched.
        if (actionId.endsWith("process") || actionId.endsWith("entity") || actionId.equals("org")) {
			if (ObjectUtils.isEmpty(evt.getReturnData())) {
				return;
			}
			setModifyStatus(true);
            int row = this.getSpreadSelector().getStartRow();
            int col = this.getSpreadSelector().getStartCol();
            Object input = null;
            if (evt.getReturnData() instanceof ListSelectedRowCollection) {
                // Only the first selected row is used, written as "name|number". A single object
                // return writes its id.
                ListSelectedRow rows = ((ListSelectedRowCollection) evt.getReturnData()).get(0);
                input = rows.getName() + "|" + rows.getNumber();
            }else {
                DynamicObject dy = (DynamicObject) evt.getReturnData();
                input = dy.getLong("id");
            }
			handleUpdateCellvalue(row, col, input);
        } else if ("btn_sharesetting".equals(actionId)) {
            showShareentirySettingTip(evt);
        } else if ("btn_shareentrysearch".equals(actionId)) {
            openShareAdjustPage(evt);
        } else if ("saveAsTmp".equals(actionId)) {
            // Saving as a template opens a new tab that receives the serialized template, spread
            // and adjustment model.
            if (evt.getReturnData() != null) {
                DynamicObject obj = (DynamicObject) evt.getReturnData();
                FormShowParameter fs = new FormShowParameter();
                fs.setFormId("bcm_adjustoffset_common");
                fs.setCustomParam("adjusttmp_model", ObjectSerialUtil.toSerializedToDynaObj(obj));
                fs.setCustomParam("KEY_MODEL_ID", getModelId());
                fs.setCustomParam("model", getModelId());
                fs.setCustomParam("maxgroup", 0);
                fs.setCustomParam("entrysheet", toByteSerialized(getSpreadModel()));
                fs.setCustomParam("adjust_model", ObjectSerialUtil.toByteSerialized(getAdjustModel()));
                fs.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                getView().showForm(fs);
            }
		} else if ("dim_setting".equals(actionId)) {
            dealDimSetting(evt);
			refreshSheetStyle();
		} else if ("setstyle".equals(actionId)) {
			refreshSheetStyle();
			refreshSheetPermStyle();
		}
        // Runs after every callback, including action ids not handled above.
        doAfterSpreadEventHandle();
    }

    private void dealDimSetting(ClosedCallBackEvent evt) {
        if (evt.getReturnData() != null) {
            // The flag makes propertyChanged skip member checks while the sheet is bulk-loaded,
            // and it is removed right after the load.
            getPageCache().put("DIM_SETTING", "dimsetting");
            // Cached other-currency data is dropped before the reload.
            getPageCache().put("otherCurrencyMap", null);
            batchLoadAfterDimSettingSheet(this.getAdjustModel(), this.getEffectiveSheet(),(AdjustModel) evt.getReturnData());
            getPageCache().remove("DIM_SETTING");
            // Rows are recomputed once after the whole load rather than per changed field.
            convertRowData(getRealEffectRows());
        }
    }

}
