/*
 * Connects a page-side socket object to the nv-websocket-client library and reports what happens
 * on it back to the page. init reads "url" and "protocol" from the JSON params, builds the socket
 * (with the default SSL context and hostname checking for wss), attaches a listener and starts
 * connecting on a background thread. The listener turns open, text message, close and error
 * callbacks into JSON events with an "eventid" key, sent through sendDeviceEvent under objectIdWSC
 * as "_onsuccess" or "_onerror". execute sends or closes on the socket that init created, so init
 * must run first. When permissions are missing, execute hands off to the permission manager, and
 * onPermissionGranted later runs the same dispatch.
 */
package com.talrifen.deviceAPI;

import com.neovisionaries.ws.client.ThreadType;
import com.neovisionaries.ws.client.WebSocket;
import com.neovisionaries.ws.client.WebSocketAdapter;
import com.neovisionaries.ws.client.WebSocketError;
import com.neovisionaries.ws.client.WebSocketException;
import com.neovisionaries.ws.client.WebSocketFactory;
import com.neovisionaries.ws.client.WebSocketFrame;
import com.neovisionaries.ws.client.WebSocketState;
import com.talrifen.permission.TalrifenPermissionManager;
import com.talrifen.plugin.TalrifenPlugin;
import com.talrifen.util.Log;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebSocketClient extends TalrifenPlugin
{
	/**
	 * Tag for every Log call in this class.
	 */
	private final static String			LOG_TAG				= "WebSocketClient";
	/**
	 * Routing id passed to each sendDeviceEvent call so the application can deliver events to the
	 * matching page object.
	 */
	private String						objectIdWSC			= null;

	private URI							serverUri			= null;
	
	private WebSocket					wsClient			= null;
	
	/**
	 * Holds the binaryType of the most recent send request; it decides whether that message goes
	 * out as text or binary.
	 */
	private String						binaryType			= "";
	
	private long						bufferedAmount		= 0;
	private String						extensions			= "";
	
	private String[]					arrProtocol			= null;
	private String						url					= "";
	 
	/*error code*/
	public long getLastErrorCode()
	{
		return lastErrorCode ;
	}
	
	public void setLastErrorCode(long lastErrorCode)
	{
		this.lastErrorCode = lastErrorCode ;
	}
	/**
	 * Starts at 0 and is changed by error callbacks: onConnectError writes 1000, and the other
	 * error hooks go through setLastErrorByWebSocketException.
	 */
	private long lastErrorCode = 0;
	
	/**
	 * Maps a library error to a numeric code in the WebSocket close-status range. For example,
	 * SOCKET_CONNECT_ERROR or IO_ERROR_IN_READING gives 1006, and TOO_LONG_PAYLOAD gives 1009.
	 * Protocol and parsing errors listed in the first group reset the code to 0. Any error not
	 * listed here falls to default and leaves the previous value unchanged.
	 */
	private void setLastErrorByWebSocketException(WebSocketException cause)
	{
		switch (cause.getError()) {
		case NOT_IN_CREATED_STATE:
		case SOCKET_INPUT_STREAM_FAILURE:
		case SOCKET_OUTPUT_STREAM_FAILURE:
		case OPENING_HAHDSHAKE_REQUEST_FAILURE:
		case OPENING_HANDSHAKE_RESPONSE_FAILURE:
		case NOT_SWITCHING_PROTOCOLS:
		case HTTP_HEADER_FAILURE:
		case NO_UPGRADE_HEADER:
		case NO_WEBSOCKET_IN_UPGRADE_HEADER:
		case NO_CONNECTION_HEADER:
		case NO_UPGRADE_IN_CONNECTION_HEADER:
		case NO_SEC_WEBSOCKET_ACCEPT_HEADER:
		case UNEXPECTED_SEC_WEBSOCKET_ACCEPT_HEADER:
		case EXTENSION_PARSE_ERROR:
		case UNSUPPORTED_EXTENSION:
		case EXTENSIONS_CONFLICT:
		case INSUFFICENT_DATA:
		case INVALID_PAYLOAD_LENGTH:
		case INSUFFICIENT_MEMORY_FOR_PAYLOAD:
		case INTERRUPTED_IN_READING:
		case NON_ZERO_RESERVED_BITS:
		case UNEXPECTED_RESERVED_BIT:
		case FRAME_MASKED:
		case UNKNOWN_OPCODE:
		case FRAGMENTED_CONTROL_FRAME:
		case UNEXPECTED_CONTINUATION_FRAME:
		case CONTINUATION_NOT_CLOSED:
		case TOO_LONG_CONTROL_FRAME_PAYLOAD:
		case MESSAGE_CONSTRUCTION_ERROR:
		case TEXT_MESSAGE_CONSTRUCTION_ERROR:
		case UNEXPECTED_ERROR_IN_READING_THREAD:
		case UNEXPECTED_ERROR_IN_WRITING_THREAD:
		case PERMESSAGE_DEFLATE_UNSUPPORTED_PARAMETER:
		case PERMESSAGE_DEFLATE_INVALID_MAX_WINDOW_BITS:
		case COMPRESSION_ERROR:
		case DECOMPRESSION_ERROR:
		case NO_MORE_FRAME:
		case HOSTNAME_UNVERIFIED:
			lastErrorCode = 0;
			break;
		case STATUS_LINE_EMPTY:
		case STATUS_LINE_BAD_FORMAT:
			lastErrorCode = 1005;
			break;
		case UNSUPPORTED_PROTOCOL:
			lastErrorCode = 1002;
			break;
		case TOO_LONG_PAYLOAD:
			lastErrorCode = 1009;
			break;
		case SOCKET_CONNECT_ERROR:
		case IO_ERROR_IN_READING:
		case IO_ERROR_IN_WRITING:
		case FLUSH_ERROR:
			lastErrorCode = 1006;
			break;
		case PROXY_HANDSHAKE_ERROR:
			lastErrorCode = 1011;
			break;
		case SSL_HANDSHAKE_ERROR:
			lastErrorCode = 1015;
			break;
		default:
			break ;
		}
	}
	
	public WebSocketClient(String objectId)
	{
		super(objectId);
		objectIdWSC = objectId;
	}

	@Override
	public void init(JSONObject paramObject)
	{
		try
		{
			// Any missing key or wrong type from here on throws JSONException, which the outer
			// catch reports to the page as onerror with code -1.
			JSONObject params = paramObject.getJSONObject("params");
			url = params.getString("url");
			serverUri = new URI(url);
			
			JSONArray jarrProtocol = params.getJSONArray("protocol");
			arrProtocol = new String[jarrProtocol.length()];
			// Each array element is cast to String, so every protocol entry must be a JSON string.
			for(int i=0;i<jarrProtocol.length();i++)
				arrProtocol[i]=(String) jarrProtocol.get(i);
			
			// The scheme comparison is case-sensitive, so only a lowercase "wss" takes the TLS
			// branch.
			if(serverUri.getScheme().equals("wss"))
			{
			
				WebSocketFactory factory = new WebSocketFactory();
	
					SSLContext context = null;
					try
					{
						// If no default SSL context is available, the stack trace is printed and
						// null is passed on to the factory.
						context = SSLContext.getDefault();
					}
					catch (NoSuchAlgorithmException e)
					{
						e.printStackTrace();
					}
					factory.setSSLContext(context);
					factory.setVerifyHostname(true);
					// Sets the TLS server name to the URI host, and hostname verification is
					// turned on just above.
					factory.setServerName(serverUri.getHost());
					// The second argument is the connection timeout in milliseconds.
					wsClient = factory.createSocket(url, 2000);
			}
			else
			{
				WebSocketFactory factory = new WebSocketFactory();
				wsClient = factory.createSocket(url, 2000);
			}
			
			wsClient.addListener(new WebSocketAdapter() {

				@Override
				public void onStateChanged(WebSocket websocket, WebSocketState newState) throws Exception
				{
				}

				@Override
				public void onConnected(WebSocket websocket, Map<String, List<String>> headers) throws Exception
				{
					Log.v(LOG_TAG, "WebSocket onopen: " + headers.toString());
					JSONObject paramsObj = new JSONObject();
					
					try
					{	
						paramsObj.put("eventid", "onopen");
						paramsObj.put("reason", headers.toString());
					}
					catch (JSONException e)
					{
						e.printStackTrace();
					}

					// The open event carries the handshake response headers as their map string
					// under "reason".
					getApplication().sendDeviceEvent(objectIdWSC, "_onsuccess",
							  paramsObj.toString());
				}

				@Override
				public void onConnectError(WebSocket websocket, WebSocketException exception) throws Exception
				{
					Log.v(LOG_TAG, "onConnectedError: "+ exception.toString() +":error code : " + exception.getError());
					// Any connect failure records 1000, whatever the library error was. The page
					// is notified through onError, not here.
					setLastErrorCode(1000);
				
				}

				@Override
				public void onDisconnected(WebSocket websocket, WebSocketFrame serverCloseFrame,
						WebSocketFrame clientCloseFrame, boolean closedByServer) throws Exception
				{
					JSONObject paramsObj = new JSONObject();
					
					try
					{	
						paramsObj.put("eventid", "onclose");
						// Prefers the server's close frame when the server closed, and otherwise
						// uses the client's frame. If neither frame exists, the event carries only
						// "eventid" with no code or reason.
						if(closedByServer && serverCloseFrame != null)
						{
							paramsObj.put("code", serverCloseFrame.getCloseCode());
							paramsObj.put("reason", serverCloseFrame.getCloseReason());
						}
						else if(clientCloseFrame != null)
						{
							paramsObj.put("code", clientCloseFrame.getCloseCode());
							paramsObj.put("reason", clientCloseFrame.getCloseReason());
						}
					}
					catch (JSONException e)
					{
						e.printStackTrace();
					}

					getApplication().sendDeviceEvent(objectIdWSC, "_onsuccess",
							  paramsObj.toString());
				}

				@Override
				public void onFrame(WebSocket websocket, WebSocketFrame frame) throws Exception
				{
				}

				@Override
				public void onContinuationFrame(WebSocket websocket, WebSocketFrame frame) throws Exception
				{
				}

				@Override
				public void onTextFrame(WebSocket websocket, WebSocketFrame frame) throws Exception
				{
				}

				@Override
				public void onBinaryFrame(WebSocket websocket, WebSocketFrame frame) throws Exception
				{
				}

				@Override
				public void onCloseFrame(WebSocket websocket, WebSocketFrame frame) throws Exception
				{
				}

				@Override
				public void onPingFrame(WebSocket websocket, WebSocketFrame frame) throws Exception
				{
				}

				@Override
				public void onPongFrame(WebSocket websocket, WebSocketFrame frame) throws Exception
				{
				}

				@Override
				public void onTextMessage(WebSocket websocket, String message) throws Exception
				{
					JSONObject paramsObj = new JSONObject();
					try
					{	
						paramsObj.put("eventid", "onmessage");
						// Text messages are forwarded verbatim as "data". Binary messages reach
						// the empty handlers below, so they produce no page event.
						paramsObj.put("data", message);
	
					}
					catch (JSONException e)
					{
						e.printStackTrace();
					}
					
					getApplication().sendDeviceEvent(objectIdWSC, "_onsuccess",
							  paramsObj.toString());
				}

				@Override
				public void onTextMessage(WebSocket websocket, byte[] data) throws Exception
				{
				}

				@Override
				public void onBinaryMessage(WebSocket websocket, byte[] binary) throws Exception
				{
				}

				@Override
				public void onSendingFrame(WebSocket websocket, WebSocketFrame frame) throws Exception
				{
				}

				@Override
				public void onFrameSent(WebSocket websocket, WebSocketFrame frame) throws Exception
				{
				}

				@Override
				public void onFrameUnsent(WebSocket websocket, WebSocketFrame frame) throws Exception
				{
				}

				@Override
				public void onError(WebSocket websocket, WebSocketException cause) throws Exception
				{
					// The code is recorded before any event is built, so the page can read
					// getLastErrorCode while handling the error event.
					setLastErrorByWebSocketException(cause);
					JSONObject paramsObj = new JSONObject();
					try
					{	
					
						// While still connecting, any error is reported once, with the library
						// message as "reason".
						if(wsClient.getState()==WebSocketState.CONNECTING)
						{
							paramsObj.put("eventid", "onerror");
							paramsObj.put("reason", cause.getMessage());
							
							getApplication().sendDeviceEvent(objectIdWSC, "_onerror",
									  paramsObj.toString());
						}
						else
						{
							// After the connecting phase, only a socket connect failure reaches
							// the page; other errors update lastErrorCode alone.
							if(cause.getError()==WebSocketError.SOCKET_CONNECT_ERROR)
							{
								paramsObj.put("eventid", "onerror");
								paramsObj.put("code", -1);
								
								getApplication().sendDeviceEvent(objectIdWSC, "_onerror",
										  paramsObj.toString());
								// paramsObj is reused, so each put overwrites the previous value.
								// The page gets onerror with code -1, then onerror with 1006, then
								// onclose with 1006, and the last two also keep nothing else from
								// before.
								paramsObj.put("eventid", "onerror");
								paramsObj.put("code", 1006);//CLOSE_ABNORMALLY
								getApplication().sendDeviceEvent(objectIdWSC, "_onerror",
										  paramsObj.toString());

								paramsObj.put("eventid", "onclose");
								paramsObj.put("code", 1006);
								getApplication().sendDeviceEvent(objectIdWSC, "_onsuccess",
										  paramsObj.toString());
							}
						}
					}
					catch (JSONException e)
					{
						e.printStackTrace();
					}

				}

				@Override
				public void onFrameError(WebSocket websocket, WebSocketException cause, WebSocketFrame frame)
						throws Exception
				{
					// The frame, message, decompression, text, send and unexpected error hooks
					// only record the code and send no event to the page.
					setLastErrorByWebSocketException(cause);
				}

				@Override
				public void onMessageError(WebSocket websocket, WebSocketException cause, List<WebSocketFrame> frames)
						throws Exception
				{
					setLastErrorByWebSocketException(cause);
				}

				@Override
				public void onMessageDecompressionError(WebSocket websocket, WebSocketException cause, byte[] compressed)
						throws Exception
				{
					setLastErrorByWebSocketException(cause);
				}

				@Override
				public void onTextMessageError(WebSocket websocket, WebSocketException cause, byte[] data)
						throws Exception
				{
					setLastErrorByWebSocketException(cause);
				}

				@Override
				public void onSendError(WebSocket websocket, WebSocketException cause, WebSocketFrame frame)
						throws Exception
				{
					setLastErrorByWebSocketException(cause);
				}

				@Override
				public void onUnexpectedError(WebSocket websocket, WebSocketException cause) throws Exception
				{
					setLastErrorByWebSocketException(cause);
				}

				@Override
				public void handleCallbackError(WebSocket websocket, Throwable cause) throws Exception
				{
				}

				@Override
				public void onSendingHandshake(WebSocket websocket, String requestLine, List<String[]> headers)
						throws Exception
				{
				}

				@Override
				public void onThreadCreated(WebSocket websocket, ThreadType threadType, Thread thread) throws Exception
				{
				}

				@Override
				public void onThreadStarted(WebSocket websocket, ThreadType threadType, Thread thread) throws Exception
				{
				}

				@Override
				public void onThreadStopping(WebSocket websocket, ThreadType threadType, Thread thread) throws Exception
				{
				}
			});
			
			// Empty protocol names are skipped. Protocols must be added before
			// connectAsynchronously, because they are sent in the opening handshake.
			for (String protocol : arrProtocol) {
				if(protocol.equals("")) continue;
				wsClient.addProtocol(protocol);
			}
				
			// Returns at once. Success or failure arrives later on library threads through the
			// listener above.
			wsClient.connectAsynchronously();
		}
		catch (URISyntaxException | JSONException | IOException e)
		{
			// A malformed url, a missing or mistyped JSON key, or a factory failure reaches the
			// page as onerror with code -1.
			JSONObject paramsObj = new JSONObject();
			try
			{	
				paramsObj.put("eventid", "onerror");
				paramsObj.put("reason", e.getMessage());
				paramsObj.put("code", -1);
			}
			catch (JSONException e_in)
			{
				e_in.printStackTrace();
			}
			getApplication().sendDeviceEvent(objectIdWSC, "_onerror",
					paramsObj.toString());
		}
		catch (IllegalStateException e)
		{
			// An IllegalStateException is only printed, so no event reaches the page in that case.
			e.printStackTrace();
		}
	}

	@Override
	public void release(JSONObject paramObject)
	{
		// ignore
	}


	@Override
	public void execute(String method, JSONObject paramObject)
	{
		// The manager is a shared singleton, so the class is set on it right before the check, and
		// the check then applies to this plugin.
		TalrifenPermissionManager npm = TalrifenPermissionManager.getInstance();
		npm.setClazz(this.getClass());
		if (!npm.hasPermissions()) {
			// Nothing is sent yet. The request is resumed through onPermissionGranted once the
			// permission is granted.
			npm.permissionrunUiThread();
		} else {
			executeWebSocketClient(paramObject);
		}
		
	}
	
	private void executeWebSocketClient(JSONObject paramObject) {
		Log.d(LOG_TAG, "execute paramObject:" + paramObject.toString());
		
		try
		{
			// The operation is taken from the JSON "method" key, not from execute's method
			// argument. Any value other than send or close is ignored.
			String method = paramObject.getString("method");

			if(method.equals("send")){
				String message = "";
				try
				{
					JSONObject params = paramObject.getJSONObject("params");
					message = params.getString("message");
					// A missing "message" or "binaryType" is caught just below, and nothing is
					// sent.
					binaryType =params.getString("binaryType");
					
					if(binaryType.equals("string")){
						wsClient.sendText(message);
					}
					else if(binaryType.equals("blob")){
						wsClient.sendText(message);
					}
					else if(binaryType.equals("arraybuffer")){
						// Only "arraybuffer" goes out as a binary frame, with the string encoded
						// in the platform default charset. "string", "blob" and any other value
						// are sent as text.
						wsClient.sendBinary(message.getBytes());
					}
					else
						wsClient.sendText(message);
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}
			}
			else if(method.equals("close")){
				String reason = "";
				int code = 0;

				// A missing code or reason throws before disconnect, so the socket stays open and
				// the outer catch only prints the trace.
				JSONObject params = paramObject.getJSONObject("params");
				reason = params.getString("reason");
				code = params.getInt("code");

				wsClient.disconnect(code, reason);
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}
	
	@Override
	public void onPermissionGranted(JSONObject paramObject) {
		// Runs the same send or close dispatch as execute would have run with permission, using
		// the object passed in here.
		executeWebSocketClient(paramObject);
	}
}
