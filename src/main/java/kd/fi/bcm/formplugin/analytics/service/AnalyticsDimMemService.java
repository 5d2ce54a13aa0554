/*
 * Resolves the members shown on the row and column axes of an analytics solution.
 * getAllDimMemberInfo walks each configured dimension row and expands its member string through
 * getDimInfoFromDB into sorted, optionally permission-filtered tree nodes. It then removes Year
 * and Period placeholder members and the entity ids returned by getDisableOrg. getDisableOrg reads
 * the page dimensions through getYearPeriodMap and the entity ids that removeOrgCache put in the
 * thread cache, so removeOrgCache must run first. Axis results are cached per thread under
 * "rowdimmember"/"coldimmember", and filterNoDataRCMember overwrites them. The page cache holds
 * serialized copies of the disabled entity ids and of the row and column dimension numbers.
 */
package kd.fi.bcm.formplugin.analytics.service;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.dimension.helper.OrgServiceHelper;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.permission.cache.MembRangeItem;
import kd.fi.bcm.business.permission.cache.VersionParam;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.business.util.DimMemberSortUtil;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;

public class AnalyticsDimMemService {

    /**
     * Shared by the catch blocks of isFilterPerm and filterPermMems, which log and swallow
     * exceptions.
     */
    private static final WatchLogger log = BcmLogFactory.getWatchLogInstance(Boolean.TRUE, AnalyticsDimMemService.class);
    
    /**
     * Volatile is required by the double-checked locking below, so a thread never sees a reference
     * to a partly built instance.
     */
    private static volatile AnalyticsDimMemService analyticsDimMemService;

	private AnalyticsDimMemService() {
	}

    
    /**
     * Creates the single instance lazily; the second null check inside the lock stops two threads
     * that both saw null from each building one.
     */
    public static AnalyticsDimMemService getAnalyticsDimMemService() {
        if (analyticsDimMemService == null) {
            synchronized (AnalyticsDimMemService.class) {
                if (analyticsDimMemService == null) {
                    analyticsDimMemService = new AnalyticsDimMemService();
                }
            }
        }
        return analyticsDimMemService;
    }

    /**
     * Puts the ids of the given entity nodes in the thread cache under "gadmiorgids" and drops the
     * page-cached "disableorgIds". The next getDisableOrg call then recomputes its list from these
     * ids, so this must be called before getDisableOrg in the same thread.
     */
    public static void removeOrgCache(IPageCache pageCache, List<IDNumberTreeNode> res) {
        List<Long> orgIds = new ArrayList<Long>(res.size());
        for (IDNumberTreeNode org : res) {
            orgIds.add(org.getId());
        }
        ThreadCache.put("gadmiorgids", orgIds);
        pageCache.remove("disableorgIds");
    }

    /**
     * 排序
     * @param mdoelId
     * @param dimNum
     * @param res
     * @return
     */
    private static List<IDNumberTreeNode> sortIDNumberTreeNodes(long mdoelId, String dimNum,
            List<IDNumberTreeNode> res) {
        // Zero or one node needs no ordering, and the same list instance is returned.
        if (res.size() <= 1) {
            return res;
        }
        // For the Entity dimension only the first node's scheme id is read, and it drives the sort
        // of the whole list.
        Long cslschemeId = null;
        if (DimTypesEnum.ENTITY.getNumber().equals(dimNum)) {
            cslschemeId = (Long) res.get(0).getProperty("cslscheme.id");
        }
        Map<String, Integer> number2seq = getMemberSort(mdoelId, dimNum, cslschemeId);
        if (!number2seq.isEmpty()) {
            // Keys must match those built by getMemberSort: member ids as strings when a scheme id
            // exists, numbers otherwise. Nodes without a sequence go last, and the stable sort
            // keeps their order, e.g. seq {A:2, B:1} turns [A, C, B] into [B, A, C].
            boolean isEntity = cslschemeId != null;
            res = res.stream()
                    .sorted(Comparator.comparing(
                            e -> number2seq.get(isEntity ? e.getId().toString() : e.getNumber()),
                            Comparator.nullsLast(Integer::compareTo)))
                    .collect(Collectors.toList());
        }
        return res;
    }

    

