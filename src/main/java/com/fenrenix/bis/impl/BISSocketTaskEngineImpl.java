package com.fenrenix.bis.impl;

import com.fenrenix.bis.BISException;
import com.fenrenix.comm.data.FormattedBuffer;
import com.fenrenix.comm.message.RequestMessage;
import com.fenrenix.comm.message.ResponseMessage;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Each performTask call rebuilds one reusable request buffer, writes it, then blocks until the
 * matching response has been read and parsed. Request and response therefore pair strictly in
 * order on the socket.
 */
class BISSocketTaskEngineImpl extends BISObject implements BISTaskEngine {

	/**
	 * Requests are buffered locally and flushed once per task, so each message goes out as a
	 * whole.
	 */
	private static final int OUTPUT_BUFFER_SIZE = 1024;
	private static final int EOF_VALUE = -1;
	/**
	 * Sent as the first field of every request, and required as the first field of every response
	 * task header.
	 */
	private static final int TASK_HEADER_VERSION = 1;
	/**
	 * 150 * 1024 = 153,600 bytes. This sizes the reusable request buffer, and also caps the
	 * initial buffer and read chunk used for responses.
	 */
	private static final int MAX_REQUEST_MESSAGE_SIZE = 1024 * 150;


	private BufferedOutputStream requestStream;
	private DataInputStream responseStream;
	private RequestMessage request;
	private Socket socket;
	private int blockSize;
	private String characterSet;


	/**
	 * Constructs and initializes a connection engine to the specified mid-tier device/port.
	 *
	 * @throws         com.fenrenix.bis.BISException
	 */
	BISSocketTaskEngineImpl(BISObject parent, String host, String port, boolean useSecureSockets, int blockSize, String characterSet) throws BISException {
		super(parent);

		this.blockSize = blockSize;
		this.characterSet = characterSet;

		// Create a request message
		request = RequestMessage.create(MAX_REQUEST_MESSAGE_SIZE);

		// The socket is opened last, after the request buffer exists. A connection failure
		// surfaces from the constructor as a BISException.
		createSocketConnection(host, port, useSecureSockets);
	}

	/**
	 * Streams are closed before the socket. Because the method is synchronized, two threads cannot
	 * close at once.
	 */
	public synchronized void close() throws BISException  {

		if (socket != null) {

			// Stream close failures are ignored so that the socket close is still reached.
			try {
				responseStream.close();
			} catch (IOException f) {
				/* do nothing */
			}

			try {
				requestStream.close();
			} catch (IOException e) {
				/* do nothing */
			}

			if (socket.isConnected()) {
				// The finally block clears the socket even when close throws, so a later call
				// skips this whole block.
				try {
					socket.close();
				} catch (IOException e) {
					// retrieve text
					throw new BISException(retrieveText(BISMessageKey.SOCKET_CLOSE_IO_ERROR), e);
				} finally {
					socket = null;
				}
			}
		}
	}

	/**
	 * Initialize the connection(s) to the mid-tier device.
	 */
	private void createSocketConnection(String hostname, String portnum, boolean useSecureSockets) throws BISException {
		// UnknownHostException is caught before the general Exception so the host name reaches the
		// message. Anything else, such as NumberFormatException from a non-numeric port, is
		// wrapped with its cause.
		try {
			//create socket
			if (!useSecureSockets) {
				socket = new Socket(InetAddress.getByName(hostname),
						Integer.parseInt(portnum));
			}
			else {
			    SSLSocketFactory factory = (SSLSocketFactory)SSLSocketFactory.getDefault();
			    SSLSocket sock = (SSLSocket)factory.createSocket(InetAddress.getByName(hostname), 
			    											Integer.parseInt(portnum));
				// Check the server certificate against the host name, as HTTPS does
				SSLParameters parameters = sock.getSSLParameters();
				parameters.setEndpointIdentificationAlgorithm("HTTPS");
				sock.setSSLParameters(parameters);
				try{
					// Starting the handshake here makes certificate, host name or protocol
					// failures appear while connecting rather than on the first write. The socket
					// field is assigned only after the handshake succeeds.
					sock.startHandshake();
					// Set socket reference
					socket = sock;
				}
				catch(IOException e){
					throw new BISException(retrieveText(BISMessageKey.SSL_PORT_MISMATCH_ERROR));
				}
			}

			// Both the plain and the secure path reach here with the socket field set.
			responseStream = new DataInputStream(socket.getInputStream());
			requestStream = new BufferedOutputStream(socket.getOutputStream(), OUTPUT_BUFFER_SIZE);
		}
		catch (UnknownHostException e) {
			// retrieve text
			throw new BISException(retrieveText(BISMessageKey.UNKNOWN_HOST, hostname));
		}
		catch (Exception e){
			throw new BISException(e.getMessage(), e);
		}
	}

