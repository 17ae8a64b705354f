package com.belronix.barlinka.service;

import com.belronix.barlinka.PrintClientApplication;
import com.belronix.barlinka.entity.PrinterConfiguration;
import com.belronix.barlinka.utils.CommonUtils;
import com.belronix.barlinka.utils.SimpleResponseErrorHandler;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;
import java.util.concurrent.LinkedBlockingQueue;

import javax.annotation.Resource;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509ExtendedTrustManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Lazy;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.client.SimpleClientHttpRequestFactory;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestTemplate;

/**
 * Listens on the label server's push stream (server-sent events) on a thread of its own: a pushed
 * consignment number is printed, a pushed command (starting with a backslash) is run by the
 * RemoteCommandExecutor on another thread.
 */
@Component
public class PrintListener {

	private static final long RECONNECT_PAUSE = 5000L;

	@Resource
	private PrinterConfiguration printerConfiguration;

	@Resource
	private PDFPrinter pdfPrinter;

	@Resource
	@Lazy
	private RemoteCommandExecutor remoteCommandExecutor;

	private final LinkedBlockingQueue<String> commands = new LinkedBlockingQueue<>();

	private final RestTemplate client = new RestTemplate(new SimpleClientHttpRequestFactory() {
		@Override
		protected void prepareConnection(HttpURLConnection connection, String httpMethod) throws IOException {
			super.prepareConnection(connection, httpMethod);
			if (printerConfiguration.getDisableCertValidation() && connection instanceof HttpsURLConnection) {
				((HttpsURLConnection) connection).setSSLSocketFactory(trustAll().getSocketFactory());
				((HttpsURLConnection) connection).setHostnameVerifier((host, session) -> true);
			}
		}
	});

	private Logger logger = LoggerFactory.getLogger(PrintClientApplication.class);

	//the running listener, null while none runs
	private volatile Listener listener;

	private volatile boolean requestingStop;

	public PrintListener() {
		client.setErrorHandler(new SimpleResponseErrorHandler());
	}

	/** starts listening; a listener already running is replaced at once */
	public synchronized void start(PrinterConfiguration configuration) {
		printerConfiguration = configuration;
		logger = LoggerFactory.getLogger(PrintClientApplication.class.getName() + "." + PrintClientApplication.getClientId());
		if (listener != null) {
			listener.finish();
		}
		listener = new Listener();
		requestingStop = false;
		listener.start();
	}

	public synchronized void requestToStop() {
		if (listener != null) {
			requestingStop = true;
			listener.finish();
		}
	}

	public boolean isRequestingStop() {
		return requestingStop;
	}

	public boolean isPending() {
		return listener == null;
	}

	/** downloads and prints the connote and serial labels of a consignment; a printer "!" or "" is skipped */
	public void triggerPrint(String connoteNo, String connotePrinter, String serialPrinter) throws Exception {
		if (!"!".equals(connotePrinter) && !"".equals(connotePrinter)) {
			print(printerConfiguration.getPdfConnoteStreamBase() + connoteNo, connotePrinter,
					printerConfiguration.getConnoteLabelPaperSize(), printerConfiguration.getConnoteLabelPaperZoom());
		}
		if (!"!".equals(serialPrinter) && !"".equals(serialPrinter)) {
			print(printerConfiguration.getPdfSerialStreamBase() + connoteNo, serialPrinter,
					printerConfiguration.getSerialLabelPaperSize(), printerConfiguration.getSerialLabelPaperZoom());
		}
	}

	private void print(String url, String printerName, String paperSize, double zoom) throws Exception {
		String file = client.execute(URI.create(url), HttpMethod.GET,
				request -> request.getHeaders().set(HttpHeaders.AUTHORIZATION, authorization()),
				response -> {
					if (response.getStatusCode() != HttpStatus.OK) {
						logger.error("label {} not printed, the server answered {}", url, response.getRawStatusCode());
						return null;
					}
					return CommonUtils.copyStreamToTmpFileAndCloseStream(response.getBody());
				});
		if (file != null) {
			pdfPrinter.printDocument(file, printerName, paperSize, zoom);
			logger.info("printed {} on {}", url, printerName);
		}
	}

	private String authorization() {
		return "ApiKey " + printerConfiguration.getApiKey();
	}

