package com.pelrafen.framework.apns;

import com.notnoop.apns.APNS;
import com.notnoop.apns.ApnsService;
import com.notnoop.apns.ApnsServiceBuilder;
import com.pelrafen.dao.ConnectionFactory;
import com.pelrafen.dao.SubscriptionMapper;
import com.pelrafen.itvclient.model.Subscription;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.commons.lang3.StringUtils;
import org.apache.ibatis.session.SqlSession;

/**
 * Sends each message to the subscribed devices of its users through a pool of APNS connections.
 * The certificate (a PKCS#12 file) and its password come from AXXON_JAVA_APNS_CERT and
 * AXXON_JAVA_APNS_PASSWORD; AXXON_JAVA_APNS_GATEWAY (host:port) replaces Apple's gateway. Each is
 * an environment variable or, failing that, a system property.
 */
public class ApnsMessangerThreadPool extends ApnsMessangerBase {

	private static final int POOL_SIZE = 4;

	private final boolean development;
	private final ConcurrentMap<String, Subscription> subscriptions = new ConcurrentHashMap<String, Subscription>();
	private ApnsService service;

	public ApnsMessangerThreadPool(boolean development) {
		this.development = development;
	}

	@Override
	protected void init() {
		SqlSession session = ConnectionFactory.getInstance().getSqlSessionFactory().openSession();
		try {
			for (Subscription s : session.getMapper(SubscriptionMapper.class).selectAll()) {
				subscriptions.put(s.getDeviceId(), s);
			}
		} finally {
			session.close();
		}

		String cert = setting("AXXON_JAVA_APNS_CERT");
		if (StringUtils.isEmpty(cert)) {
			log.warn("AXXON_JAVA_APNS_CERT is not set. Push notifications are off.");
			return;
		}
		ApnsServiceBuilder builder = APNS.newService()
				.withCert(cert, StringUtils.defaultString(setting("AXXON_JAVA_APNS_PASSWORD")))
				.asPool(POOL_SIZE);
		if (development) {
			builder.withSandboxDestination();
		} else {
			builder.withProductionDestination();
		}
		String gateway = setting("AXXON_JAVA_APNS_GATEWAY");
		if (StringUtils.isNotEmpty(gateway)) {
			builder.withGatewayDestination(StringUtils.substringBeforeLast(gateway, ":"),
					Integer.parseInt(StringUtils.substringAfterLast(gateway, ":")));
		}
		service = builder.build();
	}

	/**
	 * The device's subscription replaces the other subscriptions of its user, as it does in the
	 * table.
	 */
	@Override
	public void renewSubscriptions(String deviceId) {
		SqlSession session = ConnectionFactory.getInstance().getSqlSessionFactory().openSession();
		try {
			Subscription s = session.getMapper(SubscriptionMapper.class).selectByDeviceId(deviceId);
			if (s == null) {
				subscriptions.remove(deviceId);
			} else {
				// No lambda here: Jetty 8 fails to scan classes that hold one
				for (Subscription o : subscriptions.values()) {
					if (StringUtils.isNotEmpty(s.getUsername()) && s.getUsername().equals(o.getUsername())) {
						subscriptions.remove(o.getDeviceId());
					}
				}
				subscriptions.put(deviceId, s);
			}
		} finally {
			session.close();
		}
	}

	/**
	 * Each recipient's badge counts the notifications it was sent.
	 */
	@Override
	protected void send(ApnsMessage msg) {
		if (service == null) {
			return;
		}
		SqlSession session = ConnectionFactory.getInstance().getSqlSessionFactory().openSession();
		try {
			SubscriptionMapper mapper = session.getMapper(SubscriptionMapper.class);
			for (Subscription s : subscriptions.values()) {
				if (msg.getUsernames() != null
						&& !StringUtils.equalsAnyIgnoreCase(s.getUsername(), msg.getUsernames().toArray(new String[0]))) {
					continue;
				}
				int index = s.getMsgIndex() + 1;
				s.setMsgIndex(index);
				mapper.update(s.getDeviceId(), index);
				session.commit();
				String payload = APNS.newPayload()
						.alertBody(msg.getAlert())
						.badge(index)
						.sound("default")
						.customField("eventId", msg.getEventId())
						.customField("objectId", msg.getObjectId())
						.build();
				log.debug("Push to " + s.getDeviceId() + ": " + payload);
				service.push(s.getDeviceId(), payload);
			}
		} finally {
			session.close();
		}
	}

	private static String setting(String name) {
		String value = System.getenv(name);
		return value != null ? value : System.getProperty(name);
	}
}
