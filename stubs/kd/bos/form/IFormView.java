// Stand-in for the host platform's form view interface (a page shown in the browser).
package kd.bos.form;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.mvc.cache.PageCache;

public interface IFormView {

    String getPageId();

    IFormView getParentView();

    IFormView getMainView();

    IDataModel getModel();

    /**
     * The control of that key (for example a Tab), or null.
     */
    <T> T getControl(String key);

    PageCache getPageCache();

    FormShowParameter getFormShowParameter();

    /**
     * Another page's view by its page id, or null.
     */
    IFormView getViewNoPlugin(String pageId);

    void showForm(FormShowParameter parameter);
}