    /**
     * Prunes each axis list in place so only members listed in exitDataMap for their dimension
     * remain. A dimension absent from the map, or with an empty list, is left untouched. The
     * result array is then cached under the axis key.
     */
    public void filterNoDataRCMember(Map<String, List<String>> exitDataMap, List<IDNumberTreeNode>[] result,
            boolean isRow) {
        if (!exitDataMap.isEmpty()) {
            // A null slot ends the whole method early, so the thread cache is not updated. The
            // same is true on the currency early return below.
            for (List<IDNumberTreeNode> nodes : result) {
                if (nodes == null) {
                    return;
                }
                Iterator<IDNumberTreeNode> iterator = nodes.iterator();
                while (iterator.hasNext()) {
                    IDNumberTreeNode treeNode = iterator.next();
                    String dimNum = treeNode.getDimNumber();
                    // Stopping here also skips filtering of every later list, while nodes already
                    // removed from earlier lists stay removed.
                    if (DimTypesEnum.CURRENCY.getNumber().equals(dimNum)) {
                        return;
                    }
                    List<String> dimMems = exitDataMap.get(dimNum);
                    if (CollectionUtils.isNotEmpty(dimMems) && !dimMems.contains(treeNode.getNumber())) {
                        // An entity member whose parent-son number is in the data list is kept,
                        // and filtering goes on with the next node.
                        if (DimTypesEnum.ENTITY.getNumber().equals(dimNum)
                                && dimMems.contains(treeNode.getParent_SonNumber())) {
                            continue;
                        }
                        iterator.remove();
                    }
                }
            }
        } else {
            // Reassigning the parameter does not change the caller's array; only the thread cache
            // receives this array of null slots.
            result = new List[result.length];
        }
        // Replaces whatever getAllDimMemberInfo cached under the same key, so later calls in this
        // thread get the filtered lists.
        ThreadCache.remove(isRow ? "rowdimmember" : "coldimmember");
        ThreadCache.put(isRow ? "rowdimmember" : "coldimmember", result);
    }

    /**
     * After this, the next getAllDimMemberInfo call in the thread rebuilds both axes.
     */
    public static void clearRowColMemberThreadCache() {
        ThreadCache.remove("rowdimmember");
        ThreadCache.remove("coldimmember");
    }

    /**
     * Returns member key to display sequence, cached per thread under
     * "modelId|dimension|schemeId", with an empty last part when the scheme id is null, e.g.
     * "100|Account|". The keys are memberid values when a scheme id is given and numbers
     * otherwise, so callers must look them up the same way.
     */
    public static Map<String, Integer> getMemberSort(long modelId, String dimnum, Long cslschemeId) {
        return (Map<String, Integer>) ThreadCache.get(
                String.join("|", Long.toString(modelId), dimnum, cslschemeId != null ? cslschemeId.toString() : ""),
                () -> {
                    // <memberid or membernumber, seq>
                    Map<String, Integer> number2seq = new HashMap<>(16);
                    DimMemberSortUtil.compareTimeOfChangeAndRefresh(modelId, cslschemeId,MemberReader.getDimensionIdByNum(modelId, dimnum));
                    QFilter qFilter = new QFilter("model", "=", modelId);
                    qFilter.and("membertype", "=",
                            DimEntityNumEnum.getEntieyNumByNumber(dimnum));
                    DynamicObjectCollection dys = QueryServiceHelper.query("bcm_memberorder",
                            "memberid,number,dseq",
                            qFilter.toArray());
                    if (CollectionUtils.isNotEmpty(dys)) {
                        // The merge function keeps the first sequence when two rows share a key,
                        // where toMap would otherwise throw IllegalStateException.
                        number2seq = dys.stream().collect(Collectors.toMap(
                                d -> cslschemeId != null ? d.getString("memberid") : d.getString("number"),
                                d -> d.getInt("dseq"), (v1, v2) -> v1));
                    }
                    return number2seq;
                });
    }
    
