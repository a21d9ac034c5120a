/*
 * Event type for saving one material's calculated data; adds no state or behaviour to MRPEvent.
 */
package kd.mmc.mrp.framework.mq.event;

public class MRPDataSaveEvent extends MRPEvent {
    private static final long serialVersionUID = 2675091413382716035L;
}
