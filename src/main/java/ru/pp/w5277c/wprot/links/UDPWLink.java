/*
 * Carries the link protocol over UDP, one frame per datagram. A server reads every datagram in
 * _accept and routes it by sender address, through the shared peers map, to a per-peer link. That
 * link reads from its own queue instead of the socket and writes to its peer through the shared
 * socket. A client reads and writes its own socket directly.
 */
package ru.pp.w5277c.wprot.links;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import ru.pp.w5277c.wprot.LogHandler;

/**
 * RNetWLink over UDP. The client (WC) has a socket of its own; the server (WSa) owns the bound
 * socket and hands each datagram to the link (WSr) of the address it came from, and the WSr links
 * send through the server's socket.
 * A datagram holds one frame: code, SN, 1 when a UID follows (else 0), the UID, then the data.
 */
public class UDPWLink extends RNetWLink {
	/**
	 * Each socket receive gives up after 100 ms, so receiveFrame returns null instead of blocking.
	 */
	private static final int SOCKET_TIMEOUT=100;
	
	private final DatagramSocket socket;
	private final InetSocketAddress remote;
	/**
	 * Shared by the server and all its per-peer links, and null on a client; every access shown
	 * locks the map itself.
	 */
	private final HashMap<InetSocketAddress,UDPWLink> peers;
	private final ConcurrentLinkedQueue<Frame> frames=new ConcurrentLinkedQueue<Frame>();
	
	public UDPWLink(String _host, int _port, long _timeout, LogHandler _lh) throws SocketException {
		super(Type.WC,null,_timeout,false,_lh);
		socket=new DatagramSocket();
		socket.setSoTimeout(SOCKET_TIMEOUT);
		remote=new InetSocketAddress(_host,_port);
		peers=null;
	}
	
	public UDPWLink(int _port, long _timeout, LogHandler _lh) throws SocketException {
		super(Type.WSa,null,_timeout,true,_lh);
		socket=new DatagramSocket(_port);
		socket.setSoTimeout(SOCKET_TIMEOUT);
		remote=null;
		peers=new HashMap<InetSocketAddress,UDPWLink>();
	}
	
	private UDPWLink(UDPWLink _parent, InetSocketAddress _remote) {
		super(Type.WSr,_parent,_parent.timeout,true,_parent.lh);
		socket=_parent.socket;
		remote=_remote;
		peers=_parent.peers;
	}
	
	/**
	 * Hands each datagram to its peer's link; returns a new started WSr for a new address, or null
	 * when nothing new came within the socket timeout.
	 */
	@Override
	RNetWLink _accept(InetSocketAddress _address) {
		Frame frame;
		while(null!=(frame=receiveFrame())) {
			synchronized(peers) {
				// The first frame is queued before wsrStart() so the new link finds it at once;
				// later frames from a known address only go onto that link's queue while the loop
				// reads on.
				UDPWLink link=peers.get(frame.getISA());
				if(null==link) {
					link=new UDPWLink(this,frame.getISA());
					peers.put(frame.getISA(),link);
					link.frames.add(frame);
					link.wsrStart();
					return link;
				}
				link.frames.add(frame);
			}
		}
		return null;
	}
	
	@Override
	Frame _receive() {
		if(Type.WSr==type) {
			return frames.poll();
		}
		return receiveFrame();
	}
	
	@Override
	boolean _send(Frame _frame) {
		try {
			byte[] datagram=toBytes(_frame);
			// For a per-peer link this goes out through the shared socket to the address its
			// requests came from.
			socket.send(new DatagramPacket(datagram,datagram.length,remote));
			return true;
		}
		catch(IOException ex) {
			if(null!=lh) {
				lh.error(ex);
			}
			return false;
		}
	}
	
	/**
	 * A WSr only leaves the server's table of peers; the others close their socket.
	 */
	@Override
	void _close() {
		if(Type.WSr==type) {
			synchronized(peers) {
				peers.remove(remote);
			}
		}
		else {
			socket.close();
		}
	}
	
	@Override
	public String getRemote() {
		return String.valueOf(remote);
	}
	
	@Override
	public String getLocal() {
		return String.valueOf(socket.getLocalSocketAddress());
	}
	
	/**
	 * The next frame on the socket, or null on timeout, a closed socket or a datagram that is no frame.
	 */
	private Frame receiveFrame() {
		try {
			// A datagram longer than 2048 bytes is cut to the buffer; one too short for its header
			// makes toFrame throw, and the catch turns that into null.
			DatagramPacket packet=new DatagramPacket(new byte[2048],2048);
			socket.receive(packet);
			return toFrame(packet);
		}
		catch(Exception ex) {
			return null;
		}
	}
	
	static byte[] toBytes(Frame _frame) {
		// 12 bytes fit the largest header: code 1, SN 2, flag 1 and UID 8. Example: a DATA frame
		// with a UID and 2 data bytes becomes 14 bytes, and without a UID the header is 4 bytes.
		ByteBuffer buffer=ByteBuffer.allocate(12+_frame.getData().length);
		buffer.put((byte)((_frame.isRequest()?0x40:0)|_frame.getCode())).putShort(_frame.getSN());
		if(null==_frame.getLinkUID()) {
			buffer.put((byte)0);
		}
		else {
			buffer.put((byte)1).putLong(_frame.getLinkUID());
		}
		buffer.put(_frame.getData());
		return Arrays.copyOf(buffer.array(),buffer.position());
	}
	
	static Frame toFrame(DatagramPacket _packet) {
		ByteBuffer buffer=ByteBuffer.wrap(_packet.getData(),_packet.getOffset(),_packet.getLength());
		int code=buffer.get();
		short sn=buffer.getShort();
		Long uid=(0==buffer.get()?null:buffer.getLong());
		Frame frame=new Frame(code,sn,uid,_packet.getData(),buffer.position(),buffer.remaining());
		frame.isa=(InetSocketAddress)_packet.getSocketAddress();
		return frame;
	}
}
