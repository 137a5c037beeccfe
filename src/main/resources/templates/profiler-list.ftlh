<html><body><h3>Profiler</h3><ul>
<#list ["usage/jdbc", "usage/engine/param", "usage/engine/function", "usage/http", "usage/domain", "core/pcm", "core/fcm", "core/vcm", "core/ppcache", "core/cfcache", "core/sha1check"] as p>
<li><a href="profiler/${p}">${p}</a></li>
</#list></ul></body></html>
