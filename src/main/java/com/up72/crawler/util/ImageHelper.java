/*
 * Downloads images named in HTML into a directory tree under a disk root and points the naming
 * attributes at site-relative local paths. editImageUrl parses the HTML and passes each attribute
 * value to dowloadFile. That method maps the URL path, plus an MD5 of any query, under the image
 * directory and refuses paths that leave it. It then creates parent folders and downloads either
 * on the shared five-thread scheduler or inline through dowload. The rule-driven overload
 * refetches a page and runs editImageUrl for each rule whose field is in the map.
 */
package com.up72.crawler.util;

import com.up72.crawler.CrawlerConstants;
import com.up72.crawler.async.AsyncToken;
import com.up72.crawler.async.AsyncTokenUtils;
import com.up72.crawler.bean.GatherRule;
import com.up72.crawler.bean.Regulation;
import com.up72.crawler.bean.Rule;
import com.up72.crawler.parser.ParseHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.apache.commons.httpclient.DefaultHttpMethodRetryHandler;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.params.HttpMethodParams;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class ImageHelper {
	private final static Log logger = LogFactory.getLog(ImageHelper.class
			.getName());

	/**
	 * Shared by every asynchronous save, so at most five downloads run at once and the rest queue.
	 */
	static final ScheduledExecutorService scheduler = Executors
			.newScheduledThreadPool(5);

	public static void dowloadFile(String url, GatherRule gatherRule,
			Map<String, String> map) throws IOException {
		// A null gatherRule, or one with the flag off, skips the page fetch entirely.
		boolean isDownloadImage = false;
		if (gatherRule != null) {
			isDownloadImage = gatherRule.IsDownloadImage();
		}
		if (isDownloadImage) {
			List<Rule> ruleList = gatherRule.getRules();
			Document doc = HttpProxyHelper.get(url);
			String html = doc.html();
			String baseURI = URLHelper.getBaseUrlByHTML(html);
			// Relative image links are resolved against this base; the page URL is used when none
			// is found.
			baseURI = ObjectUtils.isEmpty(baseURI) ? url : baseURI;
			for (Rule rule : ruleList) {
				if (map.containsKey(rule.getField())) {

					Regulation regulation = rule.getRegulation();
					// StringUtils.split treats each character of the separator string as a
					// delimiter, so the regulation splits on backslash or pipe.
					Elements elements = ParseHelper.parserByRegulation(doc,
							StringUtils.split(regulation.getReg(), "\\|"));

					String value = rule.isHtml() ? elements
							.html() : elements.text();
					// Only the download side effect matters here: images are fetched inline and
					// overwritten, and the rewritten HTML is dropped.
					editImageUrl(rule.getImgAttr(),
							gatherRule.getDiskImageDir(),
							gatherRule.getImageDir(), value, baseURI, true,
							false);
				}
			}

		}
	}

	/**
	 * 下载文件,默认异步下载
	 */
	public static String dowloadFile(String diskDir, String fileDir,
			String url, boolean isCoveredImage) {
		return dowloadFile(diskDir, fileDir, url, isCoveredImage, true);
	}

	/**
	 * 下载文件
	 * 
	 * @param diskDir
	 *            volume
	 * @param fileDir
	 *            站点图片相对路径
	 * @param url
	 *            图片地址
	 * @param isCoveredImage
	 *            是否下载覆盖已有的图片
	 * @param isAsync
	 *            是否异步下载文件
	 * @return 图片入库地址
	 */
	public static String dowloadFile(String diskDir, String fileDir,
			String url, boolean isCoveredImage, boolean isAsync) {

		GetMethod httpGet = new GetMethod(url);

		String filePath = null;
		String savePath = null;

		filePath = httpGet.getPath();
		// Joining with "/" and collapsing repeats: disk "d:/data/", dir "/site/", path "/a/b.gif"
		// gives "d:/data/site/a/b.gif".
		savePath = (diskDir + "/" + fileDir + "/" + filePath).replaceAll(
				"[/]+", "/");
		/**
		 * 如果链接图片有参数，则文件按参数码进行md5存储
		 */
		if (httpGet.getQueryString() != null) {
			// The MD5 of the query is appended to the saved and the returned path, so the same
			// path with different queries maps to different files.
			String queryMd5 = Md5Utils.md5(httpGet.getQueryString());
			savePath = savePath + queryMd5;
			// The hash is appended with no separator, so "b.gif" becomes "b.gif" followed by the
			// 32 hex characters.
			filePath = filePath + queryMd5;
		}
		/**
		 * 保存路径必须位于图片目录之内
		 */
		if (!isInsideDir(diskDir + "/" + fileDir, savePath)) {
			httpGet.releaseConnection();
			logger.error("图片保存路径不在图片目录内: " + url);
			return url;
		}
		/**
		 * 如果目录不存在则创建
		 */
		String saveDir = savePath.substring(0, savePath.lastIndexOf("/"));
		File file = new File(saveDir);
		if (!file.exists()) {
			file.mkdirs();
		}

		/**
		 * 如果文件已存在则不再下载
		 */
		httpGet.releaseConnection();
		File imageFile = new File(savePath);
		if (!imageFile.isFile()) {
			// A missing file forces a download even when covering is off; an existing file is kept
			// unless covering is on.
			isCoveredImage = true;
		}
		if (isCoveredImage) {
			if (isAsync) {
				// The token is not kept, so the returned path may name a file that is still being
				// written.
				save(url, savePath);
			} else {
				// A failed download keeps the original URL, as a rejected path does.
				if (!dowload(url, savePath)) {
					return url;
				}
			}
		}
		// For the example above this returns "/site/a/b.gif", the path relative to the disk root.
		return ("/" + fileDir + "/" + filePath).replaceAll("[/]+", "/");
	}

	private static boolean isInsideDir(String baseDir, String path) {
		try {
			String base = new File(baseDir).getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			// Canonical paths resolve ".." segments, and the trailing separator stops
			// "/data/site2" from counting as inside "/data/site".
			String prefix = base.endsWith(File.separator) ? base : base
					+ File.separator;
			return target.equals(base) || target.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * 异步下载文件
	 * 
	 * @param url
	 *            图片地址
	 * @param savePath
	 *            保存路径
	 */
	public static AsyncToken save(final String url, final String savePath) {
		AsyncToken token = new AsyncToken<>();
		// The token hears of the download when it has ended.
		AsyncTokenUtils.execute(scheduler, token, new Runnable() {
			@Override
			public void run() {

				dowload(url, savePath);

			}
		});
		return token;
	}

	/**
	 * Returns true only after the whole body has been copied; a non-200 status or any exception
	 * returns false.
	 */
	private static boolean dowload(String url, String savePath) {
		// 构造请求
		GetMethod httpGet = new GetMethod(url);
		// 创建客户端
		HttpClient client = new HttpClient();
		/**
		 * 构造网络输入输出流、文件输出流
		 */

		InputStream in = null;
		FileOutputStream out = null;

		try {

			/**
			 * 设置请求头
			 */

			client.getParams().setBooleanParameter(
					"http.protocol.expect-continue", false);
			httpGet.addRequestHeader("Connection", "close");

			httpGet.getParams().setParameter(
					HttpMethodParams.RETRY_HANDLER,
					new DefaultHttpMethodRetryHandler());

			/**
			 * 防盗链
			 */
			httpGet.setRequestHeader("User-Agent", "Mozilla/5.0");
			int statusCode = client.executeMethod(httpGet);
			if (statusCode != HttpStatus.SC_OK) {
				logger.error("Method failed: " + httpGet.getStatusLine());
				return false;
			}

			// Opened only after a 200 response; opening it truncates any existing file, which is
			// how covering replaces an image.
			out = new FileOutputStream(new File(savePath));
			in = httpGet.getResponseBodyAsStream();
			byte[] b = new byte[1024];
			int len = 0;
			while ((len = in.read(b)) != -1) {
				out.write(b, 0, len);
			}

		} catch (Exception e) {
			logger.error("错误的URL", e);
			return false;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					logger.error("保存图片关闭in错误", e);
				}
			}
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					logger.error("保存图片关闭out错误", e);
				}
			}
			httpGet.releaseConnection();
		}
		return true;
	}

	/**
	 * 编辑图片链接地址
	 */
	public static String editImageUrl(String diskImageDir, String imageDir,
			String html, String baseUrl, boolean isCoveredImage) {
		// Uses the default image attribute and downloads asynchronously.
		return editImageUrl(CrawlerConstants.Image.ATTR, diskImageDir, imageDir, html, baseUrl,
				isCoveredImage, true);
	}

	/**
	 * 下载指定属性中的图片,并将属性替换为本地路径
	 */
	public static String editImageUrl(String attr, String diskImageDir,
			String imageDir, String html, String baseUrl,
			boolean isCoveredImage, boolean isAsync) {
		Document doc = ParseHelper.parse(html, baseUrl);
		if (ObjectUtils.isEmpty(doc)) {
			// HTML that parses to nothing yields an empty string rather than the input.
			return "";
		}
		attr = ObjectUtils.isEmpty(attr) ? CrawlerConstants.Image.ATTR : attr;
		Elements links = doc.select("[" + attr + "]");
		for (Element link : links) {
			// The "abs:" prefix makes Jsoup resolve the value against baseUrl, so relative sources
			// download correctly.
			String linkUrl = link.attr("abs:" + attr);
			logger.info(attr + ": " + linkUrl);
			String savePath = dowloadFile(diskImageDir, imageDir, linkUrl,
					isCoveredImage, isAsync);
			// A rejected path, or a failed download when not async, returns the original URL, so
			// the attribute then stays absolute.
			link.attr(attr, savePath);
		}
		// Only the body's inner HTML is returned, dropping the html and head wrapper the parser
		// adds.
		return doc.getElementsByTag("body").html();
	}

	public static void main(String[] args) {

		String diskDir = "f:/temp/";
		String fileDir = "/csdn/";
		String url = "http://csdnimg.cn/www/images/csdnindex_logo.gif";
		boolean isCoveredImage = true;
		// This overload is asynchronous, so the local path prints before the image is saved.
		System.out.println(ImageHelper.dowloadFile(diskDir, fileDir, url,
				isCoveredImage));

	}

}
