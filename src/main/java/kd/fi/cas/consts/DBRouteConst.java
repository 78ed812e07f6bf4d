package kd.fi.cas.consts;

import kd.bos.db.DBRoute;

/**
 * The database routes of the module.
 */
public class DBRouteConst {

    /**
     * Route named cas; pass it to database calls that read or write this module's own tables.
     */
    public static final DBRoute cas = DBRoute.of("cas");
}
