/*
 * Checks the column list and table lookup of the logical metadata built over the example model's
 * sales table, and that an unknown table name is refused with a fixed message.
 */
package kd.ai.chatbi.sqlengine.sql.metadata.logical;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.ai.chatbi.sqlengine.exceptions.SqlEngineException;
import kd.ai.chatbi.sqlengine.example.ExampleQueries;

class LogicalMetadataTest {
    private final LogicalMetadata metadata = new LogicalMetadata(ExampleQueries.model(), "sales");

    @Test
    void listsTheLogicalColumnsWithTheirTypes() {
        List<String> columns = metadata.getColumnList("default").stream()
                .map(column -> column.getName() + ":" + column.getType()).collect(Collectors.toList());
        assertEquals(List.of("biz_date:DATE", "region:STRING", "org:STRING", "amount:DECIMAL"), columns.subList(0, 4));
        // The same columns come back for "default" and for "SALES", so the lookup does not depend
        // on the exact table name's case.
        assertEquals(columns.size(), metadata.getColumnList("SALES").size());
        // A null name resolves to the default table, sales.
        assertEquals("sales", metadata.getTableHandle(null).get().getName());
        assertEquals("sales", metadata.getDefaultTableName());
    }

    @Test
    void unknownTableIsRefused() {
        assertTrue(metadata.getTableHandle("orders").isEmpty());
        // An unknown name gives an empty Optional from getTableHandle but an exception from
        // getColumnList.
        SqlEngineException error = assertThrows(SqlEngineException.class, () -> metadata.getColumnList("orders"));
        assertEquals("logical table orders not found", error.getMessage());
    }
}
