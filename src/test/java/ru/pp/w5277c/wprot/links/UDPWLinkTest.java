/*
 * Runs a real UDP server and client on loopback and checks connecting, accepting, transfer,
 * pinging, closing and retransmission. setUp gives every test a connected client and its
 * server-side link; extra links pass through open() so tearDown shuts them first. A raw
 * DatagramSocket, using toBytes and toFrame, plays a peer that sends hand-made frames such as
 * repeated SNs or wrong UIDs.
 */
package ru.pp.w5277c.wprot.links;

import static org.junit.Assert.*;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import ru.pp.w5277c.wprot.wPacket;

/**
 * The jobs of RNetWLink through UDPWLink on 127.0.0.1: a server, a connected client and the link
 * that accept() handed out for it. Raw datagrams stand for what a client never sends.
 */
public class UDPWLinkTest {
	private static final long TIMEOUT=1000;
	
	private int port;
	private UDPWLink server;
	private UDPWLink client;
	private RNetWLink link;
	private final ArrayList<RNetWLink> others=new ArrayList<RNetWLink>();
	
	@Before
	public void setUp() throws Exception {
		port=freePort();
		server=new UDPWLink(port,TIMEOUT,null);
		client=new UDPWLink("127.0.0.1",port,TIMEOUT,null);
		// accept() is started on another thread first because connect() blocks this one; get()
		// then waits for the link that accept() returned.
		FutureTask<RNetWLink> accepting=background(server::accept);
		assertTrue(client.connect((int)TIMEOUT));
		link=accepting.get();
	}
	
	@After
	public void tearDown() {
		// Clients before the server, so that their DISCONNECT is answered.
		for(RNetWLink other:others) {
			other.shutdown();
		}
		client.shutdown();
		link.shutdown();
		server.shutdown();
	}
	
	@Test
	public void connectAndAcceptShareAUID() throws Exception {
		assertEquals(client.getUID(),link.getUID());
		UDPWLink second=open(new UDPWLink("127.0.0.1",port,TIMEOUT,null));
		FutureTask<RNetWLink> accepting=background(server::accept);
		assertTrue(second.connect((int)TIMEOUT));
		assertEquals(second.getUID(),open(accepting.get()).getUID());
		assertNotEquals(client.getUID(),second.getUID());
		
		try(DatagramSocket raw=rawSocket()) {
			// A raw CONNECT without a UID is expected to be ACKed. Once accept() has taken its
			// link, a second CONNECT from the same address must get a NAK.
			assertTrue(exchange(raw,new Frame(64,(short)0,null)).isACK());
			open(server.accept());
			assertFalse(exchange(raw,new Frame(64,(short)1,null)).isACK());
		}
	}
	
	@Test
	public void bytesGoBothWaysIntact() throws Exception {
		// The 1500 bytes are each the low byte of their index, so a lost or reordered byte shows
		// as a mismatch.
		byte[] data=new byte[1500];
		for(int i=0;i<data.length;i++) {
			data[i]=(byte)i;
		}
		transfer(client,link,data);
		transfer(link,client,data);
	}
	
	@Test
	public void writeFromASliceSendsTheWholeSlice() throws Exception {
		// Offset 2 and length 3 select {1,2,3}; the surrounding 9s must not be sent.
		client.write(new byte[]{9,9,1,2,3,9},2,3);
		client.flush();
		byte[] received=new byte[3];
		link.read(received,0,3);
		assertArrayEquals(new byte[]{1,2,3},received);
	}
	
	@Test
	public void communicateGetsTheReply() throws Exception {
		FutureTask<Void> answering=background(()->{
			new wPacket(("re:"+new String(new wPacket(link).getData())).getBytes()).write(link);
			link.flush();
			return null;
		});
		assertEquals("re:hello",new String(client.communicate(new wPacket("hello".getBytes())).getData()));
		answering.get();
	}
	
