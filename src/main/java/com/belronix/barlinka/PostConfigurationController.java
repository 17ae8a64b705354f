package com.belronix.barlinka;

import com.belronix.barlinka.entity.PrinterConfiguration;
import com.belronix.barlinka.service.PDFPrinter;
import com.belronix.barlinka.service.PrintListener;
import com.belronix.barlinka.utils.CommonUtils;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Map;

import javax.annotation.Resource;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
public class PostConfigurationController  {

	@Resource
	private PrinterConfiguration printerConfiguration;

	@Resource
	private PrintListener printListener;

	@Resource
	private PDFPrinter pdfPrinter;
	
	@Value("${build.timestamp}")
	private String buildTimestamp;

	/**
	 * Configure posting handler
	 */
	@PostMapping("/configuration")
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

		if ("".equals(params.get("enableSerialLabelPrinter2")) || null == params.get("enableSerialLabelPrinter2")) {
			printerConfiguration.setEnableSerialLabelPrinter2(false);
		}else {
			printerConfiguration.setEnableSerialLabelPrinter2(true);
		}

		if ("".equals(params.get("enableConnoteLabelPrinter2")) || null == params.get("enableConnoteLabelPrinter2")) {
			printerConfiguration.setEnableConnoteLabelPrinter2(false);
		}else {
			printerConfiguration.setEnableConnoteLabelPrinter2(true);
		}

		//paper size and zoom factor
		if (!"".equals(params.get("serialLabelPaperSize"))) {
			printerConfiguration.setSerialLabelPaperSize(params.get("serialLabelPaperSize"));
		}
		
		if (!"".equals(params.get("connoteLabelPaperSize"))) {
			printerConfiguration.setConnoteLabelPaperSize(params.get("connoteLabelPaperSize"));
		}
		
		if (!"".equals(params.get("serialLabelPaperZoom"))) {
			printerConfiguration.setSerialLabelPaperZoom(Double.parseDouble(params.get("serialLabelPaperZoom")));
		}
		
		if (!"".equals(params.get("connoteLabelPaperZoom"))) {
			printerConfiguration.setConnoteLabelPaperZoom(Double.parseDouble(params.get("connoteLabelPaperZoom")));
		}
		
		//client id
		if (!"".equals(params.get("clientId"))) {
			printerConfiguration.setClientId(params.get("clientId"));
		}

		//api key
		if (!"".equals(params.get("apiKey"))) {
			printerConfiguration.setApiKey(params.get("apiKey"));
		}

		//msg queue
		if (!"".equals(params.get("messageQueue"))) {
			printerConfiguration.setMessageQueue(params.get("messageQueue"));
		}

		if (!"".equals(params.get("queueUserName"))) {
			printerConfiguration.setQueueUserName(params.get("queueUserName"));
		}

		if (!"".equals(params.get("queuePassword"))) {
			printerConfiguration.setQueuePassword(params.get("queuePassword"));
		}

		if ("".equals(params.get("useQueueOnly"))  || params.get("useQueueOnly") == null) {
			printerConfiguration.setUseQueueOnly(false);
		}else {
			printerConfiguration.setUseQueueOnly(true);
		}

		if ("".equals(params.get("disableCertValidation"))  || params.get("disableCertValidation") == null) {
			printerConfiguration.setDisableCertValidation(false);
		}else {
			printerConfiguration.setDisableCertValidation(true);
		}
		
		//printer redirections are posted as "source>>target"
		int printerCount = printerConfiguration.getPrinterList().length;
		for(int i = 0; i < printerCount;i++) {
			String mapping = params.get("printerRedirection" + i);
			if (mapping == null) {
				continue;
			}

			String[] parts = mapping.split(">>");
			printerConfiguration.setRedirection(parts[0], parts[1]);
		}

		if (null == params.get("forceRestart") && !printListener.isPending()) {
			//trigger listener stop and wait until it has stopped
			printListener.requestToStop();
			while(printListener.isRequestingStop()) {
				Thread.sleep(1000);
			}
		}
		printListener.start(printerConfiguration);
		
		this.configure(model);
		
		//save configuration
		printerConfiguration.store();

