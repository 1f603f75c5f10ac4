package kd.ai.gai.core.service;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.ai.gai.core.util.GaiUtils;
import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.session.SystemPropertyUtils;
import kd.bos.util.StringUtils;

/**
 * 文件预览地址
 */
public class FilePreviewService {

    private static final Log log = LogFactory.getLog(FilePreviewService.class);

    /**
     * 文件服务器地址的配置项，例如 http://host:port/fileserver
     */
    public static final String FILE_SERVER_KEY = "gai.fileserver.url";

    private static final String PREVIEW_PATH = "/preview";

    private FilePreviewService() {
    }

    /**
     * 按文件服务器地址和附件路径生成预览地址：{文件服务器}/preview?path={路径}.
     * For example, server "http://fs:8100/fileserver" and path "/repo/a b.pdf" give
     * "http://fs:8100/fileserver/preview?path=%2Frepo%2Fa+b.pdf". Without the setting the address
     * is relative ("/preview?path=..."). An empty path gives "".
     */
    public static String getPreviewUrl(String path) {
        if (StringUtils.isEmpty(path)) {
            return "";
        }
        RequestContext rc = RequestContext.get();
        String tenantId = rc == null ? null : rc.getTenantId();
        String server = SystemPropertyUtils.getProptyByTenant(FILE_SERVER_KEY, tenantId);
        if (StringUtils.isEmpty(server)) {
            log.warn("未配置文件服务器地址 {}，预览地址使用相对路径", FILE_SERVER_KEY);
            server = "";
        }
        server = server.trim();
        while (server.endsWith("/")) {
            server = server.substring(0, server.length() - 1);
        }
        Map<String, String> params = new LinkedHashMap<>();
        params.put("path", path);
        return server + PREVIEW_PATH + "?" + GaiUtils.buildUrlQueryString(params);
    }
}
