/*
 * Runs a frame-based link over a transport that subclasses supply through _accept, _receive, _send
 * and _close, in three roles: WC (client side, the one with connect), WSa (listener that hands out
 * links) and WSr (one served link per remote peer). Each WC or WSr has a Receiver thread that
 * pulls frames, answers connect, disconnect, ping and data requests, and files response frames by
 * sequence number in answerFrames. communicate() polls answerFrames for those responses while
 * resending. Outgoing bytes collect in sendBuffer and leave as one data frame per flush();
 * incoming data frames go into the recvBuffer ring, which read() drains. WSr receivers use their
 * parent's links map, preconnected list and UID generator, and preconnected's lock guards both
 * collections.
 */
package ru.pp.w5277c.wprot.links;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.LinkedList;

import ru.pp.w5277c.wprot.LogHandler;
import ru.pp.w5277c.wprot.wPacket;

/**
 * Интерфейс с реализацией сетевых каналов (наследование и навигация)
 * По сути это серверный сокет с интерфейсом канала и собственным куррированием подключений.
*/
public abstract class RNetWLink extends WLink {
	/**
	 * The role decides which buffers exist, which thread runs and which requests are answered.
	 */
	protected static enum Type {
		WC,
		WSa,
		WSr
	}
	
	/**
	 * Counter for outgoing frame SNs; responses are matched by this value alone.
	 */
	private short snCntr=0;
	/**
	 * Null until a connect is acknowledged (WC) or one is drawn by genUID (WSr); compared with the
	 * UID of every incoming frame.
	 */
	private Long uid=null;
	
	protected Type type;
	protected static final long COMMON_TIMEOUT=3000; //Время ожидания ответа на одну отправку кадра
	/**
	 * Limit in ms for one exchange, one flush, one read and one wait on a full receive buffer.
	 */
	protected long timeout;
	
	private byte[] sendBuffer=null;
	private int sendOffset=0;
	/**
	 * Ring buffer where rd==wr means either empty or full, so recvIsEmpty tells the two apart.
	 */
	private byte[] recvBuffer=null;
	private int recvRdOffset=0;
	private int recvWrOffset=0;
	private boolean recvIsEmpty=true;
	/**
	 * SN and count of bytes pushed for the last data frame, which pushReceived uses to spot a
	 * resent frame.
	 */
	private Short recvLastSN=null;
	private int recvLastLength=0;
	
	/**
	 * Listener that made this link; a WSr receiver takes UIDs from it and registers links in its
	 * collections.
	 */
	private final RNetWLink parent;
	private final HashMap<Long,RNetWLink> links=new HashMap<Long,RNetWLink>();
	private SecureRandom secureRandom=null;
	/**
	 * Links made but not yet returned by accept(); one is handed out only once a connect request
	 * has set its UID, and its monitor carries the wake-ups to accept().
	 */
	private final LinkedList<RNetWLink> preconnected=new LinkedList<RNetWLink>();

	/**
	 * Filled by the Receiver, emptied by communicate(); answerMonitor guards it.
	 */
	private final HashMap<Short,Frame> answerFrames=new HashMap<Short,Frame>();
	/**
	 * Time of the last accepted response, from which the WC keepalive in run() measures silence.
	 */
	protected long answerTimestamp=0;
	private final Object answerMonitor=new Object();
	
	private Receiver receiver=null;
	/**
	 * True: the listener thread makes links itself with _accept(null). False: a WSr receiver makes
	 * one with the sender's address on each new connect.
	 */
	private final boolean acceptable;
	/**
	 * Set only by shutdown(); it ends the run() loops, which close() alone does not.
	 */
	private boolean disabled=false;
	
	/**
	 * Polls _receive() until disable(), sleeping 10 ms whenever nothing arrived.
	 */
	private class Receiver extends Thread {
		private boolean enabled=true;
		
		public Receiver() {
			setName(type.toString()+" receiver");
		}
		
