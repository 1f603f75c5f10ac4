// Stand-in for the host platform's tab control: which tab (page id) is current.
package kd.bos.form.container;

public class Tab {

    private String currentTab;

    public Tab(String currentTab) {
        this.currentTab = currentTab;
    }

    public String getCurrentTab() {
        return currentTab;
    }

    public void setCurrentTab(String currentTab) {
        this.currentTab = currentTab;
    }
}
