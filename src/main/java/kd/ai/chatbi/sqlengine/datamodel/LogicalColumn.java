/*
 * Describes one logical column, bound from XML by field access: name, alias, type, kind,
 * aggregateType and isDefaultDate come from attributes, while calculate and mappings come from
 * child elements. Some getters fill in defaults. A measure column with no aggregate type reports
 * SUM, the mappings list is created on first read, and calculate is returned wrapped in an
 * Optional. The predicate methods classify the column from these fields: measure or dimension,
 * calculated by function or by expression, mapped, or special aggregation.
 */
package kd.ai.chatbi.sqlengine.datamodel;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlType;

import kd.bos.util.StringUtils;

/**
 * 逻辑列
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "logical_column", propOrder = {
        "calculate",
        "mappings"
})
public class LogicalColumn {

    // 逻辑列名
    @XmlAttribute(name = "name", required = true)
    protected String name;

    // 逻辑列别名
    @XmlAttribute(name = "alias")
    protected String alias;

    // 列的数据类型
    @XmlAttribute(name = "type", required = true)
    protected String type;

    // 列的类型: 维度列或度量列
    @XmlAttribute(name = "kind")
    protected ColumnKind kind;

    // 聚合类型
    @XmlAttribute(name = "aggregateType")
    protected AggregateType aggregateType;
    
    // A primitive flag, so it reads false when the attribute is absent;
    // ProportionArgument.isDateDimension reads it through isDefaultDate().
    @XmlAttribute(name = "isDefaultDate")
    protected boolean isDefaultDate;

    // 计算列
    @XmlElement(name = "calculate", required = false)
    protected Calculate calculate;

    // 映射
    @XmlElementWrapper(name = "mappings", required = false)
    @XmlElement(name = "mapping")
    protected List<ColumnMapping> mappings;

    public String getName() {
        return name;
    }

    public void setName(String value) {
        this.name = value;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String value) {
        this.alias = value;
    }

    public String getType() {
        return type;
    }

    public void setType(String value) {
        this.type = value;
    }

    public ColumnKind getKind() {
        return kind;
    }

    public void setKind(ColumnKind value) {
        this.kind = value;
    }

    public AggregateType getAggregationType() {
        // The default applies only to measure columns; a dimension column with no aggregate type
        // still returns null here.
        if (isMeasureColumn() && aggregateType == null) {
            // 度量列未指定聚合类型时，默认为 Sum
            return AggregateType.SUM;
        }

        return aggregateType;
    }

    public void setAggregationType(AggregateType aggregateType) {
        this.aggregateType = aggregateType;
    }

    public boolean isDefaultDate() {
        return isDefaultDate;
    }

    public void setIsDefaultDate(boolean isDefaultDate) {
        this.isDefaultDate = isDefaultDate;
    }

    public Optional<Calculate> getCalculate() {
        return Optional.ofNullable(calculate);
    }

    public void setCalculate(Calculate calculate) {
        this.calculate = calculate;
    }

    public List<ColumnMapping> getMappings() {
        // The list is created lazily so callers can add mappings to it directly; isMappedColumn
        // reads the field itself, and it treats an empty list the same as null.
        if (mappings == null) {
            mappings = new ArrayList<>();
        }

        return mappings;
    }

    public void setMappings(List<ColumnMapping> mappings) {
        this.mappings = mappings;
    }

    public boolean isCalculatedFunctionColumn() {
        // Both this check and the expression check only look at calculate, so a Calculate with
        // both function and expression set makes both return true.
        return calculate != null && !StringUtils.isEmpty(calculate.getFunction());
    }

    public boolean isCalculatedExpressionColumn() {
        return calculate != null && !StringUtils.isEmpty(calculate.getExpression());
    }

    /**
     * 是否是度量列，度量列表示可聚合列
     */
    public boolean isMeasureColumn() {
        return kind == ColumnKind.MEASURE;
    }

    /**
     * 是否是维度列
     */
    public boolean isDimensionColumn() {
        return kind == ColumnKind.DIMENSION;
    }

    /**
     * 是否是映射列：有映射，或不是计算列
     */
    public boolean isMappedColumn() {
        // Because && binds tighter than ||, this reads as (has mappings) || (no calculate). With a
        // calculate and no mappings it gives false; with no calculate it gives true even when the
        // list is empty.
        return mappings != null && !mappings.isEmpty() || calculate == null;
    }

    /**
     * 是否是特殊的聚合列
     */
    public boolean isSpecialAggColumn() {
        // Reads the raw field, not getAggregationType(), so a measure column that has no type and
        // defaults to SUM is not special.
        return aggregateType == AggregateType.NO || aggregateType == AggregateType.LASTDATE;
    }
}