		@Override
		public void run() {
			while(enabled) {
				Frame reqvFr=_receive();
				if(null!=reqvFr) {
					if(null!=lh) {
						lh.panic(type.toString()+"<"+reqvFr.toString()+"["+(System.currentTimeMillis()-reqvFr.getTimestamp()) +"ms]");
					}
					
					if(reqvFr.isRequest()) { //Обработка кадров запросов CONNECT/DISCONNECT/PING/DATA
						Frame respFr=null;
						switch(reqvFr.getCode()) {
							case 0:
								// Only a per-peer link takes connects; any other answers with code
								// 0 and the request's SN, so the sender stops waiting.
								if(Type.WSr!=type) {
									respFr=new Frame(0,reqvFr.getSN(),reqvFr.getLinkUID()); //не по адресу
									break;
								}
								
								// A request without a UID opens a new connection; one with a UID
								// reattaches the peer to a link it already holds.
								if(null==reqvFr.getLinkUID()) {
									if(null!=uid) {
										if(null!=lh) {
											lh.error("error, "+reqvFr.getLinkUID()+" already connected");
										}
										respFr=new Frame(0,reqvFr.getSN(),reqvFr.getLinkUID());
										break;
									}
									// Drawn from the parent so it is unique among all of the
									// parent's links.
									uid=parent.genUID();
									// This link already sits in preconnected from the listener
									// thread; the notify wakes accept(), which now sees a non-null
									// UID.
									if(acceptable) {
										synchronized(parent.preconnected) {
											parent.preconnected.notifyAll();
										}
										respFr=new Frame(1,reqvFr.getSN(),uid);
									}
									else {
										if(null!=lh) {
											lh.panic(type.toString()+" accepted "+reqvFr.getISA().toString());
										}
										RNetWLink netwlink=_accept(reqvFr.getISA());
										if(null!=netwlink) {
											synchronized(parent.preconnected) {
												parent.preconnected.add(netwlink);
												parent.preconnected.notifyAll();
											}
											respFr=new Frame(1,reqvFr.getSN(),uid);
										}
										else {
											respFr=new Frame(0,reqvFr.getSN(),uid);
										}
									}
								}
								else {
									if(parent.setLink(reqvFr.getLinkUID(),RNetWLink.this)) {
										respFr=new Frame(1,reqvFr.getSN(),reqvFr.getLinkUID());
									}
									else {
										respFr=new Frame(0,reqvFr.getSN(),reqvFr.getLinkUID());
									}
								}
								break;
							case 1:
								// Taken before a UID exists or when the UIDs match; only a WSr
								// acts, answering before close(), which stops this receiver loop.
								if((null==uid)||((null!=reqvFr.getLinkUID())&&(uid.longValue()==reqvFr.getLinkUID().longValue()))) {
									if(Type.WSr==type) {
										if(null!=lh) {
											lh.panic(type.toString()+" clossing by disconnect");
										}
										_send(new Frame(1,reqvFr.getSN(),uid));
										close();
									}
								} //else чужой, не отвечаем
								break;
							case 2:
								// Only a connected WSr with the same UID answers a ping.
								if((Type.WSr==type)&&(null!=uid)&&(null!=reqvFr.getLinkUID())&&(uid.longValue()==reqvFr.getLinkUID().longValue())) {
									respFr=new Frame(1,reqvFr.getSN(),uid);
								} //else чужой не отвечаем, а тому кто без подключения лучше если не отвечает
								break;
							case 3:
								if((null!=uid)&&(null!=reqvFr.getLinkUID())&&(uid.longValue()==reqvFr.getLinkUID().longValue())) {
									try {
										// pushReceived blocks while the ring is full and throws
										// after timeout; the frame then gets code 0 and a resend
										// of the same SN continues it.
										pushReceived(reqvFr.getSN(),reqvFr.getData());
										respFr=new Frame(1,reqvFr.getSN(),reqvFr.getLinkUID());
									}
									catch(Exception ex) {
										if(null!=lh) {
											lh.error(ex);
										}
										respFr=new Frame(0,reqvFr.getSN(),reqvFr.getLinkUID());
									}
								} //else чужой не отвечаем
								break;
							default:
								break;
						}
						if(null!=respFr) {
							if(null!=lh) {
								lh.panic(type.toString()+">"+respFr.toString());
							}
							_send(respFr);
						}
					}
					else { //Кадры ответов
						// Responses pass while no UID is held, so the connect reply that carries
						// the new UID gets through.
						if((null==uid)||((null!=reqvFr.getLinkUID())&&(uid.longValue()==reqvFr.getLinkUID().longValue()))) {
							answerTimestamp=System.currentTimeMillis();
							synchronized(answerMonitor) {
								answerFrames.put(reqvFr.getSN(),reqvFr);
								answerMonitor.notifyAll();
							}
						}
					}
				}
				else {
					try {Thread.sleep(10);} catch(Exception ex) {};
				}
			}
		}
		
