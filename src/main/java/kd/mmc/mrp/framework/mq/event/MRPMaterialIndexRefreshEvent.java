/*
 * Marker event type that adds no state or behaviour to MRPEvent.
 */
package kd.mmc.mrp.framework.mq.event;

public class MRPMaterialIndexRefreshEvent extends MRPEvent {
    private static final long serialVersionUID = -8053406255049536186L;
}
