package com.tortabex.viewer.request;

import com.tortabex.viewer.IssueViewer;
import com.tortabex.viewer.text.Strings;
import com.tortabex.viewer.model.NamedRecord;
import com.tortabex.viewer.xml.XmlReader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

import org.xmlpull.v1.XmlPullParser;

/**
 * Runs one HTTP request on its own thread; call start(), then read the results via the listener
 * and getters.
 */
public class ViewerRequest extends Thread {

	public static final String HOST = "www.viewer.example";

	public static final int PORT = 80;

	public static final String STATUS_START = "0";

	public static final String STATUS_DONE = "1";

	public static final String STATUS_FAILED = "2";

	public static final String STATUS_ABORTED = "3";

	private IssueViewer session;

	private int pageNumber;

	private String path;

	private Hashtable params;

	private ResponseHandler handler = null;

	private RequestListener listener = null;

	private byte[] postData = null;

	/**
	 * Not volatile, so a cancel from another thread is only seen eventually.
	 */
	private boolean cancelled = false;

	private boolean succeeded = false;

	private byte[] responseBytes;

	private String contentType;

	public ViewerRequest(IssueViewer session, 
			String path, 
			ResponseHandler handler, 
			RequestListener listener) {

		this.session = session;

		this.path = path;

		this.params = new Hashtable();

		this.handler = handler;

		this.listener = listener;
	}

	/**
	 * Add the given string/integer value keypair to the request context.
	 * 
	 * @param name
	 * @param value
	 */
	public void setParam(String name, int value) {		
		// Values are stored as strings; a later put with the same name replaces the earlier one.
		params.put(name, String.valueOf(value));		
	}

	/**
	 * Add the given string/string value keypair to the request context.
	 * 
	 * @param name
	 * @param value
	 */
	public void setParam(String name, String value) {		
		params.put(name, value);		
	}

	/**
	 * Add the given string/boolean value keypair to the request context.
	 * 
	 * @param name
	 * @param value
	 */
	public void setParam(String name, boolean value) {
		if (value) {
			params.put(name, "true");
		} else {
			params.put(name, "false");
		}
	}

	/**
	 * Sets a flag that, when checked periodically by the post/get operation,
	 * will terminate it.
	 */
	public void cancel() {
		// Also set by run() after a failure, so isCancelled() is true on error as well as on a
		// user cancel.
		cancelled = true;
	}

	/**
	 * Checks the status of the XML response and throws the server's error
	 * text as an exception.
	 * 
	 * @throws WrappedException
	 */
	public void parseResponse() throws WrappedException {

		ByteArrayInputStream baStream = null;

		InputStreamReader inputStream = null;
		
		/*
		 * Status of the response content on each return from the server. 
		 * 
		 */
		String statusVal = "0";

		try {	
			baStream = new ByteArrayInputStream(getResponseBytes());
			inputStream = new InputStreamReader(baStream, "UTF-8");
			
			XmlReader reader = new XmlReader(inputStream);

			int eventType = reader.getEventType();
			
			// Stops quietly on cancel, with no exception.
			while ((! cancelled)) {
				
				if (eventType == XmlPullParser.START_TAG) {
					// The type element's text is the status; "1" ends the check with success.
					if (reader.getName().equals(ResponseTags.typeAttr)) {							
						reader.next();
						statusVal = reader.getText();
						
						if (statusVal.equals(STATUS_DONE)) {
							break;
						}
					}
					else if (reader.getName().equals(ResponseTags.textAttr)) {
						reader.next();
						String warnValue = reader.getText();
						
						// A status other than these four values lets the text pass without error.
						if (statusVal.equals(STATUS_START) ||
								statusVal.equals(STATUS_FAILED) ||
								statusVal.equals(STATUS_ABORTED)) {
							if (statusVal.equals(STATUS_FAILED)) {
								throw new ServiceException(warnValue);
							}
							
							if (statusVal.equals(STATUS_ABORTED)) {
								throw new ServerErrorException(warnValue);							
							}
							
							// Status "0" becomes a plain Exception, still wrapped below.
							throw new Exception(warnValue);
						} 
					}
				}
				
				eventType = reader.next();

				if (eventType == XmlPullParser.END_DOCUMENT) {
					break;					
				}				
			}
		} 
		catch (Exception ex) {
			// Every failure, parse or status, reaches the caller as a WrappedException holding the
			// original.
			throw new WrappedException(ex);
		}
		finally {
			try {
				if (inputStream != null) {
					inputStream.close();
				}
			}
			catch (Exception e) {
				// Ignore...
			}

			try {
				if (baStream != null) {
					baStream.close(); 
				}
			}
			catch (Exception e) {
				// Ignore...
			}
		}    	    	
	}

	/**
	 * @return the contentType
	 */
	public String getContentType() {
		return contentType;
	}

	/**
	 * @return the postData
	 */
	public byte[] getPostData() {
		return postData;
	}

	/**
	 * @return the pageNumber
	 */
	public int getPageNumber() {
		return pageNumber;
	}

	/**
	 * @return the cancelled
	 */
	public boolean isCancelled() {
		return cancelled;
	}

