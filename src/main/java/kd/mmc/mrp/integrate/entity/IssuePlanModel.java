/*
 * Plan model subclass with no behavior of its own; it passes the environment to PlanModel.
 */
package kd.mmc.mrp.integrate.entity;

import kd.mmc.mrp.framework.CalEnv;

/**
 * 下达计划方案(pom_planprogram)的方案模型, 方案按运行日志的方案实体加载
 */
public class IssuePlanModel extends PlanModel {

    public IssuePlanModel(CalEnv env) {
        super(env);
    }
}
