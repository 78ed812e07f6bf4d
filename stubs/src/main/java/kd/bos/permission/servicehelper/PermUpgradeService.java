// Stands in for the host platform: the base class of permission upgrade services.
package kd.bos.permission.servicehelper;

/**
 * Base of the services that move permission grants during an upgrade; the module's services extend
 * it and call the permission service helper themselves, so it carries nothing.
 */
public class PermUpgradeService {
}
