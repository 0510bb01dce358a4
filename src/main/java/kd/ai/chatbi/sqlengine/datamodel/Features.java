/*
 * Holds the optional features block of a physical table, which carries only its data granularity;
 * DataModelAnalyzer prints that granularity when the block is present.
 */
package kd.ai.chatbi.sqlengine.datamodel;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

@XmlAccessorType(XmlAccessType.FIELD)
public class Features {

    @XmlElement(name = "granularity")
    private Granularity granularity;

    public Granularity getGranularity() {
        return granularity;
    }

    public void setGranularity(Granularity granularity) {
        this.granularity = granularity;
    }
}
