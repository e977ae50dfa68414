/*
 * Performs one HTTP GET or POST at a time on a background thread and buffers the response body in
 * memory, through static state shared by the caller and that thread. init() must run before
 * start(), which launches run(). connect() records the request and sets the status to START. The
 * loop, waking every 100 ms, then moves it through BEGINNING and COMMUNICATING to OK or ERR.
 * Callers poll getStatus(), read the body with getTargetData(), and call release() to return to
 * WAIT before the next connect() is accepted.
 */
package jp.co.bririnix.android.connect.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import jp.co.bririnix.android.connect.DebugLog;

public class NetManager implements Runnable {
	/**
	 * The single instance that start() hands to the thread; it is null until init() and after
	 * dispose().
	 */
	private static NetManager m_this = null;
	/**
	 * volatile so that dispose() on the calling thread ends the run() loop after its current pass.
	 */
	private static volatile boolean m_exit = false;

	private static HttpURLConnection con = null;
	private static InputStream inStream = null;
	
	private static String urlStr = null;
	
	private static final int METHOD_GET = 0;
	public static final int METHOD_POST = 1;
	private static int methodType;
	
	private static final int POST_NOMAL = 0;
	private static final int POST_MBGA_DIARY = 1;
	private static final int POST_MF = 2;
	private static final int POST_PHP = 3;
	private static int postType;
	
	private static byte []postData;
	
	public static final int RECEIVETYPE_JSON = 2;
	private static final int RECEIVETYPE_CMD = 1;
	private static final int RECEIVETYPE_FILE = 0;
	/**
	 * With RECEIVETYPE_CMD the body buffer is kept by release() and reused by the next CMD
	 * download if it is large enough.
	 */
	private static volatile int receiveType;
	
	private static int targetSize;			// 通信データの総量
	/**
	 * Bytes stored in targetData so far, also the offset for the next read.
	 */
	private static int readBytes;
	private static byte[] targetData;
	private static byte[] targetDataWork;
	private static volatile int errorCode;
	private static int responseCode;
	
	private static Thread thread;
	
	private static int send_encode_id;
	private static final String[] ENCODE_STRING = {
		"UTF-8",			// ENCODE_ID_UTF8
	};
	
	
	/**
	 * Reset by connect(); incremented only when the received size differs from Content-Length.
	 */
	private static volatile int retryCount;
	private static final int RETRY_MAX = 3;
	
	// 通信ステータス
	private static final int STATUS_COMMUNICATE_WAIT = 0;
	private static final int STATUS_COMMUNICATE_START = 1;
	private static final int STATUS_COMMUNICATE_BEGINNING = 2;
	private static final int STATUS_COMMUNICATING = 3;
	public static final int STATUS_COMMUNICATE_OK = 4;
	public static final int STATUS_COMMUNICATE_ERR = 5;
	private static volatile int status;
	
	// sum value
	private static int checkSum;
	/**
	 * Caps one read call: with a 40000-byte body the first read asks for 32768 bytes and the next
	 * for at most 7232.
	 */
	private static final int READ_SIZE = 0x8000;
	
	// エンコードID
	private static final int ENCODE_ID_UTF8 = 0;
	
	// エラーコード
	private static final int ERROR_NOERROR = 0;
	private static final int ERROR_CONTENTLENGTH = 2;
	private static final int ERROR_IO0 = 3; 
	private static final int ERROR_IO4 = 4;
	private static final int ERROR_IO6 = 5;
	private static final int ERROR_IO9 = 6;
	private static final int ERROR_IO10 = 7;
	private static final int ERROR_UNKNOWN0 = 8;
	
	private static final int SLEEP_TIME = 100;
	
