/*
 * Base for ICache implementations that keep their entries in a map the caller supplies.
 */
package com.brinerio.cache;

import java.util.Map;

public abstract class AbstractCache<T> implements ICache<T> {

  protected Map<String, T> cache;

  public AbstractCache(Map<String, T> cache) {
    this.cache = cache;
  }

}