	/**
	 * Sends the request message to the mid-tier device and waits for the response message.
	 *
	 * @throws    com.fenrenix.bis.BISException 
	 * @param     task                              the task to be performed, with its arguments.
	 * @return    the result of the task operation.
	 *
	 */
	public BISTaskResult performTask(BISTask task) throws BISException {

		// Every request is header version, then task ID, then task-specific arguments in the exact
		// order the server reads them.
		request.initialize();
		request.putIntData(TASK_HEADER_VERSION);
		request.putIntData(task.getTaskID());

		switch (task.getTaskID()) {

		case BISTask.OPEN_BIS_CONNECTION:
			setupRequestForOpenConnection(task.getTaskArguments(), request);
			break;
		case BISTask.CLOSE_BIS_CONNECTION:
			// no additional arguments required
			break;
		case BISTask.BIS_LOGON:
			setupRequestForLogon(task.getTaskArguments(), request);
			break;
		case BISTask.BIS_LOGOFF:
			// no additional arguments required
			break;
		case BISTask.OPEN_DATASET:
			setupRequestForOpenDataset(task.getTaskArguments(), request);
			break;
		case BISTask.READ_DATASET:
			setupRequestForReadDataset(task.getTaskArguments(), request);
			break;
		case BISTask.CLOSE_DATASET:
			setupRequestForCloseDataset(task.getTaskArguments(), request);
			break;
		case BISTask.EXECUTE_SCRIPT:
			setupRequestForExecuteScript(task.getTaskArguments(), request);
			break;
		// OPEN_BLOB and OPEN_CLOB send the same arguments, and their responses share one parser.
		case BISTask.OPEN_BLOB:
			setupRequestForOpenLargeObject(task.getTaskArguments(), request);
			break;
		case BISTask.OPEN_CLOB:
			setupRequestForOpenLargeObject(task.getTaskArguments(), request);
			break;
		// Falls through: both task IDs send only the dataset handle.
		case BISTask.GET_LARGE_OBJECT_METADATA:
		case BISTask.GET_METADATA:
			setupRequestForGetMetadata(task.getTaskArguments(), request);
			break;
		case BISTask.READ_LARGE_OBJECT:
			setupRequestForReadLargeObject(task.getTaskArguments(), request);
			break;
		case BISTask.CREATE_CLOB:
			setupRequestForCreateCLOB(task.getTaskArguments(), request);
			break;
		case BISTask.WRITE_LARGE_OBJECT:
			setupRequestForWriteLargeObject(task.getTaskArguments(), request);
			break;
		case BISTask.CLOSE_UPDATE_ACCESS:
			setupRequestForCloseUpdateAccess(task.getTaskArguments(), request);
			break;
		// Task IDs without a case send only the version and task ID.
		default:
			// no additional arguments required
			break;
		}

		// Prepare the request message to be sent (this call sets the correct size)
		request.setActualMessageSize();

		// The write uses getSize, which is correct only after setActualMessageSize has run.
		try {
			// Write the request to the output stream
			requestStream.write(request.getFormattedBuffer(), 0, request.getSize());
			requestStream.flush();
		} catch (IOException e) {
			// retrieve text
			throw new BISException(retrieveText(BISMessageKey.REQUEST_MESSAGE_WRITE_IO_ERROR, socket.toString()), e);
		}

		// Create a result object to hold the result information from the request
		BISTaskResult result = new BISTaskResult(this);

		// Make sure the result object has the task state info.
		result.setTaskStateInfo(task.getTaskStateInfo());

		// Wait for the result message to be returned (raw data)
		waitForTaskResult(result);

		// Here the result holds either parsed arguments or the server's error number and text. I/O
		// and protocol failures have already been thrown.
		return result;
	}
	/**
	 * The response carries only the dataset handle.
	 */
	private void processCloseUpdateAccessTaskResult(ResponseMessage msg, BISTaskResult result) throws BISException {

		Map<Integer, Object> args = new HashMap<Integer, Object>();

		Integer dsHandle = new Integer(msg.getIntArg());

		args.put(BISTaskData.BIS_DATASET_HANDLE, dsHandle);

		result.setTaskArguments(args);
	}

	/**
	 * The response carries the handle, then the width, in that order.
	 */
	private void processCreateCLOBTaskResult(ResponseMessage msg, BISTaskResult result) throws BISException {

		Map<Integer, Object> args = new HashMap<Integer, Object>();

		Integer dsHandle = new Integer(msg.getIntArg());
		Integer dsWidth = new Integer(msg.getIntArg());

		args.put(BISTaskData.BIS_DATASET_HANDLE, dsHandle);
		args.put(BISTaskData.BIS_DATASET_WIDTH, dsWidth);

		result.setTaskArguments(args);
	}

