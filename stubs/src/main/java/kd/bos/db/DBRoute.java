// Stands in for the host platform: the name of a database route. Every route reaches the one in-memory database.
package kd.bos.db;

public class DBRoute {

    private DBRoute() {
    }

    public static DBRoute of(String routeKey) {
        return new DBRoute();
    }
}
