// Stand-in for the platform's IFormView (kd.bos.form): a page: its model, cache, controls, parent and what it shows.
package kd.bos.form;

import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;

/**
 * Declares what a page offers: its model, page cache, controls by key, parent, main and other
 * views, services, notifications, message and confirm boxes with callbacks, loading indicators,
 * control visibility and enablement, child forms, return data and operations.
 */
public interface IFormView {
    String getPageId();

    String getEntityId();

    FormShowParameter getFormShowParameter();

    IDataModel getModel();

    IPageCache getPageCache();

    <T extends Control> T getControl(String key);

    IFormView getParentView();

    IFormView getMainView();

    IFormView getView(String pageId);

    IFormView getViewNoPlugin(String pageId);

    <T> T getService(Class<T> type);

    void addService(Class<?> type, Object service);

    void showTipNotification(String msg);

    void showTipNotification(String msg, Integer delay);

    void showErrorNotification(String msg);

    void showSuccessNotification(String msg);

    void showSuccessNotification(String msg, Integer delay);

    void showMessage(String msg);

    void showMessage(String msg, String detail, MessageTypes type);

    void showMessage(String msg, String detail, MessageTypes type, MessageBoxOptions options, ConfirmCallBackListener listener);

    void showConfirm(String msg, MessageBoxOptions options);

    void showConfirm(String msg, MessageBoxOptions options, ConfirmCallBackListener listener);

    void showConfirm(String msg, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener, Map<Integer, String> btnNames);

    void showConfirm(String msg, String detail, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener);

    void showConfirm(String msg, String detail, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener, Map<Integer, String> btnNames, String customValue);

    void showConfirm(String msg, List<MessageBoxLink> links, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener);

    void showLoading(LocaleString text);

    void showProgressLoading(LocaleString text, int percent);

    void hideLoading();

    void setVisible(Boolean visible, String... keys);

    void setEnable(Boolean enable, String... keys);

    void setEnable(Boolean enable, int row, String... keys);

    void showForm(FormShowParameter parameter);

    void updateView();

    void updateView(String key);

    void updateView(String key, int row);

    void updateControlMetadata(String key, Map<String, Object> metadata);

    void addCustomControls(String... keys);

    void close();

    void activate();

    void returnDataToParent(Object data);

    void setReturnData(Object data);

    Object getReturnData();

    void sendFormAction(IFormView view);

    void cacheFormShowParameter();

    OperationResult invokeOperation(String operateKey);

    void setStatus(OperationStatus status);

    OperationStatus getStatus();

    void executeClientCommand(String command, Object... args);

    void download(String url);

    void openUrl(String url);
}
