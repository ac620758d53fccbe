/*
 * Swaps the pipeline's client bridge handler for a subclass that hooks the subscriber's
 * unsubscribe and, if receiving never started by then, reports the channel via
 * onClosedBeforeReceiveComplete. configurePipeline must run after the original bridge is
 * registered.
 */
package io.reactivex.netty.protocol.http.internal;

import io.netty.channel.Channel;
import io.netty.channel.ChannelPipeline;
import io.reactivex.netty.channel.ConnectionInputSubscriberEvent;
import io.reactivex.netty.protocol.http.client.internal.HttpClientToConnectionBridge;

import rx.subscriptions.Subscriptions;

public class UnsubscribeAwareHttpClientToConnectionBridge extends HttpClientToConnectionBridge {

    public static void configurePipeline(ChannelPipeline pipeline) {
        final UnsubscribeAwareHttpClientToConnectionBridge handler = new UnsubscribeAwareHttpClientToConnectionBridge();
        final String name = UnsubscribeAwareHttpClientToConnectionBridge.class.getName();
        // Netty's replace looks up this exact name and throws NoSuchElementException if no such
        // handler exists.
        pipeline.replace("HttpClientToConnectionBridge#0", name, handler);
    }

    @Override
    protected ConnectionInputSubscriber newConnectionInputSubscriber(ConnectionInputSubscriberEvent orig,
                                                                     final Channel channel) {
        // Built by the base class first, so the unsubscribe hook can inspect its state.
        final ConnectionInputSubscriber toReturn = super.newConnectionInputSubscriber(orig, channel);

        // On unsubscribe, treat the channel as closed if receiving never started.
        orig.getSubscriber().add(Subscriptions.create(() -> {
            // State is read when unsubscribe happens, not when the subscriber is created.
            if (!toReturn.getState().receiveStarted()) {
                onClosedBeforeReceiveComplete(channel);
            }
        }));

        return toReturn;
    }
}
