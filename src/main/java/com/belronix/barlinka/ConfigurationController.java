package com.belronix.barlinka;

import com.belronix.barlinka.entity.PrinterConfiguration;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Resource;

import org.springframework.http.HttpEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class ConfigurationController {

	@Resource
	private PrinterConfiguration printerConfiguration;

	@GetMapping("/api/configuration")
	public PrinterConfiguration index() {
		return printerConfiguration;
	}
	
	@PostMapping("/api/log")
	public Map<String, Object> logMessage(HttpEntity<Map<String, Object>> entity) {
		Map<String, Object> body = entity.getBody();
		for(Map.Entry<String,Object> entry : body.entrySet()) {
			System.out.println(entry.getKey() + ":" + entry.getValue());
		}
		return null;
	}

	@PostMapping("/api/configuration")
	public Map<String, Object> configure(@RequestBody PrinterConfiguration configuration) {
		Map<String, Object> result = new HashMap<String, Object>();
		result.put("resultCode", 0);
		result.put("resultMessage", "OK");
		return result;
	}

}
