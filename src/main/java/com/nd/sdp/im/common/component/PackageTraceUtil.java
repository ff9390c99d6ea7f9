/*
 * Appends timestamped steps to a protobuf package trace, tagging each with this service's
 * configured type and number and the default local IP. Spring hands it the application context,
 * from which it takes the ReactorConfig bean once and keeps it in a static field.
 */
package com.nd.sdp.im.common.component;

import com.nd.sdp.im.protobuf.rpc.Package.PackageTrace;
import com.nd.sdp.im.protobuf.rpc.Package.TimeTrace;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.annotation.Configuration;

/**
 * 包路径记录跟踪工具
 */
@Configuration
public class PackageTraceUtil implements ApplicationContextAware {
	private static ApplicationContext ctx;
	private static ReactorConfig reactorConfig;
	@Override
	public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
		ctx = applicationContext;
		// Resolved once when Spring sets the context; addTraceStep called before this point would
		// meet a null reactorConfig.
		reactorConfig = ctx.getBean(ReactorConfig.class);
	}

	public static void addTraceStep(PackageTrace.Builder packageTrace, String step){

		// Reads the default IP at call time, so a trace taken during a refresh can record an empty
		// address.
		packageTrace.addTrace(
				TimeTrace.newBuilder()
						.setStep(step)
						.setSvc(reactorConfig.getConfiguredServerUri().getServiceType())
						.setSvcnum(reactorConfig.getConfiguredServerUri().getServiceNumber())
						.setSvcip(LocalIpAutoDetect.getInstance().getDefaulIp())
						.setTimems(System.currentTimeMillis()));
	}
}
