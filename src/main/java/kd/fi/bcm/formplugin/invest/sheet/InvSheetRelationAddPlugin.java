/*
 * A dialog for adding an equity relation between a shareholder and an invested company.
 * afterCreateNewData fills model, scenario, year and period from the opener's custom params. It
 * also derives the unit org, shareholder and relation type from the template's process. The two
 * pickers are narrowed before they open: investcompany through beforeF7Select and relationtype
 * through its own listener. btn_ok sends the chosen ids back to the parent and closes. The
 * templateId and model custom params, and the page cache entry f7Key2Dim, are the state these
 * handlers share.
 */
package kd.fi.bcm.formplugin.invest.sheet;

import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.invest.helper.InvRelationSetHelper;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.constant.invest.sharerela.InvRelationTypeConstant;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;

/**
 * @description: 股权关系新增插件
 **/
public class InvSheetRelationAddPlugin extends AbstractBaseFormPlugin {

    public static final String UNITORG = "unitorg";
    public static final String SHARECOMPANY = "sharecompany";
    public static final String INVESTCOMPANY = "investcompany";
    public static final String RELATION_TYPE = "relationtype";
    public static final String TEMPLATE_ID = "templateId";


    /**
     * Only the shareholder field is set up as a single-member picker, and it is limited to leaf
     * members.
     */
    private static final List<String> dimKeys = Collections.singletonList(SHARECOMPANY);