		public void disable() {
			enabled=false;
		}
	}
	
	/**
	 * WSa gets only the UID generator; the others get 1024-byte send and receive buffers, so the
	 * stream methods work only on WC and WSr. WC starts its thread at once for keepalive; WSa
	 * starts it in accept(), WSr starts its receiver in wsrStart().
	 */
	public RNetWLink(Type _type, RNetWLink _parent, long _timeout, boolean _acceptable, LogHandler _lh) {
		super(_lh);
		acceptable=_acceptable;
		setName("WLink "+_type.toString());
		type=_type;
		parent=_parent;
		timeout=_timeout;
		
		if(Type.WSa==_type) {
			secureRandom=new SecureRandom();
		}
		else {
			recvBuffer=new byte[1024];
			sendBuffer=new byte[1024];
		}
		
		if(null!=_lh) {
			_lh.panic(_type.toString()+" created, timeout:"+_timeout);
		}
		
		if(Type.WC==_type) {
			start();
		}
	}
	
	/**
	 * A second call does nothing because receiver is then set.
	 */
	protected void wsrStart() {
		if((Type.WSr==type)&&(null==receiver)) {
			isOpen.set(true);
			
			receiver=new Receiver();
			receiver.start();
		}
	}
	
	/**
	 * Resends the connect request with a null UID until _timeout ms pass; each attempt can take up
	 * to timeout, so _timeout 5000 with timeout 10000 may give up only after about 10 s. An ACK
	 * sets uid; any other reply returns false.
	 */
	public boolean connect(int _timeout) throws SocketTimeoutException {
		if(Type.WC!=type) {
			return false;
		}
		
		if(!isOpen()) {
			uid=null;
			receiver=new Receiver();
			receiver.start();
			
			Frame reqvFr=new Frame(64,getSN(),uid);
			long timestamp=System.currentTimeMillis();
			while((System.currentTimeMillis()-timestamp)<_timeout) {
				try {
					Frame respFr=communicate(reqvFr);
					if(null!=respFr) {
						if(respFr.isACK()) {
							uid=respFr.getLinkUID();
							isOpen.set(true);
							if(null!=lh) {
								lh.panic(type.toString()+" connected");
							}
							return true;
						}
						else {
							if(null!=lh) {
								lh.panic(type.toString()+" got NAK");
							}
							receiver.disable();
							return false;
						}
					}
				}
				catch(Exception ex) {
					if(null!=lh) {
						lh.error(ex);
					}
				}
				try {Thread.sleep(10);} catch(Exception ex) {};
			}
			// On timeout, as on a NAK, the receiver stops, so the next connect() starts a fresh one.
			if(null!=receiver) {
				receiver.disable();
			}
			throw new SocketTimeoutException();
		}
		else {
			return false;
		}
	}
	
