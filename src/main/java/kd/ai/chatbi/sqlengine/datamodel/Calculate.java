/*
 * JAXB-mapped definition of a calculated column. function and expression become XML attributes,
 * and arguments becomes a list of argument elements wrapped in an arguments element. Because
 * access is by field, JAXB reads and writes the fields directly, and the accessors are used only
 * by Java callers.
 */
package kd.ai.chatbi.sqlengine.datamodel;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlType;

/**
 * 计算列的定义：派生函数（如 yoy、proportion）及其参数，或一个计算表达式
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "calculate", propOrder = {
        "arguments"
})
public class Calculate {
    @XmlAttribute(name = "function")
    protected String function;

    @XmlAttribute(name = "expression")
    protected String expression;

    // 函数参数，第一个参数为引用的逻辑列名
    @XmlElementWrapper(name = "arguments")
    @XmlElement(name = "argument")
    List<String> arguments;

    public String getFunction() {
        return function;
    }

    public void setFunction(String value) {
        this.function = value;
    }

    public String getExpression() {
        return expression;
    }

    public void setExpression(String value) {
        this.expression = value;
    }

    // Creates the list on the first call and returns the live list, so callers add arguments
    // through it. toString reads the field directly, so it shows null until this has been called.
    public List<String> getArguments() {
        if (arguments == null) {
            arguments = new ArrayList<>();
        }
        return arguments;
    }

    @Override
    public String toString() {
        return "Calculate{" +
            "function='" + function + '\'' +
            ", expression='" + expression + '\'' +
            ", arguments=" + arguments +
            '}';
    }
}
