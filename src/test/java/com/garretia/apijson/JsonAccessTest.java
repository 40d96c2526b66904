/*
 * Tests JsonAccess and the date adapter of Parsers against a JDK HttpServer that is started on a
 * free loopback port before each test and stopped after it. Each test first sets, through answer,
 * the status and text the handler replies with, then calls JsonAccess. It checks the parsed result
 * and the method, path, headers and body that the handler recorded before replying. failureLog
 * captures what a failing call prints.
 */
package com.garretia.apijson;

import static org.junit.Assert.*;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class JsonAccessTest {

	static class Item {
		Long id;
		String name;
		Date when;
	}

	HttpServer server;
	JsonAccess access;
	int status = 200;
	String reply = "";
	String method, path, body;
	Headers headers;

	@Before
	public void start() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			method = exchange.getRequestMethod();
			path = exchange.getRequestURI().getPath();
			headers = exchange.getRequestHeaders();
			InputStream in = exchange.getRequestBody();
			ByteArrayOutputStream read = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) > 0;) read.write(buffer, 0, n);
			body = new String(read.toByteArray(), StandardCharsets.UTF_8);
			byte[] out = reply.getBytes(StandardCharsets.UTF_8);
			// A length of -1 tells HttpServer there is no response body, which a 204 reply must
			// not have; 0 would instead announce a body of unknown length.
			exchange.sendResponseHeaders(status, status == 204 ? -1 : out.length);
			try (OutputStream os = exchange.getResponseBody()) {
				if (status != 204) os.write(out);
			}
		});
		server.start();
		// The base URL ends in a slash and relative paths such as "items/7" are appended to it, as
		// the path check in the first test shows.
		access = new JsonAccess("http://127.0.0.1:" + server.getAddress().getPort() + "/", ConstantsJsonApi.contenTypeJSON);
	}

	@After
	public void stop() {
		server.stop(0);
	}

	void answer(int status, String reply) {
		this.status = status;
		this.reply = reply;
	}

	interface Call { Object run() throws Exception; }

	/**
	 * fail throws an AssertionError, which is not a RuntimeException, so a call that returns
	 * normally still fails the test instead of being caught here.
	 */
	static void assertThrows(Call call) throws Exception {
		try {
			call.run();
			fail("expected RuntimeException");
		} catch (RuntimeException expected) {
		}
	}

	/** What a call that must throw prints to the console. */
	static String failureLog(Call call) throws Exception {
		PrintStream console = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true, "UTF-8"));
		try {
			assertThrows(call);
		} finally {
			// Restoring System.out in finally keeps a failed assertion from leaving later output
			// going into the buffer.
			System.setOut(console);
		}
		return printed.toString("UTF-8");
	}

	@Test
	public void getParsesTheObjectAndSendsBothHeaders() throws Exception {
		answer(200, "{\"id\":7,\"name\":\"a\"}");
		Item item = (Item) access.get("items/7", Item.class);
		assertEquals(Long.valueOf(7), item.id);
		assertEquals("a", item.name);
		assertEquals("GET /items/7", method + " " + path);
		assertEquals(ConstantsJsonApi.contenTypeJSON, headers.getFirst("Content-Type"));
		assertEquals(ConstantsJsonApi.contenTypeJSON, headers.getFirst("Accept"));
	}

	@Test
	public void getThrowsOnAnyStatusButTwoHundred() throws Exception {
		answer(404, "");
		assertThrows(() -> access.get("items/9", Item.class));
		// Only 200 counts as success for get; even a 204 reply throws.
		answer(204, "");
		assertThrows(() -> access.get("items/9", Item.class));
	}

	@Test
	public void getCountParsesASingleValue() throws Exception {
		answer(200, "3");
		assertEquals(3, access.getCount("items/count", Integer.class));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void findAllReadsAListOfTheClass() throws Exception {
		answer(200, "[{\"id\":1},{\"id\":2},{\"id\":3}]");
		ArrayList<Item> items = (ArrayList<Item>) access.findAll("items", Item.class);
		assertEquals(3, items.size());
		assertEquals(Long.valueOf(3), items.get(2).id);
	}

	@Test
	public void getByPostsTheQueryAndReadsTheReplyAsEitherClass() throws Exception {
		Item query = new Item();
		query.name = "a";
		answer(200, "{\"id\":4,\"name\":\"a\"}");
		assertEquals(Long.valueOf(4), ((Item) access.getBy("items/getBy", query, Item.class)).id);
		// The null id and when of Item are left out of the posted query, so the body carries only
		// the name.
		assertEquals("POST {\"name\":\"a\"}", method + " " + body);
		// With a fourth class argument the reply is parsed as that class instead, here a generic
		// JsonObject tree.
		JsonObject read = (JsonObject) access.getBy("items/getBy", query, Item.class, JsonObject.class);
		assertEquals(4, read.get("id").getAsInt());
	}

	@Test
	@SuppressWarnings("unchecked")
	public void findByPostsTheQueryAndReadsAListOfEitherClass() throws Exception {
		answer(200, "[{\"id\":1,\"name\":\"a\"},{\"id\":2,\"name\":\"a\"}]");
		ArrayList<Item> items = (ArrayList<Item>) access.findBy("items/findBy", new Item(), Item.class);
		assertEquals(Long.valueOf(2), items.get(1).id);
		ArrayList<JsonObject> objects = (ArrayList<JsonObject>) access.findBy("items/findBy", new Item(), Item.class, JsonObject.class);
		assertEquals("a", objects.get(1).get("name").getAsString());
	}

	@Test
	public void createSendsDatesInTheAdapterFormAcceptsTwoHundredAndOneAndTwoHundredAndLogsTheBodyEvenOnError() throws Exception {
		Item item = new Item();
		item.name = "b";
		item.when = new SimpleDateFormat("yyyyMMddHHmmssZ").parse("20261216153045-0600");
		answer(201, "{\"id\":1,\"when\":\"20261216153045-0600\"}");
		Item created = (Item) access.create("items", item, Item.class);
		// The expected body repeats the parsed string, so the test needs the adapter to write this
		// instant back with the same -0600 offset.
		assertEquals("POST {\"name\":\"b\",\"when\":\"20261216153045-0600\"}", method + " " + body);
		assertEquals(item.when, created.when);
		answer(200, "{\"id\":2,\"name\":\"b\"}");
		assertEquals(Long.valueOf(2), ((Item) access.create("items", item, Item.class)).id);
		answer(500, "");
		String log = failureLog(() -> access.create("items", item, Item.class));
		// The request JSON is printed after "REST|" even though the call fails, and the error line
		// joins ERRORJSON, the method and the status with bars.
		assertTrue(log, log.startsWith("REST|{\"name\":\"b\","));
		assertTrue(log, log.contains(ConstantsJsonApi.ERRORJSON + "POST|500|"));
	}

	@Test
	public void editPutsTheObjectAndThrowsOnError() throws Exception {
		Item item = new Item();
		item.id = 5L;
		answer(200, "{\"id\":5,\"name\":\"c\"}");
		assertEquals("c", ((Item) access.edit("items/5", item, Item.class)).name);
		assertEquals("PUT /items/5 {\"id\":5}", method + " " + path + " " + body);
		answer(404, "");
		assertThrows(() -> access.edit("items/5", item, Item.class));
	}

	@Test
	public void deleteGivesOkOnNoContentTheRawTextOnTwoHundredAndThrowsOtherwise() throws Exception {
		answer(204, "");
		assertEquals("OK", access.delete("items/5", Item.class));
		assertEquals("DELETE", method);
		// delete sends neither the Content-Type nor the Accept header, unlike get.
		assertNull(headers.getFirst("Content-Type"));
		assertNull(headers.getFirst("Accept"));
		answer(200, "gone");
		// On 200 the raw reply text is returned unparsed, while 204 gives the fixed text "OK".
		assertEquals("gone", access.delete("items/5", Item.class));
		answer(404, "");
		assertThrows(() -> access.delete("items/5", Item.class));
	}

	@Test
	public void rawRequestsGiveTheTextAndLogFailures() throws Exception {
		answer(200, "plain");
		assertEquals("plain", access.getRequest("x", ConstantsJsonApi.get, true));
		answer(500, "");
		// The failure line of getRequest has no method part, only ERRORJSON followed by the
		// status.
		assertTrue(failureLog(() -> access.getRequest("x", ConstantsJsonApi.get, true)).startsWith(ConstantsJsonApi.ERRORJSON + "500|"));
	}

	@Test
	public void cleanJsonRemovesLineBreaksButKeepsALoneCarriageReturn() {
		// The CRLF pair and the lone LF are removed, but the carriage return inside the string
		// value stays.
		assertEquals("{\"a\":1,\"b\":\"x\ry\"}", access.cleanJson("{\r\n\"a\":1,\n\"b\":\"x\ry\"}"));
	}

	@Test
	public void datesAreWrittenWithTheLiteralOffsetAndReadFromTextOrMillis() throws Exception {
		Gson gson = Parsers.transformDate();
		Date date = new SimpleDateFormat("yyyyMMddHHmmssZ").parse("20261216153045-0600");
		assertEquals("\"20261216153045-0600\"", gson.toJson(date));
		assertEquals(date, gson.fromJson("\"20261216153045-0600\"", Date.class));
		// The same instant written with a -0500 offset reads as equal, so the offset in the text
		// is applied when parsing.
		assertEquals(date, gson.fromJson("\"20261216163045-0500\"", Date.class));
		// A JSON object whose time field holds the milliseconds as a string is also read as a
		// date.
		assertEquals(date, gson.fromJson("{\"time\":\"" + date.getTime() + "\"}", Date.class));
		// Text that doesn't parse as a date gives null, while the two-character "ab" throws
		// instead.
		assertNull(gson.fromJson("\"bad-0600\"", Date.class));
		assertThrows(() -> gson.fromJson("\"ab\"", Date.class));
	}
}
