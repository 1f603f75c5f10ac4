// Stand-in for the host platform's entity type metadata of a form: the app it belongs to.
package kd.bos.entity;

public class MainEntityType {

    private final String appId;
    private final String bizAppNumber;

    public MainEntityType(String appId, String bizAppNumber) {
        this.appId = appId;
        this.bizAppNumber = bizAppNumber;
    }

    public String getAppId() {
        return appId;
    }

    public String getBizAppNumber() {
        return bizAppNumber;
    }
}
