package kd.fi.bcm.formplugin.AppHome;

import kd.fi.bcm.formplugin.mergecontrol.MergeControlListPlugin;

/**
 * 应用首页的合并监控卡片：以合并控制列表展示组织的合并状态；列表插件据此不显示分段锁定列和合并数据源。
 */
public class MergeMonitorPlugin extends MergeControlListPlugin {
}