	/**
	 * Layout: handle, return string, reply count, then that many strings. BIS_PARAMETERS is put
	 * only when the count is positive; with zero it is absent.
	 */
	private void processExecuteScriptTaskResult(ResponseMessage msg, BISTaskResult result) throws BISException {

		Map<Integer, Object> args = new HashMap<Integer, Object>();

		Integer dsHandle = new Integer(msg.getIntArg());

		args.put(BISTaskData.BIS_DATASET_HANDLE, dsHandle);

		String returnValue;
		try {
			returnValue = msg.getStringArg(this.characterSet);
		} catch (UnsupportedEncodingException e) {
			// retrieve text
			throw new BISException(retrieveText(BISMessageKey.UNSUPPORTED_CHARACTER_ENCODING), e);
		}

		args.put(BISTaskData.BIS_RETURN_VALUE, returnValue);

		Integer replyCount = new Integer(msg.getIntArg());
		args.put(BISTaskData.BIS_NUMBER_OF_PARAMETERS, replyCount);

		if (replyCount.intValue() > 0) {
			String replyValue = null;
			ArrayList<String> replyValues = new ArrayList<String>(replyCount.intValue());

			for (int i = 0; i < replyCount.intValue(); i++) {

				try {
					replyValue = msg.getStringArg(this.characterSet);
					// add the value to the list of replies
					replyValues.add(replyValue);

				} catch (UnsupportedEncodingException e) {
					// retrieve text
					throw new BISException(retrieveText(BISMessageKey.UNSUPPORTED_CHARACTER_ENCODING), e);
				}
			}

			args.put(BISTaskData.BIS_PARAMETERS, replyValues);
		}

		result.setTaskArguments(args);
	}

	/**
	 * Same wire layout as processOpenLargeObjectTaskResult: handle, size, type, MIME type.
	 */
	private void processGetLargeObjectMetadataTaskResult(ResponseMessage msg, BISTaskResult result) throws BISException {

		Map<Integer, Object> args = new HashMap<Integer, Object>();

		Integer dsHandle = new Integer(msg.getIntArg());
		Integer dsLobSize = new Integer(msg.getIntArg());
		Integer dsLobType = new Integer(msg.getIntArg());
		String mimeType = null;
		try {
			mimeType = msg.getStringArg(this.characterSet);
		} catch (UnsupportedEncodingException e) {
			// retrieve text
			throw new BISException(retrieveText(BISMessageKey.UNSUPPORTED_CHARACTER_ENCODING), e);
		}

		args.put(BISTaskData.BIS_DATASET_HANDLE, dsHandle);
		args.put(BISTaskData.BIS_LARGE_OBJECT_SIZE, dsLobSize);
		args.put(BISTaskData.BIS_LARGE_OBJECT_TYPE, dsLobType);
		args.put(BISTaskData.BIS_MIME_TYPE, mimeType);

		result.setTaskArguments(args);
	}

	/**
	 * Layout: long connection ID, product name, product level, int max connections. Reads must
	 * follow this order.
	 */
	private void processOpenConnectionTaskResult(ResponseMessage msg, BISTaskResult result) throws BISException {

		// Setup task arguments
		Map<Integer, Object> args = new HashMap<Integer, Object>();

		Long connectionId = new Long(msg.getLongArg());
		String serverName = null;
		String serverVersion = null;

		try {
			serverName = msg.getStringArg(this.characterSet);
			serverVersion = msg.getStringArg(this.characterSet);
		} catch (UnsupportedEncodingException e) {
			// retrieve text
			throw new BISException(retrieveText(BISMessageKey.UNSUPPORTED_CHARACTER_ENCODING), e);
		}

		Integer maxConnections = new Integer(msg.getIntArg());

		args.put(BISTaskData.BIS_CONNECTION_HANDLE, connectionId);
		args.put(BISTaskData.BIS_PRODUCT_NAME, serverName);
		args.put(BISTaskData.BIS_PRODUCT_LEVEL, serverVersion);
		args.put(BISTaskData.BIS_MAX_CONNECTIONS, maxConnections);

		result.setTaskArguments(args);
	}

