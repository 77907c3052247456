/*
 * Keeps one TCP connection to the host and port from an IServerConfig and runs three worker
 * threads on it: a sender, a reader and a heartbeat. sendRequests queues a batch and, when no
 * socket is connected, starts a ConnectThread that opens the streams and starts the workers; all
 * three loop while isRuning is true, polling every SLEEP milliseconds. The sender moves each
 * request into a pending map keyed by protocol id and pip index before writing it, and the reader
 * removes entries by the same key to call the request's listener. An I/O failure in a worker calls
 * restar, which clears isRuning to end the loops and starts a new connection.
 */
package org.belveto.framework.controller.net.soket;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;

import org.belveto.framework.controller.util.imp.log.Logs;
import org.belveto.framework.model.httpMode.Response;
import org.belveto.framework.model.httpMode.SocketRequest;

/**
 * 
 * @Title : {@link }Socket连接器。
 * @Descripton : {@link }Socket连接处理
 */
public class SocketHandler {
	private static final long SLEEP = 10;
	private IServerConfig mCfg;
	private Socket mSocket;
	private DataInputStream in;
	private DataOutputStream os;
	/**
	 * Shared loop flag for all three workers; volatile so a false written by restar or stopSocket
	 * is seen by them.
	 */
	private volatile boolean isRuning;
	/**
	 * True while a ConnectThread is pending, so concurrent sends do not start a second connection;
	 * ConnectThread clears it in its finally block.
	 */
	private volatile boolean isConnecting;
	private sendThread mSendCntrl;
	private readThread mReadCntrl;
	private HeartbeatThread headThread;
	/**
	 * Time of the last write in milliseconds; heartbeats are sent only when more than the
	 * configured remain time has passed since it.
	 */
	private long lastHeatTime;
	private ByteArrayOutputStream mTmpOs;

	/**
	 * Each entry is one batch from sendRequests; the sender removes index 0, so batches go out in
	 * the order they were queued.
	 */
	private ArrayList<SocketRequest[]> mWaitSendHash;// 待发送的请求集合.
	private HashMap<String, SocketRequest> mWaitRespHash;// 等待返回的响应集合

	public SocketHandler(IServerConfig cfg) {
		this.mCfg = cfg;
	}

	private void analisiy(byte[] buf) {
		if (buf == null) {
			Logs.logPint("Frame ", " socket data size is 0");
			return;
		}
		Response[] resp = analisyData(buf);
		if (resp != null && resp.length > 0) {
			for (int i = 0; i < resp.length; i++) {
				synchronized (mWaitRespHash) {
					// Key built as in sendThread, e.g. protocol id 1001 and pip index 3 give
					// 1001_3; remove means each pending request's listener is called at most once.
					SocketRequest req = mWaitRespHash.remove(resp[i].getSocetProtocolId() + "_" + resp[i].getPipIndex());
					if (req != null && req.getmListener() != null) {
						req.getmListener().handleCompleted(resp[i]);
					}
				}
			}
		}
	}

	/**
	 * Wraps the whole buffer in one Response with protocol id 1001, so everything the reader
	 * gathers in one poll becomes a single response.
	 */
	private Response[] analisyData(byte[] buf) {
		Response[] resp = new Response[1];
		resp[0] = new Response();
		resp[0].setSocetProtocolId(1001);
		resp[0].setData(buf);
		return resp;

	}

	private boolean restar() {
		try {
			isRuning = false;
			// The pause lets the old worker loops, which check isRuning every SLEEP ms, see false
			// before new workers start.
			Thread.sleep(SLEEP);
			mSendCntrl = null;
			mReadCntrl = null;
			// Connecting is asynchronous, so a true result only means the connect thread was
			// started.
			new ConnectThread().start();
		} catch (Exception e) {
			Logs.logE(e);
			isRuning = false;
			return false;
		}
		return true;
	}

	private void sendHeartPackage() {
		SocketRequest head = new SocketRequest(null, "", 10000);
		head.writeBytes("我是心跳包".getBytes());
		sendRequest(head);
	}

	public IServerConfig getmCfg() {
		return mCfg;
	}

	public void sendRequest(SocketRequest request) {
		sendRequests(new SocketRequest[] { request });

	}

