<html><body><h3>Function report</h3>
<p>functions: ${report.functionsTotal}, lines of code: ${report.linesOfCodeTotal}, issues: ${report.issuesTotal}</p>
<table><tr><th>status</th><th>code</th><th>issues</th></tr>
<#list report.functions as f><tr><td>${f.status}</td><td>${f.code!}</td><td><#list f.messages as m>${m}<br></#list></td></tr></#list>
</table></body></html>
