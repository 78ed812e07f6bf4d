// Stands in for the host platform: a BOTP write-back rule, known by its id.
package kd.bos.entity.botp;

public class WriteBackRuleElement {

    private final String id;

    public WriteBackRuleElement(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
