package com.belronix.barlinka;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.model;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.belronix.barlinka.entity.PrinterConfiguration;
import com.belronix.barlinka.service.PrintListener;

import java.io.File;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import javax.annotation.Resource;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.MockMvc;

/** Jobs 2 to 7: the configuration page, its save and test buttons, and the JSON API. */
@SpringBootTest
@AutoConfigureMockMvc
@ExtendWith(OutputCaptureExtension.class)
class ConfigurationPageTests {

	/**
	 * Page sizes as PrintedFiles.awaitNew reports them, in rounded points: A5 is 419.5 by 595.3,
	 * A6 297.6 by 419.5.
	 */
	private static final String A5 = "420x595";
	private static final String A6 = "298x420";

	@Resource
	private MockMvc mvc;

	@Resource
	private PrintListener printListener;

	/**
	 * Leaves the listener idle and the settings file gone, so the next test sees neither; the wait
	 * fails after 30 seconds.
	 */
	@AfterEach
	void stopListenerAndForgetSettings() throws Exception {
		printListener.requestToStop();
		PrintedFiles.await(printListener::isPending);
		new File(PrinterConfiguration.FILE_NAME).delete();
	}

	@Test
	void pageShowsTheInstalledPrintersAndTheVersion() throws Exception {
		// The build timestamp must look like 240315.1230, and the '>>' of a redirection is
		// HTML-escaped in the page.
		mvc.perform(get("/configuration"))
				.andExpect(status().isOk())
				.andExpect(model().attribute("buildTimestamp", org.hamcrest.Matchers.matchesPattern("\\d{6}\\.\\d{4}")))
				.andExpect(content().string(org.hamcrest.Matchers.containsString("<option value=\"serial_pdf\">serial_pdf</option>")))
				.andExpect(content().string(org.hamcrest.Matchers.containsString("value=\"connote_pdf&gt;&gt;serial_pdf\"")));
	}

	@Test
	void saveStoresTheSettingsForTheNextStart() throws Exception {
		mvc.perform(post("/configuration")
				.param("topicUrn", "http://localhost:1/sse/consignments/subcribe/new")
				.param("connoteLabelPrinterName", "connote_pdf").param("serialLabelPrinterName", "serial_pdf")
				.param("connoteLabelPaperSize", "A6").param("serialLabelPaperSize", "A5")
				.param("connoteLabelPaperZoom", "1.25").param("serialLabelPaperZoom", "1.0")
				.param("clientId", "desk7").param("apiKey", "k7").param("enableSerialLabelPrinter2", "on")
				.param("printerRedirection1", "serial_pdf>>serial_pdf"))
				.andExpect(status().isOk())
				.andExpect(content().string(org.hamcrest.Matchers.containsString("value=\"desk7\"")));

		// A fresh configuration loaded from the file stands for the next start;
		// enableConnoteLabelPrinter2 was not posted, so it reads back false.
		PrinterConfiguration restarted = new PrinterConfiguration();
		restarted.load();
		assertThat(restarted.getTopicUrn()).isEqualTo("http://localhost:1/sse/consignments/subcribe/new");
		assertThat(restarted.getConnoteLabelPaperZoom()).isEqualTo(1.25);
		assertThat(restarted.getApiKey()).isEqualTo("k7");
		assertThat(restarted.getEnableSerialLabelPrinter2()).isTrue();
		assertThat(restarted.getEnableConnoteLabelPrinter2()).isFalse();
		assertThat(restarted.getPrinterRedirectionList()).containsEntry("serial_pdf", "serial_pdf");
		// Saving alone leaves the listener with nothing pending.
		assertThat(printListener.isPending()).isFalse();
	}

	/**
	 * The second-printer buttons land on the swapped queue, since printer 2 is posted as the other
	 * printer; the paper follows the label type.
	 */
	@ParameterizedTest
	@CsvSource({ "testPrintConnote, connote_pdf, msg_check_printer_connote, " + A6,
			"testPrintSerial, serial_pdf, msg_check_printer_serial, " + A5,
			"testPrintConnote2, serial_pdf, msg_check_printer_connote2, " + A6,
			"testPrintSerial2, connote_pdf, msg_check_printer_serial2, " + A5 })
	void testButtonPrintsTheBundledLabelOnItsPrinterAndPaper(String button, String queue, String message, String paper) throws Exception {
		// Files already in the queue folder from earlier tests or runs are left out through this
		// snapshot.
		Set<Path> before = PrintedFiles.on(queue);
		mvc.perform(post("/test-printer").param(button, "").param("testConnoteNo", "")
				.param("connoteLabelPrinterName", "connote_pdf").param("serialLabelPrinterName", "serial_pdf")
				.param("connoteLabelPrinterName2", "serial_pdf").param("serialLabelPrinterName2", "connote_pdf")
				.param("connoteLabelPaperSize", "A6").param("serialLabelPaperSize", "A5")
				.param("connoteLabelPaperZoom", "1.0").param("serialLabelPaperZoom", "1.0"))
				.andExpect(status().isOk())
				.andExpect(model().attributeExists(message));
		// Exactly one new PDF, on the paper of its label: A6 for connote, A5 for serial, whichever
		// printer prints it.
		assertThat(PrintedFiles.awaitNew(queue, before, 1)).isEqualTo(List.of(paper));
	}

	@Test
	void apiAnswersTheSettingsAsJson() throws Exception {
		mvc.perform(get("/api/configuration"))
				.andExpect(status().isOk())
				.andExpect(jsonPath("$.printerList").value(org.hamcrest.Matchers.hasItems("connote_pdf", "serial_pdf")))
				.andExpect(jsonPath("$.paperSizeList").value(org.hamcrest.Matchers.hasItem("A6")))
				.andExpect(jsonPath("$.connoteLabelPaperZoom").isNumber());
	}

	@Test
	void apiPostOfAConfigurationAnswersOk() throws Exception {
		// Only the answer is checked, not whether desk9 was stored.
		mvc.perform(post("/api/configuration").contentType(MediaType.APPLICATION_JSON).content("{\"clientId\":\"desk9\"}"))
				.andExpect(status().isOk())
				.andExpect(jsonPath("$.resultCode").value(0));
	}

	@Test
	void apiLogPrintsEachEntry(CapturedOutput output) throws Exception {
		mvc.perform(post("/api/log").contentType(MediaType.APPLICATION_JSON).content("{\"event\":\"paper out\"}"))
				.andExpect(status().isOk());
		// Entries are printed to standard output as key:value, which OutputCaptureExtension
		// captures.
		assertThat(output.getOut()).contains("event:paper out");
	}
}
