// Stand-in for a form view of the host platform: one plain in-memory page that the example and the
// tests build (page id, parent and main views, controls, page cache, show parameter, model), and
// that records the forms it is asked to show.
package kd.bos.form;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.cache.PageCache;

/**
 * Building a view registers it in SessionManager under its page id, so getViewNoPlugin finds it.
 * Its page cache is the PageCache of its page id. Parent view, main view and model are null until
 * set; a model can be a lambda: {@code view.setModel(() -> new MainEntityType("appId", "appNo"))}.
 */
public class StandInFormView implements IFormView {

    private final String pageId;
    private IFormView parentView;
    private IFormView mainView;
    private IDataModel model;
    private final Map<String, Object> controls = new ConcurrentHashMap<>();
    private final FormShowParameter formShowParameter = new FormShowParameter();
    private final List<FormShowParameter> shownForms = new ArrayList<>();

    public StandInFormView(String pageId) {
        this.pageId = pageId;
        SessionManager.getCurrent().addView(this);
    }

    @Override
    public String getPageId() {
        return pageId;
    }

    @Override
    public IFormView getParentView() {
        return parentView;
    }

    public void setParentView(IFormView parentView) {
        this.parentView = parentView;
    }

    @Override
    public IFormView getMainView() {
        return mainView;
    }

    public void setMainView(IFormView mainView) {
        this.mainView = mainView;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    public void setModel(IDataModel model) {
        this.model = model;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getControl(String key) {
        return (T) controls.get(key);
    }

    /**
     * Adds (or replaces) the control of that key, for example {@code addControl("tabap", new Tab("page1"))}.
     */
    public void addControl(String key, Object control) {
        controls.put(key, control);
    }

    @Override
    public PageCache getPageCache() {
        return new PageCache(pageId);
    }

    /**
     * This view's own show parameter; set its custom params to play how the page was opened.
     */
    @Override
    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    @Override
    public IFormView getViewNoPlugin(String pageId) {
        return SessionManager.getCurrent().getViewNoPlugin(pageId);
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        synchronized (shownForms) {
            shownForms.add(parameter);
        }
    }

    /**
     * A copy of the parameters of every showForm call so far, oldest first.
     */
    public List<FormShowParameter> getShownForms() {
        synchronized (shownForms) {
            return new ArrayList<>(shownForms);
        }
    }
}
