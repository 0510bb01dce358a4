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
 * 表示一个物理表
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "physical_table", propOrder = {
        "description",
        "columns",
        "features",
        "filters"
})
public class PhysicalTable {
    @XmlAttribute(name = "name", required = true)
    protected String name;

    // Optional attribute; this class only stores it.
    @XmlAttribute(name = "aggof", required = false)
    protected String aggOf;

    @XmlElement(name = "description")
    protected String description;

    @XmlElementWrapper(name = "columns")
    @XmlElement(name = "column")
    protected List<PhysicalColumn> columns;

    // 表的一些特征
    @XmlElement(name = "features")
    protected Features features;

    @XmlElementWrapper(name = "filters", required = false)
    @XmlElement(name = "filter", required = false)
    protected List<String> filters;

    // A transient lookup cache that JAXB skips. It is built once, on the first getColumn call.
    // Later changes through setColumns or the getColumns list do not reach it.
    private transient Map<String, PhysicalColumn> columnMap;

    /**
     * Gets the value of the name property.
     *
     * @return
     *     possible object is
     *     {@link String }
     *
     */
    public String getName() {
        return name;
    }

    /**
     * Sets the value of the name property.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    public void setName(String value) {
        this.name = value;
    }

    public String getAggOf() {
        return aggOf;
    }

    public void setAggOf(String aggOf) {
        this.aggOf = aggOf;
    }

    /**
     * Gets the value of the description property.
     *
     * @return
     *     possible object is
     *     {@link String }
     *
     */
    public String getDescription() {
        return description;
    }

    /**
     * Sets the value of the description property.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    public void setDescription(String value) {
        this.description = value;
    }

    /**
     * Gets the value of the columns property.
     *
     * @return
     *     possible object is
     *     {@link List }
     *
     */
    public List<PhysicalColumn> getColumns() {
        // Creates and keeps an empty list, so callers may add columns to the returned list.
        if (columns == null) {
            columns = new ArrayList<>();
        }
        return columns;
    }

    public Features getFeatures() {
        return features;
    }

    public void setFeatures(Features value) {
        this.features = value;
    }

    // Creates and keeps an empty list when the XML has no filters.
    public List<String> getFilters() {
        if (filters == null) {
            filters = new ArrayList<>();
        }
        return filters;
    }

    public void setFilters(List<String> filters) {
        this.filters = filters;
    }

    public void setColumns(List<PhysicalColumn> columns) {
        this.columns = columns;
    }

    // Exact, case-sensitive name match; returns null for an unknown name.
    public PhysicalColumn getColumn(String columnName) {
        if (columnMap == null) {
            columnMap = this.createColumnMap();
        }
        return columnMap.get(columnName);
    }

    private Map<String, PhysicalColumn> createColumnMap() {
        List<PhysicalColumn> columns = this.getColumns();
        // On duplicate column names, the later column in the list wins.
        Map<String, PhysicalColumn> columnMap = new HashMap<>(columns.size());
        for (PhysicalColumn column : columns) {
            columnMap.put(column.getName(), column);
        }
        return columnMap;
    }
}
