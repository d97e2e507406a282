/*
 * Delivers events to one subscriber's callback URL as JSON POST requests over an asynchronous HTTP
 * client. The constructor sets timeouts and optional basic credentials, then starts the client and
 * a timer that sends a PING event every pingTimeout milliseconds. sendMessage queues each POST,
 * and sendNextRequest dispatches from that queue while fewer than five requests are in flight.
 * Each response callback frees a slot and pulls the next request, so the queue drains through the
 * callbacks. Failed requests go back on the queue and are retried after a one-second pause, and
 * stop cancels the timer and closes the client.
 */
package com.pelrafen.ApiBg;

import com.pelrafen.ApiBg.model.ApiBgSubscriptionData;
import com.pelrafen.ApiBg.model.ApiBgSubscriptionEvent;

import java.io.IOException;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.concurrent.FutureCallback;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.nio.client.CloseableHttpAsyncClient;
import org.apache.http.impl.nio.client.HttpAsyncClientBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 * 
 * Подписка аналитика событий: отправка событий на callback URL
 */
public class ApiBgSubscription {

    protected static Logger log = LoggerFactory.getLogger(ApiBgSubscription.class);
    private final String user;
    private final String password;
    
    public ApiBgSubscription(ApiBgSubscriptionData sData, long pingTimeout, String user, String password) {
        this.user = user;
        this.password = password;
        data = sData;
        this.pingTimeout = pingTimeout;

        // Connect and socket timeouts
        RequestConfig requestConfig = RequestConfig.custom()
                .setConnectTimeout(10 * 1000)
                .setSocketTimeout(10 * 1000)
                .build();

        // With a user set, the same credentials are offered for any host, port and realm; a null
        // user builds a client without credentials.
        if (user != null) {
            CredentialsProvider provider = new BasicCredentialsProvider();
            UsernamePasswordCredentials credentials
                    = new UsernamePasswordCredentials(user, password);
            provider.setCredentials(AuthScope.ANY, credentials);
            httpclient = HttpAsyncClientBuilder.create()
                    .setDefaultCredentialsProvider(provider)
                    .setDefaultRequestConfig(requestConfig)
                    .build();
        } else {
            httpclient = HttpAsyncClientBuilder.create()
                    .setDefaultRequestConfig(requestConfig)
                    .build();
        }
        // The field initializers declared below run before this body, so the queue, the guard and
        // the timer already exist when Start schedules pings.
        Start();
    }

    public String getId() {
        return data.getId();
    }
    private final CloseableHttpAsyncClient httpclient;
    private final Queue<HttpPost> queue = new LinkedList<HttpPost>();
    private final Object queueGuard = new Object();
    private final int REQUEST_INFLIGHT_MAX = 5;
    private final AtomicInteger requestsInFlight = new AtomicInteger(0);
    private ApiBgSubscriptionData data;
    private Timer timer = new Timer();
    private final Object lock = new Object();
    private long pingTimeout = 1000;

/*
 * запускаем поток
 */
    public void Start() {
        httpclient.start();
        // The first ping fires after one full pingTimeout and then repeats at that period on the
        // timer's single thread, which also runs the retry tasks.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                synchronized (lock) {
                    sendPing();
                }
            }
        }, pingTimeout, pingTimeout);
    }

    /**
     * Pings go straight to sendMessage and so never pass through CheckFilter; camera code -1 and
     * incident PING mark them.
     */
    private void sendPing() {
        ApiBgSubscriptionEvent pingEvent = new ApiBgSubscriptionEvent();
        pingEvent.setCameraCode(-1);
        pingEvent.addParam("incedent", "PING");
        pingEvent.setTime();
        pingEvent.setUniqueUUId(UUID.randomUUID().toString());
        sendMessage(pingEvent);
    }

/*
 * Проверить что сообщение по камере есть в фильтре (если пустой - то все) 
 */
	public boolean CheckFilter(ApiBgSubscriptionEvent sendingEvent) {
		// A null or empty filter id lets every camera through. Otherwise the camera code is
		// compared as decimal text, so filter "12" passes camera code 12 only.
		String filterId = data.getData().getFilter().getId();
		return (filterId == null) || (filterId.isEmpty()) || filterId.equals(Integer.toString(sendingEvent.getCameraCode()));
	}

    /**
     * Every event becomes its own POST to the callback URL. Here it is only queued, and it may be
     * sent later from a response callback.
     */
    public void sendMessage(ApiBgSubscriptionEvent sendingEvent) {
        HttpPost httppost = new HttpPost(data.getData().getCallback());
        HttpEntity params = new StringEntity(sendingEvent.serialize(), ContentType.APPLICATION_JSON);

        httppost.setEntity(params);

        synchronized (queueGuard) {
            queue.add(httppost);
        }

        sendNextRequest();
    }

    private void sendNextRequest() {

        final HttpPost request;
        synchronized (queueGuard) {
            // The cap check, the increment and the poll share one lock, so two threads can't both
            // take the last free slot; execute runs outside the lock.
            if (requestsInFlight.get() >= REQUEST_INFLIGHT_MAX) {
                return; //so many requests in flight, just return and wait
            }
            if (queue.isEmpty()) {
                return; //queue is empty
            }

            requestsInFlight.incrementAndGet();

            request = queue.poll();
        }

        FutureCallback<HttpResponse> responseHandler = new HttpResponseFutureCallback(request);
        httpclient.execute(request, responseHandler);
    }

    /**
     * Cancelling the timer also drops pending retry tasks and all further pings.
     */
    public void stop() {
        timer.cancel();
        try {
            httpclient.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private class HttpResponseFutureCallback implements FutureCallback<HttpResponse> {

        private final HttpPost request;

        public HttpResponseFutureCallback(HttpPost request) {
            this.request = request;
        }

        /**
         * Any response, whatever its status code, counts as delivered and frees the slot.
         */
        @Override
        public void completed(HttpResponse httpResponse) {
            requestsInFlight.decrementAndGet();
            sendNextRequest();
        }

        /**
         * The failed request goes to the tail of the queue, so it may be sent after later events.
         * Its slot stays counted during the one-second delay, which holds back one dispatch until
         * the timer task frees it.
         */
        @Override
        public void failed(Exception e) {
            log.warn("Failed to send the request: " + request.toString() + "\n", e);
            synchronized (queueGuard) {
                queue.add(request);
            }
            //try to send the request again a second later. Just to avoid flooding in the case of errors happening in the loop
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    requestsInFlight.decrementAndGet();
                    sendNextRequest();
                }
            }, 1000); //1 second delay
        }

        /**
         * A cancelled request is dropped, not put back on the queue.
         */
        @Override
        public void cancelled() {
            log.warn("Cancelled the request: " + request.toString());
            requestsInFlight.decrementAndGet();
            sendNextRequest();
        }
    }

	public ApiBgSubscriptionData getData() {
		return data;
	}
}
