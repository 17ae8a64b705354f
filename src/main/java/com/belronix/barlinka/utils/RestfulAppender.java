/*
 * Logback appender that sends each logging event as a JSON object to a REST endpoint. start reads
 * the API key and push URL from the printer configuration file, derives the logging URL from them,
 * and builds the client, Authorization header and URI once. append then posts one map per event
 * with that header. If the file cannot be read, values set through the setters are used instead.
 */
package com.belronix.barlinka.utils;

import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.classic.spi.StackTraceElementProxy;
import ch.qos.logback.core.AppenderBase;

import com.belronix.barlinka.entity.PrinterConfiguration;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.web.client.RestTemplate;

public class RestfulAppender extends AppenderBase<ILoggingEvent> {

    private String restUrl;
    private String restAuthorization;
    private RestTemplate client;
    private HttpHeaders authHeaders;
    private URI uri;

    @Override
    public void start() {
        Properties properties = new Properties();

        try {
            FileInputStream fis = new FileInputStream(PrinterConfiguration.FILE_NAME);
            properties.load(fis);
            fis.close();

            restAuthorization = "ApiKey " + properties.getProperty("api_key");
            // The push URL has its subscription path swapped for "logger", so the log endpoint
            // sits beside it on the same server.
            restUrl = properties.getProperty("server_push_url").replace("sse/consignments/subcribe/new", "logger");
            System.out.println("url=" + restUrl);
        } catch (IOException e) {
            System.out.println("Error loading file configuration, use defaults");
        }

        client = new RestTemplate();
        authHeaders = new HttpHeaders();
        authHeaders.set(HttpHeaders.AUTHORIZATION, restAuthorization);

        try {
            uri = new URI(restUrl);
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }

        // Called last because logback hands events to append only once the appender is marked
        // started, so the client and URI exist first.
        super.start();
    }

    @Override
    protected void append(ILoggingEvent iLoggingEvent) {
        Map<String, Object> obj = new HashMap<>();
        obj.put("ts", iLoggingEvent.getTimeStamp());
        obj.put("logId", iLoggingEvent.getLoggerName());
        // The level is sent as its integer code, not its name.
        obj.put("level", iLoggingEvent.getLevel().toInt());
        StringBuilder b = new StringBuilder(iLoggingEvent.getFormattedMessage());

        if (iLoggingEvent.getThrowableProxy() != null) {
            b.append("\n").append(iLoggingEvent.getThrowableProxy().getClassName());
            b.append(":").append(iLoggingEvent.getThrowableProxy().getMessage());
            // locate first stack trace from our package
            StackTraceElementProxy[] stack = iLoggingEvent.getThrowableProxy().getStackTraceElementProxyArray();
            for (int i = 0; i < 40 && i < stack.length; i++) {
                StackTraceElement element = stack[i].getStackTraceElement();
                if (element.getClassName().contains("belronix")) {
                    b.append("\n").append(element.getClassName()).append(":").append(element.getLineNumber());
                    break;
                }
            }
        }

        obj.put("msg", b.toString());

        HttpEntity<Map<String, Object>> message = new HttpEntity<>(obj, authHeaders);
        // Posted synchronously on the logging thread; the response is not used.
        client.postForEntity(uri, message, String.class);
    }

    public String getRestUrl() {
        return restUrl;
    }

    public void setRestUrl(String restUrl) {
        this.restUrl = restUrl;
    }

    public String getRestAuthorization() {
        return restAuthorization;
    }

    public void setRestAuthorization(String restAuthorization) {
        this.restAuthorization = restAuthorization;
    }
}
