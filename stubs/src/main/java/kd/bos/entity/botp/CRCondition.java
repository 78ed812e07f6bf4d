// Stands in for the host platform: a stored filter condition (JSON bean) that builds its formula text.
package kd.bos.entity.botp;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;

/**
 * JSON shape: {"conditions":[{"leftBracket":"(","field":"oppunit","compare":"like","value":"ACME",
 * "rightBracket":")","logic":"and"}, ...]}. compare is one of = != &gt; &gt;= &lt; &lt;= like notlike
 * startswith endswith isnull isnotnull in (in takes comma-separated values); logic ("and"/"or")
 * joins a row to the next. The formula uses the operators and functions of the module's formula
 * handler.
 */
public class CRCondition {

    private List<ConditionRow> conditions = new ArrayList<>();

    public List<ConditionRow> getConditions() {
        return conditions;
    }

    public void setConditions(List<ConditionRow> conditions) {
        this.conditions = conditions;
    }

    /**
     * The whole condition as formula text over the entity's fields; "" when there is no condition.
     */
    public String buildFullFormula(MainEntityType entityType) {
        StringBuilder formula = new StringBuilder();
        if (conditions == null) {
            return "";
        }
        String logic = null;
        for (ConditionRow row : conditions) {
            if (row == null || row.getField() == null || row.getField().trim().isEmpty()) {
                continue;
            }
            if (logic != null) {
                formula.append(' ').append(logic).append(' ');
            }
            formula.append(nvl(row.getLeftBracket())).append(rowFormula(row)).append(nvl(row.getRightBracket()));
            logic = "or".equalsIgnoreCase(nvl(row.getLogic()).trim()) ? "or" : "and";
        }
        return formula.toString();
    }

    private static String rowFormula(ConditionRow row) {
        String field = row.getField().trim();
        String compare = row.getCompare() == null ? "=" : row.getCompare().trim().toLowerCase();
        String value = quote(row.getValue());
        switch (compare) {
            case "=":
            case "!=":
            case ">":
            case ">=":
            case "<":
            case "<=":
                return field + " " + compare + " " + value;
            case "like":
                return "contains(" + field + ", " + value + ")";
            case "notlike":
                return "not contains(" + field + ", " + value + ")";
            case "startswith":
                return "startswith(" + field + ", " + value + ")";
            case "endswith":
                return "endswith(" + field + ", " + value + ")";
            case "isnull":
                return "isnull(" + field + ")";
            case "isnotnull":
                return "not isnull(" + field + ")";
            case "in":
                StringBuilder in = new StringBuilder("in(").append(field);
                for (String item : nvl(row.getValue()).split(",")) {
                    in.append(", ").append(quote(item.trim()));
                }
                return in.append(')').toString();
            default:
                throw new KDBizException("unknown compare type: " + compare);
        }
    }

    private static String quote(String value) {
        return "'" + nvl(value).replace("'", "''") + "'";
    }

    private static String nvl(String value) {
        return value == null ? "" : value;
    }

    public static class ConditionRow {

        private String leftBracket;
        private String field;
        private String compare;
        private String value;
        private String rightBracket;
        private String logic;

        public String getLeftBracket() {
            return leftBracket;
        }

        public void setLeftBracket(String leftBracket) {
            this.leftBracket = leftBracket;
        }

        public String getField() {
            return field;
        }

        public void setField(String field) {
            this.field = field;
        }

        public String getCompare() {
            return compare;
        }

        public void setCompare(String compare) {
            this.compare = compare;
        }

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }

        public String getRightBracket() {
            return rightBracket;
        }

        public void setRightBracket(String rightBracket) {
            this.rightBracket = rightBracket;
        }

        public String getLogic() {
            return logic;
        }

        public void setLogic(String logic) {
            this.logic = logic;
        }
    }
}
