/*
 * Exposes stored push subscriptions over REST under /subscription/: list them all, fetch or delete
 * one by device id, or create one from a JSON or XML body. Each handler opens its own MyBatis
 * session, works through SubscriptionMapper, and closes the session in a finally block, so no
 * session outlives a request. Handlers that write commit first and then call renewSubscriptions on
 * the APNs messenger for the affected device. Create also stamps the caller's username and the
 * current time on the record before inserting it.
 */
package com.pelrafen.ws;

import com.pelrafen.AppCore;
import com.pelrafen.dao.ConnectionFactory;
import com.pelrafen.dao.SubscriptionMapper;
import com.pelrafen.itvclient.model.Subscription;

import java.net.URI;
import java.util.Date;
import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.apache.commons.lang3.StringUtils;
import org.apache.ibatis.session.SqlSession;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/subscription/")
public class SubscriptionResource extends BaseResource {
	private static Logger log = LoggerFactory.getLogger(SubscriptionResource.class);

	@GET
	@Produces(MediaType.APPLICATION_JSON+";charset=UTF-8")
	public List<Subscription> getList() {
		// openSession() with no arguments does not auto-commit, so reads need no commit, and
		// writers below must commit explicitly.
		SqlSession session = ConnectionFactory.getInstance().getSqlSessionFactory().openSession();
		try {
			SubscriptionMapper mapper = session.getMapper(SubscriptionMapper.class);			
			return mapper.selectAll();
		} finally {
			session.close();
		}
	}

	@GET
	@Path("{deviceId}")
	@Produces({MediaType.APPLICATION_JSON+";charset=UTF-8",MediaType.APPLICATION_XML+";charset=UTF-8"})
	public Subscription getOne(@PathParam("deviceId") String deviceId) {
		SqlSession session = ConnectionFactory.getInstance().getSqlSessionFactory().openSession();
		try {			
			SubscriptionMapper mapper = session.getMapper(SubscriptionMapper.class);
			Subscription model = mapper.selectByDeviceId(deviceId);
			// A missing device becomes HTTP 404 instead of an empty 200 body; the finally block
			// still closes the session as the exception leaves.
			if(model == null) {
				throw new WebApplicationException(404);
			}
			return model;
		} finally {
			session.close();
		}
	}

	@DELETE
	@Path("{deviceId}")
	public void deleteOne(@PathParam("deviceId") String deviceId) {
		SqlSession session = ConnectionFactory.getInstance().getSqlSessionFactory().openSession();
		try {
			SubscriptionMapper mapper = session.getMapper(SubscriptionMapper.class);
			mapper.deleteByDeviceId(deviceId);
			// Commit precedes renewSubscriptions, so the delete is stored before the messenger
			// hears of the device; an unknown id is not reported as 404.
			session.commit();
			AppCore.getInstance().getApnsMessanger().renewSubscriptions(deviceId);
		} finally {
			session.close();
		}
	}

	@POST
	@Consumes({MediaType.APPLICATION_JSON,MediaType.APPLICATION_XML})	
	public Response create(Subscription model,@Context UriInfo uriInfo) {		
		SqlSession session = ConnectionFactory.getInstance().getSqlSessionFactory().openSession();
		try {
			// Accepts only alphanumeric ids of 6 to 149 characters: "abc12" (5 chars) and a
			// 150-char id fail on length, "abc-123" fails on the hyphen. isNotEmpty runs first, so
			// a null id is rejected before any length call.
			if(!StringUtils.isNotEmpty(model.getDeviceId()) || 
					!StringUtils.isAlphanumeric(model.getDeviceId()) || 
					(model.getDeviceId() == null) || 
					(model.getDeviceId().length() <= 5) || 
					(model.getDeviceId().length() >= 150))
			{
				log.warn("Invalid device id: " + model.getDeviceId());
				// Rejection happens before any mapper call, so bad input changes nothing stored.
				throw new WebApplicationException(400);
			} 
					
			SubscriptionMapper mapper = session.getMapper(SubscriptionMapper.class);
			
			//Автоматически заполняем имя пользователя
			model.setUsername(getUsername());
			//Подписки должны быть для конкретного устройства в единственном экземпляре
			mapper.deleteByDeviceId(model.getDeviceId());
			//Подписка может относится к единственному пользователю
			if(!StringUtils.isEmpty(model.getUsername())){
				// Together with the device delete, this leaves at most one row per device and, for
				// a named user, one per user; callers without a username skip it.
				mapper.deleteByUsername(model.getUsername());
			}
			//Проставляем дату подписки
			model.setFromDate(new Date());
			
			mapper.insert(model);			
			session.commit();
			// Renewal runs only after the commit succeeds; if insert or commit throws, the
			// messenger is never called.
			AppCore.getInstance().getApnsMessanger().renewSubscriptions(model.getDeviceId());
			
			// The Location is the request's absolute path plus the id, e.g. POST to
			// .../subscription/ with id abc123 gives .../subscription/abc123, which getOne serves;
			// the reply is 201 with no body.
			URI uri = uriInfo.getAbsolutePathBuilder().path("{deviceId}").build(model.getDeviceId());
			return Response.created(uri).build();
		} finally {
			session.close();
		}			
	}
}
