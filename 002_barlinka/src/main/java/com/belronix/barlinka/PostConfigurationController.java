package com.belronix.barlinka;

import com.belronix.barlinka.entity.PrinterConfiguration;
import com.belronix.barlinka.service.PDFPrinter;
import com.belronix.barlinka.service.PrintListener;
import com.belronix.barlinka.utils.CommonUtils;

import java.io.InputStream;
import java.util.Map;

import javax.annotation.Resource;

import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
public class PostConfigurationController {

	@Resource
	private PrinterConfiguration printerConfiguration;
	@Resource
	private PrintListener printListener;
	@Resource
	private PDFPrinter pdfPrinter;
	
	@PostMapping(value = { "/configuration" })
	public String doConfigure(@RequestParam Map<String, String> params, Model model) throws Exception {
		if (!"".equals(params.get("topicUrn"))) {
			printerConfiguration.setTopicUrn(params.get("topicUrn"));
		}
		if (!"".equals(params.get("pdfPrinterDriver"))) {
			printerConfiguration.setPdfPrinterDriver(params.get("pdfPrinterDriver"));
		}
		if (!"".equals(params.get("pdfConnoteStreamBase"))) {
			printerConfiguration.setPdfConnoteStreamBase(params.get("pdfConnoteStreamBase"));
		}
		if (!"".equals(params.get("pdfSerialStreamBase"))) {
			printerConfiguration.setPdfSerialStreamBase(params.get("pdfSerialStreamBase"));
		}
		if (!"".equals(params.get("pdfConnoteStreamBase"))) {
			printerConfiguration.setPdfConnoteStreamBase(params.get("pdfConnoteStreamBase"));
		}
		if (!"".equals(params.get("serialLabelPrinterName"))) {
			printerConfiguration.setSerialLabelPrinterName(params.get("serialLabelPrinterName"));
		}
		if (!"".equals(params.get("connoteLabelPrinterName"))) {
			printerConfiguration.setConnoteLabelPrinterName(params.get("connoteLabelPrinterName"));
		}
		if (!"".equals(params.get("serialLabelPrinterName2"))) {
			printerConfiguration.setSerialLabelPrinterName2(params.get("serialLabelPrinterName2"));
		}
		if (!"".equals(params.get("connoteLabelPrinterName2"))) {
			printerConfiguration.setConnoteLabelPrinterName2(params.get("connoteLabelPrinterName2"));
		}
		if (!"".equals(params.get("enableSerialLabelPrinter2")) && null != params.get("enableSerialLabelPrinter2")) {
			printerConfiguration.setEnableSerialLabelPrinter2(true);
		}else {
			printerConfiguration.setEnableSerialLabelPrinter2(false);
		}
		if (!"".equals(params.get("enableConnoteLabelPrinter2")) && null != params.get("enableConnoteLabelPrinter2")) {
			printerConfiguration.setEnableConnoteLabelPrinter2(true);
		}else {
			printerConfiguration.setEnableConnoteLabelPrinter2(false);
		}
		
		if (!"".equals(params.get("serialLabelPaperSize"))) {
			printerConfiguration.setSerialLabelPaperSize(params.get("serialLabelPaperSize"));
		}
		if (!"".equals(params.get("connoteLabelPaperSize"))) {
			printerConfiguration.setConnoteLabelPaperSize(params.get("connoteLabelPaperSize"));
		}
		if (!"".equals(params.get("clientId"))) {
			printerConfiguration.setClientId(params.get("clientId"));
		}
		if (!"".equals(params.get("apiKey"))) {
			printerConfiguration.setApiKey(params.get("apiKey"));
		}
		if (!"".equals(params.get("messageQueue"))) {
			printerConfiguration.setMessageQueue(params.get("messageQueue"));
		}
		if (!"".equals(params.get("queueUserName"))) {
			printerConfiguration.setQueueUserName(params.get("queueUserName"));
		}
		if (!"".equals(params.get("queuePassword"))) {
			printerConfiguration.setQueuePassword(params.get("queuePassword"));
		}
		if (!"".equals(params.get("useQueueOnly")) && params.get("useQueueOnly") != null) {
			printerConfiguration.setUseQueueOnly(true);
		}else {
			printerConfiguration.setUseQueueOnly(false);
		}
		if (!"".equals(params.get("disableCertValidation")) && params.get("disableCertValidation") != null) {
			printerConfiguration.setDisableCertValidation(true);
		}else {
			printerConfiguration.setDisableCertValidation(false);
		}
		
		
		
		int n = printerConfiguration.getPrinterList().length;
		for( int i = 0; i < n ; i++) {
			String mapping = params.get("printerRedirection"+i);
			if(mapping != null) {
				String[] t = mapping.split(">>");
				printerConfiguration.setRedirection(t[0], t[1]);
			}
		}
		
		if(null == params.get("forceRestart") && !printListener.isPending()) {
			printListener.requestToStop();
			while(printListener.isRequestingStop()) {
				Thread.sleep(1000);
			}
		}
		printListener.start(printerConfiguration);
		configure(model);
		printerConfiguration.store();
		return "configuration";
	}

