/*
 * Gathers what one SQL query run needs: the data model, the logical table chosen from it, the SQL
 * parser and output dialect, the executors per physical table with a shared fallback, per-table
 * default filter rules, free-form properties, the date aggregation level and a debug flag.
 * Instances come only from the Builder. Its build() hands it to a constructor that fills in
 * defaults, validates the input and freezes most fields. toBuilder() copies an existing context
 * back into a Builder so a variant can be derived. After construction only the property map and
 * the debug flag can still change.
 */
package kd.ai.chatbi.sqlengine.api;

import com.google.common.base.Preconditions;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import kd.ai.chatbi.sqlengine.datamodel.DataModel;
import kd.ai.chatbi.sqlengine.datamodel.DataModelParser;
import kd.ai.chatbi.sqlengine.datamodel.DataModelUtils;
import kd.ai.chatbi.sqlengine.datamodel.LogicalTable;
import kd.ai.chatbi.sqlengine.execute.PhysicalSqlExecutor;
import kd.ai.chatbi.sqlengine.sql.SqlFormatter;
import kd.ai.chatbi.sqlengine.sql.parser.SqlParser;

public class QueryContext {
    /**
     * 内部属性key：日期字段
     */
    public static final String INNER_PROPERTY_KEY_DATECOLUMN = "$DATECOLUMN$";

    private final QueryAggLevel queryAggLevel ;
    private final DataModel dataModel;
    private final LogicalTable logicalTable;
    private final SqlParser sqlParser;
    private final SqlFormatter.Dialect dialect;
    private final Map<String, PhysicalSqlExecutor> physicalSqlExecutorMap;

    /**
     * Reserved map key under which the single-argument physicalSqlExecutor registers the fallback
     * executor.
     */
    private static final String DEFAULT_PHYSICALSQLEXECUTOR_KEY = "DEFAULT_PHYSICALSQLEXECUTOR_KEY";

    /**
     * Kept as a plain HashMap, unlike the other maps, so setProperty can still add entries after
     * the context is built.
     */
    private final Map<String,Object> properties; //用于存放属性对象

    private final Map<String,PhysicalTableFilterRule> physicalTableFilterRules ;

    private boolean debug;

    private QueryContext(Builder builder){
        this.queryAggLevel = builder.queryAggLevel;
        // A parser left unset on the builder is replaced by a fresh SqlParser.
        if(builder.sqlParser != null){
            this.sqlParser = builder.sqlParser;
        }else{
            this.sqlParser = new SqlParser();
        }
        this.dialect = builder.dialect;
        this.physicalSqlExecutorMap = Collections.unmodifiableMap(new HashMap<>(builder.physicalSqlExecutorMap));
        // Requires at least one executor under any key, whether table-specific or the default. An
        // empty builder map fails here with IllegalArgumentException.
        Preconditions.checkArgument(builder.physicalSqlExecutorMap.size() > 0,"physicalSqlExecutor is empty");
        // Either a parsed model or its XML must be given. When both are set, the model object wins
        // and the XML is not parsed.
        Preconditions.checkArgument(builder.dataModelXml!=null || builder.dataModel != null, "dataModel is null");
        if(builder.dataModel != null){
            this.dataModel = builder.dataModel;
        }else{
            this.dataModel = DataModelParser.parseXml(builder.dataModelXml);
        }
        this.properties = new HashMap<>(builder.properties);
        String logicalTableName = builder.logicalTableName;
        // With no logical table name the model's default logical table is used; otherwise the name
        // is looked up in the model.
        if(logicalTableName == null){
            this.logicalTable = DataModelUtils.getDefaultLogicalTable(this.dataModel);
        }else{
            this.logicalTable = DataModelUtils.getLogicalTable(this.dataModel, logicalTableName);
        }
        this.debug = builder.debug;
        // Copied and wrapped, so rules added to the builder later do not reach this context.
        this.physicalTableFilterRules = Collections.unmodifiableMap(new HashMap<>(builder.defaultTableFilterRules));
    }

    public Builder toBuilder(){
        return new Builder(this);
    }

    /**
     * 获取属性
     */
    public Object getProperty(String key) {
        return properties.get(key);
    }

    /**
     * 增加属性对象
     */
    public void setProperty(String key, Object value) {
        this.properties.put(key, value);
    }


    public QueryAggLevel getQueryAggLevel() {
        return queryAggLevel;
    }

    public DataModel getDataModel() {
        return dataModel;
    }

    public LogicalTable getLogicalTable() {
        return logicalTable;
    }

    public SqlParser getSqlParser() {
        return sqlParser;
    }

    public SqlFormatter.Dialect getDialect() {
        return dialect;
    }