	/**
	 * The first call opens the listener and starts its thread; then it checks preconnected every
	 * 100 ms or on notify and moves the first link with a UID into links. It throws once the
	 * listener is closed.
	 */
	public synchronized RNetWLink accept() throws SocketException {
		if(Type.WSa!=type) {
			return null;
		}
		synchronized(isOpen) {
			if(!isOpen.get()) {
				isOpen.set(true);
				start();
			}
		}
		
		while(isOpen()) {
			if(!preconnected.isEmpty()) {
				synchronized(preconnected) {
					for(RNetWLink link:preconnected) {
						if(null!=link.getUID()) {
							// The method returns straight after the removal, so iteration does not
							// go on over the changed list.
							preconnected.remove(link);
							links.put(link.getUID(),link);
							return link;
						}
					}
				}
			}
			synchronized(preconnected) {
				try {preconnected.wait(100);} catch(Exception ex) {};
			}
		}
		throw new SocketException("Socket closed");
	}
	
	@Override
	public void write(byte _b) throws java.net.SocketException, java.net.SocketTimeoutException, java.io.EOFException, java.io.IOException {
		// A full buffer is sent at once, so one data frame never carries more than 1024 bytes.
		sendBuffer[sendOffset++]=_b;
		if(sendOffset==sendBuffer.length) {
			flush();
		}
	}
	
	@Override
	public void write(byte[] _data, int _offset, int _length) throws java.net.SocketException, java.net.SocketTimeoutException, java.io.EOFException, java.io.IOException {		
		// Copies chunks no larger than the free space: 2500 bytes into an empty buffer flush at
		// 1024 and 2048 and leave 452 for the next flush.
		int end=_offset+_length;
		while(_offset<end) {
			int delta=end-_offset;
			if(delta>(sendBuffer.length-sendOffset)) {
				delta=(sendBuffer.length-sendOffset);
			}
			
			System.arraycopy(_data,_offset,sendBuffer,sendOffset,delta);
			sendOffset+=delta;
			_offset+=delta;
			if(sendBuffer.length==sendOffset) {
				flush();
			}
		}
		
		if(sendBuffer.length==sendOffset) {
			flush();
		}
	}
	
	@Override
	public void flush() throws java.net.SocketTimeoutException, java.net.SocketException, java.io.EOFException, java.io.IOException {
		// An empty buffer sends nothing. The buffer is cleared only on a code-1 reply, so a flush
		// that throws keeps its bytes; a code-1 reply bearing another UID throws instead.
		if(0!=sendOffset) {
			Frame reqvFrame=new Frame(67,getSN(),uid,sendBuffer,0,sendOffset);
			long timestamp=System.currentTimeMillis();
			while(isOpen()&&(System.currentTimeMillis()-timestamp)<timeout) {
				Frame respFrame=communicate(reqvFrame);
				if((null!=respFrame)&&(1==respFrame.getCode())) {
					if((null!=uid)&&((null==respFrame.getLinkUID())||(uid.longValue()!=respFrame.getLinkUID().longValue()))) {
						throw new SocketException("Invalid link id");
					}
					sendOffset=0;
					return;
				}
			}
			if(null!=lh) {
				lh.panic(type.toString()+" clossing by flush");
			}
			if(isOpen()) {
				throw new SocketTimeoutException();
			}
			else {
				throw new SocketException("closed by flush");
			}
		}
	}
	
	@Override
	public int read() throws java.net.SocketException, java.net.SocketTimeoutException {
		// Waits in 10 ms steps up to timeout and never returns -1.
		long timestamp=System.currentTimeMillis();
		while(isOpen()&&(System.currentTimeMillis()-timestamp)<timeout) {
			synchronized(recvBuffer) {
				if(recvIsEmpty) {
					try {recvBuffer.wait(10);} catch(Exception ex) {};
				}
				else {
					int result=recvBuffer[recvRdOffset++];
					if(recvRdOffset==recvBuffer.length) {
						recvRdOffset=0;
					}
					// Once the reader catches up with the writer, both offsets rewind to 0.
					if(recvRdOffset==recvWrOffset) {
						recvRdOffset=0;
						recvWrOffset=0;
						recvIsEmpty=true;
					}
					// Wakes pushReceived if it waits on a full ring.
					recvBuffer.notifyAll();
					// The mask undoes sign extension: byte -1 is returned as 255.
					return result&0xff;
				}
			}
		}
		if(isOpen()) {
			throw new SocketTimeoutException();
		}
		else {
			throw new SocketException("closed by read");
		}
	}
	