    /**
     * Picks the field names of the solution rows for the axis: "rowdimid"/"rowmenberid" or
     * "columndimid"/"columnmenberid".
     */
    public List<IDNumberTreeNode>[] getAllDimMemberInfo(DynamicObjectCollection dimList,boolean isRow,long modelId, IPageCache pageCache,IFormView formView){
    	String dimIdName=isRow?"rowdimid":"columndimid";
    	String memIdName=isRow?"rowmenberid":"columnmenberid";
    	return getAllDimMemberInfo(dimList,dimIdName,memIdName,modelId,pageCache,formView);
    }
    
    /**
     * Returns one list per dimension row, in dimList order. The array is cached per thread under
     * "rowdimmember" only when dimIdName is "rowdimid" and "coldimmember" otherwise, so repeat
     * calls in the thread return the first array, including any later filtering.
     */
    public List<IDNumberTreeNode>[] getAllDimMemberInfo(DynamicObjectCollection dimList, String dimIdName, String memIdName, long modelId, IPageCache pageCache,IFormView formView) {

        return (List<IDNumberTreeNode>[]) ThreadCache.get(
                dimIdName.equals("rowdimid") ? "rowdimmember"
                        : "coldimmember",
                () -> {
                    List<IDNumberTreeNode>[] result = new List[dimList.size()];
                    // The page value is a serialized map from dimension number to member id. When
                    // present, a VersionParam with its Year and Period ids and a zero second
                    // argument is built, and getDimInfoFromDB uses it only for the intercompany
                    // dimension.
                    String mrptAndYearAndPeriod = pageCache.get("yearAndPeriod");
                    final boolean yearAndPeriodInPage = StringUtils.isNotEmpty(mrptAndYearAndPeriod);
                    VersionParam versionParam = null;
                    if (yearAndPeriodInPage) {
                        @SuppressWarnings("unchecked")
                        Map<String, Long> dimNums2MemId = (Map<String, Long>) ObjectSerialUtil
                                .deSerializedBytes(mrptAndYearAndPeriod);
                        versionParam = new VersionParam(modelId, 0L, dimNums2MemId.get("Year"),
                                dimNums2MemId.get("Period"));
                    }
                    boolean filterPerm = isFilterPerm(formView);
                    for (int i = 0; i < result.length; i++) {
                        String dimnum = ((DynamicObject) dimList.get(i)).getDynamicObject(dimIdName)
                                .getString("number");
                        // Copied into a new list because the steps below remove elements from it.
                        List<IDNumberTreeNode> res = new ArrayList<>(getNewDimInfoFromDB(dimList, i, dimIdName, memIdName,
                                modelId, versionParam, filterPerm));
                        List<Long> disableOrg = null;
                        if (DimTypesEnum.ENTITY.getNumber().equals(dimnum)) {
                            // 维度值放入线程缓存，供获取取消合并主体列表使用
                            removeOrgCache(pageCache, res);
                            // The ids were just placed in the thread cache, and the cached
                            // disabled list was cleared, so getDisableOrg recomputes from them
                            // when the page has no entity member.
                            disableOrg = getDisableOrg(formView, pageCache, modelId,null);
                        }
                        // 过滤从年、期间维度传递的特殊值
                        if (DimTypesEnum.YEAR.getNumber().equals(dimnum)
                                || DimTypesEnum.PERIOD.getNumber().equals(dimnum)
                                || DimTypesEnum.ENTITY.getNumber().equals(dimnum)) {
                            filterYearAndPeriod(res, dimnum, disableOrg);
                        }
                        //多版本；过滤后只存在一个版本；过滤掉主体的另外的版本多余的数据
                        if (DimTypesEnum.ENTITY.getNumber().equals(dimnum)
                        		&&yearAndPeriodInPage&&res.size()>1) {
                            // Keeps the first node for each parent-son number; applied only to
                            // entities with year and period in the page cache and more than one
                            // node.
                            res = res.stream().filter(distinctByKey(e -> e.getParent_SonNumber())).collect(Collectors.toList());
                        }
                        result[i] = res;
                    }
                    return result;
                });
    }

