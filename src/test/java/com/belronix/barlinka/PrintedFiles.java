package com.belronix.barlinka;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.pdfbox.pdmodel.PDDocument;

/** The PDFs that the stand-in printers of stubs/printers.sh write under $HOME/PDF/QUEUE. */
class PrintedFiles {

	static Set<Path> on(String queue) throws IOException {
		Path folder = Path.of(System.getProperty("user.home"), "PDF", queue);
		// Each queue is a folder under $HOME/PDF; a missing folder counts as no files.
		if (!Files.isDirectory(folder)) {
			return new HashSet<>();
		}
		try (Stream<Path> files = Files.list(folder)) {
			return files.collect(Collectors.toSet());
		}
	}

	/** waits for count whole PDFs on the queue that are not in before, and answers their page sizes as "WxH" */
	static List<String> awaitNew(String queue, Set<Path> before, int count) throws Exception {
		// 300 tries 100 ms apart give the 30 seconds.
		for (int i = 0; i < 300; i++) {
			Set<Path> files = on(queue);
			files.removeAll(before);
			// Answers every new file once there are at least count, so more than count may come
			// back, in no fixed order.
			if (files.size() >= count) {
				try {
					List<String> sizes = new ArrayList<>();
					for (Path file : files) {
						try (PDDocument document = PDDocument.load(file.toFile())) {
							sizes.add(Math.round(document.getPage(0).getMediaBox().getWidth()) + "x"
									+ Math.round(document.getPage(0).getMediaBox().getHeight()));
						}
					}
					return sizes;
				} catch (IOException ex) {
					// still being written
				}
			}
			Thread.sleep(100);
		}
		return fail("no " + count + " new PDFs on " + queue + " within 30 seconds");
	}

	/**
	 * Polls any condition on the same 30-second schedule; running out fails the test.
	 */
	static void await(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 300; i++) {
			if (condition.getAsBoolean()) {
				return;
			}
			Thread.sleep(100);
		}
		fail("not done within 30 seconds");
	}
}