	@Test
	public void idleClientPingsAndServerAnswersOnlyItsOwnUID() throws Exception {
		long connected=client.answerTimestamp;
		// The client sleeps the full timeout with no data; answerTimestamp must still move
		// forward, so some exchange was answered while it was idle.
		Thread.sleep(TIMEOUT);
		assertTrue(client.answerTimestamp>connected);
		
		try(DatagramSocket raw=rawSocket()) {
			Long uid=exchange(raw,new Frame(64,(short)0,null)).getLinkUID();
			open(server.accept());
			assertTrue(exchange(raw,new Frame(66,(short)1,uid)).isACK());
			// A PING whose UID is one above the link's gets no answer at all, not a NAK, so
			// exchange() returns null after the raw socket's 500 ms.
			assertNull(exchange(raw,new Frame(66,(short)2,uid+1)));
		}
	}
	
	@Test
	public void closeDisconnectsTheServerLink() throws Exception {
		client.close();
		// Closing the client must make a read on the server-side link fail with SocketException.
		assertThrows(SocketException.class,link::read);
	}
	
	@Test
	public void shutdownEndsAcceptAndFreesThePort() throws Exception {
		int otherPort=freePort();
		UDPWLink other=new UDPWLink(otherPort,TIMEOUT,null);
		FutureTask<RNetWLink> accepting=background(other::accept);
		while(!other.isOpen()) {
			Thread.sleep(10);
		}
		other.shutdown();
		// FutureTask wraps the exception that accept() threw. Binding a new socket to the same
		// port then proves the port was released, since that bind would fail otherwise.
		ExecutionException ex=assertThrows(ExecutionException.class,accepting::get);
		assertTrue(ex.getCause() instanceof SocketException);
		new DatagramSocket(otherPort).close();
	}
	
	@Test
	public void connectToNothingTimesOut() throws Exception {
		UDPWLink lonely=open(new UDPWLink("127.0.0.1",freePort(),TIMEOUT,null));
		assertThrows(SocketTimeoutException.class,()->lonely.connect((int)TIMEOUT));
	}
	
	@Test
	public void connectAnsweredByNAKStopsItsReceiver() throws Exception {
		try(DatagramSocket raw=rawSocket()) {
			UDPWLink refused=open(new UDPWLink("127.0.0.1",raw.getLocalPort(),TIMEOUT,null));
			// Threads are recorded before connecting, so only a receiver thread started by this
			// connect() is checked.
			Set<Thread> before=Thread.getAllStackTraces().keySet();
			FutureTask<Boolean> connecting=background(()->refused.connect((int)TIMEOUT));
			DatagramPacket packet=new DatagramPacket(new byte[2048],2048);
			raw.receive(packet);
			byte[] nak=UDPWLink.toBytes(new Frame(0,UDPWLink.toFrame(packet).getSN(),null));
			raw.send(new DatagramPacket(nak,nak.length,packet.getSocketAddress()));
			assertFalse(connecting.get());
			for(Thread thread:Thread.getAllStackTraces().keySet()) {
				if(!before.contains(thread)&&"WC receiver".equals(thread.getName())) {
					thread.join(TIMEOUT);
					assertFalse(thread.isAlive());
				}
			}
		}
	}
	
