/*
 * Enumerates the data granularities a physical table can declare, from raw rows up to yearly,
 * bound to XML by constant name.
 */
package kd.ai.chatbi.sqlengine.datamodel;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "granularityType")
@XmlEnum
public enum Granularity {
    @XmlEnumValue("RAW")
    RAW,
    @XmlEnumValue("DAY")
    DAY,
    @XmlEnumValue("MONTH")
    MONTH,
    @XmlEnumValue("QUARTER")
    QUARTER,
    @XmlEnumValue("YEAR")
    YEAR;

    /**
     * Exact, case-sensitive match; month or null throws IllegalArgumentException.
     */
    public static Granularity fromValue(String v) {
        for (Granularity c: Granularity.values()) {
            if (c.name().equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }

}
