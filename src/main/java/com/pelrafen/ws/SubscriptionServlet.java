/*
 * Accepts a subscription as an XML body on POST and replaces any stored subscription for the same
 * device id. The body is unmarshalled with JAXB; read or parse failures are logged and answered
 * with 400. After the write the session is committed and the APNs messenger renews subscriptions
 * for that device, as in SubscriptionResource.
 */
package com.pelrafen.ws;

import com.pelrafen.AppCore;
import com.pelrafen.dao.ConnectionFactory;
import com.pelrafen.dao.SubscriptionMapper;
import com.pelrafen.itvclient.model.Subscription;

import java.io.IOException;
import java.util.Date;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.core.Response;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;

import org.apache.ibatis.session.SqlSession;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SubscriptionServlet extends HttpServlet {

	private static Logger log = LoggerFactory.getLogger(SubscriptionServlet.class);

	public void doPost(HttpServletRequest request, 
			HttpServletResponse response)
					throws ServletException, IOException
	{
		Subscription model = null;
		try{
			JAXBContext context = JAXBContext.newInstance(Subscription.class);
			Unmarshaller unmarshaller = context.createUnmarshaller();
			model = (Subscription)unmarshaller.unmarshal(request.getInputStream());
		} catch (IOException ex) {
			log.error("", ex);
		} catch (JAXBException jex) {
			log.error("", jex);
		}

		// model stays null when either exception was caught, so both failures end here as 400 with
		// an empty body.
		if(model == null) {
			response.setStatus(Response.Status.BAD_REQUEST.getStatusCode());
			return;
		}

		SqlSession session = ConnectionFactory.getInstance().getSqlSessionFactory().openSession();
		try {
			SubscriptionMapper mapper = session.getMapper(SubscriptionMapper.class);
			mapper.deleteByDeviceId(model.getDeviceId());
			model.setFromDate(new Date());
			// Only a non-null, non-empty id is inserted; unlike SubscriptionResource there are no
			// length, character or username rules, so the username is whatever the body carried.
			if((model.getDeviceId() != null) && (!model.getDeviceId().isEmpty())){
				mapper.insert(model);
			}
			session.commit();
			AppCore.getInstance().getApnsMessanger().renewSubscriptions(model.getDeviceId());
		} finally {
			session.close();
		}
	}
}
