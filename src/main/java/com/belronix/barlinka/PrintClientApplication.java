package com.belronix.barlinka;

import com.belronix.barlinka.entity.PrinterConfiguration;
import com.belronix.barlinka.service.PrintListener;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.CommandLineRunner;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;

@SpringBootApplication
public class PrintClientApplication {
	Logger logger = LoggerFactory.getLogger(PrintClientApplication.class);

	private static String clientId;

	//rest information
	private static String restUrl;
	private static String restAuthorization;

	@Resource
	private PrintListener printListener;

	@Resource
	private PrinterConfiguration printerConfiguration;
	
	@Value("${build.timestamp}")
	private String buildTimestamp;

	public static void main(String[] args) {
		Properties properties = new Properties();
    	try {
    		FileInputStream fis = new FileInputStream(PrinterConfiguration.FILE_NAME);
			properties.load(fis);
			fis.close();
			restAuthorization = "ApiKey " + properties.getProperty("api_key");
			restUrl = properties.getProperty("server_push_url").replace("/sse/consignments/subcribe/new", "");
		} catch (IOException e) {
			 System.out.println("Error loading file configuration, use defaults");
		}
    	SpringApplication.run(PrintClientApplication.class, args);
	}

	@Bean
    public CommandLineRunner commandLineRunner(ApplicationContext ctx) {
		logger.info("Starting application, buildTimestamp {}", buildTimestamp);
        return args -> {
			printerConfiguration.load();

			setClientId(printerConfiguration.getClientId());

        	if ((printerConfiguration.getConnoteLabelPrinterName() != null && !"".equals(printerConfiguration.getConnoteLabelPrinterName()))
        				|| (printerConfiguration.getSerialLabelPrinterName() != null && !"".equals(printerConfiguration.getSerialLabelPrinterName()))) {
        		printListener.start(printerConfiguration);
        	}else {
        		logger.info(
						"No printer setup. Please goto\r\n"
						+ " http://localhost:9090/configuration\r\n"
						+ " to change printer configuration!!");
        	}
        };
    }

	public static String getClientId() {
		return clientId;
	}

	public static void setClientId(String clientId) {
		PrintClientApplication.clientId = clientId;
	}

	public static String getRestUrl() {
		return restUrl;
	}
	public static void setRestUrl(String restUrl) {
		PrintClientApplication.restUrl = restUrl;
	}
	public static String getRestAuthorization() {
		return restAuthorization;
	}

	public static void setRestAuthorization(String restAuthorization) {
		PrintClientApplication.restAuthorization = restAuthorization;
	}
}