	@Override
	public int read(byte[] _buffer, int _offset, int _length) throws java.net.SocketTimeoutException, java.io.EOFException, java.net.SocketException {
		// Blocks until all _length bytes arrive; the timeout applies to each byte separately.
		int offset_=0;
		while(offset_<_length) {
			int octet=read();
			if(-1==octet) {
				throw new java.io.EOFException();
			}
			_buffer[offset_+_offset]=(byte)octet;
			offset_++;
		}
		return _length;
	}
	
	void pushReceived(short _sn, byte[] _data) throws SocketTimeoutException {
		// Only the last SN is checked. A resent frame is skipped here but still gets an ACK from
		// the caller; one NAKed partway is taken on from the bytes already pushed.
		boolean resent=(null!=recvLastSN)&&(recvLastSN.shortValue()==_sn);
		if(resent&&(recvLastLength==_data.length)) {
			if(null!=lh) {
				lh.panic(type.toString()+"incorrect recv sn:"+_sn+", expected:"+(recvLastSN.shortValue()+1));
			}
		}
		else {			
			// Example: SN 7 with 10 bytes times out after 4 bytes, leaving recvLastLength 4; a
			// resent SN 7 of 10 bytes starts at offset 4 and copies the last 6.
			int offset=resent?recvLastLength:0;
			while(offset<_data.length) {
				synchronized(recvBuffer) {
					long timestamp=System.currentTimeMillis();
					// Full ring; the wait limit counts from taking the lock for this byte.
					while(!recvIsEmpty&&recvRdOffset==recvWrOffset) { //Буфер заполнен, ждем чтения
						if((System.currentTimeMillis()-timestamp)>timeout) {
							throw new SocketTimeoutException();
						}
						try {recvBuffer.wait(10);} catch(Exception ex) {};
					}

					recvBuffer[recvWrOffset++]=_data[offset++];
					if(recvWrOffset==recvBuffer.length) {
						recvWrOffset=0;
					}
					// Updated per byte, so a throw leaves the count of bytes already pushed.
					recvLastSN=_sn;
					recvLastLength=offset;
					recvIsEmpty=false;
					recvBuffer.notifyAll();
				}
			}
		}
	}

	/**
	 * The request is written into the send buffer and flushed as data frames, then the reply is
	 * parsed from the receive ring through read().
	 */
	public wPacket communicate(wPacket _reqvWp) throws java.lang.Exception {
		_reqvWp.write(this);
		flush();
		return new wPacket(this);
	}
	
	@Override
	public void close() {
		// Only the first call on an open link sends a disconnect and stops the receiver; _close()
		// runs on every call. Failures are logged and do not stop the closing.
		synchronized(isOpen) {
			if(isOpen.get()) {
				if(null!=lh) {
					lh.panic(type.toString()+" close connection");
				}
				
				try {				
					switch(type) {
						case WC:
							Frame reqvFr=new Frame(65,getSN(),uid);
							long timestamp=System.currentTimeMillis();
							while((System.currentTimeMillis()-timestamp)<timeout) {
								Frame respFrame=communicate(reqvFr);
								if(null!=respFrame) {
									break;
								}
								try {Thread.sleep(10);} catch(Exception ex) {};
							}
							break;
						case WSr:
							// Sends a disconnect to each entry of this link's own collections,
							// then closes it.
							for(RNetWLink link:preconnected) {
								link._send(new Frame(65,getSN(),uid));					
								link.close();
							}
							for(RNetWLink link:links.values()) {
								link._send(new Frame(65,getSN(),uid));					
								link.close();
							}
							break;
						default:
							break;
					}
				}
				catch(Exception ex) {
					if(null!=lh) {
						lh.error(ex);
					}
				}
				
				isOpen.set(false);
				if(null!=receiver) {
					receiver.disable();
				}
				if(null!=lh) {
					lh.panic(type.toString()+" closed");
				}
			}
			_close();
		}
	}
	
