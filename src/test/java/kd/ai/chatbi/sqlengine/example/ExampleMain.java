/*
 * Loads the example model and its CSV data into a fresh H2 in-memory database, then runs one SQL
 * statement through the query engine and prints the field names and each row. openDatabase creates
 * one table per physical table of the model, maps the model types to H2 types, and fills each
 * table from the CSV resource with the same name. The returned connection holds the database and
 * must stay open while queries run. ExampleQueries reuses openDatabase and readResource for the
 * tests.
 */
package kd.ai.chatbi.sqlengine.example;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import kd.ai.chatbi.sqlengine.api.QueryAggLevel;
import kd.ai.chatbi.sqlengine.api.QueryContext;
import kd.ai.chatbi.sqlengine.api.QueryEngine;
import kd.ai.chatbi.sqlengine.datamodel.DataModel;
import kd.ai.chatbi.sqlengine.datamodel.DataModelParser;
import kd.ai.chatbi.sqlengine.datamodel.PhysicalColumn;
import kd.ai.chatbi.sqlengine.datamodel.PhysicalTable;
import kd.ai.chatbi.sqlengine.execute.PhysicalSqlExecutorCapability;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;

/**
 * 示例：加载示例数据模型与数据到 H2 内存库，执行命令行给出的 SQL（或默认 SQL）并打印结果。
 * 用法：ExampleMain ["SQL" [聚合级别 DAY|MONTH|QUARTER|HALF_YEAR|YEAR]]
 */
public class ExampleMain {
    public static final String DEFAULT_SQL =
            "SELECT org, amount FROM sales WHERE biz_date = '2024-Q1' ORDER BY amount DESC";

    /**
     * Gives every call to openDatabase its own database name, so several databases can exist in
     * one JVM without sharing tables.
     */
    private static final AtomicInteger DATABASE_COUNTER = new AtomicInteger();

    public static void main(String[] args) throws Exception {
        String sql = args.length > 0 ? args[0] : DEFAULT_SQL;
        // The second argument must be the exact name of a QueryAggLevel constant; valueOf throws
        // on anything else.
        QueryAggLevel level = args.length > 1 ? QueryAggLevel.valueOf(args[1]) : QueryAggLevel.MONTH;
        String modelXml = readResource("example/model.xml");
        // The model is parsed here to create the tables, and the context parses the same XML text
        // again on its own.
        try (Connection connection = openDatabase(DataModelParser.parseXml(modelXml))) {
            QueryContext queryContext = QueryContext.builder()
                    .dataModelXml(modelXml)
                    .queryAggLevel(level)
                    .physicalSqlExecutor(new H2PhysicalSqlExecutor(connection, PhysicalSqlExecutorCapability.FULL))
                    .build();
            DataSet dataSet = QueryEngine.query(queryContext, sql);
            System.out.println(String.join(" | ", dataSet.getRowMeta().getFieldNames()));
            for (Row row : dataSet) {
                System.out.println(row);
            }
        }
    }

    /**
     * 新建一个 H2 内存库，按数据模型的物理表建表，并用参数化 INSERT 装入 example/&lt;表名&gt;.csv
     */
    public static Connection openDatabase(DataModel dataModel) throws SQLException, IOException {
        // DATABASE_TO_LOWER=TRUE makes H2 store unquoted names in lower case.
        Connection connection = DriverManager.getConnection(
                "jdbc:h2:mem:example" + DATABASE_COUNTER.incrementAndGet() + ";DATABASE_TO_LOWER=TRUE");
        for (PhysicalTable table : dataModel.getPhysicalTables()) {
            List<String> columnDefinitions = new ArrayList<>();
            for (PhysicalColumn column : table.getColumns()) {
                columnDefinitions.add(column.getName() + " " + toSqlType(column.getType()));
            }
            try (Statement statement = connection.createStatement()) {
                statement.execute("CREATE TABLE " + table.getName() + " (" + String.join(", ", columnDefinitions) + ")");
            }
            // The first non-empty line of the CSV is the header; it names the columns in file
            // order, which need not match the model's column order.
            List<String> lines = readLines("example/" + table.getName() + ".csv");
            String[] header = lines.get(0).split(",");
            String insert = "INSERT INTO " + table.getName() + " (" + String.join(", ", header) + ") VALUES ("
                    + String.join(", ", Collections.nCopies(header.length, "?")) + ")";
            try (PreparedStatement statement = connection.prepareStatement(insert)) {
                for (String line : lines.subList(1, lines.size())) {
                    // Values are split on plain commas, so a CSV field cannot contain a comma.
                    String[] values = line.split(",");
                    for (int i = 0; i < values.length; i++) {
                        // Each header name must exist as a column of the physical table, and that
                        // column's model type picks the JDBC setter.
                        String type = table.getColumn(header[i]).getType();
                        if (type.equalsIgnoreCase("DECIMAL")) {
                            statement.setBigDecimal(i + 1, new BigDecimal(values[i]));
                        } else if (type.equalsIgnoreCase("DATE")) {
                            // Dates must be written as yyyy-mm-dd for java.sql.Date.valueOf.
                            statement.setDate(i + 1, java.sql.Date.valueOf(values[i]));
                        } else {
                            statement.setString(i + 1, values[i]);
                        }
                    }
                    // Each CSV line becomes one separate INSERT execution.
                    statement.executeUpdate();
                }
            }
        }
        return connection;
    }

    /**
     * Model types are matched ignoring case. DECIMAL keeps two decimal places, which is why stored
     * amounts come back as values such as 50.00.
     */
    private static String toSqlType(String type) {
        switch (type.toUpperCase()) {
            case "DECIMAL":
                return "DECIMAL(18, 2)";
            case "DATE":
                return "DATE";
            default:
                // Every other type, including unknown ones, becomes a string column of at most 64
                // characters.
                return "VARCHAR(64)";
        }
    }

    public static String readResource(String name) throws IOException {
        return String.join("\n", readLines(name));
    }

    private static List<String> readLines(String name) throws IOException {
        // Resources are looked up from the root of the class path, and a missing one raises an
        // IOException instead of returning a null stream.
        InputStream inputStream = ExampleMain.class.getClassLoader().getResourceAsStream(name);
        if (inputStream == null) {
            throw new IOException("resource not found: " + name);
        }
        List<String> lines = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Blank lines are dropped, so readResource loses them too, and a trailing newline
                // in a CSV adds no empty row.
                if (!line.isEmpty()) {
                    lines.add(line);
                }
            }
        }
        return lines;
    }
}
