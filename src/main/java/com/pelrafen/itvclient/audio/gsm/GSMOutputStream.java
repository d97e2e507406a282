/*
 * Decodes a GSM byte stream into mu-law bytes as it is written. Incoming bytes collect in
 * in_buffer until one decoder input frame is full. GSMDecoder then turns the frame into PCM ints,
 * each sample is mapped to mu-law through a shared table built from lin2mu, and the frame goes to
 * the wrapped stream. A partial frame stays buffered between write calls, and close drops the
 * wrapped stream without closing it.
 */
package com.pelrafen.itvclient.audio.gsm;

import java.io.IOException;
import java.io.OutputStream;

public class GSMOutputStream extends OutputStream {
	//mu-law conversion function
	public static byte lin2mu(int pl)
	{
		int mask;
		int seg;
		int pu;

		// Shifts the 16-bit sample down to 14 bits. For negative input the mask 0x7F gives a
		// result with the top bit clear, and for positive input 0xFF keeps it set.
		pl = pl>>2;
		if (pl<0)
		{
			pl = -pl;
			mask = 0x7F;
		} else {
			mask = 0xFF;
		}
		// The shift binds as 32<<(seg+1), so segment seg covers values below 32·2^(seg+1)−32. For
		// example, input 400 becomes 100, falls in segment 2 (below 224), becomes (100−128+32)>>>3
		// = 0, and yields 0xFF^0x20 = 0xDF. Input 0 yields 0xFF.
		for (seg=0; seg<8; seg++)
			if (pl<((32<<seg+1)-32))
			{
				pl = pl - (32<<seg) + 32;
				pl = pl>>>seg+1;
				pu = (mask^((seg<<4)|(pl&0xf)));
				return (byte)pu;
			}
		// values beyond the last segment clip to the loudest code of their sign
		return (byte)(0x7F^mask);
	}

	private OutputStream os;
	private GSMDecoder decoder;
	private byte[] in_buffer;
	private int in_index;
	private int[] tmp_buffer;
	private byte[] out_buffer;
	/**
	 * Shared by every instance and built by the first constructor to run.
	 */
	private static int[] lookup_table = null;

	private static final int[] create_lookup_table()
	{
		int[] res = new int[8192];

		// i=0 maps x=−32768 and i=8191 maps x=32760, so for example i=4096 gives x=0 and the entry
		// 0xFF.
		for (int i = 0; i < res.length; i++)	//k=65536/8 in mu-Law 
		{
			// index covers 13-bit samples, scaled back to 16-bit before conversion
			int x = i-4096;
			x <<= 3;
			int y = lin2mu(x)&0xFF;
			res[i] = y;
		}

		return res;
	}
	
	
	public GSMOutputStream(OutputStream os) {
		this.os = os;

		if(lookup_table == null)
		{
			lookup_table = create_lookup_table();
		}
		
		decoder = new GSMDecoder(true);
		in_buffer = new byte[decoder.getInBufferSize()];
		in_index = 0;
		tmp_buffer = new int[decoder.getOutBufferSize()];
		out_buffer = new byte[decoder.getOutBufferSize()];
	}

	@Override
	public void close() throws IOException {
		this.os = null;
	}

	@Override
	public void write(byte[] b) throws IOException {
		this.write(b, 0, b.length);
	}

	private void decodeAndWriteOut() throws IOException {
		decoder.decode(in_buffer, tmp_buffer);

		for (int i = 0; i < tmp_buffer.length; i++) {
			// convert decoded PCM sample to mu-law via the lookup table
			out_buffer[i] = (byte)(lookup_table[(tmp_buffer[i]>>3)+4096]);
		}

		os.write(out_buffer);
		// Resetting the index after the write starts the next frame at offset 0.
		in_index = 0;
	}

	@Override
	public void write(int b) throws IOException {
		if (in_index < in_buffer.length) {
			in_buffer[in_index++] = (byte) b;

			// A frame is decoded as soon as its last byte arrives.
			if (in_index == in_buffer.length)
				decodeAndWriteOut();
		}
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		if (len <= 0)
			return;

		while (len > 0) {
			// Strictly less than the free space only buffers the bytes. An exact fit takes the
			// else branch and decodes at once. For example, with 10 bytes free and len 25, 10
			// bytes fill the frame, it is decoded, and the loop continues with the remaining 15.
			if (len < in_buffer.length - in_index) {
				System.arraycopy(b, off, in_buffer, in_index, len);
				in_index += len;
				return;
			} else {
				int chunk = in_buffer.length - in_index;
				System.arraycopy(b, off, in_buffer, in_index,
						chunk);
				off += chunk;
				len -= chunk;
				decodeAndWriteOut();
			}
		}
	}
}
