<%@ page trimDirectiveWhitespaces="true" import="com.velsanor.cms.report.content.RTFContentReport, java.io.ByteArrayOutputStream" %><%
    // The content report of the application given by applicationId, as an RTF download.
    ByteArrayOutputStream rtf = RTFContentReport.generateReport(Long.parseLong(request.getParameter("applicationId")));

    response.setContentType("application/rtf");
    response.setHeader("Content-Disposition", "attachment; filename=\"content-report-" + request.getParameter("applicationId") + ".rtf\"");
    response.setContentLength(rtf.size());
    rtf.writeTo(response.getOutputStream());
%>
