package kd.mmc.mrp.framework.mq.event;

public class MRPDataFetchEvent4BOM {
}