	/**
	 * @return the succeeded
	 */
	public boolean isSucceeded() {
		return succeeded;
	}

	/**
	 * @param name
	 * @return the value stored for the given parameter name
	 */
	public String getParam(String name) {
		return ((String) params.get(name));
	}

	/**
	 * @return the responseBytes
	 */
	public byte[] getResponseBytes() {
		return responseBytes;
	}

	/**
	 * @return the path
	 */
	public String getPath() {
		return path;
	}

	/**
	 * Builds the request path with the fixed viewer fields and the added
	 * parameters.
	 * 
	 * @return the request path
	 * @throws UnsupportedEncodingException
	 */
	public String buildPath() throws UnsupportedEncodingException {

		StringBuffer buffer = new StringBuffer();
		
		// The path follows "/viewer/", and each appended pair is prefixed with "&".
		buffer.append("/viewer/");
		
		buffer.append(path);	
		
		buffer.append("&");
		
		buffer.append(FieldNames.versionParam);
		buffer.append("=");		
		buffer.append(Strings.version);
										
		buffer.append("&");
		
		buffer.append(FieldNames.cultureParam);
		buffer.append("=");
		buffer.append(Strings.defaultLocale);
		
		buffer.append("&");
		buffer.append(FieldNames.sessionId);
		buffer.append("=");
		// No value here is URL-encoded; a space or "&" in it would corrupt the query.
		buffer.append(session.getSessionId());

		buffer.append("&");
		buffer.append(FieldNames.zoneId);
		buffer.append("=");
		
		buffer.append(session.getZone());

		buffer.append("&");		
		buffer.append(FieldNames.userKey);
		buffer.append("=");			
		buffer.append(session.getUserKey());
		
		buffer.append("&");		
		buffer.append(FieldNames.imageObjectId);
		buffer.append("=");		
		buffer.append("1");

		// Parameters come last; Hashtable order is unspecified, so pair order can vary between
		// runs.
		buffer.append(buildParams());
		
		return buffer.toString();
	}
	
	/**
	 * @return the session
	 */
	public IssueViewer getSession() {
		return session;
	}

	/**
	 * Appends the added parameters as name=value pairs.
	 * 
	 * @return the parameter part of the path, or an empty string
	 * @throws UnsupportedEncodingException
	 */
	private String buildParams() throws UnsupportedEncodingException {

		// Never null through the constructor, which always creates the table.
		if (params == null) {
			return "";
		}

		if (params.size() > 0) {
			StringBuffer buffer = new StringBuffer();

			Enumeration keys = params.keys();

			String name;

			while (keys.hasMoreElements()) {
				name = (String) keys.nextElement();

				buffer.append("&");
				buffer.append(name);
				buffer.append("=");

				buffer.append(params.get(name));
			}

			return buffer.toString();
		}

		return "";
	}

	/**
	 * Performs the HTTP request and reads the response.
	 * 
	 * @throws IOException
	 */
	private void performRequest() throws IOException, WrappedException {

		HttpConnection c = null;
		
		OutputStream outStream = null;

		InputStream inStream = null;

		ByteArrayOutputStream output = null;

		int transferredBytes = 0;

		int expectedSize = 0;

		boolean expectSize = false;

		try {
			// Resets any progress display before connecting; 0 means no known maximum.
			listener.onProgressMax(this, 0);
			listener.onProgress(this, 0);

			c = (HttpConnection) Connector.open("http://" + HOST + ":" + PORT
					+ buildPath());		
			c.setRequestProperty("User-Agent",
					"Profile/MIDP-1.0 Configuration/CLDC-1.0");			
			c.setRequestProperty("Content-Language", Strings.defaultLocale);

			/*
			 * Post data, when present, is written as the request body.
			 */
			if (getPostData() == null) {
				c.setRequestMethod("GET");
			} else {
				// Setting a body on the connection makes the request a POST; no method is set
				// explicitly.
				c.setRequestProperty("Content-Length", Integer
						.toString(getPostData().length));

				outStream = c.openOutputStream();

				outStream.write(getPostData());

				// Close now in try block.
				outStream.close();
				outStream = null;
			}

			// Content type of the response.
			String type = c.getType();
			contentType = (type == null) ? null : type.trim();

			/*
			 * HTTP servers don't always send the Content-Length header back.
			 */
			expectedSize = (int) c.getLength();

			if (expectedSize != -1) {
				expectSize = true;
			}

			inStream = c.openInputStream();
			
			int i;

			if (expectSize) {
				
				output = new ByteArrayOutputStream();

				boolean firstProgressValue = false;

				// Reads one byte per call, so the cancel check runs per byte.
				while ((i = inStream.read()) != -1) {

					if (cancelled) {
						break;
					}

					transferredBytes++;

					output.write(i);

					// Progress is reported every 250 bytes; the maximum is only sent with the
					// first tick, so bodies under 250 bytes never get one.
					if ((transferredBytes % 250) == 0) {
						if (!firstProgressValue) {
							listener.onProgressMax(this, expectedSize);
							firstProgressValue = true;
						}

						listener.onProgress(this, transferredBytes);
					}

					// Within the last 50 bytes every byte reports full size, e.g. size 1000 from
					// byte 951 onwards.
					if ((expectedSize - transferredBytes) < 50) {
						listener.onProgress(this, expectedSize);
					}
				}

				// After a cancel this holds only the bytes read so far.
				responseBytes = output.toByteArray();
			}
			else {			// Unknown length of response content type.

				// Report to user as first listener tick.
				listener.onProgressMax(this, 0);

				// Initialise output for the response content from the server.
				output = new ByteArrayOutputStream();

				while ((i = inStream.read()) != -1) {

					if (cancelled) {
						break;
					}

					transferredBytes++;

					output.write(i);
				}

				responseBytes = output.toByteArray();
			}

			// Forces the display to complete, even after a cancel.
			listener.onProgressMax(this, 100);
			listener.onProgress(this, 100);

			// Parse the XML content.
			if (!cancelled
					&& ((contentType == null)
					|| (contentType.equals("text/html")
					|| (contentType.equals("text/xml"))))) {
				// A failure status throws here and the handler is not called.
				parseResponse();
			}

			if (!cancelled) {
				handler.handleResponse(this, listener);
			}
		}
		finally {
			try {
				if (output != null) {
					output.close();
				}
			}
			catch (Exception e) { /* ignore */ 
			}

			try {
				if (inStream != null) {
					inStream.close();
				}
			}
			catch (Exception e) { /* ignore */
			}

			try {
				if (outStream != null) {
					outStream.close();
				}
			}
			catch (Exception e) { /* ignore */
			}

			try {
				if (c != null) {
					c.close();
				}
			}
			catch (Exception e) { /* ignore */
			}
		}
	}

