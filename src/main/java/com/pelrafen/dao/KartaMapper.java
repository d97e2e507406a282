/*
 * Maps plain create, read, update and delete on the karta table for Karta objects keyed by id.
 * Reads are cached, and each write flushes the cache so that a read after a change sees it.
 */
package com.pelrafen.dao;

import com.pelrafen.itvclient.model.map.Karta;

import java.util.List;

import org.apache.ibatis.annotations.Delete;
import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Options;
import org.apache.ibatis.annotations.Result;
import org.apache.ibatis.annotations.Results;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;

public interface KartaMapper {
    
    @Select("SELECT * FROM karta")
	@Results(value = { 
			@Result(property="id"), 
			@Result(property="name")
	})
    @Options(useCache = true)
    List<Karta> selectAll();
    
    /**
     * Returns null when no row has the given id.
     */
    @Select("SELECT * FROM karta WHERE id = #{id}")
	@Results(value = { 
			@Result(property="id"), 
			@Result(property="name")
	})
    @Options(useCache = true)
    Karta selectById(String id);
 
    /**
     * Only the name can change; an id with no matching row updates nothing.
     */
    @Update("UPDATE karta SET name = #{name} WHERE id = #{id}")
    @Options(flushCache=true)
    void update(Karta karta);
    
    @Delete("DELETE FROM karta WHERE id = #{id}")
    @Options(flushCache=true)
    void delete(String id);
    
    @Insert("INSERT INTO karta (id, name) VALUES (#{id}, #{name})")
    @Options(flushCache=true)
    void insert(Karta karta);

}
