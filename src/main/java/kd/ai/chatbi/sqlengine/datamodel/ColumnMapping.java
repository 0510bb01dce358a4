/*
 * Binds one XML mapping element, read through its attributes, that links a logical column to a
 * column of a physical table by name. It also has an order attribute that defaults to 1 when
 * absent. Logical columns hold lists of these, and DataModelAnalyzer and DataModelUtils resolve
 * the table name against the model's physical tables.
 */
package kd.ai.chatbi.sqlengine.datamodel;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "mapping")
public class ColumnMapping {

    /**
     * These are plain names, not references: they are matched against PhysicalTable and
     * PhysicalColumn names only at lookup time.
     */
    @XmlAttribute(name = "physical_table", required = true)
    private String physicalTable;
    @XmlAttribute(name = "physical_column_name", required = true)
    private String physicalColumnName;

    /**
     * 映射顺序，默认为1
     */
    @XmlAttribute(name = "order")
    private int order = 1;

    public String getPhysicalTable() {
        return physicalTable;
    }

    public void setPhysicalTable(String physicalTable) {
        this.physicalTable = physicalTable;
    }

    public String getPhysicalColumnName() {
        return physicalColumnName;
    }

    public void setPhysicalColumnName(String physicalColumnName) {
        this.physicalColumnName = physicalColumnName;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    @Override
    public String toString() {
        return "ColumnMapping{" +
            "physicalTable='" + physicalTable + '\'' +
            ", physicalColumnName='" + physicalColumnName + '\'' +
            ", order=" + order +
            '}';
    }
}
