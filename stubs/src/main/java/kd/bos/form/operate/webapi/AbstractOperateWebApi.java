// Stand-in for the platform's AbstractOperateWebApi (kd.bos.form.operate.webapi): the web-API operation an import plug-in names for saving its rows.
package kd.bos.form.operate.webapi;

public abstract class AbstractOperateWebApi {
}