    public PhysicalSqlExecutor getPhysicalSqlExecutor(String physicalTableName) {
        // The lookup order is the executor registered for this physical table, then the default
        // one, and null when no default was registered either. Example: with executors for "a" and
        // a default, the table "b" gets the default.
        return physicalSqlExecutorMap.getOrDefault(physicalTableName,physicalSqlExecutorMap.get(DEFAULT_PHYSICALSQLEXECUTOR_KEY));
    }

    public Map<String, PhysicalTableFilterRule> getPhysicalTableFilterRules() {
        return physicalTableFilterRules;
    }

    public Optional<PhysicalTableFilterRule> getPhysicalTableFilterRule(String physicalTableName) {
        return Optional.ofNullable(this.physicalTableFilterRules.get(physicalTableName));
    }

    public boolean isDebug() {
        return debug;
    }

    public static Builder builder(){
        return new Builder();
    }



    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    public static  class Builder{
        /**
         * These defaults apply when the caller does not set them: DAY aggregation, the DEFAULT
         * dialect, no debug, and empty executor, property and rule maps.
         */
        private QueryAggLevel queryAggLevel  = QueryAggLevel.DAY;
        private DataModel dataModel;
        private String dataModelXml;
        private String logicalTableName;
        private SqlParser sqlParser;
        private SqlFormatter.Dialect dialect = SqlFormatter.Dialect.DEFAULT;
        private Map<String, PhysicalSqlExecutor> physicalSqlExecutorMap = new HashMap<>();

        private Map<String, Object> properties = new HashMap<>();
        private Map<String, PhysicalTableFilterRule> defaultTableFilterRules = new HashMap<>();

        private boolean debug = false;

        private Builder(){}


        private Builder(QueryContext ctx){
            this.queryAggLevel = ctx.queryAggLevel;
            this.dataModel = ctx.dataModel;
            // Only the name is kept. build() resolves it again against the same dataModel, and a
            // null logical table falls back to the model's default table.
            this.logicalTableName = ctx.logicalTable != null ? ctx.logicalTable.getName() : null;
            this.sqlParser = ctx.sqlParser;
            this.dialect = ctx.dialect;
            // Fresh copies are made, so edits on the new builder leave this context unchanged.
            this.physicalSqlExecutorMap = new HashMap<>(ctx.physicalSqlExecutorMap);
            this.properties = new HashMap<>(ctx.properties);
            this.defaultTableFilterRules = new HashMap<>(ctx.physicalTableFilterRules);
            this.debug = ctx.debug;
        }


        public Builder queryAggLevel(QueryAggLevel queryAggLevel) {
            this.queryAggLevel = queryAggLevel;
            return this;
        }

        public Builder dataModel(DataModel dataModel) {
            this.dataModel = dataModel;
            return this;
        }

        public Builder dataModelXml(String dataModelXml) {
            this.dataModelXml = dataModelXml;
            return this;
        }

        public Builder logicalTableName(String logicalTableName) {
            this.logicalTableName = logicalTableName;
            return this;
        }

        public Builder sqlParser(SqlParser sqlParser) {
            this.sqlParser = sqlParser;
            return this;
        }

        public Builder dialect(SqlFormatter.Dialect dialect) {
            this.dialect = dialect;
            return this;
        }

        public Builder physicalSqlExecutor(String physicalTableName,PhysicalSqlExecutor physicalSqlExecutor) {
            physicalSqlExecutorMap.put(physicalTableName, physicalSqlExecutor);
            return this;
        }

        public Builder physicalSqlExecutor(PhysicalSqlExecutor physicalSqlExecutor) {
            physicalSqlExecutorMap.put(DEFAULT_PHYSICALSQLEXECUTOR_KEY, physicalSqlExecutor);
            return this;
        }


        /**
         * 添加物理表默认过滤规则
         */
        public Builder addPhysicalTableFilterRule(PhysicalTableFilterRule rule){
            // Rules are keyed by their own physical table name, so a second rule for the same
            // table replaces the first.
            this.defaultTableFilterRules.put(rule.getPhysicalTableName(),rule);
            return this;
        }


        public Builder debug(boolean debug) {
            this.debug = debug;
            return this;
        }

        /**
         * 引擎属性
         */
        public Builder properties(Map<String, Object> properties) {
            // Replaces the whole map and drops entries from earlier addProperty calls, so call it
            // before addProperty.
            this.properties = new HashMap<>(properties);
            return this;
        }
        /**
         * Adds to whichever map is current, including one set through properties() or copied by
         * toBuilder().
         */
        public Builder addProperty(String key, Object value) {
            properties.put(key, value);
            return this;
        }

        public QueryContext build() {
            return new QueryContext(this);
        }
    }

}
