/*
 * Maps rows of the Layer table, each identified by its map id together with its own id, so every
 * lookup, update and delete filters on both. The background image travels as a BLOB column, and
 * every write flushes the statement cache.
 */
package com.pelrafen.dao;

import com.pelrafen.itvclient.model.map.Layer;

import java.util.List;
import java.util.Set;

import org.apache.ibatis.annotations.Delete;
import org.apache.ibatis.annotations.DeleteProvider;
import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Options;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Result;
import org.apache.ibatis.annotations.Results;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;
import org.apache.ibatis.type.JdbcType;

public interface LayerMapper {
	/**
	 * Returns every layer of one map; a map with no layers gives an empty list.
	 */
	@Select("SELECT * FROM Layer WHERE mapId=#{mapId}")
	@Results(value = { 
			@Result(property="id"),
			@Result(property="mapId"),
			@Result(property="width"),
			@Result(property="height"),
			@Result(property="zoomMin"),
			@Result(property="zoomMax"),
			@Result(property="zoomDef"),
			@Result(property="zoomStep"),
			@Result(property="name"),
			@Result(property="background", jdbcType=JdbcType.BLOB)
	})
	List<Layer> selectAll(@Param("mapId") String mapId);

	@Select("SELECT * FROM Layer WHERE mapId=#{mapId} AND id=#{id}")
	@Results(value = { 
			@Result(property="id"),
			@Result(property="mapId"),
			@Result(property="width"),
			@Result(property="height"),
			@Result(property="zoomMin"),
			@Result(property="zoomMax"),
			@Result(property="zoomDef"),
			@Result(property="zoomStep"),
			@Result(property="name"),
			@Result(property="background", jdbcType=JdbcType.BLOB)
	})
	Layer selectById(@Param("mapId") String mapId, @Param("id") String id);

 	/**
 	 * The passed layer must carry mapId and id, which pick the row and are never changed; every
 	 * other column, background included, is overwritten.
 	 */
 	@Update("UPDATE Layer SET width = #{width}, height = #{height}, zoomMin = #{zoomMin}, zoomMax = #{zoomMax}, zoomDef=#{zoomDef}, zoomStep=#{zoomStep}, name = #{name}, background = #{background} WHERE  mapId=#{mapId} AND id=#{id}")
	@Options(flushCache=true)
	void update(Layer layer);

	@Delete("DELETE FROM Layer WHERE mapId=#{mapId} AND id=#{id}")
	@Options(flushCache=true)
	void delete(@Param("mapId") String mapId, @Param("id") String id);
	
	/**
	 * Removes all layers of one map in a single statement.
	 */
	@Delete("DELETE FROM Layer WHERE mapId = #{mapId}")
	@Options(flushCache=true)
	void deleteByMapId(@Param("mapId") String mapId);

	@Insert("INSERT INTO Layer (id, mapId, width, height, zoomMin, zoomMax, zoomDef, zoomStep, name, background) "
			+ "VALUES (#{id}, #{mapId}, #{width}, #{height}, #{zoomMin}, #{zoomMax}, #{zoomDef}, #{zoomStep}, #{name}, #{background})")
	@Options(flushCache=true)
	void insert(Layer layer);

	/**
	 * The SQL is built at call time by SqlProviders.deleteUnexistant from the ids, so the table it
	 * touches and its handling of null and empty input are set there.
	 */
	@Options(flushCache=true)
	@DeleteProvider(type = SqlProviders.class, method = "deleteUnexistant")
	void clearUp(Set<String> ids);
}
