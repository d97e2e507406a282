/*
 * Maps Subscription rows, each tied to a device id and grouped by user name, with cached reads by
 * device or user and writes that flush the cache. fromDate is read as a timestamp, and msgIndex is
 * the only field that can be changed in place.
 */
package com.pelrafen.dao;

import com.pelrafen.itvclient.model.Subscription;

import java.util.List;

import org.apache.ibatis.annotations.Delete;
import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Options;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Result;
import org.apache.ibatis.annotations.Results;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;
import org.apache.ibatis.type.JdbcType;

public interface SubscriptionMapper {
	@Select("SELECT * FROM Subscription")
	@Results(value = { 
			@Result(property="deviceId"), 
			@Result(property="userparam"),
			@Result(property="servername"),
			@Result(property="fromDate", jdbcType=JdbcType.TIMESTAMP),
			@Result(property="msgIndex"),
			@Result(property="username")
	})
	@Options(useCache = true)
	List<Subscription> selectAll();
	
	/**
	 * Returns a single Subscription, so more than one row for a device makes MyBatis fail the
	 * call; no row gives null.
	 */
	@Select("SELECT * FROM Subscription WHERE deviceId = #{deviceId}")
	@Results(value = { 
			@Result(property="deviceId"), 
			@Result(property="userparam"),
			@Result(property="servername"),
			@Result(property="fromDate", jdbcType=JdbcType.TIMESTAMP),
			@Result(property="msgIndex"),
			@Result(property="username")
	})
	@Options(useCache = true)
	Subscription selectByDeviceId(@Param("deviceId") String deviceId);
	
	@Select("SELECT * FROM Subscription WHERE username = #{username}")
	@Results(value = { 
			@Result(property="deviceId"), 
			@Result(property="userparam"),
			@Result(property="servername"),
			@Result(property="fromDate", jdbcType=JdbcType.TIMESTAMP),
			@Result(property="msgIndex"),
			@Result(property="username")
	})
	@Options(useCache = true)
	List<Subscription> selectByUsername(@Param("username") String login);

	@Delete("DELETE FROM Subscription WHERE deviceId = #{deviceId}")
	@Options(flushCache=true)
	void deleteByDeviceId(@Param("deviceId") String deviceId);
	
	/**
	 * Removes every subscription of the user at once.
	 */
	@Delete("DELETE FROM Subscription WHERE username = #{username}")
	@Options(flushCache=true)
	void deleteByUsername(@Param("username") String login);

	@Insert("INSERT INTO Subscription (deviceId, userparam, servername, fromDate, msgIndex, username) "
			+ "VALUES (#{deviceId}, #{userparam}, #{servername}, #{fromDate}, #{msgIndex}, #{username})")
	@Options(flushCache=true)
	void insert(Subscription subscription);

	/**
	 * Updates the message index of one device's subscription; a device with no row changes
	 * nothing.
	 */
	@Update("UPDATE Subscription set msgIndex = #{msgIndex} WHERE deviceId = #{deviceId}")
	@Options(flushCache=true)
	void update(@Param("deviceId") String deviceId, @Param("msgIndex") int msgIndex);
}
