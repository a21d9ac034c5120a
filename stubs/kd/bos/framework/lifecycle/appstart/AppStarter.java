// Stand-in for the host platform's AppStarter marker: started when the application starts.
package kd.bos.framework.lifecycle.appstart;

public interface AppStarter {
}
