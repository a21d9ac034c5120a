package kd.mmc.mrp.framework.step;

public interface IMRPCallableConfigurator {
}
