/*
 * Declares a string-keyed cache with single and bulk puts, lookup and clear.
 */
package com.brinerio.cache;

import java.util.Map;

public interface ICache<T> {

  public void clear();

  public void put(String key, T value);

  public T get(String key);

  public void putAll(Map<String, T> map);

}
