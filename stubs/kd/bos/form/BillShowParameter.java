// Stand-in for the host platform's parameters for showing a bill (a form bound to one record).
package kd.bos.form;

public class BillShowParameter extends FormShowParameter {

    private Object pkId;

    public Object getPkId() {
        return pkId;
    }

    public void setPkId(Object pkId) {
        this.pkId = pkId;
    }
}
