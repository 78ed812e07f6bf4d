// Stands in for the host platform: the permission service's upgrade of permission-item grants.
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Permission data lives in the entity store: {@code perm_formpermitem} (form, permitem) lists the
 * items a form offers; {@code perm_rolepermitem} (role, form, permitem) and
 * {@code perm_userpermitem} (user, org, form, permitem) hold what roles and users are granted.
 */
public class PermissionServiceHelper {

    public static final String FORM_PERM_ITEM = "perm_formpermitem";
    public static final String ROLE_PERM_ITEM = "perm_rolepermitem";
    public static final String USER_PERM_ITEM = "perm_userpermitem";

    /**
     * Each non-empty row is {oldForm, oldItem, newForm, newItem, Long[] security entry ids}: every
     * role and user holding oldItem on oldForm is granted newItem on newForm (a holder that has it
     * already is left alone). The new item must be one the new form offers. What was done is
     * appended to processInfo.
     */
    public static void appendPermItemAuthUpgrade(List<Object[]> rows, StringBuilder processInfo) {
        for (Object[] row : rows) {
            if (row == null || row.length == 0) {
                continue;
            }
            String oldForm = (String) row[0];
            String oldItem = (String) row[1];
            String newForm = (String) row[2];
            String newItem = (String) row[3];
            Long[] entryIds = row.length > 4 ? (Long[]) row[4] : new Long[0];
            if (QueryServiceHelper.query(FORM_PERM_ITEM, "id", itemFilter(newForm, newItem)).isEmpty()) {
                throw new KDBizException("permission item " + newItem + " is not offered by form " + newForm);
            }
            int roles = grant(ROLE_PERM_ITEM, new String[]{"role"}, oldForm, oldItem, newForm, newItem);
            int users = grant(USER_PERM_ITEM, new String[]{"user", "org"}, oldForm, oldItem, newForm, newItem);
            processInfo.append(oldForm).append(':').append(oldItem).append(" -> ").append(newForm).append(':')
                    .append(newItem).append(" (security entries ").append(Arrays.toString(entryIds)).append("): ")
                    .append(roles).append(" role(s), ").append(users).append(" user(s) granted; ");
        }
    }

    private static int grant(String entity, String[] holderFields, String oldForm, String oldItem, String newForm, String newItem) {
        String fields = String.join(",", holderFields);
        Set<String> granted = new HashSet<>();
        for (DynamicObject has : QueryServiceHelper.query(entity, fields, itemFilter(newForm, newItem))) {
            granted.add(holderKey(has, holderFields));
        }
        DynamicObjectCollection holders = QueryServiceHelper.query(entity, fields, itemFilter(oldForm, oldItem));
        List<DynamicObject> grants = new ArrayList<>();
        for (DynamicObject holder : holders) {
            if (!granted.add(holderKey(holder, holderFields))) {
                continue;
            }
            DynamicObject grant = BusinessDataServiceHelper.newDynamicObject(entity);
            for (String field : holderFields) {
                grant.set(field, holder.getLong(field));
            }
            grant.set("form", newForm);
            grant.set("permitem", newItem);
            grants.add(grant);
        }
        if (!grants.isEmpty()) {
            SaveServiceHelper.save(grants.toArray(new DynamicObject[0]));
        }
        return grants.size();
    }

    private static QFilter[] itemFilter(String form, String item) {
        return new QFilter[]{new QFilter("form", "=", form), new QFilter("permitem", "=", item)};
    }

    private static String holderKey(DynamicObject row, String[] holderFields) {
        StringBuilder key = new StringBuilder();
        for (String field : holderFields) {
            key.append(row.getLong(field)).append('/');
        }
        return key.toString();
    }
}
