/*
 * Keeps one ResultMapper per result class in a map. Registering a class again replaces its mapper,
 * and looking up an unregistered class throws an exception naming that class.
 */
package com.brinerio.dao.sp;

import java.util.HashMap;
import java.util.Map;

public class MapperFactory implements IMapperFactory {

	private Map<Class<?>,ResultMapper<?>> mappers=new HashMap<Class<?>,ResultMapper<?>>();
	
	@Override
	public <T> void registerMapper(Class<T> claz, ResultMapper<T> mapper) {
		mappers.put(claz, mapper);
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T> ResultMapper<T> getMapper(Class<T> claz) throws Exception {
		ResultMapper<T> mapper=(ResultMapper<T>) mappers.get(claz);
		if(mapper==null){
			throw new Exception("Class "+claz.getCanonicalName()+" 对应的ResultMapper没有注册到MapperFactory或者没有定义");
		}
		return mapper;
	}

}
