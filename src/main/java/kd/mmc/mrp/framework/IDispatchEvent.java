package kd.mmc.mrp.framework;

public interface IDispatchEvent {
}
