/*
 * Registry table access through MyBatis: list all rows, read one by id, insert, update and delete
 * by id. ExtDbResource pairs selectById with insert or update to upsert. The list query uses the
 * statement cache and every write flushes it, so a list after a write sees the change.
 */
package com.pelrafen.extdb.dao;

import com.pelrafen.extdb.model.Registry;

import java.util.List;

import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Options;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Result;
import org.apache.ibatis.annotations.Results;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;

public interface ExtDbMapper {
    
    @Select("SELECT * FROM Registry")
    @Results({
        // Each Result names only a property, so it reads the column of the same name.
        @Result(property = "id"),
        @Result(property = "driverName"),
        @Result(property = "model"),
        @Result(property = "color"),
        @Result(property = "description")
    })
    @Options(useCache = true)
    List<Registry> getRecords();

    @Select("SELECT * FROM Registry WHERE id = #{id}")
    @Results({
        @Result(property = "id"), 
        @Result(property = "driverName"), 
        @Result(property = "model"), 
        @Result(property = "color"), 
        @Result(property = "description")
    })
    public Registry selectById(@Param("id") String id);
    
    /**
     * The caller sets id first; the column values come from the Registry getters.
     */
    @Insert("INSERT INTO Registry (id, driverName, model, color, description) "
            + "VALUES (#{id}, #{driverName}, #{model}, #{color}, #{description})")
    @Options(flushCache = true)
    void insert(Registry registry);

    @Update("UPDATE Registry SET driverName=#{driverName}, model=#{model}, color=#{color}, "
            + "description = #{description} WHERE id = #{id}")
    @Options(flushCache = true)
    void update(Registry registry);

    @Insert("DELETE FROM Registry where id = #{id}")
    @Options(flushCache = true)
    void delete(@Param("id") String id);

}
