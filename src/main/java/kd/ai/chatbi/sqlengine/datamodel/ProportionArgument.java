/*
 * Parses one proportion dimension argument of the form column or column[member] into a column name
 * plus an optional member. A string that does not match yields an empty Optional rather than an
 * exception.
 */
package kd.ai.chatbi.sqlengine.datamodel;

import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ProportionArgument {
    private final String columnName;
    private final Optional<String> member;

    // 正则表达式，用于匹配列名和可选的成员名称
    private static final Pattern ARGUMENT_PATTERN =
            Pattern.compile("^(\\w+)(?:\\[(.+)\\])?$");

    public static Optional<ProportionArgument> parse(String argument) {
        // Example: " region[ East ] " is trimmed and matched, giving column "region" and member
        // "East" after the trim below. "region" gives an empty member, and "a b" does not match.
        Matcher matcher = ARGUMENT_PATTERN.matcher(argument.trim());
        if (!matcher.matches()) {
            return Optional.empty();
        }

        String columnName = matcher.group(1);
        String membersString = matcher.group(2);

        Optional<String> member = Optional.ofNullable(membersString)
                .map(String::trim);

        return Optional.of(new ProportionArgument(columnName, member));
    }

    private ProportionArgument(String columnName, Optional<String> member) {
        this.columnName = columnName;
        this.member = member;
    }

    public String getColumnName() {
        return columnName;
    }

    public Optional<String> getMember() {
        return member;
    }

    public boolean isDateDimension(LogicalTable logicalTable){
        // Looks up the column by name in the given table and returns its default-date flag.
        return logicalTable.getColumn(columnName).isDefaultDate();
    }
    @Override
    public String toString() {
        return "ProportionArgument{" +
                "columnName='" + columnName + '\'' +
                ", member=" + member.orElse("null") +
                '}';
    }
}
