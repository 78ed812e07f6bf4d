/*
 * Maps a check item number to its singleton check; only the two listed numbers are known, and any
 * other number gives null, which the plugins skip.
 */
package kd.fi.cas.business.closeperiod.abstracts;

import kd.fi.cas.business.closeperiod.FinishInitPreCheck;
import kd.fi.cas.business.closeperiod.WithGLPreCheck;

public class ClosePeriodCheckItemFactory {

    public static AbstractPreClosePeriodCheck getCheckItem(String itemNumber) {
        switch (itemNumber) {
            case "4.1-CheckWithFinishInitChecker":
                return FinishInitPreCheck.getInstance();
            case "4.2-CheckWithGLChecker":
                return WithGLPreCheck.getInstance();
            default:
                return null;
        }
    }
}