	/**
	 * Also used for GET_METADATA responses. Each column is position, size, name, and the three
	 * lists share one index per column.
	 */
	private void processOpenDatasetTaskResult(ResponseMessage msg, BISTaskResult result) throws BISException {

		Map<Integer, Object> args = new HashMap<Integer, Object>();

		Integer dsHandle = new Integer(msg.getIntArg());

		Integer dsWidth = new Integer(msg.getIntArg());

		Integer dsColumnCount = new Integer(msg.getIntArg());
		Integer dsColumnPosition;
		Integer dsColumnSize;
		String dsColumnName;

		args.put(BISTaskData.BIS_DATASET_HANDLE, dsHandle);
		args.put(BISTaskData.BIS_DATASET_WIDTH, dsWidth);

		args.put(BISTaskData.BIS_COLUMN_COUNT, dsColumnCount);

		ArrayList<String> dsColumnNames = new ArrayList<String>(dsColumnCount.intValue());
		ArrayList<Integer> dsColumnSizes = new ArrayList<Integer>(dsColumnCount.intValue());
		ArrayList<Integer> dsColumnPositions = new ArrayList<Integer>(dsColumnCount.intValue());

		for (int i = 0; i < dsColumnCount.intValue(); i++){
			dsColumnPosition = new Integer(msg.getIntArg());
			dsColumnSize = new Integer(msg.getIntArg());
			dsColumnName = null;

			try {
				// Only the name is trimmed; position and size are stored as received.
				dsColumnName = msg.getStringArg(this.characterSet).trim();
			} catch (UnsupportedEncodingException e) {
				// retrieve text
				throw new BISException(retrieveText(BISMessageKey.UNSUPPORTED_CHARACTER_ENCODING), e);
			}

			dsColumnNames.add(dsColumnName);
			dsColumnSizes.add(dsColumnSize);
			dsColumnPositions.add(dsColumnPosition);

		}

		args.put(BISTaskData.BIS_COLUMN_POSITION, dsColumnPositions);
		args.put(BISTaskData.BIS_COLUMN_SIZE, dsColumnSizes);
		args.put(BISTaskData.BIS_COLUMN_NAME, dsColumnNames);

		result.setTaskArguments(args);
	}

	private void processOpenLargeObjectTaskResult(ResponseMessage msg, BISTaskResult result) throws BISException {

		Map<Integer, Object> args = new HashMap<Integer, Object>();

		Integer dsHandle = new Integer(msg.getIntArg());
		Integer dsLobSize = new Integer(msg.getIntArg());
		Integer dsLobType = new Integer(msg.getIntArg());
		String mimeType = null;
		try {
			mimeType = msg.getStringArg(this.characterSet);
		} catch (UnsupportedEncodingException e) {
			// retrieve text
			throw new BISException(retrieveText(BISMessageKey.UNSUPPORTED_CHARACTER_ENCODING), e);
		}

		args.put(BISTaskData.BIS_DATASET_HANDLE, dsHandle);
		args.put(BISTaskData.BIS_LARGE_OBJECT_SIZE, dsLobSize);
		args.put(BISTaskData.BIS_LARGE_OBJECT_TYPE, dsLobType);
		args.put(BISTaskData.BIS_MIME_TYPE, mimeType);

		result.setTaskArguments(args);
	}

	/**
	 * Splits the data block into fixed-width records. The width comes from state info set before
	 * the request, not from the response.
	 */
	private void processReadDatasetTaskResult(ResponseMessage msg, BISTaskResult result) throws BISException {

		Map<Integer, Object> args = new HashMap<Integer, Object>();

		// This state info was copied from the task before the response was read, which is why
		// performTask sets it before waiting.
		Map<Integer, Object> stateInfo = result.getTaskStateInfo();

		// width of the records being read
		Integer recordWidth = (Integer)stateInfo.get(BISTaskData.BIS_DATASET_WIDTH);

		// When an earlier read left a list in state info, new records are appended to that same
		// list, so it accumulates across reads.
		ArrayList<String> dsData = (ArrayList<String>)stateInfo.get(BISTaskData.BIS_DATASET_DATA);

		Integer dsNumRows = new Integer(msg.getIntArg());
		Integer dsNextRecordToRead = new Integer(msg.getIntArg());

		Integer dsDataSize = new Integer(msg.getIntArg());

		byte[] dataBuffer = msg.getByteArrayData(dsDataSize.intValue());

		FormattedBuffer buffer = new FormattedBuffer(dataBuffer, dataBuffer.length, 0);

		args.put(BISTaskData.BIS_NEXT_RECORD_TO_READ, dsNextRecordToRead);

		int i = 0;
		String data = null;
		if (dsData == null) {
			dsData = new ArrayList<String>(dsNumRows.intValue());
		}


		// With width 80 and data size 240, three records are read at offsets 0, 80 and 160. The
		// width must be positive for i to advance.
		while (i < dsDataSize.intValue()) {
			try {
				data = buffer.getStringData(recordWidth, characterSet);
				dsData.add(data);
				i += recordWidth.intValue();
			} catch (UnsupportedEncodingException e) {
				// retrieve text
				throw new BISException(retrieveText(BISMessageKey.UNSUPPORTED_CHARACTER_ENCODING), e);
			}
		}


		args.put(BISTaskData.BIS_DATASET_DATA, dsData);

		result.setTaskArguments(args);
	}

