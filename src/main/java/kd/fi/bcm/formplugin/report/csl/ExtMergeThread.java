/*
 * A background task that sums the extension data of an organization's children into that
 * organization, one extension area at a time. run marks the page cache as in progress, calls
 * merge, and always finishes at 100. merge resolves the organization and its children from the
 * member cache. mergeArea then queries the children's rows with summing on and saves them under
 * the parent. For every other filter dimension, only its first member is used, both to filter the
 * query and as a fixed value on save.
 */
package kd.fi.bcm.formplugin.report.csl;

import java.util.ArrayList;
import java.util.List;

import kd.bos.mvc.cache.PageCache;
import kd.fi.bcm.business.extdata.ExtDataServiceHelper;
import kd.fi.bcm.business.extdata.sql.EDResultSet;
import kd.fi.bcm.business.extdata.sql.EDRow;
import kd.fi.bcm.business.extdata.sql.EDSaveComInfo;
import kd.fi.bcm.business.extdata.sql.EdQueryComInfo;
import kd.fi.bcm.business.olap.IRelaMembSupplier;
import kd.fi.bcm.business.olap.OrgRelaMembSupplier;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.extend.ExtendInfo;
import kd.fi.bcm.spread.model.IDimension;

/**
 * 拓展数据整体汇总（后台线程）：报表各拓展区域中，当前组织直属下级组织的拓展数据汇总到当前组织。
 * keepEntity 为 true 时按来源组织分行保存（来源组织记在 entity 字段），否则各下级的数据合成一行汇总。
 * 进度记在页面缓存 datacollect_progress（1 执行中，100 完成），出错时错误信息记在 exterror。
 */
public class ExtMergeThread implements Runnable {

    private static final WatchLogger log = BcmLogFactory.getWatchLogInstance(ExtMergeThread.class);
    private static final String CACHE_KEY_PROGRESS = "datacollect_progress";

    private final SpreadManager sm;
    private final String modelShowNumber;
    private final IRelaMembSupplier<String, String> orgSupplier;
    private final String pageId;
    private final boolean keepEntity;

    public ExtMergeThread(SpreadManager sm, String modelShowNumber, IRelaMembSupplier<String, String> orgSupplier, String pageId,
            boolean keepEntity) {
        this.sm = sm;
        this.modelShowNumber = modelShowNumber;
        this.orgSupplier = orgSupplier;
        this.pageId = pageId;
        this.keepEntity = keepEntity;
    }

    @Override
    public void run() {
        PageCache pageCache = new PageCache(pageId);
        // The page id ties this thread to the page's cache, so the page can poll the progress key
        // while the thread runs.
        pageCache.put(CACHE_KEY_PROGRESS, "1");
        try {
            merge();
        } catch (Exception e) {
            log.error(e);
            // An exception in any area stops all areas after it. The message built by
            // ThrowableHelper is left under exterror for the page to read.
            pageCache.put("exterror", ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 30));
        } finally {
            // This runs whether merge succeeded, failed or returned early with no children. A
            // poller must therefore check exterror to tell failure from success.
            pageCache.put(CACHE_KEY_PROGRESS, "100");
        }
    }

    private void merge() {
        // With an OrgRelaMembSupplier, the main organization comes from the supplier. Otherwise,
        // the entity member currently in the spread filter is used.
        String orgNum = orgSupplier instanceof OrgRelaMembSupplier ? ((OrgRelaMembSupplier) orgSupplier).get_mainOrgNum()
                : sm.getFilter().getDimMember(DimTypesEnum.ENTITY.getNumber());
        // The show number is turned into a model id and then into the model number that the member
        // cache lookup needs.
        String modelNumber = MemberReader.findModelNumberById(MemberReader.findModelIdByShowNum(modelShowNumber));
        IDNumberTreeNode org = MemberReader.findEntityMemberByNum(modelNumber, orgNum);
        List<String> children = new ArrayList<>();
        // Only the node's own children are collected; the tree is not walked further down.
        for (IDNumberTreeNode child : org.getChildren()) {
            children.add(child.getNumber());
        }
        // An organization without children leaves every area untouched, and run still reports 100.
        if (children.isEmpty()) {
            return;
        }
        // Positions without extend info are ordinary cells and are skipped.
        for (PositionInfo ps : sm.getAreaManager().getPostionInfoSet()) {
            ExtendInfo ext = ps.getExtendInfo();
            if (ext != null) {
                mergeArea(ext, orgNum, children);
            }
        }
    }

    private void mergeArea(ExtendInfo ext, String orgNum, List<String> children) {
        String[] cols = ext.getCols().toArray(new String[0]);
        EdQueryComInfo query = new EdQueryComInfo(modelShowNumber, ext.getExtGroup(), ext.getExtModelNumber());
        // One query covers all children at once. The parent is not in the filter, so its existing
        // rows are not added into the sum.
        query.addDimFilter(DimTypesEnum.ENTITY.getNumber(), children.toArray(new String[0]));
        EDSaveComInfo save = new EDSaveComInfo(modelShowNumber, ext.getExtGroup(), ext.getExtModelNumber());
        // Saved rows are fixed to the parent organization. With keepEntity, each row also carries
        // its source child in the entity column.
        save.addfixedDimension(DimTypesEnum.ENTITY.getNumber(), orgNum);
        for (IDimension dim : sm.getFilter().getFilterDomain().getDimensions()) {
            // Entity was handled above. Dimensions with no members add neither a filter nor a
            // fixed value.
            if (!DimTypesEnum.ENTITY.getNumber().equals(dim.getNumber()) && !dim.getMembers().isEmpty()) {
                String member = dim.getMembers().get(0).getNumber();
                query.addDimFilter(dim.getNumber(), new String[]{member});
                save.addfixedDimension(dim.getNumber(), member);
            }
        }
        // With keepEntity, the entity dimension is selected so summing groups by child. Without
        // it, no dimension is selected and the children are summed together.
        String[] dims = keepEntity ? new String[]{DimTypesEnum.ENTITY.getNumber()} : new String[0];
        query.setDimselects(dims);
        query.setExtselects(cols);
        query.setNeedSum(true);
        save.setCols(cols);
        // This must agree with the per-row dimension values passed to addValue below: one value
        // per row when keepEntity is set, none otherwise.
        save.setDims(keepEntity ? new String[]{"entity"} : new String[0]);
        // The result set is closed before saving. Values are read in cols order so they line up
        // with save.setCols.
        try (EDResultSet rs = ExtDataServiceHelper.queryData(query)) {
            for (EDRow row : rs.getRows()) {
                Object[] values = new Object[cols.length];
                for (int i = 0; i < cols.length; i++) {
                    values[i] = row.getOriginalValue(cols[i]);
                }
                // For example, with keepEntity and children A and B, two rows are added, each
                // tagged with its child's number.
                save.addValue(values, keepEntity ? new String[]{row.getString(DimTypesEnum.ENTITY.getNumber())} : new String[0]);
            }
        }
        // There is one save per area after all its rows are gathered. A failure here also aborts
        // the later areas.
        ExtDataServiceHelper.saveData(save);
    }
}
