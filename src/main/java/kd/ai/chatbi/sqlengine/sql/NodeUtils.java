/*
 * Static helper that turns an optional ORDER BY clause into its list of sort items.
 */
package kd.ai.chatbi.sqlengine.sql;

import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.Optional;

import kd.ai.chatbi.sqlengine.sql.tree.OrderBy;
import kd.ai.chatbi.sqlengine.sql.tree.SortItem;

public class NodeUtils
{
    private NodeUtils()
    {
    }

    public static List<SortItem> getSortItemsFromOrderBy(Optional<OrderBy> orderBy)
    {
        // An absent clause yields an empty immutable list rather than null.
        return orderBy.map(OrderBy::getSortItems).orElseGet(ImmutableList::of);
    }
}
