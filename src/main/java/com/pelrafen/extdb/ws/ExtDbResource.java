/*
 * Exposes the Registry table under /extdb/: GET lists rows, PUT /{id} and POST upsert one row, and
 * DELETE /{id} removes one. Each request opens its own SqlSession from the shared
 * ConnectionFactory and closes it in finally. Writes commit explicitly, so an exception before
 * commit leaves nothing committed. Ids are upper-cased with the English locale before every write
 * or lookup, so "ab1" and "AB1" address the same row.
 */
package com.pelrafen.extdb.ws;

import com.pelrafen.dao.ConnectionFactory;
import com.pelrafen.extdb.dao.ExtDbMapper;
import com.pelrafen.extdb.model.Registry;
import com.pelrafen.ws.BaseResource;

import java.util.List;
import java.util.Locale;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.apache.commons.lang3.StringUtils;
import org.apache.ibatis.session.SqlSession;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/extdb/")
public class ExtDbResource extends BaseResource {
    private static Logger log = LoggerFactory.getLogger(ExtDbResource.class);

    @GET
    @Produces({MediaType.APPLICATION_XML + ";charset=UTF-8", MediaType.APPLICATION_JSON + ";charset=UTF-8"})
    public List<Registry> getList() {
        SqlSession session = ConnectionFactory.getInstance().getSqlSessionFactory().openSession();
        try {
            ExtDbMapper mapper = session.getMapper(ExtDbMapper.class);
            return mapper.getRecords();
        } finally {
            session.close();
        }
    }
    
    @PUT
    @Path("{id}")
    @Consumes(MediaType.APPLICATION_JSON)
    public void create(@PathParam("id") String id, Registry registry) {
        // A null or empty id writes nothing; the void method still returns normally to the client.
        if (StringUtils.isEmpty(id)) {
            log.warn("Id is empty. Skip.");
            return;
        }
        
        // Locale.ENGLISH keeps case mapping independent of the server's default locale.
        id = StringUtils.upperCase(id, Locale.ENGLISH);        
        SqlSession session = ConnectionFactory.getInstance().getSqlSessionFactory().openSession();
        
        try {
            ExtDbMapper mapper = session.getMapper(ExtDbMapper.class);
            // Select-then-write: an existing row is updated, otherwise a new one is inserted.
            Registry curr = mapper.selectById(id);
            // The path id wins over any id sent in the body.
            registry.setId(id);
            if (curr == null) {
                mapper.insert(registry);
            }
            else {
                mapper.update(registry);
            }
            session.commit();
        } finally {
            session.close();
        }
        
    }

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    public void create(Registry registry) {
        if (StringUtils.isEmpty(registry.getId())) {
            log.warn("Id is empty. Skip.");
            return;
        }
        
        // The id comes from the body here, normalised the same way as the PUT path id.
        registry.setId(StringUtils.upperCase(registry.getId(), Locale.ENGLISH));
        SqlSession session = ConnectionFactory.getInstance().getSqlSessionFactory().openSession();
        try {
            ExtDbMapper mapper = session.getMapper(ExtDbMapper.class);
            Registry curr = mapper.selectById(registry.getId());
            if (curr == null) {
                mapper.insert(registry);
            }
            else {
                mapper.update(registry);
            }
            session.commit();
        } finally {
            session.close();
        }
    }
    
    
    @DELETE
    @Path("{id}")
    @Consumes({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
    public void delete(@PathParam("id") String id) {
        // No empty-id check here; the id is only upper-cased before the delete.
        SqlSession session = ConnectionFactory.getInstance().getSqlSessionFactory().openSession();
        try {
            ExtDbMapper mapper = session.getMapper(ExtDbMapper.class);
            // Ids are stored in upper case
            mapper.delete(StringUtils.upperCase(id, Locale.ENGLISH));
            session.commit();
        }
        finally {
            session.close();
        }
    }
}
