/*
 * Serves one data set as a downloadable CSV file named with a timestamp. The data set id comes
 * from a request parameter. The records are streamed by the IDataSetService bean, which is looked
 * up in the Spring web context, either gzip-compressed or plain depending on Accept-Encoding.
 * Failures are logged, and they become a 500 only while the response is still uncommitted.
 */
package com.lanvovel.nf2sl.web.servlet;

import com.lanvovel.nf2sl.service.IDataSetService;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;
import java.util.zip.GZIPOutputStream;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

@SuppressWarnings("serial")
public class ExportServlet extends HttpServlet {

	private static final Log log = LogFactory.getLog(ExportServlet.class);
	
	private static final String DS_ID = "dataSetId";
	
	/**
	 * Produces name_yyyyMMdd_HHmmss.ext, with all date and time parts taken from the same Date
	 * argument.
	 */
	private static final String FILE_NAME_FORMAT = "%1$s_%2$tY%2$tm%2$td_%2$tH%2$tM%2$tS.%3$s";
	
	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// toLong returns 0 for a missing or non-numeric value, so "abc" and an absent parameter
		// both end in the 404 below.
		long dsId = NumberUtils.toLong(request.getParameter(DS_ID));
		if (dsId == 0) {
			response.sendError(HttpServletResponse.SC_NOT_FOUND, "Data set id is not provided");
			return;
		}
		
		String fileName = getFileName("wl", "csv");
		// The quotes keep a file name with spaces or separators as a single header value.
		response.setHeader("Content-Disposition", "attachment;filename=\"" + fileName + '"');
		response.setContentType("application/vnd.ms-excel");
		try (ServletOutputStream servletOutputStream = response.getOutputStream()) {
			try {
				String acceptEncoding = request.getHeader("Accept-Encoding");
				// Check if browser accepts gzip archive
				if (StringUtils.contains(acceptEncoding, "gzip")) {
					response.setHeader("Content-Encoding", "gzip");
					GZIPOutputStream gzipOutputStream = new GZIPOutputStream(servletOutputStream);
					doExport(dsId, gzipOutputStream);
					// close() writes the gzip trailer. Without it, the client receives a truncated
					// archive.
					gzipOutputStream.close();
				} else {
					doExport(dsId, servletOutputStream);
					servletOutputStream.flush();
				}
			} catch (Throwable e) {
				log.error("Error during export DataSet " + dsId + " to csv", e);
				// The status can only be changed while nothing has been sent to the client yet.
				if (!response.isCommitted()) {
					response.reset();
					response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Export of data set failed");
				}
			}
		} catch (Throwable e) {
			log.error("Error during export DataSet " + dsId + " to csv", e);
		}
	}
	
	/**
	 * The service bean is looked up on each call rather than cached in the servlet.
	 */
	protected void doExport(long dsId, OutputStream output) throws IOException {
		WebApplicationContext ctx = WebApplicationContextUtils.getWebApplicationContext(getServletContext());
		IDataSetService dss = ctx.getBean(IDataSetService.class);
		dss.exportDataRecords(dsId, output);
	}
	
	protected String getFileName(String name, String ext) {
		return String.format(FILE_NAME_FORMAT, name, new Date(), ext);
	}
	
}
