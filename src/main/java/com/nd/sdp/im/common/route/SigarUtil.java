/*
 * Creates one shared Sigar instance when the class is first used, after adding the directory that
 * holds the classpath resource sigar/lib/.sigar_shellrc to java.library.path.
 */
package com.nd.sdp.im.common.route;

import java.io.File;

import org.hyperic.sigar.Sigar;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.core.io.Resource;

public class SigarUtil
{
	private static final Logger log = LoggerFactory.getLogger(SigarUtil.class);
	/**
	 * Null when any step of initSigar throws; the error is only logged.
	 */
	public static final Sigar sigar = initSigar();

	private static Sigar initSigar()
	{
		try
		{
			//load so files
			String file = ".";
			ClassPathXmlApplicationContext appContext = new ClassPathXmlApplicationContext();
			Resource resource = appContext.getResource("classpath:sigar/lib/.sigar_shellrc");
			// getFile needs the resource to exist as a file on disk; otherwise it throws and sigar
			// stays null.
			file = resource.getFile().getAbsolutePath();
			appContext.close();
			File classPath = new File(file).getParentFile();

			String path = System.getProperty("java.library.path");
			// An os.name that contains "win" gets the separator ';', any other gets ':', for
			// example "/usr/lib:/app/sigar/lib".
			if(System.getProperty("os.name", "generic").toLowerCase().indexOf("win")>=0)
			{
				path += ";" + classPath.getCanonicalPath();
			}
			else
			{
				path += ":" + classPath.getCanonicalPath();
			}
			System.setProperty("java.library.path", path);

			log.info("java.library.path:" + path); 

			// 加载sigar lib
			return new Sigar();
		}
		catch (Exception e)
		{
			log.error(e.toString());
		}
		return null;
	}
}
