package com.syrirex.boxservice;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Import;

/**
 * Starts the service in place of the WaveMaker runtime: creates BoxService and serves BoxController.
 */
@SpringBootApplication
@Import(BoxService.class)
public class BoxServiceApplication {
	public static void main(String[] args) {
		SpringApplication.run(BoxServiceApplication.class, args);
	}
}
