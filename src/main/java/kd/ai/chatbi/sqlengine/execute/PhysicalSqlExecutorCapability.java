/*
 * Describes which query features a physical executor can handle: SIMPLE supports neither GROUP BY
 * nor expressions, and FULL supports both.
 */
package kd.ai.chatbi.sqlengine.execute;

public enum PhysicalSqlExecutorCapability {
    SIMPLE(false, false),
    FULL(true, true);

    private final boolean supportGroupBy;
    private final boolean supportExpression;

    PhysicalSqlExecutorCapability(boolean supportGroupBy, boolean supportExpression) {
        this.supportGroupBy = supportGroupBy;
        this.supportExpression = supportExpression;
    }

    public boolean supportGroupBy() {
        return supportGroupBy;
    }

    public boolean supportExpression() {
        return supportExpression;
    }
}
