/*
 * Maps rows of the point table, each keyed by map id, layer id and point id. Reads work by layer
 * or by single point, and deletes work at three scopes: one point, a whole layer or a whole map.
 * Each write flushes the statement cache.
 */
package com.pelrafen.dao;

import com.pelrafen.itvclient.model.map.Point;

import java.util.List;

import org.apache.ibatis.annotations.Delete;
import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Options;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Result;
import org.apache.ibatis.annotations.Results;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;

public interface PointMapper {
	
	/**
	 * Returns the points of one layer of one map; the same layer id under another map is not
	 * included.
	 */
	@Select("SELECT * FROM point WHERE mapId = #{mapId} AND layerId = #{layerId}")
	@Results(value = { 
			@Result(property="mapId"), 
			@Result(property="layerId"), 
			@Result(property="id"),
			@Result(property="angle"), 
			@Result(property="x"),
			@Result(property="y")
	})
	List<Point> selectAll(@Param("mapId") String mapId, @Param("layerId") String layerId);
	
	@Select("SELECT * FROM point WHERE mapId = #{mapId} AND layerId = #{layerId} AND id = #{id}")
	@Results(value = { 
			@Result(property="mapId"), 
			@Result(property="layerId"), 
			@Result(property="id"),
			@Result(property="angle"), 
			@Result(property="x"),
			@Result(property="y")
	})	
	Point selectById(@Param("mapId") String mapId, @Param("layerId") String layerId, @Param("id") String id);

	@Insert("INSERT INTO point (mapId, layerId, id, angle, x, y) VALUES (#{mapId}, #{layerId}, #{id}, #{angle}, #{x}, #{y})")
	@Options(flushCache=true)
	void insert(Point point);
	
	/**
	 * Changes only angle and position; the three key fields select the row, so moving a point to
	 * another layer or map needs a delete and an insert.
	 */
	@Update("UPDATE point SET angle = #{angle}, x = #{x}, y=#{y} WHERE mapId = #{mapId} AND layerId = #{layerId} AND id = #{id}")
	@Options(flushCache=true)
	void update(Point point);
	
	@Delete("DELETE FROM point WHERE mapId = #{mapId} AND layerId = #{layerId} AND id = #{id}")
	@Options(flushCache=true)
	void delete(@Param("mapId") String mapId, @Param("layerId") String layerId, @Param("id") String id);
	
	@Delete("DELETE FROM point WHERE mapId = #{mapId} AND layerId = #{layerId}")
	@Options(flushCache=true)
	void deleteByLayerId(@Param("mapId") String mapId, @Param("layerId") String layerId);

	/**
	 * Removes the points of every layer of the map.
	 */
	@Delete("DELETE FROM point WHERE mapId = #{mapId}")
	@Options(flushCache=true)
	void deleteByMapId(@Param("mapId") String mapId);
}
