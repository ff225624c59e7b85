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

class BISSocketTaskEngineImpl extends BISObject implements BISTaskEngine {

	private static final int OUTPUT_BUFFER_SIZE = 1024;
	private static final int EOF_VALUE = -1;
	private static final int TASK_HEADER_VERSION = 1;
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

		createSocketConnection(host, port, useSecureSockets);
	}

	public synchronized void close() throws BISException  {

		if (socket != null) {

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
				try {
					socket.close();
				} catch (IOException e) {
					// retrieve text
					throw new BISException(retrieveText("2300"), e);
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
					sock.startHandshake();
					// Set socket reference
					socket = sock;
				}
				catch(IOException e){
					throw new BISException(retrieveText("2308"));
				}
			}

			responseStream = new DataInputStream(socket.getInputStream());
			requestStream = new BufferedOutputStream(socket.getOutputStream(), OUTPUT_BUFFER_SIZE);
		}
		catch (UnknownHostException e) {
			// retrieve text
			throw new BISException(retrieveText("2306", hostname));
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
		case BISTask.OPEN_BLOB:
			setupRequestForOpenLargeObject(task.getTaskArguments(), request);
			break;
		case BISTask.OPEN_CLOB:
			setupRequestForOpenLargeObject(task.getTaskArguments(), request);
			break;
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
		default:
			// no additional arguments required
			break;
		}

		// Prepare the request message to be sent (this call sets the correct size)
		request.setActualMessageSize();

		try {
			// Write the request to the output stream
			requestStream.write(request.getFormattedBuffer(), 0, request.getSize());
			requestStream.flush();
		} catch (IOException e) {
			// retrieve text
			throw new BISException(retrieveText("2305", socket.toString()), e);
		}

		// Create a result object to hold the result information from the request
		BISTaskResult result = new BISTaskResult(this);

		// Make sure the result object has the task state info.
		result.setTaskStateInfo(task.getTaskStateInfo());

		// Wait for the result message to be returned (raw data)
		waitForTaskResult(result);

		return result;
	}
	private void processCloseUpdateAccessTaskResult(ResponseMessage msg, BISTaskResult result) throws BISException {

		Map<Integer, Object> args = new HashMap<Integer, Object>();

		Integer dsPtr = new Integer(msg.getIntArg());

		args.put(new Integer(10009), dsPtr);

		result.setTaskArguments(args);
	}

	private void processCreateCLOBTaskResult(ResponseMessage msg, BISTaskResult result) throws BISException {

		Map<Integer, Object> args = new HashMap<Integer, Object>();

		Integer dsPtr = new Integer(msg.getIntArg());
		Integer dsLobid = new Integer(msg.getIntArg());

		args.put(new Integer(10009), dsPtr);
		args.put(new Integer(10021), dsLobid);

		result.setTaskArguments(args);
	}

	private void processExecuteScriptTaskResult(ResponseMessage msg, BISTaskResult result) throws BISException {

		Map<Integer, Object> args = new HashMap<Integer, Object>();

		Integer dsPtr = new Integer(msg.getIntArg());

		args.put(new Integer(10009), dsPtr);

		String scriptMsgText;
		try {
			scriptMsgText = msg.getStringArg(this.characterSet);
		} catch (UnsupportedEncodingException e) {
			// retrieve text
			throw new BISException(retrieveText("0002"), e);
		}

		args.put(new Integer(10033), scriptMsgText);

		Integer resultCount = new Integer(msg.getIntArg());
		args.put(new Integer(10030), resultCount);

		if (resultCount.intValue() > 0) {
			String dsNextResultName = null;
			ArrayList<String> dsResultSetsName = new ArrayList<String>(resultCount.intValue());

			for (int i = 0; i < resultCount.intValue(); i++) {

				try {
					dsNextResultName = msg.getStringArg(this.characterSet);
					// add the dataset name to the list of results
					dsResultSetsName.add(dsNextResultName);

				} catch (UnsupportedEncodingException e) {
					// retrieve text
					throw new BISException(retrieveText("0002"), e);
				}
			}

			args.put(new Integer(10031), dsResultSetsName);
		}

		result.setTaskArguments(args);
	}

	private void processGetLargeObjectMetadataTaskResult(ResponseMessage msg, BISTaskResult result) throws BISException {

		Map<Integer, Object> args = new HashMap<Integer, Object>();

		Integer dsPtr = new Integer(msg.getIntArg());
		Integer dsLobSize = new Integer(msg.getIntArg());
		Integer dsLobType = new Integer(msg.getIntArg());
		String lobName = null;
		try {
			lobName = msg.getStringArg(this.characterSet);
		} catch (UnsupportedEncodingException e) {
			// retrieve text
			throw new BISException(retrieveText("0002"), e);
		}

		args.put(new Integer(10009), dsPtr);
		args.put(new Integer(10032), dsLobSize);
		args.put(new Integer(10036), dsLobType);
		args.put(new Integer(10034), lobName);

		result.setTaskArguments(args);
	}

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
			throw new BISException(retrieveText("0002"), e);
		}

		Integer rsorderflag = new Integer(msg.getIntArg());

		args.put(new Integer(10035), connectionId);
		args.put(new Integer(10018), serverName);
		args.put(new Integer(10019), serverVersion);
		args.put(new Integer(10020), rsorderflag);

		result.setTaskArguments(args);
	}

	private void processOpenDatasetTaskResult(ResponseMessage msg, BISTaskResult result) throws BISException {

		Map<Integer, Object> args = new HashMap<Integer, Object>();

		Integer dsPtr = new Integer(msg.getIntArg());

		Integer dsLobid = new Integer(msg.getIntArg());

		Integer dsNumItems = new Integer(msg.getIntArg());
		Integer dsItemSize;
		Integer dsItemType;
		String dsItemName;

		args.put(new Integer(10009), dsPtr);
		args.put(new Integer(10021), dsLobid);

		args.put(new Integer(10025), dsNumItems);

		ArrayList<String> dsMetaDataNames = new ArrayList<String>(dsNumItems.intValue());
		ArrayList<Integer> dsMetaDataTypes = new ArrayList<Integer>(dsNumItems.intValue());
		ArrayList<Integer> dsMetaDataLengths = new ArrayList<Integer>(dsNumItems.intValue());

		for (int i = 0; i < dsNumItems.intValue(); i++){
			dsItemSize = new Integer(msg.getIntArg());
			dsItemType = new Integer(msg.getIntArg());
			dsItemName = null;

			try {
				dsItemName = msg.getStringArg(this.characterSet).trim();
			} catch (UnsupportedEncodingException e) {
				// retrieve text
				throw new BISException(retrieveText("0002"), e);
			}

			dsMetaDataNames.add(dsItemName);
			dsMetaDataTypes.add(dsItemType);
			dsMetaDataLengths.add(dsItemSize);

		}

		args.put(new Integer(10024), dsMetaDataLengths);
		args.put(new Integer(10023), dsMetaDataTypes);
		args.put(new Integer(10022), dsMetaDataNames);

		result.setTaskArguments(args);
	}

	private void processOpenLargeObjectTaskResult(ResponseMessage msg, BISTaskResult result) throws BISException {

		Map<Integer, Object> args = new HashMap<Integer, Object>();

		Integer dsPtr = new Integer(msg.getIntArg());
		Integer dsLobSize = new Integer(msg.getIntArg());
		Integer dsLobType = new Integer(msg.getIntArg());
		String lobName = null;
		try {
			lobName = msg.getStringArg(this.characterSet);
		} catch (UnsupportedEncodingException e) {
			// retrieve text
			throw new BISException(retrieveText("0002"), e);
		}

		args.put(new Integer(10009), dsPtr);
		args.put(new Integer(10032), dsLobSize);
		args.put(new Integer(10036), dsLobType);
		args.put(new Integer(10034), lobName);

		result.setTaskArguments(args);
	}

	private void processReadDatasetTaskResult(ResponseMessage msg, BISTaskResult result) throws BISException {

		Map<Integer, Object> args = new HashMap<Integer, Object>();

		Map<Integer, Object> stateInfo = result.getTaskStateInfo();

		// size of the elements being read
		Integer itemSize = (Integer)stateInfo.get(new Integer(10021));

		ArrayList<String> dsData = (ArrayList<String>)stateInfo.get(new Integer(10029));

		Integer dsNumRows = new Integer(msg.getIntArg());
		Integer dsNumRowsRTL = new Integer(msg.getIntArg());

		Integer dsDataSize = new Integer(msg.getIntArg());

		byte[] dataBuffer = msg.getByteArrayData(dsDataSize.intValue());

		FormattedBuffer buffer = new FormattedBuffer(dataBuffer, dataBuffer.length, 0);

		args.put(new Integer(10027), dsNumRowsRTL);

		int i = 0;
		String data = null;
		if (dsData == null) {
			dsData = new ArrayList<String>(dsNumRows.intValue());
		}


		while (i < dsDataSize.intValue()) {
			try {
				data = buffer.getStringData(itemSize, characterSet);
				dsData.add(data);
				i += itemSize.intValue();
			} catch (UnsupportedEncodingException e) {
				// retrieve text
				throw new BISException(retrieveText("0002"), e);
			}
		}


		args.put(new Integer(10029), dsData);

		result.setTaskArguments(args);
	}

	private void processReadLargeObjectTaskResult(ResponseMessage msg, BISTaskResult result) throws BISException {

		Map<Integer, Object> args = new HashMap<Integer, Object>();

		Map<Integer, Object> stateInfo = result.getTaskStateInfo();

		// type of the LOB previously set prior to sending the request
		Integer lobType = (Integer)stateInfo.get(new Integer(10036));

		// get number of items being read from LOB
		Integer dsNumItemsRTL = new Integer(msg.getIntArg());

		// get the size of the LOB being read as char[] or byte[]
		Integer dsDataSize = new Integer(msg.getIntArg());

		byte[] dsDataBuffer = null;
		if (lobType.intValue() == 1) {
			dsDataBuffer = msg.getByteArrayData(dsDataSize.intValue(), characterSet);
		}
		else if (lobType.intValue() == 2) {
			dsDataBuffer = msg.getByteArrayData(dsDataSize.intValue());
		}
		else {
			// retrieve text
			throw new BISException(retrieveText("2307"));
		}

		args.put(new Integer(10027), dsNumItemsRTL);

		args.put(new Integer(10029), dsDataBuffer);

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
			throw new BISException(retrieveText("2301"));
		}

		// get the task id from the message header
		int taskCmd =  msg.getIntData();

		// get the error (if any)
		int errNumber = msg.getIntData();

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
			try {
				errorText = msg.getStringArg(this.characterSet);
			} catch (UnsupportedEncodingException e) {
				// retrieve text
				throw new BISException(retrieveText("0002"), e);
			}
			result.setError(errNumber, errorText);
		}
	}

	/**
	 * Read the response header from the socket and return in a byte array
	 * Throws error on EOF
	 */
	private byte[] readResponseHeader() throws BISException {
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
				throw new BISException(retrieveText("2302", socket.toString()), e);
			}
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
					throw new BISException(retrieveText("2308"));
			}

			// retrieve text
			if (read == EOF_VALUE)
				throw new BISException(retrieveText("2303", socket.toString()));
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

		if (rmhMsgSize < offset) {
			// retrieve text
			throw new BISException(retrieveText("2304"));
		}

		readLen = rmhMsgSize - 12;

		// The buffer grows as the message data actually arrives
		ByteArrayOutputStream messageData = new ByteArrayOutputStream(Math.min(rmhMsgSize, MAX_REQUEST_MESSAGE_SIZE));

		// Copy the response header into the buffer
		messageData.write(responseHeader, 0, 12);

		byte[] chunk = new byte[Math.min(readLen, MAX_REQUEST_MESSAGE_SIZE)];

		// Read the rest of the message
		while (readLen > 0) {
			try {
				read = responseStream.read(chunk, 0, Math.min(readLen, chunk.length));
			}
			catch (IOException e) {
				// retrieve text
				throw new BISException(retrieveText("2302", socket.toString()), e);
			}

			// retrieve text
			if (read == EOF_VALUE)
				throw new BISException(retrieveText("2303", socket.toString()));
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
			throw new BISException(retrieveText("2304"));
		}
		// If message status is OK, it will always be 0
		if (rspMsg.getStatus() != 0) {
			// retrieve text
			throw new BISException(retrieveText("2304"));
		}

		return rspMsg;
	}

	private void setupRequestForCloseDataset(Map<Integer, Object> taskArgs, RequestMessage reqMessage) throws BISException {
		reqMessage.putIntArg((Integer)taskArgs.get(new Integer(10009)));
	}

	private void setupRequestForCloseUpdateAccess(Map<Integer, Object> taskArgs, RequestMessage reqMessage) throws BISException {
		reqMessage.putIntArg((Integer)taskArgs.get(new Integer(10009)));
	}

	private void setupRequestForCreateCLOB(Map<Integer, Object> taskArgs, RequestMessage reqMessage) throws BISException {

		// get the first clob argument
		String clobLOName = (String) taskArgs.get(new Integer(10037));

		// get the second clob argument
		String clobLOText = (String) taskArgs.get(new Integer(10034));

		try {
			reqMessage.putStringArg(clobLOName, this.characterSet);
			reqMessage.putStringArg(clobLOText, this.characterSet);
		} catch (UnsupportedEncodingException e) {
			// retrieve text
			throw new BISException(retrieveText("0002"), e);
		}
	}

	private void setupRequestForExecuteScript(Map<Integer, Object> taskArgs, RequestMessage reqMessage) throws BISException {

		// get the script's name
		String scriptDSname = (String)taskArgs.get(new Integer(10011));

		// get the script's source text
		String scriptDSsrctext = (String)taskArgs.get(new Integer(10012));

		// get the language id
		Byte langType = (Byte)taskArgs.get(new Integer(10015));

		try {
			// Put the script name onto the request message
			reqMessage.putStringArg(scriptDSname, this.characterSet);
			// Put the script text onto the request message
			reqMessage.putStringArg(scriptDSsrctext, this.characterSet);
		} catch (UnsupportedEncodingException e) {
			// retrieve text
			throw new BISException(retrieveText("0002"), e);
		}

		// Put the language byte onto the request message
		reqMessage.putByteArg(langType);

		//
		// put the ResultSetOrder value
		//
		Object rsOrderObject = taskArgs.get(new Integer(10016));

		if (rsOrderObject instanceof String) {
			String rsOrderString = (String)rsOrderObject;
			try {
				reqMessage.putStringArg(rsOrderString, this.characterSet);
			} catch (UnsupportedEncodingException e) {
				// retrieve text
				throw new BISException(retrieveText("0002"), e);
			}
		}
		else if (rsOrderObject instanceof Integer) {
			Integer rsOrderValue = (Integer)rsOrderObject;
			reqMessage.putIntArg(rsOrderValue);
		}

		//
		// put all the script parameters
		//

		// Get the number of parameters from the taskArgs object
		Integer numParms = (Integer)taskArgs.get(new Integer(10013));

		// Put the parameter count on the request
		reqMessage.putIntArg(numParms);

		// Loop through for each parm value and add to request
		if (numParms.intValue() > 0) {
			int parmMax = numParms.intValue();

			ArrayList<BISScriptParameter> scriptParameters = (ArrayList<BISScriptParameter>)taskArgs.get(new Integer(10014));

			for (int i = 0; i < parmMax; i++) {
				BISScriptParameter scriptParameter = (BISScriptParameter)scriptParameters.get(i);
				try {
					reqMessage.putStringArg(scriptParameter.getValue(), this.characterSet);
				} catch (UnsupportedEncodingException e) {
					// retrieve text
					throw new BISException(retrieveText("0002"), e);
				}
			}
		}
	}

	void setupRequestForGetMetadata(Map<Integer, Object> taskArgs, RequestMessage reqMessage) throws BISException {
		reqMessage.putIntArg((Integer)taskArgs.get(new Integer(10009)));
	}

	private void setupRequestForLogon(Map<Integer, Object> taskArgs, RequestMessage reqMessage) throws BISException {

		// get the user credentials
		String userName = (String)taskArgs.get(new Integer(10004));
		String userPassword = (String)taskArgs.get(new Integer(10005));

		// get the opaque authentication string
		byte[] opaqueauth = (byte[])taskArgs.get(new Integer(10006));

		try {
			reqMessage.putStringArg(userName, this.characterSet);
			reqMessage.putStringArg(userPassword, this.characterSet);
		} catch (UnsupportedEncodingException e) {
			// retrieve text
			throw new BISException(retrieveText("0002"), e);
		}

		// Whether it's actually NULL or not, always put the value
		reqMessage.putByteArrayArg(opaqueauth);
	}

	private void setupRequestForOpenConnection(Map<Integer, Object> taskArgs, RequestMessage reqMessage) throws BISException {

		String ptrTokenName;
		Integer rsBlkCount;

		// get the token name
		ptrTokenName = (String)taskArgs.get(new Integer(10002));

		// get the desired block count
		rsBlkCount = (Integer)taskArgs.get(new Integer(10003));
		blockSize = rsBlkCount.intValue();

		try {
			reqMessage.putStringArg(ptrTokenName, this.characterSet);
		} catch (UnsupportedEncodingException e) {
			// retrieve text
			throw new BISException(retrieveText("0002"), e);
		}

		reqMessage.putIntArg(blockSize);
	}

	private void setupRequestForOpenDataset(Map<Integer, Object> taskArgs, RequestMessage reqMessage) throws BISException {
		// get the name of the desired dataset
		String name = (String)taskArgs.get(new Integer(10007));

		// get the dataset's open mode
		Integer mode = (Integer)taskArgs.get(new Integer(10008));

		try {
			reqMessage.putStringArg(name, this.characterSet);
		} catch (UnsupportedEncodingException e) {
			// retrieve text
			throw new BISException(retrieveText("0002"), e);
		}

		reqMessage.putIntArg(mode);
	}

	private void setupRequestForOpenLargeObject(Map<Integer, Object> taskArgs, RequestMessage reqMessage) throws BISException {
		// get the name of the desired large object
		String name = (String)taskArgs.get(new Integer(10007));

		// get the large object's open mode
		Integer mode = (Integer)taskArgs.get(new Integer(10008));

		try {
			reqMessage.putStringArg(name, this.characterSet);
		} catch (UnsupportedEncodingException e) {
			// retrieve text
			throw new BISException(retrieveText("0002"), e);
		}

		reqMessage.putIntArg(mode);
	}

	private void setupRequestForReadDataset(Map<Integer, Object> taskArgs, RequestMessage reqMessage) throws BISException {

		// get the dataset id
		Integer dsDataSetId = (Integer)taskArgs.get(new Integer(10009));

		// get the row count
		Integer dsNumRowCount = (Integer)taskArgs.get(new Integer(10010));

		reqMessage.putIntArg(dsDataSetId);
		reqMessage.putIntArg(dsNumRowCount);
	}

	private void setupRequestForReadLargeObject(Map<Integer, Object> taskArgs, RequestMessage reqMessage) throws BISException {

		// get the large object id
		Integer dsLargeObjectId = (Integer)taskArgs.get(new Integer(10009));

		// get the offset to begin reading
		Integer dsStartOffSet = (Integer)taskArgs.get(new Integer(10010));

		// get the amount to read
		Integer dsLengthToRead = (Integer)taskArgs.get(new Integer(10017));

		reqMessage.putIntArg(dsLargeObjectId);
		reqMessage.putIntArg(dsStartOffSet);
		reqMessage.putIntArg(dsLengthToRead);
	}

	private void setupRequestForWriteLargeObject(Map<Integer, Object> taskArgs, RequestMessage reqMessage) throws BISException {

		// get the large object id
		Integer dsLargeObjectId = (Integer)taskArgs.get(new Integer(10009));

		// get the offset to begin writing
		Integer dsStartOffSet = (Integer)taskArgs.get(new Integer(10032));

		// get the data to write
		BISDataBuffer dsDataBuffer = (BISDataBuffer)taskArgs.get(new Integer(10029));

		reqMessage.putIntArg(dsLargeObjectId);
		reqMessage.putIntArg(dsStartOffSet);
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
