/*
 * Distinguishes dimension columns from measure columns, bound to XML by their constant names;
 * DataModelUtils filters logical columns on it.
 */
package kd.ai.chatbi.sqlengine.datamodel;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "columnKindType")
@XmlEnum
public enum ColumnKind {
    @XmlEnumValue("DIMENSION")
    DIMENSION,
    @XmlEnumValue("MEASURE")
    MEASURE;

    /**
     * Exact, case-sensitive name match; anything else, including null, throws
     * IllegalArgumentException carrying the value.
     */
    public static ColumnKind fromValue(String v) {
        for (ColumnKind c: ColumnKind.values()) {
            if (c.name().equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }

}
