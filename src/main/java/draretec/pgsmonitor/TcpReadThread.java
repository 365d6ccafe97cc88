/*
 * Runs the receive loop for a TcpConnection. While the owner is running, it connects and reads
 * frames delimited by STX and ETX bytes. Each frame's text goes to the owner's handler as a
 * ReceivedMessage. A PUTFILE JSON frame with a positive Length is followed by that many raw bytes,
 * saved to a temp file whose name travels with the message. While failCount is above zero, each
 * reconnect waits 10 seconds. After a disconnect or error the loop retries until running turns
 * false.
 */
package draretec.pgsmonitor;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

final class TcpReadThread extends Thread {

	final TcpConnection owner;

	TcpReadThread(TcpConnection connection) {

		owner = connection;
	}

	//スレッド開始
	@Override
	public final void run() {
		Log.v("PG@TcpConnection:", "スレッド開始します。");
		//受信バッファ
		byte[] buffer = new byte[100000];
		byte[] binbuffer = new byte[100000];
		//接続確認～切断検知:繰り返し
		while (owner.running) {
			//接続エラー後の再接続は10秒毎
			if (owner.failCount > 0) {
				try {
					Thread.sleep(10000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			//接続試行
			owner.connect();
			//接続:繰り返し
			try {
				// The reading branch runs only if connect left an open socket and a handler
				// exists. Otherwise the outer loop goes straight back to another attempt.
				if (owner.socket != null && owner.socket.isConnected() && !owner.socket.isClosed()) {
					if (null != owner.handler) {
						owner.outputStream = owner.socket.getOutputStream();
						InputStream inputStream = owner.socket.getInputStream();
						//接続成功メッセージ
						Log.v("PG@TcpConnection:", "接続開始を確認しました。");
						owner.handler.sendMessage(owner.handler.obtainMessage(532, "接続開始を確認しました。"));
						while (owner.running && owner.socket != null && owner.socket.isConnected() && !owner.socket.isClosed()) {
							//ヘッダ(STX)を待って受信
							int headerCounter = 0;
							int header = 0;
							// The loop ends with header set to 2 (STX found), -3 (stream ended,
							// disconnect called) or -1 (1000 other bytes skipped). Only 2 goes on
							// to read a body.
							while (true) {
								header = inputStream.read();
								if (header == 2) {
									//STX
									break;
								} else if (header < 0) {
									Log.e("PG@TcpConnection:", "切断されました");
									//TCPの切断検知
									owner.disconnect();
									header = -3;
									break;
								} else {
									//1000バイトまではSTXを待って読み飛ばす
									headerCounter++;
									if (headerCounter >= 1000) {
										Log.e("PG@TcpConnection:", "受信エラー。1000バイト受信でSTXなし。");
										header = -1;
										break;
									}
								}
							}
							if (header == 2) {
								long nowtime = System.currentTimeMillis();
								int buffercount = 0;
								Arrays.fill(buffer, (byte) 0);
								while (true) {
									header = inputStream.read();
									if (header == 3) {
										//ETX
										break;
									} else if (header < 0) {
										Log.e("PG@TcpConnection:", "切断されました");
										//TCPの切断検知
										owner.disconnect();
										// Setting the count to the full length on end of stream
										// makes the later check skip delivery.
										buffercount = buffer.length;
										break;
									}
									//溜め込む
									buffer[buffercount] = (byte) header;
									buffercount++;
									// On overflow the count resets to 0, which also skips
									// delivery. A frame reaching 100000 bytes without ETX is
									// dropped.
									if (buffercount >= buffer.length) {
										//エラー
										buffercount = 0;
										Log.e("PG@TcpConnection:", "受信エラー。受信バイト数超過。");
										break;
									}
								}
								// An empty frame, STX followed directly by ETX, leaves the count
								// at 0 and is dropped too.
								if (buffercount != 0 && buffercount < buffer.length) {
									buffer[buffercount] = 0;
									String message = new String(buffer, 0, buffercount, "UTF-8");
									String bfilename = null;
									// A quick text check before JSON parsing. Both words must
									// appear after the first character.
									if (message.indexOf("PUTFILE") > 0 && message.indexOf("Length") > 0) {
										try {
											JSONObject json = new JSONObject(message);
											String command = json.getString("Command");
											// The payload is read only when Command is PUTFILE and
											// Status is absent or null.
											if (0 == command.compareTo("PUTFILE") && true == json.isNull("Status")) {
												int length = json.getInt("Length");
												if (length > 0) {
													// The temp file lives in the activity's files
													// directory. Only its name, not its path, is passed
													// on with the message.
													File file = File.createTempFile("putfile", ".bin", owner.activity.getFilesDir());
													file.deleteOnExit();
													bfilename = file.getName();
													OutputStream outputStream = new FileOutputStream(file);

													Log.e("PG@TcpConnection:", String.format("バイナリ受信開始：%s", bfilename));

													int bincount = 0;
													int readcount = 0;
													boolean putmess = false;
													// The file is closed even when the connection drops mid-payload, and a partial
													// file is removed.
													try {
														// Each read asks for at most the remaining bytes, so
														// the stream stays aligned for the next STX. For
														// example, a Length of 250000 is read in chunks of
														// up to 100000, 100000 and 50000.
														while (readcount < length) {
															if ((length - readcount) > binbuffer.length) {
																bincount = inputStream.read(binbuffer, 0, binbuffer.length);
															} else {
																bincount = inputStream.read(binbuffer, 0, (length - readcount));
															}
															// A read of 0 or -1 ends the loop with readcount
															// short of length.
															if (bincount > 0) {
																outputStream.write(binbuffer, 0, bincount);
																readcount += bincount;
																// nowtime was taken when STX arrived. If the payload
																// is still arriving 300 ms later, the handler gets
																// code 560, once per file.
																if (false == putmess && (System.currentTimeMillis() - nowtime) > 300) {
																	//0.3秒以上処理が止まる
																	putmess = true;
																	owner.handler.sendMessage(owner.handler.obtainMessage(560, ""));
																}
															} else {
																break;
															}
														}
													} finally {
														outputStream.close();
														if (readcount < length) file.delete();
													}
													// The continue returns to the frame loop, which
													// checks the socket state again before waiting for
													// the next STX.
													if (readcount < length) {
														Log.e("PG@TcpConnection:", "バイナリ受信異常終了");
														// A short payload skips delivery of this message.
														continue;
													}
													Log.v("PG@TcpConnection:", "バイナリ受信終了");
												} else {
													Log.e("PG@TcpConnection:", String.format("バイナリ受信用バッファ確保の長さおかしい？：%d byte", length));
												}
											} else {
												Log.e("PG@TcpConnection:", String.format("PUTFILE Statusあり？ command：%s == STATUS?", command ));
											}
										} catch (JSONException e) {
											Log.v("TCP read", e.getMessage());
										}
									}
									Log.v("PG@TcpConnection:", "Message received.");
									// Polls every 100 ms while owner.dirty is set. Meanwhile no
									// further frames are read.
									while (owner.dirty) {
										try {
											Thread.sleep(100);
										} catch (InterruptedException e) {
											e.printStackTrace();
										}
									}
									Log.v("PG@TcpConnection:", "Call onReceive.");
									//Activityに送る
									owner.handler.sendMessage(owner.handler.obtainMessage(561, ""));
									owner.handler.sendMessage(owner.handler.obtainMessage(520, new ReceivedMessage(owner, message,bfilename)));
									Log.v("PG@TcpConnection:", "Came back from onReceive.");
								}
							}
						}
						// Reached once the frame loop ends. The streams are closed and
						// outputStream cleared before code 531 is posted.
						inputStream.close();
						owner.outputStream.close();
						owner.outputStream = null;
						//切断
						Log.v("PG@TcpConnection:", "切断を検知しました。");
						owner.handler.sendMessage(owner.handler.obtainMessage(531, "切断を検知しました。"));
					}
				}

			} catch (IOException e) {
				// Any exception is logged and the outer loop carries on with the next connect
				// attempt.
				String mes = e.getMessage();
				if(null == mes){
					mes = "TCP:IO Error.";
				}
				Log.e("PG@TcpConnection:", "01" + mes);
				e.printStackTrace();
			}catch(Exception e){
				String mes = e.getMessage();
				if(null == mes){
					mes = "TCP:Error.";
				}
				Log.e("PG@TcpConnection:", "02" + mes);
				e.printStackTrace();
			}
		}
		Log.v("PG@TcpConnection:", "スレッドを終了しました");
		// Runs once running is false, and posts code 540 only if a handler exists.
		if (owner.handler != null) {
			owner.handler.sendMessage(owner.handler.obtainMessage(540, "スレッドを終了しました"));
		}
	}

}
