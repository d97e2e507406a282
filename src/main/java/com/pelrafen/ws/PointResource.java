/*
 * Reads and writes map points through the MyBatis PointMapper, scoped by map and layer ids from
 * the URL. Each method opens its own SqlSession and closes it in a finally block, even when a 404
 * or a database error is thrown. Writes commit explicitly.
 */
package com.pelrafen.ws;

import com.pelrafen.dao.ConnectionFactory;
import com.pelrafen.dao.PointMapper;
import com.pelrafen.itvclient.model.map.Point;

import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;

import org.apache.ibatis.session.SqlSession;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/kartas/{mapId}/layers/{layerId}/points/")
public class PointResource extends BaseResource {

    private Logger log = LoggerFactory.getLogger(PointResource.class);

    @GET
    @Produces({MediaType.APPLICATION_XML + ";charset=UTF-8", MediaType.APPLICATION_JSON + ";charset=UTF-8"})
    public List<Point> getList(@PathParam("mapId") String mapId, @PathParam("layerId") String layerId) {
        // A new session per request, closed in finally after the mapper's result is returned.
        SqlSession session = ConnectionFactory.getInstance().getSqlSessionFactory().openSession();
        try {
            PointMapper mapper = session.getMapper(PointMapper.class);
            return mapper.selectAll(mapId, layerId);
        } finally {
            session.close();
        }
    }

    @GET
    @Path("{pointId}")
    @Produces({MediaType.APPLICATION_XML + ";charset=UTF-8", MediaType.APPLICATION_JSON + ";charset=UTF-8"})
    public Point getOne(@PathParam("mapId") String mapId, @PathParam("layerId") String layerId, @PathParam("pointId") String pointId) {
        SqlSession session = ConnectionFactory.getInstance().getSqlSessionFactory().openSession();
        try {
            PointMapper mapper = session.getMapper(PointMapper.class);
            Point model = mapper.selectById(mapId, layerId, pointId);
            // The 404 is thrown inside try, so finally still closes the session.
            if (model == null) throw new WebApplicationException(404);
            return model;
        } finally {
            session.close();
        }
    }

    /**
     * Upsert: reads the current row and then inserts or updates in the same session. The ids from
     * the path overwrite any ids in the body, so the body cannot move a point to another map,
     * layer or id.
     */
    @PUT
    @Path("{pointId}")
    @Consumes({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
    public void createOrUpdate(@PathParam("mapId") String mapId, @PathParam("layerId") String layerId, @PathParam("pointId") String pointId, Point model) {
        SqlSession session = ConnectionFactory.getInstance().getSqlSessionFactory().openSession();
        try {
            PointMapper mapper = session.getMapper(PointMapper.class);
            Point curr = mapper.selectById(mapId, layerId, pointId);
            model.setLayerId(layerId);
            model.setMapId(mapId);
            model.setId(pointId);
            if (curr == null) {
                mapper.insert(model);
            } else {
                mapper.update(model);
            }
            // openSession() starts without auto-commit, so without this commit the insert or
            // update is rolled back when the session closes.
            session.commit();
        } finally {
            session.close();
        }
    }


    @DELETE
    @Path("{pointId}")
    @Consumes({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
    public void delete(@PathParam("mapId") String mapId, @PathParam("layerId") String layerId, @PathParam("pointId") String pointId) {
        SqlSession session = ConnectionFactory.getInstance().getSqlSessionFactory().openSession();
        try {
            PointMapper mapperP = session.getMapper(PointMapper.class);
            // Deletes without checking that the point exists, so deleting a missing point also
            // completes without error.
            mapperP.delete(mapId, layerId, pointId);
            session.commit();
        } finally {
            session.close();
        }
    }

}
