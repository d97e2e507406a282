/*
 * Serves a GET endpoint that returns archive days for one object, and the length of the date
 * segment picks the query. Seven characters, parsed as year and month, list the days that have
 * archive through WebServerWrapper.getDaysWithArchive. Ten characters, parsed as a full date,
 * fetch records for a span of days through getRecords. A bad id, an unknown object, an unparsable
 * date or any other length ends in a 404.
 */
package com.pelrafen.archive.ws;

import com.pelrafen.AppCore;
import com.pelrafen.archive.Utils;
import com.pelrafen.archive.WebServerWrapper;
import com.pelrafen.archive.model.Day;
import com.pelrafen.ws.BaseResource;

import java.util.Date;
import java.util.List;

import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.xml.bind.annotation.XmlElement;

import org.apache.commons.lang3.time.DateUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/archive/")
public class ArchiveResource extends BaseResource {

  private Logger log = LoggerFactory.getLogger(ArchiveResource.class);

  @GET
  @Path("{objId}/{sDate}")
  @Produces({"application/xml;charset=UTF-8", "application/json;charset=UTF-8"})
  @XmlElement(name = "records")
  public List<Day> getDays(@PathParam("objId") final String objId,
                           @PathParam("sDate") final String sDate,
                           @QueryParam("days") @DefaultValue("1") final int days,
                           @QueryParam("splitThreshold") @DefaultValue("50") final int splitThreshold) {

    // objId must look like "a:12" (gives 12); any other id is 404.
    int id;
    try {
      id = Integer.parseInt(objId.split(":")[1]);
    } catch (RuntimeException e) {
      throw new WebApplicationException(404);
    }

    List<Day> res = null;
    // The object is looked up by the whole objId string, not by the parsed number. The month query
    // uses the number and the day query uses the string.
    if (AppCore.getInstance().getConfiguration().getObject(objId) == null) {
      log.error("Cam : [" + objId + "] is not found");
      throw new WebApplicationException(404);
    }
    if (sDate.length() == 7) {
      final Date dateFrom = Utils.parse(sDate, Utils.YYYY_MM);
      if (dateFrom == null) {
        log.error("Date is invalid: [" + sDate + "]");
        throw new WebApplicationException(404);
      }
      res =
          (new WebServerWrapper(getUsername())).getDaysWithArchive(id, dateFrom);
    } else if (sDate.length() == 10) {
      final Date dateFrom = Utils.parse(sDate, Utils.YYYY_MM_DD);
      if (dateFrom == null) {
        log.error("Date is invalid: [" + sDate + "]");
        throw new WebApplicationException(404);
      }
      // A days value below 1 becomes 1, so the range spans at least one day. For example, days=3
      // runs from dateFrom to dateFrom plus three days, while days=0 or days=-2 gives one day.
      final int d = (days < 1) ? 1 : days;
      // splitThreshold goes through integer division by 1000 before it is passed on, so 2500
      // becomes 2.
      res =
          (new WebServerWrapper(getUsername())).getRecords(objId, dateFrom, DateUtils.addDays(dateFrom, d),
                  splitThreshold / 1000);
    } else {
      throw new WebApplicationException(404);
    }
    return res;
  }
}
