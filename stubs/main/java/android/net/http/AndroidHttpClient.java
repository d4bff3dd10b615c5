/*
 * Replacement for the legacy android.net.http.AndroidHttpClient, which Android no longer ships and
 * no registry serves. It hands each request on to Apache httpclient 4.5: plain http only, and no
 * redirect following, since DownloadManager follows a 302 itself.
 */
package android.net.http;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.BasicHttpClientConnectionManager;

import java.io.IOException;

public final class AndroidHttpClient
{
    private final CloseableHttpClient client;

    private AndroidHttpClient(String userAgent)
    {
        client = HttpClients.custom()
                .setConnectionManager(new BasicHttpClientConnectionManager(
                        RegistryBuilder.<ConnectionSocketFactory>create()
                                .register("http", PlainConnectionSocketFactory.getSocketFactory())
                                .build()))
                .setUserAgent(userAgent)
                .disableRedirectHandling()
                .build();
    }

    public static AndroidHttpClient newInstance(String userAgent)
    {
        return new AndroidHttpClient(userAgent);
    }

    /**
     * The response's entity stays readable until the next request or close().
     */
    public HttpResponse execute(HttpUriRequest request) throws IOException
    {
        return client.execute(request);
    }

    public void close()
    {
        try
        {
            client.close();
        }
        catch (IOException e)
        {
            throw new RuntimeException(e);
        }
    }
}
