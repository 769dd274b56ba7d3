package com.sytatec.au.foundation.network;

import java.io.InputStream;

/**
 * HTTP result object for RESTFul API requests.
 * 
 */
class HttpResult
{
  /**
   * stream is null for a 304 and must be closed by whoever receives this result. etag may be null.
   */
  final int         statusCode;
  final InputStream stream;
  final String      etag;

  /**
   * HttpResult constructor
   * 
   * @param statusCode
   * @param stream
   * @param etag
   */
  HttpResult(int statusCode, InputStream stream, String etag)
  {
    this.statusCode = statusCode;
    this.stream = stream;
    this.etag = etag;
  }
}
