// Stands in for the host platform: the extension point a close-period check item's plug-in implements.
package kd.sdk.fi.fcm.extpoint.checkitem;

public interface IClosePeriodCheckPlugin {

    CheckResult execute(CheckContext checkContext) throws Throwable;
}
