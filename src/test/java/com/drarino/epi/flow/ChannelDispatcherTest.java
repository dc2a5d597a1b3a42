/*
 * Checks that FWChannelDispatcher rebuilds framed replies from a socket and passes each one to the
 * FWInReply registered under its request id. Each test gets a fresh loopback connection: the
 * dispatcher reads the client channel, and the test writes raw bytes into the accepted peer side.
 * deliver writes a byte range and then calls dispatch once, so a test decides which bytes each
 * read has seen.
 */
package com.drarino.epi.flow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.io.OutputStream;
import java.io.StreamCorruptedException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.channels.SocketChannel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ChannelDispatcherTest {

	private ServerSocket m_server;

	private Socket m_peer;

	private OutputStream m_toDispatcher;

	private FWChannelDispatcher m_dispatcher;

	@Before
	public void connect() throws IOException {
		m_server = new ServerSocket(0);
		m_dispatcher = new FWChannelDispatcher(new Communicator(m_server.getLocalPort(), "127.0.0.1", -1));
		m_dispatcher.setChannel(accept());
	}

	/**
	 * The client connects before accept is called; the listen backlog lets open return first, so
	 * one thread can set up both ends.
	 */
	private SocketChannel accept() throws IOException {
		SocketChannel channel = SocketChannel.open(new InetSocketAddress("127.0.0.1", m_server.getLocalPort()));
		m_peer = m_server.accept();
		m_toDispatcher = m_peer.getOutputStream();
		return channel;
	}

	@After
	public void close() throws IOException {
		m_peer.close();
		m_server.close();
	}

	private static String frame(String strBody) throws IOException {
		// The length counts UTF-8 bytes, not characters, so the umlauts below take more room than
		// their count; a 50-byte body gets the header m0000050.
		return "m" + String.format("%07d", strBody.getBytes("UTF-8").length) + strBody;
	}

	/** Sends the bytes, then lets the dispatcher read once. */
	private void deliver(byte[] bytes, int nFrom, int nTo) throws IOException {
		m_toDispatcher.write(bytes, nFrom, nTo - nFrom);
		m_toDispatcher.flush();
		m_dispatcher.dispatch();
	}

	@Test
	public void messagesArrivingInPiecesAreMatchedToTheirReplies() throws IOException {
		FWInReply first = new FWInReply(1000);
		FWInReply second = new FWInReply(1000);
		// Request ids are handed out in order from 1, matching the requestid values in the two
		// frames.
		assertEquals(1, m_dispatcher.registerReply(first));
		assertEquals(2, m_dispatcher.registerReply(second));
		// The second message is shorter, so it reuses the first one's buffer.
		byte[] bytes = (frame("<reply requestid=\"1\" replystatus=\"0\" ErrorMsg=\"gr\u00fc\u00dfe\"/>")
				+ frame("<reply requestid=\"2\" replystatus=\"5\" ErrorMsg=\"\"/>")).getBytes("UTF-8");

		// The first reads end inside the header and then inside the first body, so no reply may be
		// completed yet.
		deliver(bytes, 0, 3);
		deliver(bytes, 3, 12);
		assertEquals(ReturnCodes.ER_RESPONSE_TIMEOUT, first.getReplyStatus());
		deliver(bytes, 12, bytes.length);
		assertEquals(0, first.getReplyStatus());
		assertEquals("gr\u00fc\u00dfe", first.getErrorMsg());
		assertEquals(ReturnCodes.ER_RESPONSE_TIMEOUT, second.getReplyStatus());
		// All bytes have arrived, yet the second reply is only matched by a further dispatch; the
		// test expects each dispatch to complete one message.
		m_dispatcher.dispatch();
		assertEquals(5, second.getReplyStatus());
	}

	@Test
	public void aNewChannelStartsWithANewHeader() throws IOException {
		FWInReply reply = new FWInReply(1000);
		m_dispatcher.registerReply(reply);
		// The peer goes away in the middle of a header.
		deliver("m00000".getBytes("US-ASCII"), 0, 6);
		m_peer.close();
		// This dispatch sees the end of the stream with a header half read.
		m_dispatcher.dispatch();

		// The full frame on the new channel must parse from its first byte, so the six old header
		// bytes have to be dropped.
		m_dispatcher.setChannel(accept());
		byte[] bytes = frame("<reply requestid=\"1\" replystatus=\"0\" ErrorMsg=\"\"/>").getBytes("UTF-8");
		deliver(bytes, 0, bytes.length);
		assertEquals(0, reply.getReplyStatus());
	}

	@Test
	public void corruptHeadersAreRejected() throws IOException {
		// A wrong lead byte, a minus sign in the length, and a letter among the seven length
		// digits.
		String[] headers = {"x0000010", "m-000001", "m00a0001"};
		for (int i = 0; i < headers.length; i++) {
			if (i > 0) {
				// Each case after the first gets a new connection and dispatcher of its own.
				close();
				connect();
			}
			try {
				deliver(headers[i].getBytes("US-ASCII"), 0, 8);
				fail(headers[i]);
			} catch (StreamCorruptedException e) {
			}
		}
	}
}
