/*
 * Checks that the example model XML parses into the expected tables, columns and calculations. It
 * also checks that writing the model back, as a string or to a file, and parsing it again gives
 * the same model by the describe summary. A second test points one mapping at a column that does
 * not exist and checks that the analyzer prints exactly one error line to standard error.
 */
package kd.ai.chatbi.sqlengine.datamodel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.ai.chatbi.sqlengine.exceptions.SqlEngineException;
import kd.ai.chatbi.sqlengine.example.ExampleQueries;

class DataModelParserTest {

    @Test
    void parsesTheExampleAndWritesItBackUnchanged(@TempDir Path directory) throws Exception {
        DataModel model = DataModelParser.parseXml(ExampleQueries.MODEL_XML);
        assertEquals("1.0", model.getMdlVersion());
        PhysicalTable day = model.getPhysicalTable("sales_day");
        assertEquals("yyyy-MM-dd", day.getColumn("f_date").getDateFormat());
        assertEquals(List.of("f_status = 'C'"), day.getFilters());
        assertEquals(Granularity.DAY, day.getFeatures().getGranularity());
        LogicalTable sales = model.getLogicalTable("sales");
        assertEquals(sales.getColumn("biz_date"), sales.getDateLogicalColumn());
        // Index 1 is amount's second mapping, whose order is 2.
        assertEquals(2, sales.getColumn("amount").getMappings().get(1).getOrder());
        assertEquals(AggregateType.LASTDATE, sales.getColumn("balance").getAggregationType());
        // Arguments are kept as written, including the member reference org[A].
        assertEquals(List.of("amount", "org[A]"), sales.getColumn("amount_share_a").getCalculate().get().getArguments());
        assertEquals("amount - cost", sales.getColumn("profit").getCalculate().get().getExpression());

        // The text summaries are compared rather than the objects, so the check covers names,
        // types, formats, filters, mappings and calculations through their string forms.
        assertEquals(describe(model), describe(DataModelParser.parseXml(DataModelUtils.marshalToString(model))));
        File file = directory.resolve("model.xml").toFile();
        DataModelUtils.marshal(model, file);
        try (InputStream input = new FileInputStream(file)) {
            assertEquals(describe(model), describe(DataModelParser.parseXml(input)));
        }
        // An unclosed root element must fail with SqlEngineException.
        assertThrows(SqlEngineException.class, () -> DataModelParser.parseXml("<data_model>"));
    }

    @Test
    void analyzerReportsAMappingToAMissingPhysicalColumn() {
        // Only the cost mapping is pointed at f_nothing, so exactly one mapping is broken.
        DataModel model = DataModelParser.parseXml(new ByteArrayInputStream(ExampleQueries.MODEL_XML
                .replace("physical_column_name=\"f_cost\"", "physical_column_name=\"f_nothing\"")
                .getBytes(StandardCharsets.UTF_8)));
        PrintStream out = System.out;
        PrintStream err = System.err;
        ByteArrayOutputStream errors = new ByteArrayOutputStream();
        try {
            // Standard output is thrown away and standard error is captured; both are restored in
            // the finally block.
            System.setOut(new PrintStream(new ByteArrayOutputStream(), true, StandardCharsets.UTF_8));
            System.setErr(new PrintStream(errors, true, StandardCharsets.UTF_8));
            new DataModelAnalyzer(model).analyze();
        } finally {
            System.setOut(out);
            System.setErr(err);
        }
        String report = errors.toString(StandardCharsets.UTF_8);
        assertTrue(report.contains("sales_day.f_nothing"), report);
        // Lines are counted by the marker 错误, so a second error reported for the same mapping
        // would fail the test.
        assertEquals(1, report.lines().filter(line -> line.contains("错误")).count(), report);
    }

    // 表、列、映射与计算定义的文本摘要，用于比较往返前后的模型
    private static String describe(DataModel model) {
        // Tables and columns are joined in list order, so a round trip that reorders them counts
        // as a change.
        String physical = model.getPhysicalTables().stream().map(table -> table.getName() + table.getFilters() + ":"
                + table.getColumns().stream().map(c -> c.getName() + "/" + c.getType() + "/" + c.getDateFormat())
                .collect(Collectors.joining(","))).collect(Collectors.joining(";"));
        // Logical columns of all tables are flattened into one list, and the Optional returned by
        // getCalculate is printed as it is.
        String logical = model.getLogicalTables().stream().flatMap(table -> table.getColumns().stream())
                .map(c -> c.getName() + "/" + c.getType() + "/" + c.getKind() + "/" + c.getAggregationType() + "/"
                        + c.isDefaultDate() + "/" + c.getMappings() + "/" + c.getCalculate())
                .collect(Collectors.joining(";"));
        return physical + "|" + logical;
    }
}
