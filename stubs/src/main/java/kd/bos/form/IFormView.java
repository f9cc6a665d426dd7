/*
 * Stand-in for the host platform's IFormView: the view of a form, its controls and its tips.
 */
package kd.bos.form;

import kd.bos.entity.datamodel.IDataModel;

public interface IFormView {

    IDataModel getModel();

    <T> T getControl(String key);

    void showTipNotification(String message);
}
