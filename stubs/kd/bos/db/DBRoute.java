// Stand-in for the host platform's database route (which database a statement goes to); the
// stand-in DB has only one database, so a route carries nothing.
package kd.bos.db;

public class DBRoute {

    private DBRoute() {
    }

    public static DBRoute of(String routeKey) {
        return new DBRoute();
    }
}
