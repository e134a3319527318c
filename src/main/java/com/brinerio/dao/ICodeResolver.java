/*
 * Declares status-code lookups for message and HTTP code, and filling a DbResult.
 */
package com.brinerio.dao;

import com.brinerio.dao.model.DbResult;

public interface ICodeResolver {

  public String getMessage(String statusCode);

  public String getHttpCode(String statusCode);

  public void resolveCode(DbResult r);

}
