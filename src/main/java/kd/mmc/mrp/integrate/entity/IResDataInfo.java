/*
 * Holds the IDs of the requirement, supply, BOM and requirement-to-supply mapping resources.
 */
package kd.mmc.mrp.integrate.entity;

/**
 * 计划方案引用的资源: 需求模型、供给模型、BOM资源和需求到供给的转换
 */
public interface IResDataInfo {

    long getRequireResId();

    long getSupplyResId();

    long getBomResId();

    long getR2STransId();
}