    /**
     * 是否启用权限过滤
     * 
     * @return
     */
    private boolean isFilterPerm(IFormView formView){
        try {
            Object filterPerm = formView.getModel().getValue("filterperm");
            return (filterPerm instanceof Boolean) ? (Boolean) filterPerm : false;
        } catch (Exception e) {
            log.error(e);
        }
        return false;
    }

    /**
     * putIfAbsent returns null only the first time a key is seen, so the first occurrence passes,
     * e.g. keys [a, b, a] let the first two through. Each call builds a new map, so each predicate
     * must serve one stream.
     */
    private <T> Predicate<T> distinctByKey(Function<? super T, ?> keyExtractor) {
        Map<Object, Boolean> map = new ConcurrentHashMap<>();
        return t -> map.putIfAbsent(keyExtractor.apply(t), Boolean.TRUE) == null;
    }
    
    /**
     * After each removal the index steps back so the element that shifted into slot i is checked
     * too, e.g. [LastYear, CurrentYear, Y1] loses both placeholders and keeps Y1.
     */
    private void filterYearAndPeriod(List<IDNumberTreeNode> res, String dimnum, List<Long> disableOrg) {
        if (DimTypesEnum.YEAR.getNumber().equals(dimnum)) {
            for (int i = 0; i < res.size(); i++) {
                IDNumberTreeNode no = res.get(i);
                if ("LastYear".equals(no.getNumber())
                        || "CurrentYear".equals(no.getNumber())) {
                    res.remove(no);
                    i--;
                }
            }
        }
        if (DimTypesEnum.PERIOD.getNumber().equals(dimnum)) {
            for (int i = 0; i < res.size(); i++) {
                IDNumberTreeNode no = res.get(i);
                if ("LastPeriod".equals(no.getNumber())
                        || "CurrentPeriod".equals(no.getNumber())) {
                    res.remove(no);
                    i--;
                }
            }
        }
        if (DimTypesEnum.ENTITY.getNumber().equals(dimnum)) {

            for (int i = 0; i < res.size(); i++) {
                IDNumberTreeNode no = res.get(i);
                // disableOrg is set for the Entity dimension, since getDisableOrg returns a list
                // on every path; contains compares boxed Long ids by value.
                if (disableOrg.contains(no.getId())) {
                    res.remove(no);
                    i--;
                }
            }

        }
    }

    /**
     * Returns the page-cached list when present. Otherwise ids are collected only when Year,
     * Period and Scenario are all page dimensions and the year and period are not the totals
     * checked in getYearPeriodMap; in every other case an empty list is cached and returned.
     */
    public List<Long> getDisableOrg(IFormView view, IPageCache pageCache, long modelId, String solutionSerial) {
        String disorg = pageCache.get("disableorgIds");
        if (StringUtils.isNotEmpty(disorg)) {
            return (List<Long>) ObjectSerialUtil.deSerializedBytes(disorg);
        }
        Map<String, Object> yearPeriodMap = getYearPeriodMap(view, pageCache, modelId, solutionSerial);

        List<Long> idList = new ArrayList<Long>(16);
        if ((boolean) yearPeriodMap.get("isInPageDim")) {
            List<Long> orgids = new ArrayList<>();
            // Entity members from the page dimensions take precedence over the ids removeOrgCache
            // put in the thread cache; with neither, the list stays empty.
            if (yearPeriodMap.containsKey("orgids")) {
                orgids = (List<Long>) yearPeriodMap.get("orgids");
            } else if (ThreadCache.exists("gadmiorgids")) {
                orgids = (List<Long>) ThreadCache.get("gadmiorgids");
            }
            idList = EntityVersioningUtil.getOrgsByVersion(modelId, LongUtil.toLong(yearPeriodMap.get("sceneId")),
                    yearPeriodMap.get("year").toString(), LongUtil.toLong(yearPeriodMap.get("periodId")), orgids);

            String selectFields = "id,name,number,parent,storagetype,longnumber,level,dseq,isleaf";
            // Ids not returned by getOrgsByVersion are read from bcm_entitymembertree and passed
            // with scene, year and period ids to dealNoMergeOrgList.
            orgids.removeAll(idList);
            if (!orgids.isEmpty()) {
                QFilter qFilter = new QFilter("id", "in", orgids);
                DynamicObjectCollection orgs = QueryServiceHelper.query("bcm_entitymembertree",
                        selectFields, qFilter.toArray());
                OrgServiceHelper.dealNoMergeOrgList(orgs, modelId, LongUtil.toLong(yearPeriodMap.get("sceneId")),
                        LongUtil.toLong(yearPeriodMap.get("yearId")), LongUtil.toLong(yearPeriodMap.get("periodId")));
                // Ids still present as rows in orgs are dropped and the rest appended. For
                // example, with orgids [1, 2, 3], a version result of [1] and only row 3 left in
                // orgs, the result is [1, 2].
                orgids.removeAll(orgs.stream().map(org -> org.getLong("id")).collect(Collectors.toList()));
                idList.addAll(orgids);
            }
        }

        // Cached serialized so later calls return early until removeOrgCache removes the entry.
        pageCache.put("disableorgIds", ObjectSerialUtil.toByteSerialized(idList));
        return idList;
    }