    @Override
    public void initialize() {
        super.initialize();
        Map<String, SingleF7TypeEnum> map = new HashMap<>();
        asMapF7toType(dimKeys, SingleF7TypeEnum.LEAF, map);
        initSingleMemberF7(map);
    }


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btn_ok");
        BasedataEdit investcompanyEdit = this.getControl(INVESTCOMPANY);
        // The invested company picker is filtered in beforeF7Select below; the relation type
        // picker gets its own listener.
        investcompanyEdit.addBeforeF7SelectListener(this);
        BasedataEdit relationTypeEdit = this.getControl(RELATION_TYPE);
        relationTypeEdit.addBeforeF7SelectListener(f7SelectEvent -> {
            // Queries the template named by the templateId custom param; each returned row carries
            // one linked relation type id, and pkIdList collects them all.
            DynamicObjectCollection query = QueryServiceHelper.query("bcm_papertemplate",
                    "process.number,invrelationtype.fbasedataid", new QFBuilder("id", QCP.equals, this.getFormCustomParam(TEMPLATE_ID)).toArray());
            List<Long> pkIdList = query.stream().map(row -> row.getLong("invrelationtype.fbasedataid")).collect(Collectors.toList());
            FormShowParameter formShowParameter = f7SelectEvent.getFormShowParameter();
            formShowParameter.setCustomParam("model", this.getModelId());
            // The process number comes from the first row, so the template must exist or this
            // picker cannot open.
            formShowParameter.setCustomParam("process", query.get(0).getString("process.number"));
            formShowParameter.setCustomParam("pks", pkIdList);
            DynamicObject relationtype = (DynamicObject) this.getModel().getValue(RELATION_TYPE);
            // The current selection is passed on so the picker can start from that relation type's
            // category.
            if (Objects.nonNull(relationtype)) {
                //获取当前起始分类归属
                formShowParameter.setCustomParam("invrelatypebase", relationtype);
            }
            // The picker is marked as the relation catalog, and the custom filter added next keeps
            // only the template's relation types.
            formShowParameter.setCustomParam("categorized", InvRelationTypeConstant.CatalogEnum.relation.getCode());
            // 申明个性化过滤条件
            f7SelectEvent.addCustomQFilter(new QFilter("id", "in", pkIdList));
        });

    }

    @Override
    public void afterCreateNewData(java.util.EventObject e) {
        super.afterCreateNewData(e);
        // Pairs each picker key with its dimension number: sharecompany with the intercompany
        // dimension and investcompany with the entity dimension. The map is stored serialized in
        // the page cache so later events of this view can read it.
        Map<String, String> f7Key2Dim = new HashMap<>(16);
        f7Key2Dim.put(SHARECOMPANY, DimTypesEnum.INTERCOMPANY.getNumber());
        f7Key2Dim.put(INVESTCOMPANY,DimTypesEnum.ENTITY.getNumber());
        this.getPageCache().put("f7Key2Dim", toByteSerialized(f7Key2Dim));

        Object id = this.getFormCustomParam(TEMPLATE_ID);
        // The opener must pass these params as Long values; the casts fail on any other type.
        Long modelId = (Long) this.getView().getFormShowParameter().getCustomParam("model");
        Long periodId = (Long) this.getView().getFormShowParameter().getCustomParam("period");
        Long fyId = (Long) this.getView().getFormShowParameter().getCustomParam("year");
        Long sceneId = (Long) this.getView().getFormShowParameter().getCustomParam("scenario");
        Long unitorgId = (Long) this.getView().getFormShowParameter().getCustomParam("unitorg");
        this.getModel().setValue("model", modelId);
        this.getModel().setValue("scenario", sceneId);
        this.getModel().setValue("year", fyId);
        this.getModel().setValue("period", periodId);
        DynamicObject template = QueryServiceHelper.queryOne("bcm_papertemplate",
                "process.number,invrelationtype.fbasedataid", new QFBuilder("id", QCP.equals, id).toArray());
        // For a process in the org-relation pool, the unit org is used as passed and the other
        // fields stay editable. Otherwise the unit org becomes the parent of the passed entity, or
        // the entity itself when it has no parent. The shareholder becomes the internal-company
        // member with the same number. For example, entity B under parent A gives unitorg A and
        // sharecompany as the internal company numbered B.
        if (OrgRelaProcessMembPool.isRelaProcess(template.getString("process.number"))) {
            this.getModel().setValue(UNITORG, unitorgId);
        } else {
            IDNumberTreeNode belongOrg = MemberReader.findEntityMemberById(modelId, unitorgId);
            if (belongOrg.getParent() == null) {
                this.getModel().setValue(UNITORG, belongOrg.getId());

            } else {
                this.getModel().setValue(UNITORG, belongOrg.getParent().getId());

            }
            this.getModel().setValue(SHARECOMPANY,
                    BcmThreadCache.findMemberByNum(getCurModelNumber(), "InternalCompany", belongOrg.getNumber()).getId());

            // queryOne returns a single row, so only one of the template's linked relation types
            // is preset here.
            this.getModel().setValue(RELATION_TYPE, template.get("invrelationtype.fbasedataid"));
            // The three derived fields are locked so they stay consistent with the passed entity
            // and the template.
            this.getView().setEnable(Boolean.FALSE, new String[]{UNITORG, "sharecompany", "relationtype"});
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent args) {
        super.beforeF7Select(args);
        String f7Key = args.getProperty().getName();
        // Only the invested company picker is narrowed. It keeps members of the model that are not
        // exchange-rate members and are either leaves or independent orgs, then intersects them
        // with the user's read or write permission on the entity dimension.
        if (INVESTCOMPANY.equals(f7Key)) {
            Long modelId = (Long) this.getView().getFormShowParameter().getCustomParam("model");
            QFilter qFilter = new QFilter("model", QCP.equals, modelId).and("isexchangerate", QCP.equals, "0")
                    .and(new QFilter("isleaf", QCP.equals, "1").or("isindependentorg", QCP.equals, "1"));
            String dimNumber = DimTypesEnum.ENTITY.getNumber();
            Long dimensionId = MemberReader.getDimensionIdByNum(modelId, dimNumber);
            qFilter.and(PermissionServiceImpl.getInstance(modelId).getReadOrWritePermFilter(dimensionId,
                    DimEntityNumEnum.getEntieyNumByNumber(dimNumber), "id"));
            ListShowParameter parameter = (ListShowParameter) args.getFormShowParameter();
            // The filter is added to the list's existing filters rather than replacing them.
            parameter.getListFilterParameter().getQFilters().add(qFilter);
        }
    }


    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // btn_ok is the only click listener this plugin registers.
        Map<String, Object> resultMap = new HashMap<>(10);
        DynamicObject shareCompanyDy = (DynamicObject) this.getModel().getValue(SHARECOMPANY);
        DynamicObject investCompanyDy = (DynamicObject) this.getModel().getValue(INVESTCOMPANY);
        DynamicObject relationType = (DynamicObject) this.getModel().getValue(RELATION_TYPE);
        DynamicObject unitorg = (DynamicObject) this.getModel().getValue(UNITORG);

        // Both companies are required; if either is empty, an error notification is shown and the
        // dialog stays open.
        if (Objects.nonNull(shareCompanyDy) && Objects.nonNull(investCompanyDy)) {
            Long shareCompanyId = shareCompanyDy.getLong("id");
            Long investCompanyId = investCompanyDy.getLong("id");
            // The unit org and the two companies are returned as ids, but the relation type is
            // returned as the whole object.
            resultMap.put(UNITORG, unitorg.getLong("id"));
            resultMap.put(SHARECOMPANY, shareCompanyId);
            resultMap.put(INVESTCOMPANY, investCompanyId);
            resultMap.put(RELATION_TYPE, relationType);
            // The data is handed to the parent before the view closes, so the parent receives it
            // when the dialog ends.
            this.getView().returnDataToParent(resultMap);
            this.getView().close();
        } else {
            this.getView().showErrorNotification(ResManager.loadKDString("数据已过期，请重新选择！", "InvSheetRelationAddPlugin_1", "fi-bcm-formplugin", new Object[0]));
        }
    }

    /**
     * 当某个字段被修改时，触发该事件。
     * 股东变更时校验其组织权限。
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();
        // A cleared shareholder (null) skips the permission check; any other value is checked
        // against the model by its number.
        if (SHARECOMPANY.equals(propertyName)) {
            DynamicObject shareholder = (DynamicObject) this.getModel().getValue(SHARECOMPANY);
            if (shareholder != null) {
                InvRelationSetHelper.checkShareholderHasEntityPerm(this.getModelId(),shareholder.getString("number"));
            }
        }

    }
}
