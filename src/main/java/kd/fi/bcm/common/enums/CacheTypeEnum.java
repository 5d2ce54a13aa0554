/*
 * Only constant names are defined, with no stored value, so the names themselves are what gets
 * compared.
 */
package kd.fi.bcm.common.enums;

/**
 * 应用缓存类型(CacheGenFactory 按类型给出缓存)，All 表示全部类型
 */
public enum CacheTypeEnum {
    All,
    DimMemberCache,
    CommonCache,
    TemporaryCache,
    TemplateModelReadCache,
    TemplateAlternateFloatCache,
    BizStatusCache
}
