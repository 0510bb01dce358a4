/*
 * Holds the default filter values and the field parent–child chains for one physical table, and is
 * built once through the nested Builder. The builder collects filters and hierarchy arrays. The
 * private constructor copies them, requires a table name, and turns the hierarchies into a
 * child-to-parents map a single time. getAncestorFieldNames then walks that map upward without
 * rescanning the arrays. Each hierarchy array lists fields from top to bottom, and a field that
 * appears in several arrays gets several parents.
 */
package kd.ai.chatbi.sqlengine.api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Queue;
import java.util.Set;

/**
 * PhysicalTable过滤规则
 */
public class PhysicalTableFilterRule {
    private final String physicalTableName;
    private final Map<String, Object> defaultFilters;
    private final List<String[]> fieldHierarchies; // 存储层级结构

    // 构造函数中构建的层级查找表
    private final Map<String, Set<String>> parentLookupMap;

    private PhysicalTableFilterRule(Builder builder) {
        // The null check runs in build(), not in builder(), so a missing table name fails only
        // when the rule is built.
        this.physicalTableName = Objects.requireNonNull(builder.physicalTableName, "PhysicalTableName cannot be null");
        // The filters are copied, so later addFilter calls on the same builder do not change a
        // rule that was already built.
        this.defaultFilters = Collections.unmodifiableMap(new HashMap<>(builder.defaultFilters));
        this.fieldHierarchies = Collections.unmodifiableList(builder.fieldHierarchies); // 初始化层级结构
        this.parentLookupMap = buildParentLookupMap(this.fieldHierarchies);
    }

    public static Builder builder(String physicalTableName) {
        return new Builder(physicalTableName);
    }

    public String getPhysicalTableName() {
        return this.physicalTableName;
    }

    public Map<String, Object> getDefaultFilters() {
        return this.defaultFilters;
    }

    // 获取字段层级关系
    public List<String[]> getFieldHierarchies() {
        return this.fieldHierarchies;
    }

    /**
     * Returns empty both when the field has no filter and when the field was added with a null
     * value, because a HashMap accepts null values.
     */
    public Optional<Object> getDefaultFilterValue(String fieldName) {
        return Optional.ofNullable(this.defaultFilters.get(fieldName));
    }

    /**
     * 获取指定字段名的所有祖先字段名
     */
    public String[] getAncestorFieldNames(String fieldName) {
        // The walk is breadth-first, so nearer ancestors come first in the result. The
        // insertion-ordered set drops a field reached by several paths, which also stops the walk
        // on cycles. Example: the hierarchy [country, province, city] gives city → [province,
        // country], while a top-level or unknown field gives an empty array.
        Set<String> allAncestors = new LinkedHashSet<>();
        // 使用BFS来遍历所有父节点
        Queue<String> queue = new LinkedList<>();

        // 将直接父节点加入队列
        Set<String> directParents = parentLookupMap.get(fieldName);
        if (directParents != null) {
            for (String parent : directParents) {
                allAncestors.add(parent);
                queue.add(parent);
            }
        }

        // 遍历所有更上层的父节点
        while (!queue.isEmpty()) {
            String current = queue.poll();
            Set<String> parentsOfCurrent = parentLookupMap.get(current);
            if (parentsOfCurrent != null) {
                for (String parent : parentsOfCurrent) {
                    if (allAncestors.add(parent)) { // 如果是新发现的祖先，继续向上查找
                        allAncestors.add(parent);
                        queue.add(parent);
                    }
                }
            }
        }
        return allAncestors.toArray(new String[0]);
    }

    /**
     * 构建父字段的快速查找地图
     */
    private static Map<String, Set<String>> buildParentLookupMap(List<String[]> fieldHierarchies) {
        // Each adjacent pair in an array adds one child→parent entry, and arrays of length 0 or 1
        // add nothing. Example: [year, quarter, month] and [year, month] map month to {quarter,
        // year}.
        Map<String, Set<String>> lookupMap = new HashMap<>();
        for (String[] hierarchy : fieldHierarchies) {
            // 数组的每个元素都是其后一个元素的父级
            for (int i = 0; i < hierarchy.length - 1; i++) {
                String parent = hierarchy[i];
                String child = hierarchy[i + 1];
                lookupMap.computeIfAbsent(child, k -> new HashSet<>()).add(parent);
            }
        }
        return lookupMap;
    }


    public static class Builder {
        private final String physicalTableName;
        private final Map<String, Object> defaultFilters = new HashMap<>();
        // 用于Builder中存储层级结构
        private List<String[]> fieldHierarchies = Collections.emptyList();

        private Builder(String physicalTableName) {
            this.physicalTableName = physicalTableName;
        }

        public Builder addFilter(String fieldName, Object defaultValue) {
            this.defaultFilters.put(fieldName, defaultValue);
            return this;
        }

        // 设置字段层级关系的方法
        public Builder setFieldHierarchies(List<String[]> fieldHierarchies) {
            this.fieldHierarchies = new ArrayList<>(fieldHierarchies); // 安全地复制列表
            return this;
        }

        public PhysicalTableFilterRule build() {
            return new PhysicalTableFilterRule(this);
        }
    }
}
