// Stands in for the host platform: a master-data record found by BasedataMatcher (its id and entity name).
package kd.bos.ext.fi.func;

public class BaseDataBean {

    private final Object pkId;

    private final String entity;

    public BaseDataBean(Object pkId, String entity) {
        this.pkId = pkId;
        this.entity = entity;
    }

    public Object getPkId() {
        return pkId;
    }

    public String getEntity() {
        return entity;
    }
}