    /**
     * Reads the page dimensions of the solution; a non-null solutionSerial replaces the solution
     * obtained from the view, though that lookup still runs first. The map holds year, yearId,
     * periodId, sceneId, periodNum and isInPageDim, plus orgids only when entity page members
     * exist.
     */
    public Map<String, Object> getYearPeriodMap(IFormView view, IPageCache pageCache, long modelId,
            String solutionSerial) {
        DynamicObject so = AnalyticsSolutionService.getAnalyticsSolutionService().getAnalyticsSolutionDynamicObject(view,
                pageCache);
        if (solutionSerial != null) {
            so = (DynamicObject) ObjectSerialUtil.deSerializedBytes(solutionSerial);
        }
        DynamicObjectCollection pageDimList = so.getDynamicObjectCollection("pagedim");
        String modelNum = MemberReader.findModelNumberById(modelId);
        String yearNum = null;
        String yearId = null;
        String periodNum = null;
        String periodId = null;
        String sceneId = null;
        List<Long> orgids = new ArrayList<>();
        List<String> pageDimNumberList = new ArrayList<>(16);
        for (DynamicObject pageDim : pageDimList) {
            DynamicObject dim = pageDim.getDynamicObject("dimid");
            pageDimNumberList.add(dim.getString("number"));
            if (DimTypesEnum.YEAR.getNumber().equals(dim.getString("number"))) {
                yearId = pageDim.getString("menberid");
                // Year numbers come from fiscal-year members and period numbers from period
                // members, both found by id within the model number.
                IDNumberTreeNode yearNode = MemberReader.findFyMemberById(modelNum, LongUtil.toLong(yearId));
                yearNum = yearNode.getNumber();
            } else if (DimTypesEnum.PERIOD.getNumber()
                    .equals(dim.getString("number"))) {
                periodId = pageDim.getString("menberid");
                IDNumberTreeNode yearNode = MemberReader.findPeriodMemberById(modelNum, LongUtil.toLong(periodId));
                periodNum = yearNode.getNumber();
            } else if (DimTypesEnum.SCENARIO.getNumber()
                    .equals(dim.getString("number"))) {
                sceneId = pageDim.getString("menberid");
            } else if (DimTypesEnum.ENTITY.getNumber()
                    .equals(dim.getString("number"))) {
                orgids.add(pageDim.getLong("menberid"));
            }
        }
        // 维度上是否存在场景、年、期间维度
        boolean isInPageDim = pageDimNumberList.contains(DimTypesEnum.YEAR.getNumber())
                && pageDimNumberList.contains(DimTypesEnum.PERIOD.getNumber())
                && pageDimNumberList.contains(DimTypesEnum.SCENARIO.getNumber());
        // 年、期间是否叶子节点
        boolean isYearLeaf = !"Year".equals(yearNum) && !"AllYear".equals(yearNum);
        // The year numbers "Year" and "AllYear" and the period numbers "Period" and "M_YearTotal"
        // count as non-leaf; a missing year or period still passes here, but then the dimension
        // check fails.
        boolean isPeriodLeaf = !"Period".equals(periodNum) && !"M_YearTotal".equals(periodNum);

        Map<String, Object> yearPeriodMap = new HashMap<>(4);
        yearPeriodMap.put("year", yearNum);
        yearPeriodMap.put("yearId", yearId);
        yearPeriodMap.put("periodId", periodId);
        yearPeriodMap.put("sceneId", sceneId);
        yearPeriodMap.put("periodNum", periodNum);
        // Only true when all three dimensions are present and both year and period are leaves;
        // getDisableOrg computes nothing otherwise.
        yearPeriodMap.put("isInPageDim", isInPageDim && isYearLeaf && isPeriodLeaf);
        if (!orgids.isEmpty()) {
            yearPeriodMap.put("orgids", orgids);
        }
        return yearPeriodMap;
    }

