/*
 * Runnable that sends one ApiRequest as PUT through HttpRestClient.executeRequest on whichever
 * executor it is submitted to; results arrive only as the events that executeRequest dispatches.
 */
package com.sytatec.au.foundation.network;

import com.sytatec.au.foundation.encodable.ApiRequest;
import com.sytatec.au.foundation.tool.LogIncoming;

public class PutRequestTask implements Runnable
{
  final HttpRestClient client;
  final ApiRequest request;

  /**
   * PutRequestTask
   * 
   * @param client API client
   * @param request API request
   */
  public PutRequestTask(HttpRestClient client, ApiRequest request)
  {
    this.client = client;
    this.request = request;
  }

  @Override
  public void run()
  {
    try
    {
      client.executeRequest(request, "PUT");
    }
    catch(Exception e)
    {
      // Logs anything executeRequest lets escape, under the client's tag.
      LogIncoming.logError(HttpRestClient.TAG, "HTTP request " + request.buildUri() + " failed: " + e.getMessage(), e);
    }
  }

}
