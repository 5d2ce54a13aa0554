/*
 * Chooses the sheet-building handler for a member-mapping page from the mapping type in the
 * plugin's MemAndComVO. Each of the three static factories reads plugin.getMemAndComVO().getType()
 * and builds a handler bound to that plugin; the dimension variant also passes the spreadsheet
 * key. A type a factory has no handler for yields null, so callers must check the result before
 * using it.
 */
package kd.fi.bcm.formplugin.intergration.membermap.handel;

import kd.fi.bcm.business.integration.mapping.MemAndComVO;
import kd.fi.bcm.formplugin.intergration.di.DIMemberMappingPlugin;
import kd.fi.bcm.formplugin.intergration.di.DiAbstractMemMapSheetHandel;
import kd.fi.bcm.formplugin.intergration.di.DiGroupMemMapSheetHandel;
import kd.fi.bcm.formplugin.intergration.di.DiSimpleMemMapSheetHandel;
import kd.fi.bcm.formplugin.intergration.di.DiSpecialMemMapSheetHandel;
import kd.fi.bcm.formplugin.intergration.scheme.ISDimMemberAndComSettingPlugin;
import kd.fi.bcm.formplugin.intergration.scheme.PubMemberMappingPlugin;

/**
 * 维度成员、公共成员 页面构造 管理处理器
 */
public class MapViewManager {

    /**
     * 获取不同 维度成员 处理器
     *
     * @param plugin  成员公式配置插件
     * @param spKey 电子表格标识
     */
    public static AbstractMemMapSheetHandel getViewHandel(ISDimMemberAndComSettingPlugin plugin, String spKey) {
        MemAndComVO vo = plugin.getMemAndComVO();
        switch (vo.getType()) {
            case M:
                return new SingleMemMapSheetHandel(plugin, spKey);
            case C1:
                return new GroupMemMapSheetHandel(plugin, spKey);
            case C2:
                return new FloatGroupMemMapSheetHandel(plugin, spKey);
            case C3:
                return new AggGroupMemMapSheetHandel(plugin, spKey);
            // Any type not listed returns null rather than throwing.
            default:
                return null;
        }
    }

    /**
     * 获取不同 维度成员 处理器
     *
     * @param plugin  成员公式配置插件
     */
    public static DiAbstractMemMapSheetHandel getDiViewHandel(DIMemberMappingPlugin plugin) {
        MemAndComVO vo = plugin.getMemAndComVO();
        switch (vo.getType()) {
            case M:
                return new DiSimpleMemMapSheetHandel(plugin);
            case C1:
                return new DiGroupMemMapSheetHandel(plugin);
            case C2:
                return new DiSpecialMemMapSheetHandel(plugin);
            // The DI factory handles only M, C1 and C2, so C3 also falls through to null here,
            // unlike getViewHandel.
            default:
                return null;
        }
    }

    /**
     * 获取不同 公共 处理器
     *
     * @param plugin  成员公式配置插件
     */
    public static PubAbstractMemMapSheetHandel getPubViewHandel(PubMemberMappingPlugin plugin) {
        MemAndComVO vo = plugin.getMemAndComVO();
        switch (vo.getType()) {
            case M:
                return new PubSimpleMemMapSheetHandel(plugin);
            // Public mappings support only type M; every other type, including C1, returns null.
            default:
                return null;
        }
    }
}
