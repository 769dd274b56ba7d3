/*
 * Sends the SDK's JSON API requests over HttpURLConnection and turns the replies into events.
 * postAsync and PutRequestTask call executeRequest, which encodes the request to JSON and sends it
 * through sendRequest and doHttpRequest. On status 200 it parses the body with parseResponse and
 * dispatches the request's success event; errors are reported to SensationService and dispatched
 * as failure events. fetchAsync does the same for GET on its own pool and accepts gzip. initialize
 * must run first because it sets serviceBroker, which the 401 path, onTick and downloadImage read,
 * and onTick builds the User-Agent that doHttpRequest sends.
 */
package com.sytatec.au.foundation.network;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;

import com.sytatec.au.foundation.EventManager;
import com.sytatec.au.foundation.encodable.ApiRequest;
import com.sytatec.au.foundation.encodable.ApiResponse;
import com.sytatec.au.foundation.encodable.EncodingUtils;
import com.sytatec.au.foundation.encodable.JSONResponse;
import com.sytatec.au.foundation.preference.PushVideoPreferences;
import com.sytatec.au.foundation.service.IncomingServiceInterface;
import com.sytatec.au.foundation.service.ServiceBroker;
import com.sytatec.au.foundation.tool.Hardware;
import com.sytatec.au.foundation.tool.LogIncoming;
import com.sytatec.au.sdk.analytics.sensation.SensationService;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class HttpRestClient implements IncomingServiceInterface
{
  /**
   * Also used by PutRequestTask as its log tag.
   */
  static final String           TAG           = "HttpRestClient";

  // content larger than this length will be zipped
  public static long            gzipThreshold = 256L;

  // service data
  ServiceBroker                 serviceBroker;
  /**
   * Set by initialize and again by each executeRequest; doHttpRequest and readErrorResponse
   * dispatch 304 and error events through it, so it must be set before a GET or log upload reaches
   * those paths.
   */
  private EventManager          eventManager;

  // request tasks
  /**
   * Allows 2 + 2 RESTful API connections.
   */
  public ExecutorService        postExecutor  = Executors.newFixedThreadPool(2);
  /**
   * GETs run here, apart from postExecutor, so up to two fetches and two posts can be in flight at
   * once; pause shuts only this pool down.
   */
  private ExecutorService       fetchExecutor = Executors.newFixedThreadPool(2);

  // request headers
  public String                 userAgent;

  /**
   * HttpRestClient constructor
   */
  public HttpRestClient()
  {
  }

  /**
   * Submit a HTTP POST request to the post thread pool
   * 
   * @param request API request
   */
  public final void postAsync(final ApiRequest request)
  {
    // Runs on a pool thread so the caller returns at once; results arrive only as the events that
    // executeRequest dispatches.
    postExecutor.submit(new Runnable()
    {

      @Override
      public void run()
      {
        // post an API request
        try
        {
          executeRequest(request, "POST");
        }
        catch(Exception e)
        {
          // Catches anything executeRequest lets escape so a failure still gets logged; buildUri
          // is called again only to name the request in the log.
          LogIncoming.logError(TAG, "HTTP request " + request.buildUri() + " failed: " + e.getMessage(), e);
        }
      }

    });
  }

  /**
   * Execute an API request in the given connection
   * 
   * @param request
   *          API request.
   * @param httpMethod
   *          "POST" or "PUT"
   */
  Object executeRequest(ApiRequest request, String httpMethod)
  {
    // Looked up on every call so the dispatches below and in doHttpRequest have a manager even
    // when this runs before initialize.
    eventManager = ServiceBroker.getInstance().getService(EventManager.class);
    // Read before the try so the catch block can tag the failure event with the same method.
    int method = request.getMethod();
    try
    {
      Map<String, Object> map = request.toEncodedMap();
      String requestString = EncodingUtils.toJson(map);

      // make sure we are sending content
      if (requestString == null)
      {
        // Caught by the catch block below, so a null payload becomes a -5000 failure event rather
        // than an exception for the caller.
        throw new IllegalArgumentException("Request payload must not be null");
      }

      if (LogIncoming.enabled)
      {
        LogIncoming.logDebug(TAG, "Make " + httpMethod + " request '" + requestString);
      }

      // send request
      Map<String, String> headers = new HashMap<String, String>();
      headers.put("Content-Type", "application/json");
      HttpResult result = sendRequest(request, httpMethod, headers, requestString);

      // Only 200 is parsed here; doHttpRequest has already dispatched events for 304 and error
      // codes, so for those the stream is just closed and null is returned.
      if (result.statusCode == 200)
      {
        ApiResponse response = parseResponse(request, result);
        eventManager.dispatch(method, request.getSuccessEventType(), response);
        return response;
      }
      else
      {
        closeQuietly(result.stream);
      }
    }
    catch(Exception e)
    {
      if (LogIncoming.enabled)
      {
        e.printStackTrace();
        LogIncoming.logWarning(TAG, "http response error " + e.getMessage());
      }
      // The fixed code 2013 is also what readErrorResponse reports, so transport exceptions and
      // HTTP error statuses share one code.
      ServiceBroker.getInstance().getService(SensationService.class)
          .reportUnrecoverableError(2013, e.getMessage(), null);

      // A negative code cannot clash with the real HTTP status that readErrorResponse puts in its
      // ErrorResponse, so listeners can tell a thrown exception from a server error.
      ErrorResponse response = new ErrorResponse(-5000, e.getMessage());
      eventManager.dispatch(method, request.getFailureEventType(), response);
    }
    // Null means there is no parsed response: either the status was not 200 or an exception was
    // thrown.
    return null;
  }

  private HttpResult sendRequest(ApiRequest request, String httpMethod, Map<String, String> headers, String body)
      throws IOException
  {
    // A null file makes the body string the only upload source.
    return doHttpRequest(request, httpMethod, headers, body, null, request.buildUri().toURL());
  }

  private HttpResult doHttpRequest(ApiRequest request, String httpMethod, Map<String, String> headers, String body,
      File file, URL url) throws IOException
  {
    // get an etag from the newest request with matching endpoint
    if (request != null)
    {
      // The request's endpoint value is sent as the if-none-match header when it is non-empty, so
      // a server that matches it can answer 304.
      String etag = request.getEndpoint();
      if (etag != null && !etag.isEmpty())
      {
        headers.put("if-none-match", etag);
      }
    }
    BufferedWriter writer = null;
    BufferedReader reader = null;
    InputStream stream = null;
    try
    {
      if (url == null)
      {
        throw new IllegalArgumentException("Request URI must be set");
      }

      // userAgent stays null until onTick has run, so requests made before then carry no custom
      // User-Agent.
      if (userAgent != null)
      {
        headers.put("User-Agent", userAgent);
      }

      // Open connection
      HttpURLConnection connection = (HttpURLConnection) url.openConnection();
      connection.setRequestMethod(httpMethod);
      connection.setInstanceFollowRedirects(true);
      // Connecting and reading may each wait up to 60 seconds, so a stalled server can hold a pool
      // thread for about a minute per phase.
      connection.setReadTimeout(60000);
      connection.setConnectTimeout(60000);

      // add the headers
      for(Map.Entry<String, String> entry: headers.entrySet())
      {
        // Headers are copied to the connection here, before any body is written; a header put into
        // the map later, such as Content-Encoding in the gzip step, does not reach this
        // connection.
        connection.setRequestProperty(entry.getKey(), entry.getValue());
      }

      // Prepare the connection
      if (body != null)
      {
        // Writing a body makes this a request with output; with neither body nor file, the request
        // goes out when getResponseCode is called.
        connection.setDoOutput(true);
        writer = new BufferedWriter(new OutputStreamWriter(connection.getOutputStream(), "UTF-8"));
        writer.write(body);
        writer.flush();
        writer.close();
      }
      else if (file != null)
      {
        connection.setDoOutput(true);
        // The file is re-read as text line by line, and newLine writes each line ending back as
        // the platform line separator.
        reader = new BufferedReader(new FileReader(file));
        String line;

        // Example: a 300-byte file exceeds the default 256-byte threshold and is gzipped, while a
        // 200-byte file is sent plain; uploadLogFile sets the matching Content-Encoding header
        // itself because this put comes after the headers were applied.
        if (file.length() > gzipThreshold)
        {
          headers.put("Content-Encoding", "gzip");
          GZIPOutputStream gzipStream = new GZIPOutputStream(connection.getOutputStream());
          writer = new BufferedWriter(new OutputStreamWriter(gzipStream, "UTF-8"));
        }
        else
        {
          writer = new BufferedWriter(new OutputStreamWriter(connection.getOutputStream(), "UTF-8"));
        }

        while ( (line = reader.readLine()) != null)
        {
          writer.write(line);
          writer.newLine();
        }

        writer.flush();
        // Closing the writer also writes the gzip trailer when compression is on; closing it again
        // in the finally block has no further effect.
        writer.close();
        reader.close();
      }

      // Blocks until the server responds; the status code then decides which stream, if any, the
      // caller receives.
      int code = connection.getResponseCode();
      switch(code)
      {
        case 200:
          stream = connection.getInputStream();
          String encoding = connection.getContentEncoding();
          // The body is unwrapped only when the server declares gzip, which matches the
          // Accept-Encoding header that fetchAsync sends.
          if (encoding != null && encoding.equalsIgnoreCase("gzip"))
          {
            stream = new GZIPInputStream(stream);
          }
          break;

        // Not modified: 304 is dispatched as the event type with no payload, and the returned
        // stream stays null.
        case 304:
          if (request != null)
          {
            eventManager.dispatch(request.getMethod(), code, null);
          }
          if (LogIncoming.enabled)
          {
            LogIncoming.logInfo(TAG, "Resource not modified: " + url);
          }
          break;

        case 401:
          // we have an invalid access token, clear it and fall through to the error handling
          serviceBroker.getService(PushVideoPreferences.class).setAccessToken(null);

        // Every other status, including 401 after the token has been cleared, has its error body
        // read and a failure event sent by readErrorResponse.
        default:
          stream = readErrorResponse(request, connection, code);
          break;
      }

      // The response etag is carried in the result so parseResponse can store it in the response
      // label.
      String etag = connection.getHeaderField("etag");
      return new HttpResult(code, stream, etag);
    }
    finally
    {
      if (writer != null)
      {
        try
        {
          writer.close();
        }
        catch(IOException e)
        {
          // ignored
        }
      }
      closeQuietly(reader);
    }
  }

  private InputStream readErrorResponse(ApiRequest request, HttpURLConnection connection, int code) throws IOException
  {
    // getErrorStream may return null when the server sent no error body; the message then stays
    // empty.
    InputStream errorStream = connection.getErrorStream();
    String message = "";
    StringBuilder builder = new StringBuilder();
    if (errorStream != null)
    {
      // Lines are joined without separators, and the stream is read to its end, so the stream
      // returned below has nothing left to read and the caller only closes it.
      BufferedReader reader = new BufferedReader(new InputStreamReader(errorStream));
      String line;
      while ( (line = reader.readLine()) != null)
      {
        builder.append(line);
      }

      message = builder.toString();
      LogIncoming.logWarning(TAG, "Error response message: " + message);
    }

    final String codeString = String.valueOf(code);

    // Reported for every status other than 200 and 304, including log uploads, whose request is
    // null.
    ServiceBroker.getInstance().getService(SensationService.class)
        .reportUnrecoverableError(2013, codeString, message);

    // Log uploads pass a null request, so they get no failure event.
    if (request != null)
    {

      final int method = request.getMethod();

      ErrorResponse response = new ErrorResponse(code, message);
      eventManager.dispatch(method, request.getFailureEventType(), response);
    }
    return errorStream;
  }

  /**
   * Submit a HTTP GET request to the get thread pool.
   * 
   * @param request
   *          API request.
   */
  public final void fetchAsync(final ApiRequest request)
  {
    // Unlike postAsync, this sends no body and asks for gzip; for a reply other than 200, the only
    // events are those that doHttpRequest has already dispatched.
    fetchExecutor.submit(new Runnable()
    {

      @Override
      public void run()
      {
        HttpResult result = null;
        try
        {
          // Looked up on each run rather than read from the eventManager field.
          EventManager manager = ServiceBroker.getInstance().getService(EventManager.class);
          Map<String, String> headers = new HashMap<String, String>();
          headers.put("Accept-Encoding", "gzip");
          result = sendRequest(request, "GET", headers, null);

          if (result.statusCode == 200)
          {
            ApiResponse response = parseResponse(request, result);

            if (LogIncoming.enabled)
            {
              LogIncoming.logDebug(TAG, "Response: " + response);
            }

            manager.dispatch(request.getMethod(), request.getSuccessEventType(), response);
          }
        }
        catch(Exception e)
        {
          // A thrown GET only prints a stack trace; no failure event is dispatched for it.
          e.printStackTrace();
        }
        finally
        {
          try
          {
            // The stream is closed for every status, including one that parseResponse may already
            // have closed.
            if (result != null && result.stream != null)
            {
              result.stream.close();
            }
          }
          catch(IOException e)
          {
            // ignored
          }
        }
      }

    });
  }

  /**
   * Upload log file.
   */
  public final boolean uploadLogFile(File file, boolean wifiOnly)
  {
    boolean result = false;
    // A missing or null file returns false without sending anything.
    if (file != null && file.exists())
    {
      ServiceBroker broker = ServiceBroker.getInstance();
      boolean connected = broker.getService(Hardware.class).isWifiConnected();

      // With wifiOnly false the file is sent over any connection; with true and no wifi it returns
      // false, so LogUploadTask keeps the file.
      if (!wifiOnly || connected)
      {
        PushVideoPreferences preferences = broker.getService(PushVideoPreferences.class);
        IncomingURIBuilder builder = new IncomingURIBuilder(IncomingURIBuilder.ApiVersion.API_VERSION_2,
            preferences.getAccessToken());
        builder.appendPath("device_log");
        // appendPath puts the API version segment before device_log, and the token is added as the
        // access_token query parameter.
        URI uri = builder.addAccessToken().build();

        try
        {
          int size = (int) file.length();
          byte[] raw = new byte[size];

          BufferedInputStream stream = new BufferedInputStream(new FileInputStream(file));
          stream.read(raw, 0, size);
          stream.close();

          Map<String, String> headers = new HashMap<String, String>();
          headers.put("Content-Type", "text/plain");
          // Uses the same greater-than-gzipThreshold test as doHttpRequest, so this header matches
          // the way the body is actually encoded.
          if (size > gzipThreshold)
          {
            headers.put("Content-Encoding", "gzip");
          }
          // A null request skips the etag header and the event dispatches; result becomes true for
          // any status the server returns, and only an exception leaves it false.
          HttpResult reply = doHttpRequest(null, "POST", headers, null, file, uri.toURL());
          closeQuietly(reply.stream);

          result = true;
          if (LogIncoming.enabled)
          {
            LogIncoming.logInfo(TAG, "Uploaded log file ok: " + file + " Size = " + file.length());
          }
        }
        catch(Exception e)
        {
          if (LogIncoming.enabled)
          {
            LogIncoming.logWarning(TAG, "Failed to upload log file: " + file, e);
          }
        }
      }
      else
      {
        if (LogIncoming.enabled)
        {
          LogIncoming.logWarning(TAG, "No wifi. Deferring log file upload: " + file);
        }
      }
    }
    else
    {
      if (LogIncoming.enabled)
      {
        LogIncoming.logWarning(TAG, "Failed to upload log file. It doesn't exist. " + file);
      }
    }
    return result;
  }

  /**
   * Parse an API response from an http result.
   * 
   * @param request
   *          API request.
   * @param result
   *          HTTP result.
   * @return API response.
   */
  private static ApiResponse parseResponse(ApiRequest request, HttpResult result) throws IllegalAccessException,
      InstantiationException, IOException
  {
    ApiResponse response = null;
    // The request names its response type; a JSONResponse is created with its no-argument
    // constructor and gets the raw text body.
    Class<? extends ApiResponse> classType = request.getResponseClass();
    if (JSONResponse.class.equals(classType))
    {
      // simply return the content string
      response = (ApiResponse) classType.newInstance();
      ((JSONResponse) response).body = readStream(result.stream);
    }
    else
    {
      // Every other response type is decoded from the stream by EncodingUtils.
      response = (ApiResponse) EncodingUtils.parseResponse(result.stream, classType);
    }
    // The server's etag is stored in label, or null when the header was absent.
    response.label = result.etag;
    return response;
  }

  /**
   * Read in an input stream.
   * 
   * @param stream
   *          Stream input stream.
   * @return String result.
   */
  public static String readStream(InputStream stream) throws IOException
  {
    // Decodes as UTF-8 and adds a newline after every line, so a body of a, newline, b without a
    // final newline comes back as a, newline, b, newline.
    BufferedReader reader = new BufferedReader(new InputStreamReader(stream, "UTF-8"));

    // read out the content
    StringBuilder builder = new StringBuilder();
    try
    {
      String line;
      while ( (line = reader.readLine()) != null)
      {
        builder.append(line + "\n");
      }
      reader.close();
    }
    catch(IOException e)
    {
      // Logs and then rethrows, so callers still see the read failure.
      LogIncoming.logWarning(TAG, "csts1", e);
      throw e;
    }
    finally
    {
      try
      {
        // Also closes the caller's stream, so callers must not read it afterwards.
        stream.close();
        reader.close();
      }
      catch(IOException e)
      {
        LogIncoming.logWarning(TAG, "csts2", e);
        throw e;
      }
    }

    return builder.toString();
  }

  /**
   * Swallows close errors so that cleanup does not replace the caller's result or exception.
   */
  private static void closeQuietly(Closeable closeable)
  {
    if (closeable != null)
    {
      try
      {
        closeable.close();
      }
      catch(IOException e)
      {
        // ignored
      }
    }
  }

  //
  // IMPLEMENTS - IncomingServiceInterface
  //

  @Override
  public final void initialize()
  {
    // Must run before onTick, downloadImage or any 401 handling, since all of them read
    // serviceBroker.
    serviceBroker = ServiceBroker.getInstance();
    eventManager = serviceBroker.getEventManager();
  }

  @Override
  public final void onTick()
  {
    // Rebuilds userAgent on each tick from the package version and the OS API level, and
    // doHttpRequest sends it on later requests.
    Context context = serviceBroker.context;

    // get the package name
    String packageName = context.getPackageName();

    // get the app version
    String version = "unknown";
    try
    {
      PackageInfo info = context.getPackageManager().getPackageInfo(packageName, 0);
      version = info.versionName;
    }
    catch(PackageManager.NameNotFoundException e)
    {
      // do nothing and leave the version as unknown
    }

    StringBuilder builder = new StringBuilder();
    // The platform's http.agent value, when set, leads the string and is followed by a space.
    String sdkAgent = System.getProperty("http.agent");
    if (sdkAgent != null)
    {
      builder.append(sdkAgent).append(" ");
    }

    // get Android OS version
    String androidOsVersion = String.valueOf(Build.VERSION.SDK_INT);

    // The result has the form http.agent, package/versionName, ISDK/2.7.5 and then
    // os_version/SDK_INT with gzip in parentheses, plus a trailing space; for example, SDK_INT 30
    // gives os_version/30.
    userAgent = builder.append(packageName).append("/").append(version).append(" ").append("ISDK/")
        .append("2.7.5").append(" (os_version/" + androidOsVersion + "; gzip) ").toString();

    if (LogIncoming.enabled)
    {
      LogIncoming.logInfo(TAG, "Device Info: " + userAgent);
    }
  }

  @Override
  public final void pause()
  {
    // shutdownNow interrupts running GETs, and this executor rejects later fetchAsync submissions;
    // postExecutor keeps running.
    fetchExecutor.shutdownNow();
  }

  @Override
  public final void release()
  {
  }

  @Override
  public final boolean isBusy()
  {
    return true;
  }

  /**
   * Returns true only when the PNG re-encode succeeds; any exception, including a failed decode,
   * gives false.
   */
  public final boolean downloadImage(String dest, String image, float density)
  {
    BufferedInputStream stream = null;
    BufferedOutputStream output = null;
    OutputStream mos = null;
    try
    {
      // Open connection to download image
      URL imageUrl = new URL(image);
      HttpURLConnection imageCon = (HttpURLConnection) imageUrl.openConnection();
      imageCon.setRequestMethod("GET");
      imageCon.connect();

      // read from download stream
      stream = new BufferedInputStream(imageCon.getInputStream());
      boolean result = false;
      // A density of zero or less means no source density is given: the raw bytes are saved first,
      // then re-decoded and scaled so the image width matches the shorter screen side.
      if (density <= 0)
      {
        // write the bytes directly to file
        output = new BufferedOutputStream(new FileOutputStream(dest));
        byte[] chunk = new byte[1];
        int count = 0;
        while ( (count = stream.read(chunk)) > 0)
        {
          output.write(chunk, 0, count);
        }
        output.flush();
        output.close();

        // use the options to read the dimensions of the image
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // With inJustDecodeBounds set, only the dimensions are read and no pixels are allocated.
        BitmapFactory.decodeFile(dest, options);
        int width = options.outWidth;

        // adjust the pixel density according to screen size
        options = new BitmapFactory.Options();
        options.inDensity = width;
        Display display = serviceBroker.getDisplay();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        display.getMetrics(displayMetrics);
        // Example: a 500-pixel-wide image on a 1080x1920 screen gets inDensity 500 and target
        // 1080, so BitmapFactory scales it by 2.16 to 1080 pixels wide.
        options.inTargetDensity = Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels);
        Bitmap bitmap = BitmapFactory.decodeFile(dest, options);
        // Clearing the density stops later drawing from scaling the bitmap a second time.
        bitmap.setDensity(Bitmap.DENSITY_NONE);

        // write the output
        mos = new FileOutputStream(dest);
        result = bitmap.compress(Bitmap.CompressFormat.PNG, 100, mos);
        mos.flush();
        mos.close();
      }
      else
      {
        // scale image according to density
        Bitmap bitmap = BitmapFactory.decodeStream(stream);

        float deviceDensity = serviceBroker.context.getResources().getDisplayMetrics().density;
        // Example: source density 2.0 on a device of density 3.0 gives a ratio of 1.5, so a
        // 100x200 image becomes 150x300; the int casts truncate any fractions.
        float ratio = deviceDensity / density;
        bitmap = Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * ratio),
            (int) (bitmap.getHeight() * ratio), false);

        // write to the designated location
        mos = new FileOutputStream(dest);
        result = bitmap.compress(Bitmap.CompressFormat.PNG, 100, mos);
        mos.flush();
        mos.close();
      }
      stream.close();
      return result;
    }
    catch(Exception e)
    {
      if (LogIncoming.enabled)
      {
        LogIncoming.logError(TAG, "File download failed " + e.getMessage(), e);
      }
      return false;
    }
    finally
    {
      closeQuietly(stream);
      closeQuietly(output);
      closeQuietly(mos);
    }
  }

  /**
   * Returns null for any status other than 200, or when an IOException is thrown.
   */
  public static String fetchText(String url)
  {
    String result = null;
    try
    {
      // Open connection to download text
      URL textUrl = new URL(url);
      HttpURLConnection textCon = (HttpURLConnection) textUrl.openConnection();
      textCon.setInstanceFollowRedirects(true);
      if (textCon.getResponseCode() == HttpURLConnection.HTTP_OK)
      {
        InputStream inStream = new BufferedInputStream(textCon.getInputStream());
        result = readStream(inStream);
        inStream.close();
      }
    }
    catch(IOException e)
    {
      LogIncoming.logWarning(TAG, "", e);
    }
    return result;
  }

}
