/*
 * Lists derived functions, each carrying a lowercase function name through which callers look it
 * up.
 */
package kd.ai.chatbi.sqlengine.datamodel;

import java.util.Optional;
import java.util.stream.Stream;

public enum DerivedFunction {
    YOY("yoy"),
    M_YOY("m_yoy"),
    Q_YOY("q_yoy"),
    MOM("mom"),
    QOQ("qoq"),
    PROPORTION("proportion");

    private final String functionName;

    DerivedFunction(String functionName) {
        this.functionName = functionName;
    }

    public String getFunctionName() {
        return functionName;
    }

    /**
     * Case-insensitive match on the function name, so yoy and YOY both give YOY; unknown or null
     * names give an empty Optional.
     */
    public static Optional<DerivedFunction> fromName(String functionName) {
        return Stream.of(values())
            .filter(f -> f.functionName.equalsIgnoreCase(functionName))
            .findFirst();
    }
}
