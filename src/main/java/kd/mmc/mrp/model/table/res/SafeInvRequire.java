/*
 * Package-private serializable pair of a row array and an integer day distance, read and written
 * directly through its fields.
 */
package kd.mmc.mrp.model.table.res;

import java.io.Serializable;

/**
 * 供应组织下保留的安全库存需求行, 及其需求日期与计划日期相差的天数(有效期覆盖计划日期时为0)
 */
class SafeInvRequire implements Serializable {

    private static final long serialVersionUID = 1L;

    Object[] rowData;

    int distance;
}