		return "configuration";
	}


	@GetMapping("/configuration")
	public String configure(Model model) throws Exception {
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
		
		//paper size and zoom factor
		model.addAttribute("connoteLabelPaperSize", printerConfiguration.getConnoteLabelPaperSize());
		model.addAttribute("serialLabelPaperSize", printerConfiguration.getSerialLabelPaperSize());
		model.addAttribute("connoteLabelPaperZoom", printerConfiguration.getConnoteLabelPaperZoom());
		model.addAttribute("serialLabelPaperZoom", printerConfiguration.getSerialLabelPaperZoom());
		
		model.addAttribute("disableCertValidation", printerConfiguration.getDisableCertValidation());

		model.addAttribute("listPrinters", printerConfiguration.getPrinterList());
		model.addAttribute("listPaperSize", printerConfiguration.getPaperSizeList());
		model.addAttribute("listMappedPrinters", printerConfiguration.getPrinterRedirectionList());
		model.addAttribute("listZoomFactor", printerConfiguration.getZoomFactorList());

		//reformat the build timestamp into a short version string
		SimpleDateFormat df = new SimpleDateFormat("yy-MM-dd HH:mmZ");
		SimpleDateFormat df2 = new SimpleDateFormat("yyMMdd.HHmm");
		model.addAttribute("buildTimestamp", df2.format(df.parse(buildTimestamp)));
		return "configuration";
	}


	@PostMapping("test-printer")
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
		
		//paper size and zoom factor
		model.addAttribute("connoteLabelPaperSize", params.get("connoteLabelPaperSize"));
		model.addAttribute("serialLabelPaperSize", params.get("serialLabelPaperSize"));
		model.addAttribute("connoteLabelPaperZoom", params.get("connoteLabelPaperZoom"));
		model.addAttribute("serialLabelPaperZoom", params.get("serialLabelPaperZoom"));
		
		model.addAttribute("disableCertValidation", params.get("disableCertValidation"));
		
		model.addAttribute("testConnoteNo", params.get("testConnoteNo"));

		model.addAttribute("listPrinters", printerConfiguration.getPrinterList());
		model.addAttribute("listPaperSize", printerConfiguration.getPaperSizeList());
		model.addAttribute("listMappedPrinters", printerConfiguration.getPrinterRedirectionList());
		model.addAttribute("listZoomFactor", printerConfiguration.getZoomFactorList());
		
		String connoteNo = params.get("testConnoteNo");
		if (params.get("testPrintConnote")  != null) {
			if (null == connoteNo || "".equals(connoteNo)) {
				InputStream is;
				try{
					is = new FileInputStream("test_connote_label.pdf");
			    }catch(FileNotFoundException ex){
					is = PrintClientApplication.class.getClassLoader().getResourceAsStream("static/test_connote_label.pdf");
			    }
				String tmp = CommonUtils.copyStreamToTmpFileAndCloseStream(is);
	        	pdfPrinter.printDocument(tmp, params.get("connoteLabelPrinterName"), params.get("connoteLabelPaperSize"), Double.parseDouble(params.get("connoteLabelPaperZoom")));
				
			}else {
				printListener.triggerPrint(connoteNo, params.get("connoteLabelPrinterName"), "!");
			}
			model.addAttribute("msg_check_printer_connote", "please check if you can see the printed document");
		}else
		if (params.get("testPrintSerial")  != null) {
			if (null == connoteNo || "".equals(connoteNo)) {
				InputStream is;
				try{
					is = new FileInputStream("test_tracking_serial_label.pdf");
			    }catch(FileNotFoundException ex){
					is = PrintClientApplication.class.getClassLoader().getResourceAsStream("static/test_tracking_serial_label.pdf");
			    }
				String tmp = CommonUtils.copyStreamToTmpFileAndCloseStream(is);
	        	pdfPrinter.printDocument(tmp, params.get("serialLabelPrinterName"), params.get("serialLabelPaperSize"), Double.parseDouble(params.get("serialLabelPaperZoom")));
			}else {
				printListener.triggerPrint(connoteNo, "!", params.get("serialLabelPrinterName"));
			}
			model.addAttribute("msg_check_printer_serial", "please check if you can see the printed document");
		}else
		if (params.get("testPrintConnote2")  != null) {
			InputStream is = PrintClientApplication.class.getClassLoader().getResourceAsStream("static/test_connote_label.pdf");
			String tmp = CommonUtils.copyStreamToTmpFileAndCloseStream(is);
        	pdfPrinter.printDocument(tmp, params.get("connoteLabelPrinterName2"), params.get("connoteLabelPaperSize"), Double.parseDouble(params.get("connoteLabelPaperZoom")));
			model.addAttribute("msg_check_printer_connote2", "please check if you can see the printed document");
		}else
		if (params.get("testPrintSerial2")  != null) {
			InputStream is = PrintClientApplication.class.getClassLoader().getResourceAsStream("static/test_tracking_serial_label.pdf");
			String tmp = CommonUtils.copyStreamToTmpFileAndCloseStream(is);
        	pdfPrinter.printDocument(tmp, params.get("serialLabelPrinterName2"), params.get("serialLabelPaperSize"), Double.parseDouble(params.get("serialLabelPaperZoom")));
			model.addAttribute("msg_check_printer_serial2", "please check if you can see the printed document");
		}


		return "configuration";
	}


}
