package com.belronix.barlinka.entity;

import com.belronix.barlinka.service.PDFPrinter;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;

import javax.print.PrintService;
import javax.print.PrintServiceLookup;

import org.springframework.stereotype.Component;

/**
 * The print client's settings, kept in the live Properties that load() reads from and store()
 * writes to FILE_NAME; every getter reads that object, so a change to it takes effect at once.
 */
@Component
public class PrinterConfiguration {

	public static final String FILE_NAME = "print-client.properties";

	private static final String REDIRECTION = "printer_redirection.";

	private static final Double[] ZOOM_FACTORS = { 0.5, 0.75, 0.9, 1.0, 1.1, 1.25, 1.5, 2.0 };

	private final Properties printProperties = new Properties();

	public PrinterConfiguration() {
		for (String key : new String[] { "server_push_url", "pdf_printer_driver", "pdf_connote_stream_base",
				"pdf_serial_stream_base", "connote_label_printer_name", "serial_label_printer_name",
				"connote_label_printer_name2", "serial_label_printer_name2", "client_id", "api_key", "message_queue",
				"queue_user_name", "queue_password" }) {
			printProperties.setProperty(key, "");
		}
		for (String key : new String[] { "enable_connote_label_printer2", "enable_serial_label_printer2",
				"use_queue_only", "disable_cert_validation" }) {
			printProperties.setProperty(key, "false");
		}
		printProperties.setProperty("connote_label_paper_size", "A4");
		printProperties.setProperty("serial_label_paper_size", "A6");
		printProperties.setProperty("connote_label_paper_zoom", "1.0");
		printProperties.setProperty("serial_label_paper_zoom", "1.0");
	}

	/** reads FILE_NAME over the defaults; a missing file leaves them */
	public void load() throws IOException {
		try (FileInputStream fis = new FileInputStream(FILE_NAME)) {
			printProperties.load(fis);
		} catch (FileNotFoundException e) {
			// no settings saved yet
		}
	}

	public void store() throws IOException {
		store(printProperties);
	}

	public void store(Properties properties) throws IOException {
		try (FileOutputStream fos = new FileOutputStream(FILE_NAME)) {
			properties.store(fos, "print client configuration");
		}
	}

	public Properties getPrintProperties() {
		return printProperties;
	}

	/** names of the printers installed on this machine */
	public String[] getPrinterList() {
		PrintService[] services = PrintServiceLookup.lookupPrintServices(null, null);
		String[] names = new String[services.length];
		for (int i = 0; i < services.length; i++) {
			names[i] = services[i].getName();
		}
		return names;
	}

	public String[] getPaperSizeList() {
		return PDFPrinter.PAPER_SIZES.keySet().toArray(new String[0]);
	}

	public Double[] getZoomFactorList() {
		return ZOOM_FACTORS;
	}

	/** printing on source goes to target */
	public void setRedirection(String source, String target) {
		printProperties.setProperty(REDIRECTION + source, target);
	}

	/** every installed printer, in the order of getPrinterList(), with the printer it prints on */
	public Map<String, String> getPrinterRedirectionList() {
		Map<String, String> redirections = new LinkedHashMap<>();
		for (String printer : getPrinterList()) {
			redirections.put(printer, printProperties.getProperty(REDIRECTION + printer, printer));
		}
		return redirections;
	}

	private void set(String key, Object value) {
		printProperties.setProperty(key, Objects.toString(value, ""));
	}

	public String getTopicUrn() {
		return printProperties.getProperty("server_push_url");
	}

	public void setTopicUrn(String topicUrn) {
		set("server_push_url", topicUrn);
	}

	public String getPdfPrinterDriver() {
		return printProperties.getProperty("pdf_printer_driver");
	}

	public void setPdfPrinterDriver(String pdfPrinterDriver) {
		set("pdf_printer_driver", pdfPrinterDriver);
	}

	public String getPdfConnoteStreamBase() {
		return printProperties.getProperty("pdf_connote_stream_base");
	}

	public void setPdfConnoteStreamBase(String pdfConnoteStreamBase) {
		set("pdf_connote_stream_base", pdfConnoteStreamBase);
	}

	public String getPdfSerialStreamBase() {
		return printProperties.getProperty("pdf_serial_stream_base");
	}

	public void setPdfSerialStreamBase(String pdfSerialStreamBase) {
		set("pdf_serial_stream_base", pdfSerialStreamBase);
	}

