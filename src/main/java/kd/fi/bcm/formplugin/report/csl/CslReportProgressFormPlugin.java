/*
 * A small dialog that shows how far a data fetch on another page has got. When the dialog starts,
 * initialize registers this plugin as the listener of the "progressbarap" bar and starts the bar.
 * On each progress event, onProgress reads a number from the cache of the page whose id arrived as
 * the "ppageId" custom parameter. It updates the "labelap" text and the bar, and closes the dialog
 * once the number reaches 100. beforeClosed re-reads the same value and cancels any close while it
 * is still below 100.
 */
package kd.fi.bcm.formplugin.report.csl;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.cache.PageCache;

import org.apache.commons.lang.StringUtils;

public class CslReportProgressFormPlugin extends AbstractFormPlugin implements ProgresssListener {


    /**
     * Cache key that the other page must write the progress value under; getProcess reads it from
     * that page's cache, not this dialog's.
     */
    protected final static String CACHEKEY_PROGRESS = "datacollect_progress";

    @Override
    public void initialize() {
        super.initialize();
        ProgressBar progressBar = this.getControl("progressbarap");
        progressBar.addProgressListener(this);
        // The listener is added before start so that the first progress event already reaches
        // onProgress.
        progressBar.start(); // 立即执行进度条进度加载方法
    }
    /**
     * 通过传递参数获取PPageId缓存
     */
    private PageCache getPPageCache(){
        String ppageId = (String) this.getView().getFormShowParameter().getCustomParam("ppageId");
        // The cache is opened by the other page's id, so every read sees the values that page has
        // written.
        PageCache pPageCache = new PageCache(ppageId);
        return pPageCache;
    }
    /**
     * 监听进度条的进度变换事件
     * @param event 进度条变更触发事件
     */
    @Override
    public void onProgress(ProgressEvent event) {
        int progress = getProcess(); // 从缓存中获取当前进度
        if (progress >= 100) { // 当进度大于等于100，则关闭进度条窗口
            setProgressTip(ResManager.loadKDString("已完成", "CslReportProgressFormPlugin_0",
                "fi-bcm-formplugin", new Object[0]));
            // close() still goes through beforeClosed, which lets it pass because the re-read
            // progress is at least 100.
            this.getView().close();
        }else {
            setProgressTip(ResManager.loadKDString("进行中...", "CslReportProgressFormPlugin_1",
                "fi-bcm-formplugin", new Object[0]));
        }
        event.setProgress(progress); // 实现进度条进度变更
    }

    /**
     * 设置进度条的进度信息
     * @param tips 信息
     */
    private void setProgressTip(String tips) {
        Label lblTip = this.getControl("labelap");
        lblTip.setText(tips);
    }

    /**
      * 从缓存中获取进度
     */
    private int getProcess() {
        // Falls back to 50 when the key is missing or blank, so the bar sits at half and closing
        // stays blocked. A non-numeric value makes parseInt throw NumberFormatException.
        int progress = 50;
        PageCache ppageCache = getPPageCache();
        //根据ppageId，获取缓存中的进度信息
        String cacheProgress = ppageCache.get(CACHEKEY_PROGRESS);
        if(StringUtils.isNotBlank(cacheProgress)){
            progress= Integer.parseInt(cacheProgress);
        }
        return progress;
    }

    /**
     *防止取数未完成就关闭了窗口
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        int progress = getProcess();
        if(progress<100){
            this.getView().showTipNotification(ResManager.loadKDString("取数进行中，请稍后再试。", "CslReportProgressFormPlugin_2",
                    "fi-bcm-formplugin", new Object[0]));
            // Cancelling keeps the dialog open; it closes only from onProgress once the cached
            // value reaches 100.
            e.setCancel(true);
        }
    }
}
