<#ftl output_format="HTML">
<#assign s = suggestion h = headings>
<#if s.name??><div><b>${s.name}<#if s.args??>(<#list s.args as a>${a.type!} ${a.name!}<#sep>, </#list>)</#if></b><#if s.type??> : ${s.type}</#if></div></#if>
<#if s.deprecated??><p><b>${h.deprecated!}</b> ${s.deprecated}</p></#if>
<#if s.desc??><p>${s.desc}</p></#if>
<#if s.example??><p><b>${s.exampleAlternativeHeading!h.example!}</b></p><pre><#list s.example as e>${e}<#sep>
</#list></pre></#if>
<#if s.output??><p><b>${s.outputAlternativeHeading!h.output!}</b></p><pre>${s.output}</pre></#if>
<#if s.params??><p><b>${h.params!}</b></p><ul><#list s.params as p><li><code>${p.name!}</code> - ${p.desc!}</li></#list></ul></#if>
<#if s.returns??><p><b>${h.returns!}</b> ${s.returns}</p></#if>
<#if s.thrown??><p><b>${h.thrown!}</b></p><ul><#list s.thrown as t><li><code>${t.exc!}</code> - ${t.desc!}</li></#list></ul></#if>
<#if s.see??><p><b>${h.see!}</b> <#list s.see as x>${x}<#sep>, </#list></p></#if>
<#if s.since??><p><b>${h.since!}</b> ${s.since}</p></#if>
