package com.lorradex.acc;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a live stream's state from its SHOUTcast server's status page, /7.html on the stream's
 * host, whose body holds: current listeners, stream status, peak listeners, most listeners,
 * unique listeners, bitrate and the song title.
 */
public class TrackLoader extends MetadataTask<String, ItemResult>
{
	public interface Callback
	{
		void onTrackLoaded(ItemResult result);

		/**
		 * @param url the stream whose lookup failed
		 * @param code the HTTP status, or NO_STATUS_PAGE or BAD_STATUS_PAGE for a page that is not
		 *     a status page, or UNREACHABLE
		 */
		void onError(String url, int code);
	}

	static final int NO_STATUS_PAGE = -1;
	static final int UNREACHABLE = -2;
	static final int BAD_STATUS_PAGE = -3;
	private static final Pattern BODY = Pattern.compile("<body>(.*)</body>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	private final Callback callback;
	private String url;
	private int errorCode = UNREACHABLE;

	public TrackLoader(Callback callback, Runnable failure)
	{
		super(failure);
		this.callback = callback;
	}

	@Override
	protected ItemResult lookUp(String streamUrl) throws IOException
	{
		url = streamUrl;
		HttpURLConnection connection = (HttpURLConnection) new URL(new URL(streamUrl), "/7.html").openConnection();
		// SHOUTcast serves its status page to browsers only
		connection.setRequestProperty("User-Agent", "Mozilla/5.0");
		try
		{
			errorCode = connection.getResponseCode();
			if (errorCode != HttpURLConnection.HTTP_OK)
				return null;

			ByteArrayOutputStream page = new ByteArrayOutputStream();
			InputStream in = connection.getInputStream();
			byte[] buffer = new byte[1024];
			for (int count; (count = in.read(buffer)) != -1; )
				page.write(buffer, 0, count);

			Matcher body = BODY.matcher(page.toString("UTF-8"));
			errorCode = body.find() ? BAD_STATUS_PAGE : NO_STATUS_PAGE;
			String[] values = body.find(0) ? body.group(1).split(",", 7) : new String[0];
			if (values.length < 7)
				return null;

			ItemResult result = new ItemResult(values[6].trim());
			result.currentListeners = Integer.parseInt(values[0].trim());
			result.status = Integer.parseInt(values[1].trim());
			result.peakListeners = Integer.parseInt(values[2].trim());
			result.maxListeners = Integer.parseInt(values[3].trim());
			result.uniqueListeners = Integer.parseInt(values[4].trim());
			result.bitrate = Integer.parseInt(values[5].trim());
			return result;
		}
		finally
		{
			connection.disconnect();
		}
	}

	@Override
	protected void deliver(ItemResult result)
	{
		callback.onTrackLoaded(result);
	}

	@Override
	protected void onPostExecute(ItemResult result)
	{
		if (result == null)
			callback.onError(url, errorCode);

		super.onPostExecute(result);
	}
}
