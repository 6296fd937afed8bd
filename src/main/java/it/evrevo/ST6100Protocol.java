/*
 * Parses the device's reply stream byte by byte with a step state machine: each byte is appended
 * to data_buffer, which is then split into space- or CR-terminated tokens or, while read_port is
 * nonzero, read as a line or a counted block. A reply starts with "vfms", then a command name,
 * then command-specific fields; complete replies go to the execCmd hooks a subclass overrides. All
 * state lives in fields, so bytes must be fed in arrival order from one thread at a time.
 */
package it.evrevo;

import java.util.ArrayList;

public class ST6100Protocol
{
    protected MyEncoding encoding = new MyEncoding();

	String data_buffer = "";
	ArrayList<Byte> byte_buffer = new ArrayList<Byte>();
	String token = "";
	String command = "";
	String fileName = "";
	String command_data = "";
	int read_port = 0;		// 0: トークン読み取り 0以外: データ受信中
	ArrayList<Byte> step5_data = new ArrayList<Byte>();
	int step = 0;

	/**
	 * Whichever separator comes first wins: "ab cd\r" yields "ab" with 2, then "cd" with 1. A
	 * leading separator is dropped with 3.
	 */
	protected int rs232_token() {	// データバッファからトークンを取得する
		if (data_buffer.length() == 0) return 0;

		token = "";
		int sp_pos = data_buffer.indexOf(" ");
		int cr_pos = data_buffer.indexOf("\r");
		if (sp_pos < 0)
		{
			if (cr_pos < 0) {
				// 改行が入っていないのでバッファに保留
				return 0;
			} else
			if (cr_pos > 0) {
				// token = 改行
				token = data_buffer.substring(0, cr_pos);
				data_buffer = data_buffer.substring(token.length()+1);
				return 1;
			} else {
				// token は空文字
				data_buffer = data_buffer.substring(1);
				return 3;
			}
		}

		if (cr_pos < 0) {
			if (sp_pos > 0) {
				// token = スペース
				token = data_buffer.substring(0, sp_pos);
				data_buffer = data_buffer.substring(token.length()+1);
				return 2;
			} else {
				// token は空文字
				data_buffer = data_buffer.substring(1);
				return 3;
			}
		}

		if (cr_pos < sp_pos) {
			token = data_buffer.substring(0, cr_pos);
			data_buffer = data_buffer.substring(cr_pos+1);
			return 1;
		} else {
			token = data_buffer.substring(0, sp_pos);
			data_buffer = data_buffer.substring(token.length()+1);
			return 2;
		}
	}

	/**
	 * rsize -1 appends the line up to CR to command_data; a positive rsize tops command_data up to
	 * rsize characters. In step 5 the byte is kept raw in step5_data instead.
	 */
	protected int rs232_read(  int rsize, byte ret ) {
		int cmdlen = command_data.length();
		int buflen = data_buffer.length();
		
		if (rsize < 0) {
			// rsize==-1 は 一行をさす
			int cr_pos = data_buffer.indexOf("\r");
			if (cr_pos >= 0) {
				command_data += data_buffer.substring(0, cr_pos);
				data_buffer = (buflen > cr_pos + 1) ? data_buffer.substring(cr_pos + 1) : "";
				return 1;
			} else {
				return 0;
			}
		}

		if (step != 5) {
			// 通常の read
			if (cmdlen < rsize) {
				int need = rsize - cmdlen;
				if (need >= buflen) {
					command_data += data_buffer;
					cmdlen += buflen;
					data_buffer = "";
				}
				else {
					command_data += data_buffer.substring(0, need);
					cmdlen += need;
					data_buffer = data_buffer.substring(need);
				}
			}

			if (cmdlen < rsize) {
				return 0;
			} else {
				return 1;
			}
		} else {
			// step5は step5_data に
			step5_data.add(ret);
			data_buffer = data_buffer.substring(0, data_buffer.length() - 1);	// ファイルのバイトはテキストとして読まない
			if (rsize > step5_data.size()) return 0;
			else return 1;
		}
	}

