/*
 * Stores and reads counter events in the Events table through MyBatis annotations. An insert
 * flushes the statement cache, so the cached range query that follows sees the new rows. That
 * query returns only IN and OUT events of one object type whose stop time falls within a date
 * range.
 */
package com.pelrafen.counter.dao;

import com.pelrafen.counter.model.EventModel;

import java.util.Date;
import java.util.List;

import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Options;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Result;
import org.apache.ibatis.annotations.Results;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.type.JdbcType;

public interface EventMapper {
	/**
	 * Writes every column except id; no generated key is requested, so the id on the passed model
	 * is left unchanged.
	 */
	@Insert("INSERT INTO Events (objType, objId, action, dateStart, dateStartEnd, dateStop, dateStopEnd, fuzzy, failed) "
			+ "VALUES (#{objType}, #{objId}, #{action}, #{dateStart}, #{dateStartEnd}, #{dateStop}, #{dateStopEnd}, #{fuzzy}, #{failed})")
	@Options(flushCache=true)
	void insert(EventModel event);
	
	/**
	 * BETWEEN includes both ends, so an event stopping exactly at dateTo is returned both for this
	 * range and for a range that starts there.
	 */
	@Select("SELECT * FROM Events WHERE objType = #{objType} AND dateStop BETWEEN CAST (#{dateFrom,jdbcType=TIMESTAMP} AS datetime) AND  CAST (#{dateTo,jdbcType=TIMESTAMP} as datetime) "
			+ "AND action IN ('IN', 'OUT')")
	@Results(value = { 
			@Result(property="id"), 
			@Result(property="objType"), 
			@Result(property="objId"), 
			@Result(property="action"),
			@Result(property="dateStart", jdbcType=JdbcType.TIMESTAMP),
			@Result(property="dateStartEnd", jdbcType=JdbcType.TIMESTAMP),
			@Result(property="dateStop", jdbcType=JdbcType.TIMESTAMP),
			@Result(property="dateStopEnd", jdbcType=JdbcType.TIMESTAMP),
			@Result(property="fuzzy", jdbcType=JdbcType.BOOLEAN),
			@Result(property="failed", jdbcType=JdbcType.BOOLEAN)
	})
	@Options(useCache = true)
	List<EventModel> getEvents(@Param("objType") String objType, @Param("dateFrom") Date dateFrom, @Param("dateTo") Date dateTo);
}
