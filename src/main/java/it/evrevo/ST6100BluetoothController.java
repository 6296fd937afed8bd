/*
 * Drives an ST6100 device over a stream pair: one thread reads bytes one at a time into the
 * inherited ST6100Protocol parser, while a second thread takes queued commands every half second
 * and writes them as framed packets. Parsed replies come back through the execCmd overrides, which
 * turn them into ST6100ControllerCommandEvent objects for every registered listener. A read or
 * write failure clears connectionDone and readLooping, which ends both loops. Call start() once
 * after construction; stop() interrupts the threads and closes the streams and socket.
 */
package it.evrevo;

import java.io.Closeable;
import java.io.EOFException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ST6100BluetoothController extends ST6100Protocol
{
	final String LOG_TAG = "VIFISH/ST6100";
	final byte CR = 0x0D;
	final byte LF = 0x0A;
	
	/**
	 * Result marks a parsed device reply; Failed, ResultFailed and ConnectionError are set by the
	 * Report helpers, and Success is only the default of a new event.
	 */
	public enum ST6100ControllerCommandResultEnum
	{
		Failed,
		Success,
		Result,
		ResultFailed,
		RequestFileData,
		ConnectionError
	}

	boolean ATModing = false;
	
	public class ST6100ControllerCommandEvent
	{
		public ST6100ControllerCommandResultEnum Result = ST6100ControllerCommandResultEnum.Success;
		public String _Command = "";
		Date _SendTime = new Date(0);
		public int ID = 0;
		public String Message = "";
		public String ResultData = "";
		public String FileName = "";
		public byte[] FileData;
		
		public String getCommand() {
			return _Command;
		}
		public Date getSendTime() {
			return _SendTime;
		}
		
		public ST6100ControllerCommandEvent( String c,  Date s ) {
			_Command = c;
			_SendTime = s;
		}
		
		public String toString() {
			return _Command + "," + Result + "," + FileName + "," + ResultData;
		}
	}
	
	public interface ST6100ControllerListener
	{
		public void onEvent(Object sender, ST6100ControllerCommandEvent e);
	}

	/**
	 * Called in order by RaiseEvent, on the reader thread for device replies and on the command
	 * thread for send failures.
	 */
	ArrayList<ST6100ControllerListener> CommandEvent = new ArrayList<ST6100ControllerListener>();
	
	Date resultTime = new Date(0);
	Date lastDataTime = new Date(0);
	List<Byte> commandResultData = new ArrayList<Byte>(); 
	long idOfCommand = 0;
	/**
	 * Set true as soon as both threads are started, not after any reply from the device.
	 */
	boolean connectionDone = false;

	/**
	 * Guarded by commandListLocker because sendCommand runs on caller threads while
	 * SendCommandToPort drains the list on the command thread.
	 */
	List<String> commandList = new ArrayList<String>();
	Object commandListLocker = new Object();

	Closeable socket;
	InputStream socketInStream;
	OutputStream socketOutStream;
	/**
	 * Shared stop flag for both threads; once false, both leave their loops and only start()
	 * creates new ones.
	 */
	boolean readLooping = true;
	
	public ST6100BluetoothController(Closeable socket, InputStream in, OutputStream out ) {
		this.socket = socket;
		this.socketInStream = in;
		this.socketOutStream = out;
	}

	Thread readThread;
	Thread thread;
	
	public void start() {
		startInnerThread();
	}

	void startInnerThread() {
		connectionDone = false;
		
		readThread = new Thread(){
			public void run() { 
				readLoop();
			};
		};
		readThread.start();
		
		thread = new Thread(){
			public void run() { 
				runCommand(); 
			};
		};
		thread.start();
		
		connectionDone = true;
	}
	
	/**
	 * Sends at most one queued command per pass, so with the 2 s wait in SendCommandToPort plus
	 * this 500 ms sleep, commands go out about 2.5 s apart. An interrupt during the sleep, as from
	 * stop(), ends the thread.
	 */
	void runCommand() {
		while(readLooping) {
			try {
				process();
			}
			catch(Exception e) {
				connectionDone = false;
				e.printStackTrace();
			}
			
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				break;
			}
		}
	}
	
	public void stop() {
		try {
			if (readThread != null) readThread.interrupt();
			if (thread != null) thread.interrupt();
		}
		catch (Exception e) {}

		try {
			socketInStream.close();
			socketOutStream.close();
			socket.close();
		}
		catch (Exception e) {}
		
		// Closed again in its own try so the socket still gets closed when a stream close above
		// throws first.
		try {
			socket.close();
		} catch (Exception e) {
		}
	}
	
	/**
	 * Calling it with false afterwards does not revive threads that already exited; that needs
	 * start().
	 */
	public void suspendConnection(boolean suspend) {
		readLooping = !suspend;
	}

	void readLoop() {
		while(readLooping) {
			readData();
		}
	}
	
	byte[] buff = new byte[1];
	/**
	 * A negative count or a read exception is treated as a lost connection and ends the read loop,
	 * while a zero-byte read only waits 10 ms before the next attempt.
	 */
	void readData() {
		try {
			if (socketInStream == null) return;

			int bytesRead;
			try {
				bytesRead = socketInStream.read(buff);
				if (bytesRead < 0) throw new EOFException("stream closed");
			} catch (Exception e) {
				connectionDone = false;
				onBreakConnection();
				e.printStackTrace();
				readLooping = false;
				return;
			}

			if (bytesRead > 0) {
				byte data = buff[0];
				// Clearing on CR leaves the memo holding only what arrived since the last CR, that
				// CR included.
				if (data==CR) {
					memo_string = "";
					memo_data.clear();
				}
				addMemo(buff, 0, bytesRead);
			} else {
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					readLooping = false;
					return;
				}
			}
		} catch (Exception e) {
			connectionDone = false;
			e.printStackTrace();
			onBreakConnection();
		}
	}

	String memo_string="";
	ArrayList<Byte> memo_data = new ArrayList<Byte>();
	/**
	 * Synchronized so the parser state is advanced by one thread at a time; a parser exception,
	 * such as a non-numeric file size, reaches readData and is handled there as a broken
	 * connection.
	 */
	synchronized void addMemo( byte[] buffer, int offset, int count) throws Exception {
		lastDataTime = new Date();

		String data = encoding.getString(buffer, offset, count);
		memo_string += data;
		for(int i=0; i<count; i++) memo_data.add(buffer[offset+i]);

		if (count > 0) {
			for(int i=0; i<count; i++)  rs232_received(buffer[offset+i]);
		}
	}
	
	/**
	 * A command identical to one still waiting is not queued twice; the result is always true and
	 * nothing waits for the write.
	 */
	public boolean sendCommand(  String command ) {
		synchronized (commandListLocker) {
			if (!commandList.contains(command)) commandList.add(command);
		}
		return true;
	}
	
	String lastCommand = "";
	Date commandTime = null;

	void process() throws Exception {
			SendCommandToPort();
	}
	
	/**
	 * Commands starting with "?AT" go out unchanged through comportWriteAT; any other is wrapped,
	 * so "info" becomes "vfms info\r". The 2 s sleep keeps the next command back while the device
	 * answers. A write failure raises a Failed event and stops both loops.
	 */
	void SendCommandToPort() {
		String command = "";

		synchronized (commandListLocker) {
			if (commandList.size() > 0) {
				command = commandList.get(0);
				commandList.remove(0);
			}
		}

		if (!command.isEmpty()) 
		try {
			if (command.startsWith("?AT")) {
				lastCommand = command;
				commandTime = new Date();

				comportWriteAT(command);
				
				Thread.sleep(2000);

			} else {
				lastCommand = command;
				commandTime = new Date();

				comportWrite("vfms " + command + "\r");
				
				Thread.sleep(2000);

			}
		} catch (Exception e) {
			Report( e );
			ReportCommandFailed(e.getMessage());

			connectionDone = false;
			readLooping = false;
			onBreakConnection();
		}
	}
	
	void Report(Exception e) {
		MyLib.error(LOG_TAG, e);
	}

	void ReportCommandFailed(String message) {
		// Built before FinishCommand so the event still carries the command that was in progress.
		ST6100ControllerCommandEvent e = new ST6100ControllerCommandEvent(lastCommand, commandTime);
		
		FinishCommand();
		e.Result = ST6100ControllerCommandResultEnum.Failed;
		e.Message = message;
		
		RaiseEvent( e );
	}

	void ReportConnectionFailed(String message) {
		ST6100ControllerCommandEvent e = new ST6100ControllerCommandEvent(lastCommand, commandTime);
		
		FinishCommand();
		e.Result = ST6100ControllerCommandResultEnum.ConnectionError;
		e.Message = message;
		
		RaiseEvent( e );
	}

	void ReportCommandResultFailed(String message) {
		ST6100ControllerCommandEvent e = new ST6100ControllerCommandEvent(lastCommand, commandTime);
		
		FinishCommand();
		e.Result = ST6100ControllerCommandResultEnum.ResultFailed;
		e.Message = message;
		
		RaiseEvent( e );
	}
	
	void RaiseEvent( ST6100ControllerCommandEvent e) {
		for (ST6100ControllerListener l : CommandEvent) {
			l.onEvent(this, e);
		}
	}
	
	void FinishCommand() {
		lastCommand = "";
	}

	/**
	 * Packet: two header bytes, four lowercase hex digits of CRC16.CCITT_FALSE over "\r" plus the
	 * data, those same bytes, then the trailer byte.
	 */
	void comportWrite( String data ) throws Exception {
		try {
			socketOutStream.write( new byte[] { (byte)0xfa, (byte)0xfb} );
			
			byte[] sendBuff = encoding.getBytes( "\r" + data );
			int crc = CRC16.CCITT_FALSE(sendBuff, 0, sendBuff.length);
			String crcStr = (crc==0)?"0000": String.format("%04x", crc);
			socketOutStream.write( crcStr.getBytes() );

			socketOutStream.write(sendBuff);

			// 終了フラグ
			socketOutStream.write( new byte[] { (byte) 0xf5} );

			socketOutStream.flush();
		} catch (Exception e) {
			MyLib.error(LOG_TAG, e);
			onBreakConnection();
			throw e;
		}
	}

	/**
	 * Same framing as comportWrite but a different second header byte, no checksum and no leading
	 * "\r".
	 */
	void comportWriteAT( String data ) throws Exception {
		try {
			socketOutStream.write( new byte[] { (byte)0xfa, (byte)0xfd} );
			
			byte[] sendBuff = encoding.getBytes( data );
			socketOutStream.write(sendBuff);

			// 終了フラグ
			socketOutStream.write(new byte[] { (byte) 0xf5} );

			socketOutStream.flush();
			
			ATModing = true;
			
		} catch (Exception e) {
			e.printStackTrace();
			
			MyLib.error(LOG_TAG, e);
			onBreakConnection();
			throw e;
		}
	}

	/**
	 * Sends the bytes without framing and without a flush.
	 */
	void comportWrite( byte[] sendBuff, int offset, int count ) throws Exception {
		try {
			byte[] buff = new byte[count];
			for(int i=0; i<buff.length; i++) buff[i] = sendBuff[offset+i];
			socketOutStream.write(buff);
		} catch (Exception e) {
			MyLib.error(LOG_TAG, e);
			onBreakConnection();
			throw e;
		}
	}
	
	byte[] getBytes(List<Byte> list) {
		byte[] b = new byte[list.size()];
		for(int i=0; i<b.length; i++) b[i] = list.get(i);
		return b;
	}

	public boolean isConnectionDone() {
		return this.connectionDone;
	}
	
	/**
	 * Runs on the reader thread; only the listed names produce a Result event, with the reply line
	 * as ResultData.
	 */
	protected void execCmd(String command, String params) {
		super.execCmd(command, params);

		if ("info".equals(command)
			|| "delete".equals(command)
			|| "signal".equals(command) 
			|| "gps".equals(command) 
			|| "inbox".equals(command)
			|| "fence".equals(command)
			|| "outbox".equals(command)
			|| "fencestatus".equals(command)
			|| "sending".equals(command)
			|| "sync".equals(command)
			|| "upgeofence3".equals(command)
			) {
			ST6100ControllerCommandEvent e = new ST6100ControllerCommandEvent( command, new Date() );
			e.Result = ST6100ControllerCommandResultEnum.Result;
			e.ResultData = params;
			RaiseEvent(e);
		}
	}

	/**
	 * The base call resets the parser state; FileData here is the reply text in the platform
	 * default charset.
	 */
	protected void execCmd(String command, String filename, String params) {
		super.execCmd(command, filename, params);
		if ("file".equals(command)
			|| "send".equals(command) 
			|| "upgeofence3".equals(command)
			) {
			ST6100ControllerCommandEvent e = new ST6100ControllerCommandEvent( command, new Date() );
			e.Result = ST6100ControllerCommandResultEnum.Result;
			e.ResultData = params;
			e.FileName = filename;
			e.FileData = params.getBytes();
			RaiseEvent(e);
		}
	}

	/**
	 * Calls the three-argument base method, which resets the same parser state.
	 */
	protected void execCmd(String command, String filename, String params, byte[] fileData) {
		super.execCmd(command, filename, params);
		if ("file".equals(command) 
			|| "upgeofence3".equals(command) 
			) {
			ST6100ControllerCommandEvent e = new ST6100ControllerCommandEvent( command, new Date() );
			e.Result = ST6100ControllerCommandResultEnum.Result;
			e.ResultData = params;
			e.FileName = filename;
			e.FileData = fileData;
			RaiseEvent(e);
		}
	}
	
	/**
	 * Reserves lastCommand only when no command is in progress and returns the reservation time;
	 * otherwise null until FinishCommand clears it.
	 */
	public Date requestCommand( String command ) {
		if (lastCommand.equals("")) {
			lastCommand = command;
			commandTime = new Date();

			return commandTime;
		}
		
		return null;
	}

	/**
	 * For sendCommand: "file a.bin" goes out as "vfms file a.bin\r".
	 */
	public static String getDownloadFileCommand( String filename ) {
		return "file " + filename;
	}
	
	/**
	 * Called on every read or write failure; the empty body lets a subclass react.
	 */
	public void onBreakConnection() {
		
	}
}
