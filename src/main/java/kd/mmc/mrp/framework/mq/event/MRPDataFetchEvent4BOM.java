/*
 * Event type for fetching BOM data; adds no state or behaviour to MRPEvent.
 */
package kd.mmc.mrp.framework.mq.event;

public class MRPDataFetchEvent4BOM extends MRPEvent {
    private static final long serialVersionUID = -4418735528164961310L;
}
