// Stand-in for the host platform's QueueDef: a queue's app, name and consumers.
package kd.bos.mq.config;

import java.util.ArrayList;
import java.util.List;

/**
 * A plain holder; consumers starts as an empty, mutable list.
 */
public class QueueDef {
    private String appid;
    private String name;
    private List<ConsumerDef> consumers = new ArrayList<>();

    public String getAppid() { return appid; }

    public void setAppid(String appid) { this.appid = appid; }

    public String getName() { return name; }

    public void setName(String name) { this.name = name; }

    public List<ConsumerDef> getConsumers() { return consumers; }

    public void setConsumers(List<ConsumerDef> consumers) { this.consumers = consumers; }
}
