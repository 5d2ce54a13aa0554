/*
 * Keeps one axis of a sheet's header: the dimension numbers placed on it, a positional list of
 * header objects in which null marks an empty slot, and flags for money fields and organization.
 * get grows the list with null padding on demand and stamps each returned object with its
 * position. insert and remove shift later slots; Sheet calls them when rows or columns change.
 */
package kd.fi.bcm.spread.domain.view;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import kd.fi.bcm.spread.model.HeadObject;

/**
 * 行表头（或列表头）：表头上的维度，以及按行（列）号存放的表头对象（表头区域的位置为 null）
 */
public class Header implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<String> dimNums = new ArrayList<>(8);
    private final List<HeadObject> objects = new ArrayList<>(16);
    /** 金额字段（拓展数据）是否放在这个方向 */
    private boolean withFmoney;
    private boolean withOrg;
    private List<String> fmoneyNums = new ArrayList<>(4);

    public List<String> getDimNums() {
        return dimNums;
    }

    public void setDimNums(List<String> dimNums) {
        // The argument is copied, so later changes to the caller's list do not reach the header,
        // whereas getDimNums hands out the live list.
        this.dimNums = new ArrayList<>(dimNums);
    }

    public int getDimNumsSize() {
        return dimNums.size();
    }

    /**
     * 按位置存放的表头对象，可直接按位置替换
     */
    public List<HeadObject> getObjects() {
        return objects;
    }

    /**
     * 位置 index 的表头对象；不存在时 create 为 true 则新建（中间的空位补 null），否则返回 null
     */
    public HeadObject get(int index, boolean create) {
        if (index < 0) {
            return null;
        }
        HeadObject obj = index < objects.size() ? objects.get(index) : null;
        // Example: with 2 slots and index 4, slots 2 and 3 become null, slot 4 gets the new
        // object, and the size becomes 5.
        if (obj == null && create) {
            while (objects.size() <= index) {
                objects.add(null);
            }
            obj = new HeadObject();
            objects.set(index, obj);
        }
        if (obj != null) {
            // The stored index is refreshed on every read, so an object moved by insert or remove
            // reports its current slot once it is fetched again.
            obj.setIndex(index);
        }
        return obj;
    }

    public HeadObject get(Integer index, boolean create) {
        return get(index.intValue(), create);
    }

    /** 位置数（含表头区域的空位） */
    public int size() {
        return objects.size();
    }

    public void clear() {
        objects.clear();
    }

    /**
     * 依次处理全部表头对象（跳过空位）
     */
    public void iteratorObjects(Consumer<HeadObject> consumer) {
        iteratorObjects(0, objects.size() - 1, consumer);
    }

    /**
     * 依次处理位置 start 到 end（含）的表头对象（跳过空位）
     */
    public void iteratorObjects(int start, int end, Consumer<HeadObject> consumer) {
        for (int i = Math.max(start, 0); i <= end && i < objects.size(); i++) {
            HeadObject obj = objects.get(i);
            if (obj != null) {
                obj.setIndex(i);
                consumer.accept(obj);
            }
        }
    }

    /** 在位置 index 插入空位，其后的对象后移 */
    void insert(int index) {
        // An index at or past the end needs no empty slot, because missing trailing slots already
        // read as absent.
        if (index < objects.size()) {
            objects.add(index, null);
        }
    }

    /** 删除位置 index，其后的对象前移 */
    void remove(int index) {
        if (index < objects.size()) {
            objects.remove(index);
        }
    }

    public boolean isWithFmoney() {
        return withFmoney;
    }

    public void setWithFmoney(boolean withFmoney) {
        this.withFmoney = withFmoney;
    }

    public boolean isWithOrg() {
        return withOrg;
    }

    public void setWithOrg(boolean withOrg) {
        this.withOrg = withOrg;
    }

    public List<String> getFmoneyNums() {
        return fmoneyNums;
    }

    public void setFmoneyNums(List<String> fmoneyNums) {
        // Unlike setDimNums, this keeps the given list itself. Null resets to an empty list, so
        // getFmoneyNums never returns null.
        this.fmoneyNums = fmoneyNums == null ? new ArrayList<>(4) : fmoneyNums;
    }
}