	public String getConnoteLabelPrinterName() {
		return printProperties.getProperty("connote_label_printer_name");
	}

	public void setConnoteLabelPrinterName(String connoteLabelPrinterName) {
		set("connote_label_printer_name", connoteLabelPrinterName);
	}

	public String getSerialLabelPrinterName() {
		return printProperties.getProperty("serial_label_printer_name");
	}

	public void setSerialLabelPrinterName(String serialLabelPrinterName) {
		set("serial_label_printer_name", serialLabelPrinterName);
	}

	public String getConnoteLabelPrinterName2() {
		return printProperties.getProperty("connote_label_printer_name2");
	}

	public void setConnoteLabelPrinterName2(String connoteLabelPrinterName2) {
		set("connote_label_printer_name2", connoteLabelPrinterName2);
	}

	public String getSerialLabelPrinterName2() {
		return printProperties.getProperty("serial_label_printer_name2");
	}

	public void setSerialLabelPrinterName2(String serialLabelPrinterName2) {
		set("serial_label_printer_name2", serialLabelPrinterName2);
	}

	public boolean getEnableConnoteLabelPrinter2() {
		return Boolean.parseBoolean(printProperties.getProperty("enable_connote_label_printer2"));
	}

	public void setEnableConnoteLabelPrinter2(boolean enableConnoteLabelPrinter2) {
		set("enable_connote_label_printer2", enableConnoteLabelPrinter2);
	}

	public boolean getEnableSerialLabelPrinter2() {
		return Boolean.parseBoolean(printProperties.getProperty("enable_serial_label_printer2"));
	}

	public void setEnableSerialLabelPrinter2(boolean enableSerialLabelPrinter2) {
		set("enable_serial_label_printer2", enableSerialLabelPrinter2);
	}

	public String getConnoteLabelPaperSize() {
		return printProperties.getProperty("connote_label_paper_size");
	}

	public void setConnoteLabelPaperSize(String connoteLabelPaperSize) {
		set("connote_label_paper_size", connoteLabelPaperSize);
	}

	public String getSerialLabelPaperSize() {
		return printProperties.getProperty("serial_label_paper_size");
	}

	public void setSerialLabelPaperSize(String serialLabelPaperSize) {
		set("serial_label_paper_size", serialLabelPaperSize);
	}

	public double getConnoteLabelPaperZoom() {
		return Double.parseDouble(printProperties.getProperty("connote_label_paper_zoom"));
	}

	public void setConnoteLabelPaperZoom(double connoteLabelPaperZoom) {
		set("connote_label_paper_zoom", connoteLabelPaperZoom);
	}

	public double getSerialLabelPaperZoom() {
		return Double.parseDouble(printProperties.getProperty("serial_label_paper_zoom"));
	}

	public void setSerialLabelPaperZoom(double serialLabelPaperZoom) {
		set("serial_label_paper_zoom", serialLabelPaperZoom);
	}

	public String getClientId() {
		return printProperties.getProperty("client_id");
	}

	public void setClientId(String clientId) {
		set("client_id", clientId);
	}

	public String getApiKey() {
		return printProperties.getProperty("api_key");
	}

	public void setApiKey(String apiKey) {
		set("api_key", apiKey);
	}

	public String getMessageQueue() {
		return printProperties.getProperty("message_queue");
	}

	public void setMessageQueue(String messageQueue) {
		set("message_queue", messageQueue);
	}

	public String getQueueUserName() {
		return printProperties.getProperty("queue_user_name");
	}

	public void setQueueUserName(String queueUserName) {
		set("queue_user_name", queueUserName);
	}

	public String getQueuePassword() {
		return printProperties.getProperty("queue_password");
	}

	public void setQueuePassword(String queuePassword) {
		set("queue_password", queuePassword);
	}

	public boolean getUseQueueOnly() {
		return Boolean.parseBoolean(printProperties.getProperty("use_queue_only"));
	}

	public void setUseQueueOnly(boolean useQueueOnly) {
		set("use_queue_only", useQueueOnly);
	}

	public boolean getDisableCertValidation() {
		return Boolean.parseBoolean(printProperties.getProperty("disable_cert_validation"));
	}

	public void setDisableCertValidation(boolean disableCertValidation) {
		set("disable_cert_validation", disableCertValidation);
	}
}
