/*
 * Compares a query's aggregation level with a physical table's stored granularity by mapping both
 * onto one numeric scale, where DAY is 2, MONTH 4, QUARTER 6 and YEAR 10.
 */
package kd.ai.chatbi.sqlengine.sql.planning;

import kd.ai.chatbi.sqlengine.api.QueryAggLevel;
import kd.ai.chatbi.sqlengine.datamodel.Granularity;
import kd.ai.chatbi.sqlengine.datamodel.PhysicalTable;

public class QueryAggUtil {

    /**
     * Returns 1 when the query is coarser than the table, 0 when they are equal, and -1 when it is
     * finer. For example, a MONTH query (4) on a DAY table (2) gives 1, and any query on a RAW
     * table (0) gives 1.
     */
    public static int compareAggLevel(QueryAggLevel queryAggLevel, PhysicalTable physicalTable) {
        Granularity granularity = physicalTable.getFeatures().getGranularity();
        return compareAggLevel(queryAggLevel, granularity);
    }

    private static int compareAggLevel(QueryAggLevel queryAggLevel, Granularity granularity) {
        int queryLevel = getQueryAggLevelWeight(queryAggLevel);
        int granularityLevel = getGranularityWeight(granularity);
        if (queryLevel > granularityLevel) {
            return 1;
        } else if (queryLevel == granularityLevel) {
            return 0;
        } else {
            return -1;
        }
    }

    /**
     * HALF_YEAR sits at 8 and has no matching granularity, so it never compares as equal. Unlisted
     * constants throw, and a null level throws NullPointerException from the switch.
     */
    private static int getQueryAggLevelWeight(QueryAggLevel level) {
        switch (level) {
            case DAY:
                return 2;
            case MONTH:
                return 4;
            case QUARTER:
                return 6;
            case HALF_YEAR:
                return 8;
            case YEAR:
                return 10;
            default:
                throw new IllegalArgumentException("Unsupported QueryAggLevel: " + level);
        }
    }

    private static int getGranularityWeight(Granularity granularity) {
        switch (granularity) {
            case RAW:
                return 0;
            case DAY:
                return 2;
            case MONTH:
                return 4;
            case QUARTER:
                return 6;
            case YEAR:
                return 10;
            default:
                throw new IllegalArgumentException("Unsupported Granularity: " + granularity);
        }
    }
}