	/**
	 * State info must carry the LOB type set before the request. CLOB bytes are read using the
	 * character set, BLOB bytes are read raw, and any other type throws.
	 */
	private void processReadLargeObjectTaskResult(ResponseMessage msg, BISTaskResult result) throws BISException {

		Map<Integer, Object> args = new HashMap<Integer, Object>();

		Map<Integer, Object> stateInfo = result.getTaskStateInfo();

		// type of the LOB previously set prior to sending the request
		Integer lobType = (Integer)stateInfo.get(BISTaskData.BIS_LARGE_OBJECT_TYPE);

		// get the next offset to read from the LOB
		Integer dsNextRecordToRead = new Integer(msg.getIntArg());

		// get the size of the LOB being read as char[] or byte[]
		Integer dsDataSize = new Integer(msg.getIntArg());

		byte[] dsDataBuffer = null;
		if (lobType.intValue() == BISTaskData.BIS_CLOB) {
			dsDataBuffer = msg.getByteArrayData(dsDataSize.intValue(), characterSet);
		}
		else if (lobType.intValue() == BISTaskData.BIS_BLOB) {
			dsDataBuffer = msg.getByteArrayData(dsDataSize.intValue());
		}
		else {
			// retrieve text
			throw new BISException(retrieveText(BISMessageKey.INVALID_LARGE_OBJECT_TYPE));
		}

		args.put(BISTaskData.BIS_NEXT_RECORD_TO_READ, dsNextRecordToRead);

		args.put(BISTaskData.BIS_DATASET_DATA, dsDataBuffer);

		result.setTaskArguments(args);
	}

	/**
	 * Sets up the result object based on the raw response message retrieved from
	 * the socket.
	 *
	 * @param      msg         the message to be used.
	 * @param      result      the task result used by the callee to retrieve result values.
	 *
	 */
	private void processResponseMessage(ResponseMessage msg, BISTaskResult result)
														throws BISException {
		// skip the 12-byte response header
		msg.setOffset(12);

		// message version should always be set to 1
		if (msg.getIntData()!= TASK_HEADER_VERSION) {
			// retrieve text
			throw new BISException(retrieveText(BISMessageKey.INVALID_TASK_HEADER_VERSION));
		}

		// get the task id from the message header
		int taskCmd =  msg.getIntData();

		// get the error (if any)
		int errNumber = msg.getIntData();

		// Dispatch uses the task ID echoed in the response. For IDs without a case, such as logon
		// or write large object, this method sets no task arguments.
		if (errNumber == 0) {

			// process the result for the task
			switch (taskCmd) {

			case BISTask.OPEN_BIS_CONNECTION:
				processOpenConnectionTaskResult(msg, result);
				break;
			case BISTask.OPEN_DATASET:
				processOpenDatasetTaskResult(msg, result);
				break;
			case BISTask.READ_DATASET:
				processReadDatasetTaskResult(msg, result);
				break;
			case BISTask.EXECUTE_SCRIPT:
				processExecuteScriptTaskResult(msg, result);
				break;
			// Metadata has the same layout as an open-dataset reply, so it reuses that parser.
			case BISTask.GET_METADATA:
				processOpenDatasetTaskResult(msg, result);
				break;
			case BISTask.OPEN_BLOB:
				processOpenLargeObjectTaskResult(msg, result);
				break;
			case BISTask.READ_LARGE_OBJECT:
				processReadLargeObjectTaskResult(msg, result);
				break;
			case BISTask.OPEN_CLOB:
				processOpenLargeObjectTaskResult(msg, result);
				break;
			case BISTask.GET_LARGE_OBJECT_METADATA:
				processGetLargeObjectMetadataTaskResult(msg, result);
				break;
			case BISTask.CREATE_CLOB:
				processCreateCLOBTaskResult(msg, result);
				break;
			case BISTask.CLOSE_UPDATE_ACCESS:
				processCloseUpdateAccessTaskResult(msg, result);
				break;
			default:
				break;
			}

		} else {
			// get the error text from the message
			String errorText;
			// With a non-zero error, only the error text follows. It is recorded on the result
			// rather than thrown.
			try {
				errorText = msg.getStringArg(this.characterSet);
			} catch (UnsupportedEncodingException e) {
				// retrieve text
				throw new BISException(retrieveText(BISMessageKey.UNSUPPORTED_CHARACTER_ENCODING), e);
			}
			result.setError(errNumber, errorText);
		}
	}

	/**
	 * Read the response header from the socket and return in a byte array
	 * Throws error on EOF
	 */
	private byte[] readResponseHeader() throws BISException {
		// The header is always 12 bytes. A read may return fewer, so the loop keeps reading until
		// all 12 have arrived.
		int readLen     = 12;
		int offset      = 0;
		int read;

		byte[] responseHeader = new byte[12];

		while (readLen > 0) {
			try {
				read = responseStream.read(responseHeader, offset, readLen);
			}
			catch (IOException e) {
				// retrieve text
				throw new BISException(retrieveText(BISMessageKey.RESPONSE_MESSAGE_READ_IO_ERROR, socket.toString()), e);
			}
			// A read that fills the remaining space ends the loop before the alert and EOF checks
			// run.
			if (readLen == read) {
				break;
			}

			// the peer sent an SSL/TLS fatal alert record instead of a response header
			if (responseHeader[0] == 21 &&
				responseHeader[1] == 3 &&
				responseHeader[2] == 0 &&
				responseHeader[3] == 0 &&
				responseHeader[4] == 2) {

					// retrieve text
					throw new BISException(retrieveText(BISMessageKey.SSL_PORT_MISMATCH_ERROR));
			}

			// retrieve text
			if (read == EOF_VALUE)
				throw new BISException(retrieveText(BISMessageKey.INVALID_RESPONSE_MESSAGE_RECEIVED, socket.toString()));
			// Example: a first read of 5 bytes leaves 7 to read, starting at offset 5.
			readLen -= read;
			offset += read;
		}

		return responseHeader;
	}

