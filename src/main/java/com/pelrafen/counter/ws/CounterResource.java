/*
 * Serves counter data under /counter/ by parsing a date string, widening it to a day, week or
 * month range and reading AREA events for that range, either as a raw list or as per-object in and
 * out totals. Each read opens its own SqlSession from the shared ConnectionFactory and closes it
 * in finally, so ConnectionFactory must be initialised first. A PUT instead sends an ACTIVATE
 * command for one object through AppCore.
 */
package com.pelrafen.counter.ws;

import com.pelrafen.AppCore;
import com.pelrafen.archive.Utils;
import com.pelrafen.counter.dao.EventMapper;
import com.pelrafen.counter.model.EventModel;
import com.pelrafen.counter.model.SumModel;
import com.pelrafen.dao.ConnectionFactory;
import com.pelrafen.itvclient.common.React;
import com.pelrafen.ws.BaseResource;

import java.text.ParseException;
import java.util.Date;
import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;

import org.apache.commons.lang3.time.DateUtils;
import org.apache.ibatis.session.SqlSession;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/counter/")
public class CounterResource extends BaseResource {

	private static Logger log = LoggerFactory.getLogger(CounterResource.class);
	
	@GET
	@Produces({ MediaType.APPLICATION_XML+";charset=UTF-8", MediaType.APPLICATION_JSON+";charset=UTF-8" })
	public List<EventModel> getList(@QueryParam("date") String sDate, @QueryParam("period") String period) {
		// The session is opened before parseDate, so the finally block also closes it when a bad
		// date ends the request with 404.
		SqlSession session = ConnectionFactory.getInstance().getSqlSessionFactory().openSession();
		try {
			Date dateFrom = parseDate(sDate);
			
			Date dateTo = null;
			// Only month and week are recognised; any other period, null included, gives a 24-hour
			// range.
			if ("month".equals(period))
				dateTo = DateUtils.addMonths(dateFrom, 1);
			else if ("week".equals(period))
				dateTo = DateUtils.addWeeks(dateFrom, 1);
			else
				dateTo = DateUtils.addHours(dateFrom, 24);
			
			EventMapper mapper = session.getMapper(EventMapper.class);
			return mapper.getEvents("AREA", dateFrom, dateTo);
		} finally {
			session.close();
		}
	}

	@PUT
	@Path("execute")
	@Produces({ MediaType.APPLICATION_XML+";charset=UTF-8", MediaType.APPLICATION_JSON+";charset=UTF-8" })
	public void execute(@QueryParam("objId") String objId, @QueryParam("date") String sDate) {
		try {
			React react = new React("AREA", objId, "ACTIVATE");
			// A date that fails RFC 3339 parsing is only logged: nothing is sent and the PUT still
			// completes normally.
			Date date = Utils.parseRFC3339Date(sDate);
			// The single parsed instant is split into separate date and time parameters using the
			// shared Utils formats.
			react.setParam("date", Utils.INTL_ddMMyy.format(date));
			react.setParam("time", Utils.INTL_HHmmssSSS.format(date));
			AppCore.getInstance().send(react);
		} catch (ParseException pe) {
			log.error("Error parsing date "+sDate, pe);
		}
	}

	@GET
	@Path("/{sDate}/sum")
	@Produces({ MediaType.APPLICATION_XML+";charset=UTF-8", MediaType.APPLICATION_JSON+";charset=UTF-8" })
	public SumModel getListSum(@PathParam("sDate") String sDate) {
		// Always totals a single day starting at the date given in the path.
		return getSum(sDate, "day");
	}

	/**
	 * Static, so other code can get totals without a resource instance; the period rule is the
	 * same as in getList.
	 */
	public static SumModel getSum(String sDate, String period) {
		SqlSession session = ConnectionFactory.getInstance().getSqlSessionFactory().openSession();
		try {
			Date dateFrom = parseDate(sDate);
			
			Date dateTo = null;
			if ("month".equals(period))
				dateTo = DateUtils.addMonths(dateFrom, 1);
			else if ("week".equals(period))
				dateTo = DateUtils.addWeeks(dateFrom, 1);
			else
				dateTo = DateUtils.addHours(dateFrom, 24);
			
			SumModel sum = new SumModel();
			sum.setFrom(dateFrom);
			sum.setTo(dateTo);

			EventMapper mapper = session.getMapper(EventMapper.class);
			List<EventModel> events = mapper.getEvents("AREA", dateFrom, dateTo);
			// Events whose objId is neither 1 nor 2 are skipped. For example, IN and IN for object
			// 1, OUT for object 2 and IN for object 3 give a1In 2 and a2Out 1, with all other
			// counts 0.
			for (EventModel e : events) {
				if ("1".equals(e.getObjId())) {
					if ("IN".equals(e.getAction()))
						sum.addA1In();
					else if ("OUT".equals(e.getAction()))
						sum.addA1Out();
				} else if ("2".equals(e.getObjId())) {
					if ("IN".equals(e.getAction()))
						sum.addA2In();
					else if ("OUT".equals(e.getAction()))
						sum.addA2Out();
				}
			}
			return sum;
		} finally {
			session.close();
		}
	}
	
	/**
	 * Input length selects the format: 4 characters parse as year, 7 as year-month, 10 as full
	 * date. Any other length, no date at all, or a value the format rejects, ends the request
	 * with 404.
	 */
	private static Date parseDate(String sDate) {
		Date date = null;
		if (sDate == null) {
			throw new WebApplicationException(404);
		} else if (sDate.length() == 4) {
			date = Utils.parse(sDate, Utils.YYYY);
			if (date == null) {
				log.error("Date is invalid: ["+sDate+"]");
				throw new WebApplicationException(404);
			}
		} else if (sDate.length() == 7) {
			date = Utils.parse(sDate, Utils.YYYY_MM);
			if (date == null) {
				log.error("Date is invalid: ["+sDate+"]");
				throw new WebApplicationException(404);
			}
		} else if (sDate.length() == 10) {
			date = Utils.parse(sDate, Utils.YYYY_MM_DD);
			if (date == null) {
				log.error("Date is invalid: ["+sDate+"]");
				throw new WebApplicationException(404);
			}
		} else {
			throw new WebApplicationException(404);
		}
		
		return date;
	}
}
