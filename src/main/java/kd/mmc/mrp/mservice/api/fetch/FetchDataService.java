/*
 * Declares a service interface that has no methods.
 */
package kd.mmc.mrp.mservice.api.fetch;

public interface FetchDataService {
}
