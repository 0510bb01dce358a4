/*
 * Holds the parsed arguments of a proportion call: the first raw argument as the value column,
 * then each dimension argument in input order.
 */
package kd.ai.chatbi.sqlengine.datamodel;

import java.util.List;

// 表示 proportion 函数的完整参数列表
public class ProportionFunctionArguments {
    private final String valueColumn;
    private final List<ProportionArgument> dimensionArguments;

    public ProportionFunctionArguments(String valueColumn, List<ProportionArgument> dimensionArguments) {
        this.valueColumn = valueColumn;
        // The list reference is stored as given, so later changes to the caller's list show
        // through getDimensionArguments.
        this.dimensionArguments = dimensionArguments;
    }

    public String getValueColumn() {
        return valueColumn;
    }

    public List<ProportionArgument> getDimensionArguments() {
        return dimensionArguments;
    }

    @Override
    public String toString() {
        return "ProportionFunctionArguments{" +
                "valueColumn='" + valueColumn + '\'' +
                ", dimensionArguments=" + dimensionArguments +
                '}';
    }
}
