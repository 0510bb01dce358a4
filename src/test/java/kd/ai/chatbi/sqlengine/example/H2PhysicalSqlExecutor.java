/*
 * Executes one physical query by rendering it with toKsql, running the text on the given JDBC
 * connection, and copying the whole result set into an in-memory DataSet. The capability passed in
 * is only reported back through getCapability and does not change what gets executed. Every
 * rendered statement is kept, in order, in executedSqls.
 */
package kd.ai.chatbi.sqlengine.example;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import kd.ai.chatbi.sqlengine.api.QueryContext;
import kd.ai.chatbi.sqlengine.exceptions.SqlEngineException;
import kd.ai.chatbi.sqlengine.execute.PhysicalSqlExecutor;
import kd.ai.chatbi.sqlengine.execute.PhysicalSqlExecutorCapability;
import kd.ai.chatbi.sqlengine.sql.common.QueryStruct;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 示例执行器：把物理查询渲染为 SQL，在 H2 内存库上执行，并把结果集转成 DataSet
 */
public class H2PhysicalSqlExecutor implements PhysicalSqlExecutor {
    private static final Logger logger = LoggerFactory.getLogger(H2PhysicalSqlExecutor.class);

    /**
     * The connection is borrowed from the caller and never closed here.
     */
    private final Connection connection;
    private final PhysicalSqlExecutorCapability capability;
    // 每次执行的 SQL，便于示例和测试查看
    private final List<String> executedSqls = new ArrayList<>();

    public H2PhysicalSqlExecutor(Connection connection, PhysicalSqlExecutorCapability capability) {
        this.connection = connection;
        this.capability = capability;
    }

    @Override
    public DataSet execute(QueryStruct queryStruct, QueryContext queryContext) {
        String sql = queryStruct.toKsql(queryContext);
        logger.info("execute on h2: {}", sql);
        // The SQL is recorded before it runs, so a statement that fails is still listed.
        executedSqls.add(sql);
        // The statement and result set are closed when the method returns, after all rows have
        // been copied.
        try (Statement statement = connection.createStatement();
             ResultSet resultSet = statement.executeQuery(sql)) {
            ResultSetMetaData metaData = resultSet.getMetaData();
            Field[] fields = new Field[metaData.getColumnCount()];
            for (int i = 0; i < fields.length; i++) {
                // The column label keeps SQL aliases; JDBC columns are numbered from 1 while the
                // field array starts at 0.
                fields[i] = new Field(metaData.getColumnLabel(i + 1), toDataType(metaData.getColumnType(i + 1)));
            }
            List<Object[]> rows = new ArrayList<>();
            while (resultSet.next()) {
                Object[] row = new Object[fields.length];
                for (int i = 0; i < fields.length; i++) {
                    // Values are the driver's own objects, such as BigDecimal for DECIMAL columns
                    // and java.sql.Date for DATE columns.
                    row[i] = resultSet.getObject(i + 1);
                }
                rows.add(row);
            }
            return new DataSet(new RowMeta(fields), rows);
        } catch (SQLException e) {
            // The message includes the SQL text that failed.
            throw new SqlEngineException("execute sql error: " + sql, e);
        }
    }

    @Override
    public PhysicalSqlExecutorCapability getCapability() {
        return capability;
    }

    /**
     * Returns the live list, not a copy; it grows with every call to execute.
     */
    public List<String> getExecutedSqls() {
        return executedSqls;
    }

    private static DataType toDataType(int sqlType) {
        switch (sqlType) {
            case Types.VARCHAR:
            case Types.CHAR:
                return DataType.StringType;
            case Types.INTEGER:
            case Types.SMALLINT:
                return DataType.IntegerType;
            case Types.BIGINT:
                return DataType.LongType;
            case Types.DECIMAL:
            case Types.NUMERIC:
            case Types.DOUBLE:
                return DataType.BigDecimalType;
            case Types.BOOLEAN:
                return DataType.BooleanType;
            case Types.DATE:
                return DataType.DateType;
            // Any other JDBC type, such as TIMESTAMP, gets UnknownType, but its values are still
            // copied.
            default:
                return DataType.UnknownType;
        }
    }
}
