// Stands in for the host platform: one registered close-period check item (entity fcm_checkitem).
package kd.bos.ext.fi.fcm.mservice;

public class CheckItemDetail {

    private final Long id;
    private final String number;
    private final String name;

    public CheckItemDetail(Long id, String number, String name) {
        this.id = id;
        this.number = number;
        this.name = name;
    }

    public Long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }
}
