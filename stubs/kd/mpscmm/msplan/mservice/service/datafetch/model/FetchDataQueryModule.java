// Stand-in for the host platform's FetchDataQueryModule: only what this module calls.
package kd.mpscmm.msplan.mservice.service.datafetch.model;

public class FetchDataQueryModule {
}
