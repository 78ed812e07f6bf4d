package kd.fi.cas.helper;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cas.util.EmptyUtil;

/**
 * 付款代发单（cas_agentpaybill）工具。
 * An encrypted bill ({@code isencryption}) keeps each row's amounts encoded in
 * {@code e_encryptamount}/{@code e_encryptlocalamt}: Base64 (UTF-8) of the plain decimal text.
 */
public class AgentPayBillHelper {

    private static final String ENTITY = "cas_agentpaybill";

    /**
     * The whole bill with its rows, or null when there is none with this id.
     */
    public static DynamicObject getById(long id) {
        // Loads the full entity with its rows; an unknown id gives an empty array and so null.
        DynamicObject[] bills = BusinessDataServiceHelper.load(new Object[]{id}, EntityMetadataCache.getDataEntityType(ENTITY));
        return bills.length == 0 ? null : bills[0];
    }

    public static DynamicObject[] load(String selectFields, QFilter[] filters) {
        return BusinessDataServiceHelper.load(ENTITY, selectFields, filters);
    }

    /**
     * 加密单据：把分录的加密金额解码到明文金额字段（e_amount、e_localamt），在原对象上修改。
     * A bill that is not encrypted, and a row without an encoded value, stay as they are.
     */
    public static void decodeAmount(DynamicObject agentPayBill) {
        // Changes the passed object in place; nothing is saved here.
        if (agentPayBill == null || !agentPayBill.getBoolean("isencryption")) {
            return;
        }
        for (DynamicObject row : agentPayBill.getDynamicObjectCollection("entry")) {
            // Each field is decoded on its own, so a row may have only one of its two amounts
            // decoded.
            decodeField(row, "e_encryptamount", "e_amount");
            decodeField(row, "e_encryptlocalamt", "e_localamt");
        }
    }

    private static void decodeField(DynamicObject row, String encodedField, String plainField) {
        String encoded = row.getString(encodedField);
        if (EmptyUtil.isEmpty(encoded)) {
            return;
        }
        // Trimmed first, because the Base64 decoder rejects surrounding whitespace. The decoded
        // text must be a plain decimal such as 123.45; bad Base64 or non-numeric text throws an
        // IllegalArgumentException.
        String plain = new String(Base64.getDecoder().decode(encoded.trim()), StandardCharsets.UTF_8);
        row.set(plainField, new BigDecimal(plain));
    }
}
