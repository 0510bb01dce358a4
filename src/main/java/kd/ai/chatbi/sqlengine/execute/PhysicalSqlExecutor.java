/*
 * Runs a physical query structure and returns its DataSet, and reports what query features it
 * supports.
 */
package kd.ai.chatbi.sqlengine.execute;

import kd.ai.chatbi.sqlengine.api.QueryContext;
import kd.ai.chatbi.sqlengine.sql.common.QueryStruct;
import kd.bos.algo.DataSet;

/**
 * 执行物理查询语句的执行器。
 */

public interface PhysicalSqlExecutor {

    DataSet execute(QueryStruct queryStruct, QueryContext queryContext);

    /**
     * Implementations that do not override this claim FULL capability.
     */
    default PhysicalSqlExecutorCapability getCapability(){
        return PhysicalSqlExecutorCapability.FULL;
    }
}
