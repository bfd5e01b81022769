/*
 * Keeps a TCP link to the configured server and exchanges fixed 36-character lines over it, each
 * sent with a trailing CR LF. The constructor starts three long-lived threads: th_socket_conn
 * connects when no link is up and then starts the reader (thread) and writer (thwrite), thchecker
 * wakes or resets a stalled writer, and th_in hands received lines to the parent. Callers add
 * outgoing lines to queue_out via action_send; the writer resends the queue head on each wakeup,
 * and the reader removes it only when the same line comes back. Reader and writer share
 * timeActive, the ready flags and the socket field, and a new connection is tried only after the
 * reader has closed the socket, closed the log file and cleared its ready flag.
 */
package com.ssm.impuls.at16swifi.core;

import com.ssm.impuls.at16swifi.main.MainWiFi;
import com.ssm.impuls.at16swifi.tool.StringTool;
import com.ssm.impuls.at16swifi.tool.TimeTool;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class At16sWiFiCore {

	/**
	 * Set by thwrite once it has the output stream and cleared when it ends; th_socket_conn
	 * connects only while this and isThReadReady are both false and socket is null.
	 */
	boolean thWriteReady;
	boolean isAuto, isThReadReady, isSent;
	/**
	 * timeActive is the last time the reader or writer did anything; thchecker treats a gap of
	 * 1000 ms or more with a non-empty queue_out as a stall. timeThWrite and timeThWritePrev are
	 * the last two send times and timeThRead the last read time, used for the gaps written to the
	 * log.
	 */
	long timeActive, timeThWritePrev, timeThRead, timeThWrite;
	/**
	 * True when the last line the reader handled held a tab; at the top of its next loop the
	 * reader then wakes thwrite if queue_out is not empty.
	 */
	boolean isT9;
	At16sWiFiFileWriter fileWriter;

	Socket socket;
	Thread thread, th_socket_conn, thwrite, thchecker, th_in;
	At16sWiFiCore itsme = this;

	/**
	 * queue_out holds lines waiting to go out, and its head stays until the reader sees it echoed
	 * back. queue_in holds received lines for th_in and is also its wait/notify monitor.
	 */
	ArrayList<String> queue_out, queue_in;

	MainWiFi parent;
	InputStream in1;
	OutputStream out1;
	/**
	 * isFirstTime makes thwrite poll every 200 ms instead of waiting for a notify, until it has
	 * taken a head from queue_out once.
	 */
	boolean isSocketRunning, isFirstTime;

	long time_prev_thread;

	/**
	 * Stored 36-character lines by key, filled by action_send with isCommand and sent by
	 * action_send_from_cmd_codes.
	 */
	Map<String, String> cmd_codes;

	public At16sWiFiCore(MainWiFi parent, String[] argv) {

		this.parent = parent;
		setIsFirstTime(true);
		cmd_codes = new HashMap<String, String>();
		queue_out = new ArrayList<String>();
		queue_in = new ArrayList<String>();

		fileWriter = new At16sWiFiFileWriter(this,this.parent.getSettings().getPathWithCfgID());
		setSocketRunning(false);
		
		// Moves received lines from queue_in to the parent one at a time, sleeping on queue_in
		// while it is empty; the reader notifies it after each add.
		th_in = new Thread(new Runnable() {
			@Override
			public void run() {
				System.out.println(TimeTool.getTimeShort()+ " ssm: At16sWiFiCore: th_in: running");
				System.out.flush();
				while (!parent.isExitApp()) {
					synchronized (queue_in) {
						if(queue_in.size()==0){
							try {
								queue_in.wait();
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					}
					// Exit is checked again because exit_all notifies queue_in to wake this
					// thread.
					if(!parent.isExitApp() && queue_in.size()>0){
						synchronized (queue_in) {
							parent.add_message(MainWiFi.LED_UPDATE, queue_in.remove(0));
							queue_in.notify();
						}
					}
				}
				System.out.println(TimeTool.getTimeShort()+ " ssm: At16sWiFiCore: th_in: signal exit app - finished");
				System.out.flush();
				th_in = null;
			}
		});
		th_in.start();

		// Watchdog ticking about once a second; it waits on its own Thread object, so
		// thchecker_wakeup and exit_all can cut a tick short.
		thchecker = new Thread(new Runnable() {
			@Override
			public void run() {
				System.out.println(TimeTool.getTimeShort()+ " ssm: At16sWiFiCore: thchecker running");
				System.out.flush();
				int ping_count = 0;
				while (!parent.isExitApp()) {
					synchronized (thchecker) {
						try {
							thchecker.wait(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					if (!parent.isExitApp()) {
						boolean pinged = false;
						if (queue_out != null && queue_out.size() > 0) {
							if (socket != null && isThReadReady() && isThWriteReady()) {
								if ((thwrite != null) && (thread != null)) {
									// Example: queue_out not empty and no activity for 1200 ms:
									// ticks one and two ping thwrite (ping_count 1, then 2), and
									// tick three reaches 3 and closes the socket, which ends the
									// reader's blocked read so it tears the link down. Any tick
									// that does not ping resets the count.
									long t1 = (System.currentTimeMillis() - getTimeActive());
									if (t1 >= 1000) {
										ping_count++;
										System.out.println(TimeTool.getTimeShort()+ " ssm: At16sWiFiCore: thchecker: " + "thwrite wake up: " + "thwrite out of work: " + t1 + " (ms)");
										System.out.flush();
										if (ping_count < 3) {
											System.out.println(TimeTool.getTimeShort()+ " ssm: At16sWiFiCore: thchecker: simple ping to thwrite");
											System.out.flush();
											thwrite_tick2send(" -> tc: thwrite ping1");
											pinged = true;
										} else {
											fileWriter.write("tc: (out of work > " + t1 + " ms) socket closing\r\n");
											System.out.println(TimeTool.getTimeShort()+ " ssm: At16sWiFiCore: thchecker: try socket close");
											System.out.flush();
											socket_close(false);
										}
									}
								}
							}
						}
						// only consecutive pings are counted
						if (!pinged) {
							ping_count = 0;
						}
					}
				}
				System.out.println(TimeTool.getTimeShort()+ " ssm: At16sWiFiCore: thchecker: signal exit app - finished");
				System.out.flush();
				thchecker = null;
			}
		});
		thchecker.start();

		// Connect loop: the first pass runs at once, and later ones about every second.
		th_socket_conn = new Thread(new Runnable() {
			@Override
			public void run() {
				System.out.println(TimeTool.getTimeShort()+ " ssm: At16sWiFiCore: th_socket_conn: running");
				System.out.flush();
				setSocketRunning(false);
				setThWriteReady(false);
				setThReadReady(false);

				boolean first_time = true;
				while (!parent.isExitApp()) {
					if(!first_time){
						synchronized (this) {
							try {
								this.wait(1000);
							} catch (InterruptedException e1) {
								e1.printStackTrace();
							}
						}
					}
					first_time = false;
					// Connects only when the previous link is fully torn down: both ready flags
					// false, no attempt already running and no socket.
					if (!isThReadReady() && !isThWriteReady()
							&& !isSocketRunning() && !parent.isExitApp()
							&& socket == null) {
						// Marked running before connecting so a later pass cannot start a second
						// attempt; socket_close clears it on failure.
						setSocketRunning(true);
						setThWriteReady(false);
						setThReadReady(false);
						// Each connection attempt gets its own log file; the reader closes it when
						// the link ends.
						fileWriter.open_file();
						setTimeActive(System.currentTimeMillis());
						try {
							System.out.println(TimeTool.getTimeShort()+ " ssm: At16sWiFiCore: th_socket_conn: try connect to " + parent.getSettings().getIPServer() + ":" + parent.getSettings().getIPPort());
							System.out.flush();
							fileWriter.write("th_socket_conn: try socket open\r\n");
							socket = new Socket();
							// Waits at most 3000 ms for the connection; a timeout or refusal lands
							// in the IOException branch.
							socket.connect(new InetSocketAddress(parent.getSettings().getIPServer(), parent.getSettings().getIPPort()),3000);
							if (socket.isConnected()) {
								parent.add_packet("socket is opened", System.currentTimeMillis(), true, false);
								parent.btn_logger_reset();

								// 38 bytes is one 36-character line plus CR LF, the same size as
								// the reader's buffer.
								socket.setSendBufferSize(38); // bytes : fixed
								socket.setReceiveBufferSize(38); // bytes: fixed

								fileWriter.write("th_socket_conn: socket opened\r\n");
								// The reader is started first because the writer loop stops as
								// soon as thread is null, and th_read sets that field before
								// returning.
								th_read();
								th_write();

								System.out.println(TimeTool.getTimeShort()+ " ssm: At16sWiFiCore: th_socket_conn: connect to " + parent.getSettings().getIPServer() + ":" + parent.getSettings().getIPPort() + " - succ");
								System.out.flush();
							} else {
								System.out.println(TimeTool.getTimeShort()+ " ssm: At16sWiFiCore: th_socket_conn: connect to "
										+ parent.getSettings().getIPServer() + ":" + parent.getSettings().getIPPort() + " - error");
								System.out.flush();
								parent.add_packet("!!! socket open error", System.currentTimeMillis(), true, true);
							}
						} catch (IOException e) {
							e.printStackTrace();
							parent.getParent().getSurface().setIsAnswer(false);
							socket_close(true);
							// Keeps only the text after the exception class name, so
							// java.net.ConnectException: Connection refused becomes Connection
							// refused with a leading space.
							String txt = "" + e;
							int ix = txt.indexOf(": ");
							if (ix != -1) {
								txt = txt.substring(ix + 1);
							}
							parent.add_packet(txt, System.currentTimeMillis(), true, true);
						}
					} else {
						System.out.println(TimeTool.getTimeShort()+ " ssm: At16sWiFiCore: th_socket_conn:" + "\nisThReadReady: "
								+ isThReadReady() + "\nisThWriteReady: " + isThWriteReady() + "\nisSocketRunning: " + isSocketRunning() + "\n(socket==null): " + (socket == null));
						System.out.flush();
					}
				}
				
				System.out.println(TimeTool.getTimeShort()+ " ssm: At16sWiFiCore: th_socket_conn: signal exit app - finished");
				System.out.flush();
				th_socket_conn = null;
			}
		}, "th_socket_conn");
		th_socket_conn.start();

	}

	/**
	 * Starts the writer. On each wakeup it peeks at the head of queue_out and sends it plus CR LF
	 * without removing it; the reader removes it when the same line comes back, so an unconfirmed
	 * head is sent again on the next wakeup.
	 */
	private void th_write() {
		 thwrite = new Thread(new Runnable() {
			@Override
			public void run() {
				long t_now = System.currentTimeMillis();
				setTimeThWritePrev(t_now);
				setTimeThWrite(t_now);
				
				System.out.println(TimeTool.getTimeShort()+ " ssm: At16sWiFiCore: thwrite: running");
				System.out.flush();
				parent.add_packet("thwrite: running", System.currentTimeMillis(), true, false);
				// Lines queued before this link came up are sent by polling, since action_send
				// notifies only when the queue grows from empty.
				if (queue_out != null && queue_out.size() > 0) {
					setIsFirstTime(true);
				}

				try {

					out1 = socket.getOutputStream();
					String s1 = null;
					setTimeActive(System.currentTimeMillis());
					setThWriteReady(true);
					// Runs while the reader is alive; the reader nulls thread when it ends and
					// then keeps notifying this thread until it exits.
					while (!parent.isExitApp() && (socket != null) && (thread != null)) {
						if (!isFirstTime()) {
							synchronized (thwrite) {
								try {
									thwrite.wait();
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}
						} else {
							synchronized (thwrite) {
								try {
									thwrite.wait(200);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}
						}
						// Any wakeup, even one with nothing to send, counts as activity for
						// thchecker.
						setTimeActive(System.currentTimeMillis());

						if (!parent.isExitApp() && (socket != null) && (thread != null)) {
							fileWriter.write("tw: ");
							if (thread != null && queue_out.size() > 0) {
								// Passing false leaves a valid head in place; an invalid head is
								// dropped and null comes back.
								s1 = queue_out_remove(false); // get first
															// in queue_out
								if (s1 != null && s1.length() == 36) {
									long time_send = System.currentTimeMillis();
									// Lines starting with M are sent but not shown via add_packet.
									if (!s1.substring(0, 1).equals("M")) {
										parent.add_packet(s1 + " ("+ queue_out.size() + ")", time_send, true, false);
									}
									fileWriter.write("[" + s1 + "]");
									s1 = s1 + "\r\n";
									System.out.println(TimeTool.getTimeShort()+ " ssm: At16sWiFiCore: thwrite: try send to atmega: " + s1 + " (size: " + queue_out.size() + " items)");
									System.out.flush();
									// Keeps sends at least 20 ms apart, measured from the previous
									// send or from thread start: with the last send at 1000 and
									// now 1008, time_d is 8 and the thread sleeps 12 ms. A
									// negative gap means the clock went back, so a full 20 ms is
									// slept.
									long time_d = (System.currentTimeMillis() - t_now);
									if(time_d >=0 && time_d < 20){
										try {
											Thread.sleep(20L - time_d);
										} catch (InterruptedException e) {
											e.printStackTrace();
										}
									}else if(time_d < 0){
										fileWriter.write(" <0");
										try {
											Thread.sleep(20L);
										} catch (InterruptedException e) {
											e.printStackTrace();
										}
									}
									t_now = System.currentTimeMillis();
									// Shifts the send-time pair so the log shows the gap between
									// the last two sends.
									setTimeThWritePrev(getTimeThWrite());
									setTimeThWrite(t_now);
									fileWriter.write(" " + (t_now - getTimeThWritePrev()) + " ms\r\n");
									
									out1.write(s1.getBytes());
									out1.flush();
									setSent(true);
									parent.add_stat(time_send, false);
									System.out.println(TimeTool.getTimeShort()+ " ssm: At16sWiFiCore: thwrite: to atmega is sent: " + s1);
									System.out.flush();
								} else {
									if (s1 == null) {
										fileWriter.write("s1=null\r\n");
									} else {
										fileWriter.write("s1: [" + s1 + "] - ERR\r\n");
									}
								}
								// After the first take from queue_out the writer waits for
								// notifies with no timeout.
								if (isFirstTime()) {
									setIsFirstTime(false);
								}
							}
						}
					}

				} catch (IOException e) {
					e.printStackTrace();
				}
				System.out.println(TimeTool.getTimeShort()+ " ssm: At16sWiFiCore: thwrite: finished - succ");
				System.out.flush();
				parent.add_packet("!!! thwrite: finished - succ", System.currentTimeMillis(), true, true);
				
				// Cleared only after the loop ends; the reader waits for thwrite to become null
				// before it closes the socket.
				setThWriteReady(false);
				thwrite = null;
			}
		});
		thwrite.start();
	}

	/**
	 * Peeks at or removes the head of queue_out under the same lock as action_send. A head that is
	 * null or not 36 characters long is removed and logged, and null is returned. With
	 * isNeedRemoveIndex0 and a valid head, that head is removed and returned.
	 */
	private synchronized String queue_out_remove(boolean isNeedRemoveIndex0) {
		String ret = null;
		if (queue_out.size() > 0) {
			String tmps = queue_out.get(0);
			if (tmps != null && tmps.length() == 36) {
				ret = tmps;
			} else {
				queue_out.remove(0);
				fileWriter.write("s1: [" + tmps + "]\r\n");
			}
			if (isNeedRemoveIndex0) {
				ret = queue_out.remove(0); // remove item from queue_out
			}
		}
		return ret;
	}

	/**
	 * Starts the reader. It reads up to 38 bytes at a time, splits the joined text on LF and drops
	 * CR, confirms the head of queue_out when a line equals it, and hands each line still 36 or
	 * more long to queue_in. When the stream ends or fails, it stops the writer, closes the socket
	 * and the log file, then clears isThReadReady so a new connection can be made.
	 */
	private void th_read() {
		
		thread = new Thread(new Runnable() {
			@Override
			public void run() {
							
				System.out.println(TimeTool.getTimeShort()+ " ssm: At16sWiFiCore: thread: running");
				System.out.flush();
				parent.add_packet("thread: running", System.currentTimeMillis(), true, false);

				int r1 = 0;
				String txt = "";
				try {
					in1 = socket.getInputStream();
					byte[] buffer = new byte[38];

					StringBuilder strbld = new StringBuilder();
					
					setTimeActive(System.currentTimeMillis());
					setT9(false);
					setThReadReady(true);
					while ((!parent.isExitApp()) && (r1 != -1) ) {
						// A tab in the previous line is the cue to send the next queued line; the
						// flag is cleared before the next read.
						if (queue_out.size() > 0 && isT9()) {
							thwrite_tick2send("thread");
						}
						setT9(false);
						// Blocks until data arrives; socket_close makes it return -1 or throw,
						// which ends the loop and starts the teardown below.
						r1 = in1.read(buffer, 0, buffer.length);
						setTimeActive(System.currentTimeMillis());
						if ((r1 != -1) && (!parent.isExitApp())) {
							setSent(false);
							long t_now = System.currentTimeMillis();
							setTimeThRead(t_now);
							setTime_prev_thread(t_now);
							// Bytes are decoded with the platform default charset.
							txt = new String(buffer, 0, r1);
							System.out.println(TimeTool.getTimeShort()+ " ssm: At16sWiFiCore: thread: in.read: recivied data from atmega: [" + txt+"]");
							System.out.flush();
							if (txt.length() > 0) {
								strbld.append(txt);
								String s_buf = strbld.toString();
								String[] s_buf_subs = s_buf.split("\n");
								// A last part with no "\n" after it is a line cut between two reads;
								// it waits in strbld for the rest.
								String tail = s_buf.endsWith("\n") ? "" : s_buf_subs[s_buf_subs.length - 1];
								// ds is the time from the last send to this read and dd the gap
								// between the last two sends; both are logged with each line.
								long ds = (getTimeThRead() - getTimeThWrite());
								long dd = (getTimeThWrite() - getTimeThWritePrev());
								
								// Example: with strbld holding 36 characters, CR LF and 10 more
								// characters, only the first line is handled here and the 10
								// characters wait in tail.
								for(int i = 0;i < s_buf_subs.length - (tail.isEmpty() ? 0 : 1);i++){
									String tmps = StringTool.replace(s_buf_subs[i], "\r", "");
									tmps = StringTool.replace(tmps, "\n", "");
									// Lines shorter than 36 characters after removing CR and LF
									// are skipped without a log entry.
									if (tmps.length() >= 36) { 											
										fileWriter.write("tr: [" + tmps + "]", ds, dd);
										boolean q_not_empty = (queue_out.size() > 0);
										// Text from the first tab on is cut off, and the tab also
										// raises isT9.
										setT9(tmps.indexOf("\t") != -1);
										if (isT9()) {
											System.out.println(TimeTool.getTimeShort()+ " ssm: At16sWiFiCore: thread: in.read: T9 found: " + tmps);
											System.out.flush();
											tmps = tmps.substring(0,tmps.indexOf("\t"));
										} else {
											tmps = tmps.trim();
										}
										// The length is checked again because cutting at the tab
										// may leave fewer than 36 characters.
										if (q_not_empty && tmps.length() >= 36) {
											String tmps2 = tmps.substring(0,2);
											// Lines starting with pi are never matched against
											// queue_out.
											if (!tmps2.equals("pi")) {
												// A line containing pnXYZ clears isT9, so it does
												// not prompt the next send.
												if(tmps.indexOf("pnXYZ")!=-1){
													setT9(false);
												}
												// a reply equal to queue_out.get(0) confirms that command
												boolean equals = false;
												if (q_not_empty && queue_out.get(0) != null) {
													equals = queue_out.get(0).equals(tmps);
												}
												if (equals) {
													String s1 = queue_out_remove(true); // remove
													System.out.println(TimeTool.getTimeShort()+ " ssm: At16sWiFiCore: thread: in.read: removed from queue_out(0)=[" + s1 + "] size now: " + queue_out.size() + " items");
													System.out.flush();
													parent.add_stat(t_now, true);
												} else {
													fileWriter.write("-tr: [" + queue_out.get(0) + " <> " + tmps + "] - bad_eqls: ", ds, dd);
												}
											}
										}
										// Each line still 36 or more long goes to queue_in,
										// whether or not it confirmed a queued line.
										if (tmps.length() >= 36) {
											synchronized (queue_in) {
												queue_in.add(tmps);
												queue_in.notify();
											}
											if(!tmps.substring(0, 1).equals("M")){
												parent.add_packet(tmps+ " ("+queue_in.size()+")", t_now, false, false);
											}
										} else {
											fileWriter.write("-tr: [" + tmps + "] - bad_len: " + tmps.length(), ds, dd);
										}
									}
								}
								System.out.println(TimeTool.getTimeShort()+ " ssm: At16sWiFiCore: thread: queue_in size: " + queue_in.size());
								System.out.flush();
								// Only the cut-off tail carries over to the next read.
								strbld = new StringBuilder(tail);
							}else{
								System.out.println(TimeTool.getTimeShort()+ " ssm: At16sWiFiCore: thread: in.read: recivied data from atmega: out of data: [" + txt+"]");
								System.out.flush();
							}
						} else {
							parent.add_packet("thread: data not readed: r1=" + r1, System.currentTimeMillis(), true, false);
						}
					}
				} catch (IOException e1) {
					e1.printStackTrace();
					parent.add_packet("!!! thread: exception: " + e1, System.currentTimeMillis(), true, true);
				}
				System.out.println(TimeTool.getTimeShort()+ " ssm: At16sWiFiCore: thread: [exitApp: "+parent.isExitApp()+" r1:"+r1+"] finished - succ");
				System.out.flush();
				parent.add_packet("!!! thread: [exitApp: "+parent.isExitApp()+" r1:"+r1+"] finished - succ", System.currentTimeMillis(), true, true);
				// Nulling thread ends the writer's loop; it is notified every 50 ms until it has
				// exited and nulled thwrite.
				thread = null;
				if (thwrite != null) {
					try {
						while ((thwrite != null)) {
							synchronized (thwrite) {
								thwrite.notify();
							}
							try {
								Thread.sleep(50);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					} catch (Exception e) {
						System.out.println(TimeTool.getTimeShort()+ " ssm: At16sWiFiCore: thread: to thwrite notify signal to exit");
						System.out.flush();
					}
				}
				setTimeActive(System.currentTimeMillis());
				socket_close(true);
				// The file is closed after the socket, so its close is logged too.
				fileWriter.close_file();
				// Only now may th_socket_conn connect again and open a new log file.
				setThReadReady(false);
			}
		});
		thread.start();
	}

	/**
	 * Shuts down both directions, closes the socket if it is still open and connected, logs the
	 * result and sets socket to null, ignoring every error. Closing ends a read blocked in the
	 * reader thread. isSocketRunning is cleared even when socket was already null, which is how a
	 * failed connect attempt is reset.
	 */
	public void socket_close(boolean verbose) {
		if (socket != null) {
			try {
				if (!socket.isInputShutdown()) {
					socket.shutdownInput();
				}
			} catch (Exception e) {
			}
			try {
				if (!socket.isOutputShutdown()) {
					socket.shutdownOutput();
				}
			} catch (Exception e) {
			}
			try {
				if (!socket.isClosed() && socket.isConnected()) {
					parent.add_packet("try socket closing", System.currentTimeMillis(), true, true);
					socket.close();
					parent.add_packet("socket is closed", System.currentTimeMillis(), true, true);
					fileWriter.write("--------------\r\nsocket closed\r\n");
				} else {
					fileWriter.write("--------------\r\nsocket not connected\r\n");
				}
			} catch (Exception e) {
			}
			socket = null;

			System.out.println(TimeTool.getTimeShort()+ " ssm: At16sWiFiCore: socket_close(): closed and null");
			System.out.flush();
		}
		setSocketRunning(false);
	}

	/**
	 * Only strings exactly 36 chars long are accepted; anything else is ignored. With isCommand,
	 * the string is stored under commandKey (a duplicate key replaces the old value) and not sent.
	 * Returns the queue_out size. It holds the same lock as queue_out_remove, so the queue is
	 * changed by one thread at a time.
	 */
	public synchronized int action_send(String sout, boolean isCommand,	String commandKey) {
		if (sout != null  && sout.length() == 36) {
			if (isCommand) {
				cmd_codes.put(commandKey,sout);
			} else {
				// thwrite may end and null its field meanwhile
				Thread tw = thwrite;
				// Notifies only when the queue goes from empty to one line; while older lines
				// wait, thwrite is woken by the reader's T9 check or by thchecker pings instead.
				if (tw != null) {
					queue_out.add(sout);
					if(queue_out.size() == 1){
						synchronized (tw) {
							tw.notify();
						}						
					}	
				} else {
					// With no writer the line waits; a later writer polls for it because queue_out
					// is not empty at its start.
					queue_out.add(sout);
					System.out.println(TimeTool.getTimeShort()+ " ssm: At16sWiFiCore: action_send: ["+sout+"] thwrite is null: queue_out size: " + queue_out.size() + " items");
					System.out.flush();
				}
			}
		}
		return queue_out.size();
	}

	/**
	 * Closes the socket, notifies the monitor of each thread field still set, wakes th_in through
	 * queue_in, and clears both queues, queue_out under the same lock as action_send. With
	 * inCloseAll, thread fields already null are logged.
	 */
	public void exit_all(boolean inCloseAll) {
		socket_close(false);
		if (th_socket_conn != null) {
			synchronized (th_socket_conn) {
				th_socket_conn.notify();
			}
		} else if (inCloseAll) {
			System.out.println(TimeTool.getTimeShort()+ " ssm: At16sWiFiCore: th_socket_conn: not will proccess in");
			System.out.flush();
		}
		if (thchecker != null) {
			synchronized (thchecker) {
				thchecker.notify();
			}
		} else if (inCloseAll) {
			System.out.println(TimeTool.getTimeShort()+ " ssm: At16sWiFiCore: thchecker: not will proccess in");
			System.out.flush();
		}
		if (thread != null) {
			synchronized (thread) {
				thread.notify();
			}
		} else if (inCloseAll) {
			System.out.println(TimeTool.getTimeShort()+ " ssm: At16sWiFiCore: thread: not will proccess in");
			System.out.flush();
		}
		if (thwrite != null) {
			synchronized (thwrite) {
				thwrite.notify();
			}
		} else if (inCloseAll) {
			System.out.println(TimeTool.getTimeShort()+ " ssm: At16sWiFiCore: thwrite: not will proccess in");
			System.out.flush();
		}
		synchronized (itsme) {
			itsme.notify();
		}
		synchronized (queue_in) {
			queue_in.notify();
		}
		synchronized (this) {
			queue_out.clear();
		}
		queue_in.clear();
	}

	public synchronized boolean isSocketRunning() {
		return isSocketRunning;
	}

	public synchronized void setSocketRunning(boolean isSocketRunning) {
		this.isSocketRunning = isSocketRunning;
	}

	/**
	 * Wakes the writer so it sends the head of queue_out again, logging who asked; it does nothing
	 * when there is no writer or no socket.
	 */
	public void thwrite_tick2send(String sender){
		if(thwrite != null){
			if(fileWriter != null){
				fileWriter.write("wkpr: "+sender+"\r\n");
			}
			if(socket != null){
				try {
					synchronized (thwrite) {
						thwrite.notify();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	public synchronized boolean isFirstTime() {
		return isFirstTime;
	}

	public synchronized void setIsFirstTime(boolean isFirstTime) {
		this.isFirstTime = isFirstTime;
	}

	/**
	 * True once th_in, thwrite, thread and th_socket_conn have all ended and nulled their fields;
	 * thchecker is not checked.
	 */
	public boolean isThreadsAllExit(){
		return (th_in == null && thwrite == null && thread == null && th_socket_conn == null);
	}

	public synchronized long getTime_prev_thread() {
		return time_prev_thread;
	}

	public synchronized void setTime_prev_thread(long time_prev_thread) {
		this.time_prev_thread = time_prev_thread;
	}

	public int getQueue_out_size() {
		return queue_out.size();
	}

	/**
	 * Returns the live list, not a copy.
	 */
	public ArrayList<String> getQueue_out() {
		return queue_out;
	}

	/**
	 * Returns text for display rather than a boolean.
	 */
	public String isTwriteNull() {
		return (thwrite == null ? "null" : "in process");
	}

	public synchronized long getTimeThRead() {
		return timeThRead;
	}

	public synchronized void setTimeThRead(long timeThRead) {
		this.timeThRead = timeThRead;
	}

	public synchronized long getTimeThWrite() {
		return timeThWrite;
	}

	public synchronized void setTimeThWrite(long timeThWrite) {
		this.timeThWrite = timeThWrite;
	}

	public synchronized long getTimeThWritePrev() {
		return timeThWritePrev;
	}

	public synchronized void setTimeThWritePrev(long timeThWritePrev) {
		this.timeThWritePrev = timeThWritePrev;
	}

	/**
	 * Set after each send and cleared after each read.
	 */
	public synchronized boolean isSent() {
		return isSent;
	}

	public synchronized void setSent(boolean isSent) {
		this.isSent = isSent;
	}
	
	/**
	 * Cuts short thchecker's current one-second wait so it checks at once.
	 */
	public void thchecker_wakeup(){
		synchronized (thchecker) {
			thchecker.notify();						
		}
	}

	public At16sWiFiFileWriter getFileWriter() {
		return fileWriter;
	}

	public synchronized boolean isThWriteReady() {
		return thWriteReady;
	}

	public synchronized void setThWriteReady(boolean thWriteReady) {
		this.thWriteReady = thWriteReady;
	}

	public synchronized boolean isThReadReady() {
		return isThReadReady;
	}

	public synchronized void setThReadReady(boolean isThReadReady) {
		this.isThReadReady = isThReadReady;
	}

	public synchronized long getTimeActive() {
		return timeActive;
	}

	public synchronized void setTimeActive(long timeActive) {
		this.timeActive = timeActive;
	}

	public synchronized boolean isT9() {
		return isT9;
	}

	public synchronized void setT9(boolean isT9) {
		this.isT9 = isT9;
	}

	/**
	 * An unknown key gives null, which action_send ignores.
	 */
	public void action_send_from_cmd_codes(String key) {
		action_send(cmd_codes.get(key), false, null);
	}

	public boolean isLogging() {
		return parent.getSettings().isLogging();
	}

	public boolean isAuto() {
		return isAuto;
	}

	public void setAuto(boolean isAuto) {
		this.isAuto = isAuto;
	}

}
