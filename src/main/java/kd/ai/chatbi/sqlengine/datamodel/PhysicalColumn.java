/*
 * JAXB-mapped physical column: name and type are required XML attributes and date_format is
 * optional. DateAggLevelFunctions.getDateFormat reads both fields. It treats type DATE, in any
 * case, as yyyy-MM-dd and otherwise uses dateFormat, where a blank or missing value means the
 * column holds no date.
 */
package kd.ai.chatbi.sqlengine.datamodel;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * 物理列
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "physical_column")
public class PhysicalColumn {
    @XmlAttribute(name = "name", required = true)
    protected String name;

    // 列的数据类型，如 STRING、DECIMAL、DATE
    @XmlAttribute(name = "type", required = true)
    protected String type;

    // 字符串日期列的格式，如 yyyy-MM-dd、yyyyMM；非日期列为空
    @XmlAttribute(name = "date_format")
    protected String dateFormat;

    public String getName() {
        return name;
    }

    public void setName(String value) {
        this.name = value;
    }

    public String getType() {
        return type;
    }

    public void setType(String value) {
        this.type = value;
    }

    public String getDateFormat() {
        return dateFormat;
    }

    public void setDateFormat(String value) {
        this.dateFormat = value;
    }
}
