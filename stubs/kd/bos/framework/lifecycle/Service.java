// Stand-in for the host platform's lifecycle Service.
package kd.bos.framework.lifecycle;

public interface Service {
    String getName();

    void start();

    void stop();

    boolean isStarted();
}
