package com.belronix.barlinka;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;

import com.belronix.barlinka.entity.PrinterConfiguration;
import com.belronix.barlinka.service.PDFPrinter;
import com.belronix.barlinka.service.PrintListener;
import com.belronix.barlinka.utils.CommonUtils;
import com.belronix.barlinka.utils.RestfulAppender;
import com.sun.net.httpserver.HttpServer;

import java.awt.print.PrinterException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.annotation.Resource;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;
import org.springframework.boot.CommandLineRunner;
import org.springframework.boot.test.context.SpringBootTest;

/**
 * Jobs 1 and 8 to 10 against a label server made here: start, printing pushed consignments,
 * remote commands and shipped log lines; and the printer's error paths.
 */
@SpringBootTest
class PrintListenerTests {

	private static final String A5 = "420x595";
	private static final String A6 = "298x420";

	/**
	 * Shared by all tests: the open push streams, newest last, and every request no other context
	 * claims, as 'path body'.
	 */
	private static HttpServer server;
	private static String base;
	private static final List<OutputStream> subscribers = new CopyOnWriteArrayList<>();
	private static final BlockingQueue<String> posted = new LinkedBlockingQueue<>();

	@Resource
	private PrinterConfiguration printerConfiguration;

	@Resource
	private PrintListener printListener;

	@Resource
	private PDFPrinter pdfPrinter;

	@Resource
	private CommandLineRunner start;

