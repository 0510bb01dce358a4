/*
 * Holds one example model text and one loaded H2 connection, shared by all tests in the JVM and
 * created when the class is first used. context builds a query context from a fresh parse of the
 * model and a new executor on that shared connection. query runs such a context with the FULL
 * capability, and rows flattens any DataSet into strings that can be compared.
 */
package kd.ai.chatbi.sqlengine.example;

import java.math.BigDecimal;
import java.math.MathContext;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

import kd.ai.chatbi.sqlengine.api.QueryAggLevel;
import kd.ai.chatbi.sqlengine.api.QueryContext;
import kd.ai.chatbi.sqlengine.api.QueryEngine;
import kd.ai.chatbi.sqlengine.datamodel.DataModel;
import kd.ai.chatbi.sqlengine.datamodel.DataModelParser;
import kd.ai.chatbi.sqlengine.execute.PhysicalSqlExecutorCapability;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;

/**
 * 测试共用：示例模型、装好示例数据的 H2 库和执行器，以及把结果行写成 "A|270" 形式的文本
 */
public class ExampleQueries {
    public static final String MODEL_XML;
    /**
     * The connection is never closed and lives as long as the class, so all tests read the same
     * rows, and no test may change them.
     */
    private static final Connection CONNECTION;

    static {
        try {
            MODEL_XML = ExampleMain.readResource("example/model.xml");
            CONNECTION = ExampleMain.openDatabase(DataModelParser.parseXml(MODEL_XML));
        } catch (Exception e) {
            // If loading fails here the class cannot be used, and every test that touches it fails
            // during class initialisation.
            throw new IllegalStateException(e);
        }
    }

    /**
     * The model is parsed anew on each call, so every context gets its own model object.
     */
    public static DataModel model() {
        return DataModelParser.parseXml(MODEL_XML);
    }

    public static QueryContext.Builder context(QueryAggLevel level, PhysicalSqlExecutorCapability capability) {
        return QueryContext.builder()
                .dataModel(model())
                .queryAggLevel(level)
                .physicalSqlExecutor(new H2PhysicalSqlExecutor(CONNECTION, capability));
    }

    public static List<String> query(QueryAggLevel level, String sql) {
        return rows(QueryEngine.query(context(level, PhysicalSqlExecutorCapability.FULL).build(), sql));
    }

    public static List<String> rows(DataSet dataSet) {
        List<String> rows = new ArrayList<>();
        for (Row row : dataSet) {
            StringBuilder text = new StringBuilder();
            for (int i = 0; i < row.size(); i++) {
                Object value = row.get(i);
                // BigDecimal values are printed without trailing zeros and without an exponent:
                // 270.00 becomes 270, and 100.00 becomes 100 rather than 1E+2. A null value prints
                // as null.
                text.append(i == 0 ? "" : "|").append(value instanceof BigDecimal
                        ? ((BigDecimal) value).stripTrailingZeros().toPlainString() : String.valueOf(value));
            }
            rows.add(text.toString());
        }
        return rows;
    }

    // 与 DataSet 的小数除法相同的写法，便于写出期望值
    public static String divide(String dividend, String divisor) {
        // The quotient has 34 significant digits; for example, 150 / 650 gives
        // 0.2307692307692307692307692307692308.
        return new BigDecimal(dividend).divide(new BigDecimal(divisor), MathContext.DECIMAL128)
                .stripTrailingZeros().toPlainString();
    }
}
