package io.reactivex.netty.protocol.http.internal;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.assertEquals;

import io.netty.buffer.ByteBuf;
import io.reactivex.netty.client.Host;
import io.reactivex.netty.client.pool.SingleHostPoolingProviderFactory;
import io.reactivex.netty.protocol.http.client.HttpClient;
import io.reactivex.netty.protocol.http.server.HttpServer;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import org.junit.Test;
import rx.Observable;

public class UnsubscribeAwareHttpClientToConnectionBridgeTest {

    @Test
    public void cancelledResponseIsNotReadByNextRequest() throws Exception {
        HttpServer<ByteBuf, ByteBuf> server = HttpServer.newServer(new InetSocketAddress("127.0.0.1", 0))
                .start((req, resp) -> resp.writeString(Observable.just(req.getDecodedPath())
                        .delay(req.getDecodedPath().equals("/slow") ? 1000 : 0, MILLISECONDS)));
        HttpClient<ByteBuf, ByteBuf> client = HttpClient.newClient(SingleHostPoolingProviderFactory.createUnbounded(),
                Observable.just(new Host(server.getServerAddress())))
                .pipelineConfigurator(UnsubscribeAwareHttpClientToConnectionBridge::configurePipeline);
        try {
            assertEquals("cancelled", get(client, "/slow").timeout(300, MILLISECONDS, Observable.just("cancelled"))
                    .toBlocking().single());
            Thread.sleep(100); // lets the cancelled connection go back to the pool
            assertEquals("/next", get(client, "/next").toBlocking().single());
        } finally {
            server.shutdown();
        }
    }

    private static Observable<String> get(HttpClient<ByteBuf, ByteBuf> client, String path) {
        return client.createGet(path).flatMap(resp -> resp.getContent()
                .reduce("", (text, buf) -> text + buf.toString(StandardCharsets.UTF_8)));
    }
}
