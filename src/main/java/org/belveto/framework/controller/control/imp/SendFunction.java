/*
 * Adapts an ICommand to IFunction, forwarding a notification only when its name equals the name
 * bound at construction.
 */
package org.belveto.framework.controller.control.imp;

import org.belveto.framework.controller.control.interf.IFunction;
import org.belveto.framework.model.controlMode.interf.ICommand;
import org.belveto.framework.model.controlMode.interf.INotification;

public class SendFunction implements IFunction {

    private String mCmdName;
    private ICommand mCmd;

    public SendFunction(String mName, ICommand mCmd) {
        super();
        mCmdName = mName;
        this.mCmd = mCmd;
    }

    @Override
    public void excute(INotification target) {
        // Null commands, notifications and names are dropped, as are mismatched names, so one
        // notification can be offered safely to every entry.
        if (mCmd == null || target == null) {
            return;
        }
        if (target.getName() == null) {
            return;
        }
        if (target.getName().equals(mCmdName)) {
            mCmd.excute(target);
        }
    }

}
