/*
 * Groups one model's base data import mappings by base data type, each type holding an ordered set
 * of ConfigEntry targets. addEntry creates a type's set on first use. ConfigEntry compares all
 * five fields by value, so adding an identical entry twice keeps one. getBaseDataType and
 * getTypeDim return the internal key set and map themselves, so changes made through them change
 * this config.
 */
package kd.fi.bcm.formplugin.eventcenter;

import java.io.Serializable;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * 一个体系的基础资料引入映射（bcm_bdmapping）：基础资料类型 -> 引入到的维度设置
 */
public class BaseDataConfig implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * A HashMap, so type order is unspecified, while each entry set keeps insertion order.
     */
    private final Map<String, Set<ConfigEntry>> typeDim = new HashMap<>(16);

    public void addEntry(String type, ConfigEntry entry) {
        // E.g. adding the same type with entries e1, e2 and then e1 again leaves the set as [e1,
        // e2].
        typeDim.computeIfAbsent(type, k -> new LinkedHashSet<>()).add(entry);
    }

    /**
     * 已映射的基础资料类型
     */
    public Set<String> getBaseDataType() {
        return typeDim.keySet();
    }

    public Map<String, Set<ConfigEntry>> getTypeDim() {
        return typeDim;
    }

    /**
     * 一条映射：基础资料类型引入到的维度、组织所属合并体系、上级成员及过滤条件
     */
    public static class ConfigEntry implements Serializable {

        private static final long serialVersionUID = 1L;

        private final String type;
        /**
         * Boxed ids, so an entry may have no dimension or scheme; equals treats two nulls as
         * equal.
         */
        private final Long dimension;
        private final Long cslscheme;
        private final String member;
        private final String condition;

        public ConfigEntry(String type, Long dimension, Long cslscheme, String member, String condition) {
            this.type = type;
            this.dimension = dimension;
            this.cslscheme = cslscheme;
            this.member = member;
            this.condition = condition;
        }

        public String getType() {
            return type;
        }

        public Long getDimension() {
            return dimension;
        }

        public Long getCslscheme() {
            return cslscheme;
        }

        public String getMember() {
            return member;
        }

        public String getCondition() {
            return condition;
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof ConfigEntry)) {
                return false;
            }
            ConfigEntry other = (ConfigEntry) o;
            // Two entries are equal only when type, dimension, cslscheme, member and condition all
            // match, nulls included.
            return Objects.equals(type, other.type) && Objects.equals(dimension, other.dimension)
                    && Objects.equals(cslscheme, other.cslscheme) && Objects.equals(member, other.member)
                    && Objects.equals(condition, other.condition);
        }

        @Override
        public int hashCode() {
            // Hashes the same five fields as equals, which the LinkedHashSet needs to drop
            // duplicates.
            return Objects.hash(type, dimension, cslscheme, member, condition);
        }
    }
}
