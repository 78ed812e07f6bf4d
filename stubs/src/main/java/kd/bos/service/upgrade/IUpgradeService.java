// Stands in for the host platform: the hooks its upgrade framework calls around an app's upgrade SQL.
package kd.bos.service.upgrade;

/**
 * The framework calls beforeExecuteSqlWithResult before it runs the app's upgrade SQL file and
 * afterExecuteSqlWithResult after it; a service overrides the hook it needs, the other one does
 * nothing and reports success.
 */
public interface IUpgradeService {

    default UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        return new UpgradeResult();
    }

    default UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        return new UpgradeResult();
    }
}
