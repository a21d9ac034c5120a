package kd.mmc.mrp.framework.mq;

public interface IMRPEventManager {
}
