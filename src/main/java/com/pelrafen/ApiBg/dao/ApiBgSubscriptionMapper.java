/*
 * Maps the ApiBgSubscription table to ApiBgSubscriptionSql rows through MyBatis annotations. The
 * two selects may be answered from the statement cache. The delete and the insert flush that
 * cache, so reads made after a change do not return stale rows.
 */
package com.pelrafen.ApiBg.dao;

import java.util.List;

import org.apache.ibatis.annotations.Delete;
import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Options;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Result;
import org.apache.ibatis.annotations.Results;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.type.JdbcType;

public interface ApiBgSubscriptionMapper {
    
    @Select("SELECT * FROM ApiBgSubscription")
    @Results({
        // fromDate is read with the TIMESTAMP JDBC type into the java.util.Date property.
        @Result(property="subscriptionId"),
        @Result(property="fromDate", jdbcType = JdbcType.TIMESTAMP),
        @Result(property="data")
    })
    @Options(useCache=true)
    public List<ApiBgSubscriptionSql> selectAll() ;

    /**
     * The id is bound as a prepared-statement parameter. With a single-object return type, MyBatis
     * returns null when no row matches and throws when more than one row does.
     */
    @Select("SELECT * FROM ApiBgSubscription WHERE subscriptionId = #{subscriptionId}")
    @Results({
        @Result(property="subscriptionId"),
        @Result(property="fromDate", jdbcType = JdbcType.TIMESTAMP),
        @Result(property="data")
    })    
    @Options(useCache=true)
    public ApiBgSubscriptionSql selectBySubscriptionId(@Param("subscriptionId") String subscriptionId) ;
    
    @Delete("DELETE FROM ApiBgSubscription WHERE subscriptionId = #{subscriptionId}")
    @Options(flushCache=true)
    public void deleteBySubscriptionId(@Param("subscriptionId") String subscriptionId);
    
    /**
     * The three column values come from the getters of the passed object.
     */
    @Insert("INSERT INTO ApiBgSubscription (subscriptionId, fromDate, data) VALUES (#{subscriptionId}, #{fromDate}, #{data})")
    @Options(flushCache=true)
    public void insertData(ApiBgSubscriptionSql subscription);
}