	/**
	 * Read the response message from the socket and construct a ResponseMessage
	 * from it. Throws error on bad response state or EOF.
	 */
	private ResponseMessage readResponseMessage() throws BISException {

		int readLen, read;
		int offset = 12;
		byte[] responseMessage = null;

		byte[] responseHeader = readResponseHeader();

		// Extract the message size from the response header in order to create the message buffer
		FormattedBuffer fb = new FormattedBuffer(responseHeader, responseHeader.length, 0);
		int rmhMsgSize = fb.getIntData();

		// The size in the header counts the whole message, header included, so a value under 12
		// cannot be valid.
		if (rmhMsgSize < offset) {
			// retrieve text
			throw new BISException(retrieveText(BISMessageKey.INVALID_MESSAGE_RECEIVED));
		}

		// Example: a declared size of 112 leaves 100 bytes to read after the header.
		readLen = rmhMsgSize - 12;

		// The buffer grows as the message data actually arrives
		ByteArrayOutputStream messageData = new ByteArrayOutputStream(Math.min(rmhMsgSize, MAX_REQUEST_MESSAGE_SIZE));

		// Copy the response header into the buffer
		messageData.write(responseHeader, 0, 12);

		// The chunk is capped, so a large declared size does not allocate it all up front. For
		// 500,000 bytes the chunk is 153,600 and at least four reads are needed. A size of exactly
		// 12 gives an empty chunk and skips the loop.
		byte[] chunk = new byte[Math.min(readLen, MAX_REQUEST_MESSAGE_SIZE)];

		// Read the rest of the message
		while (readLen > 0) {
			try {
				read = responseStream.read(chunk, 0, Math.min(readLen, chunk.length));
			}
			catch (IOException e) {
				// retrieve text
				throw new BISException(retrieveText(BISMessageKey.RESPONSE_MESSAGE_READ_IO_ERROR, socket.toString()), e);
			}

			// retrieve text
			if (read == EOF_VALUE)
				throw new BISException(retrieveText(BISMessageKey.INVALID_RESPONSE_MESSAGE_RECEIVED, socket.toString()));
			// Only the bytes actually read are appended, so short reads never add stale chunk
			// contents.
			messageData.write(chunk, 0, read);
			readLen -= read;
			offset += read;
		}

		responseMessage = messageData.toByteArray();


		// Extract data from buffer and build response message object
		ResponseMessage rspMsg = ResponseMessage.create(responseMessage, responseMessage.length);

		// If the packet id is not what we expect, throw an exception
		if (59 != rspMsg.getPacketID()) {
			// retrieve text
			throw new BISException(retrieveText(BISMessageKey.INVALID_MESSAGE_RECEIVED));
		}
		// If message status is OK, it will always be 0
		if (rspMsg.getStatus() != 0) {
			// retrieve text
			throw new BISException(retrieveText(BISMessageKey.INVALID_MESSAGE_RECEIVED));
		}

		// The packet ID and status have been checked here. processResponseMessage then skips these
		// 12 header bytes.
		return rspMsg;
	}

	/**
	 * Sends only the dataset handle.
	 */
	private void setupRequestForCloseDataset(Map<Integer, Object> taskArgs, RequestMessage reqMessage) throws BISException {
		reqMessage.putIntArg((Integer)taskArgs.get(BISTaskData.BIS_DATASET_HANDLE));
	}

	private void setupRequestForCloseUpdateAccess(Map<Integer, Object> taskArgs, RequestMessage reqMessage) throws BISException {
		reqMessage.putIntArg((Integer)taskArgs.get(BISTaskData.BIS_DATASET_HANDLE));
	}

	/**
	 * Order: container name, then MIME type.
	 */
	private void setupRequestForCreateCLOB(Map<Integer, Object> taskArgs, RequestMessage reqMessage) throws BISException {

		// get the container (script) name
		String containerName = (String) taskArgs.get(BISTaskData.BIS_CONTAINER_NAME);

		// get the MIME type
		String mimeType = (String) taskArgs.get(BISTaskData.BIS_MIME_TYPE);

		try {
			reqMessage.putStringArg(containerName, this.characterSet);
			reqMessage.putStringArg(mimeType, this.characterSet);
		} catch (UnsupportedEncodingException e) {
			// retrieve text
			throw new BISException(retrieveText(BISMessageKey.UNSUPPORTED_CHARACTER_ENCODING), e);
		}
	}

