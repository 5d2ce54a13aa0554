/*
 * Backs the edit form for an integration connection record of entity bcm_isngmodel, which ties a
 * source system or dataset to a unique connect tag. New records get defaults in
 * afterCreateNewData, and loaded records are restored in afterLoadData, which also decodes the
 * stored password. propertyChanged then clears and reshapes dependent fields as the user type,
 * data center, app type or source changes. The page cache holds the same-data-center flag, a load
 * marker, the login token and an account-id-to-name map that later calls read. Save runs an
 * ordered validation chain in beforeDoOperation, with a remote existence check over HTTP for other
 * data centers, then afterDoOperation writes the log and closes the form.
 */
package kd.fi.bcm.formplugin.intergration.scheme;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.encrypt.impl.KAESEncrypter;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Button;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.ItemClassEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.HttpClientUtils;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.integration.util.DimMappingHelper;
import kd.fi.bcm.business.integrationnew.enums.NgModelTypeEnum;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.oplog.OPDescMultiLangEnumBridge;
import kd.fi.bcm.common.oplog.OpNameMultiLangEnumBridge;
import kd.fi.bcm.common.util.BCMStringUtil;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.IOperationLog;
import kd.fi.bcm.formplugin.model.transfer.ModelTransferHelper;

public class ISNgModelEditPlugin extends AbstractBasePlugIn implements IOperationLog, BeforeF7SelectListener {

