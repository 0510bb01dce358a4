/*
 * JAXB-mapped logical table with a required name attribute, an optional description and a wrapped
 * list of column elements. getColumn answers name lookups from a map that is built once from the
 * column list. The date-column lookup is handed to DataModelUtils.
 */
package kd.ai.chatbi.sqlengine.datamodel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlType;

/**
 * 表示一个逻辑表
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "logical_table", propOrder = {
        "description",
        "columns"
})
public class LogicalTable {
    @XmlAttribute(name = "name", required = true)
    protected String name;

    @XmlElement(name = "description")
    protected String description;

    @XmlElementWrapper(name = "columns")
    @XmlElement(name = "column")
    protected List<LogicalColumn> columns;

    // 按列名缓存，首次调用 getColumn 时建立
    private transient Map<String, LogicalColumn> columnMap;

    public String getName() {
        return name;
    }

    public void setName(String value) {
        this.name = value;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String value) {
        this.description = value;
    }

    // Replaces a null list with an empty one and returns the live list, so getColumn never
    // iterates over null.
    public List<LogicalColumn> getColumns() {
        if (columns == null) {
            columns = new ArrayList<>();
        }
        return columns;
    }

    public void setColumns(List<LogicalColumn> columns) {
        this.columns = columns;
    }

    // Exact name match; returns null for an unknown name.
    public LogicalColumn getColumn(String columnName) {
        // The map is filled once from the list as it stands at the first lookup. When two columns
        // share a name, the later one overwrites the earlier. The field is transient, and FIELD
        // access binds only non-transient fields, so the cache never reaches the XML.
        if (columnMap == null) {
            Map<String, LogicalColumn> map = new HashMap<>();
            for (LogicalColumn column : getColumns()) {
                map.put(column.getName(), column);
            }
            columnMap = map;
        }
        return columnMap.get(columnName);
    }

    /**
     * 默认时间列，与 DataModelUtils.getDateColumn 相同
     */
    public LogicalColumn getDateLogicalColumn() {
        return DataModelUtils.getDateColumn(this);
    }
}