	/**
	 * Order: script name, function name, input kind byte, optional input dataset, parameter count,
	 * parameter values.
	 */
	private void setupRequestForExecuteScript(Map<Integer, Object> taskArgs, RequestMessage reqMessage) throws BISException {

		// get the script's name
		String scriptName = (String)taskArgs.get(BISTaskData.BIS_SCRIPT_NAME);

		// get the function name
		String functionName = (String)taskArgs.get(BISTaskData.BIS_FUNCTION_NAME);

		// get the kind of input: none, by handle or by dataset name
		Byte inputKind = (Byte)taskArgs.get(BISTaskData.INPUT_DATASET_PROVIDED);

		try {
			// Put the script name onto the request message
			reqMessage.putStringArg(scriptName, this.characterSet);
			// Put the function name onto the request message
			reqMessage.putStringArg(functionName, this.characterSet);
		} catch (UnsupportedEncodingException e) {
			// retrieve text
			throw new BISException(retrieveText(BISMessageKey.UNSUPPORTED_CHARACTER_ENCODING), e);
		}

		// Put the input kind onto the request message
		reqMessage.putByteArg(inputKind);

		//
		// put the input dataset name or handle
		//
		Object inputObject = taskArgs.get(BISTaskData.BIS_DATASET);

		// If the input is neither a String nor an Integer, nothing is written for it.
		if (inputObject instanceof String) {
			String inputDatasetName = (String)inputObject;
			try {
				reqMessage.putStringArg(inputDatasetName, this.characterSet);
			} catch (UnsupportedEncodingException e) {
				// retrieve text
				throw new BISException(retrieveText(BISMessageKey.UNSUPPORTED_CHARACTER_ENCODING), e);
			}
		}
		else if (inputObject instanceof Integer) {
			Integer inputHandle = (Integer)inputObject;
			reqMessage.putIntArg(inputHandle);
		}

		//
		// put all the script parameters
		//

		// Get the number of parameters from the taskArgs object
		Integer numParms = (Integer)taskArgs.get(BISTaskData.NUMBER_OF_PARAMETERS);

		// Put the parameter count on the request
		reqMessage.putIntArg(numParms);

		// Loop through for each parm value and add to request
		if (numParms.intValue() > 0) {
			// SCRIPT_PARAMETERS must hold at least numParms entries; any extra entries are not
			// sent.
			int parmMax = numParms.intValue();

			ArrayList<BISScriptParameter> scriptParameters = (ArrayList<BISScriptParameter>)taskArgs.get(BISTaskData.SCRIPT_PARAMETERS);

			for (int i = 0; i < parmMax; i++) {
				BISScriptParameter scriptParameter = scriptParameters.get(i);
				try {
					reqMessage.putStringArg(scriptParameter.getValue(), this.characterSet);
				} catch (UnsupportedEncodingException e) {
					// retrieve text
					throw new BISException(retrieveText(BISMessageKey.UNSUPPORTED_CHARACTER_ENCODING), e);
				}
			}
		}
	}

	/**
	 * Sends only the dataset handle, for both metadata task IDs.
	 */
	void setupRequestForGetMetadata(Map<Integer, Object> taskArgs, RequestMessage reqMessage) throws BISException {
		reqMessage.putIntArg((Integer)taskArgs.get(BISTaskData.BIS_DATASET_HANDLE));
	}

	/**
	 * Order: user name, department, password bytes.
	 */
	private void setupRequestForLogon(Map<Integer, Object> taskArgs, RequestMessage reqMessage) throws BISException {

		// get the user credentials
		String userName = (String)taskArgs.get(BISTaskData.BIS_USER_NAME);
		String department = (String)taskArgs.get(BISTaskData.BIS_DEPARTMENT);

		// get the encrypted password
		byte[] encryptedPassword = (byte[])taskArgs.get(BISTaskData.BIS_PASSWORD);

		try {
			reqMessage.putStringArg(userName, this.characterSet);
			reqMessage.putStringArg(department, this.characterSet);
		} catch (UnsupportedEncodingException e) {
			// retrieve text
			throw new BISException(retrieveText(BISMessageKey.UNSUPPORTED_CHARACTER_ENCODING), e);
		}

		// Whether it's actually NULL or not, always put the value
		reqMessage.putByteArrayArg(encryptedPassword);
	}

