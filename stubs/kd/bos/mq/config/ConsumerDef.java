// Stand-in for the host platform's ConsumerDef: the consumer class of a queue.
package kd.bos.mq.config;

public class ConsumerDef {
    private String className;

    public String getClassName() { return className; }

    public void setClassName(String className) { this.className = className; }
}
