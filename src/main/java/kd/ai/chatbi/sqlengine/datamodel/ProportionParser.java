/*
 * Turns the raw proportion argument strings into a ProportionFunctionArguments, failing fast with
 * IllegalArgumentException on bad input.
 */
package kd.ai.chatbi.sqlengine.datamodel;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

public class ProportionParser {
    public static ProportionFunctionArguments parse(List<String> arguments) {
        if (arguments == null || arguments.size() < 2) {
            throw new IllegalArgumentException("Proportion function requires at least two arguments.");
        }

        String valueColumn = arguments.get(0);
        List<ProportionArgument> dimensionArguments = new ArrayList<>();

        for (int i = 1; i < arguments.size(); i++) {
            String argString = arguments.get(i);
            // 按照逗号分割成多个独立部分
            String[] individualDimensions = argString.split(",");

            for (String dim : individualDimensions) {
                Optional<ProportionArgument> parsedArg = ProportionArgument.parse(dim);
                if (parsedArg.isPresent()) {
                    dimensionArguments.add(parsedArg.get());
                } else {
                    throw new IllegalArgumentException("Invalid proportion argument format: " + dim);
                }
            }
        }
        return new ProportionFunctionArguments(valueColumn, dimensionArguments);
    }
}