	/**
	 * Synchronized so the receiver and callers never get the same SN at once; at 32767 it returns
	 * 32767 and the counter wraps to -32768.
	 */
	public synchronized short getSN() {
		return snCntr++;
	}
	
	abstract RNetWLink _accept(InetSocketAddress _address);
	abstract Frame _receive();
	abstract boolean _send(Frame _frame);
	abstract void _close();
	
	public Long getUID() {
		return uid;
	}
	
	/**
	 * Sends, polls answerFrames for the SN every 10 ms for COMMON_TIMEOUT, then resends until
	 * timeout: with timeout 10000 it sends at about 0, 3, 6 and 9 s, then throws. Below 3000 it
	 * still waits a full 3000 after its single send.
	 */
	private Frame communicate(Frame _reqvFr) throws IOException {
		if(null!=lh) {
			lh.panic(type.toString()+">"+_reqvFr.toString());
		}
		long timestamp=System.currentTimeMillis();
		while((System.currentTimeMillis()-timestamp)<timeout) {
			_send(_reqvFr);
			
			long commonTimestamp=System.currentTimeMillis();
			while((System.currentTimeMillis()-commonTimestamp)<COMMON_TIMEOUT) {
				Frame respFr;
				synchronized(answerMonitor) {
					respFr=answerFrames.remove(_reqvFr.getSN());
				}
				if(null!=respFr) {
					return respFr;
				}
				synchronized(answerMonitor) {
					try {answerMonitor.wait(10);} catch(Exception ex) {};
				}
			}
		}

		throw new SocketTimeoutException();
	}
	
	boolean setLink(long _id, RNetWLink _link) {
		// Only a UID that is already registered can be rebound; an unknown one gets a NAK. Not
		// synchronized on the link, whose lock accept() keeps while it waits, but on preconnected,
		// as accept() is when it adds to links.
		synchronized(preconnected) {
			if(links.containsKey(_id)) {
				links.put(_id,_link);
				return true;
			}
		}
		return false;
	}
		
	@Override
	public void run() {
		if(Type.WSa==type) {
			// Each link from _accept(null) is queued without a UID; a later connect request gives
			// it one.
			if(acceptable) {
				while(!disabled) {
					if(isOpen()) {					
						RNetWLink link=_accept(null);
						if(null!=link) {
							if(null!=lh) {
								lh.panic(type.toString()+" accepted "+link.getRemote().toString());
							}
							synchronized(preconnected) {
								preconnected.add(link);
							}
						}
					}
					
					try {Thread.sleep(10);} catch(Exception ex) {};
				}
			}
		}
		else if(Type.WC==type) {
			while(!disabled) {
				if(isOpen()&&(null!=uid)) {
					// Integer division: timeout 10000 gives 3333*2, a ping after 6666 ms of
					// silence.
					if((System.currentTimeMillis()-answerTimestamp)>=((timeout/3)*2)) {
						try {
							communicate(new Frame(66,getSN(),uid));
						}
						catch(Exception ex) {
							if(null!=lh) {
								lh.error(ex);
							}
						}
					}
				}
				
				try {Thread.sleep(100);} catch(Exception ex) {};
			}
		}
	}
	
	public abstract String getRemote();
	
	public abstract String getLocal();
	
	public long getTimeout() {
		return timeout;
	}
	
	long genUID() {
		// Clearing the sign bit keeps UIDs non-negative; it redraws until the value is unused in
		// links. Only a WSa has secureRandom.
		long result=secureRandom.nextLong()&Long.MAX_VALUE;
		// Locked as accept() is when it adds to links.
		synchronized(preconnected) {
			while(links.containsKey(result)) {
				result=secureRandom.nextLong()&Long.MAX_VALUE;
			}
		}
		
		return result;
	}
	
	public void shutdown() {
		disabled=true;
		close();
	}
}
