/*
 * Prints an optional prefix line, a fixed header and then every row of the given DataSet to
 * standard output, iterating the whole dataset.
 */
package kd.ai.chatbi.sqlengine.execute.dataset;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;

public class DataSetDebugs {

    public static void debugDataSet(String prefix, DataSet dataSet) {
        if(prefix != null) {
            System.out.println(prefix);
        }
        System.out.println("DataSet result:");
        for (Row row : dataSet) {
            System.out.println(row);
        }
    }
}