    /**
     * Reads the dimension object and member string of row i using the given field names, then
     * delegates to getDimInfoFromDB.
     */
    private List<IDNumberTreeNode> getNewDimInfoFromDB(DynamicObjectCollection newRowDimList, int i, String rowdimid,
            String rowmenberid, long modelId, VersionParam versionParam, boolean isFilterPerm) {
        DynamicObject dimObj = (DynamicObject) newRowDimList.get(i);
        DynamicObject dim = dimObj.getDynamicObject(rowdimid);
        String mem = dimObj.getString(rowmenberid);
        String dimNum = dim.getString("number");
        List<IDNumberTreeNode> resultCol = getDimInfoFromDB(rowdimid, modelId, versionParam, isFilterPerm, mem, dimNum);
        return resultCol;
    }

    /**
     * An empty member string yields every cached member of the dimension, sorted. For the axis
     * field names, the string is a comma list of range entries. For any other field name, it is a
     * comma list of plain member ids.
     */
    public static List<IDNumberTreeNode> getDimInfoFromDB(String rowdimid, long modelId, VersionParam versionParam,
            boolean isFilterPerm, String mem, String dimNum) {
        String entityNum = DimEntityNumEnum.getEntieyNumByNumber(dimNum);
        List<IDNumberTreeNode> resultCol = new ArrayList<>(16);
        if (mem.length() == 0) {
            List<IDNumberTreeNode> singRangeList = new ArrayList<>(16);
            singRangeList.addAll(MemberReader.getAllNodeFromCache(entityNum, modelId).values());
            resultCol.addAll(sortIDNumberTreeNodes(modelId, dimNum, singRangeList));
        } else if ("rowdimid".equals(rowdimid) || "columndimid".equals(rowdimid)) {
            // 每项格式：成员ID;范围;isProp;体系ID
            String[] memList = mem.split(",");
            for (int j = 0; j < memList.length; j++) {
                String[] temMem = memList[j].split(";");
                if (temMem.length >= 1) {
                    boolean isCustom = temMem.length >= 3 && temMem[2].equals("isProp");
                    Long clsId = temMem.length == 4 ? LongUtil.toLong(temMem[3]) : 0L;
                    // With one part the range is 10; with two or more, the second part is parsed.
                    // "123;20" gives member 123, range 20, not custom and scheme 0;
                    // "123;20;isProp;7" is custom with scheme 7.
                    int rangeId = isCustom ? Integer.parseInt(temMem[1]) : 10;
                    if (temMem.length > 1) rangeId = Integer.parseInt(temMem[1]);
                    Map<String, IDNumberTreeNode> num2singRangeMap = new LinkedHashMap<>(16);
                    MembRangeItem item = new MembRangeItem(entityNum, Long.parseLong(temMem[0]), null, rangeId,
                            isCustom, modelId);
                    // The scheme id is applied only to entity ranges, and only when non-zero.
                    if ("bcm_entitymembertree".equals(entityNum) && clsId != 0L) {
                        item.setSchemeId(clsId);
                    }
                    // Matched ids are put in the map by number, so a number matched twice keeps
                    // one node at its first position.
                    if (versionParam != null
                            && DimTypesEnum.INTERCOMPANY.getNumber().equals(dimNum)) {
                        item.matchItem4Ic(versionParam, c -> collectMem(modelId, entityNum,
                                (Long) c.getId(), num2singRangeMap));
                    } else {
                        item.matchItems(c -> collectMem(modelId, entityNum,
                                (Long) c.getId(), num2singRangeMap));
                    }
                    // Permission filtering runs per range entry, before that entry is sorted.
                    if (isFilterPerm) {
                        filterPermMems(modelId, dimNum, num2singRangeMap);
                    }
                    if (MapUtils.isNotEmpty(num2singRangeMap)) {
                        // Each entry is sorted on its own and appended, so the result is grouped
                        // by entry, and members matched by two entries appear twice.
                        resultCol.addAll(
                                sortIDNumberTreeNodes(modelId, dimNum, new ArrayList<>(num2singRangeMap.values())));
                    }
                }
            }
        } else {
            // Every part must parse as a long. Ids with no member in the model are skipped, and
            // later ids with an existing number replace the earlier node.
            Map<String, IDNumberTreeNode> num2singRangeMap = new LinkedHashMap<>(16);
            // 将获取的成员转换成一级类型的Cache获取的数据结构
            for (String idStr : mem.split(",")) {
                IDNumberTreeNode treeNode = MemberReader.findMemberById(modelId, entityNum, Long.parseLong(idStr));
                if (treeNode != IDNumberTreeNode.NotFoundTreeNode) {
                    num2singRangeMap.put(treeNode.getNumber(), treeNode);
                }
            }
            if (isFilterPerm) {
                filterPermMems(modelId, dimNum, num2singRangeMap);
            }
            if (MapUtils.isNotEmpty(num2singRangeMap)) {
                resultCol.addAll(sortIDNumberTreeNodes(modelId, dimNum, new ArrayList<>(num2singRangeMap.values())));
            }
        }
        return resultCol;
    }

