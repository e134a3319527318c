/*
 * Maps a result class to the ResultMapper that builds instances of it.
 */
package com.brinerio.dao.sp;

public interface IMapperFactory {

	public <T> void registerMapper(Class<T> claz,ResultMapper<T> mapper);
	
	public <T> ResultMapper<T> getMapper(Class<T> claz) throws Exception;
}
