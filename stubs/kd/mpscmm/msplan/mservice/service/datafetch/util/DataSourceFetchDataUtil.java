// Stand-in for the host platform's DataSourceFetchDataUtil: only what this module calls.
package kd.mpscmm.msplan.mservice.service.datafetch.util;

public class DataSourceFetchDataUtil {
}