	public void sendRequests(SocketRequest[] request) {
		if (request == null || request.length < 1) {
			return;
		}
		// Both queues are created here, before restar can start the workers that lock them.
		if (mWaitSendHash == null) {
			mWaitSendHash = new ArrayList<SocketRequest[]>();
		}
		if (mWaitRespHash == null) {
			mWaitRespHash = new HashMap<String, SocketRequest>();
		}

		synchronized (mWaitSendHash) {
			mWaitSendHash.add(request);
		}
		try {
			synchronized (this) {
				// Checking isConnecting under the lock on this keeps two callers from starting two
				// connect threads for one missing socket.
				if (!isConnecting && (mSocket == null || !mSocket.isConnected())) {
					isConnecting = true;
					if (!restar()) {
						isConnecting = false;
					}
				}
			}
		} catch (Exception e) {
			Logs.logE(e);
		}
	}

	public void setmCfg(IServerConfig mCfg) {
		this.mCfg = mCfg;
	}

	public void stopSocket() {
		// Clearing isRuning ends each worker loop at its next check; the thread references are
		// dropped without interrupting the threads.
		isRuning = false;
		headThread = null;
		mReadCntrl = null;
		mSendCntrl = null;
		try {
			if (mSocket != null) {
				mSocket.close();
			}
		} catch (Exception e) {
			Logs.logE(e);
		}
	}

	/**
	 * @Title {@link }心跳包发送线程类
	 */
	class HeartbeatThread extends Thread {

		@Override
		public void run() {
			while (isRuning) {
				long cntTime = System.currentTimeMillis();
				// With a remain time of 30000 ms and the last write at t, a heartbeat goes out at
				// the first check after t+30000.
				if ((cntTime - lastHeatTime) > mCfg.getRemainTime()) {
					try {
						sendHeartPackage();
					} catch (Exception e) {
						Logs.logE(e);
						restar();
					}
					lastHeatTime = System.currentTimeMillis();
				}
				try {
					sleep(SLEEP);
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * @Title {@link }请求发送线程类
	 */
	class sendThread extends Thread {
		public void run() {
			SocketRequest[] reqs;
			while (isRuning) {
				synchronized (mWaitSendHash) {
					// Holding the response-map lock through the write means the reader cannot
					// match a reply until every request in the batch is registered.
					synchronized (mWaitRespHash) {
						if (mWaitSendHash.size() > 0) {
							reqs = mWaitSendHash.remove(0);
							if (reqs != null && reqs.length > 0) {
								for (int i = 0; i < reqs.length; i++) {
									mWaitRespHash.put(reqs[i].getProtocolId() + "_" + reqs[i].getPipIndex(), reqs[i]);
								}
							}
							byte[] sendData = BitDataRebuildUtils.rebuild(reqs);
							if (sendData != null) {
								try {
									os.write(sendData);
									os.flush();
								} catch (Exception e) {
									Logs.logE(e);
									restar();
								}
							}
							// Any write, not only a heartbeat, resets the heartbeat timer.
							lastHeatTime = System.currentTimeMillis();
						}
					}
				}
				try {
					sleep(SLEEP);
				} catch (Exception e) {
				}
			}
		}

	}

	/**
	 * @Title {@link }消息读取线程类
	 */
	class readThread extends Thread {
		public void run() {
			while (isRuning) {
				if (mTmpOs == null) {
					mTmpOs = new ByteArrayOutputStream();
				}
				try {
					// Only bytes already available are drained, one read per byte, so the loop
					// does not block; all bytes from one poll reach analisiy as one buffer.
					while (in.available() > 0) {
						mTmpOs.write(in.read());
					}
				} catch (Exception e) {
					Logs.logE(e);
					restar();
				}
				if (mTmpOs.size() > 0) {
					analisiy(mTmpOs.toByteArray());
					mTmpOs.reset();
				}
				try {
					sleep(SLEEP);
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * @Title {@link }Socket连接线程类
	 */
	class ConnectThread extends Thread {
		public void run() {
			try {
				// The Socket constructor blocks until it connects or throws, which is why this
				// runs on its own thread.
				mSocket = new Socket(mCfg.getIp(), mCfg.getPort());
				if (in != null) {
					in.close();
					in = null;
				}
				if (os != null) {
					os.close();
					os = null;
				}
				os = new DataOutputStream(mSocket.getOutputStream());
				in = new DataInputStream(mSocket.getInputStream());
				// Must be set before the workers start, since each loop exits at once when it
				// reads false.
				isRuning = true;
				mReadCntrl = new readThread();
				mSendCntrl = new sendThread();
				headThread = new HeartbeatThread();
				mReadCntrl.start();
				mSendCntrl.start();
				headThread.start();
				Logs.logPint("Framework Socket connected : ", mSocket.isConnected());
			} catch (Exception e) {
				isRuning = false;
				Logs.logE(e);
			} finally {
				// Cleared on success and on failure alike, so a later send can start a new attempt
				// when the socket is not connected.
				isConnecting = false;
			}
		}
	}
}