    /**
     * 过滤没有显示权限的成员
     * @param modelId
     * @param dimNum
     * @param num2singRangeMap 待过滤成员
     */
    public static void filterPermMems(long modelId, String dimNum, final Map<String, IDNumberTreeNode> num2singRangeMap) {
        // Nothing happens for an empty map, a zero model, an empty dimension number or an admin
        // user. Any exception is logged and leaves the map as filtered so far.
        if (MapUtils.isEmpty(num2singRangeMap) || modelId == 0 || StringUtils.isEmpty(dimNum)) return;
        try {
            boolean admin = PermissionServiceImpl.getInstance(modelId).isAdmin();
            if (admin) return;
            Long entityDimId = MemberReader.getDimensionIdByNum(modelId, dimNum);
            String entityNum = DimEntityNumEnum.getEntieyNumByNumber(dimNum);
            // 筛选出需要校验显示权限的成员数据
            // 将成员与层级成员列表放在一起校验
            Set<String> numbs = new HashSet<>(16);
            // Direct children are checked along with each node, so a parent's removal can depend
            // on its children's permission.
            for (IDNumberTreeNode node : num2singRangeMap.values()) {
                numbs.add(node.getNumber());
                if (CollectionUtils.isNotEmpty(node.getChildren())) {
                    for (IDNumberTreeNode child : node.getChildren()) {
                        numbs.add(child.getNumber());
                    }
                }
            }
            Set<String> noPermNumbers = PermissionServiceImpl.getInstance(modelId).matchNoPermMembersByNum(entityDimId, entityNum, numbs);
            if (CollectionUtils.isNotEmpty(noPermNumbers)) {
                // 删除无显示权限的成员
                List<String> noPermNums = new ArrayList<>(noPermNumbers);
                for (String noPermNumber : noPermNums) {
                    IDNumberTreeNode node = num2singRangeMap.get(noPermNumber);
                    // A node with no permission is removed when it is a leaf, absent, or
                    // childless. A parent is removed only if every direct child also lacks
                    // permission: with children C1 and C2, C1 alone lacking permission keeps the
                    // parent.
                    if(node == null || node.isLeaf()) {
                        num2singRangeMap.remove(noPermNumber);
                    } else {
                        List<IDNumberTreeNode> children = node.getChildren();
                        if (CollectionUtils.isEmpty(children)) {
                            num2singRangeMap.remove(noPermNumber);
                        } else {
                            List<String> childNums = children.stream().map(e -> e.getNumber()).collect(Collectors.toList());
                            if (noPermNums.containsAll(childNums)) {
                                // 若所有子节点都没有权限，则删除父节点
                                num2singRangeMap.remove(noPermNumber);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            log.error(e);
        }

    }

    /**
     * Adds the member found for the id and skips ids that resolve to NotFoundTreeNode.
     */
    private static void collectMem(long modelId, String entityNum, Long c, List<IDNumberTreeNode> singRangeList) {
        IDNumberTreeNode treeNode = MemberReader.findMemberById(modelId, entityNum, c);
        if (treeNode != IDNumberTreeNode.NotFoundTreeNode) {
            singRangeList.add(treeNode);
        }
    }

    /**
     * Same lookup as above, but nodes are keyed by number, so a later member with the same number
     * replaces the earlier value.
     */
    private static void collectMem(long modelId, String entityNum, Long c, Map<String, IDNumberTreeNode> singRangeList) {
        IDNumberTreeNode treeNode = MemberReader.findMemberById(modelId, entityNum, c);
        if (treeNode != IDNumberTreeNode.NotFoundTreeNode) {
            singRangeList.put(treeNode.getNumber(), treeNode);
        }
    }

    /**
     * Row dimension numbers come before column numbers. The list is read from the given page cache
     * but, when built, stored in the view's page cache.
     */
    @SuppressWarnings("unchecked")
    public List<String> getRowColDimNumberList(IFormView view, IPageCache pageCache) {
        List<String> rowColDimNumberList;
        String rowColDimNumberListSerial = pageCache.get("rowColDimNumberList");
        if (rowColDimNumberListSerial == null) {
            DynamicObject solution = AnalyticsSolutionService.getAnalyticsSolutionService()
                    .getAnalyticsSolutionDynamicObject(view, pageCache);
            rowColDimNumberList = new ArrayList<>(10);
            DynamicObjectCollection rowDimList = solution.getDynamicObjectCollection("rowdim");
            DynamicObjectCollection colDimList = solution.getDynamicObjectCollection("coldim");
            // 放入rowColDimNumberList
            for (DynamicObject obj : rowDimList) {
                DynamicObject dim = obj.getDynamicObject("rowdimid");
                rowColDimNumberList.add(dim.getString("number"));
            }
            for (DynamicObject obj : colDimList) {
                DynamicObject dim = obj.getDynamicObject("columndimid");
                rowColDimNumberList.add(dim.getString("number"));
            }
            view.getPageCache().put("rowColDimNumberList", ObjectSerialUtil.toByteSerialized(rowColDimNumberList));
        } else {
            rowColDimNumberList = (List<String>) ObjectSerialUtil.deSerializedBytes(rowColDimNumberListSerial);
        }
        return rowColDimNumberList;
    }

    /**
     * Rows whose dimension object is null are left out of both lists, but the stored sizes count
     * every row, so "rowDimSize" can exceed the row entries in the lists.
     */
    public void buildRowColDimNumberList(IPageCache pageCache, DynamicObjectCollection rowDimList,
            DynamicObjectCollection colDimList) {
        List<String> rowColDimNumberList = new ArrayList<>(16);
        List<String> rowColDimNameList = new ArrayList<>(16);
        for (DynamicObject obj : rowDimList) {
            DynamicObject dim = obj.getDynamicObject("rowdimid");
            if (Objects.nonNull(dim)) {
                rowColDimNumberList.add(dim.getString("number"));
                rowColDimNameList.add(dim.getString("name"));
            }
        }
        for (DynamicObject obj : colDimList) {
            DynamicObject dim = obj.getDynamicObject("columndimid");
            if (Objects.nonNull(dim)) {
                rowColDimNumberList.add(dim.getString("number"));
                rowColDimNameList.add(dim.getString("name"));
            }
        }
        pageCache.put("rowColDimNumberList", ObjectSerialUtil.toByteSerialized(rowColDimNumberList));
        pageCache.put("rowColDimNameList", ObjectSerialUtil.toByteSerialized(rowColDimNameList));
        pageCache.put("rowDimSize", rowDimList.size() + "");
        pageCache.put("colDimSize", colDimList.size() + "");

    }

}
