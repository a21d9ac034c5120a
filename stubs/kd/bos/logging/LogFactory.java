// Stand-in for the host platform's LogFactory: hands on to log4j.
package kd.bos.logging;

import org.apache.log4j.Logger;

public class LogFactory {
    public static Log getLog(Class<?> cls) {
        Logger l = Logger.getLogger(cls);
        return new Log() {
            public void info(String msg) { l.info(msg); }

            public void warn(String msg) { l.warn(msg); }

            public void error(String msg) { l.error(msg); }

            public void error(String msg, Throwable t) { l.error(msg, t); }
        };
    }
}
