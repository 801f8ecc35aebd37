/*
 * Defines the byte-stream methods every link offers, on top of a Thread. It adds an open flag that
 * starts false and a log handler that may be null; wPacket reads and writes only through these
 * methods.
 */
package ru.pp.w5277c.wprot.links;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

import ru.pp.w5277c.wprot.LogHandler;

/**
 * Base of the links: a thread with a byte stream. wPacket and callers use a link through it.
 */
public abstract class WLink extends Thread {
	protected final LogHandler lh;
	protected final AtomicBoolean isOpen=new AtomicBoolean(false);
	
	public WLink(LogHandler _lh) {
		lh=_lh;
	}
	
	public boolean isOpen() {
		return isOpen.get();
	}
	
	public abstract void write(byte _b) throws IOException;
	public abstract void write(byte[] _data, int _offset, int _length) throws IOException;
	public abstract void flush() throws IOException;
	public abstract int read() throws IOException;
	public abstract int read(byte[] _buffer, int _offset, int _length) throws IOException;
	public abstract void close();
}