	protected void rs232_received(byte received_byte) throws Exception {
		String data = encoding.getString(new byte[]{received_byte});
		data_buffer += data;

		while (data_buffer.length() > 0)
		{
			// A return of 3 ends only this pass; the leftover buffer is handled when the next byte
			// arrives.
			int ret = (read_port == 0) ? rs232_token() : rs232_read(read_port, received_byte);
			if (ret == 0) break;

			if (ret == 3) break;	// 空文字をスキップ

			if (step == 0)
			{
				// 初期化
				command = "";
				command_data = "";
				if (token.equals("vfms")) {
					step = 1;
				}
			}
			else if (step == 1) {	// コマンド名取得 ////////////////////////////////
				// The first group has further fields read in step 2, the second a single result
				// line read in step 3; an unknown name returns to step 0.
				if ( token.equals("delete") || token.equals("file") || token.equals("send") || token.equals("upgeofence") || token.equals("upgeofence3") ) {
					command = token;
					step = 2;
				}
				if ( token.equals("info") || token.equals("signal") || token.equals("gps") || token.equals("inbox") || token.equals("outbox") || token.equals("fence") || token.equals("fencestatus") || token.equals("service") || token.equals("sending") || token.equals("sync") )
				{
					command = token;
					read_port = -1;
					step = 3;
				}

				if (step == 1) step = 0;
			}
			else if (step == 2) {	// 詳細取得 ////////////////////////////////
				if (command.equals("delete"))
				{
					if (ret == 1)
					{
						command_data = token;
						execCmd( command, command_data );
						step = 0;
					}
					else
					{
						step = 0;	// 失敗
						continue;
					}
				}
				else if (command.equals("file"))
				{
					if (ret == 2)
					{
						fileName = token;
						command_data = "";
						step = 4;
					}
					else
					{
						step = 0;
						continue;
					}
				}
				else if (command.equals("send") || command.equals("upgeofence") || command.equals("upgeofence3"))
				{
					command_data = "";
					fileName = token;
					read_port = -1;
					step = 6;
				}
			}
			else if (step == 3) {	// コマンド結果取得 ////////////////////////////////
				execCmd( command, command_data );
				command_data="";

				// 終了
				read_port = 0;
				step = 0;
			}
			else if (step == 4) {	// ファイル取得中 ////////////////////////////////
				// For "vfms file a.bin 3\r" plus three raw bytes, read_port becomes 3 and step 5
				// collects them. A size of 0 leaves token mode on, so step 5 fires on the next
				// token with an empty array.
				int file_size = Integer.parseInt(token);
				if (file_size < 0) {
					fileName = "";
					command_data = "";
					read_port = 0;
					step = 0;
					continue;
				}
				read_port = file_size;
				step = 5;
				step5_data.clear();
			}
			else if (step == 5) {	// ファイル取得中 ////////////////////////////////
				byte[] out_data = new byte[read_port];
				for(int i=0; i<out_data.length; i++) out_data[i] = step5_data.get(i);

				execCmd(command, fileName, command_data, out_data);

				fileName = "";
				command_data = "";
				read_port = 0;
				step = 0;
			}
			else if (step == 6) {	// 詳細取得 ////////////////////////////////
				// Relies on execCmd to reset step; without that every later token would repeat
				// this call.
				execCmd(command, fileName, command_data);
			}
		}
	}
	
	protected void execCmd(String command, String params) {
	}
	
	/**
	 * Both file hooks reset the parser to wait for the next "vfms", so overrides must keep calling
	 * them.
	 */
	protected void execCmd(String command, String filename, String params) {
		fileName = ""; command_data = ""; read_port = 0; step = 0;
	}
	
	protected void execCmd(String command, String filename, String params, byte[] binFile) {
		fileName = ""; command_data = ""; read_port = 0; step = 0;
	}
}
