/*
 * Spring configuration that builds prototype ReactorServer and ReactorClient beans for a Reactor
 * environment, picking the server class by name from the reactor.svctype property. It keeps the
 * application context in a static field so static helpers can fetch beans, the Spring environment
 * and the router's URI without injection. scanMethodsAndRegist scans a package for classes
 * assignable to Method, looks up each as a bean and registers it in a MethodStubs. All static
 * helpers need setApplicationContext to have run first.
 */
package com.nd.sdp.im.common.component;

import com.nd.sdp.im.common.Method;
import com.nd.sdp.im.common.MethodStubs;
import com.nd.sdp.im.common.client.ReactorClient;
import com.nd.sdp.im.common.rabbitmq.MQReactorServer;
import com.nd.sdp.im.common.rabbitmqcluster.MQClusterServer;
import com.nd.sdp.im.common.route.Router;
import com.nd.sdp.im.common.server.ReactorServer;
import com.nd.sdp.im.protobuf.rpc.Package.Uri;

import java.lang.reflect.Constructor;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Scope;
import org.springframework.core.type.filter.AssignableTypeFilter;

import reactor.core.Environment;
import reactor.spring.context.config.EnableReactor;

@Configuration
@EnableReactor
public class ReactorConfig implements ApplicationContextAware {
	private static final Logger log = LoggerFactory.getLogger(ReactorConfig.class);
	private static ApplicationContext ctx;

	@Value("${reactor.svctype:svctype}")
	private String svctype;

	@Value("${reactor.svcname:unkown}")
	private String svcname;

	/**
	 * The defaults after each colon apply when the property is absent, so an unset service number
	 * reads as 0.
	 */
	@Value("${reactor.svcnumber:0}")
	private Long svcnumber;

	/**
	 * 按配置的类名反射构建ReactorServer
	 * @param env Environment
	 */
	@Bean
	@Scope(ConfigurableListableBeanFactory.SCOPE_PROTOTYPE)
	public ReactorServer reactorServer( Environment env) throws Exception{

		// svctype must be the fully qualified name of a ReactorServer type that declares a
		// constructor taking a Reactor Environment; otherwise the bean cannot be created.
		final Class svc = Class.forName(svctype);
		final Constructor svccons = svc.getDeclaredConstructor(Environment.class);

		// Lets the constructor be called even when it is not public.
		svccons.setAccessible(true);
		return (ReactorServer)svccons.newInstance( env );
	}

	/**
	 * 构建ReactorClient
	 */
	@Bean
	@Scope(ConfigurableListableBeanFactory.SCOPE_PROTOTYPE)
	public ReactorClient reactorClient(Environment env) {

		return new ReactorClient(env);
	}

	@Override
	public void setApplicationContext(final ApplicationContext applicationContext) throws BeansException {
		// Static so the static helpers below can reach beans; each of them uses ctx, so none may
		// run before Spring calls this method.
		ctx = applicationContext;
	}

	public static MQReactorServer getRabbitmqServer(){
		return ctx.getBean(MQReactorServer.class);
	}

	public static MQClusterServer getRabbitmqClusterServer(){
		return ctx.getBean(MQClusterServer.class);
	}

	public static ReactorServer createReactorServer(){
		// Prototype scope means each call creates a fresh server through reactorServer above.
		return (ReactorServer)ctx.getBean("reactorServer");
	}

	public static ReactorClient createReactorClient(){
		return (ReactorClient)ctx.getBean("reactorClient");
	}

	public static org.springframework.core.env.Environment getSpringEnvironment(){
		return ctx.getEnvironment();
	}

    public static Uri getServerUri(){
        Router router = ctx.getBean(Router.class);
        return router.getServerUri();
    }

	/**
	 * The URI carries svcname as its service type, not svctype, which names the server class.
	 */
	public Uri getConfiguredServerUri(){
		final Uri.Builder uri_builder = Uri.newBuilder();
		uri_builder.setServiceType(svcname);
		uri_builder.setServiceNumber(svcnumber);
		return uri_builder.build();
	}

    public static MethodStubs scanMethodsAndRegist(final String basepath){

        return scanMethodsAndRegist(new MethodStubs(), basepath);
    }

    private static MethodStubs scanMethodsAndRegist(final MethodStubs stubs, final String basepath){


        // Passing true keeps Spring's default component filters alongside the Method filter added
        // next.
        final ClassPathScanningCandidateComponentProvider provider = new ClassPathScanningCandidateComponentProvider(true);
        provider.addIncludeFilter(new AssignableTypeFilter(Method.class));

        Set<BeanDefinition> components = provider.findCandidateComponents(basepath);
        for (BeanDefinition component : components)
        {
			try {
				// Looks the bean up by class, so each scanned class needs a matching bean in the
				// context; lookup or class-loading failures are printed and that class is skipped,
				// and scanning goes on.
				Object bean = ctx.getBean( Class.forName(component.getBeanClassName()) );
				if ( bean instanceof Method ){
					Method m = (Method)bean;
					stubs.registeMethod(m);
				}
				else
				{
					log.info("scanMethodsAndRegist() skip component.getBeanClassName()={}", component.getBeanClassName());
				}
			} catch (BeansException e) {
				e.printStackTrace();
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
		}

        // Returns the same MethodStubs it was given, now holding every method registered in this
        // scan.
        return stubs;
    }
}
