package com.belronix.barlinka.service;

import com.belronix.barlinka.entity.PrinterConfiguration;

import java.awt.Graphics2D;
import java.awt.print.Book;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;

import javax.annotation.Resource;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.MediaSize;
import javax.print.attribute.standard.MediaSizeName;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.printing.PDFPrintable;
import org.apache.pdfbox.printing.Scaling;
import org.springframework.stereotype.Component;

/**
 * Prints label PDFs with PDFBox on a named printer, on a paper size of PAPER_SIZES, scaled by a
 * zoom factor.
 */
@Component
public class PDFPrinter {

	public static final Map<String, MediaSizeName> PAPER_SIZES = new TreeMap<>(Map.of("A4", MediaSizeName.ISO_A4,
			"A5", MediaSizeName.ISO_A5, "A6", MediaSizeName.ISO_A6, "Letter", MediaSizeName.NA_LETTER));

	@Resource
	private PrinterConfiguration printerConfiguration;

	public void printDocument(String file, String printerName, String paperSize, double zoom) throws IOException, PrinterException {
		String target = printerConfiguration.getPrinterRedirectionList().getOrDefault(printerName, printerName);
		PrintService service = null;
		for (PrintService candidate : PrintServiceLookup.lookupPrintServices(null, null)) {
			if (candidate.getName().equals(target)) {
				service = candidate;
			}
		}
		if (service == null) {
			throw new PrinterException("printer not found: " + target);
		}
		MediaSizeName media = PAPER_SIZES.get(paperSize);
		if (media == null) {
			throw new PrinterException("unknown paper size: " + paperSize);
		}

		//page format of the whole paper, in points
		MediaSize size = MediaSize.getMediaSizeForName(media);
		double width = size.getX(MediaSize.INCH) * 72;
		double height = size.getY(MediaSize.INCH) * 72;
		Paper paper = new Paper();
		paper.setSize(width, height);
		paper.setImageableArea(0, 0, width, height);
		PageFormat format = new PageFormat();
		format.setPaper(paper);

		try (PDDocument document = PDDocument.load(new File(file))) {
			Printable pages = new PDFPrintable(document, Scaling.ACTUAL_SIZE);
			Printable zoomed = (graphics, pageFormat, pageIndex) -> {
				((Graphics2D) graphics).scale(zoom, zoom);
				return pages.print(graphics, pageFormat, pageIndex);
			};
			Book book = new Book();
			book.append(zoomed, format, document.getNumberOfPages());

			PrinterJob job = PrinterJob.getPrinterJob();
			job.setPrintService(service);
			job.setPageable(book);
			PrintRequestAttributeSet attributes = new HashPrintRequestAttributeSet();
			attributes.add(media);
			job.print(attributes);
		}
	}
}
