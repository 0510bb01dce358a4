/*
 * Runs a SQL string against the context's data model and returns the rows as a DataSet. The text
 * goes through the context's parser and becomes a QueryStruct. PlannerFactory turns that into a
 * logical plan, the optimizer rewrites it, and DataSetExecutors executes the result. The same
 * context is passed to the planner, the optimizer and the executor, and the SQL and both plans are
 * logged at info level.
 */
package kd.ai.chatbi.sqlengine.api;

import kd.ai.chatbi.sqlengine.execute.DataSetExecutors;
import kd.ai.chatbi.sqlengine.sql.SqlFormatter;
import kd.ai.chatbi.sqlengine.sql.common.QueryStruct;
import kd.ai.chatbi.sqlengine.sql.parser.SqlParser;
import kd.ai.chatbi.sqlengine.sql.planning.PlanNode;
import kd.ai.chatbi.sqlengine.sql.planning.Planner;
import kd.ai.chatbi.sqlengine.sql.planning.PlannerFactory;
import kd.ai.chatbi.sqlengine.sql.planning.optimize.Optimizer;
import kd.ai.chatbi.sqlengine.sql.planning.optimize.OptimizerFactory;
import kd.ai.chatbi.sqlengine.sql.tree.Query;
import kd.ai.chatbi.sqlengine.sql.tree.QuerySpecification;
import kd.ai.chatbi.sqlengine.sql.tree.Statement;
import kd.bos.algo.DataSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QueryEngine {

    private static Logger logger = LoggerFactory.getLogger(QueryEngine.class);


    public static DataSet query(QueryContext queryContext, String sql) {
        logger.info("query sql:{}", sql);
        SqlParser parser = queryContext.getSqlParser();
        Statement statement = parser.createStatement(sql);
        // The statement must be a Query whose body is a single QuerySpecification; anything else
        // fails on these casts with a ClassCastException.
        Query sqlQuery = (Query) statement;
        QuerySpecification querySpecification = (QuerySpecification) sqlQuery.getQueryBody();
        logger.info("query sql formated:{}", SqlFormatter.formatSql(querySpecification));

        QueryStruct queryStruct = QueryStruct.fromQuerySpecification(querySpecification);
        Planner planner = PlannerFactory.createLogicalPlanner(queryStruct, queryContext);
        PlanNode planNode = planner.plan();
        logger.info("Logical plan node:{}", planNode.toString());

        Optimizer optimizer = OptimizerFactory.createOptimizer();
        planNode = optimizer.optimize(planNode, queryContext);
        logger.info("Optimized plan node:{}", planNode.toString());
        DataSetExecutors executor = new DataSetExecutors();
        // The plan executed here is the optimized one, which replaced the logical plan above.
        return executor.execute(planNode,queryContext);
    }

}