	@Test
	public void repeatedDataIsReadOnceThenReadTimesOut() throws Exception {
		try(DatagramSocket raw=rawSocket()) {
			Long uid=exchange(raw,new Frame(64,(short)0,null)).getLinkUID();
			RNetWLink rawLink=open(server.accept());
			assertTrue(exchange(raw,new Frame(67,(short)1,uid,new byte[]{7,8},0,2)).isACK());
			// The same DATA frame with SN 1 is ACKed twice, but its two bytes are read only once;
			// the next read waits at least TIMEOUT and then times out.
			assertTrue(exchange(raw,new Frame(67,(short)1,uid,new byte[]{7,8},0,2)).isACK());
			assertEquals(7,rawLink.read());
			assertEquals(8,rawLink.read());
			long start=System.currentTimeMillis();
			assertThrows(SocketTimeoutException.class,rawLink::read);
			assertTrue(System.currentTimeMillis()-start>=TIMEOUT);
			
			// A frame NAKed as the buffer filled partway is taken on from there when resent.
			byte[] data=new byte[100];
			for(int i=0;i<data.length;i++) {
				data[i]=(byte)i;
			}
			assertTrue(exchange(raw,new Frame(67,(short)2,uid,new byte[1000],0,1000)).isACK());
			// Allows the answer to the next frame up to twice the link timeout instead of 500 ms.
			raw.setSoTimeout((int)TIMEOUT*2);
			assertFalse(exchange(raw,new Frame(67,(short)3,uid,data,0,100)).isACK());
			byte[] received=new byte[1100];
			// Reading 1024 bytes takes the 1000 from SN 2 plus the first 24 of SN 3; the other 76
			// must come from the resent SN 3 after its ACK.
			rawLink.read(received,0,1024);
			assertTrue(exchange(raw,new Frame(67,(short)3,uid,data,0,100)).isACK());
			rawLink.read(received,1024,76);
			assertArrayEquals(data,Arrays.copyOfRange(received,1000,1100));
		}
	}
	
	@Test
	public void connectWithUIDIsAnsweredWhileAcceptWaits() throws Exception {
		background(server::accept);
		Thread.sleep(200);
		try(DatagramSocket raw=rawSocket()) {
			assertTrue(exchange(raw,new Frame(64,(short)0,client.getUID())).isACK());
			// While accept() waits, a CONNECT carrying the client's UID is ACKed and one carrying
			// another UID gets a NAK.
			assertFalse(exchange(raw,new Frame(64,(short)1,client.getUID()+1)).isACK());
			// Closes the link that took these frames.
			exchange(raw,new Frame(65,(short)2,null));
		}
	}
	
	/**
	 * Shuts the link down after the test, before the fixture's links.
	 */
	private <T extends RNetWLink> T open(T _link) {
		others.add(_link);
		return _link;
	}
	
	private static <T> FutureTask<T> background(Callable<T> _job) {
		FutureTask<T> task=new FutureTask<T>(_job);
		new Thread(task).start();
		return task;
	}
	
	private static void transfer(RNetWLink _from, RNetWLink _to, byte[] _data) throws Exception {
		// The writer runs in the background because the read on the other end blocks until all the
		// bytes have come; writing.get() then rethrows any write failure.
		FutureTask<Void> writing=background(()->{
			_from.write(_data,0,_data.length);
			_from.flush();
			return null;
		});
		byte[] received=new byte[_data.length];
		_to.read(received,0,received.length);
		writing.get();
		assertArrayEquals(_data,received);
	}
	
	private static int freePort() throws SocketException {
		// Port 0 lets the system pick a port. The socket closes at once, so the port is free,
		// though nothing reserves it afterwards.
		try(DatagramSocket socket=new DatagramSocket(0)) {
			return socket.getLocalPort();
		}
	}
	
	private static DatagramSocket rawSocket() throws SocketException {
		DatagramSocket raw=new DatagramSocket();
		raw.setSoTimeout(500);
		return raw;
	}
	
	/**
	 * Sends the frame to the server from the raw socket; its answer, or null when none came.
	 */
	private Frame exchange(DatagramSocket _raw, Frame _frame) throws Exception {
		byte[] datagram=UDPWLink.toBytes(_frame);
		_raw.send(new DatagramPacket(datagram,datagram.length,InetAddress.getLoopbackAddress(),port));
		DatagramPacket packet=new DatagramPacket(new byte[2048],2048);
		try {
			_raw.receive(packet);
		}
		catch(SocketTimeoutException ex) {
			return null;
		}
		return UDPWLink.toFrame(packet);
	}
}
