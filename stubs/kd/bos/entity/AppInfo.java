// Stand-in for the host platform's application metadata: an app number and its home page id.
package kd.bos.entity;

public class AppInfo {

    private String number;
    private String homeId;

    public AppInfo(String number, String homeId) {
        this.number = number;
        this.homeId = homeId;
    }

    public String getNumber() {
        return number;
    }

    public String getHomeId() {
        return homeId;
    }
}