	@BeforeAll
	static void serveLabels() throws IOException {
		server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/sse/consignments/subcribe/new", exchange -> {
			// Only the key from saveSettings is accepted; any other gets 401 and no subscription.
			if (!"ApiKey key1".equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
				exchange.sendResponseHeaders(401, -1);
				exchange.close();
				return;
			}
			// Length 0 makes the answer open-ended; the flush sends the headers, and the body
			// stays open so push can write to it later.
			exchange.sendResponseHeaders(200, 0);
			exchange.getResponseBody().flush();
			subscribers.add(exchange.getResponseBody());
		});
		server.createContext("/labels/", exchange -> {
			// '/labels/connote/4711' splits into '', 'labels', 'connote', '4711': index 2 is the
			// type, index 3 the number.
			String[] path = exchange.getRequestURI().getPath().split("/");
			if ("missing".equals(path[3])) {
				exchange.sendResponseHeaders(404, -1);
				exchange.close();
				return;
			}
			String label = "connote".equals(path[2]) ? "static/test_connote_label.pdf" : "static/test_tracking_serial_label.pdf";
			try (InputStream pdf = PrintListenerTests.class.getClassLoader().getResourceAsStream(label);
					OutputStream out = exchange.getResponseBody()) {
				exchange.sendResponseHeaders(200, 0);
				pdf.transferTo(out);
			}
		});
		// HttpServer picks the longest matching context, so this catches /logger and
		// /notification/support/file.
		server.createContext("/", exchange -> {
			posted.add(exchange.getRequestURI().getPath() + " " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		server.start();
		base = "http://localhost:" + server.getAddress().getPort();
	}

	@AfterAll
	static void stopServer() {
		server.stop(0);
	}

	/** the settings file a user saved: both printers, connote label also on printer 2 */
	@BeforeEach
	void saveSettings() throws Exception {
		// Connote labels also go to serial_pdf as printer 2, so serial_pdf gets both label types.
		printerConfiguration.setTopicUrn(base + "/sse/consignments/subcribe/new");
		printerConfiguration.setPdfConnoteStreamBase(base + "/labels/connote/");
		printerConfiguration.setPdfSerialStreamBase(base + "/labels/serial/");
		printerConfiguration.setApiKey("key1");
		printerConfiguration.setConnoteLabelPrinterName("connote_pdf");
		printerConfiguration.setSerialLabelPrinterName("serial_pdf");
		printerConfiguration.setConnoteLabelPrinterName2("serial_pdf");
		printerConfiguration.setEnableConnoteLabelPrinter2(true);
		printerConfiguration.setConnoteLabelPaperSize("A6");
		printerConfiguration.setSerialLabelPaperSize("A5");
		printerConfiguration.store();
		subscribers.clear();
		posted.clear();
	}

	@AfterEach
	void stopListener() throws Exception {
		printListener.requestToStop();
		PrintedFiles.await(printListener::isPending);
		assertThat(printListener.isRequestingStop()).isFalse();
		new File(PrinterConfiguration.FILE_NAME).delete();
	}

	private static void push(String event) throws IOException {
		// Writes one server-sent event to the newest subscriber, which after a restart is the new
		// one.
		OutputStream out = subscribers.get(subscribers.size() - 1);
		out.write(("data: " + event + "\n\n").getBytes(StandardCharsets.UTF_8));
		out.flush();
	}

	@Test
	void startListensAndPrintsEachPushedConsignment() throws Exception {
		Set<Path> connoteBefore = PrintedFiles.on("connote_pdf");
		Set<Path> serialBefore = PrintedFiles.on("serial_pdf");
		start.run();
		PrintedFiles.await(() -> subscribers.size() == 1);

		push("4711");
		push("4712");

		// Two consignments: connote_pdf gets two connote labels, serial_pdf two serial labels and
		// two connote copies, in any order.
		assertThat(PrintedFiles.awaitNew("connote_pdf", connoteBefore, 2)).containsExactly(A6, A6);
		assertThat(PrintedFiles.awaitNew("serial_pdf", serialBefore, 4)).containsExactlyInAnyOrder(A6, A6, A5, A5);
	}

	@Test
	void labelTheServerDoesNotHaveIsNotPrinted() throws Exception {
		Set<Path> before = PrintedFiles.on("connote_pdf");
		// The 404 label prints nothing and the next one still prints, so one new file appears.
		printListener.triggerPrint("missing", "connote_pdf", "!");
		printListener.triggerPrint("4713", "connote_pdf", "!");
		assertThat(PrintedFiles.awaitNew("connote_pdf", before, 1)).hasSize(1);
	}

	@Test
	void remoteReplaceStoresTheSettingAndRestartsTheListener() throws Exception {
		printListener.start(printerConfiguration);
		PrintedFiles.await(() -> subscribers.size() == 1);

		push("\\c{\"serial_label_printer_name\":\"connote_pdf\"}");

		// A second subscription shows the listener restarted.
		PrintedFiles.await(() -> subscribers.size() == 2);
		String stored = Files.readString(Path.of(PrinterConfiguration.FILE_NAME));
		// The old value stays under its name plus a dot and digits.
		assertThat(stored).contains("serial_label_printer_name=connote_pdf")
				.containsPattern("serial_label_printer_name\\.\\d+=serial_pdf");
		assertThat(printerConfiguration.getSerialLabelPrinterName()).isEqualTo("connote_pdf");
	}

	@Test
	void uploadCommandsSendTheSettingsFileAndTheLog() throws Exception {
		// Set before the first upload, since the executor keeps the URI it builds on first use.
		PrintClientApplication.setRestUrl(base);
		printListener.start(printerConfiguration);
		PrintedFiles.await(() -> subscribers.size() == 1);

		push("\\u");
		String upload = posted.poll(30, TimeUnit.SECONDS);
		assertThat(upload).startsWith("/notification/support/file ");
		String content = upload.replaceAll(".*\"content\":\"([^\"]*)\".*", "$1");
		// ISO-8859-1 maps every byte to one character, so this compares the file byte for byte.
		assertThat(new String(Base64.getDecoder().decode(content), StandardCharsets.ISO_8859_1))
				.isEqualTo(Files.readString(Path.of(PrinterConfiguration.FILE_NAME), StandardCharsets.ISO_8859_1));

		// Only the first post is read, and ./print-client-up.log goes first when it exists, so
		// this expects only ./print-client.log to exist.
		push("\\l");
		assertThat(posted.poll(30, TimeUnit.SECONDS)).contains("\"file\":\"./print-client.log\"");
	}

	@Test
	void logLinesArePostedToTheServer() throws Exception {
		new File(PrinterConfiguration.FILE_NAME).delete();
		RestfulAppender appender = new RestfulAppender();
		appender.setRestUrl(base + "/logger");
		appender.setContext((LoggerContext) LoggerFactory.getILoggerFactory());
		appender.start();
		Logger logger = (Logger) LoggerFactory.getLogger(PrintClientApplication.class.getName() + ".desk3");
		logger.addAppender(appender);
		try {
			logger.error("paper jam", new IllegalStateException("tray 2"));
		} finally {
			logger.detachAppender(appender);
		}
		// 40000 is logback's ERROR level.
		assertThat(posted.poll(10, TimeUnit.SECONDS)).startsWith("/logger ")
				.contains("\"logId\":\"com.belronix.barlinka.PrintClientApplication.desk3\"")
				.contains("\"level\":40000")
				.contains("paper jam\\njava.lang.IllegalStateException:tray 2\\ncom.belronix.barlinka.PrintListenerTests:");
	}

	@Test
	void printerErrorsAndRedirections() throws Exception {
		String label = CommonUtils.copyStreamToTmpFileAndCloseStream(
				getClass().getClassLoader().getResourceAsStream("static/test_connote_label.pdf"));
		assertThatThrownBy(() -> pdfPrinter.printDocument(label, "no_such_printer", "A4", 1.0))
				.isInstanceOf(PrinterException.class).hasMessageContaining("no_such_printer");

		Set<Path> before = PrintedFiles.on("serial_pdf");
		printerConfiguration.setRedirection("connote_pdf", "serial_pdf");
		try {
			pdfPrinter.printDocument(label, "connote_pdf", "A4", 1.0);
		} finally {
			printerConfiguration.setRedirection("connote_pdf", "connote_pdf");
		}
		// A4 is 595.3 by 841.9 points: the page follows the paper argument, on the redirected
		// queue.
		assertThat(PrintedFiles.awaitNew("serial_pdf", before, 1)).containsExactly("595x842");
	}
}