	/**
	 * Reads the records of the XML response, each as a table of its fields.
	 * 
	 * @return the records read
	 * @throws WrappedException
	 */
	public Vector parseRecords() throws WrappedException {
		
		ByteArrayInputStream baStream = null;

		InputStreamReader inputStream = null;

		Hashtable record = null;

		Vector recordSet = new Vector();

		/*
		 * Number of records read, reported as progress.
		 */
		int recordCount = 0;

		/*
		 * Name of the current record or field. A field is stored in the
		 * record read before it.
		 */
		String entryName = null;

		try {
			baStream = new ByteArrayInputStream(getResponseBytes());
			inputStream = new InputStreamReader(baStream, "UTF-8");
			
			XmlReader reader = new XmlReader(inputStream);

			int eventType = reader.getEventType();

			while (true) {

				if (eventType == XmlPullParser.START_TAG) {

					if (reader.getName().equals(ResponseTags.recordTag)) {
						/*
						 * Add existing record to set anytime a new record
						 * appears in the XML response content.
						 */
						if (record != null) {
							recordSet.addElement(record);
							record = null;
						}

						recordCount++;

						listener.onMessage(this, Strings.lookup("Parsing")
								+ ": " + recordCount);

						// The record's name comes from its "n" attribute.
						entryName = reader.getAttribute("n");

						// A record is held open until the next record or the end of the document,
						// then added to the set.
						record = new NamedRecord(entryName);
					}
					else if (reader.getName().equals(ResponseTags.fieldTag)) {
						/*
						 * Track field collection items under the current
						 * record.
						 */
						entryName = reader.getAttribute("n");

						reader.next();
						
						// Empty field content may not yield a text event, so the next event's text
						// is stored.
						String message = reader.getText();

						// A field before any record throws NullPointerException here, wrapped
						// below.
						record.put(entryName, message);
					}
				}
				
				eventType = reader.next();

				if (eventType == XmlPullParser.END_DOCUMENT) {
					break;					
				}
			}

			// Add any uncommitted record so it is not lost.
			if (record != null) {
				// Without this the last record would be dropped.
				recordSet.addElement(record);
			}
		}
		catch (Exception ex) {
			throw new WrappedException(ex);
		}
		finally {
			try {
				if (inputStream != null) {
					inputStream.close();
				}
			}
			catch (Exception e) {
				// Ignore...
			}
			
			try {
				if (baStream != null) {
					baStream.close();
				}
			}
			catch (Exception e) {
				// Ignore...
			}
		}

		return recordSet;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Runnable#run()
	 */
	public synchronized void run() {
		// Resetting here undoes a cancel() made before the thread started.
		cancelled = false;

		succeeded = false;

		try {
			performRequest();

			// A cancel ends performRequest normally, with partial data and no handler call.
			succeeded = !cancelled;
		}
		catch (Exception e) {
			// All failures reach the listener; nothing is rethrown from the thread.
			listener.onError(this, e);

			cancelled = true;
		}
	}

	/**
	 * @param postData
	 *            the postData to set
	 */
	public void setPostData(byte[] postData) {
		this.postData = postData;
	}

	/**
	 * @param cancelled
	 *            the cancelled to set
	 */
	public void setCancelled(boolean cancelled) {
		this.cancelled = cancelled;
	}

	/**
	 * @param pageNumber
	 *            the pageNumber to set
	 */
	public void setPageNumber(int pageNumber) {
		this.pageNumber = pageNumber;
	}
}
