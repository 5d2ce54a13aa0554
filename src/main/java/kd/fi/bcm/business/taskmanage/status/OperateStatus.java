package kd.fi.bcm.business.taskmanage.status;

/**
 * 用户任务在当前活动上的状态
 */
public interface OperateStatus {

    /** 列表上显示的状态名称 */
    String show();
}
