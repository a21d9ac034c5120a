/*
 * Runs one MRP calculation against the given environment.
 */
package kd.mmc.mrp.framework.runner;

import kd.mmc.mrp.framework.IMRPEnvProvider;

/**
 * MRP运算的执行者
 */
public interface IMRPRunner {

    void run(IMRPEnvProvider ctx);
}
