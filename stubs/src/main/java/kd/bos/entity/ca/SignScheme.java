// Stands in for the host platform: a dual-signature scheme of one bill entity for one org.
package kd.bos.entity.ca;

public class SignScheme {

    private final String verifyOperate;

    public SignScheme(String verifyOperate) {
        this.verifyOperate = verifyOperate;
    }

    /** The operations that need the signature, as one comma-separated list of operation codes. */
    public String getVerifyOperate() {
        return verifyOperate;
    }
}