	@GetMapping(value = { "/configuration" })
	public String configure(Model model) {
		model.addAttribute("pdfConnoteStreamBase", printerConfiguration.getPdfConnoteStreamBase());
		model.addAttribute("pdfSerialStreamBase", printerConfiguration.getPdfSerialStreamBase());
		model.addAttribute("connoteLabelPrinterName", printerConfiguration.getConnoteLabelPrinterName());
		model.addAttribute("serialLabelPrinterName", printerConfiguration.getSerialLabelPrinterName());
		model.addAttribute("connoteLabelPrinterName2", printerConfiguration.getConnoteLabelPrinterName2());
		model.addAttribute("serialLabelPrinterName2", printerConfiguration.getSerialLabelPrinterName2());
		model.addAttribute("enableConnoteLabelPrinter2", printerConfiguration.getEnableConnoteLabelPrinter2());
		model.addAttribute("enableSerialLabelPrinter2", printerConfiguration.getEnableSerialLabelPrinter2());
		model.addAttribute("pdfPrinterDriver", printerConfiguration.getPdfPrinterDriver());
		model.addAttribute("topicUrn", printerConfiguration.getTopicUrn());
		model.addAttribute("clientId", printerConfiguration.getClientId());
		model.addAttribute("apiKey", printerConfiguration.getApiKey());
		model.addAttribute("messageQueue", printerConfiguration.getMessageQueue());
		model.addAttribute("queueUserName", printerConfiguration.getQueueUserName());
		model.addAttribute("queuePassword", printerConfiguration.getQueuePassword());
		model.addAttribute("useQueueOnly", printerConfiguration.getUseQueueOnly());
		
		model.addAttribute("connoteLabelPaperSize", printerConfiguration.getConnoteLabelPaperSize());
		model.addAttribute("serialLabelPaperSize", printerConfiguration.getSerialLabelPaperSize());
		model.addAttribute("disableCertValidation", printerConfiguration.getDisableCertValidation());
			
		model.addAttribute("listPrinters", printerConfiguration.getPrinterList());
		model.addAttribute("listPaperSize", printerConfiguration.getPaperSizeList());
		model.addAttribute("listMappedPrinters", printerConfiguration.getPrinterRedirectionList());
		return "configuration";
	}

	@PostMapping(value = { "test-printer" })
	public String doTest(@RequestParam Map<String, String> params, Model model) throws Exception {
		model.addAttribute("pdfConnoteStreamBase", params.get("pdfConnoteStreamBase"));
		model.addAttribute("pdfSerialStreamBase", params.get("pdfSerialStreamBase"));
		model.addAttribute("connoteLabelPrinterName", params.get("connoteLabelPrinterName"));
		model.addAttribute("serialLabelPrinterName", params.get("serialLabelPrinterName"));
		model.addAttribute("connoteLabelPrinterName2", params.get("connoteLabelPrinterName2"));
		model.addAttribute("serialLabelPrinterName2", params.get("serialLabelPrinterName2"));
		model.addAttribute("enableConnoteLabelPrinter2", params.get("enableConnoteLabelPrinter2"));
		model.addAttribute("enableSerialLabelPrinter2", params.get("enableSerialLabelPrinter2"));
		model.addAttribute("pdfPrinterDriver", params.get("pdfPrinterDriver"));
		model.addAttribute("topicUrn", params.get("topicUrn"));
		model.addAttribute("clientId", params.get("clientId"));
		model.addAttribute("apiKey", params.get("apiKey"));
		model.addAttribute("messageQueue", params.get("messageQueue"));
		model.addAttribute("queueUserName", params.get("queueUserName"));
		model.addAttribute("queuePassword", params.get("queuePassword"));
		model.addAttribute("useQueueOnly", params.get("useQueueOnly"));
		model.addAttribute("connoteLabelPaperSize", params.get("connoteLabelPaperSize"));
		model.addAttribute("serialLabelPaperSize", params.get("serialLabelPaperSize"));
		model.addAttribute("disableCertValidation", params.get("disableCertValidation"));
		
		model.addAttribute("listPrinters", printerConfiguration.getPrinterList());
		model.addAttribute("listPaperSize", printerConfiguration.getPaperSizeList());
		model.addAttribute("listMappedPrinters", printerConfiguration.getPrinterRedirectionList());

		if (params.get("testPrintConnote") != null){
			InputStream is = PrintClientApplication.class.getClassLoader()
					.getResourceAsStream("test_connote_label.pdf");
			String tmp = CommonUtils.copyStreamToTmpFileAndCloseStream(is);
			pdfPrinter.printDocument(tmp, params.get("connoteLabelPrinterName"),printerConfiguration.getConnoteLabelPaperSize());
			model.addAttribute("msg_check_printer_connote", "please check if you can see the printed document");
		}else if (params.get("testPrintSerial") != null) {
			InputStream is = PrintClientApplication.class.getClassLoader()
					.getResourceAsStream("test_tracking_serial_label.pdf");
			String tmp = CommonUtils.copyStreamToTmpFileAndCloseStream(is);
			pdfPrinter.printDocument(tmp, params.get("serialLabelPrinterName"),printerConfiguration.getSerialLabelPaperSize());
			model.addAttribute("msg_check_printer_serial", "please check if you can see the printed document");
		}else if (params.get("testPrintConnote2") != null){
			InputStream is = PrintClientApplication.class.getClassLoader()
					.getResourceAsStream("test_connote_label.pdf");
			String tmp = CommonUtils.copyStreamToTmpFileAndCloseStream(is);
			pdfPrinter.printDocument(tmp, params.get("connoteLabelPrinterName2"),printerConfiguration.getConnoteLabelPaperSize());
			model.addAttribute("msg_check_printer_connote2", "please check if you can see the printed document");
		}else if (params.get("testPrintSerial2") != null) {
			InputStream is = PrintClientApplication.class.getClassLoader()
					.getResourceAsStream("test_tracking_serial_label.pdf");
			String tmp = CommonUtils.copyStreamToTmpFileAndCloseStream(is);
			pdfPrinter.printDocument(tmp, params.get("serialLabelPrinterName2"),printerConfiguration.getSerialLabelPaperSize());
			model.addAttribute("msg_check_printer_serial2", "please check if you can see the printed document");
		}
		return "configuration";
	}

}
