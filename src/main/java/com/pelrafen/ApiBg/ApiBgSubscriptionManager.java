/*
 * Receives server messages, converts them into events and fans each event out to the subscriptions
 * on one worker thread. start loads the event rules, rebuilds subscriptions from database rows and
 * launches the worker. put converts a message on the caller's thread and queues it, and run takes
 * events off that queue and hands each one to every subscription whose filter passes.
 * AddSubscription, RemoveSubscription and RemoveAllSubscriptions keep the in-memory list and the
 * database table in step, and setExit ends the worker loop.
 */
package com.pelrafen.ApiBg;

import com.pelrafen.ApiBg.dao.ApiBgSubscriptionMapper;
import com.pelrafen.ApiBg.dao.ApiBgSubscriptionSql;
import com.pelrafen.ApiBg.model.ApiBgSubscriptionData;
import com.pelrafen.ApiBg.model.ApiBgSubscriptionEvent;
import com.pelrafen.ApiBg.model.ApiBgSubscriptionRequest;
import com.pelrafen.dao.ConnectionFactory;
import com.pelrafen.itvclient.common.React;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.ibatis.session.SqlSession;
import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 * 
 * Блок логики аналитика событий 
 */
public class ApiBgSubscriptionManager implements Runnable {

	protected static Logger log = LoggerFactory
			.getLogger(ApiBgSubscriptionManager.class);
	private final Object queueGuard = new Object();
	private Queue<ApiBgSubscriptionEvent> queue = new LinkedList<ApiBgSubscriptionEvent>();
	private volatile boolean exit = false;
	/**
	 * Used when the configuration gives no ping timeout or gives 0.
	 */
	private final long PING_TIMEOUT = 120000; // 120 sec
	// The API adds and removes subscriptions while the worker thread dispatches to them
	private List<ApiBgSubscription> subscriptionsList = new CopyOnWriteArrayList<ApiBgSubscription>();

	private ApiBgEventsConfigurationLoader configManager;

	private Thread executor;