    /**
     * Logs failures of the remote model query and of data center loading.
     */
    private static final Log LOG = LogFactory.getLog(ISNgModelEditPlugin.class);
    private static final String PHONENUMBER = "phonenumber";
    private static final String PASSWORD = "password";
    private static final String BTN_CONNECT = "btn_connect";
    private static final String DATASOURCE = "datasource";
    private static final String BTN_SAVE = "btn_save";
    private static final String MODELSOURCETYPE = "modelsourcetype";
    private static final String USERTAG = "usertag";
    private static final String NAME = "name";
    private static final String NUMBER = "number";
    private static final String APPTYPE = "apptype";
    private static final String RADIO1 = "radio1";
    private static final String RADIO2 = "radio2";
    private static final String MODELSOURCE = "modelsource";
    private static final String MODELSOURCENUM = "modelsourcenum";
    private static final String MODEL = "model";
    private static final String CONNECTTAG = "connecttag";
    private static final String USERURL = "userurl";
    private static final String USERTYPE = "usertype";
    /**
     * Page-cache key holding "true" or "false"; checkDataSource and afterLoadData write it, and
     * checkIsSameDataSource and checkMustInput read it.
     */
    private static final String IS_SAME_DATA_SOURCE = "is_same_data_source";
    private static final String LOGINTOKEN = "loginToken";
    private static final String SUCCESS = "success";
    private static final String FAIL = "fail";
    private static final String EMPTY = "empty";
    /**
     * Page-cache key set only by afterLoadData, so its presence marks a record that was loaded
     * rather than newly created.
     */
    private static final String ISLOAD = "isLoad";
    /**
     * Field holding the bcm_tdp_datacenter row used to log in remotely; it is filled only when the
     * chosen data center is not the current account.
     */
    private static final String TDPDATACENTERID = "tdpdatacenterid";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        ItemClassEdit f7 = (ItemClassEdit) this.getControl(MODELSOURCE);
        f7.addBeforeF7SelectListener(this);
        this.addClickListeners("btn_connect", "connecttag");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        getView().setVisible(false, PHONENUMBER, BTN_CONNECT, NAME, NUMBER, MODELSOURCENUM, PASSWORD);
        // showType "1" clears DATASOURCE and TDPDATACENTERID before the options are rebuilt, so a
        // new record starts with no data center chosen.
        setDataCenterValue("1", "1");
        this.getModel().setValue(MODELSOURCETYPE, "eb_dataset");
        this.getModel().setValue(USERTAG, RequestContext.get().getTenantId());
        // The owning model id is taken from the parent view's page cache under "modelId", so this
        // form expects to be opened from a page that cached it.
        String modelId = this.getView().getParentView().getPageCache().get("modelId");
        this.getModel().setValue(MODEL, modelId);
        this.getModel().setValue(USERURL, RequestContext.get().getClientFullContextPath());
        // For the own-company user type the URL is always the current environment; setUserType
        // enables it again only for type "2".
        this.getView().setEnable(false, USERURL);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        if (OperationStatus.EDIT.equals(getView().getFormShowParameter().getStatus())) {
            // 编辑状态下，本公司客户的租户环境地址不可修改
            if ("1".equals(this.getModel().getValue(USERTYPE))) {
                this.getView().setEnable(Boolean.FALSE, USERURL);
            }
        }
    }

    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);

        // 客户类型
        String usertype = (String) this.getModel().getValue(USERTYPE);
        // app类型
        String appType = (String) this.getModel().getValue(APPTYPE);
        // 重新设置数据中心的值（确保编辑界面数据中心都有值）
        setDataCenterValue("2", usertype);
        // Marking the load here makes checkMustInput return false for every existing record, even
        // one opened on the remote branch.
        getPageCache().put(ISLOAD, "true");
        // 查看进入时作不同赋值
        String datasource = (String) this.getModel().getValue(DATASOURCE);
        String accountId = RequestContext.get().getAccountId();
        if ("1".equals(usertype) && accountId.equals(datasource)) {
            getPageCache().put(IS_SAME_DATA_SOURCE, "true");
            getView().setVisible(true, MODELSOURCE);
            getView().setVisible(false, NUMBER, NAME, PHONENUMBER, BTN_CONNECT, MODELSOURCENUM, PASSWORD);
        } else {
            // 不在同一数据中心：用对端数据中心回填数据中心
            Object tdpid = this.getModel().getValue(TDPDATACENTERID);
            // On the remote branch the combo value is the bcm_tdp_datacenter id, so it is refilled
            // from the stored reference to show the right item.
            if (tdpid instanceof DynamicObject) {
                Long id = ((DynamicObject) tdpid).getLong("id");
                this.getModel().setValue(DATASOURCE, id);
            }
            //如果密码存在，进行解密
            KAESEncrypter ken = new KAESEncrypter();
            String passWord = (String) this.getModel().getValue(PASSWORD);
            if (passWord == null || StringUtils.isEmpty(passWord.trim())) {
                this.getModel().setValue(PASSWORD, null);
            } else {
                passWord = ken.decode(passWord);
                this.getModel().setValue(PASSWORD, passWord);
            }
            // Clearing the changed flag keeps the refill and decoding above from counting as user
            // edits.
            this.getModel().setDataChanged(false);
            getView().setVisible(false, MODELSOURCE);
            getView().setVisible(true, NUMBER, NAME, PHONENUMBER, BTN_CONNECT, PASSWORD);
            String apptype = (String) this.getModel().getValue(APPTYPE);
            // The model-source number is shown only for the NGBGMODEL app type; apptype must be
            // non-null at this point.
            getView().setVisible(apptype.equals(String.valueOf(NgModelTypeEnum.NGBGMODEL.getCode())), MODELSOURCENUM);
            // 已被集成方案（bcm_isscheme）引用时锁定相关控件
            if (this.getModel().getValue(MODEL) != null) {
                QFilter qfModel = new QFilter(MODEL, "=", ((DynamicObject) this.getModel().getValue(MODEL)).getLong("id"));
                QFilter qfId = new QFilter("issrcmodel", "=", (Long) this.getModel().getValue("id"));
                DynamicObject[] exists = BusinessDataServiceHelper.load("bcm_isscheme", "name", new QFilter[]{qfModel, qfId});
                if (exists.length > 0) {
                    this.getView().setEnable(false, NUMBER, NAME, PHONENUMBER, CONNECTTAG, MODELSOURCENUM, APPTYPE, DATASOURCE, RADIO1, RADIO2, USERURL);
                }
            }
            reSetPageText(appType);
        }
    }

    /**
     * Sets the number and name captions for the app type: system captions for NGCMMODEL and
     * NGFRMODEL, dataset captions for NGBGMODEL, where the source number is also shown; any other
     * type leaves the captions unchanged.
     */
    private void reSetPageText(String type) {
        TextEdit number = getControl(NUMBER);
        TextEdit name = getControl(NAME);
        if (NgModelTypeEnum.NGCMMODEL.getCode().toString().equals(type) || NgModelTypeEnum.NGFRMODEL.getCode().toString().equals(type)) {
            number.setCaption(new LocaleString(ResManager.loadKDString("源体系编码", "ISNgModelEditPlugin_10", "fi-bcm-formplugin", new Object[0])));
            name.setCaption(new LocaleString(ResManager.loadKDString("源体系名称", "ISNgModelEditPlugin_11", "fi-bcm-formplugin", new Object[0])));
            getView().setVisible(false,MODELSOURCENUM);
        } else if (NgModelTypeEnum.NGBGMODEL.getCode().toString().equals(type)) {
            number.setCaption(new LocaleString(ResManager.loadKDString("源数据集编码", "ISNgModelEditPlugin_23", "fi-bcm-formplugin", new Object[0])));
            name.setCaption(new LocaleString(ResManager.loadKDString("源数据集名称", "ISNgModelEditPlugin_24", "fi-bcm-formplugin", new Object[0])));
            getView().setVisible(true,MODELSOURCENUM);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String alias = e.getProperty().getAlias();
        switch (alias) {
            case "fusertype":
                setUserType(e);
                break;
            // 切换数据中心
            case "fdatasource":
                checkDataSource(e);
                break;
            // 集成类型 切换集成类型时 触发
            case "fapptype":
                setModel(e);
                break;
            // 源体系
            case "fmodelsource":
                // setConnectTag runs first so MODELSOURCENUM is already filled if the NUMBER write
                // in setNameNumber reaches the "fnumber" branch, which rebuilds the tag from it.
                setConnectTag(e);
                setNameNumber(e);
                break;
            case "fnumber":
                setConnectTagDifDataSource();
                break;
            case "fuserurl":
                // A cleared URL rebuilds the data center list as user type "3" and a filled URL as
                // type "2"; both clear the current data center first.
                if (e.getChangeSet()[0].getNewValue() == null) {
                    setDataCenterValue("1", "3");
                } else {
                    setDataCenterValue("1", "2");
                }
                break;
            default:
                break;
        }
    }

    /**
     * For manually entered remote sources, the connect tag is derived from the typed number; with
     * app type "3", MODELSOURCENUM "M01" and number "DS02" give "M01_DS02", and otherwise the tag
     * is just "DS02". An empty number leaves the tag as it is.
     */
    private void setConnectTagDifDataSource() {
        String modelNumber = (String) this.getModel().getValue(NUMBER);
        if (StringUtils.isEmpty(modelNumber)) {
            return;
        }
        String appType = (String) this.getModel().getValue(APPTYPE);
        if ("3".equals(appType)) {
            this.getModel().setValue(CONNECTTAG, this.getModel().getValue(MODELSOURCENUM)+"_"+modelNumber);
        } else {
            this.getModel().setValue(CONNECTTAG, modelNumber);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Object source = evt.getSource();
        if (source instanceof Button) {
            Button button = (Button) source;
            String key = button.getKey();
            if (BTN_CONNECT.equals(key)) {
                checkConnect();
            }

        }
    }

    /**
     * Checks URL, phone, password and data center in that order and stops at the first missing one
     * with a tip; only when all are present does it try to log in.
     */
    private void checkConnect() {
        //验证租户环境地址字段是否必录（在任意Tab下都先校验字段是否必录）
        String userUrl = (String) this.getModel().getValue(USERURL);
        if (StringUtils.isEmpty(userUrl)) {
            this.getView().showTipNotification(ResManager.loadKDString("租户环境地址为必填。", "ISNgModelEditPlugin_8",
                    "fi-bcm-formplugin", new Object[0]));
            return;
        }
        //校验手机号是否必录
        String phoneNumber = (String) this.getModel().getValue(PHONENUMBER);
        if (StringUtils.isEmpty(phoneNumber)) {
            this.getView().showTipNotification(ResManager.loadKDString("请填写“远程手机号”。", "ISNgModelEditPlugin_7",
                    "fi-bcm-formplugin", new Object[0]));
            return;
        }
        //校验 密码是否必录
        String passWord = (String) this.getModel().getValue(PASSWORD);
        if (StringUtils.isEmpty(passWord)) {
            this.getView().showTipNotification(ResManager.loadKDString("请填写“密码”。", "ISNgModelEditPlugin_15",
                    "fi-bcm-formplugin", new Object[0]));
            return;
        }

        if (this.getModel().getValue(TDPDATACENTERID) == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先填写“数据中心”。", "ISNgModelEditPlugin_20",
                    "fi-bcm-formplugin", new Object[0]));
            return;
        }
        // 获取登录token
        DynamicObject tdpdatacenter = (DynamicObject) this.getModel().getValue(TDPDATACENTERID);
        // The data center row is read again so appid, password, address and datasource are present
        // for the login call; exceptions from the token call are not caught here.
        tdpdatacenter = QueryServiceHelper.queryOne("bcm_tdp_datacenter", "appid, password, address, datasource",
                new QFilter[]{new QFilter("id", "=", tdpdatacenter.getLong("id"))});
        String loginToken = DimMappingHelper.getLoginTokenWithPass(phoneNumber, passWord, tdpdatacenter);
        // 缓存登录token
        getPageCache().put(LOGINTOKEN, loginToken);
        this.getView().showSuccessNotification(ResManager.loadKDString("连接成功。", "DataSourceEdit_6",
                "fi-bcm-formplugin", new Object[0]));
    }

    /*
     * 刷 名称和编码
     */
    private void setNameNumber(PropertyChangedArgs e) {
        DynamicObject model = (DynamicObject) e.getChangeSet()[0].getNewValue();
        if (model == null) {
            return;
        }
        String name = model.getString("name");
        String modelType = model.getDataEntityType().getName();
        String shownumber = "";
        if ("bcm_model".equals(modelType)) {
            shownumber = model.getString("shownumber");
        } else if ("eb_dataset".equals(modelType)) {
            shownumber = model.getString("number");
        }
        this.getModel().setValue(NAME, name);
        this.getModel().setValue(NUMBER, shownumber);
    }

    /*
     * 刷 连接标记
     */
    private void setConnectTag(PropertyChangedArgs e) {
        DynamicObject model = (DynamicObject) e.getChangeSet()[0].getNewValue();
        if (model == null) {
            return;
        }
        // 区分bcm_model和eb_dataset
        String modelType = model.getDataEntityType().getName();
        String showNumber = "";
        if ("bcm_model".equals(modelType)) {
            showNumber = model.getString("shownumber");
        } else if ("eb_dataset".equals(modelType)) {
            // 体系编码_数据集编码
            DynamicObject modelEb = BusinessDataServiceHelper.loadSingle(model.getLong("id"), "eb_dataset");
            String modelEbShowNumber = modelEb.getString("model.shownumber");
            this.getModel().setValue(MODELSOURCENUM, modelEbShowNumber);
            showNumber = model.getString("number");
            showNumber = modelEbShowNumber + "_" + showNumber;
        }
        this.getModel().setValue(CONNECTTAG, showNumber);
    }

    /**
     * 1.清空模型、连接标记、名称、编码字段的值 2.检查是否在同一环境 3.填充modelType
     */
    private void setModel(PropertyChangedArgs e) {
        // String.valueOf turns a null app type into "null", which is not empty, so a cleared app
        // type still goes through the data center check below.
        String type = String.valueOf(e.getChangeSet()[0].getNewValue());
        if (StringUtils.isEmpty(type)) {
            return;
        }
        // 未选择数据中心时提示并清空应用
        Object datasource = this.getModel().getValue(DATASOURCE);
        // Without a data center the app type is reset to "", which returns at the empty check when
        // it is handled again.
        if (datasource == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先填写“数据中心”。", "ISNgModelEditPlugin_20",
                    "fi-bcm-formplugin", new Object[0]));
            // 应用置空
            this.getModel().setValue(APPTYPE, "");
            return;
        }
        // 清空模型、连接标记、名称、编码字段的值
        this.getModel().setValue(MODELSOURCE, null);
        this.getModel().setValue(CONNECTTAG, null);
        this.getModel().setValue(NAME, null);
        this.getModel().setValue(NUMBER, null);
        this.getView().updateView();
        // 检查是否在同一环境
        boolean isSameDataSource = checkIsSameDataSource();
        // 不在同一环境 只刷新名称、编码
        if (!isSameDataSource) {
            // On the remote branch there is no F7 to filter, so only the captions change.
            reSetPageText(type);
        } else if (NgModelTypeEnum.NGCMMODEL.getCode().toString().equals(type) || NgModelTypeEnum.NGFRMODEL.getCode().toString().equals(type)) {
            this.getModel().setValue(MODELSOURCETYPE, "bcm_model");
            ItemClassEdit itemclass = (ItemClassEdit) this.getControl(MODELSOURCE);
            // The same-center F7 shows bcm_model rows whose reporttype is CM for NGCMMODEL and RPT
            // for NGFRMODEL.
            QFilter qf = new QFilter("reporttype", "=", ApplicationTypeEnum.CM.index);
            if (NgModelTypeEnum.NGFRMODEL.getCode().toString().equals(type)) {
                qf = new QFilter("reporttype", "=", ApplicationTypeEnum.RPT.index);
            }
            itemclass.setQFilter(qf);
        } else if (NgModelTypeEnum.NGBGMODEL.getCode().toString().equals(type)) {
            this.getView().setEnable(true, BTN_SAVE);
            this.getModel().setValue(MODELSOURCETYPE, "eb_dataset");
            ItemClassEdit itemclass = (ItemClassEdit) this.getControl(MODELSOURCE);
            // For datasets the filter id != -1 replaces any earlier reporttype filter, and the
            // source type switches to eb_dataset.
            itemclass.setQFilter(new QFilter("id", "!=", -1L));
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent arg0) {
        String appType = (String) this.getModel().getValue(APPTYPE);
        if (StringUtils.isEmpty(appType)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择“应用”。", "ISNgModelEditPlugin_21",
                    "fi-bcm-formplugin", new Object[0]));
            arg0.setCancel(true);
            return;
        }
        if (NgModelTypeEnum.NGBGMODEL.getCode().toString().equals(appType)) {
            // 业务建模
            arg0.getFormShowParameter().setAppId(ApplicationTypeEnum.BGMD.getAppnum());
        } else if (NgModelTypeEnum.NGFRMODEL.getCode().toString().equals(appType)) {
            // 报表
            arg0.getFormShowParameter().setAppId(ApplicationTypeEnum.RPT.getAppnum());
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        Object source = e.getSource();
        if (source instanceof Save) {
            // 保存前检查源体系相关字段
            DynamicObject modelsource = (DynamicObject) this.getModel().getValue(MODELSOURCE);
            String accountId = (String) this.getModel().getValue(DATASOURCE);
            String connecttag = (String) this.getModel().getValue(CONNECTTAG);
            String reportType = (String) this.getModel().getValue(APPTYPE);
            // A true result means required input is missing, which happens only on a new record
            // whose data center was never changed, since checkDataSource always writes the
            // same-data-center flag.
            boolean mustInputFinish = checkMustInput();
            // 必录项检查
            if (mustInputFinish) {
                this.getView().showTipNotification(ResManager.loadKDString("请填写“数据中心”、“应用”、“源体系”、“连接标记”。", "ISNgModelEditPlugin_16",
                        "fi-bcm-formplugin", new Object[0]));
                e.setCancel(true);
                return;
            }
            boolean isSameDataSource = checkIsSameDataSource();
            String phoneNumber = (String) this.getModel().getValue(PHONENUMBER);
            String passWord = (String) this.getModel().getValue(PASSWORD);
            // 不在同一数据中心 手机号、密码检查
            if (!isSameDataSource) {
                // 校验手机号是否必录
                if (StringUtils.isEmpty(phoneNumber)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请填写“远程手机号”。", "ISNgModelEditPlugin_17",
                            "fi-bcm-formplugin", new Object[0]));
                    e.setCancel(true);
                    return;
                }
                // 校验密码是否为空
                if (StringUtils.isEmpty(passWord)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请填写“密码”。", "ISNgModelEditPlugin_18",
                            "fi-bcm-formplugin", new Object[0]));
                    e.setCancel(true);
                    return;
                }
            }
            // 检查源体系、数据中心、连接标记、应用是否填写
            boolean isHaveModelSource = checkIsHaveModelSource(isSameDataSource, modelsource);
            if (!isHaveModelSource || accountId == null || StringUtils.isEmpty(connecttag) || StringUtils.isEmpty(reportType)) {
                this.getView().showTipNotification(ResManager.loadKDString("请填写“数据中心”、“应用”、“源体系”、“连接标记”。", "ISNgModelEditPlugin_19",
                        "fi-bcm-formplugin", new Object[0]));
                e.setCancel(true);
                return;
            }
            //校验模型名称是否必录
            String modelName = (String) this.getModel().getValue(NAME);
            if (StringUtils.isEmpty(modelName)) {
                this.getView().showTipNotification(ResManager.loadKDString("请填写“源体系名称”。", "ISNgModelEditPlugin_9",
                        "fi-bcm-formplugin", new Object[0]));
                e.setCancel(true);
                return;
            } // 检查 connecttag重复性（本环境中）
            // The connect tag must be unique across bcm_isngmodel rows other than this one; a new
            // record has no id yet and compares against 0.
            QFilter qfConnect = new QFilter(CONNECTTAG, "=", connecttag);
            Long curId = (Long) this.getModel().getValue("id");
            curId = curId == null ? 0L : curId;
            QFilter qfId = new QFilter("id", "!=", curId);
            boolean exists = QueryServiceHelper.exists("bcm_isngmodel", new QFilter[]{qfConnect, qfId});
            if (exists) {
                this.getView().showTipNotification(ResManager.loadKDString("连接标记已存在。", "ISNgModelEditPlugin_2",
                        "fi-bcm-formplugin", new Object[0]));
                e.setCancel(true);
                return;
            }
            // 在同一环境 取源体系名称
            if (isSameDataSource) {
                String name = modelsource.getString(NAME);
                this.getModel().setValue("modelsourcename", name);
            } else {// 在不同环境 modelsourcename=名称
                this.getModel().setValue("modelsourcename", this.getModel().getValue(NAME));
            }
            // 源提交模型检查(不在同一环境)
            if (!isSameDataSource) {
                // FAIL has already shown its own tip inside checkModelExist, while EMPTY gets the
                // tip here; both cancel the save.
                String exist = checkModelExist();
                if (EMPTY.equals(exist)) {
                    this.getView().showTipNotification(ResManager.loadKDString("填写的体系在对应环境和数据中心中不存在。", "ISNgModelEditPlugin_26",
                            "fi-bcm-formplugin", new Object[0]));
                }
                if (!SUCCESS.equals(exist)) {
                    e.setCancel(true);
                    return;
                }
                //加密密码
                KAESEncrypter ken = new KAESEncrypter();
                passWord = ken.encode(passWord);
                this.getModel().setValue(PASSWORD, passWord);
            }
            // 保存数据中心name
            this.getModel().setValue("datasourcename", getPageCache().get(accountId));
        }
    }

    /*
     * 检查对应环境中是否存在某些体系，存在才保存
     */
    private String checkModelExist() {
        String phoneNumber = (String) this.getModel().getValue(PHONENUMBER);
        String passWord = (String) this.getModel().getValue(PASSWORD);
        String name = (String) this.getModel().getValue(NAME);
        String number = (String) this.getModel().getValue(NUMBER);
        String reportType = (String) this.getModel().getValue(APPTYPE);
        String loginToken = null;
        String userUrl = null;
        // 获取登录token
        try {
            // Any exception while reading the data center or logging in, including a missing data
            // center reference, is shown as a tip and turns into FAIL.
            DynamicObject tdpdatacenter = (DynamicObject) this.getModel().getValue(TDPDATACENTERID);
            tdpdatacenter = QueryServiceHelper.queryOne("bcm_tdp_datacenter", "appid, password, address, datasource",
                    new QFilter[]{new QFilter("id", "=", tdpdatacenter.getLong("id"))});
            userUrl = tdpdatacenter.getString("address");
            loginToken = DimMappingHelper.getLoginTokenWithPass(phoneNumber, passWord, tdpdatacenter);
        } catch (Exception e) {
            this.getView().showTipNotification(e.getMessage());
            return FAIL;
        }
        // 设置请求头 token
        Map<String, String> requestHeader = new HashMap<>(4);
        requestHeader.put("accessToken", loginToken);

        // 判断体系是否存在
        Map<String, Object> params = new HashMap<>();
        String InterfaceUrl=null;
        // App type "3" queries a dataset by model number, dataset name and number; other types
        // query a system by name, number and report type.
        if("3".equals(reportType)) {
            String modelNumber = (String) this.getModel().getValue(MODELSOURCENUM);
            params.put("modelNumber", modelNumber);
            params.put("dataSetName", name);
            params.put("dataSetNumber", number);
            InterfaceUrl = "/kapi/app/bgm/modelQuery";
        }else {
            params.put("name", name);
            params.put("number", number);
            params.put("reportType", reportType);
            InterfaceUrl = "/kapi/app/cm/modelInfo";
        }
        try {
            // The base URL is the data center row's address, not the URL field on this form.
            String fullUrl = userUrl + InterfaceUrl;
            String paramStr = JSON.toJSONString(params);
            LOG.info("get modelInfo begin:" + fullUrl + ":" + paramStr);
            String response = HttpClientUtils.get(fullUrl, requestHeader, params);
            ApiResult res = JSON.parseObject(response, ApiResult.class);
            if (!res.getSuccess()) {
                this.getView().showTipNotification(res.getMessage());
                return FAIL;
            } else {
                // For app type "3" success needs a dataSetNumber in the reply; for other types an
                // empty or null data list gives EMPTY.
                if("3".equals(reportType)){
                    if (isNullSetNumber(res)) {
                        this.getView().showTipNotification(res.getMessage());
                        return FAIL;
                    }
                    return SUCCESS;
                }
                List<Map<String, Object>> data = (List<Map<String, Object>>) res.getData();
                return (data == null || data.isEmpty()) ? EMPTY : SUCCESS;
            }
        } catch (Exception e) {
            LOG.error("get modelInfo error", e);
            throw new KDBizException(e, BosErrorCode.systemError, "get modelInfo error");
        }
    }

    /**
     * dataSetNumber为空返回true
     */
    private boolean isNullSetNumber(ApiResult res) {
         return res.getData()==null||((JSONArray) res.getData()).size()==0||((JSONObject)((JSONArray) res.getData()).get(0)).get("dataSetNumber")==null;
    }

    /*
     * 检查modelSource是否为空 可能在不同环境，此时直接返回true
     */
    private boolean checkIsHaveModelSource(boolean isSameDataSource, DynamicObject modelsource) {
        if (isSameDataSource) {
            return modelsource != null;
        } else {
            return true;
        }
    }

    /*
     * 检查必录字段是否填写
     */
    private boolean checkMustInput() {
        return StringUtils.isEmpty(getPageCache().get(ISLOAD)) && StringUtils.isEmpty(getPageCache().get(IS_SAME_DATA_SOURCE));
    }

    /*
     * 检查是否在同一数据源
     */
    private boolean checkIsSameDataSource() {
        return "true".equals(getPageCache().get(IS_SAME_DATA_SOURCE)) ? true : false;
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        Object source = e.getSource();
        if (source instanceof Save) {
            String connecttag = (String) this.getModel().getValue(CONNECTTAG);
            this.writeMultiLangLog(new OpNameMultiLangEnumBridge("保存", "ISBasedataPlugin_0", "fi-bcm-formplugin", "Save"),
                    new OPDescMultiLangEnumBridge("%s保存成功", "ISNgModelEditPlugin_25", "fi-bcm-formplugin", connecttag));
            // 在父页面提示保存成功
            this.getView().getParentView().showSuccessNotification(ResManager.loadKDString("保存成功。", "AdjustTemplateSettingPlugin_4", "fi-bcm-formplugin",
                    new Object[0]));
            this.getView().close();
        }
    }

    /**
     * Returns the id of the owning model, or 0 when no model is set, for use in the operation log.
     */
    private long getModelId() {
        DynamicObject modelDy = (DynamicObject) this.getModel().getValue(MODEL);
        if (null != modelDy) {
            return modelDy.getLong("id");
        }
        return 0L;
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // 保存
        Object source = e.getSource();
        if (source instanceof Save) {
            this.getModel().setValue(USERURL, RequestContext.get().getClientFullContextPath());
        }
    }

    // 切换数据中心：清空相关字段，并按是否同一数据中心切换显示
    private void checkDataSource(PropertyChangedArgs e) {
        this.getModel().setValue(APPTYPE, null);
        this.getModel().setValue(MODELSOURCE, null);
        this.getModel().setValue(CONNECTTAG, null);
        this.getModel().setValue(NAME, null);
        this.getModel().setValue(NUMBER, null);
        this.getView().updateView();
        // A cleared combo gives the string "null", which is why the remote branch checks for that
        // text before using the id.
        String id = String.valueOf((e.getChangeSet()[0].getNewValue()));
        String accountId = RequestContext.get().getAccountId();
        String userType = (String) this.getModel().getValue(USERTYPE);
        // Combo values mix two id spaces: the current account id (added for user type "1") and
        // bcm_tdp_datacenter ids, so only a match with the current account under user type "1"
        // counts as the same center.
        if (accountId.equals(id) && "1".equals(userType)) {// 本公司 同一数据中心
            getPageCache().put(IS_SAME_DATA_SOURCE, "true");
            getView().setVisible(false, PHONENUMBER, BTN_CONNECT, NAME, NUMBER, PASSWORD, MODELSOURCENUM);
            getView().setVisible(true, MODELSOURCE);
            // The remote reference is dropped because same-center sources are picked from the
            // local F7.
            this.getModel().setValue(TDPDATACENTERID, null);
        } else {
            getPageCache().put(IS_SAME_DATA_SOURCE, "false");
            getView().setVisible(true, PHONENUMBER, BTN_CONNECT, NAME, NUMBER, PASSWORD);
            getView().setVisible(false, MODELSOURCE);
            if (id != null && !"null".equals(id)) {
                // On the remote branch the combo value is a bcm_tdp_datacenter id and becomes the
                // login reference used by checkConnect and checkModelExist.
                this.getModel().setValue(TDPDATACENTERID, id);
                // 非本公司客户
                if(!"1".equals(userType)){
                    // For user types other than "1" the URL is replaced with the chosen data
                    // center's address.
                    setUserUrl(LongUtil.toLong(id));
                }
            }
        }
    }
    // 切换客户类型：2 为其他客户，需输入手机号和密码并连接校验；否则为本公司，直接选择源体系
    private void setUserType(PropertyChangedArgs e) {
        String type = String.valueOf(e.getChangeSet()[0].getNewValue());
        if ("2".equals(type)) {// 其他客户
            this.getModel().setValue(USERTAG, null);
            this.getModel().setValue(USERURL, null);
            getView().setVisible(true, PHONENUMBER, BTN_CONNECT, NAME, NUMBER, PASSWORD);
            getView().setVisible(false, MODELSOURCE);
            getView().setEnable(true, USERURL);
        } else {// 本公司
            this.getModel().setValue(USERTAG, RequestContext.get().getTenantId());
            this.getModel().setValue(USERURL, RequestContext.get().getClientFullContextPath());
            // Rebuilds the data center list for the current environment and clears the current
            // choice.
            setDataCenterValue("1", "1");
            getView().setVisible(false, PHONENUMBER, BTN_CONNECT, NAME, NUMBER, PASSWORD, MODELSOURCENUM);
            getView().setVisible(true, MODELSOURCE);
            getView().setEnable(true, BTN_SAVE);
            getView().setEnable(false, USERURL);
        }
        this.getModel().setValue(MODELSOURCENUM, null);
        this.getModel().setValue(PHONENUMBER, null);
        this.getModel().setValue(PASSWORD, null);
    }

    /**
     * 加载数据中心下拉选项
     *
     * @param showType 1 先清空数据中心 2 编辑页面，保留数据中心的值
     * @param userType 1 本公司（当前数据中心及本环境地址下的数据中心） 2、3 按租户环境地址查询数据中心
     */
    private void setDataCenterValue(String showType, String userType) {
        // 显示类型为1 时置空数据中心
        if ("1".equals(showType)) {
            this.getModel().setValue(DATASOURCE, null);
            this.getModel().setValue(TDPDATACENTERID, null);
        }
        try {
            String tenantId = RequestContext.get().getTenantId();
            List<Account> allAccounts = new ArrayList<>();
            // 本公司客户
            if ("1".equals(userType)) {
                String accountId = RequestContext.get().getAccountId();
                Account correctAccount = AccountUtils.getCorrectAccount(accountId, tenantId);
                allAccounts.add(correctAccount);
                // 查看租户环境地址中是否有bcm数据中心 设置数据中心
                String userUrl = RequestContext.get().getClientFullContextPath();
                // The path is passed through BCMStringUtil.deleteEndsStr and given a trailing "%",
                // so the like filter matches addresses that begin with it.
                String url = BCMStringUtil.deleteEndsStr(userUrl) + "%";
                allAccounts.addAll(getAccountFromBCMDataCenter(url));
            } else if ("2".equals(userType) || "3".equals(userType)) {
                // 获取租户环境地址
                String userUrl = (String) this.getModel().getValue(USERURL);
                String url = BCMStringUtil.deleteEndsStr(userUrl) + "%";
                allAccounts.addAll(getAccountFromBCMDataCenter(url));
            }
            List<ComboItem> comboItems = new ArrayList<>(16);
            for (Account account : allAccounts) {
                ComboItem comboItem = new ComboItem();
                comboItem.setCaption(new LocaleString(account.getAccountName()));
                comboItem.setValue(account.getAccountId());
                comboItems.add(comboItem);
                getPageCache().put(account.getAccountId(), account.getAccountName());
            }
            ComboEdit comboEdit = this.getControl(DATASOURCE);
            comboEdit.setComboItems(comboItems);
        } catch (Exception e) {
            this.getView().showTipNotification(ResManager.loadKDString("数据中心获取失败，请检查目标环境地址是否正确。", "ISNgModelEditPlugin_22"
                    , "fi-bcm-formplugin"));
            LOG.error("ISNgModelEditPlugin get data source error", e);
        }
    }

    // 按地址查询bcm_tdp_datacenter中的数据中心
    private List<Account> getAccountFromBCMDataCenter(String url) {
        List<Account> accountList = new ArrayList<>(8);
        try {
            QFilter filter = new QFilter("address", "like", url);
            DynamicObjectCollection tdp = QueryServiceHelper.query("bcm_tdp_datacenter", "id,name,number,datasource", filter.toArray());
            for (int i = 0; i < tdp.size(); i++) {
                Account account = new Account();
                account.setAccountId(tdp.get(i).getString("id"));
                account.setAccountName(tdp.get(i).getString("name"));
                account.setAccountNumber(tdp.get(i).getString("number"));
                accountList.add(account);
            }
            return accountList;
        } catch (Exception e) {
            this.getView().showTipNotification(ResManager.loadKDString("数据中心获取失败，请检查目标环境地址是否正确。", "BcmModelCopyAndTransferPlugin_13"
                    , "fi-bcm-formplugin"));
            LOG.error("ISNgModelEditPlugin get data source error", e);
            return accountList;
        }
    }

    /**
     * Lists the accounts of the site at the URL field through ModelTransferHelper, with p1 as the
     * account id and p2 as the name; a failure shows a tip and returns an empty list.
     */
    private List<Account> getAllAccountsByOtherUrl() {
        String userurl = (String) this.getModel().getValue(USERURL);
        List<Account> accounts = new ArrayList<>(10);
        List<Pair<String, String>> pairs;
        try {
            pairs = ModelTransferHelper.listSiteAccounts(userurl);
        } catch (Exception e) {
            this.getView().showTipNotification(ResManager.loadKDString("数据中心获取失败，请检查目标环境地址是否正确。", "BcmModelCopyAndTransferPlugin_13"
                    , "fi-bcm-formplugin"));
            LOG.error("ISNgModelEditPlugin get data source error", e);
            return accounts;
        }
        Account account = null;
        for (Pair<String, String> pair : pairs) {
            account = new Account();
            account.setAccountName((String) new LocaleString((String) pair.p2).toString());
            account.setAccountId((String) pair.p1);
            accounts.add(account);
        }
        return accounts;
    }

    @Override
    public String getBizEntityNumber() {
        return "bcm_isngmodel";
    }

    @Override
    public String getBizAppId() {
        return "";
    }

    @Override
    public void writeLog(String opName, String opDescriotion) {
    }

    @Override
    public void writeMultiLangLog(OpNameMultiLangEnumBridge opNameBridge, OPDescMultiLangEnumBridge opDescBridge) {
        long modelId = this.getModelId();
        ILogService logService = ServiceFactory.getService(ILogService.class);
        AppLogInfo logInfo = OperationLogUtil.buildLogInfo(opNameBridge, opDescBridge, modelId, this.getBizEntityNumber());
        logService.addLog(logInfo);
    }
    // 按数据中心的地址设置租户环境地址
    private void setUserUrl(Long id){
        QFilter filter = new QFilter("id", "=", id);
        DynamicObject tdp = QueryServiceHelper.queryOne("bcm_tdp_datacenter", "id,name,number,address", filter.toArray());
        if (tdp!=null && tdp.getString("address")!=null) {
            String url = tdp.getString("address");
            this.getModel().beginInit();
            this.getModel().setValue(USERURL,url);
            this.getModel().endInit();
            this.getView().updateView();
        }
    }
}
