package kd.fi.bcm.formplugin.database;

/**
 * 左树右表的单成员F7：成员多的维度（往来组织、自定义维）按上级成员分批列出
 */
public class LTreeRListEdit extends BasedataEditSingleMemberF7 {
}
