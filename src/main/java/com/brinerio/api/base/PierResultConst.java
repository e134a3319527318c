/*
 * Holds the numeric and string forms of the OK and server-error status codes, plus the OK message.
 */
package com.brinerio.api.base;

public class PierResultConst {

  public final static int OK = 200;

  public final static int SERVER_ERROR = 500;

  public final static String CODE_OK = "200";

  public final static String CODE_SERVER_ERROR = "500";

  public final static String MESSAGE_OK = "OK";

}