	/**
	 * Resets counters and status but not urlStr or the buffers; must precede start(), which builds
	 * the Thread from m_this.
	 */
	static public void init() {
		m_this = new NetManager();
		targetSize = 0;
		readBytes = 0;
		status = STATUS_COMMUNICATE_WAIT;
		errorCode = ERROR_NOERROR;
		responseCode = 200;
		thread = null;
		send_encode_id = ENCODE_ID_UTF8;
	}
	/** クラスを呼び出すときに実装 **/
	private NetManager() {
	}
	static public void dispose() {
		m_exit = true;
		m_this = null;
		thread = null;
	}
	/** クラスを呼び出すときに実装 **/
	static public void start() {
		// Cleared so that a thread started after dispose() keeps looping.
		m_exit = false;
		thread = new Thread(m_this);
		thread.start();		// このスレッドが開始するとrun()が呼び出される
	}
	public static int getStatus(){
		return status;
	}
	/** スレッド処理 エラーコードをセットしてステータスを終了に変更 */
	private static void setError(int code) {
		status = STATUS_COMMUNICATE_ERR;
		errorCode = code;
	}
	public static int getError() {
		return errorCode;
	}
	/** スレッド処理 **/
	private void calcCheckSum(byte []buf, int offset, int size) {
		// Each byte is ORed into the low 8 bits, then the value is shifted left eight times,
		// XORing the constant whenever bit 24 becomes set, which clears that bit again; the result
		// is only logged.
		for(int j=0; j<size; j++) {
			checkSum |= (buf[j + offset] & 0xff);
			for(int i=0;i<8;i++) {
				checkSum <<= 1;
				if((checkSum & 0x1000000) != 0) {
					checkSum ^= 0x01102100;
				}
			}
		}
	}
	/**
	 * Keeps bits 8 to 23 of the running value as a 16-bit result.
	 */
	private static int getCheckSum() {
		return (checkSum>>8) & 0xffff;
	}
	private static boolean isConnecting(){
		if(status==STATUS_COMMUNICATING||status==STATUS_COMMUNICATE_START||status==STATUS_COMMUNICATE_BEGINNING){
			return true;
		}
		return false;
	}
	private static boolean isWaiting(){
		// Returns true for every status except WAIT: a request is running or an OK or ERR result
		// has not been released.
		if(status!=STATUS_COMMUNICATE_WAIT){
			return true;
		}
		return false;
	}
	static public void connect(String urlname, int method, byte[] sendby, int receiveT) {
		if(method==METHOD_GET){
			DebugLog.d("NetManager", "connect Get :"+urlname);
		}
		if(method==METHOD_POST){
			DebugLog.d("NetManager", "connect Post:"+urlname);
		}
		// Reached only in OK or ERR: the previous result was not passed to release(), and this
		// request is then refused below.
		if(true&&!isConnecting()&&isWaiting()){
			DebugLog.e("NetManager", "************************");
			DebugLog.e("NetManager", "not release NetManager!!!:"+status);
			DebugLog.e("NetManager", "url:"+urlname);
			DebugLog.e("NetManager", "************************");
		}
		if(isWaiting()){
			DebugLog.e("NetManager", "now communicating NetManager::connect()");
			DebugLog.e("NetManager", "req url:"+urlname);
			DebugLog.e("NetManager", "now url:"+urlStr);
			return;
		}
		
		
		urlStr = urlname;
		methodType = method;
		
		postType = POST_NOMAL;
		
		postData = sendby;
		// Setting START hands the request to the thread, which picks it up on its next pass, up to
		// 100 ms later.
		status = STATUS_COMMUNICATE_START;
		receiveType = receiveT;
		retryCount = 0;
		DebugLog.d("NetManager", "status connect check -> "+status);
	}
	/**
	 * Each close has its own try, so a failure closing the stream still lets the connection be
	 * dropped.
	 */
	static private void disconnect() {
		try{
			if(inStream != null) {
				inStream.close();
				inStream = null;
			}
		} catch (Exception e) {
			DebugLog.e("NetManager", "disscnnect:0: "+e);
		}
		try{
			if(con != null) {
				con.disconnect();
				con = null;
			}
			System.gc();
        } catch (Exception e) {
        	DebugLog.e("NetManager", "disconnect:1: "+e);
        }
	}
	private static void stop(){
		disconnect();
		DebugLog.d("NetManager", "stop!!!!!!!!!!!!!!!!!!!!!!!!!!");
		status = STATUS_COMMUNICATE_WAIT;
	}
	/**
	 * For CMD downloads the buffer is kept in targetDataWork, so the next CMD download can reuse
	 * it.
	 */
	public static void release(){
		stop();
		if(receiveType == RECEIVETYPE_CMD) {
			// 表示中のCMDをリリースしない
			targetDataWork = targetData;
		}
		targetData = null;
		readBytes = 0;
		targetSize = 0;
		errorCode = ERROR_NOERROR;
		responseCode = 200;
		receiveType = RECEIVETYPE_FILE;
		System.gc();
	}
	/** スレッドによる処理 **/
	public void run() {
		boolean flag_break;
		int read_size;
		URL url;
		// Each pass does one state step or one read, then sleeps, so a transfer advances one chunk
		// per 100 ms tick.
		while(m_exit==false) {
			try {
				// 通信モード
				switch(status) {
				// Retries also re-enter here, so each retry opens a new connection from the start.
				case STATUS_COMMUNICATE_START:
					// 初期化
					status = STATUS_COMMUNICATE_BEGINNING;
					break;
				case STATUS_COMMUNICATE_BEGINNING:
					// url と接続の指示を出し読み込み開始を待つ
					url = new URL(urlStr);
					try {
						con = (HttpURLConnection)url.openConnection();
						con.setConnectTimeout(25 * 1000); // 25seconds
						con.setDoInput(true);
						con.setRequestProperty("Accept-Encoding", "identity");
					} catch (IOException e) {
                        setError(ERROR_IO0);
						continue;
					}
					
					// 通信内容の設定
					if(methodType == METHOD_POST) {
						// POST送信
						con.setDoOutput(true);
						con.setRequestMethod("POST");
						
						// POST内容が無いときは設定しない
						if(postType == POST_NOMAL) {
							// connect() sets postType only to POST_NOMAL, so the body is written
							// here when given; a null body sends a POST with no payload.
							if(postData != null) {
								try {
									OutputStream os = con.getOutputStream();
									os.write(postData);
									os.close();
								} catch (IOException e) {
									disconnect();
									setError(ERROR_IO4);
									continue;
								}
							}
						} else if (postType == POST_MBGA_DIARY || postType == POST_MF || postType==POST_PHP) {
							try {
								con.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
							} catch (Exception e) {
								disconnect();
								setError(ERROR_IO4);
								continue;
							}
						}
						
					}
					if (methodType == METHOD_GET) {
						try {
							con.setRequestMethod("GET");
							con.connect();
						} catch (Exception e) {
							disconnect();
							setError(ERROR_IO6);
							continue;
						}
					}
					try {
						// 実通信
						inStream = con.getInputStream();
					} catch (IOException e) {
						disconnect();
						setError(ERROR_IO10);
						continue;
					}
					// 通信ステータスの取得
					responseCode = con.getResponseCode();
					// 通信結果チェック
					if(responseCode != 200) {
						// 200以外 一応エラーにしているだけでリトライも無いので注意
						DebugLog.e("NetManager", "net connect err: response code: "+responseCode);
						disconnect();
						setError(ERROR_IO9);
						continue;
					}
					// 通信サイズ
					targetSize = con.getContentLength();
					// A missing Content-Length (-1) is an error, because the buffer is sized from
					// it up front.
					if(targetSize < 0) {
						DebugLog.e("NetManager", "net connect err: illegal content-length:"+targetSize);
						setError(ERROR_CONTENTLENGTH);
						continue;
					}
					// データバッファ
					targetData = null;
					// With targetSize 0 no buffer is made, and the body is read and dropped one
					// byte at a time.
					if(targetSize > 0) {
						if(receiveType == RECEIVETYPE_CMD) {
							// 前回のCMD用バッファが足りる場合は再利用する
							if(targetDataWork != null) {
								// A smaller old buffer is dropped and a new one allocated below; a
								// large enough one is reused as is.
								if((targetDataWork.length) < targetSize) {
									targetDataWork = null;	// release
									System.gc();
								}
								targetData = targetDataWork;
							}
						}
						if(targetData == null) {
							targetData = new byte[targetSize];
						}
					}
					errorCode = ERROR_NOERROR;
					readBytes = 0;
					checkSum = 0;
					status = STATUS_COMMUNICATING;
					break;
				case STATUS_COMMUNICATING:
					flag_break = false;
					read_size = targetSize - readBytes;
					if(read_size > READ_SIZE) {
						read_size = READ_SIZE;
					}
					if(targetSize == 0) {
						// ダミー受信データ
						if(inStream.read() == -1) {
							flag_break = true;
						}
					} else {
						int len = inStream.read(targetData, readBytes, read_size);
						// When the buffer is full the read asks for 0 bytes and returns 0. One
						// more single-byte read must then return -1; any data means the body is
						// longer than Content-Length.
						if(len == 0 && targetSize == readBytes) {
							len = inStream.read(); // call -1 read
							if(len >= 0) {
								throw(new Exception("overflow readsize"));
							}
						}
						if(len < 0) {
							flag_break = true;
						} else {
							calcCheckSum(targetData, readBytes, len);
							readBytes += len;
						}
					}
					if(flag_break != false) {
						disconnect();
	    				DebugLog.i("NetManager", "download ok type:"+ receiveType +"] size:"+ "0x" + Integer.toHexString(readBytes)+"/"+"0x" + Integer.toHexString(targetSize) + ",checksum:"+"0x" + Integer.toHexString(getCheckSum()));
	    				// A size mismatch is retried: the fourth mismatch makes retryCount 4 and
	    				// throws, ending in ERROR_UNKNOWN0, so at most three retries follow the
	    				// first attempt.
	    				if(readBytes != targetSize) {
	    					DebugLog.e("NetManager", "different size");
	    					if(++retryCount > RETRY_MAX) {
	    						throw(new Exception("different size"));
	    					}
	    					status = STATUS_COMMUNICATE_START;
	    					DebugLog.e("NetManager", "net communicating: retry["+ retryCount +"]");
	    					break;
	    				}
						status = STATUS_COMMUNICATE_OK;
					}
					break;
				default:
					break;
				}
				
			} catch (Exception ee) {
				// Any failure not handled above, such as a malformed URL or a read error, ends the
				// request as ERROR_UNKNOWN0.
				disconnect();
				setError(ERROR_UNKNOWN0);
				responseCode = 200;
			}
			try {
				Thread.sleep(SLEEP_TIME);
			} catch (InterruptedException e) {
				// An interrupt drops the connection and returns status to WAIT, but the loop keeps
				// running.
				stop();
			}
		}
		
		
	}
	
	/**
	 * Decodes the whole buffer as UTF-8. It returns null when no body was stored, since the String
	 * constructor throws on a null array and that exception is caught.
	 */
	public static String getTargetData() {
		String str = null;
		try {
			str = new String(targetData, getResponseParamEncode());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return str;
	}
	public static boolean isStart() {
		if (thread == null) {
			return false;
		}
		return true;
	}
	/**
	 * send_encode_id is only ever ENCODE_ID_UTF8, so both lookups give the single table entry.
	 */
	private static String getResponseParamEncode() {
		return ENCODE_STRING[send_encode_id];
	}
	public static String getSendParamEncode() {
		return ENCODE_STRING[send_encode_id];
	}
}
