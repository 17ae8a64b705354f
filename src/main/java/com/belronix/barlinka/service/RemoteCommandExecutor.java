/*
 * Runs one remote command per call: it blocks on a shared queue for a command string and uses the
 * character at index 1 to pick the action. It either rewrites printer properties and restarts the
 * print listener, or posts the configuration or log files to the server's support-notification
 * endpoint. The queue must be set through setCommands before run is called. The REST client, auth
 * headers and URI are built on the first upload and reused afterwards, and failures are logged
 * with the command text rather than thrown.
 */
package com.belronix.barlinka.service;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.belronix.barlinka.PrintClientApplication;
import com.belronix.barlinka.entity.PrinterConfiguration;

import java.io.FileInputStream;
import java.net.URI;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Base64;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.LinkedBlockingQueue;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestTemplate;

@Component
public class RemoteCommandExecutor implements Runnable
{
    private Logger logger;

    private LinkedBlockingQueue<String> commands;
    
    @Resource
    private PrinterConfiguration printerConfiguration;
    
    @Resource
    private PrintListener printListener;
    
    /**
     * Command letters are matched against the second character of a queued command; for a
     * configuration replacement, the text from index 2 onward is the payload.
     */
    public final static char CMD_UPLOAD_CONFIG = 'u';
    public final static char CMD_REPLACE_CONFIG = 'c';
    public final static char CMD_UPLOAD_LOG = 'l';

    private RestTemplate client;
    private HttpHeaders authHeaders;
    private URI uri;

    @Override
    public void run()
    {
        logger = LoggerFactory.getLogger(PrintClientApplication.class.getName() + "." +
                    PrintClientApplication.getClientId());
        logger.info("Remote Command Execution starts");
        // Placeholder so the error log has something to print if take is interrupted before a
        // command arrives.
        String cmd = "\\0{\"v\":\"0\"}";
        try {
            // Blocks until a command is queued. A command shorter than two characters makes charAt
            // throw into the catch below, and a letter that no case matches does nothing.
            cmd = commands.take();
            char c = cmd.charAt(1);
            switch (c) {
                case CMD_REPLACE_CONFIG:
                    DateFormat df = new SimpleDateFormat("yyMMddHHmmSS");
                    // The suffix is a dot plus the formatted current time, so every key changed by
                    // one command gets the same suffix.
                    String suffix = "." + df.format(Calendar.getInstance().getTime());
                    Properties printProperties = printerConfiguration.getPrintProperties();
                    // The payload is a JSON object of property names to new values; names not
                    // already in the properties are ignored, so only existing settings can change.
                    HashMap<String, Object> data = new ObjectMapper().readValue(cmd.substring(2), HashMap.class);
                    // keep the previous value under a timestamped key before replacing it
                    for (Map.Entry<String, Object> line : data.entrySet()) {
                        String key = line.getKey();
                        if (printProperties.containsKey(key)) {
                            printProperties.put(key + suffix, printProperties.get(key));
                            printProperties.put(key, line.getValue());
                        }
                    }
                    // Stores the changes first, then stops the listener and polls once a second
                    // until it reports it has stopped, so the restart with the new configuration
                    // does not overlap the old run.
                    printerConfiguration.store(printProperties);
                    printListener.requestToStop();
                    while (printListener.isRequestingStop()) {
                        Thread.sleep(1000L);
                    }
                    printListener.start(printerConfiguration);
                    break;
                    
                case CMD_UPLOAD_CONFIG:
                    uploadClientFile(PrinterConfiguration.FILE_NAME);
                    break;
                    
                case CMD_UPLOAD_LOG:
                    // uploadClientFile handles its own errors, so a failure on the first log does
                    // not skip the second.
                    uploadClientFile("./print-client-up.log");
                    uploadClientFile("./print-client.log");
                    break;
            }
        }
        catch (Exception ex) {
            logger.error("error in command execution:{},{}", cmd, ex.getMessage());
        }
    }

    public LinkedBlockingQueue<String> getCommands()
    {
        return commands;
    }

    public void setCommands(LinkedBlockingQueue<String> commands)
    {
        this.commands = commands;
    }

    public PrinterConfiguration getPrinterConfiguration()
    {
        return printerConfiguration;
    }

    public void setPrinterConfiguration(PrinterConfiguration printerConfiguration)
    {
        this.printerConfiguration = printerConfiguration;
    }

    /** uploads file as notification for support */
    private void uploadClientFile(String fileName)
    {
        try {
            Map<String, Object> toSend = new HashMap<>();
            toSend.put("subject", "print client file " + fileName);
            toSend.put("file", fileName);
            toSend.put("enctype", "base64");
            // A single read fills at most 5,000,000 bytes and may return fewer, so a larger file
            // is sent cut short; an empty file gives -1 and copyOf then throws into the catch, once
            // the file is closed.
            byte[] buf = new byte[5000000];
            byte[] realBytes;
            try (FileInputStream fis = new FileInputStream(fileName)) {
                int size = fis.read(buf);
                realBytes = Arrays.copyOf(buf, size);
            }
            toSend.put("content", Base64.getEncoder().encodeToString(realBytes));
            // Client, headers and URI are created on first use and kept in fields; the URI is the
            // configured REST base plus the support-file path.
            if (client == null) {
                client = new RestTemplate();
            }
            if (authHeaders == null) {
                authHeaders = new HttpHeaders();
                authHeaders.set("Authorization", PrintClientApplication.getRestAuthorization());
            }
            if (uri == null) {
                uri = new URI(PrintClientApplication.getRestUrl() + "/notification/support/file");
            }
            HttpEntity<Map<String, Object>> message = new HttpEntity<>(toSend, authHeaders);
            client.postForEntity(uri, message, String.class);
        }
        catch (Exception ex) {
            // Errors are printed, not rethrown, so run's catch never sees upload failures.
            ex.printStackTrace();
        }
    }
}