	/*
	 * запускаем нить
	 */
	public void start(List<String> configFilesPaths) {
		// The loader must be filled before the stored rows are read, because each rebuilt
		// subscription takes its ping period and credentials from the loaded configuration.
		configManager = new ApiBgEventsConfigurationLoader();
		configManager.Load(configFilesPaths);
		List<ApiBgSubscriptionSql> sList = getSubscriptionsListFromSql();
		
		if (sList != null) {
			for (ApiBgSubscriptionSql sSql : sList) {
				// Each row is parsed as JSON on its own. Any exception for a row, including one
				// caused by a missing configuration, is printed, and only that row is skipped.
				try {
					ApiBgSubscriptionData data = new ObjectMapper().readValue(
							sSql.getData(), ApiBgSubscriptionData.class);
					ApiBgSubscription subscr = new ApiBgSubscription(data,
							getPingValue(), configManager.getEventsConfiguration().getLogin(), configManager.getEventsConfiguration().getPassword());
					subscriptionsList.add(subscr);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		startThread();
	}

	/*
	 * Получить список подписок
	 */
	public List<ApiBgSubscriptionData> GetSubscriptions() {
		List<ApiBgSubscriptionData> subscriptionsDesc = new ArrayList<ApiBgSubscriptionData>();
		for (ApiBgSubscription subscription : subscriptionsList) {
			subscriptionsDesc.add(subscription.getData());
		}
		return subscriptionsDesc;
	}

	/*
	 * Добавить подписку
	 */
	public ApiBgSubscriptionData AddSubscription(ApiBgSubscriptionRequest eventData) {
		// Without a loaded configuration nothing is created and null is returned.
		if (configManager != null && configManager.getEventsConfiguration() != null) {
			ApiBgSubscription subscr = new ApiBgSubscription(new ApiBgSubscriptionData(
					eventData), getPingValue(), configManager.getEventsConfiguration().getLogin(), configManager.getEventsConfiguration().getPassword());
			// The subscription is live and pinging before its row is written; if the insert fails,
			// the catch block takes it back out.
			subscriptionsList.add(subscr);

			SqlSession session = ConnectionFactory.getInstance()
					.getSqlSessionFactory().openSession();
			try {
				ApiBgSubscriptionMapper mapper = session
						.getMapper(ApiBgSubscriptionMapper.class);

				ApiBgSubscriptionSql sqldata = new ApiBgSubscriptionSql();
				sqldata.setSubscriptionId(subscr.getId());
				// start reads this column back with Jackson, so the data's toString must produce
				// JSON that ApiBgSubscriptionData can be read from.
				sqldata.setData(subscr.getData().toString());
				sqldata.setFromDate(new Date());
				mapper.insertData(sqldata);
				session.commit();
			} catch (Exception e) {
				e.printStackTrace();
				// Not stored, so not created: it would be lost at the next start
				subscriptionsList.remove(subscr);
				subscr.stop();
				return null;
			} finally {
				session.close();
			}
			return subscr.getData();
		}
		else return null;

	}

	/*
	 * Удалить подписку по ID
	 */
	public ApiBgSubscriptionData RemoveSubscription(String id) {
		ApiBgSubscriptionData data = null;

		// The list is copy-on-write, so removing inside the loop is allowed; only the first
		// subscription with this id is removed.
		for (ApiBgSubscription subscription : subscriptionsList) {
			if (subscription.getId().equals(id)) {
				data = subscription.getData();
				subscriptionsList.remove(subscription);
				subscription.stop();
				break;
			}
		}

		// The row is deleted only if the id was found in memory. A failed delete is printed, and
		// the subscription stays removed and stopped.
		if (data != null) {
			SqlSession session = ConnectionFactory.getInstance()
					.getSqlSessionFactory().openSession();
			try {
				ApiBgSubscriptionMapper mapper = session
						.getMapper(ApiBgSubscriptionMapper.class);
				mapper.deleteBySubscriptionId(id);
				session.commit();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				session.close();
			}
		}

		return data;
	}
	/**
	 * All rows are deleted in one transaction, and the subscriptions are stopped and the list
	 * cleared even when that transaction fails.
	 */
	public void RemoveAllSubscriptions() {
			SqlSession session = ConnectionFactory.getInstance()
					.getSqlSessionFactory().openSession();
			ApiBgSubscriptionMapper mapper = session
					.getMapper(ApiBgSubscriptionMapper.class);
			try {
				for (ApiBgSubscription subscription : subscriptionsList) {
					mapper.deleteBySubscriptionId(subscription.getId());
				}
				session.commit();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				session.close();
			}
			for (ApiBgSubscription subscription : subscriptionsList) {
				subscription.stop();
			}
			subscriptionsList.clear(); 
	}

	private long getPingValue() {

			long pingTo = PING_TIMEOUT; // default 
			if (configManager != null && configManager.getEventsConfiguration() != null) {
				// A configured 0 keeps the 120000 ms default, while a configured 30000 gives a
				// ping every 30 seconds.
				if (configManager.getEventsConfiguration().getPingTimeout() != 0) {					
					pingTo = configManager.getEventsConfiguration().getPingTimeout();
				}
				return pingTo;				
			}
			else return pingTo;
	}

	private List<ApiBgSubscriptionSql> getSubscriptionsListFromSql() {
		SqlSession session = ConnectionFactory.getInstance()
				.getSqlSessionFactory().openSession();
		List<ApiBgSubscriptionSql> lst = null;

		try {
			ApiBgSubscriptionMapper mapper = session
					.getMapper(ApiBgSubscriptionMapper.class);
			lst = mapper.selectAll();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			session.close();
		}
		return lst;
	}

	/*
	 * Получить от сервера событие и передать его подсистеме аналитики событий и
	 * далее каждой подписке
	 */
	public void put(React message) {

		// Needs start to have run with a loaded configuration. A message that no rule matches
		// converts to null and is still queued, and run skips it.
		String host = configManager.getEventsConfiguration().getMainHost();
		ApiBgSubscriptionEvent evt = configManager.ConvertEvent(message, host);

		synchronized (queueGuard) {
			queue.add(evt);
			queueGuard.notifyAll();
		}
	}

	public void setExit(boolean exit) {
		synchronized (queueGuard) {
			this.exit = exit;
			// wakes the worker waiting on an empty queue
			queueGuard.notifyAll();
		}
	}

	private void startThread() {
		// A second call keeps the existing worker, so startThread never starts more than one
		// draining thread.
		if (executor != null) {
			return;
		}

		executor = new Thread(this);

		executor.start();
	}

	/*
	 * Главный цикл обработчика событий
	 */
	@Override
	public void run() {
		ApiBgSubscriptionEvent evt = null;

		// setExit sets the volatile flag and notifies the guard, so a waiting worker wakes and
		// stops; any events still queued are then not delivered.
		while (!exit) {

			synchronized (queueGuard) {
				if (queue.isEmpty()) {
					try {
						// After a wake-up the loop goes round again and polls on the next pass,
						// which also copes with spurious wake-ups.
						queueGuard.wait();
					} catch (InterruptedException iex) {
						log.info("ApiBgSubscription thread interrupted", iex);
					}
				} else {
					evt = queue.poll();
				}
			}
			// Delivery runs outside the guard, so put is not blocked while subscriptions build
			// requests. An exception from one subscription ends delivery of this event to the ones
			// after it in the list.
			if (evt != null) {
				log.debug("Message received. " + evt.toString());
				
				try {
					for (ApiBgSubscription subscription : subscriptionsList) {
						if (subscription.CheckFilter(evt)) {
							subscription.sendMessage(evt);
						}
					}
				} catch (Exception ex) {
					log.warn("ApiBgSubscriptionManager failure in main cycle",ex);
				}
				evt = null;
			}
		}
	}

	public String GetHost() {
		// Returns the same main host that put passes into picture links, and needs a loaded
		// configuration.
		return configManager.getEventsConfiguration().getMainHost();
	}
}
