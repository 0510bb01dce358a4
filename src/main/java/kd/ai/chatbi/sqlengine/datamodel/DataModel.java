/*
 * Root of the XML data model, bound by JAXB from the data_model element, holding a version, a
 * description and the lists of physical and logical tables. The list getters create empty lists on
 * demand so callers never see null. The by-name lookups build a name-keyed map from those lists on
 * first use and keep it for later calls, so the lists should be complete before the first lookup.
 */
package kd.ai.chatbi.sqlengine.datamodel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The propOrder fixes the child element order when marshalling: version, description, physical
 * tables, then logical tables.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "data_model", propOrder = {
    "mdlVersion",
    "description",
    "physicalTables",
    "logicalTables"
})
@XmlRootElement(name = "data_model")
public class DataModel {

    @XmlElement(name = "mdl_version", required = true)
    protected String mdlVersion;

    @XmlElement(name = "description")
    protected String description;


    @XmlElementWrapper(name = "physical_tables")
    @XmlElement(name = "physical_table")
    protected List<PhysicalTable> physicalTables;


    @XmlElementWrapper(name = "logical_tables")
    @XmlElement(name = "logical_table")
    protected List<LogicalTable> logicalTables;

    // The Java transient modifier keeps JAXB field access from binding these caches; each stays
    // null until its first lookup and is not rebuilt when the lists change later.
    private transient Map<String, LogicalTable> logicalTableMap;

    private transient Map<String, PhysicalTable> physicalTableMap;


    public String getMdlVersion() {
        return mdlVersion;
    }

    public void setMdlVersion(String value) {
        this.mdlVersion = value;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String value) {
        this.description = value;
    }

    // Returns the live list, created empty if unset, so additions made by callers persist in the
    // model.
    public List<PhysicalTable> getPhysicalTables() {
        if (physicalTables == null) {
            physicalTables = new ArrayList<>();
        }
        return physicalTables;
    }

    public List<LogicalTable> getLogicalTables() {
        if (logicalTables == null) {
            logicalTables = new ArrayList<>();
        }
        return logicalTables;
    }

    public void setPhysicalTables(List<PhysicalTable> physicalTables) {
        this.physicalTables = physicalTables;
    }

    public void setLogicalTables(List<LogicalTable> logicalTables) {
        this.logicalTables = logicalTables;
    }

    // Case-sensitive lookup that returns null for an unknown name; if two tables share a name, the
    // later one in the list wins because it overwrites the earlier map entry.
    public LogicalTable getLogicalTable(String name) {
        if (logicalTableMap == null) {
            logicalTableMap = createLogicalTableMap();
        }
        return logicalTableMap.get(name);
    }

    private Map<String, LogicalTable> createLogicalTableMap() {
        Map<String, LogicalTable> map = new HashMap<>();
        getLogicalTables().forEach(table -> {
            map.put(table.getName(), table);
        });
        return map;
    }

    public PhysicalTable getPhysicalTable(String name) {
        if (physicalTableMap == null) {
            physicalTableMap = createPhysicalTableMap();
        }
        return physicalTableMap.get(name);
    }

    private Map<String, PhysicalTable> createPhysicalTableMap() {
        Map<String, PhysicalTable> map = new HashMap<>();
        getPhysicalTables().forEach(table -> {
            map.put(table.getName(), table);
        });
        return map;
    }
}
