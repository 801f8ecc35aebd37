/*
 * Frames a byte array on a link as a 4-byte big-endian length followed by the bytes, and reads one
 * back the same way.
 */
package ru.pp.w5277c.wprot;

import java.io.IOException;

import ru.pp.w5277c.wprot.links.WLink;

/**
 * A packet of bytes. On a link it goes as its length (4 bytes, high byte first), then its bytes.
 */
public class wPacket {
	private final byte[] data;
	
	public wPacket(byte[] _data) {
		data=_data;
	}
	
	/**
	 * Reads one packet from the link; the link's exceptions go through.
	 */
	public wPacket(WLink _link) throws IOException {
		int length=0;
		for(int i=0;i<4;i++) {
			// Each read() supplies one byte, shifted in high byte first, so 00 00 05 DC gives
			// 1500.
			length=(length<<8)|_link.read();
		}
		data=new byte[length];
		_link.read(data,0,length);
	}
	
	/**
	 * Writes the packet to the link, without flush().
	 */
	public void write(WLink _link) throws IOException {
		for(int shift=24;shift>=0;shift-=8) {
			_link.write((byte)(data.length>>>shift));
		}
		_link.write(data,0,data.length);
	}
	
	public byte[] getData() {
		return data;
	}
}