	/** one subscription to the push stream, reconnecting until it is finished */
	private class Listener extends Thread {

		private volatile boolean finished;

		private volatile InputStream stream;

		Listener() {
			super("print-listener");
		}

		/** ends the listener, also while it waits on an idle stream */
		void finish() {
			finished = true;
			InputStream open = stream;
			if (open != null) {
				try {
					open.close();
				} catch (IOException ex) {
					// it is closed all the same
				}
			}
			interrupt();
		}

		@Override
		public void run() {
			try {
				while (!finished) {
					try {
						subscribe();
					} catch (IOException | RuntimeException ex) {
						if (!finished) {
							logger.warn("push stream {} dropped: {}", printerConfiguration.getTopicUrn(), ex.toString());
						}
					}
					if (!finished) {
						Thread.sleep(RECONNECT_PAUSE);
					}
				}
			} catch (InterruptedException ex) {
				// finished
			} finally {
				synchronized (PrintListener.this) {
					if (listener == this) {
						listener = null;
						requestingStop = false;
					}
				}
				logger.info("listener stopped");
			}
		}

		private void subscribe() throws IOException, InterruptedException {
			HttpClient.Builder builder = HttpClient.newBuilder();
			if (printerConfiguration.getDisableCertValidation()) {
				builder.sslContext(trustAll());
			}
			HttpRequest request = HttpRequest.newBuilder(URI.create(printerConfiguration.getTopicUrn()))
					.header("Accept", "text/event-stream")
					.header(HttpHeaders.AUTHORIZATION, authorization())
					.header("clientId", printerConfiguration.getClientId())
					.build();
			HttpResponse<InputStream> response = builder.build().send(request, HttpResponse.BodyHandlers.ofInputStream());
			stream = response.body();
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
				//finish() closes the stream it sees; one set after that is seen finished here
				if (finished) {
					return;
				}
				if (response.statusCode() != HttpURLConnection.HTTP_OK) {
					throw new IOException("the server answered " + response.statusCode());
				}
				logger.info("listening on {}", printerConfiguration.getTopicUrn());
				//an event is its data lines, ended by a blank line
				StringBuilder data = null;
				String line;
				while (!finished && (line = reader.readLine()) != null) {
					if (line.isEmpty()) {
						if (data != null) {
							dispatch(data.toString());
						}
						data = null;
					} else if (line.startsWith("data:")) {
						String value = line.substring(line.startsWith("data: ") ? 6 : 5);
						data = data == null ? new StringBuilder(value) : data.append('\n').append(value);
					}
				}
			}
		}
	}

	private void dispatch(String data) {
		if (data.startsWith("\\")) {
			logger.info("remote command {}", data);
			commands.add(data);
			remoteCommandExecutor.setCommands(commands);
			new Thread(remoteCommandExecutor, "remote-command").start();
			return;
		}
		try {
			PrinterConfiguration c = printerConfiguration;
			triggerPrint(data, c.getConnoteLabelPrinterName(), c.getSerialLabelPrinterName());
			triggerPrint(data, c.getEnableConnoteLabelPrinter2() ? c.getConnoteLabelPrinterName2() : "!",
					c.getEnableSerialLabelPrinter2() ? c.getSerialLabelPrinterName2() : "!");
		} catch (Exception ex) {
			logger.error("consignment {} not printed: {}", data, ex.toString());
		}
	}

	/** an SSL context that accepts any certificate for any host */
	private static SSLContext trustAll() {
		X509ExtendedTrustManager any = new X509ExtendedTrustManager() {
			public void checkClientTrusted(X509Certificate[] chain, String authType) {}
			public void checkServerTrusted(X509Certificate[] chain, String authType) {}
			public void checkClientTrusted(X509Certificate[] chain, String authType, Socket socket) {}
			public void checkServerTrusted(X509Certificate[] chain, String authType, Socket socket) {}
			public void checkClientTrusted(X509Certificate[] chain, String authType, SSLEngine engine) {}
			public void checkServerTrusted(X509Certificate[] chain, String authType, SSLEngine engine) {}
			public X509Certificate[] getAcceptedIssuers() {
				return new X509Certificate[0];
			}
		};
		try {
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(null, new TrustManager[] { any }, null);
			return context;
		} catch (GeneralSecurityException ex) {
			throw new IllegalStateException(ex);
		}
	}
}
