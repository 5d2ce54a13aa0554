/*
 * Spread plugin that also acts as the spread-model supplier for the mapping handlers, exposing the
 * current dimension mapping VO kept serialized in the page cache.
 */
package kd.fi.bcm.formplugin.intergration.scheme;

import kd.bos.util.StringUtils;
import kd.fi.bcm.business.integration.mapping.MemAndComVO;
import kd.fi.bcm.formplugin.spread.SpreadBasePlugin;
import kd.fi.bcm.formplugin.template.model.ISpreadModelSupplier;

/**
 * 集成方案的成员及组合映射设置插件：当前维度映射的 VO 存于页面缓存
 */
public class ISDimMemberAndComSettingPlugin extends SpreadBasePlugin implements ISpreadModelSupplier {

    private static final String CACHE_MEMANDCOMVO = "cache_memandcomvo";

    /** 当前维度映射的 VO；还没有打开维度映射时为 null */
    public MemAndComVO getMemAndComVO() {
        // An empty or missing cache entry yields null.
        String serial = getPageCache().get(CACHE_MEMANDCOMVO);
        return StringUtils.isEmpty(serial) ? null : (MemAndComVO) deSerializedBytes(serial);
    }
}
