package kd.fi.bcm.formplugin.model;

import kd.fi.bcm.formplugin.AbstractBaseListPlugin;

/**
 * 体系列表：选择体系的界面，本身不要求已选体系
 */
public class ModelList extends AbstractBaseListPlugin {
}
