/*
 * Keeps one process-wide MyBatis SqlSessionFactory, built from a configuration stream and
 * registered with four mapper interfaces.
 */
package com.pelrafen.dao;

import com.pelrafen.counter.dao.EventMapper;
import com.pelrafen.extdb.dao.ExtDbMapper;

import java.io.InputStream;
import java.util.Properties;

import org.apache.ibatis.session.SqlSessionFactory;
import org.apache.ibatis.session.SqlSessionFactoryBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConnectionFactory {

	private Logger log = LoggerFactory.getLogger(ConnectionFactory.class);
	
	private SqlSessionFactory sqlSessionFactory;
	public static ConnectionFactory _instance;
	
	/**
	 * A null stream leaves the factory null, and getSqlSessionFactory then returns null.
	 */
	private ConnectionFactory(InputStream is, String env, Properties props) {
		if (is != null) {
			sqlSessionFactory = new SqlSessionFactoryBuilder().build(is, env, props);
			sqlSessionFactory.getConfiguration().addMapper(SubscriptionMapper.class);
			sqlSessionFactory.getConfiguration().addMapper(EventMapper.class);
			sqlSessionFactory.getConfiguration().addMapper(ExtDbMapper.class);
			sqlSessionFactory.getConfiguration().addMapper(PointMapper.class);
		}		
	}
	
	public SqlSessionFactory getSqlSessionFactory() {
		return sqlSessionFactory;
	}
	
	/**
	 * Only the first call builds the instance; later calls ignore their arguments and return that
	 * instance unchanged.
	 */
	public static ConnectionFactory initInstance(InputStream is, String env, Properties props) {
		if (_instance == null) {
			_instance = new ConnectionFactory(is, env, props);
		}
		return _instance;
	}
	
	/**
	 * Returns null until initInstance has run.
	 */
	public static ConnectionFactory getInstance() {
		return _instance;
	}
}
