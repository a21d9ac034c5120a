/*
 * Contract for an MRP step: its step log is created first, then the step executes. doFinally and
 * setStepDescByNodeName do nothing unless overridden, and getStepDesc defaults to the Chinese
 * locale description.
 */
package kd.mmc.mrp.framework.step;

import java.util.List;
import java.util.Locale;

import kd.mmc.mrp.framework.IMRPEnvProvider;

public interface IMRPStep {

    void createStepLog(int stepIdx, int percent);

    void execute();

    List<IMRPSubStep> getSubSteps();

    String getStepDesc(Locale lc);

    IMRPEnvProvider getMRPContext();

    default void doFinally() {
        return;
    }
    default void setStepDescByNodeName(String nodeName){
        return;
    }
    default String getStepDesc() {
        return getStepDesc(Locale.CHINESE);
    }
}
