// Stand-in for the host platform's ChannelFactory: no broker runs here, so the channel is a
// proxy whose close() does nothing and whose other calls are refused.
package kd.bos.mq.rabbit;

import java.lang.reflect.Proxy;

import com.rabbitmq.client.Channel;

public class ChannelFactory {
    public static Channel getChannel(String region) {
        return (Channel) Proxy.newProxyInstance(Channel.class.getClassLoader(), new Class<?>[] { Channel.class }, (p, m, a) -> {
            if (m.getName().equals("close")) {
                return null;
            }
            throw new UnsupportedOperationException("no broker: " + m.getName());
        });
    }
}
