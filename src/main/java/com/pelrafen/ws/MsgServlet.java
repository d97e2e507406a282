/*
 * Delivers queued messages to clients by long polling with Jetty continuations. Each request is
 * suspended, and the dispatcher's listener for that continuation hands over its pending message
 * queue. Each message is written on its own line as JSON or XML. A 30-second timeout, or
 * completion, removes the listener from the dispatcher, so the dispatcher keeps listeners only for
 * open requests.
 */
package com.pelrafen.ws;

import com.pelrafen.AppCore;
import com.pelrafen.archive.Utils;
import com.pelrafen.framework.Message;
import com.pelrafen.framework.MessageListener;

import java.io.IOException;
import java.util.Queue;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.core.MediaType;

import org.apache.commons.lang3.StringEscapeUtils;
import org.eclipse.jetty.continuation.Continuation;
import org.eclipse.jetty.continuation.ContinuationListener;
import org.eclipse.jetty.continuation.ContinuationSupport;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implement long polling.
 */
public class MsgServlet extends HttpServlet {

    private Logger log = LoggerFactory.getLogger(MsgServlet.class);

    public void init() throws ServletException {
    }

    /**
     * Return messages as xml or json
     */
    protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        Continuation c = ContinuationSupport.getContinuation(request);
        // A request dispatched again after its continuation expired gets 408 and no messages.
        if (c.isExpired()) {
            response.sendError(HttpServletResponse.SC_REQUEST_TIMEOUT);
        } else {
            MediaType mediaType = MediaType.APPLICATION_JSON_TYPE;
            String acceptHead = request.getHeader("Accept");
            if (acceptHead != null && acceptHead.indexOf("application/json") == -1) {
                mediaType = MediaType.APPLICATION_XML_TYPE;
            }
            // The content type, timeout and listener are set only on the first dispatch, so a
            // resumed request does not register the cleanup listener twice.
            if (c.isInitial()) {
                response.setContentType(mediaType.toString());
                c.setTimeout(30000);
                c.addContinuationListener(new ContinuationListener() {
                    // On timeout the listener is unregistered and the continuation is completed,
                    // which ends the response.
                    public void onTimeout(Continuation continuation) {
                        log.debug("Continuation timeout " + continuation);
                        AppCore.getInstance().getDispatcher().removeListener(continuation);
                        continuation.complete();
                    }

                    public void onComplete(Continuation continuation) {
                        log.debug("Continuation complete " + continuation);
                        AppCore.getInstance().getDispatcher().removeListener(continuation);
                    }
                });
            }

            // Suspends the request so it stays open after service returns. It ends through the
            // timeout or completion handled above.
            c.suspend();
            MessageListener l = AppCore.getInstance().getDispatcher().getListener(c);
            // Takes the listener's queue of messages to send now; the loop below drains it until
            // poll returns null.
            Queue<Message> queue = l.swapQueuesAndGetOutQueue();
            Message msg = null;
            StringBuilder sb = null;
            ServletOutputStream os = response.getOutputStream();
            do {
                msg = queue.poll();

                if (msg != null) {
                    sb = serializeMessage(msg, mediaType);
                    // A newline after each message lets the client split the stream into one
                    // message per line.
                    sb.append("\n");
                    os.print(sb.toString());
                    // Flushes after every message so the client receives each one without waiting
                    // for the whole batch.
                    os.flush();
                }
            } while (msg != null);

            response.flushBuffer();
        }
    }

    /**
     * Serializes one message as a JSON object or an XML element. Both formats always carry action
     * and objectId, plus ts when set. A DELETE message stops there, a STATE message adds state,
     * and any other action adds state, x and y when they are non-null.
     */
    private StringBuilder serializeMessage(Message msg, MediaType mediaType) {
        StringBuilder sb = new StringBuilder(200);
        if (MediaType.APPLICATION_JSON_TYPE.isCompatible(mediaType)) {
            sb.append("{")
                    .append("\"action\": \"").append(StringEscapeUtils.escapeJson(msg.getAction())).append("\", ")
                    .append("\"objectId\": \"").append(StringEscapeUtils.escapeJson(msg.getObjectId())).append("\", ");
            if (msg.getTs() != null)
                sb.append("\"ts\": \"").append(Utils.toRFC3339MsString(msg.getTs())).append("\", ");
            if (!Message.DELETE.equals(msg.getAction())) {
                if (msg.getState() != null)
                    sb.append("\"state\": \"").append(StringEscapeUtils.escapeJson(msg.getState())).append("\", ");
                if (!Message.STATE.equals(msg.getAction())) {
                    if (msg.getX() != null)
                        sb.append("\"x\": ").append(msg.getX()).append(", ");
                    if (msg.getY() != null)
                        sb.append("\"y\": ").append(msg.getY()).append(", ");
                }
            }
            // Each field ends with ", ", and action and objectId are always written, so this
            // always strips a trailing separator. For example, {"action": "a", "objectId": "1",
            // becomes {"action": "a", "objectId": "1" }.
            sb.delete(sb.length()-2, sb.length());
            sb.append(" }");
        } else {
            // XML puts each field on its own line, following the same per-action rules as the JSON
            // branch.
            sb.append("<message>").append('\n')
                    .append("<action>").append(msg.getAction()).append("</action>").append('\n')
                    .append("<objectId>").append(msg.getObjectId()).append("</objectId>").append('\n');
            if (msg.getTs() != null)
                sb.append("<ts>").append(Utils.toRFC3339MsString(msg.getTs())).append("</ts>").append('\n');
            if (!Message.DELETE.equals(msg.getAction())) {
                if (msg.getState() != null)
                    sb.append("<state>").append(msg.getState()).append("</state>").append('\n');
                if (!Message.STATE.equals(msg.getAction())) {
                    if (msg.getX() != null)
                        sb.append("<x>").append(msg.getX()).append("</x>").append('\n');
                    if (msg.getY() != null)
                        sb.append("<y>").append(msg.getY()).append("</y>").append('\n');
                }
            }
            sb.append("</message>");
        }
        return sb;
    }

}
