// Stand-in for the host platform's database route (which database a statement goes to); the
// stand-in DB has only one database, so the route is only a name.
package kd.bos.db;

public class DBRoute {

    private final String routeKey;

    private DBRoute(String routeKey) {
        this.routeKey = routeKey;
    }

    public static DBRoute of(String routeKey) {
        return new DBRoute(routeKey);
    }

    @Override
    public String toString() {
        return "DBRoute[" + routeKey + "]";
    }
}
