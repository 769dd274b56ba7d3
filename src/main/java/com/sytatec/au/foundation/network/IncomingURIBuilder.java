package com.sytatec.au.foundation.network;

import android.net.Uri;

import com.sytatec.au.foundation.preference.PushVideoPreferences;
import com.sytatec.au.foundation.service.ServiceBroker;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Objects;

/**
 * A HTTP URI builder to build API requests.
 * 
 */
public class IncomingURIBuilder
{
  /**
   * The possible API versions.
   * 
   */
  public enum ApiVersion
  {
    /**
     * API version 1
     */
    API_VERSION_1("1"),

    /**
     * API version 2
     */
    API_VERSION_2("2");

    /**
     * Path segment "1" or "2", inserted before every path that appendPath adds.
     */
    final String mVersion;

    private ApiVersion(String apiVersion)
    {
      mVersion = apiVersion;
    }
  }

  private Uri.Builder          uriBuilder;
  private final ApiVersion     version;
  private final String         accessToken;

  /**
   * IncomingURIBuilder constructor
   * 
   * @param version
   *          API version.
   * @param accessToken
   *          Access token.
   */
  public IncomingURIBuilder(ApiVersion version, String accessToken)
  {
    this.version = version;
    // Fails with the message "null broker" before the preferences lookup.
    Objects.requireNonNull(ServiceBroker.getInstance(), "null broker");
    String domain = ServiceBroker.getInstance().getService(PushVideoPreferences.class).getDomain();
    // The base URI comes from the domain stored in preferences.
    this.uriBuilder = Uri.parse(domain).buildUpon();
    this.accessToken = accessToken;
  }

  /**
   * Add the access token to the builder.
   * 
   * @return IncomingURIBuilder.
   */
  public final IncomingURIBuilder addAccessToken()
  {
    // A null or empty token adds no query parameter.
    if (accessToken != null && !accessToken.isEmpty())
    {
      this.uriBuilder.appendQueryParameter("access_token", accessToken);
    }
    return this;
  }

  /**
   * Add a HTTP query parameter to the builder.
   * 
   * @param key
   *          Query key.
   * @param value
   *          Query value.
   * @return IncomingURIBuilder.
   */
  public final IncomingURIBuilder addQueryParameter(String key, String value)
  {
    this.uriBuilder.appendQueryParameter(key, value);
    return this;
  }

  /**
   * Build a URI based on the added parameters.
   * 
   * @return Uri.
   */
  public final URI build()
  {
    // Returns null if the built string is not a valid java.net.URI.
    URI uri = null;
    try
    {
      Uri built = uriBuilder.build();
      uri = new URI(built.toString());
    }
    catch(URISyntaxException e)
    {
      e.printStackTrace();
    }
    return uri;
  }

  /**
   * Add the path 'install'.
   * 
   * @return IncomingURIBuilder.
   */
  public final IncomingURIBuilder addInstall()
  {
    appendPath("install");
    return this;
  }

  private IncomingURIBuilder appendVersionPath()
  {
    uriBuilder.appendPath(this.version.mVersion);
    return this;
  }

  /**
   * Append a path to the API request.
   * 
   * @param path
   *          Path.
   * @return IncomingURIBuilder.
   */
  public final IncomingURIBuilder appendPath(String path)
  {
    // Every call adds the version segment again, so appendPath("a") then appendPath("b") gives
    // /2/a/2/b.
    appendVersionPath();
    uriBuilder.appendPath(path);
    return this;
  }

}