	private void setupRequestForOpenConnection(Map<Integer, Object> taskArgs, RequestMessage reqMessage) throws BISException {

		String siteName;
		Integer requestedBlockSize;

		// get the site name
		siteName = (String)taskArgs.get(BISTaskData.BIS_SITE_NAME);

		// get the desired block size
		requestedBlockSize = (Integer)taskArgs.get(BISTaskData.MESSAGE_BLOCK_SIZE);
		// Replaces the block size given to the constructor with the one requested for this
		// connection.
		blockSize = requestedBlockSize.intValue();

		try {
			reqMessage.putStringArg(siteName, this.characterSet);
		} catch (UnsupportedEncodingException e) {
			// retrieve text
			throw new BISException(retrieveText(BISMessageKey.UNSUPPORTED_CHARACTER_ENCODING), e);
		}

		reqMessage.putIntArg(blockSize);
	}

	private void setupRequestForOpenDataset(Map<Integer, Object> taskArgs, RequestMessage reqMessage) throws BISException {
		// get the name of the desired dataset
		String name = (String)taskArgs.get(BISTaskData.BIS_DATASET_NAME);

		// get the dataset's open mode
		Integer mode = (Integer)taskArgs.get(BISTaskData.BIS_DATASET_ACCESS_MODE);

		try {
			reqMessage.putStringArg(name, this.characterSet);
		} catch (UnsupportedEncodingException e) {
			// retrieve text
			throw new BISException(retrieveText(BISMessageKey.UNSUPPORTED_CHARACTER_ENCODING), e);
		}

		reqMessage.putIntArg(mode);
	}

	private void setupRequestForOpenLargeObject(Map<Integer, Object> taskArgs, RequestMessage reqMessage) throws BISException {
		// get the name of the desired large object
		String name = (String)taskArgs.get(BISTaskData.BIS_DATASET_NAME);

		// get the large object's open mode
		Integer mode = (Integer)taskArgs.get(BISTaskData.BIS_DATASET_ACCESS_MODE);

		try {
			reqMessage.putStringArg(name, this.characterSet);
		} catch (UnsupportedEncodingException e) {
			// retrieve text
			throw new BISException(retrieveText(BISMessageKey.UNSUPPORTED_CHARACTER_ENCODING), e);
		}

		reqMessage.putIntArg(mode);
	}

	/**
	 * Order: dataset handle, then first record.
	 */
	private void setupRequestForReadDataset(Map<Integer, Object> taskArgs, RequestMessage reqMessage) throws BISException {

		// get the dataset id
		Integer dsDataSetId = (Integer)taskArgs.get(BISTaskData.BIS_DATASET_HANDLE);

		// get the first record to read
		Integer dsFirstRecord = (Integer)taskArgs.get(BISTaskData.DATASET_START_LINE);

		reqMessage.putIntArg(dsDataSetId);
		reqMessage.putIntArg(dsFirstRecord);
	}

	/**
	 * The DATASET_START_LINE key carries the starting offset here. Order: handle, offset, length.
	 */
	private void setupRequestForReadLargeObject(Map<Integer, Object> taskArgs, RequestMessage reqMessage) throws BISException {

		// get the large object id
		Integer dsLargeObjectId = (Integer)taskArgs.get(BISTaskData.BIS_DATASET_HANDLE);

		// get the offset to begin reading
		Integer dsStartOffSet = (Integer)taskArgs.get(BISTaskData.DATASET_START_LINE);

		// get the amount to read
		Integer dsLengthToRead = (Integer)taskArgs.get(BISTaskData.BIS_BYTES_TO_READ);

		reqMessage.putIntArg(dsLargeObjectId);
		reqMessage.putIntArg(dsStartOffSet);
		reqMessage.putIntArg(dsLengthToRead);
	}

	/**
	 * Order: handle, byte count, data. The data length comes from the buffer's own size, not from
	 * the byte count argument.
	 */
	private void setupRequestForWriteLargeObject(Map<Integer, Object> taskArgs, RequestMessage reqMessage) throws BISException {

		// get the large object id
		Integer dsLargeObjectId = (Integer)taskArgs.get(BISTaskData.BIS_DATASET_HANDLE);

		// get the number of bytes to write
		Integer dsByteCount = (Integer)taskArgs.get(BISTaskData.BIS_LARGE_OBJECT_SIZE);

		// get the data to write
		BISDataBuffer dsDataBuffer = (BISDataBuffer)taskArgs.get(BISTaskData.BIS_DATASET_DATA);

		reqMessage.putIntArg(dsLargeObjectId);
		reqMessage.putIntArg(dsByteCount);
		reqMessage.putByteArrayData(dsDataBuffer.getBuffer(), dsDataBuffer.getBufferSize(), characterSet);

	}

	/**
	 * Reads the message from the socket and sets up the result object.  This call is synchronous.
	 *
	 * @param      result   the task result object to be filled in.
	 * @exception  com.fenrenix.bis.BISException
	 */
	private void waitForTaskResult(BISTaskResult result) throws BISException {

		// Read the response message from the socket
		ResponseMessage msg = readResponseMessage();

		processResponseMessage(msg, result);
	}
}
