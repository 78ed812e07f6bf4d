package kd.fi.cas.compare;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.fi.cas.compare.data.CompareData;
import kd.fi.cas.compare.result.CompareResult;
import kd.fi.cas.compare.strategy.AbstractMultiRuleCompareStrategy;

/**
 * Holds the source and target rows of one comparison and runs a strategy over them. Rows are
 * keyed by their "id" value; rows sharing an id (one per entry row) make one record.
 */
public class CompareEngine {

    private final List<CompareData> srcDataList;

    private final List<CompareData> tarDataList;

    public CompareEngine(List<Map<String, Object>> srcList, List<Map<String, Object>> tarList) {
        this.srcDataList = toDataList(srcList);
        this.tarDataList = toDataList(tarList);
    }

    /**
     * The strategy removes consumed records from the engine's own lists. A second call sees only
     * what the first left.
     */
    public List<CompareResult> compare(AbstractMultiRuleCompareStrategy strategy) {
        return strategy.compare(srcDataList, tarDataList);
    }

    private static List<CompareData> toDataList(List<Map<String, Object>> rows) {
        // Rows sharing an id are joined even when not adjacent. Records keep the order of each
        // id's first row.
        Map<Object, CompareData> dataMap = new LinkedHashMap<>();
        if (rows != null) {
            for (Map<String, Object> row : rows) {
                // Rows with no "id" all fall into one record whose id is null.
                Object id = row.get("id");
                CompareData data = dataMap.get(id);
                if (data == null) {
                    dataMap.put(id, new CompareData(id, row));
                } else {
                    data.addRow(row);
                }
            }
        }
        // This is a mutable list, because strategies remove consumed records from it.
        return new ArrayList<>(dataMap.values());
    }
}
