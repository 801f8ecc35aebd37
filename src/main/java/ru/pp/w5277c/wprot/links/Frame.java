/*
 * Holds one frame of the link protocol: a code byte, a sequence number, an optional link UID and a
 * payload, plus its creation time and, for a received frame, the sender's address. Bit 0x40 of the
 * code marks a request, and the low six bits say which request or answer it is.
 */
package ru.pp.w5277c.wprot.links;

import java.net.InetSocketAddress;
import java.util.Arrays;

/**
 * One datagram of RNetWLink's protocol. Requests: 64 CONNECT, 65 DISCONNECT, 66 PING, 67 DATA;
 * answers: 1 ACK, 0 NAK.
 */
public class Frame {
	private final int code;
	private final short sn;
	private final Long linkUID;
	private final byte[] data;
	/**
	 * Set when the object is built, so for a received frame it is the time it arrived.
	 */
	private final long timestamp=System.currentTimeMillis();
	/**
	 * Where a received frame came from; set by the transport.
	 */
	InetSocketAddress isa=null;
	
	public Frame(int _code, short _sn, Long _linkUID) {
		this(_code,_sn,_linkUID,new byte[0],0,0);
	}
	
	/**
	 * Keeps its own copy of the slice, since RNetWLink reuses its send buffer.
	 */
	public Frame(int _code, short _sn, Long _linkUID, byte[] _data, int _offset, int _length) {
		code=_code;
		sn=_sn;
		linkUID=_linkUID;
		data=Arrays.copyOfRange(_data,_offset,_offset+_length);
	}
	
	public boolean isRequest() {
		return 0!=(code&0x40);
	}
	
	/**
	 * 0..3 for a request (CONNECT, DISCONNECT, PING, DATA), 1 or 0 for an answer.
	 */
	public int getCode() {
		// Example: 67 (0x43) gives 3 with isRequest() true, while ACK gives 1 with isRequest()
		// false, so UDPWLink.toBytes can rebuild the code byte from these two.
		return code&0x3f;
	}
	
	public boolean isACK() {
		return 1==code;
	}
	
	public short getSN() {
		return sn;
	}
	
	public Long getLinkUID() {
		return linkUID;
	}
	
	public byte[] getData() {
		return data;
	}
	
	public InetSocketAddress getISA() {
		return isa;
	}
	
	public long getTimestamp() {
		return timestamp;
	}
	
	@Override
	public String toString() {
		String name=switch(code) {
			case 64->"CONNECT";
			case 65->"DISCONNECT";
			case 66->"PING";
			case 67->"DATA";
			case 1->"ACK";
			case 0->"NAK";
			default->"code "+code;
		};
		return name+" sn:"+sn+" uid:"+linkUID+" data:"+data.length;
	}
}
